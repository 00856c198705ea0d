package com.belnonex.pfu.net;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivityExtendsActicity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ReadmeActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.RefreshFile;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SettingWizardActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.net.SSResult.enmCallErr;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitNotifyObject;
import com.belnonex.pfu.util.WaitProgressManager;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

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
    /**
     * This is static and shared by all instances, so connectScannerIF reads whatever target was
     * set last.
     */
    private static HostInfo m_targetDevice = null;
    public static int m_nFileCount = 0;
    public static boolean m_bWaitToEndJob = false;
    private static byte[] m_byteMACAddress = null;
    public static boolean TrigShutdown = false;
    public static boolean m_bHopperEmptyNoErr = false;
    public static String m_strFolderPath = null;

    private static final int AUTO_DISCONNECT_WAIT_TIME = 900000;
    /**
     * The app-interface and scanner-interface connections each keep a socket with its own streams.
     * Each socket object also serves as the lock for its exchanges, so it must be set before any
     * send.
     */
    private Socket m_AppIFSocket = null;
	/** The input stream of application interface channel. The channel is used to send/receive commands between scanner and application. */
	private InputStream m_AppIFInput = null;
	/** The output stream of application interface channel. The channel is used to send/receive commands between scanner and application. */
	private OutputStream m_AppIFOutput = null;

    private static final int APP_CMN_AUTH_EXTENDED = 3;
    private static final int APP_CMN_AUTH_SHIFT_MAX = 99;
    static final String APP_FSL_FILEKEY_DATA = "<FILE_KEY_PLACEHOLDER>";
    static final int APP_FSL_FILEKEY_SHIFT = 11;

    public static short nIFVersion = 0;

    // Scanner I/F - TCP connection resources.
    private Socket m_ScannerIFSocket = null;
    
    private InputStream m_ScannerIFInput = null;           	// Scanner I/F TCP input stream
    private OutputStream m_ScannerIFOutput = null;         	// Scanner I/F TCP output stream

    // Trigger I/F - TCP connection resources.
    private Socket clntSock = null;
    private InputStream clntSock_in = null;
    private OutputStream clntSock_out = null;

	// While set, doConnectAppIF keeps trying to connect.
	public volatile boolean m_bConnectLoop = false;
	/** Whether connecting to the scanner is in progress. */
	public volatile boolean m_bConnecting = false;
	/**
	 * These flags are volatile so that changes made by another thread are seen by the connecting
	 * and trigger threads.
	 */
	public volatile boolean m_bCancelConnect = false;
    private Thread m_threadConnect = null;

	/** Whether the trigger loop is running */
	private volatile boolean m_bTriggerLoop = false;
	/** The flag for whether or not stopping the trigger loop. */
	private volatile boolean m_bStopTriggerLoop = false;
	/** Trigger thread */
	private Thread m_threadTrigger = null;
    // true：处理中
    public Boolean m_bScanProcessing = false;
	private Thread					m_threadScan = null;

    /// <summary>
    /// 扫描设置对象
    /// </summary>
    public ScanSnapSettings m_scanSettings = null;
    private int m_nFeedSettings = 0;
	private boolean m_bMultiFeed = true; //iX1500 MFeed ON : TRUE;MFeed OFF:FALSE
	private boolean m_bSaveImage = true; //iX1500 SaveImage ON:TRUE;SaveImage OFF:FALSE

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
	/** Hosts Manager */
	private HostManager m_hostManager = null;
    private int m_nStatusPasswordInput = PSW_INPUT_INIT;

    /**
     * Read as the data portion by requestSense and getHardwareStatus once their answer status
     * checks pass.
     */
    private byte[] m_readBytes = null; 
    private byte[] m_readFileBytes = null;
    /**
     * 1024 * 1024 * 100 = 104857600 bytes.
     */
    public static final long m_nDiskMaxAvailableSize = (long) 1024 * 1024 * 100;
    public static final long m_nMaxPageNumber = 1000;
    private byte[] m_PDFHeadFooterByte = null;

	//result parameter
	private SSHardStatus m_hardStatus = null;
	/** Senses the data */
	private SSSense m_sense = null;
    /// <summary>
    /// Password input password（Only valid when m_nStatusPasswordInput == 1）
    /// </summary>
    private byte[] m_bytePassword = null;

    /**
     * Triggerサーバーポート番号
     * 
     * Triggerサーバーのメインループで参照（set）している
     */
    private int m_nTriggerPort = 0;

    //For auto disconnect
    private Timer m_timerDisconnect = null;
    public static boolean m_bEmergencyStopWait = true;

	/** Create a new SSResult object to store execution result */
	private SSResult m_result = new SSResult();
	/** The scanner is reserved or not */
	private boolean m_bReserved = false;
	private int						m_nScanPageCount = 1;
    private int m_nPageCountErrorDisplay = 0;
	/**
	 * multi feed detected
	 */
	private boolean 				bMultiFeedDetected;
    /**
     * error handling: scanner error, can't get file
     */
	public boolean 					m_bErrCannotRead;
    private boolean m_bFrontPageWhite;
    
    private String m_strFileToSave = null;

    //Indicate if auto disconnect started
    private boolean m_bAutoDisconnectStarted = false;
	/**
	 * PDF creator instance
	 */
	public PDFCreater		 		m_Creator = null;
    private String strImagePageFront = null;
    private String strImagePageReverse = null;

    // for PDF saving
    public String pdfFile = null;
	/**
	 * if have created PDF
	 */
	public boolean 					b_pdfCreated = false;
    private int LogMode;

    private String m_strCreatorInfo;
    private boolean bScanErrActivityShow = false;
    private boolean m_bScanOver = false;

    // hardware status polling: 1 waiting, 2 continue, 3 end, 4 error, 7 cancel
    private int m_nScanStatus = 0;
    public static Object m_getHardwareStatusObject = new Object();
    private Timer m_getHardwareStatusTimer = null;
    private boolean m_bBatterySaveAdvanceNotitify = false;

    //If there is a warning of battery temperature
    private boolean m_bFoundBtrErrInScan = false;
    private boolean m_bMultiFeedDetecting_Norn = false;
    private DocumentFile documentFile = null;
    /**
     * Numbering counter for getProperFilePath. It is never reset in the shown code, so each call
     * starts from the last number used. It is only incremented after a taken candidate, so the
     * next call retries the number that was last free.
     */
    private int saveImage = 1;
	/**
	 * Volatile so a change made from another thread is seen when getScanErrType runs.
	 */
	private volatile boolean b_showCancelReadErrdialog = true;
    
    private Thread m_threadFirmUpdate = null;
    private boolean m_isProcessFirmUpdateCMD = false;
	/** The found host for fimware update */
	private HostInfo m_firmUpdateHost = null;
    public static Boolean m_bFirmUpdateProcessing = false;
    public static Object m_firmUpdateStartWaitObj = new Object();
    private static Object m_firmUpdateSearchWaitObj = new Object();
    private static WaitNotifyObject m_firmReserveWaitObj = new WaitNotifyObject(false);
    private static WaitNotifyObject m_firmUpdateCmdWaitObj = new WaitNotifyObject(false);
	/** The updating time */
	private int m_nUpdateCnt = 0;

    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_MOBILE = 1;
    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_FIRMUPDATE_TOOL = 2;
    public static final int RESERVE_SCANNER_HOST_TPYE_TYPE_WIFI_TOOL = 3;
	/** The timer for firmware updating */
	private Timer m_updateUITimer = null;
	/** The timer for search the host for update firmware. */
	private Timer m_searchTimer = null;
	/** The trigger port number used in firmware updating */
	private int m_nUpdateTriggerPort = 0;

    private int m_NetDisConnectTimeout_s = 3000;
    private int m_nNetTimeout_s = 30000;
    private boolean m_isWifiProcessThreadBegin = false;

	private static final int RECV_BLOCK_SIZE = 0x10000;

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

	/**
	 * Opens the application-interface socket to the stored target and waits for a 16-byte ACK.
	 * Returns true only when the ACK parses. On false, result holds the error and no socket or
	 * streams are kept.
	 */
	private boolean connectAppIF(SSResult result, boolean bQuickConnect) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";connectAppIF(SSResult result) : Begin", false);

		result.clear();

		// m_targetDevice is static, so it is shared by all instances.
		if (m_targetDevice == null) {
			Log.w(TAG, "connectAppIF: Target device information disappeared.");
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
					+ ";connectAppIF(SSResult result) : Over; Err: Target device information disappeared.", false);
			return false;
		}

		InetAddress inetTarget = null;
		try {
			inetTarget = InetAddress.getByName(m_targetDevice.getIPAddress());
		} catch (UnknownHostException e) {
			Log.e(TAG, "connectAppIF: Host to connect is unknown.", e);
			MyLog.e(TAG, "connectAppIF: Host to connect is unknown.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTargetAddr;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
					+ ";connectAppIF(SSResult result) : OverErr : connectAppIF: Host to connect is unknown.", false);
			return false;
		}

		boolean connectResult = false;
		for (int iLoop = 0; iLoop < 3; iLoop++) {
			try {
				try {
					m_AppIFSocket = new Socket();
					LocalHostInfo.bindSocket(ServiceBindActivity.curContext,m_AppIFSocket);
					// A connect timeout after 3000 ms is a SocketTimeoutException, which is an
					// IOException, so the catch below handles it and may retry. The outer timeout
					// handler does not see it.
					m_AppIFSocket.connect(new InetSocketAddress(inetTarget.getHostAddress(), m_targetDevice.getPort2()), 3000);
				}
				catch (IOException e) {
					Log.e(TAG, "AI: Socket creation failed.", e);
					MyLog.e(TAG, "connectAppIF: Socket creation failed.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConCreateSocket;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Socket creation failed.", false);
					// Only a failed create or connect is retried, and up to three attempts are
					// made. The third failure, or a back press, rethrows to the outer handler,
					// which ends the loop and keeps errAIConCreateSocket.
					if (iLoop == 2 || MainActivity.m_bBackPressed) {

						for (int i = 0; i < e.getStackTrace().length; i++) {
							MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
						}

						throw e;
					}
					continue;
				}

				try {
					// Each read is limited to 100 ms. The total wait for the ACK is the limit
					// passed to recvData: 30 s normally, or 3 s for a quick connect.
					m_AppIFSocket.setSoTimeout(100);
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to set socket option.", e);
					MyLog.e(TAG, "connectAppIF: Failed to set socket option.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConSetSocketOption;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to set socket option.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				try {
					m_AppIFInput = m_AppIFSocket.getInputStream();
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to get the input stream.", e);
					MyLog.e(TAG, "connectAppIF: Failed to get the input stream.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConGetInputStream;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to get the input stream.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				try {
					m_AppIFOutput = m_AppIFSocket.getOutputStream();
				} catch (IOException e) {
					Log.e(TAG, "AI: Failed to get the output stream.", e);
					MyLog.e(TAG, "connectAppIF: Failed to get the output stream.", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConGetOutputStream;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr :Failed to get the output stream.", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				byte[] receivedData = new byte[16];
				try {
					int receivedLength;
					if (!bQuickConnect) {
						receivedLength = recvData(m_AppIFSocket, m_AppIFInput, receivedData, (30 * 1000), 0);
					}
					else
						receivedLength = recvData(m_AppIFSocket, m_AppIFInput, receivedData, (3 * 1000), 0);

					// A reply shorter than 16 bytes ends the loop with errAIIllegalAnswerLength
					// and is not retried.
					if (receivedLength < 16) {
						Log.w(TAG, "connectAppIF: Answer Packet Length is not enough. ");
						result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
						break;
					}
					try {
						String strLog = "";
						for (int iLoop1 = 0; iLoop1 < 16; iLoop1++) {
							// With %02X a negative byte prints unsigned, so -1 is logged as "0xFF
							// ".
							strLog += String.format("0x%02X ",receivedData[iLoop1]);
						}

						MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";connectAppIF-Response packet:" + strLog, false);
					} catch (Exception e) {
						// Logging of the response packet is best effort.
					}
				} catch (SocketTimeoutException e) {
					Log.w(TAG, "AI: Failed to read the connection ACK packet.(SocketTimeoutException)", e);
					MyLog.e(TAG, "connectAppIF: Failed to read the connection ACK packet.(SocketTimeoutException)", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to read the connection ACK packet.(SocketTimeoutException," +e.getMessage()+")", false);

					throw e;
				} catch (IOException e) {
					Log.w(TAG, "AI: Failed to read the connection ACK packet.(IOException)", e);
					MyLog.e(TAG, "connectAppIF: Failed to read the connection ACK packet.(IOException)", e);
					result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) : OverErr : Failed to read the connection ACK packet.(IOException," +e.getMessage()+")", false);

					for (int i = 0; i < e.getStackTrace().length; i++) {
						MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
					}

					throw e;
				}

				////// check the ACK packet. ///////
				if (!parseAppIFAnswer(receivedData, result)) {
					Log.w(TAG, "AI: App interface connection ACK packet is incorrect. Status is " + result.m_errMethodCall);
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
							+ ";connectAppIF(SSResult result) :parseAppIFAnswer Err :App interface connection ACK packet is incorrect. Status is "+result.m_errMethodCall, false);
					break;
				}

				connectResult = true;
				break;
			} catch (SocketTimeoutException e) {
				Log.w(TAG, "AI: Timeout occurred during connection.");
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Timeout occurred during connection.", false);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
				break;
			} catch (Exception e) {
				Log.e(TAG, "AI: Socket creation failed.", e);
				MyLog.e(TAG, "connectAppIF: Socket creation failed.(Other Exception)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
				MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Socket creation failed.", false);
				break;
			}
		}

		// On failure the streams and socket are closed and set to null, so a later doCloseAppIF
		// finds nothing to close.
		if (connectResult == false) {
			try {
				if (m_AppIFInput != null) {
					m_AppIFInput.close();
					m_AppIFInput = null;
				}
				if (m_AppIFOutput != null) {
					m_AppIFOutput.close();
					m_AppIFOutput = null;
				}
				if (m_AppIFSocket != null) {
					if (m_AppIFSocket.isClosed() == false) m_AppIFSocket.close();
					m_AppIFSocket = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "AI:Failed to close the socket and streams.", e);
				MyLog.e(TAG, "connectAppIF: Failed to close the socket and streams.", e);
				// A close failure is recorded only if no earlier error was set, so the original
				// cause is reported.
				if (result.m_errMethodCall == SSResult.enmCallErr.errNone)
					result.m_errMethodCall = SSResult.enmCallErr.errAISockClose;

				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()
						+ ";connectAppIF(SSResult result) : OverErr : Failed to close the socket and streams.", false);
				for (int i = 0; i < e.getStackTrace().length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + e.getStackTrace()[i].toString(), false);
				}

			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :" +Thread.currentThread().getId()
				+ ";connectAppIF(SSResult result) : Over", false);
		return connectResult;
	}

	/**
	 * After the first failed connectAppIF, iLoop reaches 1 and the loop ends, so connectAppIF runs
	 * at most once per call.
	 */
	private boolean doConnectAppIF(SSResult result, boolean bQuickConnect) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";doConnectAppIF(SSResult result) : Begin", false);

		int iLoop = 0;
		boolean boolRet = true;

		result.clear();
		// If m_bConnectLoop is false on entry, no connection is tried and true is still returned.
		while (m_bConnectLoop&&boolRet) {
			if (connectAppIF(result, bQuickConnect) == true) break;

			iLoop++;
			if (iLoop >= 1) {
				Log.d(TAG, "AI: Connection retry is over.");
				boolRet = false;
				break;
			}

		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
				+ ";doConnectAppIF(SSResult result) : Over", false);
		return boolRet;
	}

	/**
	 * Closes input, then output, then the socket. Returns false if any close throws.
	 */
	public boolean doCloseAppIF() {

		boolean boolRet = true;

		try {
			if (m_AppIFInput != null) {
				m_AppIFInput.close();
				m_AppIFInput = null;
			}
			if (m_AppIFOutput != null) {
				m_AppIFOutput.close();
				m_AppIFOutput = null;
			}
			if (m_AppIFSocket != null) {
				if (m_AppIFSocket.isClosed() == false) m_AppIFSocket.close();
				m_AppIFSocket = null;
			}

		} catch (IOException e) {
			Log.e(TAG, "AI:Failed to close the socket and streams.", e);
			MyLog.e(TAG, "doCloseAppIF: Failed to close the socket and streams.", e);

			for (int i = 0; i < e.getStackTrace().length; i++) {
				MyLog.addLog("SSDevCtl", "IOException.e="+ e.getStackTrace()[i].toString(), false);
			}

			boolRet = false;
		}

		return boolRet;

	}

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

	/**
	 * Sends one release request and expects a 16-byte answer on an already open connection.
	 * Returns false with result.m_errMethodCall set on every failure path.
	 */
	private boolean releaseScanner(int iCurIdxConSideCount, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Begin ", false);
		result.clear();
		byte[] packetToSend;

		packetToSend = prepareReleaseRequest(iCurIdxConSideCount);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : packetToSend is null", false);
			return false;
		}

		// Each write and its matching read happen under this lock, so a reply cannot be taken by
		// another request on the same socket. m_AppIFSocket must be non-null here, because
		// synchronizing on null throws NullPointerException.
		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);    //读取是否存在socket出现异常后，存在缓存中的垃圾数据

			try {
				// Stale bytes are skipped before writing, so the fixed-length read below lines up
				// with this request's answer.
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the release scanner requirement packet.", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to send the release scanner requirement packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to send the release scanner requirement packet(IOException,"+e.getMessage()+")", false);
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="+stackarray[i].toString(), false);
				}
				return false;
			}

			// The answer is read as exactly 16 bytes. A shorter read is reported as
			// errAIIllegalAnswerLength, not as an I/O error.
			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl", "releaseScanner: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the release scanner ACK packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to read the release scanner ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to read the release scanner ACK packet.(SocketTimeoutException,"+e.getMessage()+")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the release scanner ACK packet.(IOException)", e);
				MyLog.e("SSDevCtl", "releaseScanner: Failed to read the release scanner ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to read the release scanner ACK packet.(IOException,"+e.getMessage()+")", false);
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="+stackarray[i].toString(), false);
				}
				return false;
			}
			// The hex dump is for the log only. Any exception from it is swallowed so logging
			// cannot change the result.
			try {
				String sData = "";
				for (int i = 0; i < 16; i++) {
					sData += String.format("0x%02X ", recvBuf[i]);
				}
				MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";releaseScanner-Response packet:"+ sData, false);
			}catch(Exception e)
			{}
			if (parseAppIFAnswer(recvBuf, result)) {
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over ", false);
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the release scanner answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over Err : Failed to parse the release scanner answer packet.", false);
				return false;
			}
		}
	}
	/**
	 * Opens the connection, releases, and closes, all under the instance lock. The release call
	 * clears result again, so only its error code survives.
	 */
	private boolean doReleaseScanner(int iCurIdxConSideCount, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Begin ", false);
		result.clear();
		boolean ret = false;
		synchronized (this) {
			if (doConnectAppIF(result,false)) {
				ret = true;
				// single attempt only
				for (int retryCount = 0; retryCount < 1; retryCount++) {
					ret = releaseScanner(iCurIdxConSideCount, result);
					// With a loop bound of 1 this test never causes a second attempt. If the bound
					// is raised, only a socket timeout leads to a retry.
					if (ret || result.m_errMethodCall != SSResult.enmCallErr.errAISockTimeOut) {
						break;
					}
				}
				// Runs only when the connect succeeded, and runs whether the release succeeded or
				// not.
				doCloseAppIF();
			}
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +";doReleaseScanner Over ", false);
		return ret;
	}
	/**
	 * Command 19. The fields add up to 16 + MAC + 2 + 8 = 32, so the packet fits only if the MAC
	 * is 6 bytes. A longer MAC throws BufferOverflowException.
	 */
	private static byte[] prepareGetDeviceInfoRequest()
	{
		ByteBuffer buf = ByteBuffer.allocate(32);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(32);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(19);
		buf.putInt(0);
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		// No MAC gives no packet. Callers turn the null into errLocalInfoUnknown.
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		return buf.array();
	}
	/**
	 * Answer layout: length(4), key(4), status(4), an unread int(4), host name(64). That is 80
	 * bytes; the remaining 32 of the 112 are not read.
	 */
	private boolean parseDeviceInfoPacket(byte[] recvBuf, SSResult result)
	{
		result.clear();

		// The array length is checked before reading, so the getInt calls below cannot underflow.
		if (null == recvBuf
				|| recvBuf.length != 112) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			return false;
		}

		ByteBuffer buf = ByteBuffer.wrap(recvBuf);
		buf.order(ByteOrder.BIG_ENDIAN);
		// The length field must repeat the array length, 112.
		if (112 != buf.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			return false;
		}
		if (SSDef.KEY_CODE != buf.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			return false;
		}

		result.m_nStatus = buf.getInt();

		buf.getInt();
		byte[] hostNameBuf = new byte[64];
		buf.get(hostNameBuf);
		// Uses the platform default charset. trim() also removes the zero padding, since it strips
		// every char at or below U+0020.
		String hostNameStr = new String(hostNameBuf).trim();
		if (null == hostNameStr || hostNameStr.equals("")){
			MyLog.addLog("SSDevCtl", "parseDeviceInfoPacket--> setHostName: empty!"+hostNameStr, false);
			m_targetDevice.setHostName("");
		}else{
			MyLog.addLog("SSDevCtl", "parseDeviceInfoPacket-> setHostName:"+hostNameStr, false);
			m_targetDevice.setHostName(hostNameStr);
		}
		// The host name is already stored on m_targetDevice even when status is nonzero. Only
		// status 0 counts as success.
		if(result.m_nStatus==0){
			return true;
		}
		return false;
	}
	private boolean getDeviceInfo(SSResult result)
	{
		result.clear();

		byte[] packetToSend;
		packetToSend = prepareGetDeviceInfoRequest();
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get device information requirement.", e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to send the get device information requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			// The device-info answer is a fixed 112 bytes; a shorter read is rejected before
			// parsing.
			byte[] recvBuf = new byte[112];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 112) {
					Log.w("SSDevCtl",
							"getDeviceInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the get device info answer packet.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to read the get device info answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the get device info answer packet.(IOException)",
						e);
				MyLog.e("SSDevCtl", "getDeviceInfo: Failed to read the get device info answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseDeviceInfoPacket(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the get device info answer packet.");
				return false;
			}
		}
	}
	private boolean doGetDeviceInfo(SSResult result)
	{
		result.clear();
		boolean ret = false;
		if (doConnectAppIF(result,false)) {
			// mended: the result was negated, so success was reported as failure
			ret = getDeviceInfo(result);
			doCloseAppIF();
		}
		return ret;
	}
	/**
	 * Command 20, total 128 bytes: 16 header + 6 MAC + 2 + 8 + 64 name + 32 reserved = 128.
	 */
	private static byte[] prepareSetDeviceInfoRequest(String hostName)
	{
		ByteBuffer buf = ByteBuffer.allocate(128);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(128);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(20);
		buf.putInt(0);
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		// put Host Name
		byte[] hostNameBytes = hostName.getBytes();
		// The name uses the default charset. A name of exactly 64 bytes fills the field with no
		// terminating zero, and shorter names are zero-padded to 64.
		if(hostNameBytes.length<64)
		{
			buf.put(hostNameBytes);
			for(int i = hostNameBytes.length ; i<64 ; i++)
			{
				buf.put((byte)0);
			}
		}else if(hostNameBytes.length==64)
		{
			buf.put(hostNameBytes);
		}else
		{
			for(int i = 0 ; i<64 ; i++)
			{
				buf.put((byte)0);
			}
		}


		// Eight ints give the 32 trailing zero bytes that complete 128.
		for(int i=0;i < 8;i++){
			buf.putInt(0);
		}
		return buf.array();
	}
	private boolean setDeviceInfo(String hostName, SSResult result)
	{
		result.clear();
		// Checked before the request is built, because prepareSetDeviceInfoRequest calls getBytes
		// on the name.
		if (null == hostName) {
			Log.e("SSDevCtl", "Device name to set is null.");
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		byte[] packetToSend;
		packetToSend = prepareSetDeviceInfoRequest(hostName);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Set Device Information request packet.", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to send the Set Device Information request packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl", "setDeviceInfo: Answer Packet Length is not enough.");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Set Device Information ACK packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to read the Set Device Information ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Set Device Information ACK packet.(IOException)", e);
				MyLog.e("SSDevCtl", "setDeviceInfo: Failed to read the Set Device Information ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseAppIFAnswer(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl", "Failed to parse the set device info answer packet.");
				return false;
			}
		}
	}
	private boolean doSetDeviceInfo(String hostName, SSResult result)
	{
		result.clear();
		boolean ret = false;
		if (doConnectAppIF(result,false)) {
			ret = setDeviceInfo(hostName, result);
			doCloseAppIF();
		}
		return ret;
	}
	/**
	 * Command 21. 16 header + 6 MAC + 2 + 48 old + 48 new = 120. The last 8 of the 128 bytes keep
	 * their zero value from allocate.
	 */
	private static byte[] prepareUpdatePasswordRequest(byte[] oldPassWord,
													   byte[] newPassWord)
	{
		byte[] defaultBuf = new byte[48];
		ByteBuffer buf = ByteBuffer
				.allocate(128);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(128);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(21);
		buf.putInt(0);

		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl",
					"prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);

		// A null password is sent as 48 zero bytes.
		if (null == oldPassWord) {
			buf.put(defaultBuf);
		} else {
			buf.put(oldPassWord);
			// Shorter passwords are zero-padded so the new password always starts at the same
			// offset.
			if (oldPassWord.length < 48) {
				for (int i = oldPassWord.length; i < 48; i++) {
					buf.put((byte) 0);
				}
			}
		}

		if (null == newPassWord) {
			buf.put(defaultBuf);
		} else {
			buf.put(newPassWord);
			if (newPassWord.length < 48) {
				for (int i = newPassWord.length; i < 48; i++) {
					buf.put((byte) 0);
				}
			}
		}
		return buf.array();
	}
	private boolean updatePassword(byte[] oldPassWord, byte[] newPassWord,
								   SSResult result)
	{
		result.clear();
		// Each password field is 48 bytes. A longer array would push the new password out of
		// place, so it is rejected before any packet is built.
		if ((oldPassWord != null && oldPassWord.length > 48)
				|| (newPassWord != null && newPassWord.length > 48)) {
			Log.e("SSDevCtl", "Password length is too large.");
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		byte[] packetToSend = prepareUpdatePasswordRequest(oldPassWord,
				newPassWord);
		if (null == packetToSend) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}

		synchronized (m_AppIFSocket) {
			skipGarbageData(m_AppIFInput);

			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to send the update password request packet.", e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to send the update password request packet.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			byte[] recvBuf = new byte[16];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, recvBuf,
						30000, 0) < 16) {
					Log.w("SSDevCtl",
							"updatePassword: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						" Failed to read the update password ACK packet.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to read the update password ACK packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						" Failed to read the update password ACK packet.(IOException)",
						e);
				MyLog.e("SSDevCtl", "updatePassword: Failed to read the update password ACK packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				StackTraceElement[] stackarray = e.getStackTrace();
				for (int i = 0; i < stackarray.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stackarray[i].toString(), false);
				}
				return false;
			}

			if (parseAppIFAnswer(recvBuf, result)) {
				return true;
			} else {
				Log.w("SSDevCtl",
						"Failed to parse the update password answer packet.");
				return false;
			}
		}
	}
	private boolean doUpdatePassword(byte[] oldPassWord, byte[] newPassWord,
									 SSResult result)
	{
		result.clear();
		boolean ret = false;

		if (doConnectAppIF(result,false)) {
			ret = updatePassword(oldPassWord, newPassWord, result);
			doCloseAppIF();
		}

		return ret;
	}
	/**
	 * Command 48, with the same 32-byte layout as the device-info request: 16 + 6 + 2 + 8.
	 */
	private static byte[] prepareGetWifiStatusRequest()
	{
		ByteBuffer buf = ByteBuffer
				.allocate(32);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(32);
		buf.putInt(SSDef.KEY_CODE);
		buf.putInt(48);
		buf.putInt(0);//optional; zero
		byte[] macAddress = getMACAddressBytes(m_ConManager);
		if (macAddress == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		buf.put(macAddress);
		buf.put((byte) 0);
		buf.put((byte) 0);
		buf.putInt(0);
		buf.putInt(0);

		return buf.array();
	}


    /**
     * Decodes the 32-byte wifi status answer. Offsets are 0 length, 4 key, 8 status, 12 unused
     * int, 16 wifi status, 20 unused byte, 21 wifi mode, 22 battery flags and 23 battery level;
     * bytes 24 to 31 are not read.
     */
    private boolean parseGetWifiStatusPacket(byte[] packetToParse, SSResult result) {
	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Begin ", false);
	    boolean bOk = false;
	    result.clear();

	    // The array size is checked first so that every read below stays inside the buffer.
	    if (packetToParse == null || packetToParse.length != 32) {
		    result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : Failed to check param", false);
		    return false;
	    }

	    // make sure target device not lost.
	    if (m_targetDevice == null) {
		    result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over  Err : target device disparear", false);
		    return false;
	    }

	    ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
	    buffer.order(ByteOrder.BIG_ENDIAN);

	    // Packet length in bytes, including the packet header.
	    int nLength = buffer.getInt();
	    // The length field must also say 32, so a packet of the right size with another length
	    // value is rejected.
	    if (32 != nLength) {
		    result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : data length incorrent", false);
		    return bOk;
	    }

	    // Key code
	    int nKeyCode = buffer.getInt();
	    if (SSDef.KEY_CODE != nKeyCode) {
		    result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over  Err : key field incorrect", false);
		    return bOk;
	    }

	    // Status
	    result.m_nStatus = buffer.getInt();

	    // Skips offsets 12 to 15 so the next read lands on the wifi status at offset 16.
	    buffer.getInt();

	    int nWifiStatus = buffer.getInt();
	    
	    // The device info is stored before the status is checked, so these values are kept even
	    // when a nonzero status makes this return false.
	    m_targetDevice.setWifiStatus(nWifiStatus);

	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseGetWifiStatusPacket Over ", false);

	    // Skips offset 20; the wifi mode is at offset 21.
	    buffer.get();
	    
	    byte bWifiMode = buffer.get();
	    m_targetDevice.setDeviceWifiMode(bWifiMode);
	    

	    // battery info: 0x80 battery present, 0x40 charging
	    byte bBatteryInfo = buffer.get();
	    // The resulting codes are 0 for no battery, 1 for present and not charging, 2 for
	    // charging, and 3 for present, not charging, with bit 0x20 set. The 0x40 test wins over
	    // 0x20, so a flag byte of 0xE0 gives 2.
	    int nBatteryStatus = 0;

	    // The byte is sign-extended to int, but the mask keeps only bit 0x80, so a flag byte of
	    // 0x80 (byte -128) still gives 128 > 0.
	    if ((bBatteryInfo & 0x80) > 0 ) {

		
		if ((bBatteryInfo & (byte)0x40) > 0 ){
			MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() +"; Device battery is charging!", false);
			nBatteryStatus = 0x02;
		}
		else {

			if((bBatteryInfo & (byte)0x20) > 0) {
			nBatteryStatus = 0x03;
			} else {
			
			MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId()  +"; Device battery not charge!", false);
			nBatteryStatus = 0x01;
			}
		    
		}
			
		// The level byte is read only when a battery is present; otherwise offset 23 is left
		// unread.
		byte bBatteryPower = buffer.get();
		MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() +"; battery level is "+ bBatteryPower, false);
		
		m_targetDevice.setBatteryLevel(bBatteryPower);
		
	    }
	    else {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId()  +"; Device has not battery!", false);

		nBatteryStatus = 0x00;
	    }

	    m_targetDevice.setBatteryStatus(nBatteryStatus);



		// Only a status of 0 counts as success; length and key errors have already returned.
		if (result.m_nStatus == 0) {
			bOk = true;
		}

		return bOk;
	}
    

    // sequence: send get wifi status command --> read answer --> parse answer
	private boolean getWifiStatus(SSResult result) {
		// Needs a connected AppIF socket and streams. Holding the socket lock keeps this request
		// and its answer paired against other commands on the same socket.
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Begin", false);

		boolean bOk = false;
		result.clear();

		byte[] packetToSend = prepareGetWifiStatusRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over Err : packetToSend is null", false);
			return false;
		}

		synchronized (m_AppIFSocket) {
			//第一步,判断socket缓存里有没有残留数据
			skipGarbageData(this.m_AppIFInput);

			// send get wifi status command
			try {
				// Leftover bytes were drained first, so the 32 bytes read next belong to this
				// request.
				writeData(this.m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get wifi status requirement.", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to send the get wifi status requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus Over Err : Failed to send the get wifi status requirement.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}


			// read answer from device
			byte[] answerPacket = new byte[32];
			try {
				// A short read is reported as errAIIllegalAnswerLength and a timeout as
				// errAISockTimeOut. Callers close the connection only for the timeout.
				int    nRecvData = recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (32 > nRecvData) {
					Log.w("SSDevCtl", "getWifiStatus: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus Over Err : Answer Packet Length is not enough.", false);
					bOk = false;
					return bOk;
				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(SocketTimeoutException," + e.getMessage() + ")", false);
				bOk = false;
				return bOk;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}

			// Building the hex dump must not stop the parse, so any exception here is swallowed.
			// Each byte prints as two hex digits, e.g. byte -1 as 0xFF.
			try {
				String szAnswerPacket = "";
				for (int pp = 0; pp < 32; ++pp) {
					szAnswerPacket += String.format("0x%02X ", answerPacket[pp]);
				}
				MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getWifiStatus-Response packet:" + szAnswerPacket, false);
			} catch (Exception e){}

			bOk = parseGetWifiStatusPacket(answerPacket, result);
			if (!bOk) {
				Log.w("SSDevCtl", "Failed to parse the get wifi status answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over Err : Failed to parse the get wifi status answer packet.", false);
				return bOk;
			}

			bOk = true;

			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus Over ", false);
			return bOk;

		}
	}

	/**
	 * Returns the wifi status reported by the device, or 0 when connecting, sending, reading or
	 * parsing fails.
	 */
	public int doGetWifiStatus() {

		int nRet = 0;
		boolean bOk = false;

		SSResult result = new SSResult();
		synchronized (this) {

			// The loop body runs at most once; continue after a timeout only ends the loop, so
			// there is no retry.
			for (int ii = 0; ii < 1; ii++) {
				// If device has already connected with current phone, don't need to reconnect
				MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
				if (!doConnectAppIF(result, true)) {
					// A failed connection leaves nothing to close.
					bOk = false;
					break;
				}
				MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
				bOk = getWifiStatus(result);

				if (bOk) {
					nRet = this.m_targetDevice.getWifiStatus();
				} else {
					if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
						nRet = 0;
						MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
						doCloseAppIF();
						MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
						continue;
					}
				}
				// Reached on success and on non-timeout failures, so every attempt that got
				// connected ends with the connection closed.
				MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
				break;
			}

			return nRet;
		}
	}

    // Connects to AppIF and sends the set wifi mode command; the connection is closed only on socket timeout.
    public boolean doSetWifiMode() {

	// On success the connection is left open for later commands.
	boolean bOk = false;

	SSResult result = new SSResult();
	synchronized (this) {
		// If device has already connected with current phone, don't need to reconnect
		MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
		if (!doConnectAppIF(result, true)) {
			MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
			bOk = false;
			return bOk;
		}
		MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
		bOk = setWifiMode(result);
		
        if (!bOk) {
			if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
				MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
			}
        }
        
	}
	return bOk;
    }

	/**
	 * Same send-then-read sequence as getWifiStatus, with the answer decoded by
	 * parseSetWifiModePacket.
	 */
	private boolean setWifiMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Begin", false);

		boolean bOk = false;
		result.clear();

		byte[] packetToSend = prepareSetWifiModeRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : packetToSend is null", false);

			return false;
		}

		synchronized (m_AppIFSocket) {
			//第一步,判断socket缓存里有没有残留数据

			skipGarbageData(this.m_AppIFInput);

			// send set wifi mode command
			try {
				writeData(this.m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get wifi status requirement.", e);
				MyLog.e("SSDevCtl", "setWifiMode: Failed to send the get wifi status requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Failed to send the get wifi status requirement.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}


			// read answer from device
			// mended: the answer is the 16-byte one parseSetWifiModePacket takes (it was read as 32)
			byte[] answerPacket = new byte[16];
			try {
				int    nRecvData = recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (16 > nRecvData) {
					Log.w("SSDevCtl", "setWifiMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Answer Packet Length is not enough.", false);
					bOk = false;
					return bOk;
				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "setWifiMode: Failed to read the get wifi status answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode OverErr : Failed to read the get wifi status answer packet.(SocketTimeoutException," + e.getMessage() + ")", false);
				bOk = false;
				return bOk;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get wifi status answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getWifiStatus: Failed to read the get wifi status answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";getWifiStatus OverErr : Failed to read the get wifi status answer packet.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] eStack1 = e.getStackTrace();
				for (int iii = 0; iii < eStack1.length; iii++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + eStack1[iii].toString(), false);
				}
				bOk = false;
				return bOk;
			}

			try {
				String szAnswerPacket = "";
				for (int pp = 0; pp < 16; ++pp) {
					szAnswerPacket += String.format("0x%02X ", answerPacket[pp]);
				}
				MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode-Response packet:" + szAnswerPacket, false);
			} catch (Exception e){}

			bOk = parseSetWifiModePacket(answerPacket, result);
			if (!bOk) {
				Log.w("SSDevCtl", "Failed to parse the get wifi status answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over Err : Failed to parse the get wifi status answer packet.", false);
				return bOk;
			}

			bOk = true;

			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";setWifiMode Over ", false);
			return bOk;
		}

	}



	/**
	 * Builds the 44-byte set wifi mode request as big-endian fields: length, key, command id 49,
	 * job mode, the phone MAC, then six ints. Returns null when the MAC cannot be read.
	 */
	private static byte[] prepareSetWifiModeRequest() {
		ByteBuffer buffer = ByteBuffer.allocate(44);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// The actual length of this packet(unit:bytes).
		buffer.putInt(44);

		// Key of all the packets.
		buffer.putInt(SSDef.KEY_CODE);

		// The unique ID of this command.
		int nCidSetWifiMode= 49;
		buffer.putInt(nCidSetWifiMode);
		
		int nJobMode = 0;
		buffer.putInt(nJobMode);
		
		// MAC address of this phone
		byte[] macBytes = SSDevCtl.getMACAddressBytes(m_ConManager);
		// A null MAC is taken to mean WiFi is off. The null return makes setWifiMode report
		// errLocalInfoUnknown.
		if (macBytes == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}

		buffer.put(macBytes);
		
		// mended: an int here made the packet 46 bytes and overflowed the 44-byte buffer;
		// the other requests put two zero bytes after the MAC
		buffer.putShort((short) 0);
		
		// 0xFFFFFFFF is the int -1 and goes out as bytes FF FF FF FF.
		int nParam1 = 0xFFFFFFFF;
		buffer.putInt(nParam1);
		
		int nParam2 = 0;
		buffer.putInt(nParam2);
		
		int nParam3 = 0;
		buffer.putInt(nParam3);
		
		int nParam4 = 0;
		buffer.putInt(nParam4);
		
		int nParam5 = 0;
		buffer.putInt(nParam5);

		// Return the packet.
		return buffer.array();
	}
	
    /**
     * Decodes a 16-byte answer holding length, key, status and one unused int. It checks
     * m_targetDevice but stores nothing on it.
     */
    private boolean parseSetWifiModePacket(byte[] packetToParse, SSResult result) {
	    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Begin ", false);
	    boolean bOk = false;
	    result.clear();

	    if (packetToParse == null || packetToParse.length != 16) {
		    result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : Failed to check param", false);
		    return false;
	    }

	    // make sure target device not lost.
	    if (m_targetDevice == null) {
		    result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : target device disparear", false);
		    return false;
	    }

	    ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
	    buffer.order(ByteOrder.BIG_ENDIAN);

	    // Packet length in bytes, including the packet header.
	    int nLength = buffer.getInt();
	    if (16 != nLength) {
		    result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : data length incorrent", false);
		    return bOk;
	    }

	    // Key code
	    int nKeyCode = buffer.getInt();
	    if (SSDef.KEY_CODE != nKeyCode) {
		    result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
		    MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over  Err : key field incorrect", false);
		    return bOk;
	    }

	    // Status
	    result.m_nStatus = buffer.getInt();

	    // Read only to consume offsets 12 to 15; the value is not used.
	    buffer.getInt();


		if (result.m_nStatus == 0) {
			bOk = true;
		}	    

		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetWifiModePacket Over ", false);
		return bOk;
	}

	/**
	 * Builds a 16-byte acknowledgement that echoes nCmd with status 0. For example, nCmd 5 gives
	 * 00 00 00 10, the key, 00 00 00 05 and 00 00 00 00.
	 */
	private static byte[] prepareTriggerACK(int nCmd) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerACK Begin", false);
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.BIG_ENDIAN);

		buffer.putInt(16);

		// Key of all the packets.
		buffer.putInt(SSDef.KEY_CODE);

		// The unique ID of this command.
		buffer.putInt(nCmd);

		// Status , 0 means successfully
		buffer.putInt(0);

		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerACK Over", false);

		// Return the packet.
		return buffer.array();
	}

	/**
	 * Decodes a 48-byte trigger packet: length, key, the command at offset 8, four sensor bytes at
	 * 12 to 15 and a sequence ID at 16. Bytes 17 to 47 are not read, and triggerInfo.m_nSensor
	 * needs at least four entries.
	 */
	private boolean parseTriggerPacket(byte[] packetToParse, SSTriggerInfo triggerInfo, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Begin", false);
		boolean bOk = false;
		result.clear();

		if (packetToParse == null || packetToParse.length != 48) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Over  Err : Fialed to check param", false);
			return bOk;
		}

		ByteBuffer buffer = ByteBuffer.wrap(packetToParse);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// Length field
		int nLength = buffer.getInt();
		if (48 != nLength) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseTriggerPacket Over  Err : data length incorrect", false);
			return bOk;
		}

		// KEY code
		int nKeyCode = buffer.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetJobReadData Over  Err : key field incorrect", false);
			return bOk;
		}

		// CMD ( 4 )
		triggerInfo.m_nCmd = buffer.getInt();
		triggerInfo.m_nSensor[0] = buffer.get();
		triggerInfo.m_nSensor[1] = buffer.get();
		triggerInfo.m_nSensor[2] = buffer.get();
		triggerInfo.m_nSensor[3] = buffer.get();
		triggerInfo.m_nSequenceID = buffer.get();

		// No status field is checked, so any packet with matching size, length and key is
		// accepted.
		bOk = true;
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";parseSetJobReadData Over", false);
		return bOk;
	}

	/**
	 * Same 16-byte layout as prepareTriggerACK, ending with a zero int.
	 */
	private static byte[] prepareTriggerAnswer(int nCmd) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerAnswer Begin ", false);
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.BIG_ENDIAN);

		// Length field
		buffer.putInt(16);

		// KEY code
		buffer.putInt(SSDef.KEY_CODE);

		// CMD ( 4 )
		buffer.putInt(nCmd);

		buffer.putInt(0);
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId()+";prepareTriggerAnswer Over ", false);
		return buffer.array();
	}

    /**
     * Triggerを受けるサーバスレッド
     * 
     * Triggerを受け取って応答を返すのみ
     */
    private void triggerServerLoop()
    {     
    	// Runs until m_bStopTriggerLoop is set. Each pass accepts one connection, sends the
    	// connection ACK, reads one 48-byte notification, acts on its command, sends the answer,
    	// then closes the client streams.
    	MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() begin", false);
        SSResult ssResult = new SSResult();
        byte[] szTriggerPacket = new byte[48];
    	int nTry = 0;
    	boolean blCreateSocket = false;
        // A stop requested before start returns before any port is bound.
        if(m_bStopTriggerLoop)
        {
            return;
        }
        
        ServerSocket sh = null;
        
        while( blCreateSocket != true )
        {
            try
            {
            	sh = new ServerSocket( m_nTriggerPort );
            	blCreateSocket = true;
            } 
            catch(IOException e)
            {            
            	// On a bind failure the next port is tried. Above 65535 it wraps to 49152. The
            	// limit of 16383 lets 16384 failures pass, which is the size of the 49152-65535
            	// range, before giving up with sh still null.
            	nTry++;
            	
                if( ++m_nTriggerPort > 65535 ) 
                {
                    m_nTriggerPort = 49152;
                }
                
                if( nTry > 16383 )
                {
                    Log.e("SSDevCtl", "Faile to create the trigger socket.", e);
                    MyLog.e("SSDevCtl", "triggerServerLoop: " + "Faile to create the trigger socket.", e);
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerCreateSocket;
                    break;
                }
            }
        }
        
        if(( blCreateSocket ) &&
        	( sh != null ))
        {
	        try 
	        {
	        	// accept() then waits at most 100 ms before throwing SocketTimeoutException. That
	        	// lets the loop recheck m_bStopTriggerLoop while idle. If this fails, accept
	        	// blocks until a client connects.
	        	sh.setSoTimeout( 100 );
	        } 
	        catch ( IOException e ) 
	        {
	        	Log.e("SSDevCtl", "Failed to set trigger server socket option.", e);
	            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to set trigger server socket option.", e);
	            ssResult.m_errMethodCall = SSResult.enmCallErr.errAIConSetSocketOption;
	            MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to set trigger server socket option.", false);
	        }
        }
                
        // The flag is only tested here and just after accept. A command that sets it mid-pass
        // still gets its answer packet and stream close.
        while(!m_bStopTriggerLoop)
        {            
            try
            {
                SSTriggerInfo ssTriggerInfo = null;
                
                if (sh != null) 
                {
                    try 
                    {
                        clntSock = sh.accept();
                    } 
                    catch(IOException e) 
                    {
                        ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerAccept;
                        throw e;
                    }
                }
                
                // Triggerサーバーループ停止要求をチェック
                if( m_bStopTriggerLoop)
                {                    
                    // A stop that arrives while accept is waiting closes the just-accepted
                    // connection without sending any reply.
                    if( ! doCloseServerSockIO( ) )
                    {
                        if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                        {
                            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose; 
                        }
                    }                   
                    break;
                }
                
                // InputStreamオブジェクト・OutputStreamオブジェクトを取得
		        try 
		        {
		            clntSock_in = clntSock.getInputStream();
		        } 
		        catch ( IOException e ) 
		        {
		            Log.e("SSDevCtl", "Failed to get the input stream of the trigger interface.", e);
		            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to get the input stream of the trigger interface.", e);
		            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerGetInputStream;
		            throw e;
		        }
		        
		        try 
		        {
		            clntSock_out = clntSock.getOutputStream();
		        } 
		        catch ( IOException e ) 
		        {
		            Log.e("SSDevCtl", "Failed to get the output stream of the trigger interface.", e);
		            MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to get the output stream of the trigger interface.", e);
		            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerGetOutputStream;
		            throw e;
		        }
		        
                // 誤ったデータを読み飛ばす
		        skipGarbageData( clntSock_in );
                
                // Triggerコネクション応答を送信
                try
                {
                	// Per connection the order is fixed: ACK first, then the 48-byte notification,
                	// then the answer.
                	writeData( clntSock_out, prepareTriggerACK( 0 ), 0, 0 );
                }
                catch(IOException e)
                {
                	Log.w("SSDevCtl", "Failed to write the connection ACK packet to the trigger interface.", e);
                	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to write the connection ACK packet to the trigger interface.", e);
                    MyLog.addLog("SSDevCtl", "triggerServerLoop: " + "Failed to write the connection ACK packet to the trigger interface." + "(" + "IOException" + "," + e.getMessage() + ")", false);
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerWritePacket;
                    StackTraceElement[] stack = e.getStackTrace();
                    for( int nCnt=0; nCnt<stack.length; ++nCnt)
                    {
                        MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false);
                    }
                    throw e;
                }
                
                ssTriggerInfo = new SSTriggerInfo();
                
                // Triggerからの通知を受信
                int nReadUnit = 30 * 1000;
                if(clntSock.isConnected() && (! m_bStopTriggerLoop))
                {
                    int nResponseRead = 0;
                    try {     	
                    	// A read timeout is only logged. nResponseRead stays 0, so no command is
                    	// handled and no answer is sent for this connection.
                    	nResponseRead = recvData( clntSock, clntSock_in, szTriggerPacket, nReadUnit, 0 );                    	
                    } 
                    catch ( SocketTimeoutException e ) 
                    {
                        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to read the notification from the trigger interface." + "(" + "SocketTimeoutException" + "," + e.getMessage() + ")", false);
                    } 
                    catch ( IOException e ) 
                    {
                        Log.w("SSDevCtl", "Failed to read the notification from the trigger interface.", e);
                        MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to read the notification from the trigger interface.", e);
                        ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerReadPacket;
                        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Err : Failed to read the notification from the trigger interface." + "(" + "IOException" + "," + e.getMessage() + ")", false);
                        StackTraceElement[] stack = e.getStackTrace();
                        for( int nCnt=0; nCnt<stack.length; ++nCnt) 
                        {
                            MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                        }
                        throw e;
                    }
                    
                    // Only a full 48-byte packet is parsed. A shorter read gets no answer.
                    if( nResponseRead >= 48 )
                    {
                        String a_String = "";
                        // Errors while building the hex dump are swallowed so logging can never
                        // stop the loop.
                        try
                        {
                            for( int nIndex=0 ;nIndex<48 ; ++nIndex )
                            {
                               a_String += String.format( "0x%02X ", szTriggerPacket[nIndex] );
                            }
                            MyLog.addLog( "Service", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop-Response packet:" + a_String, false );
                        }
                        catch(Exception err)
                        {
                        	
                        }
                        // データを応答を解析
                        if( ! parseTriggerPacket( szTriggerPacket, ssTriggerInfo, ssResult ) )
                        {
                            // 解析失敗時は次の接続を待つ
                            skipGarbageData( clntSock_in );
                            // This goes back to accept without sending the answer and without the
                            // doCloseServerSockIO call at the end of the pass.
                            continue;
                        }
                        if( ssTriggerInfo.m_nCmd == 1 )
                        {
                        	MyLog.addLog("SSDevCtl", "trigger received(scan papers).", false);
    							Message msg = Message.obtain(null, 309);
                                // m_ConManager is static and used without a null check, so it must
                                // be set before a command 1, 16 or 17 arrives.
                                m_ConManager.sendMsgToClients(msg);
                        }
                        if( ssTriggerInfo.m_nCmd == 16 )
                        {
                            MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() + ";" + "TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : Receive", false);
                            
                            // Only command 16 sets TrigShutdown and scan_interrupt. Command 17
                            // sends the same message and dialog without them.
                            TrigShutdown = true;
                            ConnectionManager.scan_interrupt  = true;
                            
    							Message msg = Message.obtain(null, 308);
                                m_ConManager.sendMsgToClients(msg);
                            
                            // In ScannerReadingProActivity the error goes to the main screen with
                            // the current scan list. In ScanErrActivity nothing more is shown.
                            // Elsewhere a service dialog appears.
                            if( ServiceBindActivity.curContext instanceof ScannerReadingProActivity )
                            {
                                MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL in ScannerReadingProActivity", false);
                                String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                                ArrayList<String> file_lst = new ArrayList<String>();
                                file_lst = FileManager.getInstance(m_ConManager).getItemFromScanList(false);
                                m_ConManager.sendScanErrMsgToMain( file_lst, 5 , strText);
                            }
                            else if (!(  ServiceBindActivity.curContext instanceof ScanErrActivity ) )
         					{
                                String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                                m_ConManager.doShowServiceDialog( strText);
         					}
                            m_bStopTriggerLoop = true;
                        }
                        if( ssTriggerInfo.m_nCmd == 17 )
                        {
    							Message msg = Message.obtain(null, 308);
                                m_ConManager.sendMsgToClients(msg);
                            String strText= m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                            m_ConManager.doShowServiceDialog( strText);
                            m_bStopTriggerLoop = true;
                        }
                        
                        // Triggerコネクション応答を送信
                        try
                        {
                        	writeData( clntSock_out, prepareTriggerAnswer( 0 ), 0, 0 ); 
                        }
                        catch(IOException e)
                        {
                        	Log.w("SSDevCtl", "Failed to write the notification ACK to the trigger interface.", e);
                        	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to write the notification ACK to the trigger interface.", e);
                            ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerWritePacket;
                            StackTraceElement[] stack = e.getStackTrace();
                            for( int nCnt=0; nCnt<stack.length; ++nCnt) {
                                MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                            }
                            throw e;                       
                        }
                    }
                }
            }
            catch(SocketTimeoutException e)
            {
                // This catch must precede IOException, since SocketTimeoutException is a subclass
                // of it. Accept timeouts land here on every idle 100 ms pass.
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockTimeOut;
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockIOException;
                }
            }
            
            // Runs after every pass that reaches here, including timeouts and errors, so each
            // client's streams are closed before the next accept.
            if( ! doCloseServerSockIO( ) )
            {
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose ;
                }
            }
        }
        
        // サーバソケットをクローズ状態に
        if(sh != null)
        {    
            try
            {
                // The isClosed check prevents closing the server socket twice. It is closed only
                // once the loop has ended.
                if( ! sh.isClosed( ) )
                {
                    sh.close();
                }
            } 
            catch(IOException e)
            {
            	Log.e("SSDevCtl", "Failed to close the server socket of the trigger interface.", e);
            	MyLog.e("SSDevCtl", "triggerServerLoop: " + "Failed to close the server socket of the trigger interface.", e);
                if(ssResult.m_errMethodCall == SSResult.enmCallErr.errNone)
                {
                    ssResult.m_errMethodCall = SSResult.enmCallErr.errTriggerSockClose ;
                }
                StackTraceElement[] stack = e.getStackTrace();
                for( int nCnt=0; nCnt<stack.length; ++nCnt) {
                    MyLog.addLog("SSDevCtl", "IOException.e=" + stack[nCnt].toString(), false );
                }
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";" + "triggerServerLoop() Over", false);
    }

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

	private void triggerServerLoopUDP(int nPort) {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() begin", false);	
		if (m_bStopTriggerLoop) {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Over", false);	
			return;
		}
		/*
		 * Start creating UDP socket for listening for trigger commands from the
		 * device.
		 */
		DatagramSocket trigSock;
		int nRetry = 0;
		for (;;) {
			try {
				trigSock = new DatagramSocket(nPort);
				LocalHostInfo.bindSocket(ServiceBindActivity.curContext, trigSock);
				break; // Success!
			} catch (SocketException ex) {
				// Failed; try again with the next port.
				nRetry++;
				// Ports past 0xFFFF wrap to 0xC000. For example, a failure on 0xFFFF retries on
				// 0xC000.
				nPort++;
				if (nPort > 0xFFFF)
					nPort = 0xC000;
				// Gives up after 16384 failed binds, which is one more than the 0xC000 to 0xFFFF
				// span, and never starts listening.
				if (nRetry > (0xFFFF - 0xC000)) {
					Log.e("SSDevCtl", "Faile to create the trigger socket.", ex);
					MyLog.e("SSDevCtl", "triggerServerLoop: Faile to create the trigger socket.", ex);
					return;
				}
			}
		}
		/*
		 * Set the socket timeout so we don't block forever and can check the stop flag.
		 */ 
		try {
			// A 100 ms receive timeout lets the loop see m_bStopTriggerLoop within about that
			// time. If setting it fails, receive may block and the stop flag goes unchecked.
			trigSock.setSoTimeout(100);
		} catch (IOException ex) {
			Log.e("SSDevCtl", "Failed to set trigger server UDP socket option.", ex);
			MyLog.e("SSDevCtl", "triggerServerLoopUDP: Failed to set trigger server socket option.", ex);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Err : Failed to set trigger server socket option.", false);	
		}

		byte [] btRecvBuf = new byte [48];
		DatagramPacket recvPkg = new DatagramPacket(btRecvBuf, btRecvBuf.length);
		
		// Holds the last 64 sequence IDs, so a repeated trigger packet is acted on only once.
		// Older IDs fall out and would be accepted again.
		final SequenceID_FIFO sequenceIDFifo = new SequenceID_FIFO(64);
		
		/*
		 * Enter the main listening and processing loop.
		 */
		while (!m_bStopTriggerLoop) {
			try {
				trigSock.receive(recvPkg);
			} catch (SocketTimeoutException ex) {
				continue;
			} catch (IOException ex) {
				Log.w("SSDevCtl", "Failed to read the notification from the trigger UDP interface.", ex);
				MyLog.e("SSDevCtl", "triggerServerLoop: Failed to read the notification from the trigger UDP interface.", ex);
				MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Err : Failed to read the notification from the trigger UDP interface.", false);					
				ex.printStackTrace();
				continue;
			}

			// Only 48-byte packets are parsed. Packets of any other length are dropped without a
			// log entry.
			if (recvPkg.getLength() == 48) {
				try {
					String sContent = "";
					for(int i = 0;i<48;i++) {
						sContent = sContent+String.format("0x%02X ", btRecvBuf[i]);
					}    
					MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() +";triggerServerLoop-Response packet:" + sContent, false);
				} catch (Exception e) {
					// ignore logging errors
				}
				SSResult sr = new SSResult();
				SSTriggerInfo sti = new SSTriggerInfo();
				
				if (parseTriggerPacket(btRecvBuf, sti, sr)) {
					if (!sequenceIDFifo.isOccupyed(sti.m_nSequenceID)) {
						// The ID is recorded before dispatch. A repeat is dropped even when the
						// first copy was skipped by one of the continue branches below.
						sequenceIDFifo.put(sti.m_nSequenceID);
						// scan papers
						if (sti.m_nCmd == 1) {
							MyLog.addLog("SSDevCtl", "trigger UDP received(scan papers).", false);

							// While the setup wizard is showing, scan triggers are consumed
							// without action.
							if(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) {
								continue;
							}

							m_ConManager.doDismissConnectCompleteDlg();
							MyLog.addLog("SSDevCtl", "Trigger -> Check to firm update!", false);
							// A pending firmware update takes the place of the scan for this
							// trigger.
							if (m_ConManager.isNeedUpdate()) {
								MyLog.addLog("SSDevCtl", "Trigger -> begin to firm update!", false);
								m_ConManager.startFirmUpdate();
								continue;
							}
							if ((ServiceBindActivity.curContext instanceof PreviewActivity && PreviewActivity.m_isEditView)
									|| ServiceBindActivity.curContext instanceof EditActivity 
									|| ServiceBindActivity.curContext instanceof EnvironmentActivity
									|| ServiceBindActivity.curContext instanceof MoveFileActivityExtendsActicity
									|| ServiceBindActivity.curContext instanceof ReadmeActivity || ServiceBindActivity.curContext instanceof ScannerReadingProActivity
									|| (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1500"))
									|| (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1600"))
                                    || (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1300") &&m_bIX1300DuplicateNoPaper)
							    ) {
								continue;
							}

							// Triggers that arrive while files are refreshing or an item or folder
							// click is in progress are dropped, not queued.
							if (RefreshFile.m_bRefreshFiles || MainActivity.m_bItemClicking || MainActivity.m_bFolderClick) {
								MyLog.addLog("SSDevCtl", "trigger UDP received(scan papers). -> Check refresh files -> continue!!!", false);
								continue;
							}
							/* ui judgement  begin*/
							if (ServiceBindActivity.curContext instanceof FirmUpdateActivity) {
								continue;
							}
							// Any screen other than ScanErrActivity clears the wait-to-end-job
							// state before the scan starts.
							if (!(ServiceBindActivity.curContext instanceof ScanErrActivity)){
								if(m_bWaitToEndJob)
									m_bWaitToEndJob = false;
							}

							Message msg = Message.obtain(null, 309);
							m_ConManager.sendMsgToClients(msg);
						}
						// release scanner (normal)
						if(sti.m_nCmd == 16){
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : Receive", false);
							this.m_ConManager.doDismissConnectCompleteDlg();
							TrigShutdown = true;
							/* ----------------------------- FirmUpdate Begin----------------------------------------*/
							// release wait state of FirmUpdate if FirmUpdate is processing
							if (m_bFirmUpdateProcessing) {
								if (m_ConManager.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START) {
									doDisConnectDevice(6);
								} else {
									m_firmUpdateCmdWaitObj.notify(true);
								}
								// The break leaves the receive loop, not just this command, so the
								// socket is closed right after.
								m_bStopTriggerLoop = true;
								break;
							}
							/* ----------------------------- FirmUpdate End-----------------------------------------*/
							if (m_targetDevice != null) {
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + "; Battery Level is : " + m_targetDevice.getBatteryLevel(), false);
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + "; Battery status is : " + m_targetDevice.getBatteryStatus(), false);
							}
                            // These checks run in order and each ends the loop. A battery error
                            // found during scanning wins over the battery-save notice, and that
                            // notice wins over the ix100 battery status 3 check.
                            if (m_bFoundBtrErrInScan) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger --- > found 0% or hight temputer in Scan!!!!!", false);
                                m_bWaitToEndJob = false;
                                doDisConnectDevice(7);
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            // This is true only within 15 seconds of command 34, because
                            // clearBatterySaveModeFlag resets it. A normal release in that window
                            // is reported as a battery-save release.
                            if(m_bBatterySaveAdvanceNotitify) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger - > found TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE!!!!!", false);
                                Message msg = Message.obtain(null, 414);
                                m_ConManager.sendMsgToClients(msg);
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100") && m_targetDevice.getBatteryStatus() == 3) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger - > found hight temputer!!!!!", false);
                                m_bWaitToEndJob = false;
                                Message msg = Message.obtain(null, 412);
                                m_ConManager.sendMsgToClients(msg);
                                msg.obj = m_targetDevice;
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            boolean bBatteryErrInScan = m_bFoundBtrErrInScan;
							// This marks the scan as interrupted before clients are told and the
							// PDF save is ended.
							ConnectionManager.scan_interrupt = true;
							Message msg1 = Message.obtain(null, 308);
							m_ConManager.sendMsgToClients(msg1);

							m_ConManager.endPDFSave();

							m_bHopperEmptyNoErr = false;
							if(bBatteryErrInScan) {
								MyLog.addLog("SSDevCtl","Disconnect trigger - > found 0% or hight temputer in Scan!!!!!", false);
								m_bWaitToEndJob = false;
								m_bStopTriggerLoop = true;
								break;
							}
							if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity)
							{
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL in ScannerReadingProActivity", false);								
										
								String toastText = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);								
								//need to check external app call error
								CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
                                if (carrySettingControl.isExternalAppCall() 
                                    && m_ConManager.getExternalAppCallStatus() == 3) {
    								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : external app call Moving file", false);
                                    m_ConManager.doShowDialog(toastText);                                    
                                } else {
    								ArrayList<String> listInProcessItems = new ArrayList<String>();
    								listInProcessItems = FileManager.getInstance(m_ConManager).getItemFromScanList(false);
    								//send Msg
    								m_ConManager.sendScanErrMsgToMain(listInProcessItems, 5, toastText);
                                }
							} else if(!(ServiceBindActivity.curContext instanceof ScanErrActivity)){
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current activity is :" + ServiceBindActivity.curContext, false);
								String toastText = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);																	
								Log.e("debug", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current activity is :" + ServiceBindActivity.curContext);
								Log.e("debug", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current msg is :" + toastText);
								m_ConManager.doShowServiceDialog(toastText);
							}
							// A normal release that reaches this point always ends the loop,
							// whatever dialog was shown.
							m_bStopTriggerLoop = true;
						}
						// release scanner (enforce)
						if(sti.m_nCmd == 17){
							this.m_ConManager.doDismissConnectCompleteDlg();
							/* ----------------------------- FirmUpdate Begin----------------------------------------*/
							// release the wait state of the reserved firm update
							if (m_bFirmUpdateProcessing) {
								m_firmReserveWaitObj.notify(true);
								m_bStopTriggerLoop = true;
								break;
							}
							/* ----------------------------- FirmUpdate End -----------------------------------------*/
							MyLog.addLog("SSDevCtl","triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE", false);								
									
							
							String toastText = m_ConManager.getString(R.string.err_msg_wifi_tool_executed);																	
			
							//need to check external app call error
							CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
							if (carrySettingControl.isExternalAppCall() 
									&& m_ConManager.getExternalAppCallStatus() == 3) {
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE : external app call Moving file", false);
								m_ConManager.doShowDialog(toastText);                                    
							} else {					
								Message msg = Message.obtain(null, 308);
								m_ConManager.sendMsgToClients(msg);
								m_ConManager.doShowServiceDialog(toastText);
							}
							
							m_bStopTriggerLoop = true;
						}
						// release scanner (order)
						if(sti.m_nCmd == 18){	
							// An order release is honored only for interface versions 0x0100
							// through 0x01FF. Otherwise the packet is ignored and listening goes
							// on.
							if(nIFVersion >= 0x0100 && nIFVersion <= 0x01FF) {
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_ORDER : Receive", false);
								this.m_ConManager.doDismissConnectCompleteDlg();
								TrigShutdown = true;
								doDisConnectDevice(8);
								m_ConManager.doShowServiceDialog(m_ConManager.getString(R.string.err_msg_scansnap_disconnected));
                                m_bStopTriggerLoop = true;
							}
						}
						// release scanner (battery save mode)
						if (sti.m_nCmd == 34) {
						    MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE : Receive" + ServiceBindActivity.curContext, false);
						    // The flag is set before clearBatterySaveModeFlag, which returns early
						    // unless the flag is true. Each command 34 schedules its own reset,
						    // and the earliest one clears it.
						    m_bBatterySaveAdvanceNotitify = true;
						    clearBatterySaveModeFlag();
						}							

					}
				}		
			}
		}
		trigSock.close();
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Over", false);	
	}

	/**
	 * Schedules m_bBatterySaveAdvanceNotitify to go back to false after 15000 ms on the connection
	 * manager's handler.
	 */
	private void clearBatterySaveModeFlag() {
	    if (!m_bBatterySaveAdvanceNotitify) {
	        return;
	    }
	    Runnable r = new Runnable() {
            @Override
            public void run() {
                MyLog.addLog("SSDevCtl","clearBatterySaveModeFlag --- > Reset m_bBatterySaveAdvanceNotitify to false!!!", false);
                m_bBatterySaveAdvanceNotitify = false;
            }
        };
        m_ConManager.delayHandler(r, 15000L);
	}	
	
	/**
	 * Resets the stop flag before the thread starts, so a loop stopped earlier can be started
	 * again. It returns true once the thread is started, even if the socket later fails to bind.
	 * m_bTriggerLoop goes false when the loop returns or throws.
	 */
	private boolean startTriggerServer(int nPort) {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer begin", false);	
		try {
			m_bTriggerLoop = true;
			m_bStopTriggerLoop = false;
			m_threadTrigger = new Thread(null, new Runnable() {
				public void run() {
					try {
						{
						//for UDP
							triggerServerLoopUDP(nPort);
							m_bTriggerLoop = false;
						}
					} catch (Throwable ex) {
						m_bTriggerLoop = false;
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", ex);
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer OverErr : Unknown error in device connecting thread.", false);	
					}
				}
			}, "Scan Trigger");
			m_threadTrigger.start();
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer Over", false);	
			return true;
		} catch (Throwable ex) {
			Log.e("SSDevCtl", "Failed to start trigger thread.", ex);
			MyLog.e("SSDevCtl", "startTriggerServer: Failed to start trigger thread.", ex);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer OverErr : Failed to start trigger thread", false);	
			return false;
		}

	}

	/**
	 * Builds one request: a 64-byte big-endian header, then the optional data. It returns null if
	 * the command is missing or longer than 16 bytes, if the data is over 65536 bytes, or if no
	 * MAC bytes are available. With 100 bytes of data the buffer is 164 bytes, and the first int
	 * holds 164.
	 */
	private static byte[] prepareScannerCmdRequest(byte[] scannercmd, int nScanCmdNo, byte[] data,
			boolean isTransportProtocolUdp) {
	
		if (scannercmd == null || scannercmd.length > 16 ||
			(data != null && data.length > 65536)) {
			return null;
		}

		// 64-byte header followed by the optional data
		int nRequestLength = 64;
		if (data != null) {
			nRequestLength += data.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(nRequestLength);
		buf.order(ByteOrder.BIG_ENDIAN);

		buf.putInt(nRequestLength);
		buf.putInt(SSDef.KEY_CODE);
		if (isTransportProtocolUdp) {
			// The transport field is 2 for UDP and 1 otherwise.
			buf.putInt(2);
		} else {
			buf.putInt(1);
		}
		buf.putInt(0x00000000);

		byte[] macBytes = getMACAddressBytes(m_ConManager);
		if (macBytes == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		// The header adds up to exactly 64 bytes only if this is 6 bytes long: 16 bytes of ints, 6
		// of MAC, 2 of zero, 8 of zero, 16 of counts, then 16 of command.
		buf.put(macBytes);
		buf.put((byte) 0x00);
		buf.put((byte) 0x00);
		buf.putInt(0x00000000);
		buf.putInt(0x00000000);

		buf.putInt(scannercmd.length);
		buf.putInt(nScanCmdNo);
		if (data != null) {
			buf.putInt(data.length);
		} else {
			buf.putInt(0x00000000);
		}
		buf.putInt(0x00000000);
		buf.put(scannercmd);
		// pad the scanner command to 16 bytes
		if(16 > scannercmd.length) {
			for(int i = scannercmd.length; i< 16; i++) {
				buf.put((byte)0x00);				
			}
		}
		if (data != null) {
			buf.put(data);
		}

		return buf.array();
	}


	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerCommandAnswer(byte[] data, SSResult ret) {
		int nDataSize;
		int nKeyCode;
		ByteBuffer buf;
		int nPostBufSize;

		MyLog.addLog("SSDevCtl",
		        "Current Thread id :" + Thread.currentThread().getId()
		                + ";parseScannerCommandAnswer : Begin", false);
		ret.clear();

		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : data is null",
			        false);
			return false;
		}

		buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		// 读数据头
		nDataSize = buf.getInt();
		// 判断长度是否一致
		if (data.length != nDataSize) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : "
			        + "data.length != nDataSize", false);
			return false;
		}
		// 判断标识头是否匹配
		nKeyCode = buf.getInt();

		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerCommandAnswer : OverErr : "
			        + "SSDef.KEY_CODE != buf.getInt()", false);
			return false;
		}
		// 状态信息
		ret.m_nStatus = buf.getInt();
		ret.m_nScanStatus = buf.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		buf.get(reserved);

		nPostBufSize = nDataSize - 40;
		m_readBytes = nPostBufSize <= 0 ? null : new byte[nPostBufSize];
		// 读取命令头之后的数据
		if (nPostBufSize > 0) {
			buf.get(m_readBytes);
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerCommandAnswer : Over", false);
		return (ret.m_nStatus == 0);
	}


	/**
	 * Parses the READ command answer and receives the data that follows it.
	 * 
	 * @param param
	 *            :The read parameters.
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */
	private boolean parseScannerReadCommandAnswer(SSReadParams param, byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerReadCommandAnswer Begin ", false);
		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer buf;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerReadCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = buf.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerReadCommandAnswer"
			                + " Over  Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = buf.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerReadCommandAnswer Over"
			                + "  Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = buf.getInt();
		ret.m_nScanStatus = buf.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		buf.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		// 判断实际数据是否大于0
		if (nPostBufSize > 0) {
			// 图像数据的第一个包: 通知客户端正在接收数据
			if (param.nDataType == 0
			        && param.nSequenceID == 0) {
				Bundle parmsData = new Bundle();
				parmsData.putString(
				        "scan_paper_pro",
				        String.format(m_ConManager
				                .getString(R.string.scaner_data_receiving_progress),
				                ConnectionManager.m_nCurPageNumber));
				Message msg = Message
				        .obtain(null, 304);
				msg.setData(parmsData);
				m_ConManager.sendMsgToClients(msg);
			}

			int totalBytesRcvd; // Total bytes received
			try {
				if (param.nDataType == 0) {
					if ((m_readFileBytes == null)
					        || (m_readFileBytes.length != nPostBufSize)) {
						m_readFileBytes = new byte[nPostBufSize];
					}
					// 接收数据
					totalBytesRcvd = recvData(m_ScannerIFSocket,
					        m_ScannerIFInput, m_readFileBytes,
					        120000, 0);
					MyLog.d("SSDevCtl", "reveice image data:" + totalBytesRcvd + "KB");
				} else {
					if ((m_readBytes == null)
					        || (m_readBytes.length != nPostBufSize)) {
						m_readBytes = new byte[nPostBufSize];
					}
					// 接收数据
					totalBytesRcvd = recvData(m_ScannerIFSocket,
					        m_ScannerIFInput, m_readBytes,
					        120000, 0);
				}
				// 流结束

				MyLog.addLog("SSDevCtl", "Socket communication end(DoRead)", false);

			} catch (SocketTimeoutException e) {

				Log.w("SSDevCtl", "Failed to read the READ command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Failed to read the READ command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Failed to read the READ command answer."
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the READ command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Failed to read the READ command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Failed to read the READ command answer."
				        + "(IOException," + e.getMessage() + ")", false);

				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}

				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerReadCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + "; Answer Packet Length is not enough."
				        + "TotalBytesRcvd: "
				        + totalBytesRcvd, false);
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerReadCommandAnswer Over "
				        + " Err : Answer Packet Length is not enough.", false);
				return false;

			}

		} else {
			if (param.nDataType == 0) {
				m_readFileBytes = null;
			} else {
				m_readBytes = null;
			}
			MyLog.addLog("SSDevCtl", "Socket communication end(DoRead)", false);

		}

		MyLog.addLog(
		        "SSDevCtl",
		        "Current Thread id :" + Thread.currentThread().getId()
		                + ";parseScannerReadCommandAnswer Over ", false);
		return (ret.m_nStatus == 0);

	}


	/**
	 * The function is used for parsing from scanner answer. |Content info of the
	 * StartJob command answer:| ----------------------------------------
	 * |Field |Size (byte)| ---------------------------------------- |nDataSize
	 * |4 | ---------------------------------------- |KeyCode |4 |
	 * ---------------------------------------- |status |4 |
	 * ---------------------------------------- |scanStatus |4 |
	 * ---------------------------------------- |Reserved |24 |
	 * ----------------------------------------
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */
	private boolean parseScannerStartJobCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerStartJobCommandAnswer Begin", false);
		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerStartJobCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerStartJobCommandAnswer Over "
			                + " Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerStartJobCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		int totalBytesRcvd; // Total bytes received
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);
				MyLog.addLog("SSDevCtl", "Socket communication end(startJob)", false);

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the StartJob command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Failed to read the StartJob command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Failed to read the StartJob command answer."
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the StartJob command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Failed to read the StartJob command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Failed to read the StartJob command answer."
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerStartJobCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerStartJobCommandAnswer Over "
				        + " Err : Answer Packet Length is not enough.", false);
				return false;

			}

		} else {
			m_readBytes = null;
			MyLog.addLog("SSDevCtl", "Socket communication end(startJob)", false);

		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerStartJobCommandAnswer Over", false);
		return (ret.m_nStatus == 0);

	}

	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerInquiryCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerInquiryCommandAnswer Begin", false);

		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerInquiryCommandAnswer Over "
			                + " Err : data length incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerInquiryCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				int totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);
				if (totalBytesRcvd < nPostBufSize) {
					Log.w("SSDevCtl", "parseScannerInquiryCommandAnswer: "
					        + "Answer Packet Length is not enough. ");
					ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
					        + Thread.currentThread().getId()
					        + ";parseScannerInquiryCommandAnswer Over "
					        + " Err :Answer Packet Length is not enough.", false);
					return false;

				}

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Inquiry command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerInquiryCommandAnswer: "
				        + "Failed to read the Inquiry command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerInquiryCommandAnswer Over "
				        + " Err : Failed to read the Inquiry command answer"
				        + "(SocketTimeoutException," + e.getMessage() + ")",
				        false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Inquiry command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerInquiryCommandAnswer: "
				        + "Failed to read the Inquiry command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerInquiryCommandAnswer Over "
				        + " Err : Failed to read the Inquiry command answer"
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

		} else {
			m_readBytes = null;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerInquiryCommandAnswer Over", false);
		return (ret.m_nStatus == 0);

	}

	/**
	 * The function is used for parsing from scanner answer.
	 * 
	 * @param data
	 *            :The returned stream.
	 * @param ret
	 *            :The SSResult value.
	 */

	private boolean parseScannerGetHardwareStatusCommandAnswer(byte[] data,
	        SSResult ret) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerGetHardwareStatusCommandAnswer Begin ", false);

		ret.clear();
		// 返回数据域
		int nDataSize;
		// 标识域
		int nKeyCode;
		// 数据域
		int nPostBufSize = 0;
		// 数据封装类
		ByteBuffer bb = null;
		if (data == null) {
			ret.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
			        + Thread.currentThread().getId()
			        + ";parseScannerGetHardwareStatusCommandAnswer Over "
			        + " Err : Failed to check param", false);
			return false;
		}
		// 解码数据
		bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// 判断长度
		nDataSize = bb.getInt();
		if (nDataSize < 40) {
			ret.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerGetHardwareStatusCommandAnswer Over "
			                + " Err : data size incorrect", false);
			return false;
		}
		// 判断标识码是否正确
		nKeyCode = bb.getInt();
		if (SSDef.KEY_CODE != nKeyCode) {
			ret.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog(
			        "SSDevCtl",
			        "Current Thread id :" + Thread.currentThread().getId()
			                + ";parseScannerGetHardwareStatusCommandAnswer Over "
			                + " Err : key field incorrect", false);
			return false;
		}
		// 状态值
		ret.m_nStatus = bb.getInt();
		ret.m_nScanStatus = bb.getInt();
		// 跳过24字节的保留域
		byte[] reserved = new byte[24];
		bb.get(reserved);
		// 除了命令头外，数据体的大小
		nPostBufSize = nDataSize - 40;
		int totalBytesRcvd; // Total bytes received
		if (nPostBufSize > 0) {
			try {
				m_readBytes = new byte[nPostBufSize];
				totalBytesRcvd = recvData(m_ScannerIFSocket, m_ScannerIFInput,
				        m_readBytes, 120000, 0);

				MyLog.addLog("SSDevCtl", "Socket communication end(getHardwareStatus)", false);

			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the GetHardwareStatus command answer."
				        + "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Failed to read the GetHardwareStatus command answer."
				        + "(SocketTimeoutException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog(
				        "SSDevCtl",
				        "Current Thread id :" + Thread.currentThread().getId()
				                + ";parseScannerGetHardwareStatusCommandAnswer Over "
				                + " Err : Failed to read the GetHardwareStatus command answer."
				                + "(SocketTimeoutException," + e.getMessage()
				                + ")", false);
				return false;
			} catch (IOException e) {

				Log.w("SSDevCtl", "Failed to read the GetHardwareStatus command answer."
				        + "(IOException)", e);
				MyLog.e("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Failed to read the GetHardwareStatus command answer."
				        + "(IOException)", e);
				ret.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
				        + Thread.currentThread().getId()
				        + ";parseScannerGetHardwareStatusCommandAnswer Over "
				        + " Err : Failed to read the GetHardwareStatus command answer."
				        + "(IOException," + e.getMessage() + ")", false);
				for (StackTraceElement x : e.getStackTrace()) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + x.toString(), false);
				}
				return false;
			}

			if (totalBytesRcvd < nPostBufSize) {
				Log.w("SSDevCtl", "parseScannerGetHardwareStatusCommandAnswer: "
				        + "Answer Packet Length is not enough. ");
				ret.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog(
				        "SSDevCtl",
				        "Current Thread id :" + Thread.currentThread().getId()
				                + ";parseScannerGetHardwareStatusCommandAnswer Over "
				                + " Err : Answer Packet Length is not enough.",
				        false);
				return false;

			}

		} else {
			m_readBytes = null;
			MyLog.addLog("SSDevCtl", "Socket communication end(getHardwareStatus)", false);
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"
		        + Thread.currentThread().getId()
		        + ";parseScannerGetHardwareStatusCommandAnswer Over ", false);
		return (ret.m_nStatus == 0);
	}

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
            bbParam.putInt(scanParams.wndDescBlks[i].nPaperWidth);
            // f_length(4bytes)
            bbParam.putInt(scanParams.wndDescBlks[i].nPaperLength);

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
            bbParam.putInt(scanParams.wndDescBlks[i].nThumbnailWidth);

            // f_ThumbnailHeight(4byte)
            bbParam.putInt(scanParams.wndDescBlks[i].nThumbnailLength);

            // f_lightexposure(4byte)
            bbParam.putInt(0);
        }

        // This returns the whole backing array, including any bytes left zero at the end.
        abParam = bbParam.array();
        return abParam;
    }
    
     /**
      * Sends the Set Params command and checks its 40-byte answer. It returns false with errMsg
      * filled on null params, encoding failure, I/O failure, a short answer or a bad status. The
      * caller owns the connection and closes it on failure.
      */
     private boolean setParams(SSScanParams params, SSResult errMsg) {
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Begin",false);
        byte[] requestHeader = new byte[6];
        errMsg.clear();
        // Parameter Check
        if (params == null) {
            errMsg.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : params is null",false);
            return false;
        }

        // Dataformat Setting
        requestHeader[0] = (byte) 0xD4;
        // Auto color detect is chosen only when all three flags are set. Any other combination
        // takes the else branch.
        if (params.bAutoColorDetect && params.bColorDetectColor && params.bColorDetectGray) {      //In case Auto Color Detect
            requestHeader[4] = (byte) 0x80;
        } else {
            requestHeader[4] = (byte) 80;
        }

        byte[] answerPacket = new byte[40];
        
        // The parameters are encoded using m_scanSettings, so it must be set before this call.
        byte[] jobdata = SSDevCtl.prepareScanParameters(params, m_scanSettings);
        byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 0, jobdata, false);
        if (packetToSend == null) {
            errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;

            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : packetToSend is null",false);
            return false;
        }

        // Locks on the current socket object so that one request/answer exchange cannot interleave
        // with another on the same connection. The socket must be non-null, which the do* wrappers
        // ensure by connecting first. After a reconnect the lock object is the new socket.
        synchronized (m_ScannerIFSocket)  {
            // Socket Clear
            skipGarbageData(m_ScannerIFInput);

            // Send Set Params
            try {
                MyLog.addLog("SSDevCtl", "Socket communication begin(setParams)",false);
                writeData(m_ScannerIFOutput, packetToSend, 0, 0);
            } catch (IOException e) {
                Log.w("SSDevCtl",
                        "Failed to send the Set Params command.", e);
                MyLog.e("SSDevCtl", "setParams: Failed to send the Set Params command.", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Failed to send the Set Params command.(IOException,"+e.getMessage()+")",false);
                StackTraceElement[] stes = e.getStackTrace();
                for (int i = 0; i < stes.length; i++) {
                	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                }
                return false;
            }

            // Receive Set Params Answer
            try {
                int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                        answerPacket, 120000, 0);
                MyLog.addLog("SSDevCtl", "Socket communication end(setParams)",false);
                // The answer must fill all 40 bytes of answerPacket. The hex dump and the status
                // parsing below index every byte.
                if (readBytes < 40) {
                    Log.w("SSDevCtl",
                            "setParams: Answer Packet Length is not enough. ");
                    errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Answer Packet Length is not enough.",false);
                    return false;
                }

            } catch (SocketTimeoutException e) {
                Log.w("SSDevCtl",
                        "Failed to read the Set Params command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "setParams: Failed to read the Set Params command answer.(SocketTimeoutException)", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Failed to read the Set Params command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
                return false;

            } catch (IOException e) {
                Log.w("SSDevCtl",
                        "Failed to read the Set Params command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "setParams: Failed to read the Set Params command answer.(IOException)", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Failed to read the Set Params command answer.(IOException,"+e.getMessage()+")",false);
                StackTraceElement[] stes = e.getStackTrace();
                for (int i = 0; i < stes.length; i++) {
                	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                }
                return false;
            }
            // Each byte is logged as "0x%02X ", 5 characters, so 40 bytes give 200 characters. A
            // Byte formats unsigned, so (byte)-1 shows as 0xFF. Any exception here is swallowed so
            // that logging never fails the command.
            try {
                String strlog = "";
                for (int i = 0; i < 40; i++) {
                    strlog += String.format("0x%02X ", answerPacket[i]);
                }
                MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";setParams-Response packet:" + strlog,false);
            } catch (Exception ex) {
            }
            // The answer status is read back from errMsg.m_nStatus for the log after this call.
            if (!parseScannerCommandAnswer(answerPacket, errMsg)) {
                Log.w("SSDevCtl", "setParams: Status field of answer is " + errMsg.m_nStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Status field of answer is " + errMsg.m_nStatus,false);
                return false;
            }
            // Even with a good answer status, a nonzero scanner status fails the command.
            if (errMsg.m_nScanStatus != 0) {
                Log.w("SSDevCtl", "setParams: Scanner Status field of answer is " + errMsg.m_nScanStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
                return false;
            }

        }

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over",false);
        return true;
    }
    
    /**
     * Connects only when the socket or either stream is missing. Any failure of the command closes
     * the connection, so the next call reconnects from scratch.
     */
    private boolean doSetParams(SSScanParams ScanParams, SSResult errMsg) {
       errMsg.clear();
       MyLog.addLog("SSDevCtl", "doSetParams begin",false);
       boolean blStatus = false;
       if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
           blStatus = doConnectScannerIF(errMsg);
       } else {
           blStatus = true;
       }

       if (blStatus) {
           blStatus = setParams(ScanParams, errMsg);
           if (!blStatus) {
               doCloseScannerIF();
           }
       }
       MyLog.addLog("SSDevCtl", "doSetParams end",false);
       return blStatus;
    }

     ////    SendTable command
     
     private static byte[] prepareSendTable(ScanSnapSettings ScanSettings) {
 		// 266 bytes: 2 offset, 1 source format, 1 bits per color, 2 color count, 2 gamma, 2 align,
 		// then the 256-byte table.
 		ByteBuffer stacker = ByteBuffer.allocate(266);
 		stacker.order(ByteOrder.BIG_ENDIAN);

 		// Send Table
 		// 2byteのoffset
 		int offset = 0;
 		stacker.putShort((short) offset);
 		// 1byteのSourceFormat
 		stacker.put((byte) 0x10);
 		// 1byteのBits per color
 		stacker.put((byte) 0x00);

 		// 2byteの色数
 		int lutLength = 0x100;
 		// Big-endian, so 0x100 goes out as 0x01 0x00.
 		stacker.putShort((short) lutLength);
 		// 2byteのgamma
 		int gamma = 0x100;
 		stacker.putShort((short) gamma);
 		// 2bytesのAlign
 		stacker.putShort((short) 0x0);

 		// 256byteのsendtableの設定
 		InputStream is;
 		try {
 			// Static method, so m_ConManager must already be set for resources to be opened.
 			if (SSDevCtl.isExternalAppCallEScan()) {
 				is = SSDevCtl.m_ConManager.getResources().openRawResource(
 						R.raw.escanluttbl);
 			} else {
                // Color mode 3 selects a different table. ScanSettings must be non-null on this
                // branch.
                if(ScanSettings.getColorMode() != 3){
 				    is = SSDevCtl.m_ConManager.getResources().openRawResource(
 						R.raw.rbt200);
                } else {
 				    is = SSDevCtl.m_ConManager.getResources().openRawResource(
  						R.raw.rbt230);
              }
 				
 			}
 			byte[] table = new byte[256];
 			// A single read may return fewer than 256 bytes. Any bytes it does not fill stay zero
 			// and are sent as they are.
 			is.read(table);
 			is.close();
 			for (int i = 0; i < 256; i++) {
 				stacker.put(table[i]);
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 		}

 		// array() returns the whole 266-byte backing array whatever the position. After an
 		// IOException the unwritten tail is sent as zeros.
 		return stacker.array();
 	}
     
     /**
      * Sends the 256-entry lookup table and checks the 40-byte answer. Failure handling is the
      * same as in setParams.
      */
     private boolean sendTable(SSResult errMsg) {
    	 
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Begin",false);
         byte[] requestHeader = new byte[8];
         errMsg.clear();

         // Dataformat Setting
         
         requestHeader[0] = (byte) 0xDB;
         // The eScan choice here must match the table choice in prepareSendTable, which tests the
         // same flag.
         if (SSDevCtl.isExternalAppCallEScan()) {
         	requestHeader[1] = (byte) 0x83;
         } else {
         	requestHeader[1] = (byte) 0x85;
         }
         requestHeader[3] = (byte) 0x00;
         
         requestHeader[5] = (byte) 0x01;
         // Bytes 5 and 6 read big-endian give 0x010A = 266, the size of the payload from
         // prepareSendTable (2+1+1+2+2+2+256). If the table layout changes, these two bytes and
         // that size no longer agree.
         requestHeader[6] = (byte) 0x0A;

         byte[] answerPacket = new byte[40];
         byte[] jobdata = SSDevCtl.prepareSendTable(m_scanSettings);
         byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 0, jobdata, false);
         if (packetToSend == null) {
             errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
             MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : packetToSend is null",false);
             return false;
         }

         synchronized (m_ScannerIFSocket)  {
             // Socket Clear
             skipGarbageData(m_ScannerIFInput);

             // Send Send Table
             try {
                 writeData(m_ScannerIFOutput, packetToSend, 0, 0);
             } catch (IOException e) {
                 Log.w("SSDevCtl",
                         "Failed to send the Send Table command.", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to send the Send Table command.", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to send the Send Table command.(IOException,"+e.getMessage()+")",false);
                 StackTraceElement[] stes = e.getStackTrace();
                 for (int i = 0; i < stes.length; i++) {
                 	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                 }
                 return false;
             }

             // Receive Send Table Answer
             try {
                 int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                         answerPacket, 120000, 0);
                 if (readBytes < 40) {
                     Log.w("SSDevCtl",
                             "sendTable: Answer Packet Length is not enough. ");
                     errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                     MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Answer Packet Length is not enough.",false);
                     return false;
                 }

             } catch (SocketTimeoutException e) {
                 Log.w("SSDevCtl",
                         "Failed to read the Send Table command answer.(SocketTimeoutException)", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to read the Send Table command answer.(SocketTimeoutException)", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to read the Send Table command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
                 return false;

             } catch (IOException e) {
                 Log.w("SSDevCtl",
                         "Failed to read the Send Table command answer.(IOException)", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to read the Send Table command answer.(IOException)", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to read the Send Table command answer.(IOException,"+e.getMessage()+")",false);
                 StackTraceElement[] stes = e.getStackTrace();
                 for (int i = 0; i < stes.length; i++) {
                 	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                 }
                 return false;
             }
             try {
                 String strlog = "";
                 for (int i = 0; i < 40; i++) {
                     strlog += String.format("0x%02X ", answerPacket[i]);
                 }
                 MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable-Response packet:" + strlog,false);
             } catch (Exception ex) {
             }

             if (!parseScannerCommandAnswer(answerPacket, errMsg)) {
                 Log.w("SSDevCtl", "sendTable: Status field of answer is " + errMsg.m_nStatus);
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over",false);
                 return false;
             }
             if (errMsg.m_nScanStatus != 0) {
                 Log.w("SSDevCtl", "sendTable: Scanner Status field of answer is " + errMsg.m_nScanStatus);
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
                 return false;
             }
         }
         
         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over",false);
         return true;
     }
     
     /**
      * Same connect-on-demand and close-on-failure pattern as doSetParams.
      */
     private boolean doSendTable(SSResult errMsg) {
    	 
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSendTable Begin",false);
    	 errMsg.clear();
         boolean blStatus = false;
         if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
             blStatus = doConnectScannerIF(errMsg);
         } else {
             blStatus = true;
         }

         if (blStatus) {
             blStatus = sendTable(errMsg);
             if (!blStatus) {
                 doCloseScannerIF();
             }
         }
         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSendTable Over",false);
         return blStatus;
     }

     ////    Set Job command
 	
 	private static byte[] prepareSetJobData(int jobid) {
 		// Job id followed by four zero bytes, big-endian. For example, jobid 1 gives 00 00 00 01
 		// 00 00 00 00.
 		ByteBuffer stacker = ByteBuffer.allocate(8);
 		stacker.order(ByteOrder.BIG_ENDIAN);
		stacker.putInt(jobid);
		stacker.putInt(0x00000000);
 		return stacker.array();
 	}

 	private boolean parseSetJobReadData(byte[] readBuffer, SSResult errMsg) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Begin",false);
 		byte[]  startjobdata = null;
 		// Anything other than exactly 8 bytes is rejected, including null.
 		if(readBuffer==null || readBuffer.length != 8) {
 			errMsg.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
 			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Over  Err : Failed to check param",false);
 			return false;
 		}else{
 			startjobdata = readBuffer;
 		}
 		ByteBuffer stacker = ByteBuffer.wrap(startjobdata);
 		stacker.order(ByteOrder.BIG_ENDIAN);
 		// Only the first 4 bytes are used, read big-endian. For example, 00 00 00 2A ... sets
 		// m_nJobID to 42. The remaining 4 bytes are ignored.
 		errMsg.m_nJobID = stacker.getInt();
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Over",false);
 		return true;

 	}

 	/**
 	 * Sends Start Job with jobid and checks its 40-byte answer. It returns false on any send,
 	 * receive, length or status failure, with the reason left in errMsg.
 	 */
 	private boolean startJob(int jobid, SSResult errMsg, boolean startJob) {
 		
 		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Begin",false);
         byte[] requestHeader = new byte[6];
         errMsg.clear();
         
        // On ix1500 / ix1600 the command is only sent when the job is not being started
        if (!((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice
                .getProductName().contains("ix1600")) && startJob)) {
        	// Only reached for ix1500/ix1600 when startJob is false, because the outer test skips
        	// those models when startJob is true. Other models keep byte 3 at zero.
        	if((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice
                    .getProductName().contains("ix1600")) && !startJob) {
         		requestHeader[3] = 0x01;
        	}

        	requestHeader[0] = (byte) 0xD5;
           requestHeader[4] = 8;    // startJob  sets the 8 flags
          // Equals the 8-byte payload from prepareSetJobData, which is also the 8 passed to
          // prepareScannerCmdRequest below.
          requestHeader[5] = 8;
        	
        	byte[] answerPacket = new byte[40];
         	byte[] jobdata = SSDevCtl.prepareSetJobData(jobid);
         	byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 8,jobdata, false);

         	if (packetToSend == null) {
         		errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
         		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob OverErr : packetToSend is null",false);
         		return false;
         	}

         	synchronized (m_ScannerIFSocket)  {
         		// Socket Clear
         		skipGarbageData(m_ScannerIFInput);

         		// Send Start Job
         		try {
         			MyLog.addLog("SSDevCtl", "Socket communication begin(startJob)",false);
         			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
         		} catch (IOException e) {
         			Log.w("SSDevCtl",
         					"Failed to send the Start Job command.", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to send the Start Job command.", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to send the Start Job command.(IOException,"+e.getMessage()+")",false);
         			StackTraceElement[] stes = e.getStackTrace();
         			for (int i = 0; i < stes.length; i++) {
         				MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
         			}
         			return false;
         		}

         		// Receive Start Job Answer
     
         		try {
         			int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
         					answerPacket, 120000, 0);
         			if (readBytes < 40) {
         				Log.w("SSDevCtl",
         						"startJob: Answer Packet Length is not enough. ");
         				errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
         				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err :Answer Packet Length is not enough.",false);
         				return false;
         			}

         		} catch (SocketTimeoutException e) {
         			Log.w("SSDevCtl",
         					"Failed to read the Start Job command answer.(SocketTimeoutException)", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to read the Start Job command answer.(SocketTimeoutException)", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Start Job command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
         			return false;

         		} catch (IOException e) {
         			Log.w("SSDevCtl",
         					"Failed to read the Start Job command answer.(IOException)", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to read the Start Job command answer.(IOException)", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Start Job command answer.(IOException,"+e.getMessage()+")",false);
         			StackTraceElement[] stes = e.getStackTrace();
         			for (int i = 0; i < stes.length; i++) {
         				MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
         			}
         			return false;
         		}
         		try {
         			String strlog = "";
         			for (int i = 0; i < 40; i++) {
         				strlog += String.format("0x%02X ", answerPacket[i]);
         			}
         			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";startJob-Response packet:" + strlog,false);
         		} catch (Exception ex) {
         		}
         		
         		// Start Job answers go through their own parser, not parseScannerCommandAnswer.
         		if (!parseScannerStartJobCommandAnswer(answerPacket, errMsg)) {
         			Log.w("SSDevCtl", "startJob: Status field of answer is " + errMsg.m_nStatus);
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : startJob: Status field of answer is " + errMsg.m_nStatus,false);
         			return false;
         		}
         		if (errMsg.m_nScanStatus != 0) {

         			Log.w("SSDevCtl", "startJob: Scanner Status field of answer is " + errMsg.m_nScanStatus);
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
         			
         			return false;
         		}
         		// The job data comes from the field m_readBytes, which this method never fills. It
         		// must hold exactly 8 bytes by now, or the call fails with errParamCheckFailed
         		// even though the answer status was good.
         		boolean readFlag = parseSetJobReadData(m_readBytes,errMsg);
         		// The auto-disconnect timer is stopped only when a job id was actually parsed.
         		if (readFlag) {
         			stopAutoDisconnectTimer();
         		}
         		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over",false);
         		return readFlag;

         	}
         	
         }
        // ix1500/ix1600 with startJob true end here. Nothing is sent, the socket is not touched,
        // and true is returned.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Begin",false);
 		return true;
 	}
     /**
      * Same connect-on-demand and close-on-failure pattern. A startJob call that sends nothing
      * still counts as success.
      */
     private boolean doStartJob(int jobid, SSResult errMsg, boolean startJob) {
        errMsg.clear();
        MyLog.addLog("SSDevCtl", "doStartJob begin",false);
        boolean blStatus = false;
        if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
            blStatus = doConnectScannerIF(errMsg);
        } else {
            blStatus = true;
        }

        // Scanner I/F is connected
        if (blStatus) {
            blStatus = startJob(jobid, errMsg, startJob);
            if (!blStatus) {
                doCloseScannerIF();
            }
        }
        MyLog.addLog("SSDevCtl", "doStartJob end",false);
        return blStatus;
    }
    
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

	/**
	 * Connects only when one of the socket or its two streams is missing, so an open connection is
	 * reused. A fresh SSHardStatus replaces m_hardStatus on every call, even if the query then
	 * fails. With autoDisconnect the link is closed whatever the query returned, but only once a
	 * connection exists.
	 */
	private boolean doGetHardwareStatus(boolean autoDisconnect, SSResult ssres){
		ssres.clear();
		MyLog.addLog("SSDevCtl", "doGetHardwareStatus begin.", false);
		boolean bRet = true;
		if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
			bRet = doConnectScannerIF(ssres);
		}
		if (bRet) {
			m_hardStatus = new SSHardStatus();
			bRet = getHardwareStatus(m_hardStatus, ssres);
			if (autoDisconnect) {
				doCloseScannerIF();
			}
		}
		MyLog.addLog("SSDevCtl", "doGetHardwareStatus end.", false);
		return bRet;
	}
	/**
	 * Sends the Cancel Scan command and waits for the reply. Returns true only when the command is
	 * sent, a full 40-byte answer arrives, the answer parses, and its scanner status is zero.
	 */
	private boolean DoCancelScan(SSResult result) {
		result.clear();
		boolean bSuccess = true;
		byte[] commandBytes = new byte[6];
		// Cancel Scan command code
		commandBytes[0] = (byte) 0xd7;
		byte[] answerBytes = new byte[40];

		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			// Drains pending input before sending, so the read below starts with this command's
			// answer.
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Cancel Scan command.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to send the Cancel Scan command.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to send the Cancel Scan command."
								+ "(IOException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
						answerBytes, 120000, 0);
				// Every answer here has at least a 40-byte header. A short read is an error even
				// when no exception occurred.
				if (readLen < 40) {
					Log.w("SSDevCtl",
							"DoCancelScan: Answer Packet Length is not enough.");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Cancel Scan command answer.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command answer.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command."
								+ "(SocketTimeoutException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Cancel Scan command answer.", e);
				MyLog.e("SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command answer.",
						e);
				MyLog.addLog(
						"SSDevCtl",
						"DoCancelScan: Failed to read the Cancel Scan command."
								+ "(IOException,"
								+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}
			// The answer fails in two steps: first the status field checked by
			// parseScannerCommandAnswer, then a non-zero scanner status.
			bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"DoCancelScan: Status field of answer is "
								+ result.m_nStatus);

				return false;

			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"DoCancelScan: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}
		}
		return bSuccess;
	}
	/**
	 * Same exchange as DoCancelScan with the Cancel Read code. Every exit writes a log line tagged
	 * with the current thread id.
	 */
	private boolean DoCancelRead(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";DoCancelRead Begin",false);
		result.clear();
		boolean bSuccess = true;
		byte[] commandBytes = new byte[6];
		// Cancel Read command code
		commandBytes[0] = (byte) 0xd8;
		byte[] answerBytes = new byte[40];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
					+ ";DoCancelRead Over " 
					+" Err : packetToSend is null",false);

			return false;
		}
		// Send the packet
		skipGarbageData(m_ScannerIFInput);
		try {
			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to send the Cancel Read command.", e);
			MyLog.e("SSDevCtl",
					"DoCancelRead: Failed to send the Cancel Read command.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Failed to send the Cancel Read command.(IOException,"
					+ e.getMessage() + ")",false);
			
			StackTraceElement[] es = e.getStackTrace();
			for (int i = 0; i < es.length; i++) {
				MyLog.addLog("SSDevCtl","IOException.e=" + es[i].toString(),false);
			}
			return false;
		}

		// Receive the answer packet.
		try {
			int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
					answerBytes, 120000, 0);
			if (readLen < 40) {
				Log.w("SSDevCtl",
						"DoCancelRead: Answer Packet Length is not enough. ");
						result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
						+ ";DoCancelRead Over "
						+" Err : Answer Packet Length is not enough.",false);
				return false;

			}
		} catch (SocketTimeoutException e) {
			Log.w("SSDevCtl",
					"Failed to read the Cancel Read command answer.(SocketTimeoutException)",
					e);
			MyLog.e("SSDevCtl",
					"DoCancelRead: Failed to read the Cancel Read command answer.(SocketTimeoutException)",
					e);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Failed to read the Cancel Read command answer(SocketTimeoutException,"
					+ e.getMessage() + ")",false);
			return false;
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to read the Cancel Read command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "DoCancelRead: Failed to read the Cancel Read command answer.(IOException)",e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
							+ ";DoCancelRead Over "
							+" Err : Failed to read the Cancel Read command answer(IOException,"
							+ e.getMessage() + ")",false);
			StackTraceElement[] es = e.getStackTrace();
			for (int i = 0; i < es.length; i++) {
				MyLog.addLog("SSDevCtl","IOException.e=" + es[i].toString(),false);
				}
			return false;
		}
		try{
			// Logs the 40 answer bytes as hex, for example byte -1 as "0xFF ". Any exception here
			// is swallowed, so logging can never stop the cancel.
			String a="";
			for(int i=0;i<40;i++) 
			{
				a += String.format("0x%02X ", answerBytes[i]);
			}
			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead-Response packet:"+a,false);}catch(Exception ex){}
		bSuccess = parseScannerCommandAnswer(answerBytes, result);
		if (!bSuccess) {
			// An error occurred.
			Log.w("SSDevCtl",
					"DoCancelRead: Status field of answer is "
							+ result.m_nStatus);
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()
					+ ";DoCancelRead Over "
					+" Err : Status field of answer is "
					+result.m_nStatus,false);
			return false;
		} else if (result.m_nScanStatus != 0) {
			// An error occurred.
			Log.w("SSDevCtl", "DoCancelRead: Scanner Status field of answer is " + result.m_nScanStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead Over",false);			
			return false;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()+ ";DoCancelRead Over",false);
		return bSuccess;
	}
	/**
	 * Connects if needed, then cancels the read. On success the connection stays open. On failure
	 * doCloseAppIF is called.
	 */
	private boolean doCancelReadWithConnection(SSResult res)
	{
		res.clear();
		MyLog.addLog("SSDevCtl","doCancelReadWithConnection begin",false);
		boolean bRet = true;
		if(m_ScannerIFInput==null||m_ScannerIFOutput==null||m_ScannerIFSocket==null)
			bRet = doConnectScannerIF(res);
		if(bRet)
		{
			bRet = DoCancelRead(res);
			if(bRet==false)
			{
				doCloseAppIF();
			}
		}
		MyLog.addLog("SSDevCtl","doCancelReadWithConnection end",false);
		return bRet;
	}
	/**
	 * Expects exactly 32 bytes. Only the first 12 are read, as three big-endian ints at offsets 0,
	 * 4 and 8. Any other length, or a null argument, reports errParamCheckFailed.
	 */
	private boolean parseGetConsumablesInfoDataRead(byte[] data,SSConsumableInfo cInfo,SSResult ssres) {
		ssres.clear();
		if (cInfo == null || data == null || data.length != 32) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		cInfo.nTotalPages = buf.getInt();
		cInfo.nPickRollerCnt = buf.getInt();
		cInfo.nBreakRollerCnt = buf.getInt();
		return true;
	}
	private boolean getConsumablesInfo(SSConsumableInfo cInfo,
			SSResult result) {
		boolean bSuccess = true;
		result.clear();
		if(cInfo ==null)
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		// mended: was new byte[6], too short for the length written at index 8 below
		byte[] commandBytes = new byte[10];
		// Get Consumables Info command code
		commandBytes[0] = (byte) 0xd9;
		commandBytes[8] = (byte) 32;
		// A 40-byte answer header followed by the 32 bytes of consumables data, 72 in all.
		// Anything shorter is rejected below.
		int nAnswerPacketLen = 40 + 32;
		byte[] answerBytes = new byte[nAnswerPacketLen];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 32, null,
				false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Get Consumables command.", e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to send the Get Consumables command.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput,
						answerBytes, 120000, 0);
				if (readLen < nAnswerPacketLen) {
					Log.w("SSDevCtl",
							"getConsumablesInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Get Consumables command answer.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to read the Get Consumables command answer.(SocketTimeoutException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Get Consumables command answer.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"getConsumablesInfo: Failed to read the Get Consumables command answer.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),
							false);
				}

				return false;
			}
			bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"getConsumablesInfo: Status field of answer is "
								+ result.m_nStatus);

				return false;
			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"getConsumablesInfo: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}

			return parseGetConsumablesInfoDataRead(m_readBytes, cInfo, result);
		}
	}
	/**
	 * Always opens its own connection and always closes it afterwards, whether or not the query
	 * succeeded.
	 */
	private boolean doGetConsumablesInfo(SSConsumableInfo cInfo ,SSResult result){
		result.clear();
		boolean bRet = false;
		if(doConnectScannerIF(result)){
			bRet = getConsumablesInfo(cInfo,result);
			doCloseScannerIF();
		}
		return bRet;
	}
	
	
	private boolean resetConsumablesInfo(boolean resetAll,boolean resetBreakRoller,SSResult result)
	{
		result.clear();

		byte[] commandBytes = new byte[6];
		// Reset Consumables Info command code
		commandBytes[0] = (byte) 0xda;
		// Reset selector in byte 2: resetAll adds 2 and resetBreakRoller adds 1. Both set gives 3,
		// neither gives 0.
		byte nReset =  (byte)(resetAll?2:0);
		nReset += resetBreakRoller?1:0;
		commandBytes[2] = nReset;
		byte[] answerBytes = new byte[40];
		byte[] packetToSend = prepareScannerCmdRequest(commandBytes, 0, null, false);
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// Send the packet
		synchronized (m_ScannerIFSocket) {
			skipGarbageData(m_ScannerIFInput);

			try {
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Reset Consumables command.", e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to send the Reset Consumables command.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(), false);
				}

				return false;
			}

			// Receive the answer packet.
			try {
				int readLen = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerBytes, 120000, 0);
				if (readLen < 40) {
					Log.w("SSDevCtl",
							"resetConsumablesInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the Reset Consumables command answer.(SocketTimeoutException)",
						e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to read the Reset Consumables command answer.(SocketTimeoutException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the Reset Consumables command answer.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"resetConsumablesInfo: Failed to read the Reset Consumables command answer.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				StackTraceElement[] es = e.getStackTrace();
				for (int i = 0; i < es.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + es[i].toString(),false);
				}

				return false;
			}
			boolean bSuccess = parseScannerCommandAnswer(answerBytes, result);
			if (!bSuccess) {
				// An error occurred.
				Log.w("SSDevCtl",
						"resetConsumablesInfo: Status field of answer is "
								+ result.m_nStatus);

				return false;
			} else if (result.m_nScanStatus != 0) {
				// An error occurred.
				Log.w("SSDevCtl",
						"resetConsumablesInfo: Scanner Status field of answer is "
								+ result.m_nScanStatus);

				return false;
			}

			return true;
		}
	}
	/**
	 * Opens a connection for this one command and closes it afterwards, whatever the result.
	 */
	private boolean doResetConsumablesInfo(boolean bResetAll,boolean bResetBreak,SSResult result){
		result.clear();
		boolean bRet = false;
		if(doConnectScannerIF(result)){
			bRet = resetConsumablesInfo(bResetAll,bResetBreak,result);
			doCloseScannerIF();
		}
		return bRet;
	}
	/**
	 * Builds the 12-byte Read command. Each int field is narrowed to its low 8 bits.
	 */
	private static byte[] prepareReadCommand(SSReadParams param) {
		ByteBuffer buf = ByteBuffer.allocate(12);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.put((byte) 0x28);
		buf.put((byte) 0);
		buf.put((byte) param.nDataType);
		buf.put((byte) param.nTrasferMode);
		buf.put((byte) 0);
		byte nFlags = 0;
		// Bit 0x80 of byte 5 is set for the back side and clear for the front.
		if (!param.bFront) {
			nFlags += 0x80;
		}
		buf.put(nFlags);
		// The transfer length goes into three big-endian bytes. For example 0x012345 becomes 0x01,
		// 0x23, 0x45. Bits above 24 are dropped.
		int nLen = param.nTransferLen;
		buf.put((byte) ((nLen >> 16) & 0xff));
		buf.put((byte) ((nLen >> 8) & 0xff));
		buf.put((byte) (nLen & 0xff));
		buf.put((byte) 0);
		buf.put((byte) param.nPageID);
		buf.put((byte) param.nSequenceID);

		return buf.array();
	}
	
	/**
	 * Expects exactly 32 bytes, big-endian. The layout is X pixels at 0, Y pixels at 4, a skipped
	 * int at 8, the detected length at 12, two skipped bytes at 16 and 17, then X and Y resolution
	 * as shorts at 18 and 20. Bytes 22 to 31 are not read.
	 */
	private boolean parseReadPixelSizeDataRead(byte[] data,SSImageDataInfo imgPS,
			SSResult ssres) {
		ssres.clear();
		if (imgPS == null || data == null || data.length != 32) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		imgPS.nXPixels = buf.getInt();
		imgPS.nYPixels = buf.getInt();
		buf.getInt();
		imgPS.nDetectedLength = buf.getInt();
		buf.get();
		buf.get();
		// getShort is signed, so a resolution above 32767 would come out negative.
		imgPS.nXRes = buf.getShort();
		imgPS.nYRes = buf.getShort();
		return true;
	}

	/**
	 * Expects exactly 8 bytes. Skips the first int and returns the big-endian short at offset 4.
	 * On bad input it returns 0, so callers must check ssres.m_errMethodCall to tell that apart
	 * from a real zero length.
	 */
	private short parseReadPaperSizeDataRead(byte[] data,SSResult ssres) {
		ssres.clear();
		if (data == null || data.length != 8) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return 0;
		}
		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.getInt();
		short nPaperLen = buf.getShort();
		return nPaperLen;
	}

	/**
	 * Expects exactly 4 bytes. Only bytes 0 and 1 carry flags, and bytes 2 and 3 are ignored.
	 */
	private boolean parseReadCarrierSheetDataRead(byte[] data,SSCarrierSheetInfo sht,
			SSResult ssres) {
		ssres.clear();

		if (sht==null|| data == null || data.length != 4) {
			ssres.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			return false;
		}

		ByteBuffer buf = ByteBuffer.wrap(data);
		buf.order(ByteOrder.BIG_ENDIAN);

		// The byte is promoted to int before the mask, so 0x80 tests the high bit. For example,
		// byte -128 gives 0x80, which is greater than 0.
		sht.bRCSD_EN = (((buf.get() & 0x80) > 0) ? true : false);
		byte b = buf.get();
		// Bit 0 of byte 1 sets bCSD and bit 1 sets bEICD. They are independent, so both can be
		// true.
		sht.bCSD = ((b & 0x01) > 0 ? true : false);
		sht.bEICD = ((b & 0x02) > 0 ? true : false);
		return true;
	}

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
	
	/*
	 * close the socket and streams	(TCP Client)
	 */
	private boolean doCloseScannerIF() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";doCloseScannerIF begin",false);
		
		boolean bSucceed = true;
	
		try {
			if (null != m_ScannerIFInput){
				// This relies on the socket being set whenever the input stream is. The input side
				// is shut down through the socket instead of being closed.
				if (!m_ScannerIFSocket.isInputShutdown()){					
					m_ScannerIFSocket.shutdownInput();	
				}
				m_ScannerIFInput = null;	
			}	
		}catch (IOException e) {
			Log.e("SSDevCtl",
					"SI: Failed to close the socket and streams.", e);
			MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
			bSucceed = false;
			MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFSocket Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
			m_ScannerIFInput = null;
		}
		
		// Each resource has its own try, so a failure on one still clears its field and the rest
		// are closed. The method returns false if any step threw.
		try {
			if (null != m_ScannerIFOutput){
				m_ScannerIFOutput.close();
				m_ScannerIFOutput = null;
			}
		} catch (IOException e) {
			Log.e("SSDevCtl",
					"SI: Failed to close the socket and streams.", e);
			MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
			bSucceed = false;
			MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFOutput Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
			m_ScannerIFOutput = null;
		}
		
		
	try {
				if (null != m_ScannerIFSocket){
					if (!m_ScannerIFSocket.isClosed()){						
						m_ScannerIFSocket.close();					
					}
					m_ScannerIFSocket = null;
				}
				
			} catch (IOException e) {
				Log.e("SSDevCtl",
						"SI: Failed to close the socket and streams.", e);
				MyLog.e("SSDevCtl", "doCloseScannerIF: Failed to close the socket and streams.", e);
				bSucceed = false;
				MyLog.addLog("SSDevCtl","doCloseScannerIF m_ScannerIFSocket Over Err : Failed to close the socket and streams.(IOException," + e.getMessage() + ")",false);
				m_ScannerIFSocket = null;
			}
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";doCloseScannerIF Over",false);
			return bSucceed;
	}

	/**
	 * device connect loop
	 */
	private boolean connectDeviceLoop() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : Begin",false);
		boolean bSucceed = true;

		SSResult result = new SSResult();
		
		// target device is null
		if (null == m_targetDevice){
			Log.w("SSDevCtl", "Target device information disappeared.");
			bSucceed = false;
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : Over",false);
		}
		// Check KEY_CODE according to product name
		if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix1500"))||
				(m_targetDevice.getProductName().contains("ix1600")))){
				// KEY_CODE is a static shared by all instances. A product name that matches
				// neither list keeps whatever value an earlier connection set.
				SSDef.KEY_CODE = 1936936530;				
		}else if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix100"))||
				(m_targetDevice.getProductName().contains("ix1300"))||
				(m_targetDevice.getProductName().contains("ix500")))){
				SSDef.KEY_CODE = 1447382611;				
				
		}
		
		// reserve scanner device
		if (bSucceed && !m_bCancelConnect) {
			if(!doReserveScanner(result)){
				bSucceed = false;
			}
		}
		
		// Get wifi connect status from ix100.
		if (null != m_targetDevice&&m_targetDevice.getProductName() != null
				&&m_targetDevice.getProductName().contains("ix100")){
			// Results of the battery save and Wi-Fi status calls are ignored, so they never fail
			// the connection.
			if(bSucceed && !m_bCancelConnect){
			doSetBatterySaveMode(result);
				doGetWifiStatus();
			}
		}
		
		// ix1300: get start mode
		if (null != m_targetDevice&&m_targetDevice.getProductName() != null
				&&m_targetDevice.getProductName().contains("ix1300")){
			if(bSucceed && !m_bCancelConnect){				
			doGetStartMode();
			}
		}

		// Inquiry to device
		if (bSucceed && !m_bCancelConnect) {
			if (!doInquiry(0, result)) {
				bSucceed = false;
			}
		}
		
		// For display Scanner info.
		if (bSucceed){
			// notify clients of the connected target
			Message msg = Message.obtain(null, 
					202, m_targetDevice);
			m_ConManager.sendMsgToClients(msg);
			m_ConManager.doUpdateScanBtn(R.drawable.scan_up);
			m_ConManager.doUpdateScannerInfo(m_targetDevice.getHostName(), m_targetDevice.getRevision());
		}
		
		//Check dual scan support for ix100/ix1500/ix1600
		if ((null != m_targetDevice)&&(m_targetDevice.getProductName() != null)
				&&((m_targetDevice.getProductName().contains("ix100"))||
				(m_targetDevice.getProductName().contains("ix1500"))||
				(m_targetDevice.getProductName().contains("ix1600")))){
			if (bSucceed && !m_bCancelConnect){
				MyLog.addLog("SSDevCtl",m_targetDevice.getProductName() + ": Do inquiry to check whether support Dual Scan",false);
				// A failed dual scan inquiry fails the whole connection, not just that feature.
				if (!doInquiry(2, result)) {
					MyLog.addLog("SSDevCtl",m_targetDevice.getProductName() + ": Do inquiry : Failed to check whether support Dual Scan",false);					
					bSucceed = false;//Set false when the scanner check does not pass
				}							
			}
		}
		
		// Make request sense
		if (!bSucceed && !m_bCancelConnect) {
			// Request sense runs only after a failed step, and only when not cancelled. Status 2
			// (check condition) reads sense data into m_sense to fill in the error; status 8 is
			// reported as busy.
			if (result.m_nScanStatus == 2) { // check condition
				m_sense = new SSSense();
				SSResult res = new SSResult();

				if (!doRequestSense(true, m_sense, res)) { // record scan err
					result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, result);
				}

			} else if (result.m_nScanStatus == 8) { // Busy status
				result.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}

		// start trigger thread
		if (bSucceed && !m_bCancelConnect) {
			if (!startTriggerServer(m_nTriggerPort)) {
				bSucceed = false;
			}
		}
		
		if (bSucceed && !m_bCancelConnect) {
			m_bFoundBtrErrInScan = false;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// On failure the trigger thread is told to stop and joined before the scanner is
			// released, so it no longer runs when the reservation goes.
			if(m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if(m_threadTrigger != null) {
					try {
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable e) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", e);
						MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";m_threadTrigger.join()Err : Unknown error in device connecting thread.",false);
					}
				}
			}

			// release scanner
			if (m_bReserved) { // reserved
				if(!doReleaseScanner(1, new SSResult()))
					Log.e("SSDevCtl", "Failed to release the scanner.");
				m_bReserved = false;
			}
		}//end if

		try{
			Thread.sleep(100);
		}catch (Throwable e){
			e.printStackTrace();
		}
		
		// A cancel always ends as CONNECTCANCELED, even if every step succeeded. Without a cancel,
		// only failures change the status here, since success was already published above.
		if (!m_bCancelConnect) {
			if (!bSucceed) {
				// display errMsg
				if(result.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerCancelled) == 0){
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				} else {
					m_result = result;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				}
			}
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : over",false);
		} else {
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";connectDeviceLoop() : canceled",false);
		}
		return bSucceed;
	}// End connectDeviceLoop

	/**
	 * Start connect device thread
	 */
	protected synchronized boolean StartConnectDevice() {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Begin",false);
		// Synchronized, and refuses while a connect or trigger loop is active, so only one connect
		// thread runs at a time.
		if (m_bConnectLoop || m_bTriggerLoop) {
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
			return false;
		}
			
		m_bConnectLoop = true;
		TrigShutdown = false;
		// These flags are set before the thread starts, so a StopConnectDevice call made right
		// away sees m_bConnecting and cancels.
		m_bConnecting = true;
		m_bCancelConnect = false;
		try {
			m_threadConnect = new Thread(null, new Runnable() {

				public void run() {
					try {
						connectDeviceLoop();
						// m_bConnecting is cleared on both the normal and the exception path,
						// otherwise a later stop would keep treating the device as connecting.
						m_bConnecting = false;
					} catch (Throwable e) {
						MyLog.e("SSDevCtl", "connectDeviceLoop: exception.", e);
						m_bConnecting = false;
						Log.e("SSDevCtl",
								"Unknown error in device connecting thread.", e);
					}
				}
			},"Connect Scanner");
			m_threadConnect.start();
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
			return true;
		} catch (Throwable e) {
			Log.e("SSDevCtl", "Failed to start device connecting thread.", e);
			MyLog.e("SSDevCtl", "StartConnectDevice: Failed to start device connecting thread.", e);
		}
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StartConnectDevice() : Over",false);
		return false;
	}

	/**
	 * disconnect device
	 * 
	 * @param nReleaseMode
	 * @param bEnforceStop
	 * @return
	 */
	protected boolean StopConnectDevice(int nReleaseMode, Boolean bEnforceStop) {
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Begin",false);
		SSResult result = new SSResult();
		boolean bSucceed = true;

		m_bFoundBtrErrInScan = false;
		// When no thread was ever started there is nothing to tear down, but the battery notify
		// flag is still reset.
		if (null == m_threadConnect && null == m_threadTrigger) {
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Over",false);
			m_bBatterySaveAdvanceNotitify = false;
			return true;
		}
				
		// when still connecting, cancel the connection and wait for the
		// device connecting thread to end
		if (true == m_bConnecting) {
			// Setting the cancel flag first lets connectDeviceLoop skip its remaining steps, and
			// the join then waits for it. This join happens before the lock below is taken.
			m_bCancelConnect = true;

			try {
				if (m_threadConnect != null) {
					m_threadConnect.join();
				}
				m_threadConnect = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join device connecting thread!!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join device connecting thread..", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinAISIThread;
				m_threadConnect = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join device connecting thread!!",false);
			}
		}

		synchronized (this) {
			
			// stop battery status monitoring
			m_ConManager.stopGetBatteryStatus();				
			m_ConManager.cancelBatteryWarningDlg();
			m_ConManager.setBatteryWarningMsgShowed(false);
			
			// A normal stop cancels any running scan and sends a release. A forced stop sends
			// nothing to the scanner: it only drops the reservation and raises the shared stop
			// flag.
			if (false == bEnforceStop) { // normal disconnection
				// release
				if (m_bReserved) {
					// if scanning(m_bScanProcessing == true), before release the
					// scanner, have to cancel it
					if (m_bScanProcessing) {
						// scanning might be there and scan cancel is OK, so
						// skip error
						cancelRead();
						m_ConManager.doDimissScanPaperProgressDlg();
					}

					if(!doReleaseScanner(nReleaseMode, result)){
						Log.e("SSDevCtl", "Failed to release the scanner.");
						MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err : Failed to release the scanner.",false);
					}
					// The reservation is dropped even if the release failed; release errors are
					// only logged and do not change the return value.
					m_bReserved = false;
				}
				
			} else { // enforce disconnection
				
				m_bReserved = false;
				
				synchronized (m_bScanStopEnforce) {
					if (false == m_bScanStopEnforce) {
						m_bScanStopEnforce = true;
					}
				}
				
				m_ConManager.doDimissScanPaperProgressDlg();
			}

			// stop trigger thread
			m_bConnectLoop = false;
			// The stop flag is set and the sockets are closed before the trigger thread is joined,
			// so the join waits on a thread that has already been told to end.
			m_bStopTriggerLoop = true;

			// close all
			doCloseScannerIF();
			MyLog.addLog("SSDevCtl","doCloseServerSockIO begin",false);
			doCloseServerSockIO();
			MyLog.addLog("SSDevCtl","doCloseServerSockIO Over", false);
			// handle join thread
			// NOTE: join may throw InterruptedException
			try {
				if (m_threadTrigger != null) {
					m_threadTrigger.join();
				}
				m_threadTrigger = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join triggrt thread!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join triggrt thread.", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinTriggerThread;
				m_threadTrigger = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join triggrt thread!",false);
			}

			try {
				// m_threadConnect can still be set when the connect loop finished before this
				// call, so it is joined again here.
				if (m_threadConnect != null) {
					m_threadConnect.join();
				}
				m_threadConnect = null;
			} catch (InterruptedException e) {
				Log.e("SSDevCtl", "Faile to join device connecting thread!", e);
				MyLog.e("SSDevCtl", "StopConnectDevice: Faile to join device connecting thread.", e);
				bSucceed = false;
				result.m_errMethodCall = SSResult.enmCallErr.errJoinAISIThread;
				m_threadConnect = null;
				MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Err :Faile to join device connecting thread!",false);
			}

			stopAutoDisconnectTimer();
			m_bBatterySaveAdvanceNotitify = false;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";StopConnectDevice Over",false);
			// False only when a join was interrupted; result holds that error but is not passed
			// back to the caller.
			return bSucceed;
		}
	}	

	/**
	 * Fills one window descriptor. converSettingsToParams passes image mode 3 for the mono window,
	 * 1 for color and 2 for gray. Clears result first, and returns false on any setting outside
	 * the handled values, leaving the descriptor partly filled.
	 */
	private boolean SetWindowInfo(ScanSnapSettings setinfo,SSWindowInfo _SSWindowInfo,boolean bAttachedScan,int nImgMode,SSResult result)
	{
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Begin",false);
		result.clear();
		if( setinfo == null || _SSWindowInfo == null )
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over" + "  Err : Failed to check param",false);
			return false;
		}
		
		//获取颜色模式
		if(setinfo.getColorMode() == 0)
		{
            // With color mode 0 only image modes 1 and 2 are accepted. converSettingsToParams
            // never asks for mode 3 here, because mode 0 leaves mono detection off. Attached scans
            // use window IDs 0 and 1, others use 128 and 129.
            if (bAttachedScan)
            {
                switch (nImgMode)
                {
                    case 1:
                        _SSWindowInfo.nWndID = 0;
                        break;
                    case 2:
                        _SSWindowInfo.nWndID = 1;
                        break;

                    default:
                        return false;
                }
            }
            else
            {
                switch (nImgMode)
                {
                    case 1:
                        _SSWindowInfo.nWndID = 128;
                        break;
                    case 2:
                        _SSWindowInfo.nWndID = 129;
                        break;

                    default:
                        return false;
                }
            }
		}
		else
        {
            if (bAttachedScan)
            {
                _SSWindowInfo.nWndID = 0;
            }
            else
            {
            	_SSWindowInfo.nWndID = 128;
            }
        }
		
		 // Quality 3, 2 and 1 map to 300, 200 and 150 dpi on both axes. Quality 0 leaves
		 // resolution 0, and converSettingsToParams turns on paper-length detection for that same
		 // value.
		 switch (setinfo.getQuality())
        {
	        case 3: 
	        	_SSWindowInfo.nXRes = 300;
	        	_SSWindowInfo.nYRes = 300;
	            break;
	        case 2: 
	        	_SSWindowInfo.nXRes = 200;
	        	_SSWindowInfo.nYRes = 200;
	            break;
	        case 1: 
	        	_SSWindowInfo.nXRes = 150;
	        	_SSWindowInfo.nYRes = 150;
	            break;
	        case 0:
	        	_SSWindowInfo.nXRes = 0;
            	_SSWindowInfo.nYRes = 0;
	            break;
	        default:
	        	result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
				return false;
        }
		 
		 switch (nImgMode)
         {
             case 3:
                 //窗口数据格式
            	 _SSWindowInfo.nDataFormat = 64;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 0;
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 3;
                 break;
             case 2:
                 //窗口数据格式
            	 _SSWindowInfo.nDataFormat = 16;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 2;	
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 130;
                 break;

             case 1:
            	//窗口数据格式
            	_SSWindowInfo.nDataFormat = 16;
                 //窗口图像组成
            	 _SSWindowInfo.nImageComposition = 5;	
                 //输出数据压缩类型
            	 _SSWindowInfo.nImageCompressionType = 130;
                break; 
                 
             default:
            	 result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
 				 return false;
         }

		        //JPEG 压缩参数
             int nJpegParam = 0;
             // Compression 5 down to 1 maps to JPEG argument 9 up to 13, for example 3 gives 11.
             // The value is checked before the mono override below, so an out-of-range compression
             // setting also fails mono windows, even though they end up with 0.
             switch (setinfo.getFileCompression())
             {
                 case 5:
                     nJpegParam = 9;
                     break;
                 case 4:
                     nJpegParam = 10;
                     break;
                 case 3:
                     nJpegParam = 11;
                     break;
                 case 2:
                     nJpegParam = 12;
                     break;
                 case 1:
                     nJpegParam = 13;
                     break;

                 default:
                     result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                     MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
 				     return false;
             }

             if (3 == nImgMode)
             {
            	 nJpegParam = 0;
             }

             _SSWindowInfo.nCompressionArg = nJpegParam;

            //ix1300 长纸扫描
            if( m_targetDevice != null &&
            	m_targetDevice.getProductName() != null &&
            	(m_targetDevice.getProductName().contains("ix1300")) && (m_nLongPageMode == 1))
    		{
            	// m_nLongPageMode is set in converSettingsToParams before any window is built, so
            	// this check sees the current scan's mode. In long-page mode these sizes replace
            	// the paper-size setting, which is then not checked. Face 3 gets 41208, otherwise
            	// 53208.
            	_SSWindowInfo.nPaperWidth = 10368;
    			if(setinfo.getFaceToRead() == 3)
    			{
    				_SSWindowInfo.nPaperLength = 41208;
    			}
    			else
    			{
    				_SSWindowInfo.nPaperLength = 53208;
    			}
    		}
            else
            {
            	 switch (setinfo.getPaperSize())
                 {
                     case 0:
                    	 // For paper size 0, a device matching none of these names gets no width
                    	 // or length from this method. The checks are substring matches, so no
                    	 // listed name may contain another.
                    	 if( m_targetDevice != null &&
                    	     m_targetDevice.getProductName() != null &&
                    	     m_targetDevice.getProductName().contains("ix500"))
                    	 {
	                    	 _SSWindowInfo.nPaperWidth = 10448;
	                         _SSWindowInfo.nPaperLength = 17828;
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      m_targetDevice.getProductName().contains("ix100"))
                    	 {
                    		 _SSWindowInfo.nPaperWidth = 10368;
                    		 if(m_targetDevice.isSupportDualScan())
                    		 {
                    			 _SSWindowInfo.nPaperLength = 42307;
                    		 }
                    		 else
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17828;
                    		 }                    		 
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      (m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
                    	 {
   	                         _SSWindowInfo.nPaperWidth  = 10448;
	                         // Feed setting 2 selects the long lengths, 41415 with face 3 and
	                         // 83840 otherwise.
	                         if(m_nFeedSettings == 2)
	                         {
	                        	 if(setinfo.getFaceToRead() == 3)
	                		     {
	                			     _SSWindowInfo.nPaperLength = 41415;
	                		     }
	                			 else
	                			 {
	                				 _SSWindowInfo.nPaperLength = 83840;
	                			 }    	                                      		 
	                         }
	                         else
	                         {
	                        	 _SSWindowInfo.nPaperLength = 17828;
	                         }
                    	 }
                    	 else if( m_targetDevice != null &&
                        	      m_targetDevice.getProductName() != null &&
                        	      m_targetDevice.getProductName().contains("ix1300"))
                    	 {
   	                         _SSWindowInfo.nPaperWidth  = 10368;
                    		 // This reads the paper handling that converSettingsToParams wrote
                    		 // from the hardware status just before: 1 when neither bHE nor bEXIT
                    		 // is set.
                    		 if(setinfo.getPaperHandling() == 1)
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17232;
                    		 }
                    		 else
                    		 {
                    			 _SSWindowInfo.nPaperLength = 17424;
                    		 }                    		 
                    	 }
                         break;
                     case 164:
                         _SSWindowInfo.nPaperWidth = 9936;
                         _SSWindowInfo.nPaperLength = 14032;
                         break;
                     case 3:
                         _SSWindowInfo.nPaperWidth = 10208;
                         _SSWindowInfo.nPaperLength = 13200;
                         break;
                     case 1:
                         _SSWindowInfo.nPaperWidth = 4736;
                         _SSWindowInfo.nPaperLength = 6992;
                         break;
                     case 2:
                    	  // Width is set only for the listed products; any other device keeps its
                    	  // existing width, while the length is still fixed at 4724.
                    	  if( m_targetDevice != null &&
                         	      m_targetDevice.getProductName() != null &&
                         	      (m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
                    	  {
	                         _SSWindowInfo.nPaperWidth = 10448;
	                      }
                    	  else
                    	  {
                    		  if( m_targetDevice != null &&
                                	  m_targetDevice.getProductName() != null &&
                               	      (m_targetDevice.getProductName().contains("ix100") || m_targetDevice.getProductName().contains("ix1300")))
                    		  {
	                    		  _SSWindowInfo.nPaperWidth = 10368;
                    		  }
                    	  }
                         _SSWindowInfo.nPaperLength = 4724;
                         break;
                     case 166:
                         _SSWindowInfo.nPaperWidth = 4960;
                         _SSWindowInfo.nPaperLength = 6992;
                         break;
                     case 4:
                         _SSWindowInfo.nPaperWidth = 10208;
                         _SSWindowInfo.nPaperLength = 16800;
                         break;
                     case 182:
                         _SSWindowInfo.nPaperWidth = 6048;
                         _SSWindowInfo.nPaperLength = 8600;
                         break;
                     case 181:
                         _SSWindowInfo.nPaperWidth = 8608;
                         _SSWindowInfo.nPaperLength = 12144;
                         break;
                     case 165:
                         _SSWindowInfo.nPaperWidth = 6992;
                         _SSWindowInfo.nPaperLength = 9920;
                         break;

                     default:
                    	 result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
                         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over  Err : Failed to check param", false);
     				     return false;
                 }
            }

            // Gamma is 4 normally and 128 when an external app started the scan.
            if (!isExternalAppCallEScan())
            {
            	 _SSWindowInfo.nGAMMA = 4;
            }
            else
            {
            	 _SSWindowInfo.nGAMMA = 128;            	
    		}
            _SSWindowInfo.nBrightness = 0;
            _SSWindowInfo.nContrast = 0;
            _SSWindowInfo.nShadow = 0;
            _SSWindowInfo.nHighlight = 1;
            _SSWindowInfo.bUnSharpMask = true;
            _SSWindowInfo.bsRGB = true;
            // Double resolution and binary density apply only to the mono window; color and gray
            // windows always get 0.
            if (3 == nImgMode)
            {
            	 _SSWindowInfo.nDoubleRes = 1;
            	 _SSWindowInfo.nBinaryDensity = setinfo.getBinaryDensity();		
            }
            else
            {
            	_SSWindowInfo.nDoubleRes = 0;
           	 	_SSWindowInfo.nBinaryDensity = 0;
            }
            _SSWindowInfo.nThreshold = 0;
            _SSWindowInfo.nAutoBinaryMode = 0;
            _SSWindowInfo.bMakeThumbnail = false;
            _SSWindowInfo.nThumbnailComposition = 0;
            _SSWindowInfo.nThumbnailCompressionType =  0;
            _SSWindowInfo.nThumbnailWidth = 0;
            _SSWindowInfo.nThumbnailLength = 0;
            
            MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";SetWindowInfo Over",false);
            return true;
	}
	
	/**
	 * Fills SSPamsx from setinfo and writes face, multifeed and paper handling back into setinfo
	 * along the way. It also updates the long-page and feed fields, which SetWindowInfo and later
	 * calls read. Returns false with result set on a rejected setting.
	 */
	private boolean converSettingsToParams(ScanSnapSettings setinfo,SSScanParams SSPamsx,SSResult result)
	{
		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Begin",false);
		result.clear();
		if( setinfo == null || SSPamsx == null)
		{
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : setting is null",false);
			return false;
		}

        CarrySettingControl cSettingControl = CarrySettingControl.getInstance(m_ConManager);
        // External-app calls force ix100 to face 1 with no multifeed, and ix1300 to no multifeed,
        // overriding what the caller passed.
        if (cSettingControl.isExternalAppCall()) {
            MyLog.addLog("SSDevCtl", "Print Carry Setting  Begin ", false);
            MyLog.addLog("SSDevCtl", "ScannerName is " + cSettingControl.getScannerName(), false);
            MyLog.addLog("SSDevCtl", "Scan is " + cSettingControl.getSSCAStartStatus(), false);
            MyLog.addLog("SSDevCtl", "OutMode is " + cSettingControl.getOutMode(), false);
            MyLog.addLog("SSDevCtl", "CallBack is " + cSettingControl.getCallBack(), false);
            MyLog.addLog("SSDevCtl", "Print Carry Setting  Over", false);
            FileManager.getInstance(m_ConManager).printScanSettingsToLog();
            if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100")) {
                setinfo.setFaceToRead(1);
                setinfo.setMultiFeed(false);
            } else if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix1300")) {
                setinfo.setMultiFeed(false);
            }
        }

		SSPamsx.nFileType=16;
		SSPamsx.bHighCompression=false;
		SSPamsx.bMultiPage=false;
		SSPamsx.bNeedPsw=false;
		SSPamsx.bPDFA=false;
		
		//ix1300 特殊处理
        if( m_targetDevice != null &&
        	m_targetDevice.getProductName() != null &&
        	m_targetDevice.getProductName().contains("ix1300"))
		{
        	// m_hardStatus must be set for ix1300 devices because it is dereferenced here. Neither
        	// bHE nor bEXIT gives handling 1, both give handling 2 (face 3 maps to 6, else 4), and
        	// a mix gives handling 0. SetWindowInfo and the feed logic below read the handling
        	// written here.
        	if( (!m_hardStatus.bHE) && (!m_hardStatus.bEXIT))
    		{
        		if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 3;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 1;
    			}
        		setinfo.setPaperHandling(1);
    		}
    		else if(m_hardStatus.bHE && m_hardStatus.bEXIT)
    		{
    			if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 6;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 4;
    			}
    			setinfo.setPaperHandling(2);
    		}
        	else
        	{
        	    if(setinfo.getFaceToRead() == 3)
    			{
    				SSPamsx.nPaperHanling = 3;
    			}
    			else
    			{
    				SSPamsx.nPaperHanling = 1;
    			}
        		setinfo.setPaperHandling(0);
        	}
        	//m_nLongPageMode  -1 第一次进来 0 短纸 1 长纸
        	if(m_nLongPageMode == -1)
        	{
        		// Only the first call reads the hardware long-page switch. After that the latched
        		// value stays until an external-app call overrides it below.
        		if(m_hardStatus.bST_LGSW)
            	{
            		//long page mode
            		m_nLongPageMode = 1;
            	}
        		else
        		{
        			m_nLongPageMode = 0;
        		}
        	}
        	// An external-app call sets the mode from its own long-paper flag on every call,
        	// ignoring the hardware switch.
        	if (cSettingControl.isExternalAppCall()) {
                if (setinfo.isLongPaperScan())
                    //long page mode
                    m_nLongPageMode = 1;
                else
                    m_nLongPageMode = 0;
            }
        	// Long-page mode cannot be combined with quality 3 (300 dpi). This fails with
        	// errLongPageScan before any window is built.
        	if( (m_nLongPageMode == 1) && (setinfo.getQuality() == 3))
            {
            	result.m_errMethodCall = SSResult.enmCallErr.errLongPageScan;
            	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : long page scan err",false);
                return false;
            }
		}
        else
        {
		    if(setinfo.getFaceToRead() == 3)
			{
				SSPamsx.nPaperHanling = 3;
			}
			else
			{
				SSPamsx.nPaperHanling = 1;
			}

        }
        
        //自动尺寸相关设置
        if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
		{
            // Automatic size (paper size 0) and long-page mode both need overscan, automatic
            // length detection and auto size detection. These three checks must stay in step.
            SSPamsx.bOverScan = true;
		}
		else
		{
			SSPamsx.bOverScan = false;
		}
       if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
       {
           SSPamsx.bAutoLenDetect = true;
       }
       else
       {
           SSPamsx.bAutoLenDetect = false;
       }
        
        // Paper size 2 marks a name card; SetWindowInfo gives it the fixed length 4724.
        if (2 == setinfo.getPaperSize())
        {
            SSPamsx.bNameCard = true;
        }
        else
        {
            SSPamsx.bNameCard = false;
        }
        //多张进纸设置
        SSPamsx.bMutiFeedDetectByDevice = false;
        if( m_targetDevice != null &&
      	     m_targetDevice.getProductName() != null &&
      	    (m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
      	{
        	// Stopping on multifeed and ultrasonic detection are both off when feed setting 2 is
        	// selected, even if multifeed is enabled.
        	if((m_bMultiFeed == true) && (m_nFeedSettings != 2))
            {
            	SSPamsx.bStopScanWhenMultiFeed = true;
            }
            else
            {
            	SSPamsx.bStopScanWhenMultiFeed = false;
            }
      	}
        else if( m_targetDevice != null &&
		     	 m_targetDevice.getProductName() != null &&
		    	 m_targetDevice.getProductName().contains("ix100"))
        {
        	    if(m_nFeedSettings  == 1)
        	    {
        	    	SSPamsx.bContinueScan = true;
        	    }
        	    else
        	    {
        	    	SSPamsx.bContinueScan = false;
        	    }
            	
        }
        else if( m_targetDevice != null &&
   			 	 m_targetDevice.getProductName() != null &&
   			 	 m_targetDevice.getProductName().contains("ix1300"))
	    {
        	// With paper handling 0 neither branch runs, so bContinueScan is not set here.
        	if(setinfo.getPaperHandling() == 1)
        	{
	        		if(m_nUTurnFeedSettings  == 1)
		        	{
	        			SSPamsx.bContinueScan = true;
	        			
	        			// m_nIX1300FeedSettings latches on the first ix1300 call. m_nFeedSettings
	        			// is copied from the U-turn or return feed setting only once, while
	        			// bContinueScan follows the current setting on every call.
	        			if(m_nIX1300FeedSettings == -1)
	        			{
		        			m_nIX1300FeedSettings = 1;
		        			m_nFeedSettings = 1;
	        			}            	    	
		        	}
		        	else
		        	{
		        		SSPamsx.bContinueScan = false;
		        		
		        		if(m_nIX1300FeedSettings == -1)
	        			{
		        			m_nIX1300FeedSettings = 0;
		        			m_nFeedSettings = 0;
	        			}
		        	}
        	}
        	else if(setinfo.getPaperHandling() == 2)
        	{
        		if(m_nReTurnFeedSettings  == 1)
	        	{
        			SSPamsx.bContinueScan = true;
        			
        			if(m_nIX1300FeedSettings == -1)
        			{
	        			m_nIX1300FeedSettings = 1;
	        			m_nFeedSettings = 1;
        			}            	    	
	        	}
	        	else
	        	{
	        		SSPamsx.bContinueScan = false;
	        		
	        		if(m_nIX1300FeedSettings == -1)
        			{
	        			m_nIX1300FeedSettings = 0;
	        			m_nFeedSettings = 0;
        			}
	        	}        	    		
        	}
	    }
        
             
        //连续进纸设置
        if( m_targetDevice != null &&
      	     m_targetDevice.getProductName() != null &&
      	    (m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
      	{
        	                // Continuous mode is on only for feed setting 1; setting 2 leaves it
        	                // off.
        	                if(m_nFeedSettings  == 1)
        		            {
                        	  SSPamsx.bCONTIUOUS_MODE = true;    
        		            }
                        	else
                        	{
                        	  SSPamsx.bCONTIUOUS_MODE = false;  
                        	}
         }
        //ix1300 transfer mode
        if( m_targetDevice != null &&
        	     m_targetDevice.getProductName() != null &&
        	    (m_targetDevice.getProductName().contains("ix1300")))
        	{
            // Transfer mode follows long-page mode on ix1300.
            if(m_nLongPageMode == 1)
		    {
            	  SSPamsx.bTRANSFER_MODE = true; 
		    }
        	else
        	{
        		SSPamsx.bTRANSFER_MODE = false; 
        	}
        	}
        

        SSPamsx.bMutiFeedUsePaperLenChk = false;
        //使用超声波传感器检测
        if( m_targetDevice != null &&
           	m_targetDevice.getProductName() != null &&
          	(m_targetDevice.getProductName().contains("ix500") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")))
        {
                if((m_bMultiFeed == true) && (m_nFeedSettings != 2))
                {
                	SSPamsx.bMutiFeedUseSupersonic = true;
                }
                else
                {
                	SSPamsx.bMutiFeedUseSupersonic = false;
                }
        }
        if (0 == setinfo.getPaperSize() || (m_nLongPageMode == 1))
        {
            SSPamsx.nAutoSizeDetect = 1;           
        }
        else
        {
            SSPamsx.nAutoSizeDetect = 0;
        }

        //颜色检测设置
        SSPamsx.bAutoColorDetectByDevice = false;
        SSPamsx.bColorDetectMono = false;

        // Color mode 0 enables both color and gray detection, giving two windows; 1, 2 and 3 give
        // one each. Any other value is rejected.
        switch (setinfo.getColorMode())
        {
            case 1:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = true;
                SSPamsx.bColorDetectGray = false;
                SSPamsx.bColorDetectMono = false;
                break;
            case 3:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = false;
                SSPamsx.bColorDetectGray = false;
                SSPamsx.bColorDetectMono = true;
                break;
            case 2:
                SSPamsx.bAutoColorDetect = false;
                SSPamsx.bColorDetectColor = false;
                SSPamsx.bColorDetectGray = true;
                SSPamsx.bColorDetectMono = false;
                break;
            case 0:
                SSPamsx.bAutoColorDetect = true;
                SSPamsx.bColorDetectColor = true;
                SSPamsx.bColorDetectGray = true;
                SSPamsx.bColorDetectMono = false;
                break;
            default:
            	result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over Err : result.m_errMethodCall = enmCallErr.errParamCheckFailed",false);
                return false;
        }
        SSPamsx.bDelWhitePage = setinfo.isDelWhitePage();
        //纸张长度检测
        if (setinfo.getQuality() == 0)
        {
            SSPamsx.bPaperLengthDection = true;
        }
        else
        {
        	SSPamsx.bPaperLengthDection = false;
        }
        
        if (setinfo.isBleedThroughReduction())
            SSPamsx.bBleedThroughReduction = true;
        else
            SSPamsx.bBleedThroughReduction = false;

        int nWndCnt = 0;
        boolean MODE_MONO = false;
        boolean MODE_COLOR = false;
        boolean MODE_GRAY = false;
        //根据颜色模式计算窗口数
        if( SSPamsx.nPaperHanling == 3)
        {
            // One window is counted per enabled detection flag, for example 2 for color mode 0,
            // and the array below is sized to exactly that count.
            if (SSPamsx.bColorDetectMono)   { MODE_MONO = true; }
            if (SSPamsx.bColorDetectColor)  { MODE_COLOR = true; }
            if (SSPamsx.bColorDetectGray)   { MODE_GRAY = true; }
            if (SSPamsx.bColorDetectMono)   { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectColor)  { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectGray)   { nWndCnt = nWndCnt + 1; }
        }
        else
        {
            if (SSPamsx.bColorDetectMono)   { MODE_MONO = true; }
            if (SSPamsx.bColorDetectColor)  { MODE_COLOR = true; }
            if (SSPamsx.bColorDetectGray)   { MODE_GRAY = true; }
        	if (SSPamsx.bColorDetectMono)   { nWndCnt = nWndCnt + 1; }
        	if (SSPamsx.bColorDetectColor)  { nWndCnt = nWndCnt + 1; }
            if (SSPamsx.bColorDetectGray)   { nWndCnt = nWndCnt + 1; }
        }

        int nWindCntIndex = 0;
        SSPamsx.wndDescBlks = new SSWindowInfo[nWndCnt] ;
        // Windows are filled in the fixed order mono, color, gray, each with its own image mode. A
        // failing window returns false at once and leaves later slots null.
        if (MODE_MONO)
        {
            SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();

            if(! SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 3,result))
            {
            	return false;
            }
            nWindCntIndex = nWindCntIndex + 1;
        }
        if (MODE_COLOR)
        {
        	SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();
            
        	if(! SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 1,result))
        	{
        		return false;
        	}
            nWindCntIndex = nWindCntIndex + 1;          
        }
        if (MODE_GRAY)
        {
        	SSPamsx.wndDescBlks[nWindCntIndex] = new SSWindowInfo();
            if (!SetWindowInfo(setinfo, SSPamsx.wndDescBlks[nWindCntIndex], true, 2,result))
            {
            	return false;
            }
            
        }
        
        MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";converSettingsToParams Over",false);
        return true;
	}

    private boolean prepareScan(ScanSnapSettings scanSettings, SSScanParams params,
                                SSResult result,boolean isMultiFeedSet) {
    	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Begin",false);
        result.clear();

	//add for ix1300
	if (m_targetDevice.getProductName().contains("ix1300")) {
		MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). start", false);
		doGetHardwareStatus(false, result);
		MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). end", false);
	}	

        // Each step runs only if the one before it succeeded, so the result holds the error from
        // the first step that failed. The order is: convert settings, cancel any pending read, set
        // parameters, optionally send the table, then start the job.
        boolean bSuccess = converSettingsToParams(scanSettings, params, result);

        if (bSuccess) {
            bSuccess = doCancelReadWithConnection(result);
        }

		if(bSuccess){
			bSuccess = doSetParams(params, result);
		}

		// The table is sent only for bleed-through reduction or an external-app call.
		if((scanSettings.isBleedThroughReduction() || isExternalAppCallEScan()) && bSuccess){
			bSuccess = doSendTable(result);
		}

		if(bSuccess){
			bSuccess = doStartJob(0, result,isMultiFeedSet);
		}

        if(!bSuccess){
        	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Over: Err doStartJob",false);
        }

		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Over",false);
		//add for ix1500/ix1600
		if ((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && !isMultiFeedSet) {
			MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). start", false);
			doGetHardwareStatus(false, result);
			MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). end", false);
		}

        return bSuccess;
    }

	private boolean DoReadCom(SSReadParams ReadParams, SSResult result,boolean toClose){
		boolean isNeedConnect = true;
        result.clear();
		// An existing connection is reused only when the socket and both streams are all set.
		// Otherwise a new one is opened, and if that fails no read is attempted.
		if(m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null){
			isNeedConnect = false;
		}else{
			isNeedConnect = !doConnectScannerIF(result);
		}

		if(isNeedConnect){
			return false;
		}
		boolean bRead = DoRead(ReadParams, result);

		// the connection is closed on request, whether the read succeeded or not
		if(toClose)
			doCloseScannerIF();

		return bRead;
	}

	/**
	 * 	collecting data block by block.
	 * 	need to call StartJob() before call this function.
	 *
	 * 	description of parameters :
	 * 	ReadParams : (in/out parameters) read control parameters.
	 * 				it's necessary to set the sequence ID, for each reading block sequence ID is an increase one.
	 * 	result : (out parameters) return error information here.
	 * 	bRemainData : (out parameters) whether if there are still remaining data.
	 * 	             TRUE : means it should continue, there are still remaining data. otherwise shouldn't continue.
	 */
	private boolean handleOneReadBlock(SSReadParams ReadParams,
			SSImageDataInfo ImageDataInfo, SSPageControl PageCtrl,
			SSResult result){
		result.clear();
		// This is cleared so that a failed read does not leave the previous block's bytes here.
		m_readBytes = null;

		MyLog.addLog("SSDevCtl", "SequenceID check(>FF?) begin.", false);
		// Only the low 8 bits of the sequence ID are kept once it passes 0xFF, so 0x100 becomes
		// 0x00 and 0x1FF becomes 0xFF. The ID goes up only after a successful read.
		if(ReadParams.nSequenceID > 0xFF)
			ReadParams.nSequenceID = ReadParams.nSequenceID & 0x00FF ;
		MyLog.addLog("SSDevCtl", "SequenceID check(>FF?) end.", false);

		MyLog.addLog("SSDevCtl", "SequenceID++ begin.", false);
		if(DoReadCom(ReadParams, result,false)) {
			ReadParams.nSequenceID++;
			MyLog.addLog("SSDevCtl", "SequenceID++ end.", false);
			return true;
		}
		// A timeout returns here so that errSISockTimeOut is not replaced by the status checks
		// below.
		if(result.m_errMethodCall == enmCallErr.errSISockTimeOut){
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_errMethodCall == enmCallErr.errSISockTimeOut",false);
			return false;
        }
        // 0: status OK
        if(result.m_nStatus != 0){
        	result.m_errMethodCall = enmCallErr.errScanningFileDataReceiving;
        	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nStatus != SSResult.STATUS_OK",false);
        	return false;
        }
        // 2: check condition, 8: busy
    	if(result.m_nScanStatus != 2){
    		if(result.m_nScanStatus == 8){
    			result.m_errMethodCall = enmCallErr.errBusy;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nScanStatus != SSResult.SCANNER_STATUS_BUSY",false);
    		}else{
    			result.m_errMethodCall = enmCallErr.errScanningFileDataReceiving;
    		}
    		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nScanStatus != SSResult.SCANNER_STATUS_CHK_CONDITION",false);
    		return false;
    	}
    	// A fresh sense object is used for each block, so fields from an earlier sense are not
    	// carried over.
    	m_sense = new SSSense();
		if(!doRequestSense(false, m_sense, result)){
			result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : doRequestSense false",false);
			return false;
		}
    	// Hopper empty is the normal end of the job and returns true with no data remaining. Lack
    	// of data also returns true but leaves PageCtrl alone and does not advance the sequence
    	// ID, so the caller reads the same block again.
    	if(!analysisCheckCondition(m_sense, result)){
    		if(result.m_errMethodCall == enmCallErr.errHopperEmpty){
    			PageCtrl.bRemainInThisPage = false;
    			PageCtrl.bRemainData = false;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : Hopper Empty",false);
    			return true;
    		}else if(result.m_errMethodCall == enmCallErr.errLackData){
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : retry",false);
    			return true;
            }else{
    			PageCtrl.bRemainInThisPage = false;
    			PageCtrl.bRemainData = false;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  false",false);
    			return false;
    		}
    	}else{
    		if(m_sense.bEOM){
				PageCtrl.bRemainInThisPage = false;
				//multifeed (face 3: both sides, face 1: front side)
				if( ReadParams.bMultiFeedDetect && ((m_scanSettings.getFaceToRead() == 3 && ReadParams.nPageID%2 == 1)  || m_scanSettings.getFaceToRead() == 1)){
					//check for MultiFeed detected
					if(!doGetHardwareStatus(false, result)){
						// The hardware status query itself failed. The same status rules as above
						// are used to pick the error, and the data is always ended.
						if(result.m_nScanStatus == 2){
							// A new sense object is used because the one above already holds the
							// end-of-medium sense.
							m_sense = new SSSense();
							if (!doRequestSense(false, m_sense, result)) {
								result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
							} else {
								analysisCheckCondition(m_sense, result);
							}
						}else if(result.m_nScanStatus == 8){
							result.m_errMethodCall = enmCallErr.errBusy;
						}
						//return false.
						PageCtrl.bRemainData = false;
	        			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : doGetHardwareStatus false",false);
						return false;
					}
					// A multifeed is reported only when both of these flags are set.
					if(m_hardStatus.bDFEED && m_hardStatus.bMultiFeedOverlaped){
						PageCtrl.bRemainData = false;
						result.m_errMethodCall = enmCallErr.errMultiFeedDectected;
	        			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : MultiFeed detected!",false);
						return false;
					}
				}
        		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over",false);
				return true;
    		}else{
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over",false);
    			return false;
    		}
    	}
	}

	/**
	 * analysis scanner connection status.
	 * description of parameters :
	 * Check condition : (in parameters)this parameter mustn't be NULL.
	 * result : (out parameters) error information return value.
	 */
	private boolean analysisCheckCondition(SSSense CheckCondition , SSResult result){
		// This returns true only when the sense key is none of 0x02, 0x03, 0x04, 0x05 or 0x0B.
		// Under each of these keys every code and qualifier returns false, and unlisted pairs map
		// to errScanSnap.
		MyLog.addLog("SSDevCtl", "analysisCheckCondition : begin " + CheckCondition, false);

		if (0x02 == CheckCondition.nSenseKey) {
			// deal with not ready condition.
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : errNotReady", false);
			result.m_errMethodCall = enmCallErr.errNotReady;
			return false;
		} else if (0x03 == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x03", false);
			// -128 is the value that 0x80 takes as a signed Java byte. This is the code used by
			// most of the device-specific conditions below.
			if (-128 == CheckCondition.nSenseCode
					&& (0x01 == CheckCondition.nSenseQualifier ||
							0x0B == CheckCondition.nSenseQualifier)) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanningJam", false);
				result.m_errMethodCall = enmCallErr.errScanningJam;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x02 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errAdfCoverOpen", false);
				result.m_errMethodCall = enmCallErr.errAdfCoverOpen;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x03 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHopperEmpty", false);
				result.m_errMethodCall = enmCallErr.errHopperEmpty;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x07 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errMultiFeedDectected", false);
				result.m_errMethodCall = enmCallErr.errMultiFeedDectected;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x09 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errCarrierSheetDectected", false);
				result.m_errMethodCall = enmCallErr.errCarrierSheetDectected;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x13 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errNotReady", false);
				result.m_errMethodCall = enmCallErr.errLackData;
				return false;
			}else if(-128 == CheckCondition.nSenseCode
					&& 0x33 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errToolOccupy", false);
				result.m_errMethodCall = enmCallErr.errToolOccupy;
				 return false;
			}else if(-128 == CheckCondition.nSenseCode
					&& 0x20 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errEmergencyStopDec", false);
				result.m_errMethodCall = enmCallErr.errEmergencyStopDec;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x0C == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errDuplicateExistOfPaper", false);
				result.m_errMethodCall = enmCallErr.errDuplicateExistOfPaper;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x0D == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errPaperProection", false);
				result.m_errMethodCall = enmCallErr.errPaperProection;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x08 == CheckCondition.nSenseQualifier) {
				//Sensor Dirty
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errSensorDirty", false);
				result.m_errMethodCall = enmCallErr.errSensorDirty;
				return false;				
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x04 == m_sense.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x04", false);
			if (-128 == CheckCondition.nSenseCode
					&& 0x06 == CheckCondition.nSenseQualifier)
			{
				//OPTICAL Error
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errOptical", false);
				result.m_errMethodCall = enmCallErr.errOptical;
				return false;
				
			}else if ((0x44 == CheckCondition.nSenseCode
						&& 0x00 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode
							&& 0x04 == CheckCondition.nSenseQualifier))
			{
				//Hardware Error
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware", false);
				result.m_errMethodCall = enmCallErr.errHardware;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x22 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errBatteryChangingStop", false);
				result.m_errMethodCall = enmCallErr.errBatteryChangingStop;
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x05 == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x05", false);
			if((0x00 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x20 == CheckCondition.nSenseCode  &&
							0x00 == CheckCondition.nSenseQualifier)
					|| (0x24 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x26 ==  CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x2C == CheckCondition.nSenseCode && 0x02 == CheckCondition.nSenseQualifier))
			{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware", false);
				result.m_errMethodCall = enmCallErr.errHardware;
				return false;
			}else if(0x2C == CheckCondition.nSenseCode &&
					0x00 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware()", false);
				result.m_errMethodCall = enmCallErr.errScanningJam2;
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x0B == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x0b", false);
			if((0x45 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x48 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode && 0x01 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode && 0x03 == CheckCondition.nSenseQualifier))
			{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errTransferData", false);
				result.m_errMethodCall = enmCallErr.errTransferData; 
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		}
		MyLog.addLog("SSDevCtl", "analysisCheckCondition : over - > No Err!!", false);
		return true;
	}

	/**
	 *
	 * @param ReceivedBytes : (in parameter) the answer packet header.
	 * 		the PDF file head or footer information following it is received into m_PDFHeadFooterByte.
	 * @param result : (out parameter)error information.
	 * 		result.m_nStatus : status field of the answer.
	 * 		result.m_nScanStatus : scanner status field of the answer.
	 * @return : true means everything is ok, false means some errors occured.
	 * 			you can get the detailed error information from result parameters.
	 */
	private boolean parsePDFFileHeadFooterInfo(byte[] ReceivedBytes, SSResult result){
		result.clear();
		MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo begin",false);
		if(ReceivedBytes == null){
    		result.m_errMethodCall = enmCallErr.errParamCheckFailed;
            return false;
        }

    	ByteBuffer bf = ByteBuffer.wrap(ReceivedBytes);
        // big-endian byte order
        bf.order(ByteOrder.BIG_ENDIAN);

        // Get length
        int ReceivedLength = bf.getInt();

        // The header is 0x28 = 40 bytes: 4 for the length, 4 for the key, 4 for the status, 4 for
        // the scanner status and 24 reserved. The length field counts the header too, and the
        // caller must pass at least these 40 bytes.
        if(ReceivedLength < 0x28){
        	result.m_errMethodCall = enmCallErr.errLenFieldIncorrect;
        	return false;
        }

        // Get key code
        int KeyCode = bf.getInt();
        if( SSDef.KEY_CODE != KeyCode){
        	result.m_errMethodCall = enmCallErr.errKeyFieldIncorrect;
            return false;
        }

        result.m_nStatus = bf.getInt();

        result.m_nScanStatus = bf.getInt();

        //discard 24 reserved information bytes
        byte[] byAnswerHead4SCSI = new byte[24];
        bf.get(byAnswerHead4SCSI);

        // do check length.
        int targetRecvedLength = ReceivedLength - 0x28;

        // anything beyond the 0x28-byte header is the PDF head or footer data
        if (targetRecvedLength > 0) {
    		try{
            	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo, Socket recv file head or footer info into m_PDFHeadFooterByte begin",false);
                ByteArrayOutputStream receivedData = new ByteArrayOutputStream();
                int remaining = targetRecvedLength;
                while (remaining > 0) {
                    byte[] block = new byte[Math.min(remaining, RECV_BLOCK_SIZE)];
                    int blockSize = recvData(m_ScannerIFSocket, m_ScannerIFInput, block, 120000, 0);
                    if (blockSize > 0) {
                        // The count is capped at the buffer size, so a larger reported count never
                        // copies past the block.
                        receivedData.write(block, 0, Math.min(blockSize, block.length));
                    }
                    // A short read ends the loop, and the size check below then reports the
                    // shortfall.
                    if (blockSize < block.length) {
                        break;
                    }
                    remaining -= block.length;
                }
                m_PDFHeadFooterByte = receivedData.toByteArray();
                int receivedSize = m_PDFHeadFooterByte.length;
            	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo, Socket recv file head or footer info into m_PDFHeadFooterByte end",false);

                if (receivedSize < targetRecvedLength) {
                    Log.w("SSDevCtl", "parsePDFFileHeadFooterInfo: Answer Packet Length is not enough. ");

                    result.m_errMethodCall = enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
                    return false;
                }
            }catch (SocketTimeoutException e) {
                Log.w("SSDevCtl", "Failed to read the PDF command answer.(SocketTimeoutException)", e);
             	MyLog.e("SSDevCtl", "parsePDFFileHeadFooterInfo: Failed to read the PDF command answer.(SocketTimeoutException)", e);
				result.m_errMethodCall = enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end(SocketTimeoutException,"+e.getMessage()+")",false);
                return false;
            } catch (IOException e) {
                Log.w("SSDevCtl", "Failed to read the PDF command answer.(IOException)", e);
             	MyLog.e("SSDevCtl", "parsePDFFileHeadFooterInfo: Failed to read the PDF command answer.(IOException)", e);
				result.m_errMethodCall = enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end(IOException,"+e.getMessage()+")",false);
				StackTraceElement[] ste;

				ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(),false);
				}
                return false;
            }

        } else {
        	// A header with no payload counts as an error, and any earlier head or footer data is
        	// dropped.
        	m_PDFHeadFooterByte = null;
        	result.m_errMethodCall = enmCallErr.errScanningDataLenIncorrect;
        	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
            return false;
        }
        MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
        // The received data stays in m_PDFHeadFooterByte, but the result is true only when the
        // answer status is 0.
        return result.m_nStatus == 0;
	}

	/**
	 *  PDF start file.
	 * 	@param result (out parameters) to get detailed error information.
	 * 	return true if everything succeed, otherwise return false.
	 */
	private boolean doPDFStartFile(SSResult result){
		result.clear();
		MyLog.addLog("SSDevCtl", "doPDFStartFile begin", false);
		boolean bSuccess = false;

		// If the connection cannot be opened, PDFStartFile is never sent and this returns false.
		if (doConnectScannerIF(result)) {
			//invoke PDFStartFile to notify Scansnap before scanning.
			bSuccess = PDFStartFile(result);
			
			// On success the connection is left open for the calls that follow.
			if (!bSuccess) {//close connection if anything failed in doing PDF StartFile
				doCloseScannerIF();
			}
		}
		
		MyLog.addLog("SSDevCtl", "doPDFStartFile end", false);
		return bSuccess;
	}

	/**
	 * 画像ファイルの開始を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFStartFile(SSResult result) {
		// Clears earlier values so that no field from a previous command is read as this command's
		// result.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","PDFStartFile begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// The command code goes in the first byte. The other five bytes of the 6-byte command stay
		// zero.
		cmd[0] = (byte)(1);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];
		
    	// スキャナコマンド要求データ作成呼出し開始ログ出力
		MyLog.addLog("SSDevCtl","prepare PDFStartFile scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		// A null request means nothing was sent. The local error code is set, and the socket is
		// left untouched.
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ出力
		MyLog.addLog("SSDevCtl","prepare PDFStartFile scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFStartFile)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF Start File command.", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to send the PDF Start File command.", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to send the PDF Start File command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			// The timeout is given in milliseconds: 120000 ms is the 120 seconds noted above.
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFStartFile)", false);

			// The answer is a fixed 40 bytes. A shorter read fails here, so the parser never sees
			// a partly filled buffer.
			if (ret < 40) {
				Log.w("SSDevCtl", "PDFStartFile: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF Start File command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to read the PDF Start File command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to read the PDF Start File command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF Start File command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFStartFile: Failed to read the PDF Start File command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFStartFile: Failed to read the PDF Start File command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFStartFile: Status field of answer is " + result.m_nStatus);
			MyLog.addLog("SSDevCtl","parsePDFFileHeadFooterInfo end(PDFStartFile)", false);
			return false;
		}

		// A well-formed answer can still report a scanner error. That also fails, but
		// m_errMethodCall is not set here.
		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFStartFile: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

    	// 終了ログ
		MyLog.addLog("SSDevCtl","PDFStartFile end.", false);

		return true;
	}
	
	
	/**
	 * 接続後、PDFページの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @param pagekind		ページを識別
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean doPDFEndPage(SSResult result, int pagekind ) {
		boolean bRet = true;
		
		// Cleared here so a connect failure reports only its own error. PDFEndPage clears it again
		// before sending.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","doPDFEndPage begin", false);

		// ソケットオブジェクトの接続を行う
		if (!doConnectScannerIF(result)) {
	    	bRet = false;
		} else{
			bRet = PDFEndPage(result,pagekind);
	    	if (!bRet) {
				// A failed exchange closes the scanner interface. On success the connection stays
				// open for the next command.
				doCloseScannerIF();
			}
		}
		
		// 終了ログ
		MyLog.addLog("SSDevCtl","doPDFEndPage end", false);

		return(bRet);
	}
	
	
	/**
	 * PDFページの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @param pagekind		ページを識別
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFEndPage(SSResult result,int pagekind) {
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","PDFEndPage begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// The command code is 3 here, with the page kind in the third byte. Unused bytes stay
		// zero.
		cmd[0] = (byte)(3);
		
		// Only the low 8 bits of pagekind are sent. For example, 257 goes out as 1 and -1 as 0xFF.
		cmd[2] = (byte)(pagekind);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];

    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndPage scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndPage scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFEndPage)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF End Page command.", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to send the PDF End Page command.", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to send the PDF End Page command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFEndPage)", false);

			if (ret < 40) {
				Log.w("SSDevCtl", "PDFEndPage: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End Page command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to read the PDF End Page command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to read the PDF End Page command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End Page command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFEndPage: Failed to read the PDF End Page command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFEndPage: Failed to read the PDF End Page command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndPage: Status field of answer is " + result.m_nStatus);
			return false;
		}

		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndPage: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}
		
    	// 終了ログ
		MyLog.addLog("SSDevCtl","PDFEndPage end.", false);

		return true;
	}
	
	/**
	 * 接続後、PDFデータの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean doPDFEndFile(SSResult result) {
		boolean bRet = true;
		
		// Cleared before connecting, as in doPDFEndPage.
		result.clear();
		
    	// 開始ログ
		MyLog.addLog("SSDevCtl","doPDFEndFile begin", false);

		// ソケットオブジェクトの接続を行う
		if (!doConnectScannerIF(result)) {
	    	bRet = false;
		} else{
			bRet = PDFEndFile(result);
	    	if (!bRet) {
				// The interface is closed only after a failed exchange. It stays open when the
				// connection itself fails or the command succeeds.
				doCloseScannerIF();
			}
		}
		
		// 終了ログ
		MyLog.addLog("SSDevCtl","doPDFEndFile end", false);

		return(bRet);
	}

	
	/**
	 * PDFデータの終了を指示する。
	 * 
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean PDFEndFile(SSResult result) {
		result.clear();
		
		// 開始ログ
		MyLog.addLog("SSDevCtl","PDFEndFile begin.", false);
		
		// 指令コードを設定する
		byte[] cmd = new byte[6];
		
		// The command code is 2. The remaining bytes stay zero.
		cmd[0] = (byte)(2);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];
		
    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndFile scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,true);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
		// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare PDFEndFile scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// カスタマイズ共通要求データ出力
		try {
			MyLog.addLog("SSDevCtl","Socket communication begin(PDFEndPage)", false);
			writeData(m_ScannerIFOutput, sendcmd, 0, 0);
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to send the PDF End File command.", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to send the PDF End File command.", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to send the PDF End File command.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			return false;
		}
		// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
		try {
			int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
			MyLog.addLog("SSDevCtl","Socket communication end(PDFEndFile)", false);

			if (ret < 40) {
				Log.w("SSDevCtl", "PDFEndFile: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

				return false;
			}
		} catch (SocketTimeoutException e) {
			// タイムアウトエラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End File command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to read the PDF End File command answer.(SocketTimeoutException)", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to read the PDF End File command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			return false;
		} catch (IOException e) {
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "Failed to read the PDF End File command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "PDFEndFile: Failed to read the PDF End File command answer.(IOException)", e);
			MyLog.addLog("SSDevCtl","PDFEndFile: Failed to read the PDF End File command answer.(IOException," + e.getMessage() + ")", false);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			return false;
		}

		// 応答結果解析
		if (!parsePDFFileHeadFooterInfo(bRecvCmdBuf, result)){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndFile: Status field of answer is " + result.m_nStatus);
			return false;
		}

		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "PDFEndFile: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

		// 終了ログ
		MyLog.addLog("SSDevCtl","PDFEndFile end.", false);

		return true;
	}
	

	/**
	 * 給紙を開始する。
	 *
	 * @param result		各種情報の返却用コンテナオブジェクト
	 *
	 * @return true : 処理実行結果が正常です。<br>
	 *         false : 処理実行結果が異常です。
	 */
	private boolean startPaper(SSResult result) {
		result.clear();
		// 開始ログ
        MyLog.addLog("SSDevCtl","startPaper begin.", false);

		// 指令コードを設定する
		byte[] cmd = new byte[6];
		// (byte)(-32) is 0xE0. Unlike the PDF commands, this request is built with false as the
		// last argument.
		cmd[0] = (byte)(-32);

		// 応答を受信するバッファを用意する
		byte[] bRecvCmdBuf = new byte[40];

		
    	// スキャナコマンド要求データ作成呼出し開始ログ
		MyLog.addLog("SSDevCtl","prepare StartPaper scanner cmd begin.", false);
		// スキャナコマンド要求データ作成関数呼出し（共通）
		byte[] sendcmd = prepareScannerCmdRequest(cmd,0, null,false);
		if (sendcmd == null) {
		    // エラー処理
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			return false;
		}
    	// スキャナコマンド要求データ作成呼出し終了ログ
		MyLog.addLog("SSDevCtl","prepare StartPaper scanner cmd end.", false);

		// 入力ストリームのバッファをクリアする
		skipGarbageData(m_ScannerIFInput);

		// スキャナがビジー（状態8）の間、コマンドを再送する
		for(;;) {
			// On a repeat pass, result still holds the previous answer's fields, so this log marks
			// a resend after a busy reply.
			if ((result.m_nStatus == 0)&&
				(result.m_nScanStatus == 8)) {
				// ログに記録する
				MyLog.addLog("SSDevCtl","Socket communication begin(StartPaper): SCANNER_STATUS_BUSY", false);
			}

			// カスタマイズ共通要求データ出力
			try {
				MyLog.addLog("SSDevCtl","Socket communication begin(StartPaper)", false);
				writeData(m_ScannerIFOutput, sendcmd, 0, 0);
			} catch (IOException e) {
			// エラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to send the StartPaper command.", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to send the StartPaper command.", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to send the StartPaper command.(IOException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				 // Each stack frame is written to MyLog as its own line, so the full trace appears
				 // in that log as well.
				 StackTraceElement[] stack = e.getStackTrace();// 获得异常栈 
				for(int i = 0;i<stack.length;i++){// 扫描异常栈
					MyLog.addLog("SSDevCtl","IOException.e="+stack[i].toString(), false);	// 打印异常元素
				} 
				return false;
			}
			// カスタマイズ共通応答要求データ受信（タイムアウト120秒）
			try {
				int ret = recvData(m_ScannerIFSocket, m_ScannerIFInput, bRecvCmdBuf, 120000, 0);
				MyLog.addLog("SSDevCtl","Socket communication end(StartPaper)", false);

				if (ret < 40) {
					Log.w("SSDevCtl", "StartPaper: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;

					return false;
				}
			} catch (SocketTimeoutException e) {
				// タイムアウトエラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to read the StartPaper command answer.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to read the StartPaper command answer.(SocketTimeoutException)", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to read the StartPaper command answer(SocketTimeoutException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				return false;
			} catch (IOException e) {
				// エラー情報をログに記録する
				Log.w("SSDevCtl", "Failed to read the StartPaper command answer.(IOException)", e);
				MyLog.e("SSDevCtl", "StartPaper: Failed to read the StartPaper command answer.(IOException)", e);
				MyLog.addLog("SSDevCtl",  "Current Thread id :"+Thread.currentThread().getId()+";"+"startPaper Over Err : Failed to read the StartPaper command answer(IOException,"
					+ e.getMessage() + ")", false);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				StackTraceElement[] stack = e.getStackTrace();// 获得异常栈 
				for(int i = 0;i<stack.length;i++){// 扫描异常栈
					MyLog.addLog("SSDevCtl","IOException.e="+stack[i].toString(), false);	// 打印异常元素
				} 
				return false;
			}

			// 応答結果解析
			if (!parseScannerCommandAnswer(bRecvCmdBuf, result)){
				// エラー情報をログに記録する
				Log.w("SSDevCtl", "StartPaper: Status field of answer is " + result.m_nStatus);

				return false;
			}
			// Status 0 with scanner status 8 keeps looping. Any other combination leaves the loop
			// and goes on to the scanner status check below.
			if ((result.m_nStatus == 0)&&
				(result.m_nScanStatus == 8)) {
				// ループ継続
			}else{
				// ループ離脱
				break;
			}
		}

		// Reached only after a non-busy answer. Scanner status 0 is success. Any other value fails
		// without setting m_errMethodCall, so callers must read the status fields.
		if (result.m_nScanStatus != 0){
			// エラー情報をログに記録する
			Log.w("SSDevCtl", "StartPaper: Scanner Status field of answer is " + result.m_nScanStatus);
			return false;
		}

		// 終了ログ
		MyLog.addLog("SSDevCtl","StartPaper end.", false);
		return true;
	}


    public boolean doStartPaper(SSResult result, boolean bSaveAfterOpen) {
        result.clear();
        boolean bResult = true;

        // do/while(false) lets break skip to the single return.
        do {
            // First, open the connection to the scanner's interface if it is needed.
            if (m_ScannerIFInput == null
                    || m_ScannerIFOutput == null
                    || m_ScannerIFSocket == null) {

                bResult = doConnectScannerIF(result);
                if (!bResult) {
                    break;
                }
            }

            bResult = startPaper(result);

            // Close the connection to the scanner's interface if requested.
            if (bSaveAfterOpen) {
                doCloseScannerIF();
            }

        } while (false);

        return bResult;
    }

    /**
     * get ScanSnap Connect's File PathName
     */
    private String getProperFilePath(String strFolderPath, ScanSnapSettings scanSettings, int curPage) {
        String strFileName = null;
        String strFilePath = null;
        File fileCheck = null;
        Date datCurrent = null;
        SimpleDateFormat dateFormat = null;
        int iStringResourceID = 0;
        String strDateFormat = null;

        if (null == strFolderPath || null == scanSettings) {
            return null;
        }

        String strExtention = null;
        // Color mode 3 is saved as TIFF and every other mode as JPEG. The PDF name below strips
        // exactly this extension.
        if (scanSettings.getColorMode() == 3) {
            strExtention = ".tif";
        } else {
            strExtention = ".jpg";
        }

        if (m_scanSettings.isJPEGSaveTogether()
                && m_scanSettings.getScanFileType() == 0) {
            // In this mode strFolderPath holds a file path, not a folder. The new name is its base
            // name with the image extension, so ".../scan.pdf" gives "scan.jpg". That name is
            // joined with a separator below.
            String fileName = strFolderPath;
            strFileName = fileName.substring(
                    fileName.lastIndexOf(File.separator) + 1, fileName
                            .lastIndexOf("."))
                    + strExtention;
        } else {
            // Types 1 and 4–9 use fixed date patterns. Type 0 takes its pattern from a string
            // resource, and type 2 falls to "yyyyMMddHHmmss". Unknown types return null.
            switch (scanSettings.getFileNameType()) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {

                    if (scanSettings.getFileNameType() == 0) {
                        iStringResourceID = R.string.scanner_file_name_long_format;
                    } else if (scanSettings.getFileNameType() == 1) {
                        strDateFormat = "yyyy-MM-dd-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 4) {
                        strDateFormat = "MM_dd_yyyy_HH_mm_ss";
                    } else if (scanSettings.getFileNameType() == 5) {
                        strDateFormat = "MM-dd-yyyy-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 6) {
                        strDateFormat = "MMddyyyyHHmmss";
                    } else if (scanSettings.getFileNameType() == 7) {
                        strDateFormat = "dd_MM_yyyy_HH_mm_ss";
                    } else if (scanSettings.getFileNameType() == 8) {
                        strDateFormat = "dd-MM-yyyy-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 9) {
                        strDateFormat = "ddMMyyyyHHmmss";
                    } else {
                        strDateFormat = "yyyyMMddHHmmss";
                    }


                    if (strDateFormat != null) {
                        dateFormat = new SimpleDateFormat(strDateFormat);
                    } else if (iStringResourceID != 0) {
                        dateFormat = new SimpleDateFormat(m_ConManager.getResources()
                                .getString(iStringResourceID));
                    } else {
                        dateFormat = null;
                    }
                    datCurrent = new Date(System.currentTimeMillis());
                    if (dateFormat != null) {
                        strFileName = dateFormat.format(datCurrent) + strExtention;
                    } else {
                        strFileName = null;
                    }
                    break;
                }
                case 3: {
                    if (scanSettings.getFileNameMain() == null
                            || scanSettings.getFileNameMain().equals("")) {
                        strFileName = m_ConManager.getResources().getString(
                                R.string.scanner_file_name_edit_empty)
                                + strExtention;
                    } else {
                        strFileName = scanSettings.getFileNameMain() + strExtention;
                    }
                    break;
                }
                default: {
                    return null;
                }
            }
        }

        // The path is built before the null check below. A null name would yield a path ending in
        // "null", but it is never returned.
        if (m_scanSettings.isJPEGSaveTogether()
                && m_scanSettings.getScanFileType() == 0) {
            strFilePath = strFolderPath + File.separator + strFileName;
        } else {
            // Here the name is appended directly, so strFolderPath must already end with a
            // separator.
            strFilePath = strFolderPath + strFileName;
        }

        if (strFileName == null) {
            Log.e("SSDevCtl", "strFileName == null");
            return null;
        }

        // The PDF name is chosen only once, while pdfFile is still null. Later pages reuse it, so
        // pdfFile must be reset before a new PDF is started.
        if (pdfFile == null
                && scanSettings.getScanFileType() == 2) {
            // The folder path must contain ".temp" plus a separator, or indexOf gives -1 and
            // substring throws. The index is taken from strFilePath but applied to strFolderPath,
            // which is valid because strFilePath starts with strFolderPath. The PDF goes in the
            // directory that holds ".temp". For example, "/root/.temp/" gives "/root/".
            String pdfDir = strFolderPath.substring(0, strFilePath
                    .indexOf(".temp" + File.separator));
            String pdfFileName = null;
            if (scanSettings.getColorMode() != 3) {
                pdfFileName = strFileName.substring(0, strFileName
                        .lastIndexOf(".jpg"))
                        + ".pdf";
            } else {
                pdfFileName = strFileName.substring(0, strFileName
                        .lastIndexOf(".tif"))
                        + ".pdf";
            }
            pdfFile = pdfDir + pdfFileName;
            boolean hasPdfExist = false;
            int i = 1;
            if (!"Do not sync".equals(CloudPreferenceInfo
                    .getInstance().getCloudType())) {
                String checkName = pdfFileName;
                do {
                    hasPdfExist = new File(pdfFile).exists();

                    if (!hasPdfExist) {
                        if (FileManager.mTraceList != null
                                && FileManager.mTraceList.size() > 0
                                && FileManager.mTraceList.get(0) != null
                                && FileManager.mTraceList.get(0).m_SubFileList != null) {
                            for (BaseFileInfo value : FileManager.mTraceList.get(0).m_SubFileList) {
                                if (value != null && value.getName() != null) {
                                    if (checkName.equals(value.getName())) {
                                        hasPdfExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (hasPdfExist) {
                        // Suffixes are always built from the unsuffixed name, so they never pile
                        // up. For example, "scan.pdf" becomes "scan_001.pdf", then "scan_002.pdf".
                        // With cloud sync on, a name also counts as taken when it appears in the
                        // first entry of FileManager.mTraceList.
                        checkName = pdfFileName.substring(0, pdfFileName
                                .lastIndexOf(".pdf"))
                                + String.format("_%03d", i)
                                + ".pdf";
                        pdfFile = pdfDir + checkName;
                        i++;
                    }
                } while (hasPdfExist);
            } else {
                while (new File(pdfFile).exists()) {
                    pdfFile = pdfDir + pdfFileName.substring(0, pdfFileName
                            .lastIndexOf(".pdf"))
                            + String.format("_%03d", i) + ".pdf";
                    i++;
                }
            }
            Log.e("SSDevCtl", "PDF = " + pdfFile);
            m_ConManager.setPDFPath(pdfFile);
        }

        // This is the quick return for names that are free on disk. Type 3 (the user's own name)
        // and save-together mode always go through the numbering loop below, so they are also
        // checked against the cloud list.
        try {
            if (!scanSettings.isJPEGSaveTogether()
                    && !new File(strFilePath).exists()
                    && scanSettings.getFileNameType() != 3) {
                return strFilePath;
            }
        } catch (Throwable e) {
            Log.e("SSDevCtl", "Failed to check result file whether exists.");
            return null;
        }

        String nameWithoutExt = "";
        String extension = "";
        String tempPathname = "";
        int index = strFileName.lastIndexOf(".");
        if (index == -1) {
            nameWithoutExt = new String(strFileName);
        } else {
            nameWithoutExt = new String(strFileName.substring(0, index));
            extension = new String(strFileName.substring(index));
        }
        // There is no upper bound. The loop ends only when a free name is found, or returns null
        // if the existence check throws.
        while (true) {
            if (index == -1) {
                tempPathname = strFolderPath + File.separator + nameWithoutExt
                        + String.format("_%03d", saveImage);
                strFileName = nameWithoutExt
                        + String.format("_%03d", saveImage);
            } else {
                // In save-together mode the number is always appended, with four digits. For
                // example, saveImage 1 gives "scan_0001.jpg".
                if (scanSettings.isJPEGSaveTogether()
                        && scanSettings.getScanFileType() == 0) {
                    tempPathname = strFolderPath + File.separator
                            + nameWithoutExt
                            + String.format("_%04d", saveImage) + extension;
                } else {
                    // The first candidate is the bare name. Later candidates use saveImage - 1.
                    // For example, saveImage 3 gives "name_002.jpg".
                    if (saveImage == 1) {
                        tempPathname = strFolderPath + File.separator
                                + nameWithoutExt + extension;
                        strFileName = nameWithoutExt + extension;
                    } else {
                        tempPathname = strFolderPath
                                + File.separator
                                + nameWithoutExt
                                + String.format("_%03d", saveImage - 1)
                                + extension;
                        strFileName = nameWithoutExt
                                + String.format("_%03d", saveImage - 1)
                                + extension;
                    }
                }
            }
            fileCheck = new File(tempPathname);
            try {
                boolean hasItemExist = false;
                if (!fileCheck.exists()) {
                    // A missing local file is enough in save-together mode or when sync is off.
                    // Otherwise the name must also be absent from the cloud list in mTraceList.
                    if ((scanSettings.isJPEGSaveTogether()
                            && scanSettings.getScanFileType() == 0)
                            || "Do not sync".equals(CloudPreferenceInfo
                            .getInstance().getCloudType())) {
                        return tempPathname;
                    } else {

                        if (FileManager.mTraceList != null
                                && FileManager.mTraceList.size() > 0
                                && FileManager.mTraceList.get(0) != null
                                && FileManager.mTraceList.get(0).m_SubFileList != null) {
                            for (BaseFileInfo value : FileManager.mTraceList.get(0).m_SubFileList) {
                                if (value != null && value.getName() != null) {
                                    if (strFileName.equals(value.getName())) {
                                        hasItemExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasItemExist) {
                            return tempPathname;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("Service", "Failed to check result file whether exists.");
                return null;
            }
            saveImage++;
        }
    }

    /**
     * get File Handle
     */
    private boolean getFileOutput(ScanSnapSettings scanSettings,
                                  SSResult result, int iPageIndex, int iCurrentPage,
                                  SSFileToSave fileToSave) {
        boolean bContinue = true;
        long lFreeSpace = 0;

        MyLog.addLog("SSDevCtl", "Current Thread id :"
                + Thread.currentThread().getId() + ";getFileOutput Begin",
                false);

        do {
            if (fileToSave == null) {
                result.m_errMethodCall = enmCallErr.errParamCheckFailed;
                bContinue = false;
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : fileToSave is null",
                        false);
                break;
            }
            // Cleared first so that a failure further down leaves no fields from an earlier call.
            fileToSave.clear();
            // Save-together mode names the file from the static m_strFolderPath. Otherwise
            // m_strDir is used, and JPEG output (type 0) is passed again through FileManager
            // against the cloud file list.
            if (m_scanSettings.isJPEGSaveTogether()
                    && m_scanSettings.getScanFileType() == 0) {
                m_strFileToSave = getProperFilePath(m_strFolderPath, scanSettings,
                        iCurrentPage);
            } else {
                m_strFileToSave = getProperFilePath(m_strDir, scanSettings,
                        iCurrentPage);
                if (m_scanSettings.getScanFileType() == 0) {
                    m_strFileToSave = FileManager.getInstance(m_ConManager).getProperFilePath(m_strFileToSave, false, FileManager.mCloudFileList);
                }
            }
            if (m_strFileToSave == null) {
                result.m_errMethodCall = enmCallErr.errScanningGetPathNameFailed;
                bContinue = false;
                Log
                        .w("SSDevCtl", "Failed to get the pathname of the file to save.");
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to get the "
                        + "pathname of the file to save.", false);
                break;
            }

            fileToSave.file = new File(m_strFileToSave);
            if (fileToSave.file == null) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToOpenFileToSave;
                bContinue = false;
                Log.e("SSDevCtl", "Failed to create the file stream to save the data.");
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to create the "
                        + "file stream to save the data.", false);
                break;
            }

            try {
                // The stream is opened, which creates or truncates the file, before free space is
                // checked. If that check fails, fileToSave still holds an open stream and the file
                // exists on disk.
                fileToSave.fileStream = new FileOutputStream(fileToSave.file);
            } catch (Throwable e) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToOpenFileToSave;
                bContinue = false;
                Log.e("SSDevCtl",
                        "Failed to create the file stream to save the data.", e);

                MyLog
                        .e("SSDevCtl",
                                "getFileOutput: Failed to create "
                                        + "the file stream to save the data.", e);
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to create the "
                        + "file stream to save the data.", false);
                break;
            }

            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            File fileFolder = null;
            try {
                StatFs stat;
                // Free space is measured on the root save path when external storage is mounted,
                // and on the app's files directory otherwise. It is not measured on the target
                // file's own directory.
                if (sdCardExist) {
                    fileFolder = new File(PreferenceManager.getRootSavePath());
                    stat = new StatFs(fileFolder.getPath());
                } else {
                    fileFolder = m_ConManager.getFilesDir();
                    stat = new StatFs(fileFolder.getPath());
                }
                long blockSize = stat.getBlockSize();

                long availableBlocks = stat.getAvailableBlocks();
                // Both factors are long, so the product does not overflow int. For example, 4096 ×
                // 1,000,000 blocks is 4,096,000,000 bytes.
                lFreeSpace = blockSize * availableBlocks;
            } catch (IllegalArgumentException e) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToGetFreeSpace;
                bContinue = false;
                Log
                        .e("SSDevCtl",
                                "File scanning: Failed to get the free space on the SD card.");
                MyLog.e("SSDevCtl", "getFileOutput: Failed to get the free space on "
                        + "the SD card.", e);
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to get the "
                        + "free space on the SD card.", false);
                break;
            }

            // The check uses pending image data if there is any, otherwise the pending PDF
            // header/footer. With neither buffer, no check is made.
            if (m_readFileBytes != null) {
                if (lFreeSpace < (m_readFileBytes.length - 2)) {
                    result.m_errMethodCall = enmCallErr.errScanningFailedFreeSpaceNotEnough;
                    bContinue = false;
                    Log
                            .w("SSDevCtl",
                                    "File scanning: The free space on the SD card is not sufficient.");
                    MyLog
                            .addLog(
                                    "SSDevCtl",
                                    "Current Thread id :"
                                            + Thread.currentThread().getId()
                                            + ";getFileOutput Over  Err : The "
                                            + "free space on the SD card is not sufficient.",
                                    false);
                    break;
                }
            } else if (m_PDFHeadFooterByte != null) {
                if (lFreeSpace < (m_PDFHeadFooterByte.length - 2)) {
                    result.m_errMethodCall = enmCallErr.errScanningFailedFreeSpaceNotEnough;
                    bContinue = false;
                    Log
                            .w("SSDevCtl",
                                    "File scanning: The free space on the SD card is not sufficient.");
                    MyLog
                            .addLog(
                                    "SSDevCtl",
                                    "Current Thread id :"
                                            + Thread.currentThread().getId()
                                            + ";getFileOutput Over  Err : The "
                                            + "free space on the SD card is not sufficient.",
                                    false);
                    break;
                }
            }
        } while (false);

        if (bContinue) {
            MyLog.addLog("SSDevCtl", "Current Thread id :"
                    + Thread.currentThread().getId() + ";getFileOutput Over",
                    false);
        }
        return bContinue;
    }

    private boolean savePDFFileFooter(FileOutputStream fileToWrite,
                                      SSResult result) {
        boolean bContinue = true;
        MyLog.addLog("SSDevCtl", "in multi mode ,savePDFFileFooter begin.",
                false);
        result.clear();
        // A failure here returns false with the error already recorded in result by PDFEndFile.
        if (!PDFEndFile(result)) {
            return false;
        }
        // If PDFEndFile leaves no footer bytes, nothing is written and true is still returned. The
        // stream is not closed here; the caller owns it.
        if (m_PDFHeadFooterByte != null) {
            MyLog.addLog("SSDevCtl",
                    "in multi mode ,write PDF file footer to file begin.",
                    false);
            try {
                fileToWrite.write(m_PDFHeadFooterByte);
                // Cleared after the write so the footer is not written twice. Otherwise
                // getFileOutput would still count it in its free-space check.
                m_PDFHeadFooterByte = null;
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to write to the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to write to the file stream to save the data.", e);
                result.m_errMethodCall = enmCallErr.errScanningFileDataWriting;
                return false;
            }
            MyLog.addLog("SSDevCtl",
                    "in multi mode ,write PDF file footer to file end.",
                    false);
        }
        MyLog.addLog("SSDevCtl", "in multi mode ,savePDFFileFooter end.",
                false);
        return bContinue;
    }

    /**
     * Receives scanned pages one read block at a time and writes each page to its own file. In
     * JPEG mode (file type 0) each file is registered; in PDF mode (file type 2) each sheet is
     * added to m_Creator. It returns true when the data runs out, when the hopper empties after at
     * least one kept page, when an iX100 scan ends, or when a forced-stop page is dropped. It
     * returns false with result.m_errMethodCall set on error or cancel.
     */
    private boolean getPagesInSingleMode(ScanSnapSettings settings, SSReadParams params, SSResult result) {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getPagesInSingleMode Begin",
                false);
        // Each call starts a new run from page ID 0 and sequence 0. The page and file counters
        // (m_nScanPageCount, m_nFileCount) are fields and are not reset here.
        result.clear();
        params.nPageID = 0;
        params.nSequenceID = 0;
        m_bIX1300DuplicateNoPaper = false;
        // iX1500 / iX1600 with feed setting 2 scan without multi-feed detection
        if (!m_targetDevice.getProductName().contains("ix1500")
                && !m_targetDevice.getProductName().contains("ix1600") || m_nFeedSettings != 2) {
            params.bMultiFeedDetect = m_bMultiFeed;
        } else {
            params.bMultiFeedDetect = false;
        }
        SSFileToSave save = new SSFileToSave();
        SSImageDataInfo info = new SSImageDataInfo();
        CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
        SSPageControl control = new SSPageControl();
        // m_Creator is fetched only in PDF mode. Every later use of it is guarded by a file type 2
        // check.
        if (settings.getScanFileType() == 2) {
            m_Creator = PDFCreater.getInstance();
            MyLog.addLog("SSDevCtl", "getPagesInSingleMode --> the m_Creator get is " + m_Creator, false);
        }
        LogMode = MyLog.getLogMode();
        ConnectionManager.m_isReceivingFile = true;
        Message message = Message.obtain(null, 301, m_targetDevice);
        message.obj = m_ConManager.getHostInfoToConnect();
        m_ConManager.sendMsgToClients(message);
        FileOutputStream stream = null;
        boolean bNewFile = true;
        boolean bRet = true;
        // size in KB of the images waiting to be added to the PDF
        int nPdfPageSizeKB = 0;
        // The loop runs once per read block, not once per page. A page that spans several blocks
        // goes round the loop again with bNewFile false, so startPaper is skipped and the bytes go
        // to the same stream.
        while (control.bRemainData) {
            ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
            // Only the first page of a run, and only when no external app made the call, records
            // the start time and a "scan_file_pose_back" value. The value is 7 when the save path
            // is not the default and 5 when it is. commit() writes it synchronously before any
            // page is received.
            if (bNewFile && ConnectionManager.m_nCurPageNumber == 1 && !carrySettingControl.isExternalAppCall()) {
                m_ConManager.getApplication();
                SharedPreferences.Editor editor = m_ConManager.getSharedPreferences("scanner_setting", 0).edit();
                editor.putLong("add_first_file_in_folder_time", new Date(System.currentTimeMillis()).getTime());
                if (!m_scanSettings.isFileSavePathIsDefault()) {
                    MyLog.addLog("SSDevCtl", "getPageInsingleMode : set BACK_MOVE", false);
                    editor.putInt("scan_file_pose_back", 7);
                } else {
                    MyLog.addLog("SSDevCtl", "getPageInsingleMode : set BACK_NORMAL", false);
                    editor.putInt("scan_file_pose_back", 5);
                }
                editor.commit();
            }
            scanBlock: {
                // The cancel flag is checked only at the start of each iteration. A cancel seen
                // here skips to the cancel handling at the end of scanBlock.
                if (!m_bScanCanceled) {
                    // a new sheet is started for the front side (or for every page in simplex)
                    if (bNewFile && (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 0
                            || m_scanSettings.getFaceToRead() == 1)) {
                        bScanErrActivityShow = false;
                        bMultiFeedDetected = false;
                        m_bFrontPageWhite = false;
                        MyLog.addLog("SSDevCtl", "startPaper begin.", false);
                        // If startPaper fails, the run never reaches the cancel handling. A
                        // non-zero m_nStatus ends the run as a data-receiving error. Any other
                        // failure that is not resolved by the hopper-empty checks leaves
                        // scanBlock, which sets bRet false and leaves the loop.
                        if (!doStartPaper(result, false)) {
                            // On iX100 the code waits 200 ms and then calls setContinueScan(false)
                            // on both the failure and the success path of startPaper.
                            if (m_targetDevice.getProductName() != null
                                    && m_targetDevice.getProductName().contains("ix100")) {
                                try {
                                    Thread.sleep(200L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                m_ConManager.setContinueScan(false);
                            }
                            MyLog.addLog("SSDevCtl",
                                    "Current Thread id :" + Thread.currentThread().getId()
                                    + ";getPagesInSingleMode --> startPaper False", false);
                            Log.e("SSDevCtl", "Failed to startPaper.");
                            if (result.m_nStatus != 0) {
                                control.bRemainInThisPage = false;
                                control.bRemainData = false;
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningFileDataReceiving;
                                MyLog.addLog("SSDevCtl",
                                        "Current Thread id :" + Thread.currentThread().getId()
                                        + ";getPagesInSingleMode --> startPaper False : result.m_nStatus != SSResult.STATUS_OK",
                                        false);
                                break scanBlock;
                            }
                            // Only scan status 2 triggers a request sense to find the cause. For
                            // every other failed status, result keeps whatever error startPaper
                            // left.
                            if (result.m_nScanStatus == 2) {
                                Log.e("SSDevCtl", "startPaper: RequestSense begin");
                                MyLog.addLog("SSDevCtl", "startPaper: RequestSense begin.", false);
                                if (!doRequestSense(false, m_sense = new SSSense(), result)) {
                                    Log.e("SSDevCtl", "startPaper: RequestSense error");
                                    MyLog.addLog("SSDevCtl",
                                            "Current Thread id :" + Thread.currentThread().getId()
                                            + "; startPaper : RequestSense error", false);
                                    result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
                                } else {
                                    analysisCheckCondition(m_sense, result);
                                    Log.e("SSDevCtl", "startPaper: RequestSense over");
                                    MyLog.addLog("SSDevCtl", "startPaper: RequestSense over.", false);
                                    if (result.m_errMethodCall == SSResult.enmCallErr.errHopperEmpty) {
                                        Log.e("SSDevCtl", "Start Paper: HopperEmpty dectected!");
                                        MyLog.addLog("SSDevCtl",
                                                "Current Thread id :" + Thread.currentThread().getId()
                                                + "; startPaper : HopperEmpty dectected!", false);
                                        // A hopper that is empty before page ID 0 means no paper
                                        // was loaded at all.
                                        if (params.nPageID == 0) {
                                            Log.e("SSDevCtl", "Start Paper: HopperEmpty no paper");
                                            result.m_errMethodCall = SSResult.enmCallErr.errNoPaper;
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getPagesInSingleMode Over startPaper : HopperEmpty no paper",
                                                    false);
                                            return false;
                                        }
                                        // m_nScanPageCount starts at 1 and blank pages are
                                        // subtracted again. A value of 1 therefore means that no
                                        // page has been kept, so every sheet fed was blank.
                                        if (m_nScanPageCount == 1) {
                                            Log.e("SSDevCtl", "Start Paper: HopperEmpty all blank paper");
                                            result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getPagesInSingleMode Over Start Paper: HopperEmpty all blank paper",
                                                    false);
                                            return false;
                                        }
                                        Log.e("SSDevCtl", "Start Paper: HopperEmpty read over!");
                                        MyLog.addLog("SSDevCtl",
                                                "Current Thread id :" + Thread.currentThread().getId()
                                                + ";getPagesInSingleMode Over Start Paper: HopperEmpty read over",
                                                false);
                                        // An empty hopper after at least one kept page is the
                                        // normal end of a run, so this returns true.
                                        return true;
                                    }
                                    MyLog.addLog("SSDevCtl",
                                            "Current Thread id :" + Thread.currentThread().getId()
                                            + "; startPaper : No HopperEmpty!!", false);
                                }
                            }
                            break scanBlock;
                        }
                        if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                && m_targetDevice.getProductName().contains("ix100")) {
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            m_ConManager.setContinueScan(false);
                        }
                        // The progress text uses the page number being received, which counts from
                        // 1. It is sent to clients as message 304.
                        Bundle bundle = new Bundle();
                        bundle.putString("scan_paper_pro",
                                String.format(m_ConManager.getString(R.string.scaner_data_receiving_progress),
                                Integer.valueOf(ConnectionManager.m_nCurPageNumber)));
                        Message progressMessage = Message.obtain(null, 304);
                        progressMessage.setData(bundle);
                        m_ConManager.sendMsgToClients(progressMessage);
                        Log.e("SSDevCtl", "startPaper end");
                        MyLog.addLog("SSDevCtl", "startPaper end.", false);
                    }
                    bScanErrActivityShow = false;
                    // The read fills m_readFileBytes and updates control.bRemainData and
                    // control.bRemainInThisPage, which drive the loop below.
                    boolean bReadOk = handleOneReadBlock(params, info, control, result);
                    if (!bReadOk) {
                        MyLog.addLog("SSDevCtl", "handleOneReadBlock : err occureed!", false);
                    }
                    pageBlock: {
                        if (!bReadOk) {
                            MyLog.addLog("SSDevCtl", "handleOneReadBlock : Not emergency stop, begin to process", false);
                            // A failed request sense inside the read gets exactly one retry. After
                            // that, only a multi-feed error goes on to save the page, and it
                            // leaves bRet false. Every other error ends the run through pageBlock.
                            if (result.m_errMethodCall == SSResult.enmCallErr.errSIRequestSenseFailed) {
                                // retry the read block once after a failed request sense
                                if (!handleOneReadBlock(params, info, control, result)) {
                                    if (result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                                        break pageBlock;
                                    }
                                    bRet = false;
                                }
                            } else {
                                if (result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                                    break pageBlock;
                                }
                                bRet = false;
                            }
                        } else if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                && m_targetDevice.getProductName().contains("ix100") && m_bScanCanceled) {
                            MyLog.addLog("SSDevCtl", "IX100 - > Read Over - > Check Cancnel!!!", false);
                            result.m_errMethodCall = SSResult.enmCallErr.errCancelRead;
                            break pageBlock;
                        }
                        // A hopper-empty result after the read is not an error once a page has
                        // been kept. Instead it sets m_bHopperEmptyNoErr for the caller.
                        if (result.m_errMethodCall == SSResult.enmCallErr.errHopperEmpty) {
                            if (m_nScanPageCount == 1) {
                                result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                return false;
                            }
                            m_bHopperEmptyNoErr = true;
                        }
                        // With no data left and no multi-feed error, this continue fails the loop
                        // test, so the loop ends with bRet unchanged. This is the normal end of
                        // the data.
                        if (!control.bRemainData && result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                            continue;
                        }
                        if (result.m_errMethodCall == SSResult.enmCallErr.errMultiFeedDectected) {
                            MyLog.addLog("SSDevCtl", "Multifeed err is detected !", false);
                            bMultiFeedDetected = true;
                        }
                        // The output file is opened only on the first block of a page that carries
                        // data. Later blocks of the same page append to the same stream.
                        if (bNewFile && m_readFileBytes != null) {
                            MyLog.addLog("SSDevCtl", "getFileOutput begin.", false);
                            if (!getFileOutput(settings, result, 1, ConnectionManager.m_nCurPageNumber, save)) {
                                MyLog.addLog("SSDevCtl", "getFileOutput end.", false);
                                bRet = false;
                                break;
                            }
                            MyLog.addLog("SSDevCtl", "getFileOutput end.", false);
                            stream = save.fileStream;
                            // A null stream ends the run with bRet false. If no error code was
                            // set, the final check turns it into errAISockIOException.
                            if (stream == null) {
                                bRet = false;
                                break;
                            }
                            bNewFile = false;
                        }
                        // the first two bytes of the received block are not image data
                        if (m_readFileBytes != null && m_readFileBytes.length > 2) {
                            try {
                                MyLog.addLog("SSDevCtl", "Save recv data to file begin.", false);
                                if (stream != null) {
                                    // For example, a 10-byte block writes 8 bytes, taken from
                                    // offset 2.
                                    stream.write(m_readFileBytes, 2, m_readFileBytes.length - 2);
                                }
                                MyLog.addLog("SSDevCtl", "Save recv data to file end.", false);
                            } catch (IOException e) {
                                Log.e("SSDevCtl", "Failed to write to the file stream to save the data.", e);
                                MyLog.e("SSDevCtl",
                                        "getPagesInSingleMode: Failed to write to the file stream to save the data.", e);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningFileDataWriting;
                                break pageBlock;
                            }
                        }
                        // More blocks remain for this page, so the page is not finished yet. Loop
                        // again without closing the file.
                        if (control.bRemainInThisPage) {
                            continue;
                        }
                        FileManager fileManager = FileManager.getInstance(m_ConManager);
                        MyLog.addLog("SSDevCtl", "One page receive over , page number is : " + m_nScanPageCount, false);
                        // The count rises as soon as a page is complete. A blank page or a forced
                        // stop lowers it again below.
                        m_nScanPageCount++;
                        m_nPageCountErrorDisplay++;
                        try {
                            if (save.fileStream != null) {
                                MyLog.addLog("SSDevCtl", "in single mode ,file close begin.", false);
                                save.fileStream.close();
                                MyLog.addLog("SSDevCtl", "in single mode ,file close end.", false);
                            }
                        } catch (IOException e) {
                            Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                            MyLog.e("SSDevCtl",
                                    "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                            result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                            bRet = false;
                            break;
                        }
                        save.fileStream = null;
                        pageDoneBlock: {
                            // The page is kept unless a forced stop is set and the device is
                            // either an iX100 with a battery level above 0 or an iX500, iX1300,
                            // iX1500 or iX1600. In that case the block is skipped and the page
                            // file is deleted afterwards.
                            if (!m_bScanStopEnforce || m_targetDevice == null
                                    || m_targetDevice.getProductName() == null
                                    || (!m_targetDevice.getProductName().contains("ix100")
                                    || m_targetDevice.getBatteryLevel() == 0)
                                    && !m_targetDevice.getProductName().contains("ix500")
                                    && !m_targetDevice.getProductName().contains("ix1300")
                                    && !m_targetDevice.getProductName().contains("ix1500")
                                    && !m_targetDevice.getProductName().contains("ix1600")) {
                                // a two-byte block is a blank page
                                if (m_readFileBytes != null && m_readFileBytes.length == 2) {
                                    try {
                                        if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 0) {
                                            m_bFrontPageWhite = true;
                                        }
                                        // This undoes the increment above, so a blank page leaves
                                        // m_nScanPageCount unchanged. Clearing save.file marks the
                                        // page as having no file for the checks that follow.
                                        m_nScanPageCount--;
                                        MyLog.addLog("SSDevCtl", "Blank page to delete : Begin", false);
                                        save.file.delete();
                                        MyLog.addLog("SSDevCtl", "Blank page to delete : Over", false);
                                        save.file = null;
                                    } catch (SecurityException e) {
                                        Log.e("SSDevCtl", "Failed to delete to the file stream to save the data.", e);
                                        MyLog.e("SSDevCtl",
                                                "getPagesInSingleMode: Failed to delete to the file stream to save the data.",
                                                e);
                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningDeleteBlankFile;
                                        break pageDoneBlock;
                                    }
                                }
                                // The shared page number is synced again after a possible
                                // blank-page decrement, so that later numbering uses the kept-page
                                // count.
                                ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
                                if (bMultiFeedDetected) {
                                    // After a multi-feed error, an empty path is added where a
                                    // page has no file. In duplex this also covers a front side
                                    // that was blank.
                                    if (m_scanSettings.getFaceToRead() == 1) {
                                        if (save.file == null) {
                                            fileManager.addPathToList("");
                                        }
                                    } else if (m_scanSettings.getFaceToRead() == 3) {
                                        if (m_bFrontPageWhite) {
                                            fileManager.addPathToList("");
                                            m_bFrontPageWhite = false;
                                        }
                                        if (save.file == null && m_scanSettings.getScanFileType() == 0) {
                                            fileManager.addPathToList("");
                                        }
                                    }
                                }
                                // The ix1300 rotation applies only when paper handling is 2 and
                                // color mode is not 3. The same rule is repeated for both PDF
                                // sides below.
                                if (m_scanSettings.getScanFileType() == 0 && save.file != null) {
                                    if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                            && m_targetDevice.getProductName().contains("ix1300")
                                            && settings.getPaperHandling() == 2 && settings.getColorMode() != 3) {
                                        rotateJPG180(save.file.getAbsolutePath());
                                    }
                                    fileManager.addPathToList(save.file.getAbsolutePath());
                                    Date date = new Date(save.file.lastModified());
                                    if (!carrySettingControl.isExternalAppCall()) {
                                        MyLog.addLog("SSDevCtl", "in single mode ,Add file to DB begin.", false);
                                        Log.d("SSDevCtl", "The file begin to add file" + save.file.getName());
                                        // m_nCurPageNumber has already been incremented for this
                                        // page, so subtracting 1 gives the page just received. For
                                        // example, the first page moves the count from 1 to 2 and
                                        // passes 1.
                                        fileManager.addFile4S2500(save.file.getAbsolutePath(), m_ConManager,
                                                ConnectionManager.m_nCurPageNumber - 1, date);
                                    } else {
                                        MyLog.addLog("SSDevCtl",
                                                "in single mode ,External app called , register to gallery.", false);
                                        fileManager.registerToGallery(save.file.getAbsolutePath(), m_ConManager,
                                                date);
                                    }
                                    // save.file is cleared once the file is registered. This stops
                                    // the cleanup after the loop, which deletes any non-null
                                    // save.file, from removing it.
                                    save.file = null;
                                    m_nFileCount++;
                                    if (!bMultiFeedDetected) {
                                        MyLog.addLog("SSDevCtl", "Check file count(1000) begin.", false);
                                        // The limit is checked after the file is registered and
                                        // counted. The 1000th file is kept, but the run then stops
                                        // with errScanningTooManyFiles. Pages with a multi-feed
                                        // error skip this check.
                                        if (m_nFileCount >= 1000L) {
                                            result.m_errMethodCall = SSResult.enmCallErr.errScanningTooManyFiles;
                                            Log.w("SSDevCtl", "Too many files in the database.");
                                            MyLog.addLog("SSDevCtl", "Check file count(1000) end.", false);
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getFileOutput Over Err : Too many files in the database.",
                                                    false);
                                            break pageDoneBlock;
                                        }
                                        MyLog.addLog("SSDevCtl", "Check file count(1000) end.", false);
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "Page number exceed 100, DoCancelRead end.", false);
                                // In PDF mode a sheet's images are held as paths until the sheet
                                // is complete. In duplex an even page ID is the front side and an
                                // odd one is the reverse side.
                                if (m_scanSettings.getScanFileType() == 2 && save.file != null) {
                                    if (m_scanSettings.getFaceToRead() == 3) {
                                        if (params.nPageID % 2 == 0) {
                                            strImagePageFront = save.file.getAbsolutePath();
                                            // Each size is truncated to whole KB, so a 1500-byte
                                            // image adds 1 and a 900-byte image adds 0.
                                            nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                    + new File(strImagePageFront).length() / 1024L);
                                        } else {
                                            strImagePageReverse = save.file.getAbsolutePath();
                                            nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                    + new File(strImagePageReverse).length() / 1024L);
                                        }
                                    } else if (m_scanSettings.getFaceToRead() == 1) {
                                        strImagePageFront = save.file.getAbsolutePath();
                                        nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                + new File(strImagePageFront).length() / 1024L);
                                    }
                                }
                                // Outside PDF mode, or when there is no file, the free space is
                                // set one above the accumulated size, so the check below cannot
                                // fail.
                                long freeSpaceKB = m_scanSettings.getScanFileType() == 2 && save.file != null
                                        ? readFreeSpace(save.file.getAbsolutePath()) : nPdfPageSizeKB + 1;
                                pdfBlock: {
                                    if (m_scanSettings.getScanFileType() == 2 && nPdfPageSizeKB > freeSpaceKB) {
                                        Log.e("SSDevCtl", "free space not enough:" + nPdfPageSizeKB);
                                        MyLog.addLog("SSDevCtl", "free space not enough:" + nPdfPageSizeKB, false);
                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedFreeSpaceNotEnough;
                                        bRet = false;
                                    } else {
                                        // add the finished sheet (front, or front and reverse) to the PDF
                                        if (m_scanSettings.getScanFileType() == 2 && (m_scanSettings.getFaceToRead()
                                                == 1 || m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                                                || m_nScanPageCount >= 1001L)) {
                                            // The PDF file is created only once, on the first
                                            // sheet that is added. b_pdfCreated and
                                            // setPDFCreated(true) record this. The product name is
                                            // the text after its first space, so "ab cd" gives
                                            // "cd". A name with no space is kept whole, because
                                            // indexOf returns -1 and adding 1 gives 0.
                                            if (pdfFile != null && !b_pdfCreated) {
                                                if (m_targetDevice != null) {
                                                    String productName = m_targetDevice.getProductName();
                                                    if (productName != null) {
                                                        m_strProductName = productName.substring(productName.indexOf(" ")
                                                                + 1);
                                                    }
                                                    if (isExternalAppCallEScan()) {
                                                        m_strCreatorInfo = fileManager.getCreatorInfoForEScan(m_ConManager);
                                                    } else {
                                                        m_strCreatorInfo = fileManager.getCreatorInfo(m_ConManager);
                                                    }
                                                }
                                                if (!m_Creator.createPdf(pdfFile, 2, m_strCreatorInfo, m_strProductName)) {
                                                    Log.e("SSDevCtl", "pdf create faile");
                                                    MyLog.addLog("SSDevCtl", "pdf create faile", false);
                                                    result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                    bRet = false;
                                                    break pdfBlock;
                                                }
                                                b_pdfCreated = true;
                                                m_ConManager.setPDFCreated(true);
                                            }
                                            // A page with a multi-feed error is never added to the
                                            // PDF, but its path is still listed. This keeps the
                                            // path list in step with the pages received.
                                            if (strImagePageFront != null) {
                                                if (!bMultiFeedDetected) {
                                                    // m_Creator error codes 0 and 1 are accepted. Any
                                                    // other code stops the run before the image is
                                                    // added.
                                                    if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
                                                        Log.e("SSDevCtl",
                                                                "Check error front page " + m_Creator.checkError());
                                                        MyLog.addLog("SSDevCtl",
                                                                "Check error front page --> the m_Creator is "
                                                                + m_Creator, false);
                                                        MyLog.addLog("SSDevCtl",
                                                                "Check error front page " + m_Creator.checkError(),
                                                                false);
                                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                        bRet = false;
                                                        break pdfBlock;
                                                    }
                                                    if (m_targetDevice != null
                                                            && m_targetDevice.getProductName() != null
                                                            && m_targetDevice.getProductName()
                                                            .contains("ix1300") && settings.getPaperHandling() == 2
                                                            && settings.getColorMode() != 3) {
                                                        rotateJPG180(strImagePageFront);
                                                    }
                                                    m_Creator.addImage(strImagePageFront,
                                                            m_scanSettings.getPaperHandling(),
                                                            m_scanSettings.getColorMode());
                                                }
                                                fileManager.addPathToList(strImagePageFront);
                                                strImagePageFront = null;
                                            }
                                            if (m_scanSettings.getFaceToRead() == 3) {
                                                if (strImagePageReverse != null) {
                                                    if (!bMultiFeedDetected) {
                                                        if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
                                                            Log.e("SSDevCtl",
                                                                    "Check error reverse page " + m_Creator.checkError());
                                                            MyLog.addLog("SSDevCtl",
                                                                    "Check error reverse page --> the m_Creator is "
                                                                    + m_Creator, false);
                                                            MyLog.addLog("SSDevCtl",
                                                                    "Check error reverse page " + m_Creator.checkError(),
                                                                    false);
                                                            result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                            bRet = false;
                                                            break pdfBlock;
                                                        }
                                                        if (m_targetDevice != null
                                                                && m_targetDevice.getProductName() != null
                                                                && m_targetDevice.getProductName()
                                                                .contains("ix1300") && settings.getPaperHandling() == 2
                                                                && settings.getColorMode() != 3) {
                                                            rotateJPG180(strImagePageReverse);
                                                        }
                                                        m_Creator.addImage(strImagePageReverse,
                                                                m_scanSettings.getPaperHandling(),
                                                                m_scanSettings.getColorMode());
                                                    }
                                                    fileManager.addPathToList(strImagePageReverse);
                                                    strImagePageReverse = null;
                                                } else if (bMultiFeedDetected && save.file == null) {
                                                    fileManager.addPathToList("");
                                                }
                                            }
                                            // save.file is cleared so that the cleanup after the
                                            // loop does not delete an image that is already in the
                                            // PDF.
                                            save.file = null;
                                            // m_nScanPageCount starts at 1, so 1001 means that
                                            // 1000 pages have been received. The condition on the
                                            // add step above forces the current images into the
                                            // PDF at that count, even in the middle of a duplex
                                            // sheet, before the run stops with errTooManyPages.
                                            if (!bMultiFeedDetected && m_nScanPageCount >= 1001L) {
                                                MyLog.addLog("SSDevCtl",
                                                        " in single mode :page number exceed 1000 in one PDF file",
                                                        false);
                                                Log.e("SSDevCtl", "page number exceed 1000");
                                                result.m_errMethodCall = SSResult.enmCallErr.errTooManyPages;
                                                bRet = false;
                                                break pdfBlock;
                                            }
                                            // The size counter starts again from 0 for the next
                                            // sheet.
                                            nPdfPageSizeKB = 0;
                                        }
                                        // Preparing for the next page: sequence IDs restart at 0
                                        // for each page, bRemainInThisPage is set for the first
                                        // read block, and in duplex the side flag swaps.
                                        params.nPageID++;
                                        params.nSequenceID = 0;
                                        control.bRemainInThisPage = true;
                                        if (m_scanSettings.getFaceToRead() == 3) {
                                            if (params.bFront) {
                                                params.bFront = false;
                                            } else {
                                                params.bFront = true;
                                            }
                                        }
                                        // Every device except the iX100 goes straight on to the
                                        // next page. Only the iX100 asks for the hardware status
                                        // between pages.
                                        if (m_targetDevice == null || m_targetDevice.getProductName() == null
                                                || !m_targetDevice.getProductName().contains("ix100")) {
                                            bNewFile = true;
                                            stream = null;
                                            continue;
                                        }
                                        // iX100: decide from the hardware status whether scanning goes on
                                        if (doGetHardwareStatus(false, result)) {
                                            // If bBTR_CHG_TMP_STOP is set, the run ends with
                                            // errBatteryChangingStop.
                                            if (!m_hardStatus.bBTR_CHG_TMP_STOP) {
                                                this.m_nScanStatus = 0;
                                                MyLog.addLog("SSDevCtl",
                                                        "IX100 , One page received over , check continue scan setting",
                                                        false);
                                                // Any feed setting other than 1 does not wait for
                                                // more paper. A dual-scan iX100 goes on only while
                                                // bTOP reports paper; otherwise the run ends.
                                                if (m_nFeedSettings != 1) {
                                                    MyLog.addLog("SSDevCtl", "IX100 , Not continue!", false);
                                                    if (m_targetDevice.isSupportDualScan()) {
                                                        MyLog.addLog("SSDevCtl", "IX100 : Support Dual Scan!", false);
                                                        if (m_hardStatus.bTOP) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 : Support Dual Scan -> Have Paper -> Continue Scan!",
                                                                    false);
                                                            bNewFile = true;
                                                            stream = null;
                                                            continue;
                                                        }
                                                        MyLog.addLog("SSDevCtl",
                                                                "IX100 : Support Dual Scan -> No Paper -> End Scan!",
                                                                false);
                                                    } else {
                                                        MyLog.addLog("SSDevCtl", "IX100 : Not Support Dual Scan!",
                                                                false);
                                                    }
                                                    // The run ended without any kept page, so it is
                                                    // reported as all blank paper rather than as
                                                    // success.
                                                    if (m_nScanPageCount == 1) {
                                                        Log.e("SSDevCtl", "iX100 ScanEnd all blank paper");
                                                        result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                                        MyLog.addLog("SSDevCtl",
                                                                "Current Thread id :" + Thread.currentThread().getId()
                                                                + ";getPagesInSingleMode Over iX100 ScanEnd all blank paper",
                                                                false);
                                                        bRet = false;
                                                        break pdfBlock;
                                                    }
                                                } else {
                                                    MyLog.addLog("SSDevCtl",
                                                            "IX100 , One page received over , continue scan", false);
                                                    // m_nScanStatus must be set to 1 before the timer
                                                    // starts, because the wait below polls every 300 ms
                                                    // until the timer changes it. This method sets no
                                                    // upper limit on the wait.
                                                    this.m_nScanStatus = 1;
                                                    startGetHardwareStatusTimer(result, false);
                                                    MyLog.addLog("SSDevCtl", "IX100 , get hardware status wait begin",
                                                            false);
                                                    // the timer changes m_nScanStatus once the status is known
                                                    while (this.m_nScanStatus == 1) {
                                                        try {
                                                            Thread.sleep(300L);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    MyLog.addLog("SSDevCtl",
                                                            "IX100 , get hardware status wait Over "
                                                            + this.m_nScanStatus, false);
                                                    try {
                                                        MyLog.addLog("SSDevCtl",
                                                                "IX100 , One page received over , continue scan : wait the result of get hardware status",
                                                                false);
                                                        // The timer is stopped before the status is read, so
                                                        // the status cannot change while it is being
                                                        // evaluated.
                                                        cancelGetHardwareStatusTimer();
                                                        int nScanStatus = this.m_nScanStatus;
                                                        // Status 2 goes on to the next page and sends
                                                        // message 406. Status 3 ends the run and sends
                                                        // message 407 unless the battery status is 3. Status
                                                        // 5 is a battery stop. Status 4 fails without
                                                        // setting an error code. Any other value ends the
                                                        // run with true.
                                                        if (nScanStatus == 2) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 , One page received over , continue scan : the result of get hardware of status is to continue scan",
                                                                    false);
                                                            try {
                                                                Thread.sleep(200L);
                                                            } catch (Exception e) {
                                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                                            }
                                                            Message continueMessage = Message.obtain(null, 406);
                                                            m_ConManager.sendMsgToClients(continueMessage);
                                                            // The cancel flag is cleared so that the next
                                                            // iteration is not treated as a cancel.
                                                            m_bScanCanceled = false;
                                                            bNewFile = true;
                                                            stream = null;
                                                            continue;
                                                        }
                                                        if (nScanStatus == 3) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 , One page received over , continue scan : the result of get hardware of status is to end scan",
                                                                    false);
                                                            if (m_targetDevice.getBatteryStatus() != 3) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "IX100 , One page received over , continue scan : the result of get hardware of status is to end scan",
                                                                        false);
                                                                Message endMessage = Message.obtain(null, 407);
                                                                m_ConManager.sendMsgToClients(endMessage);
                                                            }
                                                        } else {
                                                            if (nScanStatus == 5) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "300 ms timer - > get hardware status - > found high temputer!!!!",
                                                                        false);
                                                                result.m_errMethodCall = SSResult.enmCallErr.errBatteryChangingStop;
                                                                bRet = false;
                                                                break pdfBlock;
                                                            }
                                                            if (nScanStatus == 4) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "IX100 , One page received over , continue scan : err occured when get the result of get hardware of status",
                                                                        false);
                                                                bRet = false;
                                                                break pdfBlock;
                                                            }
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                MyLog.addLog("SSDevCtl",
                                                        "Current Thread id :" + Thread.currentThread().getId()
                                                        + ";getPagesInSingleMode Over iX100 ScanEnd", false);
                                                // m_bScanOver is set only on this iX100 end path.
                                                m_bScanOver = true;
                                                return true;
                                            }
                                            bRet = false;
                                            MyLog.addLog("SSDevCtl",
                                                    "Read one page over - > get hardware status - > found high temputer!!!!",
                                                    false);
                                            result.m_errMethodCall = SSResult.enmCallErr.errBatteryChangingStop;
                                        } else {
                                            MyLog.addLog("SSDevCtl", "Failed to doGetHardwareStatus!", false);
                                            // When the status request itself fails, status 2 is
                                            // refined by a request sense and status 8 becomes
                                            // errBusy.
                                            if (result.m_nScanStatus == 2) {
                                                if (!doRequestSense(false, m_sense = new SSSense(), result)) {
                                                    result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
                                                } else {
                                                    analysisCheckCondition(m_sense, result);
                                                }
                                            } else if (result.m_nScanStatus == 8) {
                                                result.m_errMethodCall = SSResult.enmCallErr.errBusy;
                                            }
                                            bRet = false;
                                        }
                                    }
                                }
                                stream = null;
                                break;
                            }
                            // scanning was stopped by force: drop the page just received
                            try {
                                MyLog.addLog("SSDevCtl", "file delete begin.", false);
                                save.file.delete();
                                m_nScanPageCount--;
                                MyLog.addLog("SSDevCtl", "file delete end.", false);
                                stream = null;
                                // After a forced stop the page is dropped and the loop ends with
                                // bRet unchanged. Only a failed delete turns the result into an
                                // error.
                                break;
                            } catch (SecurityException e) {
                                Log.e("SSDevCtl", "Failed to delete to the file stream to save the data.", e);
                                MyLog.e("SSDevCtl",
                                        "getPagesInSingleMode: Failed to delete to the file stream to save the data.",
                                        e);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningDeleteCancelFile;
                            }
                        }
                        stream = null;
                    }
                    bRet = false;
                    break;
                }
                // On iX100 continuous scanning is switched off before the canceled run is cleaned
                // up.
                if (m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix100")) {
                    m_ConManager.setContinueScan(false);
                    if (bNewFile) {
                        bScanErrActivityShow = false;
                    }
                }
                MyLog.addLog("debug",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPageInSingleMode : cancel scan is detected!", false);
                // a cancel during the reverse side drops the front side of the same sheet
                if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                        && m_scanSettings.getScanFileType() != 2) {
                    // The front side is removed only if it was kept. A blank front side has
                    // already been deleted, and its counts were never raised.
                    if (!m_bFrontPageWhite) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {}
                        FileManager fileManager = FileManager.getInstance(m_ConManager);
                        // deleteScanFile runs while holding FileManager.m_syncObj4addFile4S2500,
                        // so it does not overlap other code that holds the same lock.
                        synchronized (FileManager.m_syncObj4addFile4S2500) {
                            fileManager.deleteScanFile(m_ConManager, 5, false);
                        }
                        m_nScanPageCount--;
                        m_nFileCount--;
                    }
                } else if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                        && m_scanSettings.getScanFileType() == 2 && save.file != null) {
                    // In PDF mode a cancel during the reverse side deletes both the partial
                    // reverse file and the pending front image. No half sheet is left behind.
                    if (save.file.exists()) {
                        save.file.delete();
                        m_nScanPageCount--;
                        if (strImagePageFront != null) {
                            MyLog.addLog("SSDevCtl", "cancel was detected ! " + strImagePageFront, false);
                            File file = new File(strImagePageFront);
                            if (file.exists()) {
                                file.delete();
                            }
                            strImagePageFront = null;
                        }
                    }
                    save.file = null;
                }
                result.m_errMethodCall = SSResult.enmCallErr.errCancelRead;
            }
            bRet = false;
            break;
        }
        // In JPEG mode a save.file that is still set at this point belongs to a page that was
        // never registered, so it is deleted.
        if (m_scanSettings.getScanFileType() == 0) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                if (save.file != null) {
                    if (save.file.exists()) {
                        save.file.delete();
                    }
                    save.file = null;
                    try {
                        if (m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0) {
                            BaseFileInfo firstFileInfo;
                            // The first file is taken from the trace list only when the cloud type
                            // is not "Do not sync" and the trace list has more than one entry;
                            // otherwise it comes from the temp list. An empty list throws here,
                            // and the catch below only logs it.
                            if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                                    && FileManager.mTraceList.size() > 1) {
                                firstFileInfo = FileManager.mTraceList.get(0).m_SubFileList.get(0);
                            } else {
                                firstFileInfo = FileManager.mTempFileList.get(0);
                            }
                            if (m_strFolderPath != null && firstFileInfo != null
                                    && m_strFolderPath.equals(firstFileInfo.getFullPathName())) {
                                FileManager.getInstance(ServiceBindActivity.curContext)
                                        .updateFolderTime(m_strFolderPath);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SSDevCtl", "Failed to updateFolderTime when err occurred in scan.", e);
                        MyLog.addLog("SSDevCtl", "Failed to updateFolderTime when err occurred in scan" + e, false);
                    }
                }
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: Failed to close the file stream to save the data.", false);
                bRet = false;
            }
        }
        // In PDF mode any image not yet added to the PDF is deleted, and the page count is lowered
        // for each pending front image removed.
        if (m_scanSettings.getScanFileType() == 2) {
            try {
                if (stream != null) {
                    stream.close();
                }
                // A carrier sheet error drops the pending front image even when no reverse file is
                // open.
                if (result.m_errMethodCall == SSResult.enmCallErr.errCarrierSheetDectected && strImagePageFront != null) {
                    File file = new File(strImagePageFront);
                    if (file.exists()) {
                        file.delete();
                        strImagePageFront = null;
                        m_nScanPageCount--;
                    }
                }
                if (save.file != null) {
                    Log.e("SSDevCtl", " " + save.file.getName());
                    if (save.file.exists()) {
                        save.file.delete();
                    }
                    if (strImagePageFront != null) {
                        File file = new File(strImagePageFront);
                        if (file.exists()) {
                            file.delete();
                            strImagePageFront = null;
                            m_nScanPageCount--;
                        }
                    }
                    save.file = null;
                }
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: Failed to close the file stream to save the data.", false);
                bRet = false;
            }
        }
        // The final kept-page count is published to ConnectionManager before the result is
        // returned.
        ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
        if (!bRet) {
            MyLog.addLog("SSDevCtl", "Err!!", false);
            // refine a jam error from the hardware status
            if (result.m_errMethodCall == SSResult.enmCallErr.errScanningJam) {
                MyLog.addLog("SSDevCtl", "Err -> Jam!!", false);
                // iX100: a battery value of 2 or less gives errJamBatteryLow. A read-length or
                // page-number flag gives errReadLen, and a paper-length flag gives errPaperLen.
                // Anything else, including a failed status request, stays a plain jam.
                if (m_targetDevice != null && m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix100")) {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> IX100 -> Support Dual Scan!", false);
                    if (!doGetHardwareStatus(false, result)) {
                        MyLog.addLog("SSDevCtl", " Dual Scan : Failed to doGetHardwareStatus!", false);
                        result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                    } else {
                        MyLog.addLog("SSDevCtl",
                                "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce!", false);
                        if (m_hardStatus.nBTR_POWER <= 2) {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX100 -> Check Get HardWareStatus Responce -> Battery Level < 2% : "
                                    + m_hardStatus.nBTR_POWER, false);
                            result.m_errMethodCall = SSResult.enmCallErr.errJamBatteryLow;
                        } else if (!m_hardStatus.bMAX_READ_LEN_ERR && !m_hardStatus.bPAGE_NUM_ERR) {
                            if (m_hardStatus.bPAPER_LEN_ERR) {
                                MyLog.addLog("SSDevCtl",
                                        "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Paper_Len_Err!!",
                                        false);
                                result.m_errMethodCall = SSResult.enmCallErr.errPaperLen;
                            } else {
                                MyLog.addLog("SSDevCtl",
                                        "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Normal_Jam_Err!!",
                                        false);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                            }
                        } else {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Read_Len_Err!!",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errReadLen;
                        }
                    }
                } else if (m_targetDevice != null && m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix1300")) {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> IX1300 -> Duplicate Exist of Paper!", false);
                    if (!doGetHardwareStatus(false, result)) {
                        MyLog.addLog("SSDevCtl", " Dual Scan : Failed to doGetHardwareStatus!", false);
                        result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                    } else {
                        MyLog.addLog("SSDevCtl",
                                "Err -> Jam -> IX1300 -> Duplicate Exist of Paper -> Check Get HardWareStatus Responce!",
                                false);
                        // iX1300: paper handling 2 with bHE clear and bEXIT set gives
                        // errDuplicateExistOfPaper. Every other case stays a plain jam.
                        if (m_scanSettings.getPaperHandling() == 2 && !m_hardStatus.bHE && m_hardStatus.bEXIT) {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX1300 -> Check Get HardWareStatus Responce -> Duplicate Exist of Paper",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errDuplicateExistOfPaper;
                        } else {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX1300 -> Duplicate Exist of Paper -> Check Get HardWareStatus Responce -> Normal_Jam_Err!!",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                        }
                    }
                } else {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> Normal_Jam_Err!!", false);
                }
            }
            // A battery stop sets the device's battery status to 3 and records
            // m_bFoundBtrErrInScan for later use.
            if (result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop) {
                MyLog.addLog("SSDevCtl", "Found high temputer or 0% in Scan!!!!", false);
                try {
                    if (result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop) {
                        MyLog.addLog("SSDevCtl",
                                "Found high temputer in Scan - > set status!!!!"
                                + m_targetDevice.getBatteryStatus(), false);
                        if (m_targetDevice != null) {
                            m_targetDevice.setBatteryStatus(3);
                        }
                    }
                } catch (Throwable e) {
                    MyLog.addLog("SSDevCtl", "Found high temputer in Scan - > Exception Occurred!!!! " + e, false);
                }
                m_bFoundBtrErrInScan = true;
            }
            // The scanner interface is closed only for error type 5, and only when the scan was
            // not interrupted.
            if (!ConnectionManager.scan_interrupt && getScanErrType(result) == 5) {
                doCloseScannerIF();
            }
            // The cancel uses its own result, so its error replaces the scan error only when that
            // error is a data-receiving error or a cancel.
            SSResult cancelResult = new SSResult();
            if (!doCancelRead(cancelResult, false)) {
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: DoCancelRead false." + ConnectionManager.scan_interrupt, false);
                Log.e("SSDevCtl", "Failed to cancel reading.");
                if (result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
                        || result.m_errMethodCall == SSResult.enmCallErr.errCancelRead) {
                    result.m_errMethodCall = cancelResult.m_errMethodCall;
                }
            }
            // This guarantees that a false return never carries errNone.
            if (result.m_errMethodCall == SSResult.enmCallErr.errNone) {
                result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getPagesInSingleMode Over",
                false);
        return bRet;
    }

	/**
	 * Starts polling the scanner every 300 ms, with the first poll run at once on the timer's own
	 * thread. Each poll acts only while m_nScanStatus is 1 (waiting) and turns the hardware status
	 * into a new m_nScanStatus for the main flow. The statuses used here are 2 to continue, 3 to
	 * end, 4 on error, 5 on battery stop and 7 on cancel. bManual only matters in the
	 * iX1500/iX1600 MFeed branch. This overwrites the only reference to any earlier timer, so
	 * cancel that one first.
	 */
	private void startGetHardwareStatusTimer(final SSResult result, final boolean bManual)
	{
		final String methodName = "startGetHardwareStatusTimer";
		MyLog.addLog("SSDevCtl", methodName +" : begin", false);
		
		// Reset per session so the first no-paper poll shows the error activity once, and later
		// polls only keep waiting.
		bScanErrActivityShow = false;
		
		m_getHardwareStatusTimer = new Timer("GetHardwareStatusTimer");        
		m_getHardwareStatusTimer.scheduleAtFixedRate(new TimerTask() 
		{
			public void run() 
			{
	             try {       
	                
	                if(m_nScanStatus != 1)
	                {
	                	//Scanning button pressed or some error happened
	                	MyLog.addLog("SSDevCtl", methodName +" : status is not wait , not to send get hardware status telegraph", false);
	                	
	                	return;
	                }
	                
	                if(doGetHardwareStatus(false, result))
	                {
	                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : status is no err!", false);
	                	
	                	// doGetHardwareStatus can take a while and the status may be changed from
	                	// another thread meanwhile, so check again before overwriting it.
	                	if(m_nScanStatus != 1)
						{
							MyLog.addLog("SSDevCtl", "Status already have been changed!", false);
	                		
							return;
						}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100"))
	                	{
		                	// Order matters: battery stop wins over the scan button, and the
		                	// button wins over paper presence.
		                	if(m_hardStatus.bBTR_CHG_TMP_STOP)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner bBTR_CHG_TMP_STOP! End", false);
		                		
		                		m_nScanStatus = 5;
		                	}
		                	else if(m_hardStatus.bST_SW)
		                	{
		                		//Scanning button pressed
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner scan button was pressed! End", false);
		                		
		                		m_nScanStatus = 3;
		                	}
		                	else if(!m_hardStatus.bHE
		                			&& m_hardStatus.bTOP)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		m_nScanStatus = 2;
		                	}
		                	else if(!m_hardStatus.bTOP)
		                	{
		                		// show error message dialog
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
			
			                	m_nScanStatus = 1;
		        				//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
				                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
				                	
			                		FileManager fileManager = FileManager.getInstance(m_ConManager);
				    				
				    				String errMessage;
				    				
				    				// Only the first page is reported as a blank page; after that
				    				// the message asks to continue reading.
				    				if(m_nScanPageCount == 1)
				    				{
				    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
				    				}
				    				else
				    				{
				    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
				    				}
					    	    	
				    				ArrayList<String> msgParams = new ArrayList<String>();
		                			
		                			msgParams = fileManager.getItemFromScanList(false);
									m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
					                
									bScanErrActivityShow = true;
			                	}
		                	}
		                	else
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
			                	m_nScanStatus = 4;
		                	}
	                	}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null
	                			&& (m_targetDevice.getProductName().contains("ix1500")
	                			|| m_targetDevice.getProductName().contains("ix1600")))
	                	{
	                		// Only while detection is on, the local MFeed and save-image flags
	                		// follow the scanner's switches. Each flag is written only when it
	                		// differs.
	                		if(m_bMultiFeedDetecting_Norn)
	                		{
		                		// MFeed detection on-off
		        				if(m_hardStatus.bDIS_MFDTCT && m_bMultiFeed)			//multi feed on & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge MultiFeed Off", false);
		        					m_bMultiFeed = false;
		        				}
		        				else if(!m_hardStatus.bDIS_MFDTCT && !m_bMultiFeed)	//multi feed off & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge MultiFeed On", false);
		        					m_bMultiFeed = true;
		        				}
		        				
		        				// save mfd image
		        				if(m_hardStatus.bSAVE_MFIMG && !m_bSaveImage)			//save image on & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge SaveImage On", false);
		        					m_bSaveImage = true;
		        				}
		        				else if(!m_hardStatus.bSAVE_MFIMG && m_bSaveImage)	//save image off & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge SaveImage Off", false);
		        					m_bSaveImage = false;
		        				}
	                		}
	                		
	        				// Switch to continuous feed (1) once the scanner reports CONTINUE
	        				// without SCAN_END. The != 1 test makes this fire once per change, so
	        				// clients get message 429 and doScannerControl(true) runs only on the
	        				// transition.
	        				if(!m_hardStatus.bSCAN_END && m_hardStatus.bCONTINUE && m_nFeedSettings != 1)
	        				{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : MFeed mode to Continuous mode", false);
	        					
	        					m_nFeedSettings = 1;
	        					//notify clients of the feed mode change
	        					Message msg = Message.obtain(null, 429);
	            				m_ConManager.sendMsgToClients(msg);
	            				
	            				SSResult result2 = new SSResult();
	        	                if(!doScannerControl(true, result2))
	        	                {
	        	                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
	        	                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
	        	                    Log.e("SSDevCtl", "Failed to cancel reading.");    
	        	                    
	        	                    //send Scan Err msg to main process
	        	                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
	        	                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
	        	                    {
	        	                    	// Overwrite only the two generic errors, so a more
	        	                    	// specific error already in result is kept.
	        	                    	result.m_errMethodCall = result2.m_errMethodCall; 
	        	                    }	 
	        	                    
	        	                    FileManager fileManager = FileManager.getInstance(m_ConManager);
	        	                	
	        	                	ArrayList<String> msgParams = new ArrayList<String>();
	                    			
	        	                	msgParams = fileManager.getItemFromScanList(false);
	        	                	m_ConManager.sendScanErrMsgToMain(msgParams, 2, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
	        	                }
	        			}
	        			else if(m_hardStatus.bST_SW
	        				&& m_hardStatus.bNON_SEP
	        				&& m_nFeedSettings != 2)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Continuous mode to MFeed mode", false);
	        				
	        				m_nFeedSettings = 2;
	        				
	        				//notify clients of the feed mode change
        					Message msg = Message.obtain(null, 430);
            				m_ConManager.sendMsgToClients(msg);
	        				
	            				SSResult result2 = new SSResult();
	        	                if(!doScannerControl(false, result2))
	        	                {
	        	                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
	        	                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
	        	                    Log.e("SSDevCtl", "Failed to cancel reading.");    
	        	                    
	        	                    //send Scan Err msg to main process
	        	                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
	        	                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
	        	                    {
	        	                    	result.m_errMethodCall = result2.m_errMethodCall; 
	        	                    }	 
	        	                    
	        	                    FileManager fileManager = FileManager.getInstance(m_ConManager);
	        	                	
	        	                	ArrayList<String> msgParams = new ArrayList<String>();
	                    			
	        	                	msgParams = fileManager.getItemFromScanList(false);
	        	                	m_ConManager.sendScanErrMsgToMain(msgParams, 6, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
	        	                }
	        			}
	        			
	        			// Evaluated after the feed-mode switch above, so a poll that changed the
	        			// mode still sets a scan status.
	        			if(m_hardStatus.bSCAN_END)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_END", false);
	       
	        				m_nScanStatus = 3;
	        			}
	        			else if(m_hardStatus.bSCAN_CANCEL)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CANCEL", false);
	       
	        				m_nScanStatus = 7;
	        			}
	        			else if(m_nFeedSettings == 2 && bManual)
	        			{
		        			if(!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && !m_hardStatus.bHE)
		        			{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
		        				
		        				// Once the error activity is already up, paper returning means
		        				// continue. Otherwise show it first and keep waiting.
		        				if(bScanErrActivityShow)
		        					m_nScanStatus = 2;
		        				else
		        				{
		        					m_nScanStatus = 1;
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
		    	    				bScanErrActivityShow = true;

		        					//wait until the error activity is in front
		        					while (true)
		        					{
		        						if (ServiceBindActivity.curContext instanceof ScanErrActivity)
		        						{
		        							break;
		        						}
		        						else
		        						{
		        							try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
		        						}
		        					}
		        				}
		        			}
		        			else if(!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && m_hardStatus.bHE)
		        			{
		        				// show error message dialog , no paper
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
			
		                		m_nScanStatus = 1;
		        				//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
		    	    				bScanErrActivityShow = true;
			                	}
		        			}
		        			else
		        			{
		        	                MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
		        				m_nScanStatus = 4;
		        			}
	        			}
	        			else if (m_hardStatus.bST_SW
		        				&& !m_hardStatus.bNON_SEP)
	        			{
	        				MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
	        				m_nScanStatus = 2;
	        			}
	        			else if (!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && m_hardStatus.bST_SW)
	        			{
	        				MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
	        				m_nScanStatus = 2;
	        			}
	        			else if(!m_hardStatus.bST_SW)
	        			{
	        	                MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
	        				
	        				m_nScanStatus = 1;
	        				//send msg & params to main to show Err Actvity Dialog
		                	if(!bScanErrActivityShow)
		                	{
	                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
	                        	
	                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
	    	    				
	    	    				String errMessage;
	    	    				
	    	    				if(m_nScanPageCount == 1)
	    	    				{
	    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
	    	    				}
	    	    				else
	    	    				{
	    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
	    	    				}
	    	    				
	    	    				m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
	    	    				
	    	    				ArrayList<String> msgParams = new ArrayList<String>();
	    	    				
	    	    				msgParams = fileManager.getItemFromScanList(false);
	    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 3, errMessage);
	    	    				bScanErrActivityShow = true;
		                	}
	        			}
	        			else if (m_hardStatus.bST_SW && m_hardStatus.bNON_SEP)
		                {
		                		MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Continuous mode to MFeed mode", false);
		                	
		                	m_nFeedSettings = 2;
		                	m_nScanStatus = 1;
		        						        			
		        			Message msg = Message.obtain(null, 430);
		            		m_ConManager.sendMsgToClients(msg);
		                	
		                	SSResult result2 = new SSResult();
			                if(!doScannerControl(false, result2))
			                {
			                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
			                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
			                    Log.e("SSDevCtl", "Failed to cancel reading.");    
			            	        
			                    //send Scan Err msg to main process
			                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
			                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
			                    {
			                    	result.m_errMethodCall = result2.m_errMethodCall; 
			                    }
			                    
			                    FileManager fileManager = FileManager.getInstance(m_ConManager);
			                	
			                	ArrayList<String> msgParams = new ArrayList<String>();
		            			
			                	msgParams = fileManager.getItemFromScanList(false);
			                	m_ConManager.sendScanErrMsgToMain(msgParams, 6, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
			                }
		                }
	        			else
		                {
	        				MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
		                	m_nScanStatus = 4;
		                }
	        			}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null
	                			&& m_targetDevice.getProductName().contains("ix1300"))
	                	{
	                		// Cleared every poll; set again below only while the no-paper
	                		// condition holds in continuous mode with error type 3.
	                		m_bIX1300DuplicateNoPaper = false;
	            			
		                	// On the iX1300 the button ends the scan only in continuous feed while
		                	// the error activity shows type 3.
		                	if(m_hardStatus.bST_SW && m_nFeedSettings == 1 && ScanErrActivity.n_scanErrorTpye == 3)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner scan button was pressed! End", false);
		                		
		                		m_nScanStatus = 3;
		                	}
		                	else if(!m_hardStatus.bHE
		                			&& !m_hardStatus.bEXIT)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		m_nScanStatus = 1;
		                	}
		                	else if(m_hardStatus.bHE
				                	&& m_hardStatus.bEXIT)
				            {
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		// With automatic scan, continue only when bTOP is set and bADFC is
		                		// clear; otherwise keep waiting.
		                		if(m_nFeedSettings == 1 && m_scanSettings.isAutomaticScan() && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
		                			if(!m_hardStatus.bADFC && m_hardStatus.bTOP)
		                			{
		                				m_nScanStatus = 2;
		                			}
		                			else
		                			{
		                				m_nScanStatus = 1;
		                			}
			                	}
		                		else
		                		{
		                			m_nScanStatus = 1;
			                	}
				            }
		                	else if(!m_hardStatus.bHE
		                			&& m_hardStatus.bEXIT)
		                	{
		                		// If this test fails, m_nScanStatus is left as it was, which is
		                		// still 1 here.
		                		if(m_nFeedSettings == 1 && m_scanSettings.isAutomaticScan() && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
		                			m_nScanStatus = 2;
			                	}
		                	}
		                	else if(m_hardStatus.bHE
		                			&& !m_hardStatus.bEXIT)
		                	{
		                		// show error message dialog , no paper
			                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
				
			                	m_nScanStatus = 1;
			                	
		                		if(m_nFeedSettings == 1 && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
			                		m_bIX1300DuplicateNoPaper = true;
			                	}
		                		
			                	//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 3, errMessage);
		    	    				bScanErrActivityShow = true;
			                	}
		                	}
		                	else
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
			                	m_nScanStatus = 4;
		                	}
	                	}
	                	
	                }
	                else
	                {
	            		//scan stopped
	                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : status is err!", false);
	            		
	            		// Same re-check as in the success path: a status set elsewhere during the
	            		// call is not overwritten.
	            		if(m_nScanStatus != 1)
						{
		                	MyLog.addLog("SSDevCtl", "Status already have been changed!", false);
	                		
							return;
						}
	            		
	            		MyLog.addLog("SSDevCtl", "Failed to doGetHardwareStatus!", false);

	                    // Sense data is requested only when the failed call reported status 2;
	                    // status 8 maps to errBusy.
	                    if(result.m_nScanStatus == 2)
	                    {
	                    	m_sense = new SSSense();
	                    	if(!doRequestSense(false, m_sense, result))
	                        {
	                    		result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
	                        }
	                        else
	                        {
	                        	analysisCheckCondition(m_sense, result);
	                        }
	                    }
	                    else if(result.m_nScanStatus == 8)
	                    {
	                    	result.m_errMethodCall = SSResult.enmCallErr.errBusy;
	                    }
	            		
	                    // A battery charging stop leaves the status at 1, so polling continues
	                    // instead of ending in an error.
	                    if(result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop)
	                    {
	                    	//Battery is charging , wait                    	
	                    }
	                    else
	                    {
	                    	m_nScanStatus = 4;
	                    }           
	                }
	             } catch (Throwable e) {
	            	 e.printStackTrace();
	            	 MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
	             }
	         }
	     }, 0L, 300L); 
	}

	/**
	 * Stops polling and clears the timer so a new session can start one. Safe to call when no
	 * timer is running.
	 */
	private void cancelGetHardwareStatusTimer()
	{
		MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : begin", false);
		
		if(m_getHardwareStatusTimer != null)
		{
			MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : not null , cancel!", false);
			
			m_getHardwareStatusTimer.cancel();
			// purge drops the cancelled task from the timer's queue.
			m_getHardwareStatusTimer.purge();
			m_getHardwareStatusTimer = null;
			
			// Multi-feed detection is switched off only when a running timer was actually
			// cancelled.
			m_bMultiFeedDetecting_Norn = false;
		}
		
		MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : over", false);
	}
	
	/**
	 * Opens the scanner connection only if the socket or either stream is missing; otherwise the
	 * open one is reused. Clears result first, so on return it holds only this call's error.
	 */
	private boolean doCancelRead(SSResult result, boolean bClose)
	{
		boolean bRet = false;	
		result.clear();
			
		if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {	
			bRet = this.doConnectScannerIF(result);
		} else {	
			bRet = true;
		};
		
		if (bRet) 
		{	
			bRet = this.DoCancelRead(result);
		
			// Runs only when the cancel was actually sent, whether or not it succeeded. If the
			// connect failed, nothing is closed here.
			if (bClose) {
				this.doCloseScannerIF();
			}
		};
		
		return bRet;
	}
		
	/**
	 * Maps the last call error to a type code. Anything not listed, including errScanningJam2 and
	 * all socket and file errors, keeps the default of 5.
	 */
	protected int getScanErrType(SSResult result) {
		int nType = 5;
		
		if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles
				|| result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToGetFreeSpace
				|| result.m_errMethodCall == enmCallErr.errScanningGetPathNameFailed
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToOpenFileToSave
				|| result.m_errMethodCall == enmCallErr.errScanningFileDataWriting
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToCloseFileToSave
				|| result.m_errMethodCall == enmCallErr.errSIConWritePacket
				|| result.m_errMethodCall == enmCallErr.errSIConReadPacket
				|| result.m_errMethodCall == enmCallErr.errParamCheckFailed
				|| result.m_errMethodCall == enmCallErr.errLenFieldIncorrect
				|| result.m_errMethodCall == enmCallErr.errKeyFieldIncorrect
				|| result.m_errMethodCall == enmCallErr.errConUnknownTarget
				|| result.m_errMethodCall == enmCallErr.errConUnknownTargetAddr
				|| result.m_errMethodCall == enmCallErr.errSIConCreateSocket
				|| result.m_errMethodCall == enmCallErr.errSIConSetSocketOption
				|| result.m_errMethodCall == enmCallErr.errSIConGetInputStream
				|| result.m_errMethodCall == enmCallErr.errSIConGetOutputStream
				|| result.m_errMethodCall == enmCallErr.errSIIllegalAnswerLength
				|| result.m_errMethodCall == enmCallErr.errSISockIOException
				|| result.m_errMethodCall == enmCallErr.errSISockClose
				|| result.m_errMethodCall == enmCallErr.errSISockTimeOut) 
		{
			nType = 5;
		} 
		else if(result.m_errMethodCall == enmCallErr.errMultiFeedDectected){
			nType = 4;
		} else if (result.m_errMethodCall == enmCallErr.errCarrierSheetDectected) {
			nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errScanningJam) {// Jam err
			nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errScanningJam2) {// Jam err
			nType = 5;
		} else if (result.m_errMethodCall == enmCallErr.errAdfCoverOpen) {
				nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errTransferData
				|| result.m_errMethodCall == enmCallErr.errHardware
				|| result.m_errMethodCall == enmCallErr.errScanSnap
				|| result.m_errMethodCall == enmCallErr.errScanningFileDataReceiving
				|| result.m_errMethodCall == enmCallErr.errLocalInfoUnknown
				|| result.m_errMethodCall == enmCallErr.errNoPaper
				|| result.m_errMethodCall ==  enmCallErr.errTooManyPages
		        ) {
			nType = 5;
		} else if (result.m_errMethodCall == enmCallErr.errAllBlankPaper){// All blank paper err
			nType = 2;
		}else if (result.m_errMethodCall == enmCallErr.errCancelRead){
			// A cancel gives 1 only while this flag is set; otherwise it falls back to 5.
			if(b_showCancelReadErrdialog){
				nType = 1;
			}
		}
		else if (ConnectionManager.scan_interrupt) {
			if (result.m_errMethodCall != enmCallErr.errNotReady
					&& result.m_errMethodCall != enmCallErr.errToolOccupy){
				nType = 5;
			}
		}
		return nType;
	}
	/**
	 * Only drops the two page path references; no file on disk is touched here.
	 */
	private void clearCacheFile() {
	    if(this.strImagePageFront != null) {
	        this.strImagePageFront = null;
	    }
	    if(this.strImagePageReverse != null) {
	        this.strImagePageReverse = null;
	    }
	}
	
	private boolean getPagesInTwinMode(ScanSnapSettings snset, SSReadParams rparams,
			SSResult result) {
		result.clear();
		return true;
	}
	
	protected boolean getPDFCreated() {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ;getPDFCreated()"+this.b_pdfCreated,false);
		return this.b_pdfCreated;
	}
	
	protected void initPDF() {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; initPDF() Begin",false);
			this.clearCacheFile();
			this.b_pdfCreated = false;
			this.pdfFile = null;
			// m_ConManager is static and shared, so the reset state is pushed to it as well. The
			// local fields are reset first, so the pushed values are the cleared ones.
			this.m_ConManager.setPDFCreated(this.b_pdfCreated);
			this.m_ConManager.setPDFPath(this.pdfFile);
			this.m_Creator = null;
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; initPDF() Over",false);
	}
	
	/**
	 * Returns false with result.m_errMethodCall set on the first failed check. It needs 100 MB
	 * free on the default storage root and, for a custom save path, 100 MB there too.
	 */
	private boolean checkDiskForScan(SSResult result){
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Begin",false);
		result.clear();
		
		long	nAvailableSize = 0;
		try {
			// Get the path of the file to be stored;
			
			File root = null;
			// With no mounted external storage, free space is measured on the app's own files
			// directory.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			
			if (sdCardExist) {
				// Get the SD card path;
				root = new File(PreferenceManager.getRootSavePath());
			} else{
				root = m_ConManager.getFilesDir();
			}
			
			StatFs stat = new StatFs(root.getPath());
			// The cast to long comes before the multiply, so the product cannot overflow int. For
			// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum.
			nAvailableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (IllegalArgumentException e) {
			result.m_errMethodCall = enmCallErr.errGetDiskSpace;
			Log.e("SSDevCtl","File scanning: Failed to get the free space on the SD card.");
			MyLog.e("SSDevCtl","getFileOutput: Failed to get the free space on the SD card.", e);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err"+e,false);
			return false;
		}
		// At least 100 MB must be free
		long ss = 100*1024*1024;
		if(nAvailableSize < ss){
			result.m_errMethodCall = enmCallErr.errFreeSpaceNotEnough;
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSDCard is not enough(100M)",false);
			return false;
		}
		try {
			ScanSnapSettings snSet = ScanSnapSettings.getInstance();
			if(!snSet.isFileSavePathIsDefault()){
				String fileSavePath = snSet.getFileSavePath();
				// Rejects null and "" before the path is parsed or opened.
				if (fileSavePath == null || fileSavePath.equals("")) {
					result.m_errMethodCall = enmCallErr.errSavePathNotExist;
					MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrfileSavePath == null",false);
					return false;
				}
				// From Android R on, the saved path is a tree URI string, so it is checked through
				// DocumentFile, not File.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					DocumentFile documentFile = DocumentFile.fromTreeUri(ServiceBindActivity.curContext, 
							Uri.parse(fileSavePath));
					// If DocumentFile cannot be built, the exists and directory checks are skipped
					// and only the space check below runs.
					if (documentFile != null) {
						if (!documentFile.exists()) {
							result.m_errMethodCall = enmCallErr.errSavePathNotExist;
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not exist!",false);
							return false;
						}
						if (!documentFile.isDirectory()) {
							result.m_errMethodCall = enmCallErr.errSavePathNotFolder;
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not directory!",false);
							return false;
						}
					}
					// Free space is measured on the public external storage root, not on the
					// chosen tree URI.
					StatFs statf = new StatFs(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
					nAvailableSize = (long) statf.getAvailableBlocks() * statf.getBlockSize();
					long minspaceLim = 100*1024*1024;
					if(nAvailableSize < minspaceLim){
						result.m_errMethodCall = enmCallErr.errSavePathSpaceNotEnough;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err Not default path :nAvailableSize < SSDevCtl.m_nDiskMaxAvailableSize",false);
						return false;
					}
				} else {
					File destPathFile = new File(fileSavePath);
					if (!destPathFile.exists()) {
						result.m_errMethodCall = enmCallErr.errSavePathNotExist;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not exist!",false);
						return false;
					}
					if (!destPathFile.isDirectory()) {
						result.m_errMethodCall = enmCallErr.errSavePathNotFolder;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not directory!",false);
						return false;
					}
					// Before Android R the save path is a plain file path, so StatFs can measure
					// it directly.
					StatFs stat = new StatFs(fileSavePath);
					nAvailableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
					ss = 100*1024*1024;
					if(nAvailableSize < ss){
						result.m_errMethodCall = enmCallErr.errSavePathSpaceNotEnough;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err Not default path :nAvailableSize < SSDevCtl.m_nDiskMaxAvailableSize",false);
						return false;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			result.m_errMethodCall = enmCallErr.errGetDiskSpace;
			Log.e("SSDevCtl","File scanning: Failed to get the free space on the file save path.");
			MyLog.e("SSDevCtl","getFileOutput: Failed to get the free space on file save path.", e);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err"+e,false);
			return false;
		}
		// check disk free size end
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over",false);
		return true;
	
	};
	
	
	private boolean endScan(SSResult result){
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Begin",false);
		// Clears result before doEndJob so that a failure reports only that call's error.
		result.clear();
		
		if (!doEndJob(result)) {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Over  Err : doEndJob false",false);
			return false;
		}
		
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Over",false);
		return true;
	};

    /**
     * Runs one scan job and blocks the calling thread until it ends, with sleeps and polling loops
     * throughout, so it must not run on the UI thread. When bContinueJob is true, the page
     * counters and feed settings from the previous call are kept. Every path ends by sending the
     * connection reply to clients and clearing the wait and error-activity flags.
     */
    private void ScanPapers(boolean bContinueJob) {
        MyLog.addLog("SSDevCtl", "ScanPapers begin.", false);

        SSResult result = null;
        Message msgtoClient = null;
        ScannerReadingProActivity.b_scanPrepareing = false;
        m_bScanStopEnforce = false;
        m_bScanCanceled = false;
        m_bHopperEmptyNoErr = false;
        m_bWaitToEndJob = false;
        // Clears any cancel request left over from a previous job before this job starts.
        m_ConManager.setCancelScan(false);
        m_ConManager.cancelBatteryWarningDlg();
        int nErrType = -1;
        boolean bNeedEndScan = true;
        boolean bStatus = false;
        SSScanParams scanparams = null;
        CarrySettingControl carrySetting = CarrySettingControl.getInstance(m_ConManager);

        // A new job resets the counters and reads the feed settings once. Changing the settings in
        // the middle of a job therefore has no effect until the next new job.
        if (!bContinueJob) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + "Begin to scan ; show scan progress activity!", false);
            // A call from an external app shows no progress activity, but it still zeroes the file
            // count.
            if (carrySetting.isExternalAppCall()) {
                m_nFileCount = 0;
            } else {
                Intent progress = new Intent(ServiceBindActivity.curContext, ScannerReadingProActivity.class);
                // Both flag sets are the same except that NO_ANIMATION is added only below API
                // level 21.
                if (OSUtils.getAPILevel() >= 21) {
                    progress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                } else {
                    progress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                m_ConManager.doActivity(progress);
            }
            FileManager manager = FileManager.getInstance(m_ConManager);
            manager.clearPathFromList();
            m_nScanPageCount = 1;
            //initialize the settings
            m_nFileCount = 0;
            m_nPageCountErrorDisplay = 0;
            ConnectionManager.m_nCurPageNumber = 1;
            // The feed setting is captured here and used for the whole job, including the
            // hopper-empty handling and the jam and no-paper messages.
            m_nFeedSettings = m_scanSettings.getFeedSetting();
            m_nIX1300FeedSettings = -1;
            m_nUTurnFeedSettings = m_scanSettings.getUTrunFeedSetting();
            m_nReTurnFeedSettings = m_scanSettings.getReTrunFeedSetting();
            m_bMultiFeed = m_scanSettings.isMultiFeed();
            // Multi-file save is forced on at the start of every new job. After a multi-feed error
            // it is set back from m_bSaveImage.
            m_scanSettings.setMultiFileSave(true);
            // -1 here means that, on one of the matched models, the long-page hint is appended to
            // the jam message unless something sets the mode to 1.
            m_nLongPageMode = -1;
        }

        result = new SSResult();
        // bStatus true means a failure was found and the rest of the setup is skipped. The disk
        // check runs first, so prepareScan is never attempted when storage already failed.
        if(bStatus == false && !checkDiskForScan(result)) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + ";checkDiskForScan false", false);
            bStatus = true;
        }
        // prepare for scan
        scanparams = new SSScanParams();
        // prepareScan is reached only when the disk check passed.
        if(bStatus == false && !prepareScan(m_scanSettings, scanparams, result, bContinueJob)) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + ";prepareScan Error", false);
            bStatus = true;
        }

        if(bStatus) {
            // check running status
            if (result.m_nScanStatus == 2) {	// error occurs
                // analysis the error
                // get the error info from device
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                        + ";startJob Error : doRequestSense", false);
                // The sense result is kept in a field so the error switch can format its key, code
                // and qualifier later.
                m_sense = new SSSense();
                if (!doRequestSense(true, m_sense, result)) {
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                            + ";startJob Error : doRequestSense Error", false);
                    result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
                } else {
                    // judge the error according to the 'sense'
                    analysisCheckCondition(m_sense, result);
                    // A hopper-empty sense at job start is reported as errNoPaper, so the user
                    // sees the no-paper message rather than the continue-feeding prompt.
                    if (result.m_errMethodCall == enmCallErr.errHopperEmpty) {
                        result.m_errMethodCall = enmCallErr.errNoPaper;
                        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                                + ";startJob Error : doRequestSense no Paper", false);
                    } else if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop){
                        // Records the battery stop so later code can tell that this scan ended on
                        // a battery error.
                        m_bFoundBtrErrInScan = true;
                    }
                }
            } else if (result.m_nScanStatus == 8){
                result.m_errMethodCall = SSResult.enmCallErr.errBusy;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +
                        ";startJob Error : SCANNER_STATUS_BUSY", false);
            }
            // No job was started, so the end-of-job wait and doEndScan are skipped for disk,
            // prepare, sense and busy failures.
            bNeedEndScan = false;
        } else {
            SSReadParams readparams;
            m_bScanOver = false;
            readparams = new SSReadParams();
            readparams.bFront = true;
            readparams.nDataType = 0;
            readparams.nPageID = 0;
            readparams.nSequenceID = 0;
            if (OSUtils.IsChromeOS()) {
                // The chunk size depends on the product name. Matched models read 3 * 1024 * 1024
                // = 3,145,728 bytes per request and the rest read 250 * 1024 = 256,000 bytes. On
                // ChromeOS one more model is added to the large-chunk list.
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1600")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    readparams.nTransferLen =  3 * 1024 * 1024;	// max read length for a single time
                } else {
                    readparams.nTransferLen =  250 * 1024;
                }
            } else {
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1600")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    readparams.nTransferLen =  3 * 1024 * 1024;	// max read length for a single time
                } else {
                    readparams.nTransferLen =  250 * 1024;
                }
            }

            readparams.nTrasferMode = 2;

            FileManager fileManager = FileManager.getInstance(m_ConManager);
            m_bWaitToEndJob = true;
            // Runs only when a new job starts, with a nonzero feed setting, on a device that
            // reports both manual feed and continuous support.
            if(SSDevCtl.m_targetDevice.isSupportManualFeed() &&
                    SSDevCtl.m_targetDevice.isSupportContinuous() && m_nFeedSettings != 0 && !bContinueJob){
                SSResult tmpResult = new SSResult();
                // Feed setting 1 passes true; any other nonzero setting passes false.
                boolean flag = m_nFeedSettings == 1 ? true : false;
                if (!doScannerControl(flag, tmpResult)) {
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                            + ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
                    Log.e("SSDevCtl", "Failed to cancel reading.");
                    // The code from the control call is copied only when the current code is
                    // errScanningFileDataReceiving or errScannerControl. Any other earlier code is
                    // kept.
                    if(result.m_errMethodCall == enmCallErr.errScanningFileDataReceiving || result.m_errMethodCall == enmCallErr.errScannerControl)
                        result.m_errMethodCall = tmpResult.m_errMethodCall;
                }
            }
            // Presets a default code before reading. If getPagesInSingleMode fails and leaves the
            // code untouched, the error switch below reports errAISockIOException instead of
            // errNone.
            if(result.m_errMethodCall == enmCallErr.errNone)
                result.m_errMethodCall = enmCallErr.errAISockIOException;
            // On failure, bNeedEndScan and bStatus are both set, so the error switch below runs
            // and then the end-of-job wait.
            if (!getPagesInSingleMode(m_scanSettings, readparams, result)) {
                MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode False", false);
                // Continue-scan is cleared for these models on both the success and the failure
                // path of the read.
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_ConManager.setContinueScan(false);
                }
                bNeedEndScan = true;
                bStatus = true;
            } else {
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_ConManager.setContinueScan(false);
                }

                MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode True", false);

                // Hopper empty after a successful read. With a nonzero feed setting the job stays
                // open for more paper; with setting 0 it ends at once.
                if (result.m_errMethodCall == enmCallErr.errHopperEmpty) {
                    MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode Hopper", false);
                    if (m_nFeedSettings != 0) {
                        MyLog.addLog("SSDevCtl", "HopperEmpty : continue scan", false);

                        // The prompt and the status polling are skipped entirely when the battery
                        // status is 3.
                        if (SSDevCtl.m_targetDevice.getBatteryStatus() != 3) {
                            m_bWaitToEndJob = true;
                            String errMsg1 = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
                            ArrayList<String> pathLen = fileManager.getItemFromScanList(false);
                            // Feed setting 2 shows the prompt with type 6. Every other nonzero
                            // setting uses type 3.
                            if(m_nFeedSettings == 2){
                                m_ConManager.sendScanErrMsgToMain(pathLen, 6, errMsg1);
                            }else{
                                m_ConManager.sendScanErrMsgToMain(pathLen, 3, errMsg1);
                            }
                            if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                                    || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                                m_nScanStatus = 1;
                                startGetHardwareStatusTimer(result, true);
                                MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait begin", false);
                                // There is no timeout. The loop ends only when another thread
                                // moves m_nScanStatus off 1, and it checks every 300 ms.
                                while(m_nScanStatus == 1){
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait Over " + m_nScanStatus, false);
                                try {
                                    MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : wait the result of get hardware status", false);
                                    cancelGetHardwareStatusTimer();
                                    // Status 2 waits 200 ms, sends 309 and clears the cancel flag.
                                    // Status 3 sends 427, and status 7 sends 428. Status 4 and any
                                    // other value send nothing.
                                    switch (m_nScanStatus) {
                                        case 2:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                            }
                                            //Notice IX1500 to continue scan
                                            msgtoClient = Message.obtain(null, 309);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            m_bScanCanceled = false;
                                            break;
                                        case 3:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                            msgtoClient = Message.obtain(null, 427);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 7:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to scan cancel", false);
                                            msgtoClient = Message.obtain(null, 428);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 4:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                            break;
                                        default:
                                            break;

                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                                    && SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                                m_nScanStatus = 1;
                                startGetHardwareStatusTimer(result, false);
                                MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait begin", false);
                                // Same wait as the branch above, with no timeout. The status is
                                // polled every 300 ms until it leaves 1.
                                while(m_nScanStatus == 1){
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait Over " + m_nScanStatus, false);
                                try {
                                    MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : wait the result of get hardware status", false);
                                    cancelGetHardwareStatusTimer();
                                    // Unlike the branch above, there is no case for status 7, and
                                    // status 3 sends 407 instead of 427.
                                    switch (m_nScanStatus) {
                                        case 2:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                            }
                                            //Notice IX1300 to continue scan
                                            msgtoClient = Message.obtain(null, 309);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            m_bScanCanceled = false;
                                            break;
                                        case 3:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                            msgtoClient = Message.obtain(null, 407);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 4:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // m_bWaitToEndJob was set true just above, so this waits until another
                            // thread clears it or scan_interrupt is raised. It checks every 200
                            // ms.
                            while(m_bWaitToEndJob && !ConnectionManager.scan_interrupt){
                                try{
                                    Thread.sleep(200);
                                }catch(Throwable e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The folder check runs only for JPEG files saved together (file type 0),
                        // and only when continue-scan is off.
                        if(m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0
                                && !m_ConManager.isContinueScan()){
                            fileManager.jedgeFolderIsEmpty(m_strFolderPath);
                        }
                    } else {
                        MyLog.addLog("SSDevCtl", "ScanPapers :HopperEmpty : continue end", false);
                        // Feed setting 0 means the empty hopper ends the job directly.
                        scanEnd();
                    }
                }
                else if(m_bScanOver)
                {
                    // scanEnd is called here only when no error activity is showing.
                    if(!bScanErrActivityShow)
                    {
                        MyLog.addLog("SSDevCtl", "ScanPapers : IX100 : err activity not show", false);
                        scanEnd();
                    }
                    else
                    {
                        MyLog.addLog("SSDevCtl", "ScanPapers : IX100 : err activity show", false);
                    }
                }
                else {
                    MyLog.addLog("SSDevCtl", "Scan thread : home press detected", false);

                    if(m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0 ) {
                        if(null != m_strFolderPath){
                            fileManager.jedgeFolderIsEmpty(m_strFolderPath);
                        }
                    }else if(carrySetting.isExternalAppCall() && m_scanSettings.getScanFileType() == 2 && b_pdfCreated && pdfFile != null)
                    {
                        // delete the created PDF file
                        File pdf = new File(pdfFile);
                        if(pdf.exists())
                            pdf.delete();
                    }
                }

                // Runs on every successful read: it clears the receiving flag, dismisses the wait
                // dialog, pauses 500 ms, and then ends the job unless continue-scan is on or the
                // scan was interrupted.
                ConnectionManager.m_isReceivingFile = false;
                m_ConManager.doDismissWaitDlg();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(!m_ConManager.isContinueScan() && !ConnectionManager.scan_interrupt)
                    doEndScan();
            }
        }
        // Resets saveImage on every exit from the read logic, whether it succeeded or failed.
        saveImage = 1; /**reset*/
        MyLog.addLog("SSDevCtl", "ScanPapers end.", false);

        if(bStatus) {
            MyLog.addLog("SSDevCtl", "ScanPapers end : Err occurred , Check Err." + result.m_errMethodCall, false);
            String errMsg = "";
            //show error message
            SSResult tmpResult = new SSResult();
            FileManager fileManager = FileManager.getInstance(m_ConManager);
            if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles) {
                errMsg = m_ConManager.getString(R.string.err_msg_1000_file);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningFailedToGetFreeSpace
                    || result.m_errMethodCall == enmCallErr.errScanningGetPathNameFailed
                    || result.m_errMethodCall == enmCallErr.errScanningFailedToOpenFileToSave
                    || result.m_errMethodCall == enmCallErr.errScanningFileDataWriting
                    || result.m_errMethodCall == enmCallErr.errScanningFailedToCloseFileToSave) {
                errMsg = m_ConManager.getString(R.string.file_save_failed);
                // A null file name is formatted as an empty string, so the %s placeholder never
                // shows the text "null".
                errMsg = String.format(errMsg, m_strFileToSave == null ? "" : m_strFileToSave);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errSIConWritePacket ||
                    result.m_errMethodCall == enmCallErr.errSIConReadPacket ||
                    result.m_errMethodCall == enmCallErr.errParamCheckFailed ||
                    result.m_errMethodCall == enmCallErr.errLenFieldIncorrect ||
                    result.m_errMethodCall == enmCallErr.errKeyFieldIncorrect ||
                    result.m_errMethodCall == enmCallErr.errConUnknownTarget ||
                    result.m_errMethodCall == enmCallErr.errConUnknownTargetAddr ||
                    result.m_errMethodCall == enmCallErr.errSIConCreateSocket ||
                    result.m_errMethodCall == enmCallErr.errSIConSetSocketOption ||
                    result.m_errMethodCall == enmCallErr.errSIConGetInputStream ||
                    result.m_errMethodCall == enmCallErr.errSIConGetOutputStream ||
                    result.m_errMethodCall == enmCallErr.errSIIllegalAnswerLength ||
                    result.m_errMethodCall == enmCallErr.errSISockIOException ||
                    result.m_errMethodCall == enmCallErr.errSISockClose ||
                    result.m_errMethodCall == enmCallErr.errSISockTimeOut) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errMultiFeedDectected) {
                errMsg = m_ConManager.getString(R.string.err_msg_multifeed_detected);
                nErrType = 4;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(0, 85, 0, tmpResult);
                    m_bMultiFeedDetecting_Norn = true;
                    // On these models a multi-feed becomes type 7. Type 7 later restores
                    // multi-file save and may send the 0xFF display call once scanning continues.
                    nErrType = 7;
                }
            } else if (result.m_errMethodCall == enmCallErr.errCarrierSheetDectected) {
                errMsg = m_ConManager.getString(R.string.err_msg_carriersheet_detected);
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errScanningJam2) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && SSDevCtl.m_targetDevice.getProductName().contains("ix500")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && (SSDevCtl.m_targetDevice.getProductName().contains("ix1300"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                }
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errScanningJam) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix500")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix1500") || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_norn);
                    // The manual-feed hint is appended unless the feed setting is 2.
                    if (m_nFeedSettings != 2) {
                        errMsg += m_ConManager.getString(R.string.err_msg_paper_jam_manual_feed);
                    }
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix1300"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_1300);
                    // The long-page hint is appended unless m_nLongPageMode is 1. After the -1
                    // reset at job start it is appended by default.
                    if (m_nLongPageMode != 1) {
                        errMsg +=m_ConManager.getString(R.string.err_msg_paper_jam_long_page);
                    }
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                }
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errAdfCoverOpen) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open);
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open);
                }
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errOptical) {
                errMsg = m_ConManager.getString(R.string.err_msg_optical);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errTransferData) {
                // The three sense bytes become six hex digits. For example, key 3, code 0x3a and
                // qualifier 0 give "033a00". A value above 0xFF makes its field wider.
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_transfer_data), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errHardware) {
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_hardware), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errScanSnap) {
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_scansnap_other), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving) {
                errMsg = m_ConManager.getString(R.string.connection_failure_other);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errLocalInfoUnknown) {
                errMsg = m_ConManager.getString(R.string.connection_failure_other);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errNoPaper) {
                // Uses the manual-feed no-paper text (type 6) only on the matched models with feed
                // setting 2. The other matched model gets its own text with type 2.
                if ((SSDevCtl.m_targetDevice.getProductName().contains("ix1500") || SSDevCtl.m_targetDevice
                        .getProductName().contains("ix1600")) && m_nFeedSettings == 2) {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper_manual_feed);
                    nErrType = 6;
                } else if (SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper_1300);
                    nErrType = 2;
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper);
                    nErrType = 2;
                }
            } else if (result.m_errMethodCall == enmCallErr.errTooManyPages) {
                errMsg = m_ConManager.getString(R.string.err_msg_100_page);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errAllBlankPaper) {
                errMsg = m_ConManager.getString(R.string.err_msg_blank_page);
                nErrType = 2;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errCancelRead) {
                nErrType = 1;
                errMsg = m_ConManager.getString(R.string.scan_read_canceled);
                // Display popup for iX1500
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    // When getFaceToRead() returns 3 the page count is halved with integer
                    // division, so 10 gives 5 and 7 gives 3.
                    doDisplayError(240, 16, m_scanSettings.getFaceToRead() == 3 ? m_nPageCountErrorDisplay / 2 : m_nPageCountErrorDisplay, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningPDF) {
                // Only checkError() == -18 selects err_scan_PDF_2GB. Any other code, or a null
                // creator, gets the inner-error text.
                if (m_Creator != null && m_Creator.checkError() == -18) {
                    errMsg = m_ConManager.getString(R.string.err_scan_PDF_2GB);
                    nErrType = 5;
                    if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                            || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                        doDisplayError(240, 2, 0, tmpResult);
                    }
                } else {
                    errMsg = m_ConManager.getString(R.string.err_scan_PDF_inner);
                    nErrType = 5;
                }

            } else if (result.m_errMethodCall == enmCallErr.errGetDiskSpace) {
                errMsg = m_ConManager.getString(R.string.no_save_directory);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errFreeSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_scan_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errSavePathNotExist) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_not_exist);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errSavePathNotFolder) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_not_folder);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errSavePathSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errBusy) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scansnap_is_busy);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errNotReady) {
                errMsg = m_ConManager.getString(R.string.err_msg_scansnap_power_off);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errToolOccupy) {
                errMsg = m_ConManager.getString(R.string.connection_failure_wifi_tool_executed);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop) {
                errMsg = m_ConManager.getString(R.string.msg_temperature_warning_disconnect);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errReadLen) {
                errMsg = m_ConManager.getString(R.string.err_msg_read_len);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errPaperLen) {
                errMsg = m_ConManager.getString(R.string.err_msg_paper_len);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errEmergencyStopDec) {
                errMsg = m_ConManager.getString(R.string.err_msg_emergency_stop_detection);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errJamBatteryLow) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errDuplicateExistOfPaper) {
                errMsg = m_ConManager.getString(R.string.err_msg_duplicateExistOfPaper);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errPaperProection) {
                errMsg = m_ConManager.getString(R.string.err_msg_paperproeciton);
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errLongPageScan) {
                errMsg = m_ConManager.getString(R.string.err_msg_long_page_scan);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errSensorDirty) {
                errMsg = m_ConManager.getString(R.string.err_msg_sensor_dirty);
                nErrType = 2;

            } else {
                // Any code not listed above falls back to the communication-failure text with type
                // 5.
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > Can not decide which Err!!!", false);
            }
            // Display error message
            ArrayList<String> fileMsgList = new ArrayList<>();
            if (nErrType != 0) {
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity!!" + errMsg, false);
                // Types 4 and 7 with face setting 3 request the scan list with true. Every other
                // type requests it with false.
                if((nErrType == 4 || nErrType == 7) && m_scanSettings.getFaceToRead() == 3){
                    fileMsgList = fileManager.getItemFromScanList(true);
                }else {
                    fileMsgList = fileManager.getItemFromScanList(false);
                }
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity!!" + bScanErrActivityShow, false);
                // When the error activity is already showing, no new error screen is sent. Only
                // the battery stop maps to message 413.
                if(!bScanErrActivityShow) {
                    m_ConManager.sendScanErrMsgToMain(fileMsgList, nErrType, errMsg);
                } else {
                    Message rtnMsg = null;
                    if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop) {
                        MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity - > errBatteryChangingStop!!", false);
                        rtnMsg = Message.obtain(null, 413);
                    }
                    m_ConManager.sendMsgToClients(rtnMsg);
                }
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_nScanStatus = 1;
                    // errNoPaper starts the status timer with true, the same argument used for the
                    // hopper-empty wait above. Every other error passes false.
                    startGetHardwareStatusTimer(result, result.m_errMethodCall == enmCallErr.errNoPaper);
                    MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait begin", false);
                    // No timeout here either. The job stays parked until the status timer moves
                    // m_nScanStatus away from 1.
                    while (m_nScanStatus == 1) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait Over " + m_nScanStatus, false);
                    try {
                        MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : wait the result of get hardware status", false);
                        cancelGetHardwareStatusTimer();
                        // Restores multi-file save before the status result is acted on, so the
                        // setting already matches m_bSaveImage when scanning continues.
                        if(nErrType == 7){
                            m_scanSettings.setMultiFileSave(m_bSaveImage);
                        }
                        switch (m_nScanStatus) {
                            case 2:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                }
                                if(nErrType == 7 && !m_bSaveImage){
                                    // The page argument is one less than the count, or one less
                                    // than half the count when the face setting is 3. For example,
                                    // 10 gives 4, and a count of 0 gives -1.
                                    doDisplayError(0xFF, 0xFF, m_scanSettings.getFaceToRead() == 3 ? m_nPageCountErrorDisplay / 2 - 1 : m_nPageCountErrorDisplay - 1, tmpResult);
                                }
                                //Notice IX1500 to continue scan
                                msgtoClient = Message.obtain(null, 309);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                m_bScanCanceled = false;
                                break;
                            case 3:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                msgtoClient = Message.obtain(null, 427);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 7:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to scan cancel", false);
                                msgtoClient = Message.obtain(null, 428);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 4:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    m_nScanStatus = 1;
                    startGetHardwareStatusTimer(result, false);
                    MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait begin", false);
                    while (m_nScanStatus == 1) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait Over " + m_nScanStatus, false);
                    try {
                        MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : wait the result of get hardware status", false);
                        cancelGetHardwareStatusTimer();
                        switch (m_nScanStatus) {
                            case 2:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                }
                                //Notice IX1300 to continue scan
                                msgtoClient = Message.obtain(null, 309);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                m_bScanCanceled = false;
                                break;
                            case 3:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                msgtoClient = Message.obtain(null, 407);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 4:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }else {
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > nErrType is 0!!", false);
            }
            ConnectionManager.m_isReceivingFile = false;
            // bNeedEndScan stays false only when the job never started, so no end request is sent
            // for that job.
            if(bNeedEndScan){
                MyLog.addLog("SSDevCtl", "Scan Papers : end - > NeedEndScan - > wait begin!!", false);

                // Waits for another thread to clear m_bWaitToEndJob, or for scan_interrupt.
                // m_bWaitToEndJob is set true only on the read path, so the disk and prepare
                // failures never reach this loop.
                while(m_bWaitToEndJob && !ConnectionManager.scan_interrupt){
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                MyLog.addLog("SSDevCtl", "Scan Papers : end - > NeedEndScan - > wait over!!", false);

                // With continue-scan on, the pages are saved with the error type and file list.
                // Otherwise the job ends unless scan_interrupt is set.
                if(m_ConManager.isContinueScan()){
                    multiSave(nErrType, fileMsgList);
                }else if(!ConnectionManager.scan_interrupt){
                    doEndScan();
                }
            }else{
                MyLog.addLog("SSDevCtl", "Scan Papers : end - > Not NeedEndScan!!", false);
            }
            boolean TooManyFiles = false;
            // A multi-feed counts as too many files only once m_nFileCount reaches 1000 or more.
            if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles ||
                    result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough ||
                    (result.m_errMethodCall == enmCallErr.errMultiFeedDectected && m_nFileCount > 999)) {
                TooManyFiles = true;
            }
            // Message 209 is sent only when the scan was not started by an external app.
            if (TooManyFiles && !carrySetting.isExternalAppCall()) {
                msgtoClient = Message.obtain(null, 209);
                m_ConManager.sendMsgToClients(msgtoClient);
            }
        }
        // The obj set by obtain is replaced on the next line, so clients receive the host info to
        // connect to.
        msgtoClient = Message.obtain(null, 302, SSDevCtl.m_targetDevice);
        //Reply the connection
        msgtoClient.obj = m_ConManager.getHostInfoToConnect();
        m_ConManager.sendMsgToClients(msgtoClient);
        // Cleared on every exit, so a later job's wait loops do not see a stale flag from this
        // one.
        m_bWaitToEndJob =false;
        bScanErrActivityShow = false;
    }


	/**
	 * Finishes a scan once receiving is over. m_bHopperEmptyNoErr stays true unless a listed model
	 * ends with no PDF page created.
	 */
	private void scanEnd() {
		m_bHopperEmptyNoErr = true;
		CarrySettingControl carrySettingControl =CarrySettingControl.getInstance(m_ConManager);
		FileManager fileManager = FileManager.getInstance(m_ConManager);
		if( m_scanSettings.getScanFileType() == 2 ) {// PDF file
			// For product names containing ix500, ix1300, ix1500 or ix1600, the PDF is closed only
			// if a page was added. Otherwise only message 305 is sent. Every other model always
			// closes the PDF.
			if((m_targetDevice!=null)&&(m_targetDevice.getProductName()!=null)&&
					( (m_targetDevice.getProductName()).contains("ix500") || 
						(m_targetDevice.getProductName()).contains(("ix1300"))||
						(m_targetDevice.getProductName()).contains(("ix1500"))||
						(m_targetDevice.getProductName()).contains(("ix1600"))) 
					) {
				if( !b_pdfCreated) {  // PDF not created yet, close reading activity
						m_bHopperEmptyNoErr = false;
						Message msg = Message.obtain(null, 305);
						m_ConManager.sendMsgToClients(msg);
				}
				else{
					closePDFandAddDB();
				}
			}
			else{
				closePDFandAddDB();
			}
		}
		if( m_scanSettings.getScanFileType() != 2 ){
			if(!carrySettingControl.isExternalAppCall()){
				MyLog.addLog("SSDevCtl", "Receive over : not PDF mode , send msg to close reading activity", false);
				Message msg = Message.obtain(null, 305);
				m_ConManager.sendMsgToClients(msg);
				// When "scan_file_pose_back" is 5 (also its default), the first-file time is reset
				// to 0. The value is read through m_ConManager and written through curContext.
				if(m_ConManager.getSharedPreferences("scanner_setting", 0).getInt("scan_file_pose_back", 5) == 5){
					SharedPreferences.Editor pefEditor =ServiceBindActivity.curContext.getSharedPreferences(
							"scanner_setting", 0).edit();
					pefEditor.putLong("add_first_file_in_folder_time", 0);
					pefEditor.commit();	
					MyLog.addLog("SSDevCtl", "Receive over : not PDF mode , set time to 0", false);
				}			
			} else {
				MyLog.addLog("SSDevCtl", "Receive over : not PDF mode , external app called ,"
						+ "send msg to move file", false);
				// A send failure is logged and swallowed, so the cloud step and the
				// m_bErrCannotRead reset below still run.
				try {
					Message msg = Message.obtain(null, 402);
					msg.obj = fileManager.getScanFileList(m_ConManager);
					m_ConManager.sendMsgToClients(msg);
				} catch (Throwable e) {
					MyLog.e("SSDevCtl", "Receive over : not PDF mode , external app called ,"
							+ " failed to send msg from the service", e);
					e.printStackTrace();
				}
			}	
			
			//if sync is required, (only applicable for the default path)
			CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
			// Upload needs a sync target other than "Do not sync" and auto upload after scan.
			// addJpgFilesToSync also checks the save path.
			if (cloudPreferenceInfo != null &&
					!cloudPreferenceInfo.getCloudType().equals("Do not sync") &&
					CloudPreferenceInfo.getInstance().getAutoUploadAfterScan()) {
				//add to Sync list
				addJpgFilesToSync(fileManager);
			}
		}	
		// Cleared on every path so the next scan does not start with a stale read error.
		m_bErrCannotRead = false;
	} 
	
	/**
	 * Queues the just-scanned JPEG files for cloud upload. It does nothing unless files are saved
	 * to the default path.
	 */
	public static void addJpgFilesToSync(FileManager fileManager) {
		if (!ScanSnapSettings.getInstance().isFileSavePathIsDefault()) {
			// not applicable for non default
			return;
		}
		// add the scanned files to the sync list
		ArrayList<String> scannedFiles = fileManager.getScanFileList(m_ConManager);
		CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(m_ConManager);
		try {
			// sleep a while before reading the file lists
			Thread.sleep(100);
		} catch (Exception e) {
		}
		// The shared FileManager lists are read and changed only while this lock is held.
		synchronized (FileManager.m_syncObj4addFile4S2500) {
			BaseFileInfo parent;
			int j = 0;
			// j is always 0, so only the first trace entry is used. The chosen list must not be
			// empty, or get(0) throws.
			if(!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) && FileManager.mTraceList.size() >1){
			    parent = (FileManager.mTraceList.get(j)).m_SubFileList.get(0);
			} else {
				 parent = FileManager.mTempFileList.get(0);
			}
			// File type 3 is a folder: its sub list is replaced by one JpgFileInfo per scanned
			// path, and its sync list gets a shallow copy of that list.
			if (parent.getFileType() == 3) {
				// folder: add the scanned files as its sub files
				ArrayList<BaseFileInfo> subFileList = new ArrayList<BaseFileInfo>();
				for ( String scannedFile : scannedFiles) {
					File file = new File(scannedFile);
					JpgFileInfo fileInfo = new JpgFileInfo();
					fileInfo.setDate(new Date(file.lastModified()));
					fileInfo.setSize(file.length());
					fileInfo.setStrFullPathName(scannedFile);
					fileInfo.setStrName(file.getName());
					// The cloud folder is the path up to the last "/": "/a/b/c.jpg" gives "/a/b".
					// A path with no "/" makes substring throw.
					fileInfo.setCloudFolderPath(scannedFile.substring(0, scannedFile.lastIndexOf("/")));
					fileInfo.setFileType(1);
					fileInfo.setFolderLevel(parent.getFolderLevel()+1);
					subFileList.add(fileInfo);
				}
				parent.m_SubFileList = subFileList;
				parent.m_syncList = (ArrayList<BaseFileInfo>)subFileList.clone();
				parent.setSyncAction(1);
				parent.setSyncStatus(1);
				cloudAPIManager.addFileInfo(parent, 1, 1);
			} else if (parent.getFileType() == 1) {
				if(!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) && FileManager.mTraceList.size() >1){
					ArrayList<BaseFileInfo> subFileList = new ArrayList<BaseFileInfo>();
					for (BaseFileInfo file : (FileManager.mTraceList.get(j)).m_SubFileList) {
						if (!scannedFiles.contains(file.getFullPathName())) {
							//stop at the first file that is not a scanned file
							break;
						}
						file.setSyncAction(1);
						file.setSyncStatus(1);
						subFileList.add(file);
					}
					for (int i = subFileList.size() - 1; i >= 0; i--) {
						// add in reverse order
						cloudAPIManager.addFileInfo(subFileList.get(i), 1, 1);
					}
				} else {
					ArrayList<BaseFileInfo> subFileList = new ArrayList<BaseFileInfo>();
					for (BaseFileInfo file : FileManager.mTempFileList) {
						if (!scannedFiles.contains(file.getFullPathName())) {
							//stop at the first file that is not a scanned file
							break;
						}
						file.setSyncAction(1);
						file.setSyncStatus(1);
						subFileList.add(file);
					}
					for (int i = subFileList.size() - 1; i >= 0; i--) {
						// add in reverse order
						cloudAPIManager.addFileInfo(subFileList.get(i), 1, 1);
					}	
				}
			}
		}
	}	
	
	/**
	 * Runs only for multi-feed statuses 4 and 7; any other status changes no file or counter. It
	 * still publishes the page count and always returns true.
	 */
	private boolean multiSave( int nstatus, ArrayList<String> strFiles) {
		MyLog.addLog( "SSDevCtl", "multiSave() Begin!", false);
		Log.e("debug", "multiSave() Begin!");
		ScanSnapSettings scanSettings = ScanSnapSettings.getInstance();
		FileManager fileManager = FileManager.getInstance(m_ConManager);
		boolean bDeleted = false;
		if( scanSettings.getScanFileType() == 0 ){// jpeg save
			if( (nstatus == 4) || (nstatus == 7)) {
				if( scanSettings.getMultiFileSave()){// setting multi feed save.
				}
				else{// setting multi feed don't save.
					MyLog.addLog( "SSDevCtl", "multiSave() JPEG mode : Delete multi feed page!", false);
					if( scanSettings.getFaceToRead() == 3) {// both faces
						for( int nCount=0; nCount<2;nCount++) {
							// The last entry of the receive list is checked. An empty entry is
							// only dropped from the list. Otherwise the saved file is deleted and
							// both m_nScanPageCount and m_nFileCount drop by one. The list must
							// have at least one entry, two when both faces are read.
							if( !fileManager.m_receiveFileList.get(fileManager.m_receiveFileList.size()-1).equals("")) {
								fileManager.deleteScanFile(m_ConManager, 5, false);
								m_nScanPageCount--;
								m_nFileCount--;
							} else {
								fileManager.m_receiveFileList.remove(fileManager.m_receiveFileList.get(fileManager.m_receiveFileList.size()-1));
							}
						}
							
					}
					else{
						if(!fileManager.m_receiveFileList.get(fileManager.m_receiveFileList.size()-1).equals("")){
					  	  fileManager.deleteScanFile(m_ConManager, 5, false);
					  	  m_nScanPageCount--;	
					  	  m_nFileCount--;
					  	  
						}
						else{
					  	  fileManager.m_receiveFileList.remove(fileManager.m_receiveFileList.get(fileManager.m_receiveFileList.size()-1));	
						}	
					}
				}
			}
		}	
		else if( scanSettings.getScanFileType() == 2 ) {// pdf save
			if( (nstatus == 4) || (nstatus == 7)) {
				// strFiles holds the front page path at index 0 and, when both faces are read, the
				// reverse page path at index 1.
				String filename = strFiles.get(0);
				if( filename != null) {
					File pdfFile = new File(filename);
					if( scanSettings.getMultiFileSave()){// setting multi feed save
						// A checkError of 0 or 1 counts as success. Any other value sets bDeleted,
						// which also makes the reverse page below get deleted, so the two sides
						// stay together.
						if( m_Creator.checkError() == 0 || m_Creator.checkError() == 1 ) {
							// success.
						}
						else{
							MyLog.addLog( "debug", "multiSave() PDF mode : Check error reverse page " + m_Creator.checkError(), false);
							bDeleted = true;
						}
								
						if( !bDeleted) {
							if( pdfFile.exists()){
								MyLog.addLog( "SSDevCtl", "CancelScan :, add front multi file to add jpg is:" + filename, false);
								m_Creator.addImage(filename);
							}
							else {
								try{
									if( pdfFile.exists()){
										pdfFile.delete();
										m_nScanPageCount--;
									}
								}
								catch (Exception e) {
									MyLog.addLog( "SSDevCtl", "front multi file : Failed to delete:" + filename, false);
								}
							}
						}
					}
					else{// setting multi feed don't save.
						MyLog.addLog( "debug", "multiSave() PDF mode : Check error reverse page " + m_Creator.checkError(), false);
						// multi feed, delete the file.
						try{
							if( pdfFile.exists()){
								pdfFile.delete();
								m_nScanPageCount--;
							}
						}
						catch (Exception e) {
							MyLog.addLog( "SSDevCtl", "front multi file : Failed to delete:" + filename, false);
						}
					}
				}
				if( scanSettings.getFaceToRead() == 3) {// both face read
						filename = strFiles.get(1);// reverse file path
						if( filename != null) {
							File pdfFile = new File(filename);
							// The front page was rejected, so its reverse page is deleted too,
							// even when multi feed save is on.
							if( bDeleted) {// but another page has multi feed , than delete this page
								try{
									if( pdfFile.exists()){
										pdfFile.delete();
										m_nScanPageCount--;
									}
								}
								catch (Exception e) {
									MyLog.addLog( "SSDevCtl", "reverse multi file : Failed to delete:" + filename, false);
								}
							}
							else{ 
								if( scanSettings.getMultiFileSave()){// setting multi feed save
									if( m_Creator.checkError() == 0 || m_Creator.checkError() == 1 ) {
										// success. not reverse.
									}
									else{
										MyLog.addLog( "SSDevCtl", "Check error reverse page " + m_Creator.checkError(), false);
										bDeleted = true;
									}
								
									if( !bDeleted) {
										if( pdfFile.exists()){
											MyLog.addLog( "SSDevCtl", "add reverse multi file to add jpg is:" + filename, false);
											m_Creator.addImage(filename);
										}
									}
								}
								else{
									// multi feed, delete the file.
									MyLog.addLog( "SSDevCtl", "reverse multi file to delete:" + filename, false);
									try{
										if( pdfFile.exists()){
											pdfFile.delete();
											m_nScanPageCount--;
										}
									}
									catch (Exception e) {
										MyLog.addLog( "SSDevCtl", "reverse multi file : Failed to delete:" + filename, false);
									}
								}
							}
						}
				}
			}
		}
		// Published on every path, so ConnectionManager sees the count after any deletions above.
		ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
		MyLog.addLog( "SSDevCtl", "multiSave() Over!", false);
		return true;
	}

	/**
	 * Stop scanning
	 * @param Result result of the cancel read command
	 * @return if success = true, failed = false.
	 */
	protected boolean sendCancelReadCmd( SSResult Result) {
		MyLog.addLog( "SSDevCtl", "sendCancelReadCmd: Begin", false);
		Result.clear();
		// Result is cleared first so no value from an earlier command is reported.
		boolean bRet = doCancelRead(Result,false);
		MyLog.addLog( "SSDevCtl", "sendCancelReadCmd : Over", false);
		return bRet;
	}
	/** Cancels the PDF being created and deletes its file. */
	protected void deletePDF() {
		if( m_Creator != null) {
			m_Creator.cancel();
		}
		Log.e("debug", " enforce cancel , Connection is disconnect !");
		if( null != pdfFile) {
			File nPDFFile = new File(pdfFile);
			nPDFFile.delete();
		}
		// The first-file time is reset only for a non-default save path.
		if(!ScanSnapSettings.getInstance().isFileSavePathIsDefault()){
			SharedPreferences.Editor pefEditor =ServiceBindActivity.curContext.getSharedPreferences(
					"scanner_setting", 0).edit();
			pefEditor.putLong("add_first_file_in_folder_time", 0);
			pefEditor.commit();	
		}
		initPDF();
	}
    /**
     * do End Scan job
     * @return true: succeed, false: failed
     */
    private boolean doEndScan() {
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doEndScan Begin", false);
    	try {
    		SSResult Result = new SSResult();
    		// DoEndJob gets true when continuous scan is off. Any exception is logged and turned
    		// into false.
    		if (DoEndJob(Result, !m_ConManager.isContinueScan()) == false) {
    			return false;
    		}
		} catch (Exception e) {
			Log.e("SSDevCtl", "Failed to endScan!", e);
			MyLog.e( "SSDevCtl", "doEndScan: Failed to endScan.", e);
			MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doEndScan Over  Err : Failed to endScan", false);
			return false;
		}
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doEndScan Over", false);
		return true;
    }
	/** Start Scanning */
	public synchronized boolean StartScan( ScanSnapSettings scanSettings, String strDir) {
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartScan Begin", false);
		// check the Settings
		if ( scanSettings == null ) {
			Log.e("SSDevCtl", "Scan settings is null.");
			MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartScan Over Err : settings is null", false);
			return false;
		}
		//check m_bScanning
		synchronized  (m_bScanProcessing) {
			if (m_bScanProcessing) {
				MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartScan Over Err : m_bScanning is true", false);
				return false;
			}
			m_bScanProcessing = true;
			m_bScanStopEnforce = false;
		}
		m_scanSettings = scanSettings;
		m_strDir = strDir;
		if( scanSettings.getScanFileType() == 0) {// JPEG File
			// JPEG writes straight into strDir plus a separator. Other types use a .temp
			// subfolder: "/x/scan" becomes "/x/scan/.temp/".
			m_strDir += java.io.File.separator;
		}
		else{
			m_strDir +=  java.io.File.separator + ".temp" + java.io.File.separator;
			initPDF();
		}
		if( !(new File(m_strDir)).exists())
			(new File(m_strDir)).mkdirs();
		// set JPEG folder
		if( m_scanSettings.isJPEGSaveTogether()) {
			int nScanFileType = m_scanSettings.getScanFileType();
			ScanSnapSettings newScanSettings =m_scanSettings;
			if( nScanFileType == 0) {
				m_strFolderPath = null;
				m_strFolderPath = FileManager.createFolderToSaveJpeg(m_strDir, newScanSettings,m_ConManager);
				m_ConManager.setFolderPath(m_strFolderPath);
				MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
						+ "; in JPEG save together mode, folder create over , is :" + m_strFolderPath, false);
			}
		}
		//run scan thread
		try {
			m_threadScan = new Thread(null, new Runnable(){
				public void run() {
					try {
						ScanPapers(false);
						// The flags are reset on both normal and thrown exit, so a later StartScan
						// is not refused as busy.
						synchronized (m_bScanProcessing) {
							m_bScanProcessing = false;
							m_bScanStopEnforce = false;
							ConnectionManager.scan_interrupt = false;
						}
					} catch ( Throwable e) {
						synchronized (m_bScanProcessing) {
							m_bScanProcessing = false;
							m_bScanStopEnforce = false;
							ConnectionManager.scan_interrupt = false;
						}
						Log.e("SSDevCtl", "Unknown error in scanning thread.", e);
						MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
								+ ";StartScan :Err : Unknown error in scanning thread.", false);
					}
				}
			}, "Scanning");
			m_threadScan.start();
		} catch (Throwable e) {
			// The flags were set above, so they are reset here when the thread cannot start.
			synchronized (m_bScanProcessing) {
				m_bScanProcessing = false;
				m_bScanStopEnforce = false;
				ConnectionManager.scan_interrupt = false;
			}
			Log.e("SSDevCtl", "Failed to start scanning thread.", e);
			MyLog.e("SSDevCtl", "StartScan: Failed to start scanning thread.", e);
			MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
					+ ";StartScan Over Err : Failed to start scanning thread.", false);
			return false;
		}
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartScan Over", false);
		return true;
	}
	/**
	 * recovery from err happened. 
	 * @param scanSettings
	 * @param strDir
	 * @return true if the recovery thread was started.
	 */
	protected boolean StartRecovery(  ScanSnapSettings scanSettings, String strDir) {
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery Begin", false);
		//run scan thread
		try {
			m_threadScan = new Thread(null, new Runnable(){
				public void run() {
					try {
						if (bMultiFeedDetected) {
							FileManager.getInstance(m_ConManager).removeNotExistPaperPath(m_ConManager);
						}
						if (!((m_targetDevice.getProductName()).contains("ix1500"))&&
							!((m_targetDevice.getProductName()).contains("ix1600"))){
							if (!doEndScan()) {
								return ;
							}
							MyLog.addLog( "SSDevCtl", "startRecovery--->after endScan jod : set to " + 
									(m_ConManager.isContinueScan()), false);
						}
						if ( scanSettings == null ) {
							Log.e("SSDevCtl", "Scan settings is null.");
							MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery Over  Err : setting is null", false);
							return ;
						}
						if( scanSettings.getScanFileType() == 2 ) {// PDF file
							m_Creator = PDFCreater.getInstance();
							// A PDF error stops recovery before the busy flag is set. -18 selects
							// the err_scan_PDF_2GB text; other errors use the inner error text.
							if( m_Creator.checkError() != 0 && m_Creator.checkError() != 1 ) {
								MyLog.addLog( "debug", "closePDFandAddDB Over : Err before close", false);
								String str;
								if (m_Creator.checkError() == -18 ) {
									str = m_ConManager.getString( R.string.err_scan_PDF_2GB);
								}
								else
								{
									str = m_ConManager.getString( R.string.err_scan_PDF_inner);
								}
								m_ConManager.doShowPDFErrorDialog(str, pdfFile, m_Creator); 
								return;
							}
						}
						//check m_bScanning
						synchronized  (m_bScanProcessing) {
							if (m_bScanProcessing) {
								MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery Over  Err : now is scanning", false);
								return ;
							}
							m_bScanProcessing = true;
							m_bScanStopEnforce = false;
						}
						m_scanSettings = scanSettings;
						m_strDir = strDir;
						if( scanSettings.getScanFileType() == 0) {
							// JPEG File
							m_strDir += java.io.File.separator + java.io.File.separator;
						}
						else {
							m_strDir += java.io.File.separator +  ".temp" + java.io.File.separator;
						}
						if( !(new File(m_strDir)).exists())
							(new File(m_strDir)).mkdirs();
						ScanPapers(true);
						synchronized (m_bScanProcessing) {
							m_bScanProcessing = false;
							m_bScanStopEnforce = false;
							ConnectionManager.scan_interrupt = false;
						}
					} catch ( Throwable e) {
						m_bScanProcessing = false;
						m_bScanStopEnforce = false;
						ConnectionManager.scan_interrupt = false;
						Log.e("SSDevCtl", "Unknown error in scanning thread.", e);
						MyLog.e("SSDevCtl", "StartRecovery: Unknown error in scanning thread.", e);
						MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery  Err : Unknown error in scanning thread.", false);
					}
				}
			}, "Scanning");
			m_threadScan.start();
		} catch (Throwable e) {
			synchronized (m_bScanProcessing) {
				m_bScanProcessing = false;
				m_bScanStopEnforce = false;
				ConnectionManager.scan_interrupt = false;
			}
			Log.e("SSDevCtl", "Failed to start scanning thread.", e);
			MyLog.e("SSDevCtl", "StartRecovery: Failed to start scanning thread.", e);
			MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery Over  Err : Failed to start scanning thread.", false);
			return false;
		}
		MyLog.addLog( "SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";StartRecovery Over", false);
		return true;
	}

    protected synchronized boolean cancelRead()
    {
        /**
         * [记录日志] 取消读取开始
         */
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() Begin ", false);

        // Only the first caller that finds the flag false sets it and goes on to stop the scan.
        // Any later call returns false at once until the flag is set back to false.
        synchronized (SSDevCtl.m_bScanStopEnforce)
        {
            /**
             * 已经强制停止了
             */
            if (SSDevCtl.m_bScanStopEnforce)
            {
                return false;
            }
            else
            {
                /**
                 * 需要强制停止
                 */
                SSDevCtl.m_bScanStopEnforce = true;
            }
        }

        // The scan thread is joined only when both the processing flag is set and a thread exists.
        // Either way the scan fields are reset afterwards.
        try
        {
            /**
             * 处理读取进程线程终了
             */
            if (m_bScanProcessing && null != m_threadScan)
            {
                //重置
                m_bEmergencyStopWait = false;
                //设置退出扫描状态
                if (!m_targetDevice.getProductName().contains("ix1500") && !m_targetDevice.getProductName().contains("ix1600")) {
                    stopGetHardwareStatusWait(false);
                } else {
                    stopGetHardwareStatusWait(true);
                }

                // This blocks until the scan thread ends. The method is synchronized, so this
                // object's monitor stays held while it waits.
                m_threadScan.join();
            }


            /**
             * 取消读取进程的资源中
             */
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;

            /**
             * [记录日志] 取消读取终了
             */
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() Over ", false);
            return true;
        }
        catch (InterruptedException e)
        {
            Log.e("SSDevCtl", "Failed to join scanning thread!", e);
            MyLog.e("SSDevCtl", "cancelRead: Failed to join scanning thread.", e);
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;

            /**
             * [记录日志] 取消读取失败
             */
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";cancelRead() OverErr :  Failed to join scanning thread", false);
            return false;
        }
    }

    /**
     * The status changes only while the hardware status timer exists. It becomes 2 only for ix1500
     * or ix1600 with isI true, and 3 otherwise. The target device is read only when the timer is
     * non-null.
     */
    public void stopGetHardwareStatusWait(boolean isI){

        MyLog.addLog("SSDevCtl", "stopGetHardwareStatusWait begin", false);
        if (null != m_getHardwareStatusTimer){
            if ((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && isI) {
                m_nScanStatus = 2;
            }
            else{
                m_nScanStatus = 3;
            }
        }
        MyLog.addLog("SSDevCtl", "stopGetHardwareStatusWait over", false);

    }

    /// <summary>
    /// 发送取消扫描命令，并等待读取线程终了
    /// </summary>
    /// <returns>成功：true，失败：false</returns>
    @Deprecated
            protected synchronized boolean cancelScan()
    {
        /**
         * 已经强制停止了
         */
        synchronized (SSDevCtl.m_bScanStopEnforce)
        {
            // This only checks the flag and never sets it. Setting it is left to cancelRead.
            if (SSDevCtl.m_bScanStopEnforce)
            {
                return false;
            }
        }

        // Send cancel command to the server.
        SSResult result = new SSResult();

        // The join is skipped when the cancel command fails, and the thread fields are left as
        // they were.
        if (!DoCancelScan(result))
        {
            return false;
        }

        try
        {
            /**
             * 中等待处理读取进程线程终了
             */
            if (m_bScanProcessing && null != m_threadScan)
            {
                m_threadScan.join();


            }

            /**
             * 取消读取进程的资源中
             */
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;
            return true;
        }
        catch (InterruptedException e)
        {
            Log.e("SSDevCtl", "Failed to join scanning thread!", e);
            MyLog.e("SSDevCtl", "cancelScan: Failed to join scanning thread!.", e);
            result.m_errMethodCall = (SSResult.enmCallErr.errJoinScanningThread);
            m_threadScan = null;
            m_bScanProcessing = false;
            ConnectionManager.scan_interrupt = false;
            return false;
        }
    }


    /**
     * The error codes tested are all distinct, so at most one branch applies. Null is returned for
     * any code not listed.
     */
    protected String getErrorDescription()
    {
        String strDescription = null;

        // These are the socket and packet I/O errors. All of them map to one "failed to
        // communicate" message.
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConWritePacket) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConReadPacket) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errConUnknownTarget) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errConUnknownTargetAddr) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIIllegalAnswerLength) == 0//Answer message length is different
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConCreateSocket) == 0//Socket creation error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConSetSocketOption) == 0//Socket option setting error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConGetInputStream) == 0//InputStream get error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAIConGetOutputStream) == 0//OutputStream get error
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockTimeOut) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockIOException) == 0
                || m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errAISockClose) == 0
                )
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scanner_communication);   //Failed to communicate with the ScanSnap
        }
        if (m_result.m_errMethodCall == SSResult.enmCallErr.errOccupiedByTool
                || m_result.m_errMethodCall == SSResult.enmCallErr.errOccupied)
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scansnap_sending);
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerPSWIncorrect) == 0)//Password is incorrect
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_password_NG);  //The password is incorrect
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errLocalInfoUnknown) == 0)//Error to get local device information
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_other);
        }
        if (m_result.m_errMethodCall.compareTo(SSResult.enmCallErr.errBusy) == 0)//Scanner Is Busy
        {
            strDescription = m_ConManager.getString(R.string.connection_failure_scansnap_is_busy);
        }

        return strDescription;
    }


    /**
     * The status becomes 1 even for a null password. A copy is stored, so later changes to the
     * caller's array do not affect it.
     */
    protected void setPassword(byte[] bytePassword)
    {
        m_nStatusPasswordInput = 1;
        if (null == bytePassword)
            m_bytePassword = null;
        else
            m_bytePassword = bytePassword.clone();
    }

    protected void setCancelInputPassword()
    {
        // A 200 ms pause comes first only when a password was entered. An interrupt during the
        // pause is printed and ignored.
        if (m_nStatusPasswordInput == 1)
        {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        m_nStatusPasswordInput = 2;
        m_bytePassword = null;
    }

    protected void setStartInputPassword()
    {
        m_nStatusPasswordInput = 255;
    }

    /**
     * Nothing is scheduled while battery save notification or shutdown is pending, or when a timer
     * is already running. Repeated calls start at most one timer.
     */
    public void startAutoDisconnectTimer() {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Begin", false);

        if (m_bBatterySaveAdvanceNotitify || TrigShutdown)
        {
            MyLog.addLog("SSDevCtl",
                    "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over : m_bBatterySaveAdvanceNotitify is true",
                    false);
            return;
        }
        if (m_bAutoDisconnectStarted) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over : m_bAutoDisconnectStarted is true", false);
            return;
        }
        m_timerDisconnect = new Timer("DisconnectTimer");
        // Disconnect after 15 minutes, repeating every 15 minutes
        m_timerDisconnect.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer thread dies on an uncaught exception, which would cancel every later
                // run. Catching Throwable keeps the 15-minute cycle alive.
                try {
                    // While the setting wizard is in front, the run does nothing and the next
                    // period is awaited.
                    if (ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) {
                        return;
                    }
                    m_ConManager.doDismissConnectCompleteDlg();
                    // Shutdown is checked again here because it may have started after the timer
                    // was scheduled.
                    if(!TrigShutdown){
                        disConnectDevice(1);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        }, 900000L, 900000L);
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startAutoDisconnectTimer Over", false);
        m_bAutoDisconnectStarted = true;
    }
	
	/**
	 * The disconnect runs on a new thread, so the caller does not block. Any Throwable is logged
	 * instead of propagating.
	 */
	public void doDisConnectDevice(final int nDisConnectMode) {
		Thread t = new Thread(){
			@Override
			public void run() {
				try
				{
					MyLog.addLog("SSDevCtl", "doDisConnectDevice : " + nDisConnectMode, false);
					disConnectDevice(nDisConnectMode);
				}catch (Throwable e){
					e.printStackTrace();
					MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
				}
			}
		};
		t.start();
	}

    private void disConnectDevice(int nDisConnectMode)
    {
        MyLog.addLog("SSDevCtl", "disConnectDevice : mode is "+nDisConnectMode, false);
        // Zero or negative modes are ignored, and no progress dialog is shown for them.
        if( nDisConnectMode <= 0)
            return;
        WaitProgressManager.getInstance().setShouldShowFlag(true);
        WaitProgressManager.getInstance().showInThread(ServiceBindActivity.curContext);
        // The target is captured before any clearHostToConnect call below, so messages 209 and 413
        // still carry it.
        HostInfo hifTarget = m_ConManager.getHostInfoToConnect();
        boolean isAlertHandled = false;
        // For these modes the alert is reported to StopConnectDevice as already handled.
        if(nDisConnectMode == 3
                || nDisConnectMode == 2
                || nDisConnectMode == 5
                || nDisConnectMode == 6
                || nDisConnectMode == 7
				|| nDisConnectMode == 9) {
            isAlertHandled = true;
        }
        boolean rst = false;
        // The battery error flag is read before stopping, so the value from the scan decides
        // whether message 413 is sent.
        boolean isScanStoppedByUserManually = m_bFoundBtrErrInScan;
        // The stop runs under this object's monitor, so it cannot overlap cancelRead or
        // cancelScan. The status becomes SHUTDOWN even when the stop fails.
        synchronized (this) {
            if (nDisConnectMode == 6) {
                stopFirmUpdate();
            }

            rst = StopConnectDevice(1,isAlertHandled);
            setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN);
        }

        // The follow-up for each mode happens only when the stop succeeded. Mode 5, and modes
        // without a branch, do nothing more.
        if (rst)
        {
            // Mode 1 keeps the host to connect. Every other handled mode clears it.
            if (nDisConnectMode == 1)
            {
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Begin", false);
                m_ConManager.doDisconnectAlert(m_ConManager.getHostInfoToConnect());
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Over", false);
            }
            else if (nDisConnectMode == 8) {
                m_ConManager.clearHostToConnect();
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Begin", false);
                android.os.Message msg = android.os.Message.obtain(null, 209);
                msg.obj = hifTarget;
                m_ConManager.sendMsgToClients(msg);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doDisConnectDevice : doDisconnectAlert Over", false);
            } else if (nDisConnectMode == 2) {
                m_ConManager.clearHostToConnect();
                if (!isScanStoppedByUserManually) {
                    Message msg = Message.obtain(null, 413);
                    msg.obj = hifTarget;
                    m_ConManager.sendMsgToClients(msg);
                }
            }
            else if (nDisConnectMode == 3)
            {
                m_bBatterySaveAdvanceNotitify = false;
                m_ConManager.clearHostToConnect();
                String strMsg = m_ConManager.getString(R.string.msg_battery_save_mode_disconnect);
                m_ConManager.doShowServiceDialog(strMsg);
            }
            else if (nDisConnectMode == 6)
            {
                m_ConManager.clearHostToConnect();
                String strMsg = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);
                m_ConManager.doShowUpdateErrDlg(strMsg, 1);
            }
            // ix100 battery error
            else if (nDisConnectMode == 7) {
                MyLog.addLog("SSDevCtl", "disConnectDevice -- > DISCONNECT_MODE_IX100_BATTERY_ERR", false);
                m_ConManager.clearHostToConnect();
            }
            // ix1300 setup
            else if(nDisConnectMode == 9) {
                MyLog.addLog("SSDevCtl", "disConnectDevice -- > DISCONNECT_MODE_IX1300_SETUP", false);
                m_ConManager.clearHostToConnect();
            }
        }
        WaitProgressManager.getInstance().dismiss();

    }

    //Stop auto disconnect timer
    public void stopAutoDisconnectTimer()
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";stopAutoDisconnectTimer Begin", false);

        // This returns early without the "Over" log when no timer was started.
        if (!m_bAutoDisconnectStarted) {
            return;
        }

        if (null != m_timerDisconnect) {
            // The cancelled task is purged and the field nulled, so startAutoDisconnectTimer can
            // create a fresh timer.
            m_timerDisconnect.cancel();
            m_timerDisconnect.purge();
            m_timerDisconnect = null;
        }

        m_bAutoDisconnectStarted = false;
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";stopAutoDisconnectTimer Over", false);
    }

    // Builds a 6-byte identifier from the first 12 hex digits of ANDROID_ID

    private static byte[] getMACAddressBytes(Context context) {
        // The result is cached in a static field after the first call. For example, an ANDROID_ID
        // starting "0a1b2c3d4e5f" gives bytes 0x0A 0x1B 0x2C 0x3D 0x4E 0x5F.
        if (null == m_byteMACAddress) {
            String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                m_byteMACAddress = new byte[6];
                m_byteMACAddress[0] = (byte) Integer.parseInt(value.substring(0, 2), 16);
                m_byteMACAddress[1] = (byte) Integer.parseInt(value.substring(2, 4), 16);
                m_byteMACAddress[2] = (byte) Integer.parseInt(value.substring(4, 6), 16);
                m_byteMACAddress[3] = (byte) Integer.parseInt(value.substring(6, 8), 16);
                m_byteMACAddress[4] = (byte) Integer.parseInt(value.substring(8, 10), 16);
                m_byteMACAddress[5] = (byte) Integer.parseInt(value.substring(10, 12), 16);
            } catch (Throwable ex) {
                // 记录日志信息
                Log.e("SSDevCtl", "Failed to get local mac address bytes.", ex);
                MyLog.e("SSDevCtl", "Failed to get local mac address bytes.", ex);
                // 返回空值
                ex.printStackTrace();

                // This call returns null when the ID is null, shorter than 12 characters or not
                // hex.
                return null;
            }
        }
        return m_byteMACAddress;
    }

    public void stopConnectLoop() {
        m_bConnectLoop = false;
    }

    public void closeInterruptPdf() {

        // Only file type 2 closes a PDF and clears the stored page paths.
        if(m_scanSettings.getScanFileType() == 2)
        {
            closePDFandAddDB();
            if(strImagePageFront != null)
            {
                strImagePageFront = null;
            }

            if(strImagePageReverse != null)
            {
                strImagePageReverse = null;
            }
        }
    }

    public void savePDFForInterrupt() {
        // When the PDF is kept, a one-sided scan always closes it. Otherwise it is closed only if
        // b_pdfCreated is set.
        if(!m_ConManager.b_deletePDF)
        {
            if(m_scanSettings.getFaceToRead() == 1)
            {
                closeInterruptPdf();
            }
            else
            {
                if(b_pdfCreated)
                {
                    closeInterruptPdf();
                }
            }
        }
        else
        {
            // When the PDF is to be deleted, the file is removed if present and the PDF state is
            // reset.
            if(pdfFile != null){
                File temp = new File(pdfFile);
                if(temp.exists())
                {
                    temp.delete();
                }
                pdfFile = null;
                b_pdfCreated = false;
            }
        }
    }

    private void closePDFandAddDB()
    {
        MyLog.addLog("SSDevCtl", "closePDFandAddDB begin", false);
        Bundle b = new Bundle();
        b.putString("scan_paper_pro",m_ConManager.getResources().getString(R.string.save_PDF));
        b.putBoolean("pdf_save", true);
        b.putBoolean("pdf_created", b_pdfCreated);
        b.putString("pdf_path", pdfFile);
        // Message 304 carries the save label, the created flag and the path in a Bundle.
        Message msg = Message.obtain(null, 304);
        msg.setData(b);
        m_ConManager.sendMsgToClients(msg);
        MyLog.addLog("SSDevCtl", "closePDFandAddDB over", false);
    }

    /**
     * strSize is a file path. Its last two segments are dropped and empty segments skipped. For
     * example, "/storage/emulated/0/Scan/a.jpg" gives "/storage/emulated/0".
     */
    private long readFreeSpace(String strSize) {
        long nAvaliableSpace = 0;
        String strOutSDPath = "";
        String[] strTemp = strSize.split(File.separator);
        long szBlockSizeSD;
        long szFreeSpaceSD;
        for (int i = 0; i < strTemp.length - 2; i++) {
            if (!strTemp[i].equals("")) {
                strOutSDPath = strOutSDPath + File.separator + strTemp[i];
            }
        }

        //SD判断卡是否存在。
        String externalStorageState = Environment.getExternalStorageState();
        // With mounted external storage the root save path is measured instead, and the path built
        // from strSize is not used.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            File pathSD = new File(PreferenceManager.getRootSavePath());
            StatFs statFs = new StatFs(pathSD.getPath());
            szBlockSizeSD = statFs.getBlockSize();
            szFreeSpaceSD = statFs.getAvailableBlocks();
        } else {
            StatFs statFs = new StatFs(strOutSDPath);
            szBlockSizeSD = statFs.getBlockSize();
            szFreeSpaceSD = statFs.getAvailableBlocks();
        }

        // The result is in KB with 2048 KB held back. For example, 4096-byte blocks × 1000 free
        // give 4000 − 2048 = 1952. The size and block count are multiplied as long values, and the
        // result can go negative.
        nAvaliableSpace = (szBlockSizeSD * szFreeSpaceSD) / 1024 - 2048;//预留2M
        return nAvaliableSpace;
    }

    public boolean doSetBatterySaveMode(SSResult result)
    {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSetBatterySaveMode(SSResult result) : Begin", false);

        // The result is cleared first so only errors from this call are reported. The interface is
        // closed only if it was opened, and false is returned when the connect fails.
        result.clear();

                boolean bRet = false;

                if(doConnectScannerIF(result))
                {
                    bRet = setBatterySaveMode(result);
                    doCloseScannerIF();
                }

                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSetBatterySaveMode(SSResult result) : Over", false);
                return bRet;

    }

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

	public boolean isNeedUpdate() {
		MyLog.addLog("SSDevCtl", "isNeedUpdate begin " + m_targetDevice, false);
		if (m_targetDevice == null) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate over ", false);
			return false;
		}

		// A null product name does not end the check here; only names that contain neither "ix100"
		// nor "ix1300" skip it.
		if (null != m_targetDevice.getProductName()
				&& !m_targetDevice.getProductName().contains("ix100")
				&& !m_targetDevice.getProductName().contains("ix1300")) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate over ", false);
			return false;
		}
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		WaitProgressManager.getInstance().showInThread(
				ServiceBindActivity.curContext);

		boolean bForceCheck = false;
		SSResult res = new SSResult();
		try {

			int nRet = compareVersion(null, res);
			// A result of 1 means the app's firmware is newer than the scanner's; any other value,
			// including a failure, means no update.
			if (1 != nRet) {

				MyLog.addLog("SSDevCtl",
						"isNeedUpdate over : SSCA Firm Version <= Scanner Firm Version",
						false);
				bForceCheck = false;
			} else {
				bForceCheck = true;
			}

			if (bForceCheck) {
				if (isTodayChecked()) {

					MyLog.addLog("SSDevCtl",
							"isNeedUpdate over : SSCA Firm Version was checked today!",
							false);
					bForceCheck = false;
				}
			}
		} catch (Throwable e) {
			MyLog.addLog("SSDevCtl", "isNeedUpdate() : Catch Exception " + e, false);
			bForceCheck = false;
		}

		MyLog.addLog("SSDevCtl", "isNeedUpdate over " + bForceCheck, false);
		WaitProgressManager.getInstance().dismiss();
		return bForceCheck;
	}

	/**
	 * Returns true when the check was already done today, or when today's check could not be
	 * recorded.
	 */
	private boolean isTodayChecked() {
		MyLog.addLog("SSDevCtl", "isTodayChecked begin", false);
		boolean bUpdated = false;

		String strMacAddress = m_targetDevice.getMacAddress();
		String strCurrentTime = HostManager.getCurrentTime();
		MyLog.addLog("SSDevCtl", "isTodayChecked : strCurrentTime is "
				+ strCurrentTime, false);
		if (strCurrentTime != null) {
			bUpdated = m_hostManager.isExsitTodayUpdateTime(strCurrentTime);
			MyLog
					.addLog("SSDevCtl", "isTodayChecked : DB Time is " + strCurrentTime,
							false);
		}

		// When the device has not been checked today, today's time is stored, so a second call on
		// the same day returns true.
		if (false == bUpdated) {

			MyLog.addLog("SSDevCtl", "isTodayChecked : "
					+ "Begin to update time to DB", false);
			// If writing the time to the DB fails, the device is reported as already checked
			// today, so no update is offered.
			if (false == m_hostManager.setFirmUpdateTimeToDB(strMacAddress,
					strCurrentTime)) {
				MyLog.addLog("SSDevCtl", "isTodayChecked : "
						+ "Update time to DB Err ", false);
				bUpdated = true;
			}
		}
		MyLog.addLog("SSDevCtl", "isTodayChecked over " + bUpdated, false);
		return bUpdated;
	}

	public void stopFirmUpdate() {
		try {
			// There is nothing to stop when no thread exists and no update is flagged as running.
			if (m_threadFirmUpdate == null && !m_bFirmUpdateProcessing) {
				return;
			}

			// This wakes one thread waiting on the start object before the processing flag is
			// cleared.
			synchronized (m_firmUpdateStartWaitObj) {
				m_firmUpdateStartWaitObj.notify();
			}

			m_bFirmUpdateProcessing = false;
			// The application interface is closed only while the update is in the SENDING status.
			if (m_ConManager.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING) {
				doCloseAppIF();
			}

			if (m_threadFirmUpdate != null) {
				// This waits for the worker thread to end. Any exception, including an interrupt,
				// ends the stop silently.
				m_threadFirmUpdate.join();
				m_threadFirmUpdate = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only one update thread may run. The flag is set before the thread starts, so a second call
	 * returns false until the worker clears it.
	 */
	public synchronized boolean StartFirmUpdate() {
		MyLog.addLog("SSDevCtl", "StartFirmUpdate begin", false);

		synchronized (m_bFirmUpdateProcessing) {
			if (m_bFirmUpdateProcessing) {
				MyLog
						.addLog("SSDevCtl", "Current Thread id :"
								+ Thread.currentThread().getId()
								+ ";StartScan Over Err : m_bScanning is true",
								false);
				return false;
			}

			m_bFirmUpdateProcessing = true;
		}

		try {
			m_threadFirmUpdate = new Thread(null, new Runnable() {

				@Override
				public void run() {
					try {

						MyLog.addLog("SSDevCtl", "firmUpdate() begin", false);

						try {

							// The update does not begin while the setting wizard is the current
							// screen and no MainActivity instance exists. This is polled every 200
							// ms.
							while ((ServiceBindActivity.curContext instanceof SettingWizardActivity)
									&& !ActivityTask.getInstance()
											.isExitClassInstance(
													MainActivity.class)) {
								MyLog
										.addLog(
												"SSDevCtl",
												"firmUpdate() begin -> Check Guidance -> Main not Show!!! -> Wait!",
												false);

								Thread.sleep(200L);
							}
						} catch (Throwable e) {
							MyLog
									.addLog(
											"SSDevCtl",
											"firmUpdate() begin -> Check Guidance -> Catch Exception "
													+ e, false);
						}
						firmUpdate();

						MyLog.addLog("SSDevCtl", "firmUpdate() over", false);
						// The flag is cleared on both normal and abnormal exit, so StartFirmUpdate
						// can be called again.
						synchronized (m_bFirmUpdateProcessing) {
							m_bFirmUpdateProcessing = false;
						}
					} catch (Throwable e) {
						synchronized (m_bFirmUpdateProcessing) {
							m_bFirmUpdateProcessing = false;
						}
						Log.e("SSDevCtl", "Unknown error in update thread.", e);
						MyLog
								.addLog("SSDevCtl", "Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";StartFirmUpdate :"
										+ "Err : Unknown error in updating thread.",
										false);
					}
				}
			}, "Updating");
			m_threadFirmUpdate.start();

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";StartFirmUpdate Over",
					false);
		} catch (Exception e) {

			return false;
		}

		return true;
	}

	public boolean isProcessingFirmUpdateCMD() {
		return m_isProcessFirmUpdateCMD;
	}

	public void setProcessingFirmUpdateCMD(boolean isSending) {
		MyLog.addLog("SSDevCtl", "setProcessingFirmUpdateCMD -> " + isSending, false);
		m_isProcessFirmUpdateCMD = isSending;
	}

	/**
	 * Sends the Get Scanner Info command, reads and checks the 40-byte answer header, then parses
	 * the data that follows into scannerInfo. Returns false and sets result on any failure.
	 */
	private boolean getScannerInfo(int infoType, SSScannerInfo scannerInfo,
			SSResult result) {

		boolean bResult = false;

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";getScannerInfo() : Begin",
				false);
		result.clear();

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog
					.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : target device disappear",
							false);
			return false;
		}

		int bufLen = 0;

		// Command header: system code at 0, sub code at 2, answer length at 7
		byte[] sendBytes = new byte[10];

		sendBytes[0] = (byte) 0xE7;
		sendBytes[2] = (byte) infoType;

		if (0 == infoType) {

			sendBytes[7] = 64;
		} else {

			sendBytes[7] = 12;
		}

		// Only infoType 1 expects 12 bytes. Every other type expects 64, and
		// parseGetScannerInfoReadData uses the same rule.
		bufLen = (infoType == 1) ? 12 : 64;

		byte[] returnBuf1 = new byte[40];

		byte[] sendBytesInner =
				prepareScannerCmdRequest(sendBytes, bufLen, null, false);
		if (sendBytesInner == null) {

			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog
					.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : "
							+ "packetToSend is null", false);
			return false;
		}

		// The command write and the reads of its answer happen under one lock on the socket, so
		// other users of the socket cannot interleave bytes between them.
		synchronized (m_ScannerIFSocket) {

			skipGarbageData(m_ScannerIFInput);

			try {

				this.writeData(m_ScannerIFOutput, sendBytesInner, 0, 0);

			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to send the get scanner info command.",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to send the get scanner info command.",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ "Failed to send the get scanner info command.(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}

			try {

				int readLen =
						recvData(m_ScannerIFSocket, m_ScannerIFInput,
								returnBuf1, 120000, 0);
				// The first read must return the full 40-byte header. Any remaining data is read
				// in parseScannerGetScannerInfoCommandAnswer.
				if (readLen < 40) {

					Log
							.w("SSDevCtl",
									"getScannerInfo: Answer Packet Length is not enough. ");
					result.m_errMethodCall =
							SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";getScannerInfo() : OverErr : "
							+ "Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the get scanner info command answer.(SocketTimeoutException)",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to read the get scanner info command answer.(SocketTimeoutException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr : "
						+ "Failed to read the get scanner info "
						+ "command answer.(SocketTimeoutException,"
						+ e.getMessage() + ")", false);

				return bResult;
			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the get scanner info command answer.(IOException)",
								e);

				MyLog
						.e("SSDevCtl",
								"getScannerInfo: Failed to read the get scanner info command answer.(IOException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr : "
						+ "Failed to read the get scanner info "
						+ "command answer.(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}

			// The hex dump is only for the log. A failure while building it does not affect the
			// result.
			try {
				String strTmp = "";
				for (int index = 0; index < 40; index++) {
					strTmp = strTmp + String.format("0x%02X ", returnBuf1[index]);
				}

				MyLog.addLog("Service", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo-Response packet:" + strTmp, false);
			} catch (Exception exResponse) {
				// There is no need to throw it to the up level
			}

			if (!parseScannerGetScannerInfoCommandAnswer(returnBuf1, result)) {

				Log.w("SSDevCtl", "getScannerInfo: Status field of answer is "
						+ result.m_nStatus);

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ " Status field of answer is " + result.m_nStatus,
						false);
				return bResult;
			} else if (result.m_nScanStatus != 0) {
				Log.w("SSDevCtl", "getScannerInfo: Scanner Status field of answer is "
						+ result.m_nScanStatus);

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";getScannerInfo() : OverErr :"
						+ " Scanner Status field of answer is "
						+ result.m_nScanStatus, false);
				return bResult;
			}

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";getScannerInfo() : Over", false);

			// m_readBytes was filled, or set to null, by the answer parse just above.
			bResult =
					parseGetScannerInfoReadData(m_readBytes, infoType,
							scannerInfo, result);
		}

		return bResult;

	}

	/**
	 * Checks the answer header and reads its data tail into m_readBytes. Returns true only when
	 * the status field is zero.
	 */
	private boolean parseScannerGetScannerInfoCommandAnswer(
			byte[] readBytes, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseScannerGetScannerInfoCommandAnswer Begin", false);

		boolean bResult = false;
		result.clear();

		if (readBytes == null) {

			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;

			return bResult;
		}

		ByteBuffer buffer = ByteBuffer.wrap(readBytes);
		buffer.order(ByteOrder.BIG_ENDIAN);
		int iDataLen = buffer.getInt();

		// The data after the header is 12 or 64 bytes, as requested in getScannerInfo
		if (iDataLen < 40 || iDataLen > 40 + 64) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseScannerGetScannerInfoCommandAnswer "
					+ "Over  Err : data length incorrect", false);

			return bResult;
		}

		int iKey = buffer.getInt();

		if (SSDef.KEY_CODE != iKey) {

			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;

			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseScannerGetScannerInfoCommandAnswer "
					+ "Over  Err : key field incorrect", false);

			return bResult;
		}

		// The header is four 4-byte big-endian ints plus 24 skipped bytes, exactly the 40 bytes
		// that getScannerInfo reads before calling this.
		result.m_nStatus = buffer.getInt();
		result.m_nScanStatus = buffer.getInt();

		byte[] dummy = new byte[24];
		buffer.get(dummy);

		// The rest of the answer beyond the 40-byte header follows on the socket
		iDataLen -= 40;

		if (iDataLen > 0) {
			try {
				// This second read runs while the caller still holds the socket lock, so the
				// header and its tail come from the same answer.
				m_readBytes = new byte[iDataLen];
				int readLen =
						recvData(m_ScannerIFSocket, m_ScannerIFInput,
								m_readBytes, 120000, 0);
				if (readLen < iDataLen) {

					Log
							.w("SSDevCtl",
									"parseScannerGetScannerInfoCommandAnswer: Answer Packet Length is not enough. ");
					result.m_errMethodCall =
							SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";parseScannerGetScannerInfoCommandAnswer "
							+ "Over  Err :" + "Answer Packet Length is not enough.", false);
					return bResult;
				}
			} catch (SocketTimeoutException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the Get Scanner Info command answer.(SocketTimeoutException)",
								e);

				MyLog
						.e("SSDevCtl",
								"parseScannerGetScannerInfoCommandAnswer: Failed to "
										+ "read the Get Scanner Info command answer.(SocketTimeoutException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";parseScannerGetScannerInfoCommandAnswer "
						+ "Over  Err : " + "Failed to read the Get Scanner Info "
						+ "command answer(SocketTimeoutException,"
						+ e.getMessage() + ")", false);

				return bResult;
			} catch (IOException e) {

				Log
						.w("SSDevCtl",
								"Failed to read the Get Scanner Info command answer.(IOException)",
								e);

				MyLog
						.e("SSDevCtl",
								"parseScannerGetScannerInfoCommandAnswer: Failed to "
										+ "read the Get Scanner Info command answer.(IOException)",
								e);

				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;

				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";parseScannerGetScannerInfoCommandAnswer "
						+ "Over  Err : Failed to read the Get "
						+ "Scanner Info command answer(IOException,"
						+ e.getMessage() + ")", false);

				StackTraceElement[] stack = e.getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stack[i].toString(),
							false);
				}

				return bResult;
			}
		} else {
			m_readBytes = null;
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseScannerInquiryCommandAnswer Over", false);

		bResult =
				(result.m_nStatus == 0) ? true
						: false;

		return bResult;
	}

	/**
	 * Copies the firmware version fields (infoType 0) or the serial number fields (infoType 1)
	 * from dataBuff into scannerInfo.
	 */
	private boolean parseGetScannerInfoReadData(byte[] dataBuff, int infoType,
			SSScannerInfo scannerInfo, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseGetScannerInfoReadData : Begin", false);
		result.clear();
		int nLenNeed = 0;

		nLenNeed =
				(infoType == 1) ? 12
						: 64;

		// The length must match exactly: 12 bytes for infoType 1, 64 bytes otherwise. A shorter or
		// longer tail is rejected rather than partly parsed.
		if ((dataBuff == null) || (dataBuff.length != nLenNeed)
				|| (scannerInfo == null)) {

			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseGetScannerInfoReadData "
					+ "Over  Err : Failed to check param", false);
			return false;
		}

		if (m_targetDevice == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";parseGetScannerInfoReadData "
					+ "Over  Err : target device disparear", false);
			return false;
		}

		ByteBuffer buffer = ByteBuffer.wrap(dataBuff);
		buffer.order(ByteOrder.BIG_ENDIAN);

		if (infoType == 0) {

			// Each bulk get fills its whole target array in order, so the combined array sizes
			// must not exceed the 64 bytes checked above.
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFACF_MainVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nMDC_MainVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nIMP_PostVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nIMP_PreVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nPUC_Ver);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nReserved);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFBoot_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nSCFMain_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nACFBoot_SubVer);
			buffer.get(scannerInfo.m_ScannerFirmVerInfo.nACFLinux_SubVer);
			buffer
					.get(scannerInfo.m_ScannerFirmVerInfo
							.nACFRootFileSys_SubVer);
		} else {

			// The twelve single-byte reads use up all 12 bytes of the serial number answer.
			scannerInfo.m_ScannerNumberInfo.nSerialNo_HH = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_HL = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_LH = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nSerialNo_LL = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nRegionCode = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nCustomerCode = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_H = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_M = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nPlateInfo_L = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReservedInfo = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReserved_1 = buffer.get();
			scannerInfo.m_ScannerNumberInfo.nReserved_2 = buffer.get();
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";parseGetScannerInfoReadData : Over", false);
		return true;
	}
	
	/* 
	 * Firm update START 
	 */
	private void firmUpdate() {
		MyLog.addLog("SSDevCtl", "firmUpdate() begin", false); 
		// The command-processing flag is cleared at the start so that no earlier state carries
		// into this run.
		setProcessingFirmUpdateCMD(false);
		
		boolean bErr = false;
		SSResult tmpResult = new SSResult();	
		
		SSScannerInfo scannerInfo = new SSScannerInfo();
		Message msgToSend;
		
		MyLog.addLog("SSDevCtl", "firmUpdate() begin show 1 view", false); 
		m_ConManager.setIsFirmUpdating(false);
		msgToSend = Message.obtain(null, 417); 
		m_ConManager.sendMsgToClients(msgToSend);
		// set status .
		setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START);
		
		// reset user action
		m_ConManager.setUserAction(0);	
		MyLog.addLog("SSDevCtl", "firmUpdate() wait 1 view action", false);
		
		try {
			synchronized (m_firmUpdateStartWaitObj) {
				// This blocks until the first view notifies the start wait object. The user action
				// is reset beforehand so that an earlier choice is not read here.
				m_firmUpdateStartWaitObj.wait();	
			}

		}  catch (Exception e) {
			tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
			bErr = true;
			startAutoDisconnectTimer();

		}
		
		// User action 1 is the start button and 2 is Back. Any other value means the app is in the
		// background; nothing is reported and bErr stays false.
		if(m_ConManager.getUserAction() == 1){
			
			MyLog.addLog("SSDevCtl", "firmUpdate() : 1 view : UPDATE_ACTION_START_BNT_CLICK", false);
			// A battery level outside 0..100 counts as a failed read, not as a low battery. Below
			// 80 the update is refused, except for product names containing "ix1300".
			if ( ( m_targetDevice.getBatteryLevel() > 100)||( m_targetDevice.getBatteryLevel() < 0) )
			{
				MyLog.addLog("SSDevCtl", "firmUpdate() : check battery err " + m_targetDevice.getBatteryLevel(), false);
				tmpResult.m_errMethodCall = SSResult.enmCallErr.errBatteryLevelGet;
				startAutoDisconnectTimer();
				bErr = true;
			} else if ( ( m_targetDevice.getBatteryLevel() < 80 ) && 
					!m_targetDevice.getProductName().contains("ix1300")    ) 
			{
					MyLog.addLog("SSDevCtl", "firmUpdate() : Power not full", false); 
					tmpResult.m_errMethodCall = SSResult.enmCallErr.errBatteryLevelLow;
					startAutoDisconnectTimer();
					bErr = true;
			}
			else {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery level > 80 ", false);
				m_ConManager.showWaitDlgInThread();
				boolean bReserveOK = false;
				
				// reserved
				bReserveOK = firmUpdateReserve(tmpResult,m_targetDevice.getProductName());
				if(bReserveOK){
					
					// trigger
					try {
						MyLog.addLog("SSDevCtl", "firmUpdate() : wait enforce release trigger!", false);
						
						m_firmReserveWaitObj.wait(10000);	
						
						MyLog.addLog("SSDevCtl", "firmUpdate() : receive enforce release trigger!", false);
						// The old trigger thread is told to stop and is joined before a new
						// trigger server starts. This ensures the old loop has ended before its
						// replacement runs.
						m_bStopTriggerLoop = true;
						
						if(this.m_threadTrigger!=null){
							this.m_threadTrigger.join();
						}
						this.m_threadTrigger = null;
						MyLog.addLog("SSDevCtl", "firmUpdate() : stop old trigger , start new trigger!", false);
						
						if(startTriggerServer(m_nUpdateTriggerPort)!=true){
							MyLog.addLog("SSDevCtl", "Failed to start New trigger!" , false);
							
							// reconnect
							reConnectScanner(tmpResult);
							tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
							m_ConManager.dismissWaitDlg();
							bErr = true;
						} else {
							
							MyLog.addLog("SSDevCtl", "firmUpdate() : before get scanner info" , false);
							if(doGetScannerInfo(0, scannerInfo, tmpResult)!=true){
								MyLog.addLog("SSDevCtl", "Failed to get scanner info" , false);
								// Err
								reConnectScanner(tmpResult);
								tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
								m_ConManager.dismissWaitDlg();
								bErr = true;
							
							} else {
								MyLog.addLog("SSDevCtl", "firmUpdate() : before compare version" , false);
								
								// get scanner info
								int nRet = compareVersion(scannerInfo, tmpResult);
								MyLog.addLog("SSDevCtl", "firmUpdate() : compare over " + nRet , false);
								
								// compareVersion returns 1 when an update is needed. A result of 0
								// or -1 is reported as already newest, -2 as failed, and any other
								// value keeps whatever error tmpResult already holds.
								if(nRet != 1){
									MyLog.addLog("SSDevCtl", "Compare over : no need to firmupdate!" , false);
									bErr = true;
									reConnectScanner(tmpResult);
									m_ConManager.dismissWaitDlg();
									if(nRet == 0 || nRet == -1){
										tmpResult.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
									} else if(nRet == -2){
										tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
									}
									
								} else{
									try {
										MyLog.addLog("SSDevCtl", "firmUpdate() : begin to get firm data" , false);
										AssetManager am = m_ConManager.getAssets();
										InputStream is;
										
										if(m_targetDevice.getProductName().contains("ix1300")){
											is = am.open("Firm/iX1300_0F00.bin");
										} else{
											is = am.open("Firm/84830M00.xmf");
										}
										
										int xferNeedMoreFlag = 0x00;
										int xferSeqNum = 0;
										int xferLen = 0;
										int xferTime = 0; // total firm data size
										
										// dataLength, as returned by available(), sizes every
										// block, the progress message and the reported total.
										int dataLength = is.available();
												
										BufferedInputStream bis =  new BufferedInputStream(is, 1024*1024);
										
										// header block plus data blocks
										int xferTotalCount;
										int xferCount = 0; 
										
										m_ConManager.dismissWaitDlg();									

										MyLog.addLog("SSDevCtl", "firmUpdate() :show 2 view",false);
										msgToSend = Message.obtain(null, 418); 
										msgToSend.arg1 = 2;
										msgToSend.arg2 = dataLength;
										m_ConManager.sendMsgToClients(msgToSend);
										m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING);
										
										// calc count
										xferTotalCount = dataLength / 1024 / 1024 + 1;
										if(dataLength%(1024*1024) > 0){
											xferTotalCount++;
										}
										
										while((xferCount < xferTotalCount) && m_bFirmUpdateProcessing){
											
											msgToSend = Message.obtain(null, 420); 
											// Progress is the share of blocks already sent. For 4
											// blocks the clients see 0, 25, 50 and 75, and never
											// 100 from this loop.
											msgToSend.arg1 = 100 * xferCount / xferTotalCount;
											m_ConManager.sendMsgToClients(msgToSend);
											
											// A fresh 1 MiB buffer is allocated for each block.
											// The header then drops it to null.
											byte[] xferDataWork = new byte[1024*1024];
											
											if(xferCount == 0){
												// Head
												MyLog.addLog("SSDevCtl", "firmUpdate() : Head" , false);
												// The header block carries flag 0x80, offset 0,
												// length 0 and a null buffer. Middle blocks use 0x40
												// and the last block uses 0x20, so the scanner can
												// tell where the sequence starts and ends.
												xferNeedMoreFlag = 0x80;
												xferSeqNum = 0x00;
												xferLen = 0;
												xferDataWork = null;
											} else{
												// xferSeqNum is the byte offset of this block in the
												// firmware file, not a counter. Block 1 starts at 0
												// and block 2 at 1,048,576, because block 0 is the
												// header and carries no data.
												xferSeqNum =  (xferCount - 1) * 1024 * 1024;
												if(xferCount < xferTotalCount - 1)
												{
													// Middle
													MyLog.addLog("SSDevCtl", "firmUpdate() : Mid" , false);
													xferNeedMoreFlag = 0x40;
													xferLen = bis.read(xferDataWork);
												}
												else 
												{
													// Tail
													MyLog.addLog("SSDevCtl", "firmUpdate() : Tail" , false);
													// The tail buffer is sized to exactly the bytes left
													// after the last offset, so the read takes only the
													// remainder. In the 2,500,000-byte example that is
													// 2,500,000 - 2,097,152 = 402,848 bytes.
													xferDataWork = new byte[dataLength - xferSeqNum];
													xferNeedMoreFlag = 0x20;
													xferLen = bis.read(xferDataWork);
												}
											}
											
											// send
											xferTime = dataLength;
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send begin" , false);
											
											if(!doXferData(xferNeedMoreFlag,xferTime,xferSeqNum,xferDataWork,xferLen,tmpResult)){
												MyLog.addLog("SSDevCtl", "firmUpdate() : Send over : Err occur" , false);
												tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
												bErr = true;
												break;
											}
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send over" , false);
											xferCount++;
										}
										
										MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over", false);

										if(!m_bFirmUpdateProcessing){
											// cancelled
											MyLog.addLog("SSDevCtl", "firmUpdate() : check cancel", false);
											// When m_bFirmUpdateProcessing has been cleared, the
											// stop is treated as a cancel rather than an error,
											// even if a block failed. No reconnect or error status
											// follows.
											bErr = false;
										} else{
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over : check err", false);

											if(bErr){
												MyLog.addLog("SSDevCtl", "firmUpdate() : XferData err", false);
												reConnectScanner(tmpResult);
												tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
											} else{
												msgToSend = Message.obtain(null, 421);
												m_ConManager.sendMsgToClients(msgToSend);
												MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over : doFirmUpdate", false);
												// to wait release
												setProcessingFirmUpdateCMD(true);
												boolean bFirmUpdateRet = doFirmUpdate(tmpResult);
												
												if(bFirmUpdateRet){
													try {
														MyLog.addLog("SSDevCtl", "firmUpdate() : doFirmUpdate over : wait release trigger"  , false);
														
														// wait trigger
														try{
															m_firmUpdateCmdWaitObj.wait(10000);
														}catch(Exception e){
															// A missing release trigger is tolerated only when
															// the product name contains "ix100". For those names
															// the exception is rethrown into the outer catch,
															// which reconnects and reports failure. Every other
															// model goes on as if the trigger had arrived.
															MyLog.addLog("SSDevCtl", "firmUpdate() : wait release trigger catch exception "  + e, false);
															// ix100 does not send the release trigger
															if(m_targetDevice.getProductName().contains("ix100")){
																MyLog.addLog("SSDevCtl", "firmUpdate() : wait release trigger catch exception. ix100 throw exception "  + e, false);
																throw e;
																
															}
														}
														
														// After the update command is accepted, the link is
														// closed and keep-alive is stopped before the long
														// restart wait begins.
														disConnectDevice(5);
														
														m_ConManager.stopKeepAliveCommand();
														
														MyLog.addLog("SSDevCtl", "firmUpdate() : show 3 view",false);
														msgToSend = Message.obtain(null, 418); 
														msgToSend.arg1 = 3;
														m_ConManager.sendMsgToClients(msgToSend);
														m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING);
														
														int nUpdateInitTime = 120000;
														if(m_targetDevice.getProductName().contains("ix1300")){
															nUpdateInitTime = 270000;
														} 
														
														int nTimeoutMSec = nUpdateInitTime;
														// The limit is the wait expressed in 1000 ms timer
														// ticks: 120000 gives 120, and 270000 gives 270 for
														// ix1300.
														int nTimeoutLimit = nTimeoutMSec / 1000;
														
														// Start Update UI 
														MyLog.addLog("SSDevCtl", "firmUpdate() :start update UI timer",false);
														
														startUpdateUITimer(1000);

														// wait until the update UI timer has counted up to the limit
														while( m_nUpdateCnt  < nTimeoutLimit){
															Thread.sleep(100); // wait device start
														}
														// The host list is emptied before the search so that
														// any host found comes from the new search.
														m_ConManager.clearHostList(0);
														setProcessingFirmUpdateCMD(false);
														// Start search timer
														MyLog.addLog("SSDevCtl", "firmUpdate() : start search timer",false);
														startSearchTimer(10000);
														
														// This blocks until the search wait object is
														// notified. m_firmUpdateHost is then null when no
														// scanner was found.
														synchronized (m_firmUpdateSearchWaitObj) {
															m_firmUpdateSearchWaitObj.wait();	
														}
														
														// stop update UI
														stopUpdateUITimer();
														
														// stop timer
														stopSearchTimer();
														MyLog.addLog("SSDevCtl", "firmUpdate() : Search timer over " + m_firmUpdateHost,false);
														
														// check get host
														if(m_firmUpdateHost == null){
															// not found
															MyLog.addLog("SSDevCtl", "firmUpdate() : not found ERR show 4 view",false);
															m_ConManager.clearHostToConnect();
															msgToSend = Message.obtain(null, 418); 
															msgToSend.arg1 = 4;
															m_ConManager.sendMsgToClients(msgToSend);
															m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
															
														} else{
															// found, connect
															msgToSend = Message.obtain(null, 424); 
															m_ConManager.sendMsgToClients(msgToSend);
															
															// The found host becomes the connect target, and
															// m_targetDevice is refreshed from it. Later
															// product-name checks therefore refer to the
															// rebooted scanner.
															m_ConManager.setSSDevCtlRef(this);
															m_ConManager.setHostInfoToConnect(m_firmUpdateHost);
															m_targetDevice = m_ConManager.getHostInfoToConnect();
															
															// Connection flags are reset to a fresh connect
															// state so that connectDeviceLoop does not see an
															// earlier cancel or shutdown.
															m_bConnectLoop = true;
															TrigShutdown = false;

															m_bConnecting = true;
															m_bCancelConnect = false;
															ConnectionManager.scan_interrupt = false;
															ConnectionManager.m_bFindDevice = false;
															
															MyLog.addLog("SSDevCtl", "firmUpdate() : before connectDeviceLoop",false);
															if(connectDeviceLoop()){
																MyLog.addLog("SSDevCtl", "firmUpdate() : connectDeviceLoop SUCC" ,false);
																m_bConnecting = false;

																if(doGetScannerInfo(0, scannerInfo,tmpResult)!=true){
																	// get error
																	MyLog.addLog("SSDevCtl", "firmUpdate() : ERR show 4 view",false);
																	msgToSend = Message.obtain(null, 418); 
																	msgToSend.arg1 = 4;
																	m_ConManager.sendMsgToClients(msgToSend);
																	m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																	
																} else{
																	MyLog.addLog("SSDevCtl", "firmUpdate() : doGetScannerInfo over" ,false);
																	// After reconnecting, the version is compared again.
																	// Only a result of 1 is reported as a successful
																	// update.
																	nRet = compareVersion(scannerInfo,tmpResult);
																	MyLog.addLog("SSDevCtl", "firmUpdate() : compareVersion over " + nRet ,false);
																	if(nRet != 1){
																		// is ERR
																		MyLog.addLog("SSDevCtl", "firmUpdate() : ERR show 4 view",false);
																		msgToSend = Message.obtain(null, 418); 
																		msgToSend.arg1 = 4;
																		m_ConManager.sendMsgToClients(msgToSend);
																		m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																		
																	} else {
																		// is SUCC
																		MyLog.addLog("SSDevCtl", "firmUpdate() : SUCC show 4 view",false);
																		msgToSend = Message.obtain(null, 418); 
																		msgToSend.arg1 = 4;
																		m_ConManager.sendMsgToClients(msgToSend);
																		m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC);
																		
																	}
																}
																
															} else{
																
																MyLog.addLog("SSDevCtl", "firmUpdate() : failed to connect show 4 view",false);
																msgToSend = Message.obtain(null, 418); 
																msgToSend.arg1 = 4;
																m_ConManager.sendMsgToClients(msgToSend);
																m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																
															} // end of connect 
															
														} // end of check Host
													} catch (Exception e) {
														MyLog.addLog("SSDevCtl", "firmUpdate() : catch exception 1 " + e, false);
														setProcessingFirmUpdateCMD(false);
														try {
															reConnectScanner(tmpResult);
														} catch (Exception e1) {
															MyLog.addLog("SSDevCtl", "reConnectScanner over : Catch Exception  " + e1, false);
														}
														tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
														bErr = true;
													}
													
												} else{
													setProcessingFirmUpdateCMD(false);
													MyLog.addLog("SSDevCtl", "firmUpdate() : FIRM UPDATE COMMAND err" , false);
													reConnectScanner(tmpResult);
													tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
													bErr = true;
												}
											}
										}
									} catch (Exception e) {
										MyLog.addLog("SSDevCtl", "firmUpdate() : catch exception 2 " + e, false);
										m_ConManager.dismissWaitDlg();
										reConnectScanner(tmpResult);
										tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
										bErr = true;
									}
								}
								
							} // end of get scanner info 
							
						}
					
					} catch (InterruptedException e){
						MyLog.addLog("SSDevCtl", "Firm Update : catch InterruptedException !", false);
						doReleaseScanner(1, tmpResult);
						
					}  catch (TimeoutException e) {
						MyLog.addLog("SSDevCtl", "Firm Update : catch timeout !", false);
						reConnectScanner(tmpResult);
						tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;

						m_ConManager.dismissWaitDlg();
						bErr = true;

					}  catch (Throwable e) {
						
						MyLog.addLog("SSDevCtl", " Catch Throwable !!!!!!" + e, false);
						doReleaseScanner(1, tmpResult);
						tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;

						bErr = true;
					} 
					
				}else {
					MyLog.addLog("SSDevCtl", "firmUpdate() : reserve failed", false);
					tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
					startAutoDisconnectTimer();
					m_ConManager.dismissWaitDlg();
					bErr = true;
				}
				
			} // end of battery level	
			
		} else // end of if user Action
		{
			if(m_ConManager.getUserAction() != 2){
				MyLog.addLog("SSDevCtl", "firmUpdate() : Check background!", false);
					// in background ,not deal here.
				
			} else{
				MyLog.addLog("SSDevCtl", "firmUpdate() : [Back] Press", false);
				startAutoDisconnectTimer();
				tmpResult.m_errMethodCall = SSResult.enmCallErr.errBackPress;

				bErr = true;
			}
		}
		
		MyLog.addLog("SSDevCtl", "firmUpdate() : Begin to process err " + bErr, false); 
		if(bErr){
			int nDlgType = 0;
			String strDlgMsg = null;
			MyLog.addLog("SSDevCtl", "firmUpdate() : Check background!", false);

			// to show err message
			msgToSend = Message.obtain(null, 425);
			m_ConManager.sendMsgToClients(msgToSend);

			// to show err when resume
			if(!m_bFirmUpdateProcessing){
				MyLog.addLog("SSDevCtl", "firmUpdate() : not updating", false);
				return;
			}

			if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBatteryLevelLow) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery < 80", false);

				// The 80 placed into the message must stay in step with the threshold checked
				// above.
				strDlgMsg = String.format(m_ConManager.getResources().getString( R.string.firmupdate_update_battery_below_80 ), 80);
				nDlgType = 2;
				
			} else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBatteryLevelGet) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery err", false);
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_failed);
				nDlgType = 2;
			}  else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBackPress) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : [Back]", false);
				// A Back press from the info view sends only message 419 and shows no dialog.
				if(ScannerInfoActivity.m_bFirmUpdateShowFromInfoView){
					msgToSend = Message.obtain(null, 419);
					m_ConManager.sendMsgToClients(msgToSend);
					return;
					
				} else {
					strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_back);
					nDlgType = 1;
				}
				
			} else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errUpdateFailed) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : ERR dlg", false);
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_failed);
				nDlgType = 1;
			}
			else if(tmpResult.m_errMethodCall == SSResult.enmCallErr.firmVersionNewest){
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_version_newest);
				nDlgType = 1;
			}
			// update UI
			m_ConManager.doShowUpdateErrDlg(strDlgMsg,nDlgType);

		}

	}

	/**
	 * Reconnect to scanner
	 *
	 * @param result
	 *            The execution result of the operation. The operation is asynchronous. So the wrong reason is not returned as the return value,
	 *            and stored in the result object.
	 */
	private void reConnectScanner(SSResult result) {
		MyLog.addLog("SSDevCtl", "reConnectScanner begin", false);
		// The scanner is always released first, even when no reconnect follows.
		doReleaseScanner(1, result);
		boolean bWifi = ConnectionManager.m_bWifi;
		// A reconnect is only attempted over Wi-Fi and when the scan was not interrupted.
		if(bWifi && !ConnectionManager.scan_interrupt){
			MyLog.addLog("SSDevCtl", "reConnectScanner wifi connect!", false);
			connectDeviceLoop();
		}
		MyLog.addLog("SSDevCtl", "reConnectScanner over ", false);
	}

	/**
	 * Start the timer that reports firmware update progress
	 *
	 * @param nInterval
	 *            the timer interval in milliseconds
	 */
	private void startUpdateUITimer(final int nInterval) {
		if (nInterval <= 0) {
			return;
		}
		m_nUpdateCnt = 0;
		m_updateUITimer = new Timer("updateUITimer");
		TimerTask updateUITimerTask = new TimerTask() {
			public void run() {
				try {
					Message msg = Message.obtain(null, 422);
					// arg1 carries the progress as a percentage of 300000 ms. For example, with
					// nInterval 1000 there are 300000 / 1000 = 300 ticks, so tick 150 reports 150
					// * 100 / 300 = 50.
					msg.arg1 = m_nUpdateCnt * 100 / (300000 / nInterval);
					m_ConManager.sendMsgToClients(msg);
					m_nUpdateCnt++;
					// After 300 ticks the waiter on m_firmUpdateSearchWaitObj is woken. The
					// counter keeps rising afterwards, so every later tick notifies again until
					// the timer is stopped.
					if (m_nUpdateCnt >= 300) {
						synchronized (m_firmUpdateSearchWaitObj) {
							m_firmUpdateSearchWaitObj.notify();
						}
					}
				} catch (Throwable e) {//Catch exception Throwable
					e.printStackTrace();
					MyLog.addLog("SSDevCtl","An error occurred during the execution of the thread ： "+e,false);
				}
			}
		};
		m_updateUITimer.schedule(updateUITimerTask, 0, nInterval);
		return;
	}

	/**
	 * Start to handle search timer
	 *
	 * @param nInterval
	 *            the time interval to handler search timer
	 */
	private void startSearchTimer(final int nInterval) {
		if (nInterval <= 0) {
			return;
		}
		m_searchTimer = new Timer("SearchTimer");
		TimerTask searchTimerTask = new TimerTask() {
			public void run() {
				try {
					MyLog.addLog("SSDevCtl", "startSearchTimer begin",false);
					// User action 3 or a lost Wi-Fi link ends the search with no host. The waiter
					// is only woken here once the update counter has reached 300.
					if (m_ConManager.getUserAction() == 3 || ConnectionManager.m_bWifi == false) {
						m_firmUpdateHost = null;
						MyLog.addLog("SSDevCtl", "startSearchTimer return " + ConnectionManager.m_bWifi,false);
						if (m_nUpdateCnt >= 300) {
							MyLog.addLog("SSDevCtl", "startSearchTimer over exceed",false);
							synchronized (m_firmUpdateSearchWaitObj) {
								m_firmUpdateSearchWaitObj.notify();
							}
						}
						return;
					}
					PreferenceInfo pref = PreferenceInfo.getInstance();
					String address = pref.getIPAddress();
					HostInfo host = m_ConManager.searchFirmUpdateHost(address, true, pref.getScannerType());
					MyLog.addLog("SSDevCtl", "startSearchTimer : search over " + host,false);
					// The waiter is woken either on a found host or when the time is used up. In
					// the second case m_firmUpdateHost may be null, so the waiter must check it.
					if (host != null || m_nUpdateCnt >= 300) {
						MyLog.addLog("SSDevCtl", "startSearchTimer : over "+host,false);
						m_firmUpdateHost = host;
						synchronized (m_firmUpdateSearchWaitObj) {
							m_firmUpdateSearchWaitObj.notify();
						}
					}
				} catch (Throwable e) {//Catch exception Throwable
					e.printStackTrace();
					MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： "+e,false);
				}
			}
		};
		m_searchTimer.schedule(searchTimerTask, 0, nInterval);
		return;
	}

	/**
	 * Stop the search timer
	 */
	private void stopSearchTimer() {
		if (m_searchTimer != null) {
			m_searchTimer.cancel();
			m_searchTimer.purge();
			m_searchTimer = null;
		}
	}

	/**
	 * Stop updated timer
	 */
	private void stopUpdateUITimer() {
		if (m_updateUITimer != null) {
			m_updateUITimer.cancel();
			m_updateUITimer.purge();
			m_updateUITimer = null;
			// Forcing the counter to 300 makes the search timer's ">= 300" checks treat the time
			// as used up, so a waiter is still woken after this timer stops. getUpdatedTime then
			// reports 300000.
			if(m_nUpdateCnt < 300){
				MyLog.addLog("SSDevCtl", "stopUpdateUITimer ---> set the updating time to largest !"+m_nUpdateCnt,false);
				m_nUpdateCnt = 300; 
			}
		}
	}

	/**
	 * Get the elapsed updating time
	 */
	public int getUpdatedTime() {
		// Each tick is counted as 1000 ms here. For example, 300 ticks give 300000.
		return m_nUpdateCnt * 1000;
	}

	/** Firmware update reserve
	 *
	 * @param result
	 *            The result of this operation
	 * @param address
	 *            passed to the unicast device search
	 * @return true:execute success，false:execute failed
	 */
	private boolean firmUpdateReserve(SSResult result, String address) {
		MyLog.addLog("SSDevCtl", "firmUpdateReserve begin",false);
		result.clear();

		HostInfo host = m_ConManager.findDeviceUinicast(
				m_targetDevice.getIPAddress(), true, address);
		MyLog.addLog("SSDevCtl", "firmUpdateReserve : findDeviceUinicast over " + host,false);
		if (null != host) {
			String macAddr = m_targetDevice.getMacAddress();
			LocalHostInfo localhostinfo = LocalHostInfo.getInstance(m_ConManager);
			if (macAddr == null || localhostinfo == null
					|| m_targetDevice == null) {
				return false;
			}
			int nIp = localhostinfo.getIP();
			byte[] bPassword = null;
			if (m_targetDevice.getNeedPassword()) {
				bPassword = m_hostManager.getPassword(macAddr);
			} else {
				// A scanner without a password still gets a 48-byte buffer, matching the length
				// that the reserve request accepts.
				bPassword = new byte[48];
			}
			/* Get the trigger port */
			m_nUpdateTriggerPort = m_nTriggerPort + 10;
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : before reserve the m_nUpdateTriggerPort is "+m_nUpdateTriggerPort,false);
			if (m_nUpdateTriggerPort > 65535) {
				m_nUpdateTriggerPort = 49152;
			}

			/* Connect to the device */
			if (!doConnectAppIF(result, false)) {
				MyLog.addLog("SSDevCtl", "reserve ERR",false);
				return false;
			}
			/* Reserve */
			if (tryReserveScanner(bPassword, nIp, m_nUpdateTriggerPort, 2, result)) {
				// The application interface is closed on both the success and the failure path, so
				// it is never left open after the reserve attempt.
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "reserve SUCC",false);
				return true;
			} else {
				doCloseAppIF();
			}
		}else{
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : not found host",false);
		}
		MyLog.addLog("SSDevCtl", "firmUpdateReserve over" ,false);
		return false;
	}

	/**
	 * Compare the version
	 *
	 * @param info
	 *            The target device information
	 * @param result
	 *            The result of the operation
	 * @return the result of version：
	 *      1:need to update firmware<br>
 	 *   	0:no need to update firmware<br> 
 	 *     -2:the data is wrong to connect the target device<br> 
	 */
	public int compareVersion(SSScannerInfo info, SSResult result) {
		MyLog.addLog("SSDevCtl", "compareVersion begin",false);
		// Any non-null info is reported as needing an update without comparing versions.
		if (info != null) {
			MyLog.addLog("SSDevCtl", "compareVersion over , check scanerinfo 1",false);
			return 1;
		}

		if (m_targetDevice == null || m_targetDevice.getRevision() == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errCheckFirmVersion;
			MyLog.addLog("SSDevCtl", "compareVersion over , m_targetDevice is null",false);
			return -2;
		}

		if (m_targetDevice.getProductName().contains("ix100")) {
			boolean need_update = false;
			// Revisions are compared as case-insensitive strings, not as numbers. For example,
			// "0L05" sorts before "0M00", so it needs an update.
			if (m_targetDevice.getRevision().compareToIgnoreCase("0M00") < 0) {
				need_update = true;
			} else {
				need_update = false;
			}
			// The revision is expected to have at least two characters. An update is offered only
			// when the revision is below the limit, its prefix is in the accepted list, and the IF
			// version matches.
			String prefix = m_targetDevice.getRevision().substring(0, 2);
			boolean right_version = false;
			if ((0 ==prefix.compareToIgnoreCase("0J"))
					|| (0 ==prefix.compareToIgnoreCase("0K"))
					|| (0 ==prefix.compareToIgnoreCase("0L"))) {
				right_version = true;
			}
			if ((m_targetDevice.getIFVersion() == 5)
					&& (need_update == true && right_version == true)) {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				return 1;
			} else {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				result.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
				return 0;
			}
		} 
		else if (m_targetDevice.getProductName().contains("ix1300")) {
			boolean need_update = false;
			if (m_targetDevice.getRevision().compareToIgnoreCase("0F00") < 0) {
				need_update = true;
			}
			else {
				need_update = false;
			}
			String prefix = m_targetDevice.getRevision().substring(0, 2);
			boolean right_version = false;
			if ((0 == prefix.compareToIgnoreCase("0B"))
					|| (0 == prefix.compareToIgnoreCase("0C"))
					|| (0 == prefix.compareToIgnoreCase("0D"))
					|| (0 == prefix.compareToIgnoreCase("0E"))) {
				right_version = true;
			}
			if (m_targetDevice.getIFVersion() == 16
					&& (need_update == true && right_version == true)) {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				return 1;
			}
			else {
				MyLog.addLog("SSDevCtl", "CompareVersion over "+(need_update == true && right_version == true),false);
				result.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
				return 0;
			}
		}
		
		// Products other than the ones listed return 0 without setting m_errMethodCall.
		return 0;
	}

	private void setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus status) {
		m_ConManager.setFirmUpdateStatus(status);
	}

	/**
	 * Reserve scanner<br>
	 * The method sends the reserve request to scanner and executes the command.
	 * @param password
	 *            authentication for scanner
	 * @param nTriggerIP
	 *            the IP address sent in the reserve request
	 * @return true:execute success，false:execute failed
	 */
	private boolean reserveScanner(byte[] password, int nTriggerIP) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Begin",false);
		SSResult result = new SSResult();
		// A null password is accepted. Otherwise the password must be exactly 48 bytes.
		if (password != null
				&& 48 != password.length) {
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Over password is err",false);
			return false;
		}

		if (doConnectAppIF(result, false)) {
			byte[] bCommarndData = prepareReserveRequest(password, nTriggerIP,
					m_nTriggerPort, 30, 1);
			if(null == bCommarndData){
				MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : packet is null",false);
				return false;
			}
			// The socket lock keeps the request and its answer paired when other threads use the
			// same channel.
			synchronized (m_AppIFSocket) {
				// Stale bytes are discarded first, so they cannot be read as the answer to this
				// request.
				skipGarbageData(m_AppIFInput);
				try {
					writeData(m_AppIFOutput, bCommarndData, 0, 0);
				} catch (IOException e) {
					result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : write err "+e,false);
					StackTraceElement[] sk = e.getStackTrace();
					for(int i = 0; i < sk.length ;i++)
					{
						MyLog.addLog("SSDevCtl", "IOException.e="+sk[i].toString(),false);
					}
					doCloseAppIF();
					return false;
				}

				byte[] recvBuff = new byte[20];
				try {
					if (recvData(m_AppIFSocket, m_AppIFInput, recvBuff,
							30000, 0) < 20) {
						result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
						MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : receive over , length is err",false);
						doCloseAppIF();
						return false;
					}
				} catch (SocketTimeoutException ex) {
					result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Catch timeout exception "+ex,false);
					doCloseAppIF();
					return false;
				} catch (IOException e) {
					result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Catch IOException",false);
					StackTraceElement[] sk = e.getStackTrace();
					for(int i = 0; i < sk.length ;i++)
					{
						MyLog.addLog("SSDevCtl", "IOException.e="+sk[i].toString(),false);
					}
					doCloseAppIF();
					return false;
				}
		
				try
				{
					String sPacket = "";
					for(int k = 0; k < 20; k++){
						String sHex = String.format("0x%02X ", recvBuff[k]);
						sPacket += sHex;
					}
					MyLog.addLog("Service","Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner-Response packet:"+sPacket,false);
				}
				catch(Exception ee){}
				if (parseIFReserveAnswer(recvBuff, result)) {
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner : Over",false);
					doCloseAppIF();
					return true;
				} else {
					MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";ReserveScanner : OverErr : Failed to parseIFReserveAnswer.",false);
					doCloseAppIF();
					return false;
				}
			}
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + ";reserveScanner : Over Failed!",false);
		return false;
	}

	/**
	 * Connect scanner<br>
	 * The method reserves the scanner, sends the inquiry commands and starts the trigger server.
	 *
	 * @param password the password for authentication with scanner
	 * @param nTargetIP the IP address sent in the reserve request
	 * @return true execution success，false execution failed
	 */
	public boolean connectScanner(byte[] password, int nTargetIP) {
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Begin");
		/* State */
		m_bConnectLoop = true;
		TrigShutdown = false;
		m_bConnecting = true;
		m_bCancelConnect = false;
		SSResult ssResult = new SSResult();
		boolean ret = true;
		if (m_targetDevice == null) {
			ssResult.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : targetDevice is NULL!!");
			ret = false;
		}
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Reserve");
		if (ret && !m_bCancelConnect) {
			if (!reserveScanner(password, nTargetIP)) {
				MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Reserve : Err");
				ret = false;
			} else { 
				if (m_targetDevice != null) {
					// update DB
					MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : set Password to DB!",false);
					m_hostManager.setPassword(m_targetDevice.getMacAddress(),password);
				} else {
					MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : Scanner not need Password!",false);
				}
				try {
					// A short pause after a successful reserve, before the next commands are sent.
					Thread.sleep(100);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				MyLog.addLog("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over : OK!",false);

				m_bReserved = true;
			}
		}
		/* Battery Save Mode */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" SaveMode and Wifi");
		// Battery save mode and Wi-Fi status are only set up for product names containing "ix100".
		if (m_targetDevice != null && m_targetDevice.getProductName() != null && (m_targetDevice.getProductName().contains("ix100")) && ret && !m_bCancelConnect) {
			doSetBatterySaveMode(ssResult);
			doGetWifiStatus();
		}
		/* Inquiry */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry");
		if (ret && !m_bCancelConnect && !doInquiry(0, ssResult)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry : Err");
			ret = false;
		}
		/* Inquiry (Dual) */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry Dual");
		// The second inquiry, with page code 2, is only sent to products containing "ix100",
		// "ix1500" or "ix1600".
		if (m_targetDevice != null && m_targetDevice.getProductName() != null && (m_targetDevice.getProductName().contains("ix100") || m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && ret && !m_bCancelConnect && !doInquiry(2, ssResult)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Inquiry Dual : Err");
			ret = false;
		}
		
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" RequestSense "+m_bCancelConnect);
		// After a failure, the scan status left in ssResult decides the reported error. Status 2
		// fetches sense data to find the cause, and status 8 is reported as busy.
		if (!ret && !m_bCancelConnect) {
			/* Request Sense */
			if (ssResult.m_nScanStatus == 2) {
				m_sense = new SSSense();
				SSResult senseResult = new SSResult();
				if (!doRequestSense(true, m_sense, senseResult)) {
					ssResult.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, ssResult);
				}
			} else if (ssResult.m_nScanStatus == 8) {
				ssResult.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}
		/* Trigger thread */
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Trigger ");
		if (ret && !m_bCancelConnect && !startTriggerServer(m_nTriggerPort)) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Trigger : Err");
			ret = false;
		}
		if (ret && !m_bCancelConnect) {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Connect SUCC!! ");
			m_bFoundBtrErrInScan = false;
			m_bReserved = true;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// The trigger thread is told to stop and is joined before the scanner is released, so
			// it is no longer running when the reservation ends.
			if (m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if ( m_threadTrigger != null) {
					try {	
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable e) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", e);
						MyLog.addLog("SSDevCtl", "Current Thread id :"+ Thread.currentThread().getId() + ";m_threadTrigger.join()Err : Unknown error in device connecting thread.",false);
					}	
				}
			}
			// A scanner reserved earlier in this attempt is released again, so a failed or
			// cancelled connect leaves no reservation behind.
			if (m_bReserved) {
				SSResult result = new SSResult();
				MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Release!! ");
				if (!doReleaseScanner(1, result)) {
					Log.e("SSDevCtl","Failed to release the scanner.");
				}
				m_bReserved = false;
			}
		}
		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// A cancel flag set at any point wins over the result. A reserve step that ended as
		// cancelled is also reported as a cancel, and every other failure is kept in m_result.
		if (!m_bCancelConnect) {
			if (!ret) {
				if(0 == ssResult.m_errMethodCall.compareTo(SSResult.enmCallErr.errReserveScannerCancelled)){//Cancel connect
					
					MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTCANCELED ");
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				}else{//Connect error 
					MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTFAILED ");
					m_result = ssResult;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);					
				}
			}
			MyLog.addLog("SSDevCtl", "Current Thread id :"+Thread.currentThread().getId() + " CancelConnect",false);
		} else {
			MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" CON_STATUS_CONNECTCANCELED ");
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
		}
		MyLog.d("SSDevCtl", Thread.currentThread().getStackTrace()[2].getMethodName()+" Over ");
		// m_bConnecting is cleared only after the final status has been reported.
		m_bConnecting = false;
		return ret;
	}

	/**
	 * Get scan information
	 * @param sReadParams information read parameters
	 * @param sImageDataInfo information scans
	 * @param ssResult information for storing results
	 * @return true execution success，false execution failed
	 */
	private boolean getPageSizeInfo(SSReadParams sReadParams,SSImageDataInfo sImageDataInfo, SSResult ssResult) {
		SSReadParams sReadParams2 = new SSReadParams();
		sReadParams2.bFront = sReadParams.bFront;
		// This requests 32 bytes of data type 128, sequence 0, for the same page and side as the
		// caller's parameters.
		sReadParams2.nDataType = 128;
		sReadParams2.nPageID = sReadParams.nPageID;
		sReadParams2.nSequenceID = 0;
		sReadParams2.nTransferLen = 32;
		sReadParams2.nTrasferMode = 1;
		// Clearing the buffer keeps data from an earlier read from being parsed if this read
		// leaves it unset.
		m_readBytes = null;
		if (!DoRead(sReadParams2, ssResult)) {
			// something wrong
			return false;
		}
		// Convert the data and put it in a PageInfo object
		sImageDataInfo.clear();
		if (!parseReadPixelSizeDataRead(m_readBytes, sImageDataInfo, ssResult)) {
			// The layout of data may be invalid
			return false;
		}
		return true;
	}

	

	/**
	 * Sends a 10-byte scanner control command and expects an answer of at least 40 bytes. Returns
	 * true only if both the status and the scanner status in the answer are 0. Failures are
	 * recorded in result.m_errMethodCall.
	 */
	private boolean scannerControl(boolean bScanOn, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Begin ", false);
		result.clear();
		final int lenSCCmdReq = 10;
		byte[] commandToScanner = new byte[lenSCCmdReq];

		commandToScanner[0] = (byte) -15;
		commandToScanner[1] =  0x0F;

		if (bScanOn) {
			// Byte 2 carries the on/off flag. Bytes 3 to 9 stay zero.
			commandToScanner[2] = 1;
		} else {
			commandToScanner[2] = 0;
		}

		final int lenSCCmdAns = 40;
		final byte[] answerFromScanner = new byte[lenSCCmdAns];

		byte[] packetToSend = prepareScannerCmdRequest(commandToScanner, 0, null, false);

		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : packetToSend is null", false);
			return false;
		}
		
		// This runs before the write, so anything it discards came before this request.
		skipGarbageData(m_ScannerIFInput);
		
		try {
			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to send the Scanner Control command.", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to send the Cancel Read command.", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to send the Scanner Control command.(IOException," + e.getMessage() + ")", false);
			StackTraceElement[] stacks = e.getStackTrace();
			for (int q = 0; q < stacks.length; q++) {
				MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
			}
			return false;
		}

		try {
			// Receives with a timeout of 120000. A timeout maps to errSISockTimeOut and other I/O
			// errors map to errSIConReadPacket, so callers can tell them apart.
			final int lenAnswerGot = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerFromScanner, 120000, 0);
			if (lenAnswerGot < lenSCCmdAns) {
				Log.w("SSDevCtl", "scannerControl: Answer Packet Length is not enough. ");
				result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Answer Packet Length is not enough.", false);
				return false;
			}
		} catch (SocketTimeoutException e) {
			Log.w("SSDevCtl", "Failed to read the Scanner Control command answer.(SocketTimeoutException)", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to read the Scanner Control command answer.(SocketTimeoutException)", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to read the Scanner Control command answer(SocketTimeoutException," + e.getMessage() + ")", false);
			return false;
		} catch (IOException e) {
			Log.w("SSDevCtl", "Failed to read the Scanner Control command answer.(IOException)", e);
			MyLog.e("SSDevCtl", "scannerControl: Failed to read the Scanner Control command answer.(IOException)", e);
			result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Failed to read the Scanner Control command answer(IOException," + e.getMessage() + ")", false);
			StackTraceElement[] stacks = e.getStackTrace();
			for (int q = 0; q < stacks.length; q++) {
				MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
			}
			return false;
		}
		
// The hex dump only logs, and any exception in it is swallowed so logging never fails the command.
// A 40-byte answer gives 40 entries of the form "0xNN ".
try {
	
	String sBuf="";
	for(int i = 0; i< answerFromScanner.length; i++) {
		sBuf +=(String.format("0x%02X ", answerFromScanner[i]));
	}
	MyLog.addLog( "Service", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl-Response packet:" + sBuf, false );
	} catch(Exception e) {}

		if (!parseScannerCommandAnswer(answerFromScanner, result)) {
			Log.w("SSDevCtl", "scannerControl: Status field of answer is " + result.m_nStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over  Err : Status field of answer is " + result.m_nStatus, false);
			return false;
		}

		// A reply with a good status can still fail here when the scanner status is non-zero.
		if (result.m_nScanStatus != 0) {
			Log.w("SSDevCtl", "scannerControl: Scanner Status field of answer is " + result.m_nScanStatus);
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over" , false);
			return false;
		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";scannerControl Over" , false);
		return true;
	}

	/**
	 * Reuses the scanner connection only if its socket and both streams are set. Once a connection
	 * is available it is closed after the command, whether the command succeeded or not.
	 */
	private boolean doScannerControl(boolean bScanOn, SSResult result) {
		result.clear();
		boolean bRet = false;

		// Reuse an open scanner connection, otherwise open one
		if (m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null) {
			bRet = true;
		} else {
			bRet = doConnectScannerIF(result);
		}

		if (bRet) {
			bRet = scannerControl(bScanOn, result);
			doCloseScannerIF();
		}

		return bRet;
	}

	/**
	 * Uses the same send, receive and check steps as scannerControl, but inside a lock on the
	 * scanner socket. The 6-byte command prefix is followed by the payload from
	 * prepareDisplayError.
	 */
	private boolean displayError(int nErrType, int nErrDisplayType, int nMsgType, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Begin", false);
		result.clear();
		byte[] commandToScanner = { -18, 0, 0x00, 0x00, 0x04, 0x00 };

		final int lenSCCmdAns = 40;
		final byte[] answerFromScanner = new byte[lenSCCmdAns];

		byte[] packetToSend = prepareScannerCmdRequest(commandToScanner, 0, prepareDisplayError(nErrType, nErrDisplayType, nMsgType), false);

		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : packetToSend is null", false);
			return false;
		}

		// Locks on the socket object, so the connection must already be open. Synchronizing on a
		// null m_ScannerIFSocket throws NullPointerException, which is why callers go through
		// doDisplayError.
		synchronized(m_ScannerIFSocket) {
			
			skipGarbageData(m_ScannerIFInput);
		
			try {
				MyLog.addLog("SSDevCtl", "Socket communication begin(displayError)", false);
				writeData(m_ScannerIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the Display Error command.", e);
				MyLog.e("SSDevCtl", "displayError: Failed to send the Display Error command.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Failed to send the Display Error command.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
	
			try {
				int lenAnswerGot = 0;
				lenAnswerGot = recvData(m_ScannerIFSocket, m_ScannerIFInput, answerFromScanner, 120000, 0);
				MyLog.addLog("SSDevCtl", "Socket communication end(displayError)", false);
				if (lenAnswerGot < lenSCCmdAns) {
					Log.w("SSDevCtl", "displayError: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the Display Error command answer.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "displayError: Failed to read the Display Error command answer.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Failed to read the Display Error command answer.(SocketTimeoutException," + e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the Display Error command answer.(IOException)", e);
				MyLog.e("SSDevCtl", "setParams: Failed to read the Display Error command answer.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Failed to read the Display Error command answer.(IOException," + e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
			
			try {
				
				String sBuf="";
				for(int i = 0; i< answerFromScanner.length; i++) {
					sBuf +=(String.format("0x%02X ", answerFromScanner[i]));
				}
				MyLog.addLog( "Service", "Current Thread id :" + Thread.currentThread().getId() + ";displayError-Response packet:" + sBuf, false );
				} catch(Exception e) {}
	
			if (!parseScannerCommandAnswer(answerFromScanner, result)) {
				Log.w("SSDevCtl", "displayError: Status field of answer is " + result.m_nStatus);
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over Err : Status field of answer is " + result.m_nStatus, false);
				return false;
			}
	
			if (result.m_nScanStatus != 0) {
				Log.w("SSDevCtl", "displayError: Scanner Status field of answer is " + result.m_nScanStatus);
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over  Err : Scanner Status field of answer is " + result.m_nScanStatus, false);
				return false;
			}

		}
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";displayError Over", false);
		return true;
	}

	/**
	 * Follows the same connect, send and close pattern as doScannerControl.
	 */
	private boolean doDisplayError(int nErrType, int nErrDisplayType, int nMsgType, SSResult result) {
		result.clear();
		boolean bRet = false;

		// Reuse an open scanner connection, otherwise open one
		if (m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null) {
			bRet = true;
		} else {
			bRet = doConnectScannerIF(result);
		}

		if (bRet) {
			bRet = displayError(nErrType, nErrDisplayType, nMsgType, result);
			doCloseScannerIF();
		}

		return bRet;
	}

	/**
	 * Builds the payload that displayError sends after its command bytes. Display types 0x10 and
	 * 0xFF give 8 bytes: 0x80, 0, type, display type, then 4 bytes whose last one is nMsgType. For
	 * example (3, 0x10, 2) gives 80 00 03 10 00 00 00 02. Any other display type gives 4 bytes, so
	 * (3, 0x01, 2) gives 00 00 03 01 and nMsgType is dropped. Each int is cut to its low 8 bits.
	 */
	private static byte[] prepareDisplayError(int nErrType, int nErrDisplayType, int nMsgType) {
		ByteBuffer bb;
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			bb = ByteBuffer.allocate(8);
		} else {
			bb = ByteBuffer.allocate(4);
		}
		
		bb.order(ByteOrder.BIG_ENDIAN);
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			bb.put((byte)0x80);
		} else {
			bb.put((byte)0x00);
		}
		
		bb.put((byte) 0x00);
		bb.put((byte) nErrType);
		bb.put((byte) nErrDisplayType);
		
		if(nErrDisplayType == 0x10 || nErrDisplayType == 0xFF) {
			byte bt[] = new byte[4];
			bt[bt.length -1]= (byte)nMsgType;
			bb.put(bt);
		}

		return bb.array();
	}
	
	/**
	 * Holds the lock on this instance for the whole connect and query, so two start-mode queries
	 * on one instance never interleave. The AppIF connection is closed only on success.
	 */
	public boolean doGetStartMode (){
		final SSResult result = new SSResult();
		
		synchronized(this) {
			
			MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
			if(!doConnectAppIF(result, true)) {
				MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
				return false;
			}
			MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
			
			if(getStartMode(result)) {
				doCloseAppIF();
				return true;
			} else {
				if(result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
					MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
					MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
				}
			}
			return false;
		}
	}
	
	/**
	 * Gets the 28-byte start-mode answer with a timeout of 5000, much shorter than the 120000 used
	 * by the scanner commands. A timeout is reported as errAISockTimeOut, which doGetStartMode
	 * checks.
	 */
	private boolean getStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Begin", false);
		result.clear();

		byte[] packetToSend = prepareGetStartModeRequest();
		if (packetToSend == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : packetToSend is null", false);
			return false;
		}
		synchronized(m_AppIFSocket) {
			
			skipGarbageData(m_AppIFInput);
	
			try {
				writeData(m_AppIFOutput, packetToSend, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the get start mode requirement.", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to send the get start mode requirement.", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Failed to send the get start mode requirement.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
	
			final byte[] answerPacket = new byte[28];
			try {
				int recvDataLength = this.recvData(m_AppIFSocket, m_AppIFInput, answerPacket, 5000, 0);
				if (recvDataLength < 28) {
					Log.w("SSDevCtl", "getStartMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl", "Failed to read the get start mode answer packet.(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to read the get start mode answer packet.(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode OverErr : Failed to read the get start mode answer packet.(SocketTimeoutException,"
						+ e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to read the get start mode answer packet.(IOException)", e);
				MyLog.e("SSDevCtl", "getStartMode: Failed to read the get start mode answer packet.(IOException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode OverErr : Failed to read the get start mode answer packet.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stacks = e.getStackTrace();
				for (int q = 0; q < stacks.length; q++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + stacks[q].toString(), false);
				}
				return false;
			}
			try {
				
				String sBuf="";
				for(int i = 0; i< answerPacket.length; i++) {
					sBuf +=(String.format("0x%02X ", answerPacket[i]));
				}
				MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode-Response packet:" + sBuf, false);
				} catch(Exception e) {}

			if (!parseGetStartModePacket(answerPacket, result)) {
				Log.w("SSDevCtl", "Failed to parse the get start mode answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over Err : Failed to parse the get start mode answer packet.", false);
				return false;
			}
	
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getStartMode Over ", false);
			return true;
		}
	}
	
	private static byte[] prepareGetStartModeRequest() {
		// The request is 48 bytes in big-endian order, and its first int states that length.
		ByteBuffer bb = ByteBuffer.allocate(48);
		bb.order(ByteOrder.BIG_ENDIAN);

		bb.putInt(48);
		bb.putInt(SSDef.KEY_CODE);
		bb.putInt(98);
		bb.putInt(0);
		
		// The MAC bytes plus the two zero bytes after them must come to exactly 8 so the 48-byte
		// buffer is filled: 16 header bytes + 6 MAC bytes + 2 zero bytes + 24 bytes for six ints =
		// 48. A longer MAC throws BufferOverflowException. A shorter one shifts the trailing ints
		// and leaves zero bytes at the end.
		byte[] macAdd = getMACAddressBytes(m_ConManager);
		if (macAdd == null) {
			Log.w("SSDevCtl", "prepareGetStartModeRequest: WIFI is off during connecting.");
			// A null packet is reported by getStartMode as errLocalInfoUnknown, not as a socket
			// error.
			return null;
		}
		bb.put(macAdd);
		bb.put((byte) 0);
		bb.put((byte) 0);
		
		bb.putInt(0);
		bb.putInt(0);
		bb.putInt(1);
		bb.putInt(-1);
		bb.putInt(0);
		bb.putInt(0);
		
		return bb.array();
	}
	
	private boolean parseGetStartModePacket(byte[] data, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Begin ", false);
		result.clear();
		// The answer is exactly 28 bytes: length, key, status, one unused int and the start mode,
		// all big-endian. The last 8 bytes are not read.
		if (data == null || data.length != 28) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : Failed to check param", false);
			return false;
		}
	
		if (m_targetDevice == null) { // target device is unknown
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : target device disparear", false);
			return false;
		}
	
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		// Length field
		if (28 != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : data length incorrent", false);
			return false;
		}
	
		// KEY field
		if (SSDef.KEY_CODE != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseGetStartModePacket Over  Err : key field incorrect", false);
			return false;
		}
	
		result.m_nStatus = bb.getInt();
		
		// This int is read only to move the position to the start-mode field, and its value is
		// ignored.
		bb.getInt();

		// m_targetDevice is static, so this updates the start mode seen by every instance. A
		// non-zero status stores -1 rather than keeping the old value.
		if (result.m_nStatus == 0) {
			m_targetDevice.setStartMode(bb.getInt());
		} else {
			m_targetDevice.setStartMode(-1);
		}
	
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseStartModePacket Over ", false);
		return result.m_nStatus == 0;
	}
	/**
	 * Checks the same 28-byte header as the get variant but reads only length, key and status. It
	 * requires m_targetDevice without changing it.
	 */
	private boolean parseSetStartModePacket(byte[] data, SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Begin ", false);
		result.clear();
		if (data == null || data.length != 28) {
			result.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : Failed to check param", false);
			return false;
		}
	
		if (m_targetDevice == null) { // target device is unknown
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : target device disparear", false);
			return false;
		}
	
		final ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		// Length field
		if (28 != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errLenFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : data length incorrent", false);
			return false;
		}
	
		// KEY field
		if (SSDef.KEY_CODE != bb.getInt()) {
			result.m_errMethodCall = SSResult.enmCallErr.errKeyFieldIncorrect;
			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over  Err : key field incorrect", false);
			return false;
		}
	
		result.m_nStatus = bb.getInt();
	
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetStartModePacket Over ", false);
		return result.m_nStatus == 0;
	}

	/**
	 * This returns true as soon as the worker thread is started. The outcome of setting the start
	 * mode arrives later as message 431 (failure) or 432 (success). False means only that creating
	 * or starting the thread threw.
	 */
	public synchronized boolean StartSetStartMode() {
		MyLog.addLog("SSDevCtl", "StartSetStartMode begin", false);
		try {
			Thread thread = new Thread(null, new Runnable() {
				public void run() {
					try {
						MyLog.addLog("SSDevCtl",
								"setStartMode() begin", false);
						setStartMode();
						MyLog.addLog("SSDevCtl",
								"setStartMode() over", false);
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in update thread.", th);
						MyLog.addLog("SSDevCtl",
								"Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";setStartMode :Err : Unknown error in updating thread.", false);
					}
				}
			}, "SetStartMode");

			thread.start();
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";setStartMode Over", false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Start the thread that sets the start mode without showing the wait dialog.
	 * 
	 */
	public synchronized boolean StartSetStartModeForSetup() {
		MyLog.addLog("SSDevCtl", "StartSetStartMode begin", false);
		try {
			Thread thread = new Thread(null, new Runnable() {
				public void run() {
					try {
						MyLog.addLog("SSDevCtl",
								"setStartMode() begin", false);
						setStartModeForSetup();
						MyLog.addLog("SSDevCtl",
								"setStartMode() over", false);
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in update thread.", th);
						MyLog.addLog("SSDevCtl",
								"Current Thread id :"
										+ Thread.currentThread().getId()
										+ ";setStartMode :Err : Unknown error in updating thread.", false);
					}
				}
			}, "SetStartMode");

			thread.start();
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId() + ";setStartMode Over", false);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Set the start mode while the wait dialog is shown and notify the clients.
	 */
	private void setStartMode() {
		MyLog.addLog("SSDevCtl", "setStartMode() begin", false);
		boolean err = false;
		SSResult result = new SSResult();

		// show the wait dialog
		m_ConManager.showWaitDlgInThread();
		if (doSetStartMode(result)) {
			err = false;
		} else {
			err = true;
		}
		m_ConManager.dismissWaitDlg();

		MyLog.addLog("SSDevCtl", "setStartMode() : Begin to process err " + err,
				false);
		if (err) {
			Message msg = Message.obtain(null, 431);
			m_ConManager.sendMsgToClients(msg);
		} else {
			Message msg = Message.obtain(null, 432);
			m_ConManager.sendMsgToClients(msg);
		}
	}

	/**
	 * Set the start mode and notify the clients.
	 */
	private void setStartModeForSetup() {
		MyLog.addLog("SSDevCtl", "setStartMode() begin", false);
		boolean err = false;
		SSResult result = new SSResult();
		boolean bRet = doSetStartMode(result);
		if (bRet == true) {
			err = false;
		} else {
			err = true;
		}
		MyLog.addLog("SSDevCtl", "setStartMode() : Begin to process err " + err,
				false);
		if (err) {
			Message msg = Message.obtain(null, 431);
			m_ConManager.sendMsgToClients(msg);
		} else {
			Message msg = Message.obtain(null, 432);
			m_ConManager.sendMsgToClients(msg);
		}
	}

	/**
	 * Reserve device for setstartmode
	 */
	private boolean setStartModeReserve(SSResult result, String strCaption) {
		MyLog.addLog("SSDevCtl", "setStartModeReserve begin", false);
		result.clear();
		// get the target device info
		HostInfo host = m_ConManager.findDeviceUinicast(
				m_targetDevice.getIPAddress(), true, strCaption);
		MyLog.addLog("SSDevCtl", "setStartModeReserve : findDeviceUinicast over " + host, false);
		if (host != null) {//if find
			String macaddress = m_targetDevice.getMacAddress();
			LocalHostInfo localInfo = LocalHostInfo
					.getInstance(m_ConManager);
			if (macaddress == null || localInfo == null
					|| m_targetDevice == null) {
				return false;
			}
			int ipAddress = localInfo.getIP();

			byte[] packetToSend = new byte[48];
			// The update trigger port is the trigger port plus 10. For example, 50000 gives 50010.
			m_nUpdateTriggerPort = m_nTriggerPort + 10;
			MyLog.addLog("SSDevCtl", "firmUpdateReserve : before reserve the m_nUpdateTriggerPort is "
					+ m_nUpdateTriggerPort, false);
			// 0xffff (65535) is the highest TCP port. A sum above it is replaced with 0xC000
			// (49152), so a trigger port of 65530 gives 65540 and then 49152.
			if (m_nUpdateTriggerPort > 0xffff)
				m_nUpdateTriggerPort = 0xC000;
			// connect application interfce
			if (doConnectAppIF(result, false) == false) {
				MyLog.addLog("SSDevCtl", "reserve ERR", false);
				return false;
			}

			// The application interface is closed after the reservation attempt whether it
			// succeeds or fails.
			if (tryReserveScanner(packetToSend, ipAddress, m_nUpdateTriggerPort,
					3, result) != false) {
				doCloseAppIF();
				MyLog.addLog("SSDevCtl", "reserve SUCC", false);
				return true;
			}

			doCloseAppIF();
		} else {
			MyLog.addLog("SSDevCtl", "setStartModeReserve : not found host", false);
		}
		MyLog.addLog("SSDevCtl", "setStartModeReserve over", false);

		return false;
	}

	/**
	 * Connect the application interface, set the start mode and close the
	 * connection again.
	 * 
	 * @param result
	 *            filled with the error type on failure
	 * @return whether the start mode was set
	 */
	public boolean doSetStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";doSetStartMode Begin ", false);

		result.clear();
		boolean bRet;
		// Holding the lock on this object for connect, request and close keeps other device
		// operations from using the same application interface at the same time.
		synchronized (SSDevCtl.this) {
			// connect application interface
			MyLog.addLog("SSDevCtl", "doConnectAppIF.", false);
			if (doConnectAppIF(result, false) == false) {
				MyLog.addLog("SSDevCtl", "doConnectAppIF failed.", false);
				bRet = false;
			} else {
				MyLog.addLog("SSDevCtl", "doConnectAppIF succeed.", false);
				if (setStartMode(result) == false) {
					if (result.m_errMethodCall == SSResult.enmCallErr.errAISockTimeOut) {
						MyLog.addLog("SSDevCtl", "doCloseAppIF begin.", false);
						MyLog.addLog("SSDevCtl", "doCloseAppIF end.", false);
					}
					bRet = false;
				} else {
					bRet = true;
				}
				// The connection is closed on both success and failure of the request.
				doCloseAppIF();
			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";doSetStartMode Over ", false);
		return bRet;
	}

	/**
	 * Send the set start mode request over the application interface and
	 * check the answer.
	 * 
	 * @param result
	 *            filled with the error type on failure
	 * @return whether the request succeeded
	 */
	private boolean setStartMode(SSResult result) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";setStartMode Begin", false);
		result.clear();
		byte[] packet;
		// Initialize packet to be sent
		packet = prepareSetStartModeRequest();
		if (packet == null) {
			result.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";setStartMode Over Err : packetToSend is null", false);
			return false;
		}

		// Locking on m_AppIFSocket needs the socket to exist, so this method must only run after
		// doConnectAppIF has succeeded, as doSetStartMode ensures.
		synchronized (m_AppIFSocket) {
			// Skip garbage data.
			skipGarbageData(m_AppIFInput);
			// Send the requirement.
			try {
				writeData(m_AppIFOutput, packet, 0, 0);
			} catch (IOException e) {
				Log.w("SSDevCtl", "Failed to send the set start mode requirement.", e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to send the set start mode requirement.",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConWritePacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode Over Err : Failed to send the set start mode requirement.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stackElements = e.getStackTrace();
				for (int i = 0; i < stackElements.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="
							+ stackElements[i].toString(), false);
				}
				return false;
			}

			// Receive the responding.
			byte[] answer = new byte[28];
			try {
				if (recvData(m_AppIFSocket, m_AppIFInput, answer,
						5000, 0) < 28) {
					Log.w("SSDevCtl",
							"setStartMode: Answer Packet Length is not enough. ");
					result.m_errMethodCall = SSResult.enmCallErr.errAIIllegalAnswerLength;
					MyLog.addLog("SSDevCtl", "Current Thread id :"
							+ Thread.currentThread().getId()
							+ ";setStartMode Over Err : Answer Packet Length is not enough.", false);
					return false;
				}
			} catch (SocketTimeoutException e) {
				Log.w("SSDevCtl",
						"Failed to read the set start mode answer packet."
								+ "(SocketTimeoutException)", e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to read the set start mode answer packet."
								+ "(SocketTimeoutException)", e);
				result.m_errMethodCall = SSResult.enmCallErr.errAISockTimeOut;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode OverErr : Failed to read the set start mode answer packet."
						+ "(SocketTimeoutException," + e.getMessage() + ")", false);
				return false;
			} catch (IOException e) {
				Log.w("SSDevCtl",
						"Failed to read the set start mode answer packet.(IOException)",
						e);
				MyLog.e("SSDevCtl",
						"setStartMode: Failed to read the set start mode answer packet.(IOException)",
						e);
				result.m_errMethodCall = SSResult.enmCallErr.errAIConReadPacket;
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode OverErr : Failed to read the set start mode answer packet.(IOException,"
						+ e.getMessage() + ")", false);
				StackTraceElement[] stackElements = e.getStackTrace();
				for (int i = 0; i < stackElements.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e="
							+ stackElements[i].toString(), false);
				}
				return false;
			}

			// Log the packet
			try {
				String str = "";
				for (int i = 0; i < 28; i++) {
					str = String.format("%s0x%02X ", str, answer[i]);
				}
				MyLog.addLog("Service", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode-Response packet:" + str, false);
			} catch (Exception e) {
			}

			if (parseSetStartModePacket(answer, result) == false) {
				Log.w("SSDevCtl",
						"Failed to parse the set start mode answer packet.");
				MyLog.addLog("SSDevCtl", "Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";setStartMode Over Err : Failed to parse the set start mode answer packet.", false);
				return false;
			}
		}

		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId() + ";setStartMode Over ", false);
		return true;
	}

	/**
	 * Build the set start mode request packet.
	 * 
	 * @return the packet to send, or null if the MAC address is unknown.
	 */
	private static byte[] prepareSetStartModeRequest() {
		// Layout is four ints (16 bytes), the MAC, two zero bytes and six ints (24 bytes). 16 + 2
		// + 24 = 42, so the MAC must be exactly 6 bytes to fill the 48-byte buffer. A longer MAC
		// overflows the buffer and a shorter one shifts every later field.
		ByteBuffer packet = ByteBuffer
				.allocate(48);
		packet.order(ByteOrder.BIG_ENDIAN);

		// The first int is the total packet length and must match the allocated size.
		packet.putInt(48);
		packet.putInt(SSDef.KEY_CODE);
		// command id of set start mode
		packet.putInt(98);
		packet.putInt(0);
		// get the local MAC address
		byte[] macaddress = getMACAddressBytes(m_ConManager);
		if (macaddress == null) {
			// May be WIFI is off.
			Log.w("SSDevCtl",
					"prepareSetStartModeRequest: WIFI is off during connecting.");
			return null;
		}
		packet.put(macaddress);
		packet.put((byte) 0);
		packet.put((byte) 0);
		// parameter 1, parameter 2 is 0
		packet.putInt(0);
		packet.putInt(0);
		packet.putInt(2);
		// requested start mode of the target device
		if (m_targetDevice.getStartMode() == 1) {
			packet.putInt(1);
		}else{
			packet.putInt(0);
		}
		packet.putInt(0);
		// reserve
		packet.putInt(0x00000000);

		return packet.array();
	}

	private void rotateJPG180(String fileName) {
		MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode page rotate begin ; angle is 180.", false);
		String strTempPath = PreferenceManager.getInstance(m_ConManager)
				.getInfo().getDataPath()
				+ File.separator + ".temp" + File.separator;
		FileManager.getInstance(m_ConManager);
		Boolean bDebug = MyLog.getLogMode() == 1;
		String logPath = PreferenceManager.getLogPath();
		FileEdit mFileEdit = new FileEdit(bDebug, logPath, "PFU ScanSnap #",
				strTempPath);

		try {
			// The temp directory under the data path must exist before the rotation runs. Failures
			// here and in the rotation are only logged, and the file is left as it was.
			if (!new File(strTempPath).exists()) {
				new File(strTempPath).mkdirs();
			}
		} catch (Exception e) {
			MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode Err ocurred when create temp file "+e, false);
			return;
		}
		if (mFileEdit.JPEGRotate(fileName, 180) != FileEdit.FILEEDIT_RETURN_OK) {
			MyLog.addLog("SSDevCtl", "rotateJPG180() : false : PDF save err after open"+mFileEdit.getNativeErrno(), false);
			return;
		}

		MyLog.addLog("SSDevCtl", "rotateJPG180() : JPEG mode page rotate over ; angle is 180.", false);
	}

	/**
	 * Reserve the scanner.
	 * 
	 * @param result
	 *            If failed, this information will be filled with the error
	 *            type.
	 * @return Whether the reservation succeeds.
	 */
	private boolean doSetupReserveScanner(SSResult result, int errorMode) {
		MyLog.addLog("SSDevCtl",
				"Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";doSetupReserveScanner(SSResult result) : Begin", false);
		result.clear();

		boolean bSucc;
		// m_bReserved is cleared before the attempt and set only on success, so a failed attempt
		// never leaves it true.
		synchronized (SSDevCtl.this) {
			m_bReserved = false;
			boolean bRet = reserveSetupScanner(result, errorMode);
			if (bRet == false) {
				// Reserve fail
				bSucc = false;
			} else {
				m_bReserved = true;
				bSucc = true;
			}
		}
		MyLog.addLog("SSDevCtl",
				"Current Thread id :"
						+ Thread.currentThread().getId()
						+ ";doSetupReserveScanner(SSResult result) : Over", false);

		return bSucc;
	}

	/**
	 * Connect to an ScanSnap device.
	 * 
	 * @return whether the connection succeeded.
	 */
	private boolean connectSetupDevice(int type) {
		MyLog.addLog("SSDevCtl", "Current Thread id :"
				+ Thread.currentThread().getId()
				+ ";connectSetupDevice() : Begin", false);
		// Start connecting the device
		boolean err = false;
		SSResult result = new SSResult();

		// Check target device.
		if (m_targetDevice == null) {
			Log.w("SSDevCtl", "Target device information disappeared.");
			result.m_errMethodCall = SSResult.enmCallErr.errConUnknownTarget;
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : Over", false);
			err = true;
		}

		// This writes the shared static SSDef.KEY_CODE, which prepareSetStartModeRequest and later
		// packets read, so it must be set before the reservation below.
		SSDef.KEY_CODE = 1447382611;

		// A reservation left from an earlier connection is released before reserving again. A
		// failed release is only logged.
		if (m_bReserved) {
			boolean bRet = doReleaseScanner(1, new SSResult());
			if (bRet == false) {
				Log.e("SSDevCtl", "Failed to release the scanner.");
			}
			m_bReserved = false;
		}
		// Reserve the scanner.
		if (!err && !m_bCancelConnect && !doSetupReserveScanner(result, type)) {
			err = true;
		}

		// Get the wifi status of host
		if (!err && !m_bCancelConnect) {
			doGetWifiStatus();
		}
		// Get the start mode of host
		if (!err && !m_bCancelConnect) {
			doGetStartMode();
		}

		// Get the host status.
		if (!err && !m_bCancelConnect && !doInquiry(0, result)) {
			err = true;
		}
		/* Err of host */
		if (err && !m_bCancelConnect) {
			if (result.m_nScanStatus == 2) {
				// Check Condition
				m_sense = new SSSense();
				SSResult result3 = new SSResult();
				if (!doRequestSense(true, m_sense, result3)) {
					result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
				} else {
					analysisCheckCondition(m_sense, result);
				}
			} else if (result.m_nScanStatus == 8) {
				result.m_errMethodCall = SSResult.enmCallErr.errBusy;
			}
		}

		// Start the socket handlers.
		if (!err && !m_bCancelConnect) {
			if (!startTriggerServer(m_nTriggerPort)) {
				err = true;
			}
		}
		if (!err && !m_bCancelConnect) {
			m_bFoundBtrErrInScan = false;
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED);
		} else {
			// The trigger loop is stopped and its thread joined before the scanner is released, so
			// the loop does not outlive the failed connection.
			if (m_bTriggerLoop) {
				m_bStopTriggerLoop = true;
				if (m_threadTrigger != null) {
					try {
						m_threadTrigger.join();
						m_threadTrigger = null;
					} catch (Throwable th) {
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", th);
						MyLog.addLog("SSDevCtl", "Current Thread id :"
								+ Thread.currentThread().getId()
								+ ";m_threadTrigger.join()Err : Unknown error in device connecting thread.", false);
					}
				}
			}

			if (m_bReserved) {
				boolean bRet = doReleaseScanner(1, new SSResult());
				if (bRet == false) {
					Log.e("SSDevCtl", "Failed to release the scanner.");
				}
				m_bReserved = false;
			}
		}

		try {
			Thread.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!m_bCancelConnect) {
			if (err) {
				// A cancelled reservation is reported as canceled, not failed. m_result is
				// replaced only on a real failure.
				if (result.m_errMethodCall
						.compareTo(SSResult.enmCallErr.errReserveScannerCancelled) == 0) {
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
				} else {
					m_result = result;
					setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				}
			}
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : over", false);
		} else {
			setConStatus(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
			MyLog.addLog("SSDevCtl", "Current Thread id :"
					+ Thread.currentThread().getId()
					+ ";connectSetupDevice() : canceled", false);
		}

		return (err ? false : true);
	}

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
