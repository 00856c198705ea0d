/*
 * Runs as an Android Service that discovers scanners and PC hosts, drives the connection state
 * machine and shows dialogs on the activity held in ServiceBindActivity.curContext. Clients bind
 * through MyBinder or send requests to the Messenger backed by IncomingHandler, and get status
 * codes back from sendMsgToClients. StartConnection clears state with stopAllActions;
 * startDeviceFinding then reads ports from preferences, opens the DeviceFinder receivers and
 * starts a one-second timer that calls checkHostInfoToConnect. A chosen host moves setConStatus to
 * CONNECTING, which creates SSDevCtl or FileTransfer. CONNECTED then saves the host and starts the
 * polling timers. initialObjects must have run before any of this.
 */
package com.belnonex.pfu.net;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SplashActivity;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import android.os.Bundle;
import android.os.Message;
import com.belnonex.pfu.ScanSnapConnectApplication.ConnectionListActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.WaitProgressManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanerActivityExtendsServiceBindAct;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.file.BaseFileInfo;
import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import android.os.RemoteException;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.SettingWizardActivity;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import java.util.TimerTask;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivityExtendsActicity;
import com.belnonex.pfu.ScanSnapConnectApplication.ReadmeActivity;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.Calendar;

/*******************************************************************
 * 接続管理サービスクラスです。
 *******************************************************************/
/**
 * This class handles the communication with the device.
 */
/**
 *	<p>This class provide connect manager functions </p>
 *
 */
/**
 * 网络的连接的Service，包括设备的查找、自动连接等功能管理
 * 
 */
public class ConnectionManager extends Service{

    /**
     * Custom actions that onStartCommand compares with the incoming intent. A null intent or a
     * null action is handled like WIFI_START_ACTION, but only while at least one client is
     * registered.
     */
    protected static String WIFI_START_ACTION = "com.belnonex.pfu.net.action.START_CONNECTION";
    protected static String WIFI_STOP_ACTION = "com.belnonex.pfu.net.action.STOP_CONNECTION";
    /**
     * Also registered on m_receiver in initialObjects. When it reaches onStartCommand, the service
     * pauses file copying, stops the connection synchronously and stops itself.
     */
    protected static String DEVICE_SHUTDOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";
    /**
     * Log tag. Most methods pass the literal "Service" instead, which is the same text.
     */
    public static final String TAG = "Service";

    /**
     * Response wait time in milliseconds: the preference holds seconds, multiplied by 1000. It is
     * the DeviceFinder interval for heartbeat finding, restartDeviceFinding and keep-alive checks.
     */
    private int m_nInterval; 

    /**
     * 61 equals the 60 + 1 tick limit that checkHostInfoToConnect applies to automatic connection.
     * Each tick is one second of the host check timer, so the limit is roughly one minute of
     * waiting.
     */
    private static final int TARGET_FINDING_RETRY_CNT_AUTO = 61;
    static private final int FINDING_INTERVAL_AUTO = 1000;

    /**
     * 4 equals the tick limit used for manual connection in checkHostInfoToConnect and the limit
     * in checkScannerNameToConnect.
     */
    static private final int TARGET_FINDING_CNT_SPECIFIED = 4;
    static private final int FINDING_INTERVAL_SPECIFIED = 1000;

    /**
     * One second, the same period the host check and reconnect timers use as a literal.
     */
    static private final int TIME_WAIT_RESPONCE_INTERVAL = 1000;

    /**
     * Connection states written by setConStatus. Every value except CON_STATUS_IDLE has its own
     * branch there. IDLE is the starting value, and updateHostListNow skips its search in that
     * state.
     */
    public enum enmConnectionStatus {
        CON_STATUS_IDLE, // init connect status
        CON_STATUS_CONNECTING, // connecting
        CON_STATUS_CONNECTED, // connect complete
        CON_STATUS_CONNECTFAILED, // connect failed
        CON_STATUS_SHUTDOWN, // shutdown connectivity
        CON_STATUS_CONNECTCANCELED // cancel connecting
    }

    // notify firmware updating status
    public enum enmScannerFirmUpdateStatus {
        /**
         * Stored in m_firmUpdateStatus. Several paths test for SCANNER_FIRM_UPDATE_STATUS_UPDATING
         * so they do not stop the connection or restart searching while the device is updating.
         */
        SCANNER_FIRM_UPDATE_STATUS_START, SCANNER_FIRM_UPDATE_STATUS_SENDING, SCANNER_FIRM_UPDATE_STATUS_UPDATING, SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC, SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR;
    }

    /**
     * Codes sent to registered clients. Much of the class sends the numeric literal instead; for
     * example, setConStatus sends 200, 201, 202 and 203 for shutdown, connecting, connected and
     * failed.
     */
    public static final int MSG_CONNECT_SHUTDOWN = 200;
    public static final int MSG_CONNECTING = 201;
    public static final int MSG_CONNECTED = 202;
    public static final int MSG_CONNECT_FAILED = 203;
    public static final int MSG_SHOW_FIEL_PROGRESS = 204;
    public static final int MSG_CLOSE_FIEL_PROGRESS = 205;
    public static final int MSG_FILE_ADDED = 206;
    public static final int MSG_FILE_FAILED = 207;
    public static final int MSG_FILE_CANCELED = 208;
    public static final int MSG_DISCONNECT = 209;

    /**
     * IncomingHandler also handles 300 itself. Whether a client sends it or the service sends it
     * to its own Messenger, it starts an asynchronous stop and then either stops the service or
     * echoes 300 to the clients.
     */
    public static final int MSG_FINISH = 300;
    public static final int MSG_RECFILE_BEGIN = 301;
    public static final int MSG_RECFILE_FINISH = 302;
    public static final int MSG_CONNECT_START = 303;
    public static final int MSG_UPDATE_SCAN_PAPER = 304;
    public static final int MSG_CLOSE_SCAN_ACTIVITY = 305;
    public static final int MSG_SCAN_SHOW_ERR_ACTIVITY = 306;
    public static final int MSG_WIFI_STOP = 307;
    public static final int MSG_REALSE_OWN = 308;
    public static final int MSG_SCAN_PAPERS = 309;

    /**
     * Requests from clients. IncomingHandler matches 101 to 108 and 401 by number. DelayHandler
     * replays 103, 106, 108 and 109 every 100 ms while the scanner is busy.
     */
    public static final int MSG_REGISTER_CLIENT = 101;
    public static final int MSG_UNREGISTER_CLIENT = 102;
    public static final int MSG_START_CONNECT = 103;
    public static final int MSG_STOP_CONNECT = 104;
    public static final int MSG_UPDATE_LIST = 105;
    public static final int MSG_SPECIFY_HOST = 106;
    public static final int MSG_DLG_SHOWN = 107;
    public static final int MSG_SPECIFY_HOST_UNICAST = 108;
    public static final int MSG_SPECIFY_HOST_SETUP = 109;
    public static final int MSG_RECONNECT = 401;

    public static final int MSG_SCAN_RELEASE = 400;
    public static final int MSG_MOVE_OVER = 403;
    public static final int MSG_NEED_MOVE_FILE = 402;
    public static final int MSG_BACK_DELETE_OVER = 404;
    public static final int MSG_EXTERNAL_APP_CALL_START_CONNECT = 405;

    public static final int MSG_SCAN_CONTINUE = 406;
    public static final int MSG_SCAN_END = 407;
    public static final int MSG_GET_WIFI_MODE_OVER = 408;
    public static final int MSG_CLEAR_CONNECTIVITY = 406;

    /**
     * Battery and wifi codes: doCheckBaterryStatus sends 409, and the battery timer sends 408 and
     * 411 every 30 seconds.
     */
    public static final int MSG_BATTERY_LOW = 409;
    public static final int MSG_UPDATE_WIFI_STATUS = 411;
    public static final int MSG_CHECK_TEMPERATURE_ALERT = 412;
    public static final int MSG_CHECK_TEMPERATURE_ALERT_DISCONNECTED = 413;
    public static final int MSG_BATTERY_SAVE_MODE_DISCONNECT = 414;
    public static final int MSG_IX100_BATTERY_LOW_ZERO = 415;

    public static final int MSG_FIRM_UPDATE_BEGIN = 417;
    public static final int MSG_FIRM_UPDATE_UPDATE_VIEW = 418;
    public static final int MSG_FIRM_UPDATE_END = 419;

    public static final int MSG_FIRM_UPDATE_UPDATE_SENDING_PRO = 420;
    public static final int MSG_FIRM_UPDATE_UPDATE_SENDING_OVER = 421;
    public static final int MSG_FIRM_UPDATE_UPDATE_UPDATING_OVER = 423;
    public static final int MSG_FIRM_UPDATE_UPDATE_SEARCH_OVER = 424;
    public static final int MSG_FIRM_UPDATE_UPDATE_UPDATING_PRO = 422;
    public static final int MSG_FIRM_UPDATE_ERR = 425;
    public static final int MSG_REFRESH = 426;              //refresh.
    public static final int MSG_SCAN_END_NORN = 427;        //finished scan when connected to NORN
    public static final int MSG_SCAN_CANCEL_NORN = 428;     //cancel scan when connected to NORN
    public static final int MSG_SCAN_MODE_CHANGE_TO_CONTINUOUS = 429;   //change to continuous scan of button menu
    public static final int MSG_SCAN_MODE_CHANGE_TO_MANUAL_FEED = 430;  //change to manual feed of button menu
    public static final int MSG_SET_START_MODE_ERR = 431;       //error of setting startmode for button action
    public static final int MSG_SET_START_MODE_SUCCESS = 432;   //success of setting startmode for button action
    public static final int MSG_SET_WIFI_NETWORK = 433;         //set wifi network.
    /**
     * 434 and 435 arrive from clients and start or stop the 8-second scanner search timer.
     */
    public static final int MSG_TO_SERVICE_START_SEARCH_TIMER = 434;
    public static final int MSG_TO_SERVICE_STOP_SEARCH_TIMER = 435;
    /**
     * Sent by startSetWifiNetwork when the controller rejects the wifi settings.
     */
    public static final int MSG_SET_WIFI_NETWORK_ERR = 436;     //error of setting wifi network.

    /**
     * 30000 ms, the same value as the 30 * 1000 interval written in startGetBatteryStatus.
     */
    public static final int GET_BATTERY_INFO_TIMER_INTERVAL = 30000;

    /**
     * build dialog when save pdf files	SDCARD
     */
    public static final int DIALOG_SAVE_PDF = 0;
    /**
     * showSavePDFDialog only acts on DIALOG_SAVE_PDF. For any other value its posted task does
     * nothing.
     */
    public static final int DIALOG_CANCLE_PDF = 1;
    
    public static final boolean m_isAutoService = false;

    /**
     * Evaluated once, when the class loads. While it is false, ssDataDirectoryExist treats every
     * data folder as unusable.
     */
    public static volatile boolean m_bSDCardExists = Environment
            .getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    /**
     * Set true only when the flag-based startDeviceFinding starts its host check timer.
     * stopDeviceFinding, terminateDeviceFinding and the failed, canceled, connecting and connected
     * transitions all clear it.
     */
    public static boolean m_bFindDevice = false;
    /**
     * Dismissed and cleared on the main thread by doDimissScanPaperProgressDlg.
     */
    public static ProgressDialog m_pDialog = null;
    //before reading pdf  ,need to press yes
    public static AlertDialog m_cancelReadDialog = null;
    /**
     * Page counter read by checkFileCount. In single-file mode, recovery is refused once it
     * exceeds 1000.
     */
    public static int m_nCurPageNumber = 1;
	/**
	 * Shared by the delete-PDF dialog and the PDF error dialog, so while it is non-null neither
	 * can open. While it is set, getScannerStatus reports scanning and getExternalAppCallStatus
	 * reports 3.
	 */
	private static AlertDialog m_scanErrorMsgDialog = null;
	// Dialog shown when the scan operation has ended
    public static AlertDialog m_scanEndDialog = null;
    public static AlertDialog m_ScannerDisConnectAlert = null;
    /**
     * Set by doKeepAliveError to mark a lost connection and cleared when a new connection enters
     * CONNECTING. ConnectScannerThread clears it for its connect attempt and sets it back
     * afterwards.
     */
    public static boolean scan_interrupt = false;
    /**
     * The dialog built by doShowServiceDialog. hideTopWindow dismisses it and clears its builder,
     * so a newer message can replace it.
     */
    public static AlertDialog m_serviceDlg = null;

    /**
     * need show message when can't find scansnap device for android is not stop
     * it
     */
    public static boolean m_bIsNeedShowMsg = false;

    /** シャットダウン中か否か */
    public static boolean m_isShutdownIn = false;
    /**
     * Background threads for moving or deleting files after a scan. Each sets its own reference to
     * null when it finishes. getShowDlg and restoreDlg only bring back the progress dialog while
     * one of them is alive.
     */
    private Thread autoBackMoveFileThread;
    private Thread autoBackDeleteFileThread;

	/**
	 * Reset to 0 when onStartCommand receives CLEAR_NOTIF_NUM.
	 */
	private volatile static int m_nFileIndex = 0;

    /** 接続済みか否か */
    public static boolean m_bConnected = false;

    /**
     * Values for m_nConnectedType. CONNECTED sets PC_OR_MAC for file-transfer hosts and SCANNER
     * for host type 48. Every shutdown, failure or cancel resets it to NONE.
     */
    public static int CONNECTED_HOST_TYPE_NONE = 0;
    public static int CONNECTED_HOST_TYPE_PC_OR_MAC = 1;
    public static int CONNECTED_HOST_TYPE_SCANNER = 2;
	// Handler used to deliver delayed messages.
    public static DelayHandler m_delayHander = null;

    /**
     * Tick counter of the host check timers, reset to 0 whenever a search starts.
     * checkHostInfoToConnect compares it with 4 or 61 and checkScannerNameToConnect with 4.
     * clearHostList uses it to clear only on every fifth tick.
     */
    private int m_cntRetryFindTargetHostInfo = 0;
    /**
     * Tick counter of the reconnect timer, reset by startReconnectFindingUnicast.
     * checkHostInfoToReConnect gives up once it exceeds 61.
     */
    private int m_cntReconnectTargetHostInfo = 0;

    public static boolean m_isReceivingFile = false;

    // Flag
    private boolean m_bStartDeviceFinding;

    /**
     * Discovered hosts plus the connect target. Created by initialObjects; most connection methods
     * use it without a null check, so it must exist before they run.
     */
    private HostListArray m_hostList; // host list array
    private String m_strFolderPath; // download file path
    /** PDFファイルパス */
    private String m_strPdfPath;
    /**
     * Set by each search starter: true for reconnect and automatic search, false for unicast and
     * by-name search. terminateDeviceFinding clears it when an automatic target is still set after
     * shutdown.
     */
    public static boolean m_bIsAutoConnect = true; // wifi is disconnect, or
                                                    // wifi have been exit,
                                                    // connection start auto
                                                    // again
    public static boolean m_bWifi = true; // When wifi is disconnect, change it to false. When wifi is connect, change it to true.

    /**
     * Set by the setup variants before connecting and reset to -1 by stopAllActions. The value 3
     * makes CONNECTED clear the IP and host name instead of saving them, and suppresses the
     * manual-failure dialog in checkHostInfoToConnect.
     */
    private int m_nConnectHostType;
    /**
     * Stored together with m_strDlgMsg by doShowUpdateErrDlg, so getShowDlg can pass it on to
     * restoreDlg.
     */
    private int m_nProcessType;
    private int m_nServerPort, m_nReceivePort;

    /**
     * StopConnectionAsync sets it false before its worker starts and true once the worker has
     * posted the listener. onDestroy polls it when OSUtils.IsChromeOS() holds.
     */
    public boolean m_isEndStopConnection = false;     //for chrome os

    /**
     * Volatile because timer and worker threads call setConStatus while other threads read the
     * state.
     */
    private volatile enmConnectionStatus m_ConStatus = enmConnectionStatus.CON_STATUS_IDLE;

    /** デバイスファインダオブジェクト */
    private DeviceFinder m_deviceFinder = null;
    /** ファイル転送オブジェクト */
    private FileTransfer m_fileTransfer = null;
    private ScanSnapBroadcastReceiver m_receiver = null;
    private ScanSnapBroadcastReceiver m_mediaReceiver = null;
	/** UDP find timer */
    private Timer m_timerFindTargetHostInfo = null;
	// 再接続チェック用タイマー
    private Timer m_timerReconnectTargetInfo = null;

    /**
     * Read from preferences by the search starters. After connecting it is passed to
     * startHeartBeating, where it decides whether finding runs in preheat mode.
     */
    private boolean m_bAutoUpdate = false; // false, auto backup disable; true,
                                            // auto backup enable
    private String m_strDir = null;

    /**
     * Copied into every new FileTransfer in the CONNECTING branch, so a stop requested before the
     * transfer object existed still applies.
     */
    private volatile boolean m_bStopFileTransFromUI = false;
    /**
     * True while the connection machinery is started. StartConnection and startConnect return
     * early while it is set; StopConnection and stopConnectionAsync only act while it is set.
     */
    private volatile boolean m_bRunning = false;
    /**
     * Messengers of registered clients. IncomingHandler adds and removes entries and
     * sendMsgToClients iterates them, always while synchronized on this list.
     */
    private volatile ArrayList<Messenger> m_clients = new ArrayList<Messenger>();

    /**
     * Set when MSG_FINISH completes while clients are still registered, just before 300 is echoed
     * to them.
     */
    private volatile boolean m_bFinish = false;

    /**
     * Used only as the monitor that case 107 of IncomingHandler notifies.
     */
    protected Boolean m_bDlgShown = false;
    private ProgressDialog m_cancelWaitDlg = null;
    /**
     * Host captured by doKeepAliveError after the link drops. ReConnectScan consumes it and sets
     * it back to null.
     */
    public HostInfo BreakedScanInfo = null;
    /**
     * Lock objects. The first guards the host check timer and the second the reconnect timer. The
     * third serializes the CONNECTING branch and the creation of start and stop worker threads.
     */
    private Object m_stopFindHostTimerobj = new Object();
    private Object m_stopUniSendTimerobj = new Object();
    private Object m_settingStatusobj = new Object();
    /**
     * is create or not pdf files
     */
    private boolean m_bPDFCreated = false;
    /**
     * While true, getExternalAppCallStatus reports 3, the value of EXTERNAL_CALL_STATUS_SCAN_END.
     */
    private boolean m_bSendingDataToExternalApp = false;
    /**
     * 500 ms polling timer created by MSG_START_CONNECT when the wait-progress flag is set. Its
     * task cancels and clears it once it starts the connection.
     */
    Timer m_waitTimer   = null;
    /**
     * Holds one of the UserAction values. An unregister during a firmware update stores 3, and
     * MSG_START_CONNECT during an update stores 0.
     */
    private int m_nUserAction = 0;
    /**
     * Text of the dialog the service is showing. getShowDlg saves it, and it is cleared when that
     * dialog closes. It also tells the delete-PDF dialog apart from the PDF error dialog, since
     * both use one field.
     */
    private String m_strDlgMsg = null;
    /**
     * Last arguments given to doShowAlert. startScan reuses them to restart the search, and
     * getShowDlg saves them so the retry dialog can be restored.
     */
    private boolean m_bAutoConnect = false;
    private boolean m_bIPSpecify = false;

    /**
     * Host offered for reconnection by doDisconnectAlert and doShowBatteryWarningDlg. getShowDlg
     * stores it in ManagerDlg.mHostInfo.
     */
    private HostInfo m_hostToReConnect = null;
    /**
     * Daemon timer started by startSearchScannerTimer. Non-null means a search loop is already
     * running.
     */
    public Timer m_SearchScannerTimer = null;
    private boolean m_bEmergencyStopContinueScan = false;
    private boolean m_bEmergencyStopStopScan = false;
    private boolean m_bCancelScan = false;
    /**
     * Set true by startRecovery and false on CONNECTED. While it is true, getScannerStatus reports
     * scanning.
     */
    private boolean m_bContinueScan;
    /**
     * Makes doShowBatteryWarningToast show the low-battery toast only once, until
     * doCheckBaterryStatus sees charging at a normal level.
     */
    private boolean m_bBatteryWarningMsgShowed = false;
    /**
     * Set through setCanNotReadStatus. While it is true, getScannerStatus reports scanning.
     */
    private boolean m_bScanCanNotRead = false;

    private Timer m_getBatteryStatusTimer = null;
    private AlertDialog m_batteryWarningDlg = null;
    private AlertDialog m_temperatureWarningDlg = null;

    /**
     * Shared by doShowAlert, doDisconnectAlert and retryConnectAlert. Each builds a dialog only
     * while this is null, so at most one of those three alerts exists, and every button handler
     * must reset it.
     */
    public static AlertDialog.Builder m_builder = null;
    /**
     * Guard for doShowServiceDialog and doShowDialog: each builds only while it is null. The OK
     * buttons or hideTopWindow reset it.
     */
    public static AlertDialog.Builder m_bDiaBuilder = null;

    public static AlertDialog m_bDialog = null;
    /**
     * Messenger around IncomingHandler. MyBinder.getMessengerBinder hands its binder to clients,
     * and the service also sends 300 through it to itself.
     */
    final Messenger m_Messenger = new Messenger(new IncomingHandler());
    /**
     * Local binder returned by onBind, so clients in the same process can call the service
     * directly.
     */
    private final IBinder binder = new MyBinder();

    /**
     * getter和setter方法,供service和MainActivity之间作搜索结果sync使用
     */
    private HostInfo m_hostSearched = null;
    
    /**
     * show notification in statusbar and content
     */
    private NotificationManager m_NM = null;
    private Notification m_notificationSvc = null;
    private Notification m_notificationFile = null;

    /**
     * Static so enforceReleaseScanner can stop and drop the controller without a service instance.
     * CONNECTING, connectScanner and setSSDevCtlRef assign it; stopFileScan and
     * enforceReleaseScanner clear it.
     */
    private static SSDevCtl m_ssDevCtl;

    /**
     * Callback the asynchronous stop runs on the main thread when it finishes. Callers assign a
     * fresh listener immediately before each StopConnectionAsync or stopConnectionAsync call.
     */
    public StopConnectionListener m_stopConnectionListener = null;
    // Listener
    public StartConnectionListener m_startConnectionListener = null;
    /**
     * Callback the specify-host runnables post to the main thread after their specify call
     * returns. The start listener above works the same way for StartConnectionAsync, after
     * StartConnection returns.
     */
    public SpecifyHostListener m_specifyHostListener = null;
    /**
     * Receives the result list of each run of the 8-second search timer, called on the timer
     * thread.
     */
    public SearchDevicesListener m_searchDevicesListener = null;

    /**
     * Handlers created while the service is constructed, which happens on the main thread. Tasks
     * posted to them can therefore touch views and dialogs safely on that thread.
     */
    private Handler handler = new Handler();
    private Handler alertHandler = new Handler();
    
    /**
     * listener--interface that connection thread stop end
     * 
     */
    public static interface StopConnectionListener {
        void OnStopConnectionCompleted();
    }

    /**
     * listener--interface that connection thread start end
     * 
     */
    public static interface StartConnectionListener {
        void OnStartConnectionCompleted();
    }

    /**
     * listener--interface for specify scannersnap device
     * 
     */
    public static interface SpecifyHostListener {
        void OnSpecifyHostAsyncCompleted();
    }

    /**
     * listener--interface send out the search scannersnap device message
     * 
     */
    public static interface SearchDevicesListener {
        void OnSearchDevicesFound(List<HostInfo> hostList);
    }

    /**
     * Local IBinder lets activity to get a reference to the service
     * 
     */
    public class MyBinder extends Binder {
        /**
         * Returns the service itself, for clients bound in the same process.
         */
        public ConnectionManager getService() {
            return ConnectionManager.this;
        }

        /**
         * Lets a bound client use the Messenger channel without a second binding.
         */
        public IBinder getMessengerBinder() {
            return m_Messenger.getBinder();
        }
    }

    /*
     * Disconnect Connection Mode
     */
    public static final int DISCONNECT_MODE_15_MINUTES = 1;
    /**
     * Reason codes for disconnecting. doDisConnectScannner passes its reason unchanged to
     * SSDevCtl.doDisConnectDevice.
     */
    public static final int DISCONNECT_MODE_IX100_TEMPERATURE_ALERT = 2;
    public static final int DISCONNECT_MODE_IX100_BATTERY_SAVE_MODE = 3;
    public static final int DISCONNECT_MODE_IX100_FIRMUPDATE_TRIGGER_RELEASE = 6;
    public static final int DISCONNECT_MODE_IX100_FIRMUPDATE_CMD = 5;
    public static final int DISCONNECT_MODE_IX100_BATTERY_ERR = 7;
    public static final int DISCONNECT_MODE_NORN_RELEASE_ORDER = 8;
    public static final int DISCONNECT_MODE_IX1300_SETUP = 9;

    private static final int MAX_RETRY_TIME = 3;
    /**
     * Bundle keys and tags for saving a visible dialog. getShowDlg and restoreDlg use the same
     * strings, written as literals.
     */
    private static final String DLG_SAVED_ID = "dlg_saved_id";
    private static final String DLG_SHOWING_TAG = "dlg_showing_tag";
    private static final String DLG_SAVED_MSG = "dlg_saved_msg";
    private static final String DLG_SAVED_ID_NODIRECTORY_DLG = "id_nodirectory_dlg";
    private static final String DLG_SAVED_SCAN_OR_MOVE_OVER_DLG = "id_show_scan_or_move_over_dlg";
    private static final String DLG_SAVED_ID_MOVE_FILE_DLG = "id_move_file_dlg";
    private static final String DLG_SAVED_ID_SHOW_RETRY_CONNECT_DLG = "id_retry_connect_dlg";
    private static final String DLG_SAVED_ID_SHOW_RETRY_SEARCH_DLG = "id_retry_search_dlg";
    private static final String DLG_SAVED_ID_SHOW_DLG = "id_show_dlg";
    private static final String DLG_SAVED_ID_SHOW_SERVICE_DLG = "id_show_service_dlg";
    private static final String DLG_FIRM_UPDATE_ERR = "id_firm_update_dlg";
    private static final String DLG_GUIDANCE_CONNECT_COMPLETE = "id_guidance_connect_complete_dlg";
    private static final String DLG_SAVED_ID_IX100_BATTERY_WARNING_DLG = "id_ix100_battery_warnig_dlg";
    private static final String DLG_SAVED_ID_CALLBACK_ERR_DLG   = "id_callback_err_dlg";
    public static String CLEAR_NOTIF_NUM = "com.belnonex.pfu.net.action.CLEAR_NOTIF_NUM";
    private static final String DLG_SAVED_ID_DELETE_PDF_DLG  = "id_delete_pdf_dlg";
    private static final String DLG_SAVED_ID_FIFTEEN_MINUTES_DISCONNECT_DLG  = "id_fifteen_minutes_disconnect_dlg";
    
    private static final String DLG_SAVE_ID_PDF_ERR_DLG = "id_pdf_err_dlg";
    
    /**
     * Retry and storage dialogs. Each method that shows one only does so while its field is null,
     * and the button handlers set the field back to null.
     */
    private AlertDialog m_saveNoDirectoryDlg = null;
    private AlertDialog m_retrySearchDlg = null;
    private AlertDialog m_retryConnectDlg = null;
    private ProgressDialog m_saveDialog;
       
    
    /**
     * doDismissAlertDlg removes doScanPaperAlertRunnable from this handler.
     */
    Handler m_scanPaperProgressHandler = new Handler();
    Runnable doScanPaperAlertRunnable = null;
    
    /**
     * Posts completion listeners and the wait dialog back to the main thread from worker threads.
     */
    Handler m_waitHandler = new Handler();
    
    /** 接続したホストの種別 */
    private int m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
	/**
	 * Timer for the 5-second wifi polling and the last status it read. stopGetWifiStatus resets
	 * the status to 0.
	 */
	private Timer m_getWifiStatusTimer = null;
    private int m_nWifiStatus = 0;
    
    /**
     * Stops showSavePDFDialog from creating a second progress dialog until doDisSavePDFDialog has
     * dismissed the first.
     */
    private boolean saveDialogShowing = false;
	
    private Handler showSavePDFDialogHandler = new Handler();
    private Handler dismissSaveDialogHandler = new Handler();
    private Handler selectFileToMoveHandler = new Handler();
    private Handler showDeletePDFDialogHandler = new Handler();
    
	private AlertDialog m_DeletePDFDialog = null;
    private AlertDialog.Builder m_DeletePDFDialogBuilder = null;
    private ProgressDialog autoMoveProgressDialog ;
    public boolean b_deletePDF = false;                 //for interactive with activity
    public Object m_waitFlag = new Object();            //for interactive with activity

	// Error dialog shown for driver / firmware update
    private AlertDialog m_updateErrDlg = null;
    public static final int FIRM_UPDATE_FINISH = 1;
    public static final int FIRM_UPDATE_START  = 2;
    
   /**
    * Written through setFirmUpdateStatus and read from timer, worker and main threads.
    */
   private volatile enmScannerFirmUpdateStatus m_firmUpdateStatus = enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START;

    private boolean m_bIsFirmUpdating = false;
    /**
     * Loop flag for findDeviceUinicast. Each call sets it true at the start and false once a host
     * is found.
     */
    private boolean m_bFindConnectedDevice = true;

    /**
     * The same value getUpdatedTime returns when there is no controller.
     */
    public static final int UPDATE_NO_TIME = -1;
    
    public static final int GUIDANCE_CONNECT_RESULT_ARRAY_LENGTH = 2;
    public static final int GUIDANCE_CONNECT_RESULT_OK           = 1;
    public static final int GUIDANCE_CONNECT_RESULT_FAILED       = 0;
    private AlertDialog   m_connectCompleteDlg                        = null;
    private ProgressDialog m_waitProgressDialog = null;
    /**
     * getExternalAppCallStatus returns these values as literals: 1 while the reading screen is
     * preparing, 3 while sending to the external app or while the scan error dialog exists, and 2
     * otherwise.
     */
    public static final int EXTERNAL_CALL_STATUS_CONNECTING  = 1;
    public static final int EXTERNAL_CALL_STATUS_SCANNING    = 2;
    public static final int EXTERNAL_CALL_STATUS_SCAN_END    = 3;

    static final private int NOTIFIY_SCANSNAP_SERVICE = 1;
    static final private int NOTIFIY_SCANSNAP_FILE = 2;

    /**
     * Always returns the local binder; the intent is not examined.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * run when service destroy
     */
    @Override
    public void onDestroy() {
        try {
            MyLog.addLog(TAG, "onDestroy " + this, false);

            // on Chrome OS wait a while for StopConnection to finish
            if (OSUtils.IsChromeOS()) {
            	// Waits for StopConnectionAsync's worker to finish. i reaches 100 after 99 sleeps
            	// of 100 ms, so the wait is at most about 9.9 seconds.
            	int i = 0;
                while(!m_isEndStopConnection) {
                	if(++i == 100) break;
                    Thread.sleep(100);                     
                }
			}

            // Synchronous stop; returns at once if the connection was not running.
            StopConnection();

            // The receivers were registered once in initialObjects and must be unregistered before
            // the service goes away.
            if (m_receiver != null) {
                unregisterReceiver(m_receiver);
            }
            if (m_mediaReceiver != null) {
                unregisterReceiver(m_mediaReceiver);
            }
            
            // When another app launched this one, every tracked activity is closed and the process
            // ends instead of staying alive.
            if(CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()){
                ActivityTask.getInstance().exit();
                MyLog.addLog(TAG, "ExternalAppCall ActivityTask.getInstance().exit()", false);
                super.onDestroy();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else{
                // Only the topmost task is examined. If its base activity is the main screen or
                // the setting wizard, the process is left alive; otherwise all activities are
                // closed and the process is killed.
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> appList = manager.getRunningTasks(1);
                
                if (appList != null) {
                    ActivityManager.RunningTaskInfo info = appList.get(0);
                    String launcher = info.baseActivity.toString();
                    if (launcher.contains("MainActivity") || launcher.contains("SettingWizardActivity")) {
                        super.onDestroy();
                        return;
                    } else {
                        ActivityTask.getInstance().exit();
                        MyLog.addLog(TAG, "ActivityTask.getInstance().exit()", false);
                        super.onDestroy();
                        android.os.Process.killProcess(android.os.Process.myPid());    
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Unexpected error in onDestroy.", e);
            MyLog.e(TAG, "Unexpected error in onDestroy.", e);
            e.printStackTrace();
        }
    }

    /**
     * initial some objects
     */
    public void initialObjects() throws Throwable {
        try{        
            MyLog.d(TAG, "initialObjects start"); 
            // Creates the per-instance objects afresh on every call, discarding any earlier host
            // list and finder. The file transfer and host check timer references are dropped as
            // well.
            m_delayHander = new DelayHandler();     
            m_hostList = new HostListArray();
            m_deviceFinder = new DeviceFinder(this);
            m_fileTransfer = null;
            m_timerFindTargetHostInfo = null;

            // Registered once per service instance: the null guard prevents a second
            // initialObjects call from registering the receiver twice.
            if (m_receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(DEVICE_SHUTDOWN_ACTION);
                m_receiver = new ScanSnapBroadcastReceiver();
                // Context.RECEIVER_EXPORTED exists from API level 33; older releases use the
                // two-argument overload.
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(m_receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(m_receiver, filter);
                }
            }

            if (m_mediaReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_EJECT);

                // Media broadcasts carry a file URI, and an IntentFilter without a data scheme
                // does not match intents that carry data. Without this scheme, these two actions
                // would never arrive.
                filter.addDataScheme("file");
                m_mediaReceiver = new ScanSnapBroadcastReceiver();
                if (Build.VERSION.SDK_INT >= 33) {
                    registerReceiver(m_mediaReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    registerReceiver(m_mediaReceiver, filter);
                }

            }
        }catch(Throwable e){
            Log.e(TAG, "Unexpected error in initialObjects.", e);
            MyLog.e(TAG, "Unexpected error in initialObjects.", e);
            e.printStackTrace();
            // Rethrown so callers such as onStartCommand and GetConnectScannerThread see the
            // failure.
            throw e;
        }
    }

    
    @Override
    public void onCreate() {  

        // Skips super.onCreate and all initialization while the splash screen has not finished.
        // onStartCommand then stops the service.
        if (SplashActivity.m_isInitial == false) {
            MyLog.d(TAG, "onCreate end SplashActivity.m_isInitial==false "); 
            return;
        }
        
        try{
            MyLog.d(TAG, "onCreate start "+this); 
            super.onCreate();
            initialObjects();
            
            MyLog.d(TAG, "onCreate over"); 
        }catch(Throwable e){
            Log.e(TAG, "Unexpected error in onDestroy.", e);
            MyLog.e(TAG, "Unexpected error in onDestroy.", e);
            e.printStackTrace();
        }
        // Runs even when initialObjects failed, but not after the early return above.
        CloudAPIManager.getInstance(this).setConnectServiceRef(this);
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			// A command that arrives before the splash screen has finished stops the service, and
			// the system still receives the sticky return value.
			if (!SplashActivity.m_isInitial){
				MyLog.d("Service", "onStartCommand==>end  m_isInitial==false");
				stopSelf();
				return Service.START_STICKY;
			}
			// Recovers from an onCreate that returned early or failed: any missing core object
			// triggers a full re-initialization.
			if(m_delayHander == null
					||m_hostList == null
					||m_deviceFinder == null
					||m_mediaReceiver == null
					||m_receiver == null){
				MyLog.d("Service", "onStartCommand: re-initial objects start");
				try {
					initialObjects();
					MyLog.d("Service", "onStartCommand: re-initial objects end");
				} catch (Throwable e) {
		    		Log.e("Service", "Unexpected error in onStartCommand.", e);
		    		MyLog.e("Service", "Unexpected error in onStartCommand.", e);	
					e.printStackTrace();
				}
			}
			
			// Device shutdown: pause file copying, stop synchronously and end the service.
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals(DEVICE_SHUTDOWN_ACTION)) {
				MoveFileActivity.m_bCopyPause = true;
				StopConnection();
				stopSelf();
			} else if ((intent == null
		            || intent.getAction() == null
		            || intent.getAction().equals(WIFI_START_ACTION))
		            && m_clients.size() > 0) {
				// A null intent, as when the system restarts this sticky service, or a null action
				// counts as a start request. It is only honored while at least one client is
				// registered.
				MyLog.d("Service", "onStartCommand==>StartConnection");
	            // On the connection list screen, the connection starts, then the finder and
	            // unicast timers are stopped again. Only the receivers stay open, with a toast if
	            // their ports cannot be opened.
	            if (ServiceBindActivity.curContext.getClass().equals(ConnectionListActivity.class)) {
	            	StartConnection();
	            	terminateDeviceFinding();
	            	startServerReceiving(true);
	            } else {
	            	// An external-app launch connects through MSG_EXTERNAL_APP_CALL_START_CONNECT
	            	// instead, so no search starts here.
	            	if(CarrySettingControl.getInstance(getApplicationContext()).isExternalAppCall()){
	            		//no need to start the connection
	            	} else{
			        	if(ServiceBindActivity.curContext  instanceof FirmUpdateActivity){
			        		MyLog.addLog("Service", "WIFI_START_ACTION : " + "FirmUpdateActivity", false);
			        		// On the firmware update screen, a stopped service only restarts the
			        		// search while the update is in the UPDATING state.
			        		if(!m_bRunning){
			        			if(getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING){
				        			// Index 2 of the current stack trace is the method that called
				        			// this one, so the log line names the caller.
				        			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Not Start Search!!");
				        			return Service.START_NOT_STICKY;
			        			}
				        		MyLog.d("Service",  Thread.currentThread().getStackTrace()[2].getMethodName() +" Open Search!!");
			        		}
			        	}
	 	            	// If starting fails, a toast is shown and 300 is sent to this service's
	 	            	// own Messenger, which triggers the asynchronous stop and the finish
	 	            	// notification.
	 	            	if(!StartConnection()){
	 	            		MyToast.showMyToast(this, getText(R.string.service_start_failed), 5000);
	 	            		Message notifyErrorIntent = Message.obtain(null, 300);
	 	            		m_Messenger.send(notifyErrorIntent);
	 	            		return Service.START_NOT_STICKY;
	 	            	}
	            	}
	            }

	            // Reached after both the connection-list path and the normal start path.
	            m_bWifi = true;
		    } else if (intent != null
		            && intent.getAction() != null
		            && intent.getAction().equals(CLEAR_NOTIF_NUM)) {
		        m_nFileIndex = 0;
		    } else if (intent != null
		            && intent.getAction() != null
		            && intent.getAction().equals(WIFI_STOP_ACTION)) {

		        MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION", false);
		        doDismissConnectCompleteDlg();
		        closeScanSnapSearchingDlg();
		        // The stop action is ignored while wifi is still enabled, so only an actual wifi
		        // switch-off tears the connection down.
		        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	        	if (wifiMgr.isWifiEnabled()){
	        		return Service.START_STICKY;
	        	}

				// The controller's connect loop is interrupted only if the connected state has not
				// been reached.
				if (m_ssDevCtl != null && !m_bConnected) {
					m_ssDevCtl.stopConnectLoop();
				}
				m_bWifi = false;
				// 307 tells clients that wifi stopped. It is sent only from the scan error screen
				// while a controller exists.
				if(m_ssDevCtl != null && ServiceBindActivity.curContext instanceof ScanErrActivity){
					//stop connecting when wifi is switched off
					sendMsgToClients(Message.obtain(null, 307));
				}
				
		        //for Serial External Application
	            if(CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()){
	            	// In external-app mode on the reading screen, status 1 shows the no-wifi
	            	// message as a service dialog and status 3 as a plain dialog. Status 2 shows
	            	// nothing.
	            	if (ServiceBindActivity.curContext instanceof ScannerReadingProActivity){
	            		if(getExternalAppCallStatus() == 1){
	            			doShowServiceDialog(getString(R.string.err_msg_not_connected_to_WiFi));
	            		}else if(getExternalAppCallStatus() == 3){
	            			doShowDialog(getString(R.string.err_msg_not_connected_to_WiFi));
	            		}
	            	}
	            }
		        
		        //If service is not running
		        MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> running is " + m_bRunning, false);
		        // Nothing is running, so nothing needs to be stopped.
		        if(!m_bRunning)
		        	return START_STICKY;
		        //if is firmupdate activity,
		        //set stop connection listener in order to deal with the message after service stopped. 
		        //update error message dialog should popup after the connection to wifi stopped.
		        if(!(ServiceBindActivity.curContext instanceof FirmUpdateActivity)){
		        	MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> Not FirmActivity", false);
		        	stopAllActions(true);
		        	m_bRunning = false;
		        }else{
		        	// On the firmware screen, the stop runs on a worker thread. When it completes,
		        	// the listener closes the wait dialog and shows the disconnect error with
		        	// process type 1, unless the update has reached UPDATING.
		        	MyLog.addLog("Service", "onStartCommand -> WIFI_STOP_ACTION -> FirmUpdate Activity", false);
		        	m_stopConnectionListener = new StopConnectionListener(){
					@Override
					public void OnStopConnectionCompleted() {

						WaitProgressManager.getInstance().dismiss();
						if(getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING)
							return;
						doShowUpdateErrDlg(getString(R.string.err_msg_scansnap_disconnected), 1);
					}};
					WaitProgressManager.getInstance().setShouldShowFlag(true);
					WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
					stopConnectionAsync(true);
		        }
		    } else {
		        // Any other action is ignored, and the service is not restarted if the system
		        // kills it.
		        return START_NOT_STICKY;
		    }
		} catch (Throwable t){
				Log.e("Service", "Failed to start command.");
				MyLog.e("Service", "Failed to start command.",t);
				return START_NOT_STICKY;
		}
		
		return Service.START_STICKY;
	}
	
	
	
	/**
	 * Snapshot of one visible dialog, taken by getShowDlg and replayed by restoreDlg. mBundle
	 * holds the showing flag, the tag and the message; the typed fields carry the extra objects
	 * that some dialogs need.
	 */
	public class ManagerDlg{
		public Bundle mBundle = new Bundle();
		//pdf
		public PDFCreater mCreater;
		public String mStrPDFPath;
		//fifteen_minutes_disconnect_dlg
		public HostInfo mHostInfo;
		//retry search dlg
		public boolean bAutoConnect;
		public boolean bIPSpecify;
		//for update
		public int nProcessType;
	}
	/**
	 * Dialogs are checked in a fixed priority order, and only the first one showing is saved. If
	 * none is showing, the bundle lacks the showing flag and restoreDlg does nothing.
	 */
	public ManagerDlg getShowDlg(){	
		MyLog.addLog("Service", "getShowDlg : begin", false);
		ManagerDlg dlg = new ManagerDlg();
		//service_dlg
		if(ConnectionManager.m_serviceDlg != null && ConnectionManager.m_serviceDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_service_dlg");		
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);		
		}else if(MyDialog.getInstance().callBackErrDlgShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_callback_err_dlg");		
		}else if(ConnectionManager.m_bDialog != null && ConnectionManager.m_bDialog.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_dlg");
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);		
		//pdf err Dlg
		}else if(ConnectionManager.m_scanErrorMsgDialog != null && ConnectionManager.m_scanErrorMsgDialog.isShowing()){
			// The PDF dialogs also need the creator and the path, so they can act on the file once
			// restored.
			dlg.mCreater = PDFCreater.getInstance();
			dlg.mStrPDFPath = m_strPdfPath;
			
			dlg.mBundle.putBoolean("dlg_showing_tag", true);	
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);
			// Both PDF dialogs live in m_scanErrorMsgDialog, so the saved message decides which
			// tag is stored.
			if(m_strDlgMsg.equals(getString(R.string.err_msg_scan_stop_delete))){	
				dlg.mBundle.putString("dlg_saved_id", "id_delete_pdf_dlg");			
			}else{
				dlg.mBundle.putString("dlg_saved_id", "id_pdf_err_dlg");
			}
		//fifteen_minutes_disconnect_dlg
		}else if(ConnectionManager.m_ScannerDisConnectAlert != null && ConnectionManager.m_ScannerDisConnectAlert.isShowing()){
			dlg.mHostInfo = m_hostToReConnect;
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_fifteen_minutes_disconnect_dlg");		
		//retry_connect_dlg
		}else if(m_retryConnectDlg != null && m_retryConnectDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_retry_connect_dlg");			
		//retry search dlg
		}else if(m_retrySearchDlg != null && m_retrySearchDlg.isShowing()){
			dlg.bAutoConnect = m_bAutoConnect;
			dlg.bIPSpecify = m_bIPSpecify;
			
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_retry_search_dlg");			
		//nodirectory dlg
		}else if(m_saveNoDirectoryDlg != null && m_saveNoDirectoryDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_nodirectory_dlg");	
		//auto move file dlg
		}else if(autoMoveProgressDialog != null && autoMoveProgressDialog.isShowing()){
			if(autoBackMoveFileThread != null && autoBackMoveFileThread.isAlive()){
				dlg.mBundle.putBoolean("dlg_showing_tag", true);			
				dlg.mBundle.putString("dlg_saved_id", "id_move_file_dlg");
			}else if(autoBackDeleteFileThread != null && autoBackDeleteFileThread.isAlive()){
				dlg.mBundle.putBoolean("dlg_showing_tag", true);			
				dlg.mBundle.putString("dlg_saved_id", "id_move_file_dlg");
			}
		//scan over dlg
		}else if(ConnectionManager.m_scanEndDialog != null && ConnectionManager.m_scanEndDialog.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_show_scan_or_move_over_dlg");		
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);	
		//battery warning dlg
		}else if(m_batteryWarningDlg != null && m_batteryWarningDlg.isShowing()){
			// The battery dialog needs the host whose status it reports.
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_ix100_battery_warnig_dlg");
			dlg.mHostInfo = m_hostToReConnect;
		//firm update err dlg
		}else if(m_updateErrDlg != null && m_updateErrDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_firm_update_dlg");	
			dlg.mBundle.putString("dlg_saved_msg", m_strDlgMsg);	
			dlg.nProcessType = m_nProcessType;
		//connect success dlg
		}else if(m_connectCompleteDlg != null && m_connectCompleteDlg.isShowing()){
			dlg.mBundle.putBoolean("dlg_showing_tag", true);			
			dlg.mBundle.putString("dlg_saved_id", "id_guidance_connect_complete_dlg");
		}
		
		MyLog.addLog("Service", "getShowDlg : over . The dialog need to restore is " + dlg.mBundle.getString("dlg_saved_id"), false);
		return dlg;
	}
	
	/**
	 * Cancels every dialog the service may own and nulls each reference and builder, so the next
	 * do-show call passes its null guard and builds a new dialog. The log text is the same as in
	 * getShowDlg.
	 */
	public void cancelAllServiceDlg(){
		MyLog.addLog("Service", "getShowDlg : begin", false);
		if(m_bDiaBuilder != null){
			m_bDiaBuilder = null;
		}
		if(ConnectionManager.m_serviceDlg != null){
			ConnectionManager.m_serviceDlg.cancel();
			ConnectionManager.m_serviceDlg = null;
		}
		if(MyDialog.getInstance().callBackErrDlgShowing()){
			MyDialog.getInstance().cancelCallBackErrDlg();
		}
		
		if(m_bDiaBuilder != null){
			m_bDiaBuilder = null;
		}
		if(ConnectionManager.m_bDialog != null){
			ConnectionManager.m_bDialog.cancel();
			ConnectionManager.m_bDialog = null;
		}
		
		if(ConnectionManager.m_scanErrorMsgDialog != null){
			ConnectionManager.m_scanErrorMsgDialog.cancel();
			ConnectionManager.m_scanErrorMsgDialog = null;
		}
		if(m_builder != null){
			m_builder = null;
		}
		if(m_ScannerDisConnectAlert != null){
			m_ScannerDisConnectAlert.cancel();
			m_ScannerDisConnectAlert = null;
		}
		if(m_retryConnectDlg != null){
			m_retryConnectDlg.cancel();
			m_retryConnectDlg = null;
		}
		if(m_retrySearchDlg != null){
			m_retrySearchDlg.cancel();
			m_retrySearchDlg = null;
		}
		if(m_saveNoDirectoryDlg != null){
			m_saveNoDirectoryDlg.cancel();
			m_saveNoDirectoryDlg = null;
		}
		if(autoMoveProgressDialog != null){
			autoMoveProgressDialog.cancel();
			autoMoveProgressDialog = null;
		}
		// Clearing the scan-end dialog also clears FileManager's flag that records the
		// move-success dialog as shown.
		if(m_scanEndDialog != null){
			m_scanEndDialog.cancel();
			m_scanEndDialog = null;
			FileManager.m_bMoveSucDlgShow = false;
		}
		if(m_batteryWarningDlg != null){
			cancelBatteryWarningDlg();
		}

		MyLog.addLog("Service", "getShowDlg : over . ", false);
	}
	
	/**
	 * Rebuilds the dialog described by a ManagerDlg on the current activity, usually after the
	 * screen changed. A null argument or a bundle without the showing flag does nothing.
	 */
	public void restoreDlg(ManagerDlg managerDlg){
		MyLog.addLog("Service", "restoreDlg Begin", false);
		
		if(managerDlg == null){
			MyLog.addLog("Service", "restoreDlg : managerDlg is null", false);
			return;
		}
				
		Bundle bundle = managerDlg.mBundle;
		if(bundle != null && bundle.getBoolean("dlg_showing_tag")){
			//information for dialog pdf
			PDFCreater creater = managerDlg.mCreater;
			String pdfPath = managerDlg.mStrPDFPath;
			//information for dialog retry search
			boolean bAutoConnect = managerDlg.bAutoConnect;
			boolean bIPSpecify = managerDlg.bIPSpecify;
			//information for dialog fifteen minutes disconnect
			HostInfo hostInfo = managerDlg.mHostInfo;
			//information for dialog firm update
			int nProcessType = managerDlg.nProcessType;
			
			// Each tag maps to the method that originally showed that dialog; an unknown tag is
			// ignored.
			String strTag = bundle.getString("dlg_saved_id");				
			if(strTag != null){
				String msg = bundle.getString("dlg_saved_msg");
				
				if(strTag.equals("id_show_service_dlg")){
					doShowServiceDialog(msg);
				}else if(strTag.equals("id_callback_err_dlg")){
					doShowCallBackErrDlg(ServiceBindActivity.curContext);
				}else if(strTag.equals("id_show_dlg")){
					doShowDialog(msg);
				}else if(strTag.equals("id_delete_pdf_dlg")){
					showDletePDFDlg(pdfPath, creater);
				}else if(strTag.equals("id_pdf_err_dlg")){
					doShowPDFErrorDialog(msg, pdfPath, creater);
				}else if(strTag.equals("id_fifteen_minutes_disconnect_dlg")){
					doDisconnectAlert(hostInfo);
				}else if(strTag.equals("id_retry_connect_dlg")){
					retryConnectAlert();
				}else if(strTag.equals("id_retry_search_dlg")){
					doShowAlert(bAutoConnect, bIPSpecify);
				}else if(strTag.equals("id_nodirectory_dlg")){
					doShowNoSaveDirectoryDlg();
				}else if(strTag.equals("id_move_file_dlg")){
					// Reshown only while the background thread is still working, because the
					// thread itself dismisses the dialog when it finishes.
					if (autoBackMoveFileThread != null && autoBackMoveFileThread.isAlive()){
						doShowMoveDlg();
					} else if (autoBackDeleteFileThread != null && autoBackDeleteFileThread.isAlive()){
						doShowMoveDlg();
					}
				}else if(strTag.equals("id_show_scan_or_move_over_dlg")){
					//just show the dialog
					doShowScanOverDlg(msg);		
				}else if(strTag.equals("id_ix100_battery_warnig_dlg")){
					doShowBatteryWarningDlg(ServiceBindActivity.curContext, hostInfo);
				}else if(strTag.equals("id_firm_update_dlg")){
					doShowUpdateErrDlg(msg, nProcessType);
				}else if(strTag.equals("id_guidance_connect_complete_dlg")){
					doShowConnectCompletedDlg();
				}
			}
		}
		
		MyLog.addLog("Service", "restoreDlg Over", false);
	}
	
	/**
	 * Posts the dialog to the main thread; a null message is ignored.
	 */
	public void doShowServiceDialog(final String strMsg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        if(null == strMsg) return;
		
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {					    		
		    		// hideTopWindow dismisses any previous service dialog and clears
		    		// m_bDiaBuilder. The new message therefore replaces the old dialog instead of
		    		// being dropped by the guard below.
		    		hideTopWindow();		    		
		    		if (null == m_bDiaBuilder && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
		        		m_bDiaBuilder = 
		        			new AlertDialog.Builder(ServiceBindActivity.curContext);

		        		m_bDiaBuilder.setMessage(strMsg)
		        		.setCancelable(false)
		        		.setPositiveButton(getResources().getString(R.string.input_button_ok),
			            	new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,int which) {
						    		// In external-app mode, OK returns control to the calling app,
						    		// and a failed callback shows the callback error dialog. This
						    		// path returns before the cleanup below, so m_serviceDlg and
						    		// m_bDiaBuilder keep their values.
						    		CarrySettingControl carryCtl = CarrySettingControl.getInstance(ServiceBindActivity.curContext);

						    		if ( carryCtl.isExternalAppCall() ){
               							// Callback to an external application.
               					if ( !carryCtl.callBackLauncher( null, (Activity) ServiceBindActivity.curContext ) ){
               					    doShowCallBackErrDlg(ServiceBindActivity.curContext) ;
               						}
									m_strDlgMsg = null;
               					return;
               				}
				                	
				                	dialog.cancel();
									m_serviceDlg = null;
				                	m_bDiaBuilder = null;
									m_strDlgMsg = null;
				                }
		        		});
		        		m_serviceDlg = m_bDiaBuilder.create();
						m_serviceDlg.show();
		    		}
		    		
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show alert dialog.");
					MyLog.e("Service", "Faile to show alert dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	/**
	 * Posts MyDialog's callback error dialog for the given context to the main thread.
	 */
	public void doShowCallBackErrDlg(final Context context) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	Runnable o = new Runnable() {
    		public void run() {
				try {
					MyDialog.getInstance().showCallBackErrDlg(context);				
				} catch ( Throwable e){
					e.printStackTrace() ;
					MyLog.addLog("Service" , "An error occurred during the execution of the thread ： " + e, false);
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	/**
	 * Uses the same guard as doShowServiceDialog but does not call hideTopWindow, so nothing is
	 * shown while a service dialog's builder is still held.
	 */
	public void doShowDialog(final String strMsg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
        if(null == strMsg) return;
        
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {
		    		if (null == m_bDiaBuilder && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
				    	
		        		m_bDiaBuilder = new AlertDialog.Builder(ServiceBindActivity.curContext);

		        		m_bDiaBuilder.setMessage(strMsg)
		        		.setCancelable(false)
		        		.setPositiveButton(getResources().getString(R.string.input_button_ok),
			            	new DialogInterface.OnClickListener() {
				                // Only the builder and the message are cleared here;
				                // cancelAllServiceDlg is what nulls m_bDialog.
				                public void onClick(DialogInterface dialog, int which) {
				                	dialog.cancel();
				                	m_bDiaBuilder = null;
				                	m_strDlgMsg = null;
				                }
		        		});
		        		
		        		m_bDialog = m_bDiaBuilder.create();
						m_bDialog.show();
		    		}
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show dialog.");
					MyLog.e("Service", "Faile to show dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");		
	}
	
	/**
	 * True only when the shared scan error dialog exists and is on screen.
	 */
	public static boolean showScanErrorDialog(){
		if(null == m_scanErrorMsgDialog) {
			return false;
		}
		if(m_scanErrorMsgDialog.isShowing()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Asks whether to delete the PDF left by an interrupted scan. Yes closes the creator and
	 * deletes the file on a worker thread; No keeps the file and asks clients to save it with
	 * message 304. Both clear SSDevCtl.m_bWaitToEndJob, so the scanner leaves the error-waiting
	 * state.
	 */
	private void showDletePDFDlg(final String strPDFPath, final PDFCreater creator) {
		Runnable o = new Runnable() {
			@Override
    		public void run() {
				try {
					hideTopWindow();
			    	// Only one scan error dialog may exist at a time; each button path clears the
			    	// field again.
			    	if(null == m_scanErrorMsgDialog && null != ServiceBindActivity.curContext) {

				    	m_strDlgMsg = getString(R.string.err_msg_scan_stop_delete);

						m_scanErrorMsgDialog = new AlertDialog.Builder(ServiceBindActivity.curContext)
						        .setMessage(getString(R.string.err_msg_scan_stop_delete))
			    			.setCancelable(false)
						    .setPositiveButton(getString(R.string.scan_stop_delete_button_yes),
							        new DialogInterface.OnClickListener() {
										@Override
						                public void onClick(DialogInterface dialog, int which) {
							                dialog.cancel();

							    			// Deletion runs off the main thread, with a progress
							    			// dialog shown in the meantime.
							    			final ProgressDialog deleteDlg = ProgressDialog.show(ServiceBindActivity.curContext, "",
							    		    getResources().getString(R.string.environment_settings_db_update_progress), true);
											// Start a separate thread to delete files.
											new Thread () {
												@Override
												public void run() {
													try {
														// The file is only deleted, and the thumbnail
														// refresh 305 only sent, while the reading screen is
														// current.
														if ( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){

								                			creator.close();

								                			// Delete PDF
								                			deletePDF( strPDFPath );

							                				// Update thumbnail list.
								                			Message message = Message.obtain(null, 305);
	                						    			sendMsgToClients(message);
														}
														if ( deleteDlg != null ){
															deleteDlg.cancel() ;
														}
														SSDevCtl.m_bWaitToEndJob = false;
														
														m_scanErrorMsgDialog = null;
														
														m_strDlgMsg = null;
													} catch ( Throwable e){
														e.printStackTrace() ;
														MyLog.addLog("Service" ,
																"An error occurred during the execution of the thread ： " + e, false );
													}
												}
											}.start() ;							                
						                }
						            })
						    .setNegativeButton(getString(R.string.scan_stop_delete_button_no),
						        new DialogInterface.OnClickListener() {
										@Override
						                public void onClick(DialogInterface dialog, int which) {
						                	dialog.cancel();

											// Bundle the client reads for message 304: save the
											// PDF at this path, show the save text, mark it as
											// created and skip the 2 GB check.
											Bundle bundle = new Bundle();
											bundle.putBoolean("pdf_save", true);
											bundle.putString("pdf_path", strPDFPath );
											bundle.putString("scan_paper_pro", getResources().getString(R.string.save_PDF));
											bundle.putBoolean("pdf_created", true);
											bundle.putBoolean("pdf_check_2GB", false);

					    	    			Message message = Message.obtain(null, 304);
											message.setData(bundle);
				    						sendMsgToClients(message);

											SSDevCtl.m_bWaitToEndJob = false;
											
											m_scanErrorMsgDialog = null;
											
											m_strDlgMsg = null;
						                }
						            })
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Consumes the search key and a long menu press so neither can
									// close the dialog.
									if(KeyEvent.KEYCODE_SEARCH == keyCode && 0 == event.getRepeatCount()) {
										return true;
									} else if(KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
										return true;
									}
									return false;
								}
							})
						.create();
						
						m_scanErrorMsgDialog.setCanceledOnTouchOutside(false);
						m_scanErrorMsgDialog.show();
			    	}
                } catch (Exception ex) {
					// If building the dialog fails, the scan wait state and the dialog slot are
					// released so scanning is not left blocked.
					MyLog.e("Service", "Faile to show delete PDF dialog.", ex);
					SSDevCtl.m_bWaitToEndJob = false;
					m_scanErrorMsgDialog = null;
					m_strDlgMsg = null;
                }
    		}
    	};
    	alertHandler.post(o);
	}
	/**
	 *  Shows the PDF error dialog on the current screen.
	 */
	public void doShowPDFErrorDialog( final String strMsg, final String strPDFPath, final PDFCreater creator ) {
		// Shows an error about the current PDF. OK and a released back key both pass the message,
		// path and creator to processPDFErr. A null message or path shows nothing.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
        if(null == strMsg || null == strPDFPath ) {
        	MyLog.addLog("Service", "doShowPDFErrorDialog : over Err .strMsg is " + strMsg + "; strPDFPath is " + strPDFPath, false );
        	return ;
        }
    	
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {
		    		hideTopWindow();
		    		if(null == m_scanErrorMsgDialog && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
				    	
				    	// Kept so doDismissAlertDlg and getShowDlg can later delete or restore
				    	// this PDF.
				    	m_strPdfPath = strPDFPath;
				    	
					       m_scanErrorMsgDialog = new AlertDialog.Builder(ServiceBindActivity.curContext)
				            .setMessage(strMsg)
				            .setPositiveButton(getResources().getString(R.string.input_button_ok),
					            new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
					                	dialog.cancel();
					                	
					                	processPDFErr( strMsg , strPDFPath , creator );
					                	
					                	m_strDlgMsg = null;
					                }
				            })
				            .setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Back on key-up runs the same handling as OK. Returning false
									// keeps the dialog's normal back behavior.
									if(KeyEvent.KEYCODE_BACK == keyCode && (event.getAction() == KeyEvent.ACTION_UP)) {
										processPDFErr( strMsg , strPDFPath , creator );
										m_strDlgMsg = null;
									} else if(KeyEvent.KEYCODE_SEARCH == keyCode && 0 == event.getRepeatCount()) {
										return true;
									} else if(KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
										return true;
									}
									return false;
								}
							})
							.create();
						m_scanErrorMsgDialog.setCanceledOnTouchOutside(false);	// The user cannot cancel the dialog by touching outside the dialog
						m_scanErrorMsgDialog.show();
		    		}
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show alert dialog.");
					MyLog.e("Service", "Faile to show alert dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		return;
	}
	/**
	 *  process the message according to different error code
	 */
	private void processPDFErr( String strErrMsg , final String strPDFPath , final PDFCreater creator ) {

		// If the file size is larger than 2GB.
		if(null != strErrMsg && strErrMsg.equals(getResources().getString(R.string.err_scan_PDF_2GB))) {
			// For the 2 GB error, this dialog is replaced by the delete question; otherwise the
			// PDF is deleted. showDletePDFDlg only posts its work, so the field is null by the
			// time the posted task checks it, and the new dialog can open.
			showDletePDFDlg( strPDFPath, creator );
			m_scanErrorMsgDialog = null;
		} else {
			// Deletion happens without asking, with a progress dialog shown until the worker
			// finishes.
			final ProgressDialog deleteDlg = ProgressDialog.show(ServiceBindActivity.curContext, "",
			    getResources().getString(R.string.environment_settings_db_update_progress), true );
			// Start a separate thread to delete files.
			new Thread () {
				@Override
				public void run() {
					try {
						if ( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){
                			// Delete PDF
                			deletePDF( strPDFPath );
    	    				// Update thumbnail list.
                			Message message = Message.obtain(null, 305);
    			    		sendMsgToClients(message);
						}
						if ( deleteDlg != null ){
							deleteDlg.cancel() ;
						}
						SSDevCtl.m_bWaitToEndJob = false;
						
						m_scanErrorMsgDialog = null;
					} catch ( Throwable e){
						e.printStackTrace() ;
						MyLog.addLog("Service" , "An error occurred during the execution of the thread ： " + e, false );
					}
				}
			}.start() ;
		}
	}
	
	/**
	 * Shows a 5-second toast on the main thread; a null message is ignored.
	 */
	protected void doToastMsg(final String strMsg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (null == strMsg) return;
		
	    Runnable o = new Runnable() {
	    	public void run() {
		    	try {
		    		MyToast.showMyToast(getApplicationContext(), strMsg, 5000);
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to toast message text.");
					MyLog.e("Service", "Faile to toast message text.", e);
					e.printStackTrace();
				}
	    	}
	    };
	    handler.post(o);
	}
	
	/**
	 * Blocks the calling thread until the reading screen's PDF save thread finishes, then drops
	 * the reference. If the join is interrupted, the reference is kept.
	 */
	public void endPDFSave() {
		MyLog.addLog("Service", "endPDFSave begin", false );

		if (ScannerReadingProActivity.m_pdfSaveThread != null) {
			try {
		    	MyLog.addLog("Service", "endPDFSave : join begin", false );
				ScannerReadingProActivity.m_pdfSaveThread.join();
				ScannerReadingProActivity.m_pdfSaveThread = null;
		    	MyLog.addLog("Service", "endPDFSave : join over ", false );
			}
			catch (InterruptedException e) {
				MyLog.addLog("Service", "Failed to join PDF save thread", false );
			}
		}

		MyLog.addLog("Service", "endPDFSave over", false );
	}

	/**
	 * Same waiting pattern, for the thread that moves files to the external app.
	 */
	public void endMoveFileToExternalApp() {
		MyLog.addLog("Service", "endMoveFileToExternalApp begin", false );

		if (ScannerReadingProActivity.m_moveFileToExternalAppThread != null) {

			try {
		    	MyLog.addLog("Service", "endMoveFileToExternalApp : join begin", false );
		    	ScannerReadingProActivity.m_moveFileToExternalAppThread.join();
		    	ScannerReadingProActivity.m_moveFileToExternalAppThread = null;
		    	MyLog.addLog("Service", "endMoveFileToExternalApp : join over ", false );
			}
			catch (InterruptedException e) {
				MyLog.addLog("Service", "endMoveFileToExternalApp to Move File To External App thread", false );
			}
		}

		MyLog.addLog("Service", "endMoveFileToExternalApp over", false );
	}

	/**
	 * Updates icon, text color and background of the scan button on the main screen.
	 */
	protected void doUpdateScanBtn(final int resId) {
		// Posts the scan button update to the main thread. Nothing happens if the main screen's
		// button does not exist.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				try
				{
					if ( MainActivity.m_btnScan != null ){
	   					MainActivity.m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resId), null, null);

                        // When the no-scanner dialog is enabled, any drawable other than scan_up
                        // greys the button out.
                        if (PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog()) {
                            if (resId == R.drawable.scan_up) {
								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
							    MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.WHITE)");
		 					} else {
		 						// disable button
								MainActivity.m_btnScan.setTextColor(Color.GRAY);
							    MainActivity.m_btnScan.setBackgroundResource(R.color.transparent);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.GRAY)");
		 					}
                        } else {
                            // Otherwise, a button whose text is the connection label keeps an
                            // active look with the no-scanner icon, because startScan uses that
                            // label to restart the search.
                            if (resId == R.drawable.scan_up) {

								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
								MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.WHITE)");
							} else if ((MainActivity.m_btnScan.getText() != null) && (MainActivity.m_btnScan.getText().equals(getResources().getString(R.string.str_connection)))) {
								MainActivity.m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_scanner), null, null);
								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
								MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
							} else	{
								// disable button
								MainActivity.m_btnScan.setTextColor(Color.GRAY);
							    MainActivity.m_btnScan.setBackgroundResource(R.color.transparent);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.GRAY)");
							}
                        }
					}	

				} catch ( Throwable e){
					e.printStackTrace() ;
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	
	/**
	 * Posts an update that sets the three main-screen status labels to their not-connected texts.
	 * It only takes effect when all three views exist.
	 */
	protected void doUpdateConnectionStatus() {
		int screenSize = getResources().getConfiguration().screenLayout;
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				if ((null != MainActivity.m_txtConection) &&
					(null != MainActivity.m_txtStatus) &&
					(null != MainActivity.m_txtType) ) {
						MainActivity.m_txtConection.setText(getResources().getString(R.string.txt_no_connection));
						MainActivity.m_txtType.setText(getResources().getString(R.string.network_type_no_connection));
						MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_failed));
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	/**
	 * Posts the name and firmware to the scanner info screen. The pair "-", "-" means not
	 * connected and also swaps the signal icon for the signal text.
	 */
	protected void doUpdateScannerInfo(final String strScannerName, final String strFirmware) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				try {
			 		if (null != ScannerInfoActivity.m_etScannerName) {
			 			ScannerInfoActivity.m_etScannerName.setText(strScannerName);
			 		}
			 		if (null != ScannerInfoActivity.m_etFirmware) {
			 			ScannerInfoActivity.m_etFirmware.setText(strFirmware);
			 		}

			 		if (ScannerInfoActivity.m_etScannerName != null && ScannerInfoActivity.m_etFirmware != null
							&& "-".equals(strScannerName) && "-".equals(strFirmware)
							&& ScannerInfoActivity.imageView != null && ScannerInfoActivity.m_strSignStrength != null) {
						MyLog.d("Service", "update SignStrength to -!!!");
						ScannerInfoActivity.imageView.setVisibility(View.GONE);
						ScannerInfoActivity.m_strSignStrength.setVisibility(View.VISIBLE);
					}
				} catch ( Throwable e){
					e.printStackTrace() ;
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}

    /**
     * Closes soft keyboards and open dialogs across several screens so a service dialog can appear
     * on top. It touches views, so every caller in this class runs it from a task posted to the
     * main thread.
     */
    public void hideTopWindow()
    {
        Log.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        if(MainActivity.m_txtSearch != null)
        {
            InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext.getSystemService(  
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainActivity.m_txtSearch.getWindowToken(), 0);
        }
        if(MainActivity.m_renameText != null)
        {
            InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext.getSystemService(  
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainActivity.m_renameText.getWindowToken(), 0);
        }
        if(MainActivity.m_passwordText != null)
        {
            InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext.getSystemService(  
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(MainActivity.m_passwordText.getWindowToken(), 0);
        }

        if(PreviewActivity.m_renameText != null)
        {
            InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext.getSystemService(  
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(PreviewActivity.m_renameText.getWindowToken(), 0);
        }
        if(PreviewActivity.m_requirePageEdit != null)
        {
            InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext.getSystemService(  
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(PreviewActivity.m_requirePageEdit.getWindowToken(), 0);
        }

        if(PreviewActivity.m_requireAlertDialog != null)
        {
            PreviewActivity.m_requireAlertDialog.dismiss();
        }
        if(MainActivity.m_filePswDlg != null)
        {
            MainActivity.m_filePswDlg.dismiss();
        }
        if(MainActivity.m_renameDlg != null)
        {
            MainActivity.m_renameDlg.dismiss();
        }
        if(MainActivity.m_deleteFileDlg != null)
        {
            MainActivity.m_deleteFileDlg.dismiss();
        }
        if(PreviewActivity.m_renameDlg != null)
        {
            PreviewActivity.m_renameDlg.dismiss();
        }
        if(PreviewActivity.m_saveErrDlg != null)
        {
            PreviewActivity.m_saveErrDlg.dismiss();
            PreviewActivity.m_saveErrDlg = null;
        }
        if(MainActivity.m_itemMenu != null)
        {
            MainActivity.m_itemMenu.dismiss();
        }
        // Dismissing the service dialogs also clears the shared builder, which lets the caller
        // build a new dialog.
        if(m_serviceDlg != null)
        {
            m_serviceDlg.dismiss();
            m_serviceDlg = null;
            m_bDiaBuilder = null;
        }
        if(m_bDialog != null)
        {
            m_bDialog.dismiss();
            m_bDiaBuilder = null;
        }
        if (ScanerActivityExtendsServiceBindAct.m_fileNameEntryDialog != null) {
            if (ScanerActivityExtendsServiceBindAct.editText != null) {
                InputMethodManager imm = (InputMethodManager) ServiceBindActivity.curContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean isSoftInputShown = imm.isActive();
                if (isSoftInputShown) {
                    imm.hideSoftInputFromWindow(ScanerActivityExtendsServiceBindAct.editText.getWindowToken(), 0);
                }
            }
            ScanerActivityExtendsServiceBindAct.m_fileNameEntryDialog.dismiss();
            ScanerActivityExtendsServiceBindAct.m_fileNameEntryDialog = null;
        }
        if(ServiceBindActivity.curContext != null 
                && (ServiceBindActivity.curContext).getClass().equals(MainActivity.class))
        {
            // When the main screen is current, threads waiting on the preview and file manager
            // locks are woken, since their dialogs were just dismissed.
            synchronized (PreviewActivity.m_previewWaitObj)
            {
                PreviewActivity.m_previewWaitObj.notifyAll();
            }
            
            synchronized (FileManager.m_fileManagerWaitObj)
            {
                FileManager.m_fileManagerWaitObj.notifyAll();
            }
            
            if (MainActivity.m_bShowPasswordDlg)
            {
                MainActivity.m_bShowPasswordDlg = false;
            }
        }
        if(MoveFileActivity.m_fileExistDlg != null)
        {
            MoveFileActivity.m_fileExistDlg.dismiss();
            MoveFileActivity.m_fileExistDlg = null;
        }
        
        if(MoveFileActivity.m_folderExistDlg != null)
        {
            MoveFileActivity.m_folderExistDlg.dismiss();
            MoveFileActivity.m_folderExistDlg = null;
        }

        // Dismissing the scan error dialog here does not delete the PDF, but it does release the
        // scanner's error-waiting state.
        if (m_scanErrorMsgDialog != null) {
            m_scanErrorMsgDialog.dismiss();
            SSDevCtl.m_bWaitToEndJob = false;
            m_scanErrorMsgDialog = null;
        }

        if (m_cancelWaitDlg != null) {
            m_cancelWaitDlg.cancel();;
            m_cancelWaitDlg = null;
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    /**
     * Shows the alert that offers to search for the scanner again.
     */
    protected void doShowAlert(final boolean bAutoConnect, final boolean bIPSpecify)
    {
        // Offers to search again after a search timed out. With the main-screen progress
        // preference set, a retry/cancel dialog is shown. Otherwise the no-scanner preference
        // decides between a dialog and quietly switching the scan button to its connection state.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable mDoAlertThread = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_builder == null && ServiceBindActivity.curContext != null)
                    {
                        try {
                            // The searching progress is hidden while the dialog is up; retry shows
                            // it again.
                            if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) MainActivity.mProgressDialog.dismiss();
                        }catch(Exception e) {
                            e.printStackTrace();
                        }

                        PreferenceManager prefManager = PreferenceManager.getInstance(ConnectionManager.this.getApplicationContext());
                        final PreferenceInfo prefInfo = prefManager.getInfo();
                        
                        m_bAutoConnect = bAutoConnect;
                        m_bIPSpecify = bIPSpecify;

                        hideTopWindow();
                        m_builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                        
                        if (prefInfo.getShowProgressInMain()) {
                            m_builder.setTitle(getResources().getString(R.string.connection_retry_title_other))
                                    .setMessage(getResources().getString(R.string.connection_retry_message_other))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(R.string.connection_retry_button_other),
                                    new DialogInterface.OnClickListener() {
    
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                            m_retrySearchDlg = null;
                                            m_builder = null;
                                            MyLog.d("Service",
                                                    "setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN) onclick "
                                                            + Thread.currentThread().getStackTrace()[2].getMethodName());
                                            // Retry first moves to SHUTDOWN, which notifies
                                            // clients and resets the UI. A new search then starts
                                            // with the same flags and a zero tick counter.
                                            setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
                                            startDeviceFinding(bAutoConnect, bIPSpecify);
                                            m_cntRetryFindTargetHostInfo = 0;
                                            
                                            try {
                                                if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing() == false) MainActivity.mProgressDialog.show();
                                            }catch(Exception e) {
                                                e.printStackTrace();
                                            }
                                            
                                            PreferenceManager prefManager = PreferenceManager.getInstance(ConnectionManager.this.getApplicationContext());
                                            PreferenceInfo prefInfo = prefManager.getInfo();
                                            prefInfo.setShowProgressInMain(true);
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() {
                                        
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_retrySearchDlg = null;
                                            m_builder = null;
                                            m_cntRetryFindTargetHostInfo = 0;
                                            PreferenceManager prefManager = PreferenceManager.getInstance(ConnectionManager.this.getApplicationContext());
                                            PreferenceInfo prefInfo = prefManager.getInfo();
                                            prefInfo.setShowProgressInMain(false);
                                        }
                                    });
                        } else {
                            // Without the dialog, the scan button shows the connection label.
                            // startScan recognizes that label and restarts the search on the next
                            // tap.
                            if (prefManager.getNeedShowNoScannerDialog() == false) {
                                m_retrySearchDlg = null;
                                m_builder = null;
                                m_cntRetryFindTargetHostInfo = 0;
                                
                                if(MainActivity.m_btnScan != null)
                                {
                                    MainActivity.m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                                            .getDrawable(R.drawable.no_scanner), null, null);
                                    MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
                                    
                                    MainActivity.m_btnScan.setText(R.string.str_connection);
                                    MainActivity.m_btnScan.setBackgroundResource(R.color.transparent);
                                }
                                return;
                            } else {
                                m_builder.setMessage(getResources().getString(R.string.connection_retry_message))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.connection_retry_button_other),
                                        new DialogInterface.OnClickListener() {
    
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                dialog.cancel();
                                                m_retrySearchDlg = null;
                                                m_builder = null;
                                                MyLog.d("Service",
                                                        "setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN) onclick "
                                                                + Thread.currentThread().getStackTrace()[2].getMethodName());
                                                setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
                                                startDeviceFinding(bAutoConnect, bIPSpecify);
                                                m_cntRetryFindTargetHostInfo = 0;
                                            }
                                        }).setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() {
                                            
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                m_retrySearchDlg = null;
                                                m_builder = null;
                                                m_cntRetryFindTargetHostInfo = 0;
                                            }
                                        });
                                }
                        }
                        if (m_builder != null)
                        {
                            m_retrySearchDlg = m_builder.show();
                        }
                    }
                }
                catch (Throwable e)
                {
                    MyLog.w("Service", "Faile to toast message text.");
                    MyLog.e("Service", "Faile to toast message text.", e);
                    e.printStackTrace();
                }
            }
        };
        alertHandler.post(mDoAlertThread);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }
;
    
    /**
     * Dismisses the disconnect alert, the scan error dialog and the auto-move progress dialog.
     */
    protected void doDismissAlertDlg()
    {
        // Runs on the calling thread, unlike the show methods. It closes the disconnect alert,
        // cancels any pending scan-paper alert and closes the move-progress dialog. For a scan
        // error dialog on the reading screen, it also deletes the PDF and asks clients to refresh
        // with 305.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        if (m_ScannerDisConnectAlert != null)
        {
            m_ScannerDisConnectAlert.dismiss();
            m_ScannerDisConnectAlert = null;
            m_builder = null;
        }
        
        if(m_scanPaperProgressHandler != null){
            m_scanPaperProgressHandler.removeCallbacks(doScanPaperAlertRunnable);

        }
        
        if (m_scanErrorMsgDialog != null) {
            m_scanErrorMsgDialog.dismiss();
            if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity){
                
                deletePDF(m_strPdfPath);
                sendMsgToClients(Message.obtain(null, 305));
            }
            SSDevCtl.m_bWaitToEndJob = false;
            m_scanErrorMsgDialog = null;
        }
        if (autoMoveProgressDialog != null) {
            autoMoveProgressDialog.cancel();;
            autoMoveProgressDialog = null;
        }
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    /**
     * Asks whether to reconnect to a scanner that disconnected. A null argument uses the current
     * target, and the target is cleared either way. Yes clears the host list and, after 100 ms,
     * sends a unicast search request 108 carrying that host.
     */
    protected void doDisconnectAlert(final HostInfo hostInfo)
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable mDoAlertThread = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (m_builder == null && ServiceBindActivity.curContext != null)
                    {
                        if (null == hostInfo) {
                            m_hostToReConnect = m_hostList.getHostInfoToConnect();
                        }
                        else {
                            m_hostToReConnect = hostInfo;
                        }
                        m_hostList.clearHostToConnect();

                        hideTopWindow();
                        m_builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                        m_builder.setMessage(getResources().getString(R.string.connection_scanner_disconnect_alert))
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.scan_stop_delete_button_yes),
                                        new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        m_hostList.clear();
                                        Message msg = Message.obtain(null, 108);
                                        msg.obj = m_hostToReConnect;
                                        MyLog.addLog("Service", "ConnectionManager===>performMsgLater(msg, 100);", false);
                                        // The delayed message goes through DelayHandler, which
                                        // re-posts it every 100 ms until the scanner is idle.
                                        performMsgLater(msg,100L);
                                        
                                        dialog.cancel();
                                        m_builder = null;
                                        m_ScannerDisConnectAlert = null;
                                    }
                                }).setNegativeButton(getResources().getString(R.string.scan_stop_delete_button_no), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        m_builder = null;
                                        m_ScannerDisConnectAlert = null;
                                    }
                        });
                        m_ScannerDisConnectAlert = m_builder.create();
                        m_ScannerDisConnectAlert.show();
                    }
                }
                catch (Throwable e)
                {
                    MyLog.w("Service", "Faile to alert message text.");
                    MyLog.e("Service", "doDisconnectAlert: Faile to alert message text.", e);
                    e.printStackTrace();
                }
            }
        };
        alertHandler.post(mDoAlertThread);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    /**
     * Posts a task that dismisses and clears the scan-paper progress dialog.
     */
    protected void doDimissScanPaperProgressDlg()
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable dimissProgressRunable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    if (m_pDialog != null)
                    {
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                            "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };
        alertHandler.post(dimissProgressRunable);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    /**
     * Posts a wait dialog, except while a scan error dialog exists or SSDevCtl.m_bHopperEmptyNoErr
     * is set.
     */
    protected void doShowWaitDlg(final Context context) {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable showProgressRunable = new Runnable() {
            public void run() {
                try {
                    if (m_scanErrorMsgDialog == null && !SSDevCtl.m_bHopperEmptyNoErr) {
                        m_cancelWaitDlg = ProgressDialog.show(context, "",
                                getResources().getString(
                                        R.string.environment_settings_db_update_progress), true);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                            "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };
        alertHandler.post(showProgressRunable);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    /**
     * Posts a task that cancels and clears the wait dialog created by doShowWaitDlg.
     */
    public void doDismissWaitDlg()
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable dimissProgressRunable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    if (m_cancelWaitDlg != null)
                    {
                        m_cancelWaitDlg.cancel();
                        m_cancelWaitDlg = null;
                    }
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                            "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };
        alertHandler.post(dimissProgressRunable);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }
    
    /**
     * Tells the user there is no storage. OK stops the connection in the background and then shuts
     * the whole app down. At most one instance exists, guarded by the field.
     */
    public void doShowNoSaveDirectoryDlg()
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable showProgressRunable = new Runnable()
        {
            public void run()
            {
                try
                {
                    if (m_saveNoDirectoryDlg == null)
                    {
                        MyLog.d("Service", "Show no save dialog");
                        m_saveNoDirectoryDlg = new AlertDialog.Builder(ServiceBindActivity.curContext)
                        .setCancelable(false).setMessage(R.string.err_msg_no_storage)
                        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Once the connection has stopped, the application is shut down.
                                m_stopConnectionListener = new StopConnectionListener(){

                                    @Override
                                    public void OnStopConnectionCompleted()
                                    {
                                        WaitProgressManager.getInstance().dismiss();
                                        doDismissAlertDlg();
                                        // Records do_bind = true in the environment preferences
                                        // before the process is killed.
                                        SharedPreferences sp = getSharedPreferences("environment_setting",
                                                MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putBoolean("do_bind", true);
                                        editor.commit();
                                        FileManager.stopCreateThumb();
                                        ActivityTask.getInstance().exit();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }};
                                WaitProgressManager.getInstance().setShouldShowFlag(true);
                                WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
                                StopConnectionAsync();
                            }
                        }).create();
                        m_saveNoDirectoryDlg.setCanceledOnTouchOutside(false);
                        m_saveNoDirectoryDlg.show();
                    }
                    MyLog.d("Service", "don't show no save dialog");
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                            "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };
        alertHandler.post(showProgressRunable);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

	/**-----------------------------------------------------------------*//**
	 * 接続に失敗した時、再接続を確認するアラートダイアログを表示する。
	 *//*-----------------------------------------------------------------**/
	protected void retryConnectAlert()
	{		

		// setConStatus calls this only for the file-transfer error about too many devices, so
		// m_fileTransfer is set when the retry button uses it. restoreDlg can also call it.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
			        if( (m_builder == null) && (null != ServiceBindActivity.curContext))
			        {
						hideTopWindow();
				        m_builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
				        
				        m_builder.setMessage(getResources().getString(R.string.connection_retry_message))
				        .setCancelable(false)
				        .setPositiveButton(getResources().getString(R.string.connection_retry_button), new DialogInterface.OnClickListener() 
				        {
					         public void onClick(DialogInterface dialog, int id)
				             {
					        	 // OKボタンが押されたとき
					        	 dialog.cancel();
					        	 m_builder = null;
					        	 m_retryConnectDlg = null;
						         m_fileTransfer.StartConnectDevice();
				             }
				        })
				        .setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() 
				        {
					         public void onClick(DialogInterface dialog, int id)
					         {
					        	 // CANCELボタンが押されたとき
					        	 dialog.cancel();
					        	 m_builder = null;
					        	 m_retryConnectDlg = null;
					        	//接続情報クリア
					        	m_hostList.clearHostToConnect();

					        	// The target was cleared just before, so 203 goes out with a null
					        	// host.
					        	Message msg = Message.obtain(null, 203, m_hostList.m_hostInfoToConnect);

					        	sendMsgToClients(msg);
					        	m_bConnected = false;
					        	MyLog.d("Service", "m_bConnected = false(onClick)");
					        	m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
					        	
					         }
				        });
				        m_retryConnectDlg = m_builder.show();
			        }
				} catch (Throwable e)
				{
					MyLog.w("Service", "Faile to toast message text.");
					MyLog.e("Service", "Faile to toast message text." , e);
					e.printStackTrace();
				}
			}			
		};
		
		alertHandler.post(runnable);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		
    }
	/** 
	 * Activityを起動する。
	 * @param in Intent
	 */
	public void doActivity(final Intent in) {

		// Posts startActivity on the service context. From a service, the platform requires
		// FLAG_ACTIVITY_NEW_TASK in the intent, and this method does not add it.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				startActivity(in);
			}			
		};
		
		handler.post(runnable);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		
    }
	
	/** 
	 * 現在の画面からActivityを起動する。
	 * @param in Intent
	 */
	protected void doProgressActivity(final Intent in) {

		// Posts startActivity on the current activity, so no new-task flag is needed.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				ServiceBindActivity.curContext.startActivity(in);
			}			
		};
		
		handler.post(runnable);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		
    }

		
	/**-----------------------------------------------------------------*//**
	 * Toast通知処理
	 * @param strMsg Toast通知メッセージ
	 *//*-----------------------------------------------------------------**/
	protected void doServiceNotification(String strMsg)
	{
		// Status notification here is just a toast through doToastMsg.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
        doToastMsg(strMsg);
    }
	
	/**-----------------------------------------------------------------*//**
	 * ファイル受信時の通知メッセージを表示する。
	 *             
	 * @param  strMsg          通知メッセージ
	 * @param  nResultReason   受信状態 
	 * @param  nResultStatus   受信結果
	 * @param  bFileExists     ファイルが存在するか否か
	 *//*-----------------------------------------------------------------**/
	protected void doFileNotification(String strMsg, int nResultReason,
	        int nResultStatus, boolean bFileExists)
	{
		// Only the message is used; the reason, status and file-exists arguments are ignored.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
		doToastMsg(strMsg);
				
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	
	
	 /*------------------------------------------------------------------*//**
     * 指定したホスト情報を取得する。
     * 
     * @return HostInfo 指定したホスト情報
     *//*-------------------------------------------------------------------*/
    public HostInfo getSpecifiedHostInfo()
    {
    	// Returns a copy taken from the host list, or null when the list is missing or nothing is
    	// specified.
    	if(m_hostList!= null)
    	{
    		return m_hostList.getSpecifiedHostInfo();
    	}
    	return null;
    }
	
	 /*------------------------------------------------------------------*//**
     * 接続対象のホスト情報を取得する。
     * 
     * @return HostInfo 接続対象のホスト情報
     *//*-------------------------------------------------------------------*/
    public HostInfo getHostInfoToConnect()
    {
    	 // Returns the host list's own target object, not a copy, so changes made through it
    	 // affect the target.
    	 if(m_hostList!= null)
     	{
    		 return m_hostList.getHostInfoToConnect();
     	}
     	return null;
    }
    
    /**
     * HostListArray stores a copy of the given host.
     */
    public void setHostInfoToConnect(HostInfo hostInfo)
    {
    	if(m_hostList!= null)
     	{
     		m_hostList.setHostInfoToConnect(hostInfo);
     	}
    }

    /*------------------------------------------------------------------*//**
	 * PDF作成与否
	 * 
	 * @return true：PDF作成済み。 false：PDF未作成。
	 *//*-------------------------------------------------------------------*/
    public boolean getPDFCreated()
	{
		return m_bPDFCreated;
	}
    
    /*------------------------------------------------------------------*//**
     * PDFファイルパスを設定する。
     * 
     * @param strPdfPath
     *//*-------------------------------------------------------------------*/
	public void setPDFPath(String strPdfPath)
	{
		m_strPdfPath = strPdfPath;
	}
	
	/*------------------------------------------------------------------*//**
	 * PDFファイルのパスを取得する。
	 * 
	 * @return PDFファイルパス
	 *//*-------------------------------------------------------------------*/
	public String getPDFPath()
	{
		return m_strPdfPath;
	}
    
    /*------------------------------------------------------------------*//**
	 * PDF作成与否
	 * 
	 * @param bPDFCreated
	 *            true：PDF作成済み。 false：PDF未作成。
	 *//*-------------------------------------------------------------------*/
	public void setPDFCreated(boolean bPDFCreated)
	{
		m_bPDFCreated = bPDFCreated;
	}
    
    /*------------------------------------------------------------------*//**
     * スキャンたファイルの保存先フォルダパスを取得する。
     * 
     * @return スキャンファイルの保存先フォルダパス
     *//*-------------------------------------------------------------------*/
    public String getFolderPath()
    {
    	return m_strFolderPath;
    }
    
    /*------------------------------------------------------------------*//**
     * スキャンたファイルの保存先フォルダパスを設定する。
     * 
     * @param strFolderPath スキャンファイルの保存先フォルダパス
     *//*-------------------------------------------------------------------*/
    public void setFolderPath(String strFolderPath)
    {
    	m_strFolderPath = strFolderPath;
    }
    
	
	
    /*------------------------------------------------------------------*//**
     * 	PDFオブジェクトの初期化を行う。
     *//*-------------------------------------------------------------------*/
    public void initPDF()
    {
    	// Resets the controller's PDF state; does nothing without a controller.
    	if(m_ssDevCtl != null)
    	{
    		m_ssDevCtl.initPDF();
    	}
    	
    }

    /*------------------------------------------------------------------*//**
     * 保存済みのPDFファイル及びこの処理実行前に保存されたPDFファイルを削除する。
     *//*-------------------------------------------------------------------*/
    public void deletePDF(String strPdfPath)
    {
    	// Cancels any PDF in progress and deletes the file. If the first temp-list entry has this
    	// path, FileManager deletes it so its lists stay in step; otherwise the file is deleted
    	// directly. With a non-default save path, the first-file time is reset to 0 and
    	// scan_file_pose_back to 5.
    	MyLog.addLog("Service", "deletePDF begin" + strPdfPath, false);
    	PDFCreater pdfCreater = PDFCreater.getInstance();
		if(pdfCreater != null)
		{
			pdfCreater.cancel();
		}
    	if(strPdfPath != null)
    	{
    		if(FileManager.mTempFileList.size() > 0)
	        {
	        	BaseFileInfo ExistFileInfo = FileManager.mTempFileList.get(0);
	        	if(ExistFileInfo != null && strPdfPath.equals(ExistFileInfo.getFullPathName()))
	        	{
	        		MyLog.addLog("Service", " temp size is not 0; delete PDF already add to main" + strPdfPath, false);
	        		FileManager.getInstance(ServiceBindActivity.curContext).deleteFile(ServiceBindActivity.curContext, ExistFileInfo);
	        	}
	        	else
	        	{
	        		MyLog.addLog("Service", "temp size is not 0; delete PDF not add to main" + strPdfPath, false);
	        		File file = new File(strPdfPath);
	        		file.delete();
	        	}
	        }
	        else
	        {
	        	MyLog.addLog("Service", "temp size is 0; delete PDF " + strPdfPath, false);
	        	File file = new File(strPdfPath);
	        	file.delete();
	        }
    	}
    	
    	initPDF();
    	
    	// 保存先がデフォルトでない場合
		if(!ScanSnapSettings.getInstance().isFileSavePathIsDefault())
		{
			SharedPreferences preference  = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  preference.edit();
			// フォルダ選択をリセットする。
			editor.putLong("add_first_file_in_folder_time",0L);
			editor.putInt("scan_file_pose_back",5);
			editor.commit();
		}
		
    	MyLog.addLog("Service", "deletePDF Over", false);
    }

    /**
     * Packs the file list, error type and message for the scan error screen. Types 4 and 7 name
     * the last document, any other type the last page. It is sent as 306, which on API 21 and
     * above reaches only the newest client.
     */
    public void sendScanErrMsgToMain(ArrayList<String> filePathList, int nErrorType, String strErrorMsg) {
    	
    	MyLog.addLog("Service", "sendScanErrMsgToMain : begin", false);
		
		Bundle bundle = new Bundle();
		
		if(nErrorType == 4 || nErrorType == 7)
		{
			bundle.putString("file_name", getString(R.string.scanner_last_read_document));
		}
		else
		{
			bundle.putString("file_name", getString(R.string.scanner_last_read_page));
		}

		bundle.putStringArrayList("filePathList", filePathList);
		bundle.putInt("scan_error_type", nErrorType);
		bundle.putString("scan_error_msg", strErrorMsg);

		Message msg = Message.obtain(null, 306);
		msg.obj = bundle;
		
		sendMsgToClients(msg);
		
		MyLog.addLog("Service", "sendScanErrMsgToMain over", false);
    }

    public ConcurrentHashMap<String, HostInfo> getHostList()
    {
    	if(m_hostList != null)
    	{
    		return m_hostList.getHostList();
    	}
    	else
    	{
    		return null;
    	}
    }
    
    /**
     * ファイル転送中止の状態を設定する
     * @param bStopFileTransFromUI true：ファイル転送中止　false：ファイル転送中止しない
     */
    public synchronized void setStopFileTransFromUI(boolean bStopFileTransFromUI)
    {
    	// Stores the stop flag and forwards it to the current FileTransfer. CONNECTING also copies
    	// it into each new transfer.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		m_bStopFileTransFromUI = bStopFileTransFromUI;
		
		if(m_fileTransfer != null)
		{
			try
			{
				m_fileTransfer.setStopFileTransFromUI(m_bStopFileTransFromUI);
			} catch (Throwable e)
			{
				MyLog.w("Service", "Faile to call setStopFileTransFromUI .");
				MyLog.e("Service", "Faile to call setStopFileTransFromUI." , e);
				e.printStackTrace();
			}
		}
  	
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
    
    /**
     * 接続再作成を行う
     */
    public synchronized void reStartConnect()
    {
    	// Restarts on a worker thread: start the connection, stop the finder and unicast while
    	// keeping the receivers, then reopen the receivers without a port-error toast.
    	new Thread()
    	{
    		@Override
    		public void run() {
    			try {
    				StartConnection();
    				terminateDeviceFinding();
    				startServerReceiving(false);
    			}
    			catch(Throwable e)
    			{
    				e.printStackTrace();
    				MyLog.addLog("Service", "reStartConnect error. exception=" + e.toString(), false);
    			}
    		}
    	}.start();
    	
    }

    /**-----------------------------------------------------------------*//**
     * @brief このメソッドは使用しません。{@link StartConnectionAsync()}を利用してください
     * @return 接続を開始する
     *//*-----------------------------------------------------------------**/
    public synchronized boolean StartConnection()
    {
        // Returns false during shutdown and true at once if already running. Otherwise it clears
        // all state, which also moves to SHUTDOWN, and starts an automatic search; a failed start
        // clears the state again. The result is also stored in m_bRunning.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
        if (ConnectionManager.m_isShutdownIn == true)
        {
        	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End m_isShutdownIn");
        	return false;
        }
        
        if (m_bRunning == true)
        {
        	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End m_bRunning");
            return true;
        }
        
        stopAllActions(false);
           	
        m_bRunning = startDeviceFinding(true,false);

        if(m_bRunning == false)
        {
	       	stopAllActions(false);
        }
        
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (first) ");
        return m_bRunning;
    }
    

	/**-----------------------------------------------------------------*//**
     * @brief 接続を開始する。
     *        	完了後に{@link StartConnectionListener }を呼び出す。
     *//*-----------------------------------------------------------------**/
    public synchronized void StartConnectionAsync()
    {
		// The lock only serializes creating the thread. StartConnection runs on the new thread,
		// and the listener is posted to the main thread whether or not it succeeded.
		synchronized(m_settingStatusobj)
		{
			new Thread(){
				@Override
	    		public void run()
				{
					try
					{
						StartConnection();
					}
					catch(Throwable e)
					{
						e.printStackTrace();
						MyLog.addLog("Service", "StopConnectionAsync error. exception=" + e.toString(), false);
					}
					 m_waitHandler.post(new Runnable(){

			    			@Override
			    			public void run()
			    			{
			    				try
			    				{
			    					m_startConnectionListener.OnStartConnectionCompleted();
			    				} catch (Throwable e) {
			    					e.printStackTrace();
			    					MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
			    				}
			    			}
			    		 });
				}
			}.start();
			 
		}
    }
	/**-----------------------------------------------------------------*//**
     * @brief 接続を停止する。
     *        	完了後に{@link StopConnectionListener }を呼び出す。
     *//*-----------------------------------------------------------------**/
    public synchronized void StopConnectionAsync()
    {
    	// Stops on a worker thread, posts the stop listener to the main thread and then marks the
    	// stop as ended. The flag is set after the post, not after the listener has run.
    	m_isEndStopConnection = false;
		synchronized(m_settingStatusobj)
		{
			new Thread(){
				@Override
	    		public void run()
				{
					try
					{
						StopConnection();
					}
					catch(Throwable e)
					{
						e.printStackTrace();
						MyLog.addLog("Service", "StopConnectionAsync error. exception=" + e.toString(), false);
					}
					 m_waitHandler.post(new Runnable(){

			    			@Override
			    			public void run()
			    			{
			    				try
			    				{
			    					m_stopConnectionListener.OnStopConnectionCompleted();
			    				} catch (Throwable e) {
			    					e.printStackTrace();
			    					MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
			    				}
			    			}
			    		 });
					m_isEndStopConnection = true;
				}
			}.start();
		}
	}
    
    /**-----------------------------------------------------------------*//**
     * @brief このメソッドは使用しません。{@link StopConnectionAsync()}を利用してください
     * 接続を停止する。
     *//*-----------------------------------------------------------------**/
    public synchronized void StopConnection()
    {
        // Does nothing unless running; otherwise clears all actions and marks the service as not
        // running.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
        if (m_bRunning != true)
        {
        	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End m_bRunning");
            return;
        }
        
        /** スレッドの停止 */
        stopAllActions(false);
        m_bRunning = false;
    }
    
    
    /**-----------------------------------------------------------------*//**
	 * 
	 * @brief  ホストの探索を実行する。
     * @return boolean
     *//*-----------------------------------------------------------------**/
    public boolean updateHostListNow()
    {
    	// Sends one discovery round, except in IDLE, where it returns true without searching.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	if(m_ConStatus.compareTo(enmConnectionStatus.CON_STATUS_IDLE) == 0)
    	{
    		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End CON_STATUS_IDLE");
    		return true;
    	}
    	
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    	return m_deviceFinder.FindDevice(false,m_nServerPort,m_nReceivePort,false,0);
    }
    
    /**-----------------------------------------------------------------*//**
	 * 
	 * @brief  DeviceFinderの動作を一次停止する。
     *//*-----------------------------------------------------------------**/
    public void pauseDeviceFinding()
    {
    	// Stops only the finder's search; its receivers keep running.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() );
    	if(m_deviceFinder != null)
        {
    		m_deviceFinder.StopDeviceFinding();
        }
    }
    
    /**-----------------------------------------------------------------*//**
	 * 
	 * @brief  DeviceFinderの動作を再開する。
     *//*-----------------------------------------------------------------**/
    public void restartDeviceFinding()
    {
    	// Restarts the search with the interval and ports from the last preference read.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() );
    	if(m_deviceFinder != null)
        {
    		m_deviceFinder.StartDeviceFinding(false,m_nInterval,m_nServerPort,m_nReceivePort,false);
        }
    }
    
    
    
    /**-----------------------------------------------------------------*//**
	 * 
	 * @brief  内部ホストリストをクリアする。
     *//*-----------------------------------------------------------------**/
    public synchronized void clearHostList(int nConnectStatus)
    {
		// 状態1000の場合は、リトライ5回ごとにのみクリアする
		if(nConnectStatus == 1000)
		{
			// With status 1000 the list is cleared only on ticks 5, 10, 15 and so on, never at
			// tick 0. Any other status clears at once.
			if(m_cntRetryFindTargetHostInfo != 0 && m_cntRetryFindTargetHostInfo%5 == 0)
			{
				m_hostList.clear();
			}
			
		}
		else
		{
			m_hostList.clear();
		}
		
    }
    
    /**-----------------------------------------------------------------*//**
	 * 接続対象となるホストのIPアドレスなどを設定し、終了を待たずに制御をもどす。
	 * 
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param nSpecifyType         ホストの接続種別
     * @param bSpecifyIp           IPアドレスで接続を行うか否か
     * @param bForceStop           強制接続の可否を示す。既に接続されていた場合は、切断を行う。
     *//*-----------------------------------------------------------------**/
    public synchronized void specifyHostAsync(final String strIpAddress,final String strHostName,
    									final int nSpecifyType,final boolean bSpecifyIp,final boolean bForceStop)
    {
    	// WaitProgressManagerに表示フラグを設定する。
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		// 接続中を表示する。
		WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);

		// The wait dialog is shown first; SpecifyHostRunnable then runs specifyHost on this
		// thread, dismisses the dialog and posts m_specifyHostListener when done.
		Thread t = new Thread(new SpecifyHostRunnable(strIpAddress,strHostName,nSpecifyType,bSpecifyIp,bForceStop));
		t.start();
    }
    
    /**-----------------------------------------------------------------*//**
	 * 接続対象となるホストのIPアドレスなどを設定し、終了を待たずに制御をもどす。
	 * 
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param nSpecifyType         ホストの接続種別
     * @param bSpecifyIp           IPアドレスで接続を行うか否か
     * @param bForceStop           強制接続の可否を示す。既に接続されていた場合は、切断を行う。
     *//*-----------------------------------------------------------------**/
    public synchronized void specifyHostSetupAsync(final String strIpAddress,final String strHostName,
			final int nSpecifyType,final boolean bSpecifyIp,final boolean bForceStop)
	{

		// Same worker as specifyHostAsync, but the wait dialog is not shown first.
		Thread t = new Thread(new SpecifyHostRunnable(strIpAddress,strHostName,nSpecifyType,bSpecifyIp,bForceStop));
		t.start();
    }
    
    /**-----------------------------------------------------------------*//**
     * 接続対象となるホストのIPアドレスなどを設定し、終了を待たずに制御をもどす。
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param nSpecifyType         ホストの接続種別
     * @param bSpecifyIp           IPアドレスで接続を行うか否か
     * @param bForceStop           強制接続の可否を示す
     * @param nConnectHostType     接続ホスト種別
     *//*-----------------------------------------------------------------**/
    public synchronized void specifyHostSetupAsync(final String strIpAddress,final String strHostName,
			final int nSpecifyType,final boolean bSpecifyIp,final boolean bForceStop,final int nConnectHostType)
	{
    	// WaitProgressManagerに表示フラグを設定する。
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		// 接続中を表示する。
		WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);

		// SpecifyHostSetupRunnable runs specifyHostSetup. It does not dismiss the wait dialog
		// shown above, so the listener must.
		Thread t = new Thread(new SpecifyHostSetupRunnable(strIpAddress,strHostName,nSpecifyType,bSpecifyIp,bForceStop,nConnectHostType));
		t.start();
    }
    /**-----------------------------------------------------------------*//**
@brief 接続対象のホストのセットアップを呼び出す。

     * @return boolean true：接続成功 false：接続失敗
     *//*-----------------------------------------------------------------**/
    public synchronized boolean specifyHostSetup(String strIpAddress,String strHostName,
    											int nSpecifyType,boolean bSpecifyIp,boolean bForceStop,int nConnectHostType)
    {
    	// Records the connect type and marks the service running before delegating to specifyHost.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	m_nConnectHostType = nConnectHostType;
    	m_bRunning = true;
    	return specifyHost(strIpAddress,strHostName,nSpecifyType,bSpecifyIp,bForceStop);
    }
    
	
	 /**-----------------------------------------------------------------*//**
     * 接続対象のホストのセットアップを呼び出す。
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param nSpecifyType         ホストの接続種別
     * @param bSpecifyIp           IPアドレスで接続を行うか否か
     * @param bForceStop           強制接続の可否を示す
     * @return boolean             true：処理成功 false：処理失敗
     *//*-----------------------------------------------------------------**/
    public synchronized boolean specifyHost(String strIpAddress,String strHostName,
    											int nSpecifyType,boolean bSpecifyIp,boolean bForceStop)
    {
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	// An empty or null IP means disconnect: all actions stop and the finder restarts in
    	// preheat mode without a target.
    	if((strIpAddress == null) || strIpAddress.equals(""))
    	{
    		stopAllActions(bForceStop);
    		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End startHeartBeating(true)");
    		return startHeartBeating(true);
    	}
    	else
    	{
    		String strNewIpAddress = new String(strIpAddress);
			// Already targeting this IP, so there is nothing to do.
			if((m_hostList.getHostInfoToConnect() != null) && (strNewIpAddress.equals(m_hostList.getHostInfoToConnect().getIPAddress()) == true))
			{
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End 2");
				return true;
			}

			// 既存のスレッドは停止させる。
			stopUnicastSending();
			stopDeviceFinding();
			stopFileTransfering();
			stopFileScan(false);
			
			// ConnectionManagerは、シャットダウン（停止）状態を通知する。
			MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN) HostName:" + strHostName + " " + Thread.currentThread().getStackTrace()[2].getMethodName());
			setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
			
			// 接続対象情報を設定する。
			if(bSpecifyIp)
			{
				// An IP-specified target is stored with host type 48 and no product name.
				// Otherwise the given type is used with the current target's product name, so a
				// current target must exist on that path.
				m_hostList.specifyHost(strNewIpAddress,strHostName,48,null);
			}
			else
			{
				m_hostList.specifyHost(strNewIpAddress,strHostName,nSpecifyType,m_hostList.getHostInfoToConnect().getProductName());
			}
			
			// Wifiの状態を確認
			WifiManager wifi = (WifiManager)this.getSystemService(WIFI_SERVICE); 
			// Searching needs wifi. Without it, an empty task is posted and the method returns
			// false.
			if((wifi != null) && wifi.isWifiEnabled() == true)
			{   	
				return startDeviceFinding(false,bSpecifyIp);
			}
			else
			{
				// 未接続であることを通知しない。
				Runnable runnable = new Runnable()
				{
					@Override
					public void run()
					{
					
					}
				};
				alertHandler.postDelayed(runnable, 100);
			}
    	}
		return false;
    }
    
	
    /**-----------------------------------------------------------------*//**
	 * 接続対象となるホストのIPアドレスなどを設定し、終了を待たずに制御をもどす。    
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param bSpecifyProduct      製品機種を指定するか否か。
     * @param strProductName       接続対象ホストの機種名称
     *//*-----------------------------------------------------------------**/
    public synchronized void specifyHostUnicastAsync(final String strIpAddress,final String strHostName,
    		final boolean bSpecifyProduct,final String strProductName)
    {
    	// WaitProgressManagerに表示フラグを設定する。
		WaitProgressManager.getInstance().setShouldShowFlag(true);
		// 接続中を表示する。
		WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
		
		// The wait dialog is shown first; the runnable runs specifyHostUnicast, dismisses the
		// dialog and calls the listener.
		Thread t = new Thread(new SpecifyHostUnicastRunnable(strIpAddress,strHostName,bSpecifyProduct,strProductName));
		
		t.start();
    }
    
    
	/**-----------------------------------------------------------------*//**
	 * 接続対象となるホストのIPアドレスなどを設定し、終了を待たずに制御をもどす。
	 * @param strIpAddress         ホストのIPアドレス
	 * @param strHostName          ホストの名称
	 * @param bSpecifyProduct      製品機種を指定するか否か。
	 * @param strProductName       接続対象ホストの機種名称
	 * @param nConnectHostType     接続ホスト種別
	 *//*-----------------------------------------------------------------**/
	public synchronized void specifyHostUnicastSetupAsync(final String strIpAddress,final String strHostName,
			final boolean bSpecifyProduct,final String strProductName,final int nConnectHostType)
	{
		
		// No wait dialog and no dismissal: the setup runnable only calls the listener.
		Thread t = new Thread(new SpecifyHostUnicastSetupRunnable(strIpAddress,strHostName,bSpecifyProduct,strProductName,nConnectHostType));
		
		t.start();
	}
		
		/**-----------------------------------------------------------------*//**
		 * 接続対象のホストのセットアップを呼び出す。
		 * @param strIpAddress         ホストのIPアドレス
		 * @param strHostName          ホストの名称
		 * @param bSpecifyProduct      製品機種を指定するか否か。
		 * @param strProductName       接続対象ホストの機種名称
		 * @param nConnectHostType     接続ホスト種別
		 * @return boolean             true：処理成功 false：処理失敗
		 *//*-----------------------------------------------------------------**/
    public synchronized boolean specifyHostUnicastSetup(String strIpAddress,String strHostName,
    		boolean bSpecifyProduct,String strProductName,int nConnectHostType)
    {
    	// Records the connect type and marks the service running before the unicast specify.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	m_nConnectHostType = nConnectHostType;
    	m_bRunning = true;
    	return specifyHostUnicast(strIpAddress,strHostName,bSpecifyProduct,strProductName);
    }
    
    /**-----------------------------------------------------------------*//**
     * 接続対象のホストのセットアップを呼び出す。
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param bSpecifyProduct      製品機種を指定するか否か。
     * @param strProductName       接続対象ホストの機種名称
     * @return boolean             true：処理成功 false：処理失敗
     *//*-----------------------------------------------------------------**/
    public synchronized boolean specifyHostUnicast(String strIpAddress,String strHostName,
			boolean bSpecifyProduct,String strProductName)
    
    {
    	// Unlike specifyHost, this keeps the finder and its receivers running. It stops unicast,
    	// transfer and scanning, moves to SHUTDOWN, sets the target and starts a unicast search
    	// whose timer gives up after 4 ticks.
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	String strNewIpAddress = new String(strIpAddress);
    	
    	if((m_hostList != null) && (m_hostList.getHostInfoToConnect() != null) && (strNewIpAddress.equals(m_hostList.getHostInfoToConnect().getIPAddress()) == true))
		{
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End 1");
			return true;
		}
		
		// 既存のスレッドは停止させる。
		stopUnicastSending();		
		stopFileTransfering();
		stopFileScan(false);
		
		// ConnectionManagerは、シャットダウン（停止）状態を通知する。
		MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN) strHostName:" + strHostName + " " + Thread.currentThread().getStackTrace()[2].getMethodName());
		setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
		
		// 接続対象情報を設定する。
		if(m_hostList != null)
		{	
			// A product-specified target gets host type 48 and the product name; otherwise it gets
			// type 1 with no product name.
			if(bSpecifyProduct)
			{
				m_hostList.specifyHost(strNewIpAddress,strHostName,48,strProductName);
			}
			else
			{
				m_hostList.specifyHost(strNewIpAddress,strHostName,1,null);
			}
		}

		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End 2");
		return startDeviceFindingUnicast(strNewIpAddress,bSpecifyProduct,(bSpecifyProduct ? strProductName : null));
    }
    
    /**-----------------------------------------------------------------*//**
     * 接続対象となるホストのIPアドレスなどを設定し、再接続のための探索を開始する。
     * @param strIpAddress         ホストのIPアドレス
     * @param strHostName          ホストの名称
     * @param strProductName       接続対象ホストの機種名称
     * @return boolean             true：処理成功 false：処理失敗
     *//*-----------------------------------------------------------------**/
    public synchronized boolean specifyHostReconnectScan(String strIpAddress,String strHostName,
            String strProductName)
    {
        // Used by ReConnectScan. Only the old unicast sending is stopped and the status is left
        // unchanged. The target is set as type 48 with the product name, and the reconnect timer
        // starts.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        String strNewIpAddress = new String(strIpAddress);

        if((m_hostList != null) && (m_hostList.getHostInfoToConnect() != null) && (strNewIpAddress.equals(m_hostList.getHostInfoToConnect().getIPAddress()) == true))
        {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End 1");
            return true;
        }

        // 既存のスレッドは停止させる。
        stopUnicastSending();

        // 接続対象情報を設定する。
        if(m_hostList != null)
        {
            m_hostList.specifyHost(strNewIpAddress,strHostName,48,strProductName);
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End 2");
        return startReconnectFindingUnicast(strNewIpAddress,strProductName);
    }
	
	/**
	 * enum of Scanner status
	 */
	public enum enmScannerStatus {
		/**
		 * getScannerStatus returns IDLE, SCANNING, SCANERROR_WAITTING, CONNECTING or
		 * FIRM_UPDATING; it never returns ERRDLG or DISCONNECTING.
		 */
		SCANNER_STATUS_IDLE,
		SCANNER_STATUS_ERRDLG,
		SCANNER_STATUS_SCANNING,
		SCANNER_STATUS_SCANERROR_WAITTING,
		SCANNER_STATUS_CONNECTING,
		SCANNER_STATUS_DISCONNECTING,
		SCANNER_STATUS_FIRM_UPDATING		
	}
	

	/**
	 * Delivers a message to every registered client, newest first. Each client gets its own copy,
	 * because a Message can only be sent once. A client whose Messenger throws RemoteException is
	 * removed, and counting down keeps the remaining indices valid after the removal.
	 */
	public void sendMsgToClients(Message msg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");


			try {
				synchronized (m_clients) {
					for (int i = m_clients.size() - 1; i >= 0; i--) {
						try {
							Message msgSent = Message.obtain(msg);
							m_clients.get(i).send(msgSent);
							
							// From API level 21 on, message 306 goes to the newest client only
							if (OSUtils.getAPILevel() >= 21 && msg.what == 306)
								break;

						} catch (RemoteException e) {
							m_clients.remove(i);
							MyLog.e("Service",
									"Failed to send the message.", e);
						}
					}
				}
			} catch (Throwable t) {
				MyLog.w("Service", "Registered activity disappeared.");
				MyLog.e("Service", "Registered activity disappeared.", t);
				t.printStackTrace();
			}


		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
	}


	/**
	 * An open move-progress, scan error, delete or cancel-read dialog, a pending continue-scan,
	 * the unreadable flag, or a reading screen past its preparing stage all count as scanning.
	 * Only when none applies are the controller flags checked, in order: error waiting, scanning,
	 * connecting, firmware update, else idle. That step needs m_ssDevCtl to be non-null.
	 */
	public enmScannerStatus getScannerStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		// Any open dialog or pending read state counts as scanning
		if ((this.autoMoveProgressDialog == null)
				&& (m_scanErrorMsgDialog == null)
				&& (ScanErrActivity.m_delteDlg == null)
				&& (!(ServiceBindActivity.curContext instanceof ScannerReadingProActivity)
						|| ScannerReadingProActivity.b_scanPrepareing)
				&& (ScanErrActivity.cancelReadDialog == null)
				&& !m_bScanCanNotRead
				&& !m_bContinueScan) {
			if (SSDevCtl.m_bWaitToEndJob) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_SCANERROR_WAITTING");
				return enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING;
			}
			if (m_ssDevCtl.m_bScanProcessing) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_SCANNING");
				return enmScannerStatus.SCANNER_STATUS_SCANNING;
		    }  
			if (m_ssDevCtl.m_bConnecting) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_CONNECTING");
				return enmScannerStatus.SCANNER_STATUS_CONNECTING;
			}
		    if (SSDevCtl.m_bFirmUpdateProcessing) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End SCANNER_STATUS_FIRM_UPDATING");
				return enmScannerStatus.SCANNER_STATUS_FIRM_UPDATING;
			}
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End SCANNER_STATUS_IDLE");
			return enmScannerStatus.SCANNER_STATUS_IDLE;
		}
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End SCANNER_STATUS_SCANNING");
		return enmScannerStatus.SCANNER_STATUS_SCANNING;
	}

	/**
	 * True only for SCANNER_STATUS_SCANNING; waiting, connecting and updating count as not
	 * scanning.
	 */
	public boolean isScanning() {
		if(getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANNING)
			return true;
		return false;
	}

	/**
	 * Preparing takes precedence, so a preparing reading screen reports 1 even while data is being
	 * sent.
	 */
	public int getExternalAppCallStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if(ScannerReadingProActivity.b_scanPrepareing){
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " EXTERNAL_CALL_STATUS_CONNECTING");
			return 1;
		}
		if (m_bSendingDataToExternalApp || m_scanErrorMsgDialog!=null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " EXTERNAL_CALL_STATUS_MOVING");
			return 3;
	    }  
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " EXTERNAL_CALL_STATUS_SCANNING");
		return 2;
	}
	
	public void setCanNotReadStatus(boolean b) {
		this.m_bScanCanNotRead = b;
	}
	
	/**
	 * Adds the controller null check that getScannerStatus itself relies on.
	 */
	public Boolean getScannerStatusForMainActIsScanning() {
		MyLog.d("Service",
    			"getScannerStatusForMainActIsScanning");
		if ((m_ssDevCtl != null)&&(enmScannerStatus.SCANNER_STATUS_SCANNING == this
				.getScannerStatus()) ) {
			return true;
		}
		return false;
	}

	public ConnectionManager.enmConnectionStatus getConStatus() {
		return this.m_ConStatus;
	}

	/**
	 * Central state transition, called from the main, timer and worker threads. Each state runs
	 * its own side effects: notifying clients, updating the UI through posted tasks, creating the
	 * controller or file transfer, saving the connected host and starting timers.
	 */
	protected void setConStatus(
			ConnectionManager.enmConnectionStatus conStatus) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start=>" + conStatus);
		this.m_ConStatus = conStatus;
		// SHUTDOWN tells clients with 200 and marks the service disconnected. It resets the scan
		// button, labels and scanner info, hides the battery icon, and stops keep-alive and the
		// auto-disconnect timer. Searching is not stopped here.
		if (conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0) {

			sendMsgToClients(Message.obtain(null, 200));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false(shutdown)");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			doUpdateScanBtn(R.drawable.scan_disabled);
			doUpdateConnectionStatus();
			doUpdateScannerInfo("-", "-");
			MainActivity.m_bShowBatteryIcon = false;
			stopKeepAliveCommand();
			if(m_ssDevCtl != null)
				m_ssDevCtl.stopAutoDisconnectTimer();
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTCANCELED) == 0) {
			
			m_bFindDevice = false;

			
			// The target is cleared before 203 is built, so clients receive a null host.
			m_hostList.clearHostToConnect();
			sendMsgToClients(Message.obtain(null, 203,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false(connectcanceled)");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0) {

			m_bFindDevice = false;
			HostInfo hostInfo = null;
			String hostName = null;
			hostInfo = this.m_hostList.getHostInfoToConnect();
			if (hostInfo != null) {
				hostName = hostInfo.getHostName();
			}
			
			// No failure message is shown during a firmware update, on SettingWizardActivity, or
			// on MapleSettingWizardActivity unless its m_bIPSpecify is set.
			if (!SSDevCtl.m_bFirmUpdateProcessing
					&& !(ServiceBindActivity.curContext instanceof SettingWizardActivity) 
					&& !(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity&&!MapleSettingWizardActivity.m_bIPSpecify)
				 ) {
				try {
					if (m_fileTransfer != null) {
						String strError = m_fileTransfer
								.getErrorDescription();
						if (strError == null)
							doShowServiceDialog(getString(R.string.connection_failure_PC_sending));
						else {
							// Too many devices offers a retry instead. It returns before the
							// target is cleared, so the retry button can reconnect to that target.
							if (strError
									.compareTo(getString(R.string.connection_failure_too_many_dev)) == 0) {
								retryConnectAlert();
								return;
							}
							else if (strError
									.compareTo(getString(R.string.connection_failure_password_NG)) == 0)
								doServiceNotification(strError);
							else
								doShowServiceDialog(m_fileTransfer
										.getErrorDescription());
						}
					} else if (m_ssDevCtl != null) {
						String strError = m_ssDevCtl
								.getErrorDescription();
						if (strError == null) {
							doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
						} else if (strError
								.compareTo(getString(R.string.connection_failure_password_NG)) == 0) {

							// A password failure in external-app mode first returns to the calling
							// app and then also shows the error as a toast.
							CarrySettingControl csc = CarrySettingControl
									.getInstance(ServiceBindActivity.curContext); 
							if (csc.isExternalAppCall()) { 
								if (!csc.callBackLauncher(null,
										((Activity) ServiceBindActivity.curContext))) { 
									doShowCallBackErrDlg(ServiceBindActivity.curContext); 
								}

							}
							doServiceNotification(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scanner_communication)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_other)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_sending)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_occupied)) == 0) {
							doShowServiceDialog(strError);
						} else if (strError
								.compareTo(getString(R.string.connection_failure_scansnap_is_busy)) == 0) {
							doShowServiceDialog(strError);
						}
					} else if (hostName != null) {
						PreferenceInfo preference = PreferenceManager
								.getInstance(this).getInfo();
						boolean specifyConnecting = preference
								.getAutoConnect();
						HostInfo hInfo = this.m_hostList
								.getResultHostInto(specifyConnecting);
						if (hInfo != null)
							doShowServiceDialog(getString(R.string.connection_failure_host_unkown));
						else
							doShowServiceDialog(getString(R.string.connection_failure_network));
					}
				} catch (Throwable t) {
					MyLog.e("Service",
							"error occured when get error description msg.", t);
				}
			}
			this.m_hostList.clearHostToConnect();
			sendMsgToClients(Message.obtain(null, 203,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = false;
			MyLog.d("Service", "m_bConnected = false");
			m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
			
			
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0) {
			// Serialized so that CONNECTING transitions from different threads cannot create two
			// controllers.
			synchronized (this.m_settingStatusobj) {
				
				scan_interrupt = false;
				m_bFindDevice = false;
				HostInfo hostInfo = this.m_hostList.getHostInfoToConnect();
				// Without a target nothing is done, although the status is already CONNECTING.
				if (hostInfo == null) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
							+ " End (hostname == null  || hostIP == null)");
					return;
				}
				String serverName = hostInfo.getHostName();
				
				sendMsgToClients(Message.obtain(null, 201,
						m_hostList.m_hostInfoToConnect));
				m_bConnected = false;
				m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
				
				// Switches from searching to heartbeat mode. stopDeviceFinding cancels the host
				// check timer, so a timer tick that triggered this transition ends the timer it is
				// running on.
				stopDeviceFinding();
    			startHeartBeating(true);
				int hostType = hostInfo.getHostType();
				
				closeScanSnapSearchingDlg();
				
				// Host type 48 is handled by SSDevCtl and any other type by FileTransfer.
				// MapleSettingWizardActivity uses the setup connect with the stored connect type.
				if (hostType == 48) {
					if(hostInfo != null && hostInfo.getProductName() != null && hostInfo.getProductName().contains("ix100"))
						MainActivity.m_bShowBatteryIcon = true;
					
					m_ssDevCtl = new SSDevCtl(this);
					
					if(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) { 
						m_ssDevCtl.StartConnectSetupDevice(m_nConnectHostType);
					}
					else {
						if (!m_ssDevCtl.StartConnectDevice())
							doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
					}
				} else {
					
					m_fileTransfer = new FileTransfer(this);
					m_fileTransfer
							.setStopFileTransFromUI(m_bStopFileTransFromUI);
					
					if (!m_fileTransfer.StartConnectDevice())
						doShowServiceDialog(getString(R.string.connection_other_error));
				}
			}
		} else if (conStatus
				.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0) {
			closeScanSnapSearchingDlg();
			setContinueScan(false); 
			m_bFindDevice = false;

			String hostName = null;
			String hostIP = null;
			String productName = null;
			int hostType = 0;
			HostInfo hInfo = this.m_hostList.getHostInfoToConnect();
			if (hInfo != null) {
				hostName = hInfo.getHostName();
				hostIP = hInfo.getIPAddress();
				hostType = hInfo.getHostType();
				productName = hInfo.getProductName();
			}
			// The connected state needs the target's name and IP; without them nothing is saved or
			// started.
			if ((hostName == null) || (hostIP == null) || hInfo == null) {
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
    					+ " End (hostname == null  || hostIP == null)");
				return;
			}
			boolean saveResult = false;
			String strComputerId = null;
			PreferenceInfo preference = PreferenceManager.getInstance(this)
					.getInfo();
			// The connected host becomes the saved default for the next automatic connection.
			preference.setIPAddress(hostIP);
			preference.setHostName(hostName);
			preference.setHostType(hostType);
			preference.setScannerType(productName);
			strComputerId = preference.getScannerType();
			
			CarrySettingControl csc = CarrySettingControl
					.getInstance(this); 
			// Outside external-app mode the host is saved to preferences. For connect type 3, the
			// IP and host name are cleared in memory instead and nothing is saved.
			if (!csc.isExternalAppCall()) { 
				if(m_nConnectHostType==3) {
					preference.setIPAddress(null);
					preference.setHostName(null);
				}
				else {
				MyLog.addLog("Service", "setIPAddress:" + hostIP 
						+ " setHostName:" 
						+ hostName + " setHostType:" + hostType, false);
				
				saveResult = PreferenceManager.getInstance(this)
						.savePreferenceInfo();
				if (!saveResult) {
					doToastMsg(getString(R.string.connection_failed_save_preference));
				}
				
				if (preference.getHostType() == 48) {
					ScanSnapSettingManager.getInstance(this)
							.tryLoadSeparateSetting();
				}
				
				}
			} else { 
				
				// External-app mode does not save the host; it loads per-model feed settings from
				// the scanner_setting preferences into the shared settings. A feed setting of 2
				// forces the default-read path for the models this condition selects.
				if(csc.getScanSnapSettings().getFeedSetting() == 2 && strComputerId != null 
				  && !strComputerId.contains("ix1500") && !strComputerId.contains("ix1600")) {
					csc.m_isdefaultRead = true;
				}
				
				if (csc.isDefaultRead()) {
					SharedPreferences settingPref = ServiceBindActivity.curContext
							.getSharedPreferences("scanner_setting", 0); 
					ScanSnapSettings settings = ScanSnapSettingManager
							.getInstance(
									ServiceBindActivity.curContext) 
							.getScanSnapSettings();
					if (strComputerId != null && strComputerId.contains("ix500")) {
						// An older boolean key supplies the default when the integer key is
						// missing. Example: with no integer key, boolean true gives 1 and false
						// gives 0.
						boolean oldValIX500 = settingPref.getBoolean(
								"scanner_continue_read_ix500", false); 
						int feedSettingIX500 = settingPref.getInt(
								"scanner_feed_setting_ix500", oldValIX500 ? 1
								: 0);
						settings.setFeedSetting(feedSettingIX500);
					} else if (strComputerId != null
							&& strComputerId.contains("ix100")) {
						boolean oldValIX100 = settingPref.getBoolean(
								"scanner_continue_read_ix100", true);
						int feedSettingIX100 = settingPref.getInt(
								"scanner_feed_setting_ix100", oldValIX100 ? 1
								: 0);
						settings.setFeedSetting(feedSettingIX100);
						settings.setFaceToRead(1);
						settings.setMultiFeed(false);
					} else if (strComputerId != null
							&& (strComputerId.contains("ix1500") || strComputerId
									.contains("ix1600"))) {
						int feedSettingNorn = settingPref.getInt(
								"scanner_feed_setting_norn", 0);
						settings.setFeedSetting(feedSettingNorn);
					} else if (strComputerId != null
							&& strComputerId.contains("ix1300")) {
						int feedSettingIX1300UTrun = settingPref.getInt(
								"scanner_feed_setting_ix1300_utrun", 0);
						settings.setUTrunFeedSetting(feedSettingIX1300UTrun);
					}
				}
				
				if (csc.isDefaultReturnRead()) {
					SharedPreferences settingPref = (ServiceBindActivity.curContext)
							.getSharedPreferences("scanner_setting", 0); 
					ScanSnapSettings settings = ScanSnapSettingManager
							.getInstance(
									(ServiceBindActivity.curContext)) 
							.getScanSnapSettings();
					if(strComputerId != null
							&& strComputerId.contains("ix1300") ) {
					int feedSettingIX1300ReTrun = settingPref
							.getInt("scanner_feed_setting_ix1300_retrun",
									1);
					settings.setReTrunFeedSetting(feedSettingIX1300ReTrun);
					}
				}

			}
			// Clients learn of the connection through 202 before heartbeat mode starts with the
			// auto-update preference.
			sendMsgToClients(Message.obtain(null, 202,
					m_hostList.m_hostInfoToConnect));
			m_bConnected = true;
			MyLog.d("Service", "m_bConnected = true!");

			stopDeviceFinding();
			startHeartBeating(m_bAutoUpdate);
			// For a scanner, the scan button is enabled, name and revision are shown and
			// keep-alive starts. One model also gets the 30-second battery polling.
			if (hInfo.getHostType() == 48) {
				m_nConnectedType = CONNECTED_HOST_TYPE_SCANNER;
				doUpdateScanBtn(R.drawable.scan_up);
				
				doUpdateScannerInfo(hInfo.getHostName(),
						hInfo.getRevision());
				
				if (ServiceBindActivity.curContext.getClass().equals(
						ScannerInfoActivity.class))
					((ScannerInfoActivity) ServiceBindActivity.curContext).startGetWifiStatus();
				
				if (strComputerId != null
						&& (strComputerId.contains("ix100"))) {
					startGetBatteryStatus();
					MainActivity.m_bShowBatteryIcon = true;
				}
				
				startKeepAliveCommand();
				// For certain models, outside external-app mode and outside an update, the method
				// checks whether firmware must be updated. On the setting wizard, a host in wifi
				// mode 1 skips this check.
				if (!csc.isExternalAppCall()
						&& strComputerId != null
						&& (strComputerId.contains("ix100") 
								|| (strComputerId.contains("ix1300")&&!(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity))
								)
						&& !SSDevCtl.m_bFirmUpdateProcessing 
						) {
					MainActivity.m_bShowBatteryIcon = true;
					boolean needCheckFirmUpdate = true; 
					if (ServiceBindActivity.curContext instanceof SettingWizardActivity) {
						MyLog.addLog("Service",
								" Connected -> Check Guidance -> Guidance View "
										+ ServiceBindActivity.curContext, false);
						if (hInfo != null) {
							MyLog.addLog("Service",
									" Connected -> Check Guidance -> Host is "
											+ hInfo, false);
							if (hInfo.getDeviceWifiMode() == 1) {
								MyLog.addLog("Service", " Connected -> Check Guidance -> DRC Mode -> No Need Check FirmUpdate!!", false);
								m_ssDevCtl.doGetWifiStatus(); 
								needCheckFirmUpdate = false;
							}else{
								MyLog.addLog("Service", " Connected -> Check Guidance -> AP Mode -> Need Check FirmUpdate", false);
							}
						}
					}
					else {
						MyLog.addLog("Service", " Connected -> Check Guidance",
								false);
					}
					MyLog.addLog("Service",
							"setConStatus : IS IX100 , check whether need update",
							false);
					// When an update is needed, it is started and the method returns before the
					// auto-disconnect timer starts.
					if (needCheckFirmUpdate && isNeedUpdate()) {
						MyLog.addLog("Service",
								"SetConStatus : IS need update , begin to firm update!",
								false);
						m_ssDevCtl.doGetWifiStatus();
						startFirmUpdate();
						
						return;
					}
				}
				if (m_ssDevCtl != null)
					m_ssDevCtl.startAutoDisconnectTimer();
			} else {
				// For a PC host, receiving files into the data path starts.
				if (!m_fileTransfer.StartFileTransfer(m_strDir))
					doShowServiceDialog(getString(R.string.connection_other_error));
				m_nConnectedType = CONNECTED_HOST_TYPE_PC_OR_MAC;
				
			}
		}
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
	}
	
	public int getConnectedHostType() {
		return m_nConnectedType;
	}
	
	/**
	 * Start scanning
	 */
	public void startScan() {
		
		// When connected, this resumes after a scan error, starts a new scan when idle and the
		// data folder is usable, or ignores the request while scanning. When not connected, a scan
		// button in its connection state restarts the search with the last alert flags, provided
		// the no-scanner dialog is off.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start!!");
		
		if (m_ssDevCtl != null && m_bConnected) {
			// Scan error waiting for recovery?
			if (getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING) {
				MyLog.addLog("Service", "ConnectionManager : startScan() --> startRecovery", false);
				startRecovery();
			} else if (getScannerStatus() == enmScannerStatus.SCANNER_STATUS_IDLE) {
				// Start scanning
				ScanSnapSettings ssSettings = ScanSnapSettingManager.getInstance(getApplicationContext()).getScanSnapSettings();
				PreferenceInfo preferenceInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
				String dataFolder = new String(preferenceInfo.getDataPath());

				if (ssDataDirectoryExist(dataFolder)) {
					MyLog.addLog("Service", "ConnectionManager : startScan() --> startScan", false);
					Log.e("debug", "startScan() --> StartScan");
					MyLog.addLog("Service", "startScan() --> StartScan", false);
					m_ssDevCtl.StartScan(ssSettings, dataFolder);
				} else {
					doShowNoSaveDirectoryDlg();
				}
			} else if ((getScannerStatus() == enmScannerStatus.SCANNER_STATUS_SCANNING) ||
					getScannerStatus() == enmScannerStatus.SCANNER_STATUS_ERRDLG) {
				MyLog.addLog("Service", "ConnectionManager : startScan() --> Scanning return!", false);
				Log.e("debug", "startScan() --> return");
				return;
			}
		} else if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog()
				&& (MainActivity.m_btnScan != null) 
				&& MainActivity.m_btnScan.getText().equals(getResources().getString(R.string.str_connection))) {
			//Set Connection Status with Disconnecting for Timer Judging
			setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
			
			startDeviceFinding(this.m_bAutoConnect, this.m_bIPSpecify);
			m_cntRetryFindTargetHostInfo = 0;
		}

		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}

	/**
	 * Only the SD card flag and the path itself are checked: a missing path counts as usable, an
	 * existing regular file does not. Example: null or "" gives false, and a folder that does not
	 * yet exist gives true.
	 */
	protected boolean ssDataDirectoryExist(String dataFolder) {
		boolean ret = true;
		if (!m_bSDCardExists) {
			ret = false;
		} else if ((dataFolder != null) && (!dataFolder.equals(""))) {
			File file = new File(dataFolder);
			if (file.isFile()) {
				ret = false;
			} else {
				ret = true;
			}
		} else {
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Check if the number of files or of pages in a merged PDF is over the limit
	 * 
	 * @param errId
	 *            kind of check; only 4 is checked
	 * @return false : the limit is exceeded. true : within the limit.
	 */
	public boolean checkFileCount(int errId) {
		// Example: in single-file mode, page 1001 fails. Otherwise a file count of 1000 or the
		// unknown value -1 fails, while 999 passes. Any errId other than 4 always passes.
		if ((errId == 4) && ( ScanSnapSettings.getInstance().getMultiFileSave())  ) {
			if(ScanSnapSettings.getInstance().getScanFileType() == 2){
				if(m_nCurPageNumber > 1000){
					MyLog.addLog("Service", " in single mode :page number exceed 1000 in one PDF file", false);
					Log.e("Service", "page number exceed 1000");
					return false;
				}
			}else {
				if (SSDevCtl.m_nFileCount == -1 || SSDevCtl.m_nFileCount > 999) {
					Log.w("Service", "Too many files in the database.");
					MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";getFileOutput Over Err : Too many files in the database.", false);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Recovery scanned images
	 * 
	 * @return always true
	 */
	public boolean startRecovery() {
		// Resumes after a scan error: mark continue-scan, release error waiting, cancel the
		// pending read, then start recovery with the current settings and data folder. Nothing
		// happens when not connected, and exceeding the file limit is only logged.
		MyLog.addLog("Service", "ConnectionManager : startRecovery() --> Begin", false);
		
		if (m_ssDevCtl != null && m_bConnected) {
			ScanSnapSettings ssSettings = ScanSnapSettingManager.getInstance(getApplicationContext()).getScanSnapSettings();
			PreferenceInfo preferenceInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
			String dataFolder = new String(preferenceInfo.getDataPath());

			if (ssDataDirectoryExist(dataFolder)) {
				if (checkFileCount(4)) {
					MyLog.addLog("Service", "startRecovery--->before set to true", false);
					setContinueScan(true);
					SSDevCtl.m_bWaitToEndJob = false;
					
					m_ssDevCtl.cancelRead();
					
					MyLog.addLog("Service", "startRecovery--->after join last scan thread", false);
					m_ssDevCtl.StartRecovery(ssSettings, dataFolder);
				} else {
					MyLog.addLog("Service", "startRecovery--->file exceed 1000", false);
				}
			} else {
				doShowNoSaveDirectoryDlg();
			}
		}
		

		MyLog.addLog("Service", "ConnectionManager : startRecovery() --> Over", false);
		return true;
	}
	
	public void setContinueScan(boolean bContinueScan) {
		this.m_bContinueScan = bContinueScan;
	}
	
	public boolean isSendingDataToExternalApp() {
		return m_bSendingDataToExternalApp;
	}
	public void setSendingDataToExternalApp(boolean bSendingDataToExternalApp) {
		this.m_bSendingDataToExternalApp = bSendingDataToExternalApp;
	}	
	public boolean isEmergencyStopContinueScan() {
		return m_bEmergencyStopContinueScan;
	}	
	public void setEmergencyStopContinueScan(boolean bEmergencyStopContinueScan) {
		this.m_bEmergencyStopContinueScan = bEmergencyStopContinueScan;
	}	
	public boolean isEmergencyStopStopScan() {
		return m_bEmergencyStopStopScan;
	}	
	public void setEmergencyStopStopScan(boolean bEmergencyStopStopScan) {
		this.m_bEmergencyStopStopScan = bEmergencyStopStopScan;
	}	
	public boolean isCancelScan() {
		return m_bCancelScan;
	}	
	public void setCancelScan(boolean bCancelScan) {
		this.m_bCancelScan = bCancelScan;
	}	
	public boolean isBatteryWarningMsgShowed() {
		return m_bBatteryWarningMsgShowed;
	}
	public void setBatteryWarningMsgShowed(boolean bBatteryWarningMsgShowed) {
		this.m_bBatteryWarningMsgShowed = bBatteryWarningMsgShowed;
	}
	
	/**
	 * Return status of scanning process
	 */
	public boolean isContinueScan() {
		return m_bContinueScan;
	}
	
	/**
	 * Add scanner host
	 * @param info
	 */
	protected void addHostInfo(HostInfo info) {
		
		// HostListArray merges hosts by MAC address and may fill in the target's MAC from this
		// host.
		this.m_hostList.addHostInfo(info);
		
	}
	
	/**
	 * Set password to FileTransfer and SSDevCtl
	 * 
	 * @param password Password
	 */
	protected void setPassword(byte[] password) {	
		// Forwards the password bytes to whichever agents exist. The local copy keeps the transfer
		// reference stable between the check and the call.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setPassword(password);
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setPassword(password);
		}
	}
	
	/**
	 * Notify FileTransfer and SSDevCtl that password input was canceled
	 */
	protected void setCancelInputPassword() {
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setCancelInputPassword();
			
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setCancelInputPassword();
		}
	}
	
	/**
	 * Notify FileTransfer and SSDevCtl that password input started
	 */
	protected void setStartInputPassword() {
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		
		FileTransfer hostAgent = this.m_fileTransfer;
		if(hostAgent != null){
			hostAgent.setStartInputPassword();
			
		}
		if(m_ssDevCtl != null){
			m_ssDevCtl.setStartInputPassword();
		}
	}
	/**
	 * Start scanner device finding process
	 * @param context
	 * @return false if finding could not be started
	 */
	private boolean startDeviceFinding(Context context){
		
		// Starts the search for an external-app launch through startConnect. A carry-settings name
		// in IP form is used directly. A plain name reuses the saved IP only when the saved host
		// is type 48 with that same name. Without a name, the main screen without auto-connect
		// searches with no target.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
		if (LocalHostInfo.getInstance(this) == null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (WIFI shutdown during startDeviceFinding call.)");
			return false;
		}
		
		String strIP = null;
		
		// Get setting values
		PreferenceManager prefManager = PreferenceManager.getInstance(this);
		PreferenceInfo preferenceInfo = prefManager.getInfo();
		this.m_nReceivePort = preferenceInfo.getRecvPort();
		this.m_nServerPort = preferenceInfo.getSendPort();
		this.m_nInterval = preferenceInfo.getResponseWaitTime() * 1000;
		this.m_bAutoUpdate = preferenceInfo.getAutoUpdate();
		boolean bAutoConnect = preferenceInfo.getAutoConnect();
		this.m_strDir =  new String(preferenceInfo.getDataPath());
		 
		boolean stopFlg = false;
		
		//Get ScannerName Data from CarrySetting if exist
		CarrySettingControl carryControl = CarrySettingControl.getInstance(this);
		String strScannerName = carryControl.getScannerName();
		// Host type passed to the host list when finding by name
		int nHostType = 48;
		//Check ScannerName Format
		if(strScannerName != null && !strScannerName.equals("")){
			MyLog.d("Service", "[ScannerName] is " + strScannerName);	
			
			// An IP-formatted name means connect straight to that address, with no name.
			if(CarrySettingControl.checkIPFormat(strScannerName)){
				MyLog.d("Service", "Set host ip " + strScannerName);
				strIP = strScannerName;
				strScannerName = null;
			}else{

				PreferenceManager preManager = PreferenceManager.getInstance(this);
				int nPrefHostType = preManager.getInfo().getHostType();
				strIP = preManager.getInfo().getIPAddress();
				String sHostName = preManager.getInfo().getHostName();
				if(sHostName != null && !sHostName.equals("") && strScannerName != null && !strScannerName.equals("")){
					if((nPrefHostType == 48) && (strScannerName.equals(sHostName)) ){
						MyLog.d("Service", "Set host ip " + strIP);
					}else{
						strIP = null;
					}
				}else{
					strIP = null;
				}
			}
		}else{
			MyLog.d("Service", "[ScannerName] is null");	
			if((context instanceof MainActivity) && !bAutoConnect){
				nHostType = 0;
				strScannerName = null;
				strIP = null;
			}else{
				PreferenceManager preManager = PreferenceManager.getInstance(this);
				nHostType = preManager.getInfo().getHostType();
				
				if(nHostType == 48){
					strIP = preManager.getInfo().getIPAddress();
					strScannerName = preManager.getInfo().getHostName();
				}else{
					strScannerName = null;
					strIP = null;
				}
			}
		}
		
		// Starting from the main screen always ends external-app mode.
		if(context instanceof MainActivity){
			MyLog.d("Service", "MainActivity set externalAppCall is false");
	 		Log.v("test!", "MainActivity set externalAppCall is false");
	 		carryControl.setExternalAppCall(false);
		}
		
		// check host name and ip
		if(strScannerName == null && strIP == null){
			// With neither a name nor an IP, other screens fail, while the main screen keeps only
			// the receivers open.
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			if(!(context instanceof MainActivity)){
				MyLog.d("Service", "host name and ip is null");							
				return false;
			}else{
				MyLog.d("Service", "MainActivity start connection");
				stopFlg = true;
			}
		}
		
		
		// Start listening
		try{
			// UDP receiving always starts, TCP receiving only from the main screen. A port problem
			// only shows a toast, and the method continues.
			if (checkPortNum(m_nReceivePort, m_nServerPort)) {
				if (m_deviceFinder != null) {
					// Start UDP listening
					if (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
						MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");
						return false;
					}						
				}
				
				if(context instanceof MainActivity){
					// Start TCP listening
					if (!m_deviceFinder.StartServerReceiving(m_nReceivePort)) {
						MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (!m_deviceFinder.StartServerReceivingTCP(m_nReceivePort))");
						return false;
					}
				}
				
			} else {
				MyLog.d("Service", "Error port");
				Runnable dlgThread = new Runnable() {
					public void run() {
						try {
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5000);
						} catch (Throwable tr) {
							tr.printStackTrace();
						}
					}
				};
				handler.post(dlgThread);
			}
		} catch (Exception e){
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			return false;
		}
		
		if(stopFlg == true){
			MyLog.d("Service", "stopFlag is true, return!");							
			return true;
		}
		// A known IP skips discovery and goes straight to the unicast specify on a new thread.
		if (strIP != null) {
			// Use neither UDP nor TCP when specifying destination.
			MyLog.d("Service", "specifyHostUnicastAsync " + strIP);
			
			specifyHostUnicastAsync(strIP, strScannerName, true, preferenceInfo.getScannerType());
		} else if (strScannerName != null) {
			MyLog.d("Service", "strHostName = " + strScannerName);	
			
			// Start finding the scanner by name
			if (!(context instanceof MainActivity)){
				// With a name only, the finder searches (by scanner name outside the main screen),
				// and a timer then checks once per second for a host with that name.
				if (m_deviceFinder != null && !m_deviceFinder.startScannerFinding(1000, m_nReceivePort)) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (m_deviceFinder.startScannerFinding(false, FINDING_INTERVAL_AUTO)");
					return false;
				}			
			}else{
				if (m_deviceFinder != null && !m_deviceFinder.StartDeviceFinding(false, 1000, m_nServerPort, m_nReceivePort, false)) {
					MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
					return false;
				}
			}
			
			// Connect specified scanner
			m_bIsAutoConnect = false;
			final String strScanerNameToConnect = strScannerName;

  			// HostListArray.specifyHost accepts an empty IP only in external-app mode; otherwise
  			// the target is left unchanged.
  			this.m_hostList.specifyHost("", strScannerName, nHostType, preferenceInfo.getScannerType());
			sendMsgToClients(Message.obtain(null, 303));	
	 		
	        m_cntRetryFindTargetHostInfo = 0;
        	// Ticks come at 0.5 s, 1.5 s and so on. checkScannerNameToConnect gives up on the
        	// fifth tick, about 4.5 seconds after the start, unless CONNECTING cancels the timer
        	// first.
        	m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			m_timerFindTargetHostInfo.scheduleAtFixedRate( 
					new TimerTask(){
						public void run() {
							try {
								checkScannerNameToConnect(strScanerNameToConnect);
							} catch (Throwable tr) {
								tr.printStackTrace();
								MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + tr, false);
							}
						}
					}, 
				500, 1000
			);
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		return true;	
	}

	/**
	 * 接続先スキャナー検索を開始します
	 *
	 * @param isAutoConnect 自動接続フラグ
	 * @param isIPSpecify 優先順の接続先直接指定
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startDeviceFinding(final boolean isAutoConnect, final boolean isIPSpecify) {
		// Main search starter. It reads ports and flags from preferences, seeds the target from
		// the saved host, opens TCP and UDP receivers, and starts finding plus an optional unicast
		// to the saved IP. It then starts the once-per-second host check, and returns false if
		// wifi, the receivers or the finder fail.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if (LocalHostInfo.getInstance(this) == null) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (WIFI shutdown during startDeviceFinding call.)");
			closeScanSnapSearchingDlg();
			return false;
		}
		PreferenceInfo prefInfo = PreferenceManager.getInstance(this).getInfo();
		m_nReceivePort = prefInfo.getRecvPort();
		m_nServerPort = prefInfo.getSendPort();
		m_nInterval = prefInfo.getResponseWaitTime() * 1000;
		m_bAutoUpdate = prefInfo.getAutoUpdate();
		boolean isAutoConnectPref = prefInfo.getAutoConnect();
		boolean isAutoConnectWizard = prefInfo.getAutoConnectFromWizard();
		String ipAddress = prefInfo.getIPAddress();
		// The saved host becomes the target unless a target is already set or the toggle flag is
		// on.
		if ((m_hostList.getHostInfoToConnect() == null) && (ipAddress != null) && (!ServiceBindActivity.m_toggle_check_change)) {
			String serviceName = prefInfo.getHostName();
			int servicePort = prefInfo.getHostType();
			String scannerType = prefInfo.getScannerType();
			m_hostList.specifyHost(new String(ipAddress), serviceName, servicePort, scannerType);
		}
		m_strDir = new String(prefInfo.getDataPath());
		MyLog.addLog(TAG, "checkPortNum("+m_nReceivePort+","+m_nServerPort+")",false);
		// A port conflict only shows a toast; searching still starts.
		if (checkPortNum(m_nReceivePort, m_nServerPort)) {
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceiving(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (!m_deviceFinder.StartServerReceiving(m_nReceivePort))");
				closeScanSnapSearchingDlg();
				return false;
			}
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");
				closeScanSnapSearchingDlg();
				return false;
			}
		} else {
			Runnable runnableToast = new Runnable() {
				@Override
				public void run() {
					try {
						MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5 * 1000);
					} catch (Throwable th) {
						th.printStackTrace();
					}
				}
			};
			handler.post(runnableToast);
		}

		// スキャナ検索開始
		if (!m_deviceFinder.StartDeviceFinding(false, 1000,
				m_nServerPort, m_nReceivePort, isIPSpecify)) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
			closeScanSnapSearchingDlg();
			return false;
		}
		// 優先順のIPアドレス接続先にUNICASTを送信
		if (isAutoConnect && !isIPSpecify) {
			// An automatic search also probes the saved address directly, treating it as a scanner
			// with its product name when the saved type is 48.
			int serviceType = prefInfo.getHostType();
			if (serviceType == 48) {
				m_deviceFinder.SendUnicast(ipAddress, true, m_nServerPort,
					m_nReceivePort, prefInfo.getScannerType());
			} else {
				m_deviceFinder.SendUnicast(ipAddress, false,
						m_nServerPort, m_nReceivePort, null);
			}
		}

		/*
		 * ファームアップデート画面でファーム更新中の場合は、ここで終了する
		 */
		if (ServiceBindActivity.curContext instanceof FirmUpdateActivity) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " FirmUpdate Activity");
			enmScannerFirmUpdateStatus curFirmStatus = getFirmUpdateStatus();
			if(curFirmStatus == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End -> Firm Updating!!");
				closeScanSnapSearchingDlg();
				return true;
			}
		}
        // With the toggle flag set, the search keeps running, but no host check timer is started.
        if (ServiceBindActivity.m_toggle_check_change){
            MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End (ServiceBindActivity.m_toggle_check_change)");
			closeScanSnapSearchingDlg();
            return true;
        }
		// 自動接続でない場合は、ここで終了します
		if (isAutoConnect && !isAutoConnectPref && !isAutoConnectWizard) {
			// Auto-connect was requested but both auto-connect preferences are off: the target is
			// dropped and the service keeps listening without choosing a host.
			m_hostList.clearHostToConnect();
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (bAutoConnect && !m_bAutoConnect)");
			closeScanSnapSearchingDlg();
			return true;
		}

		// 接続先リストのチェックを開始します
		m_bIsAutoConnect = isAutoConnect;
		m_bFindDevice = true;
		m_cntRetryFindTargetHostInfo = 0;
		try {
			sendMsgToClients(Message.obtain(null, 303));
			// Starts immediately and repeats every second. With auto-connect, the check gives up
			// on tick 62, about 61 seconds in; otherwise on tick 5, about 4 seconds in.
			m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			m_timerFindTargetHostInfo.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						try {
							checkHostInfoToConnect(isAutoConnect, isIPSpecify);
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
						}
					}
				}, 0, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (new Timer(CheckHostTimer))");
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			closeScanSnapSearchingDlg();
			return false;
		}
	}

	/**
	 * 指定したスキャナー名の接続先が検出されていれば、その接続先への接続を開始します。
	 * (呼び出し回数が4回を超えた場合は検索を停止し、エラーダイアログを表示します。)
	 * @param serviceName
	 */
	public void checkScannerNameToConnect(String serviceName) {
		// Timer task. Each call counts one tick, and after more than 4 the search stops and the
		// connection fails with the no-scanner message. A host matching the name becomes the
		// target and CONNECTING begins, which cancels this timer.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		// 接続先の検出を待機し、最終的に接続先が存在しない場合は T.O. させる
		m_cntRetryFindTargetHostInfo++;
		if (m_cntRetryFindTargetHostInfo > 4) {
			stopDeviceFinding();
			MyLog.d(TAG, "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 2 "+Thread.currentThread().getStackTrace()[2].getMethodName());
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
			doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End ");
			return;
		}

		HostInfo hostInfo = m_hostList.getSpecifiedNameHostInfo(serviceName);
		if (hostInfo != null) {
				// スキャナー名に一致する接続先があれば、接続先に設定する
			m_hostList.setHostInfoToConnect(hostInfo);
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTING);
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End 5");
	}

	/**
	 * External-app counterpart of StartConnection that uses the context-based search. It has the
	 * same early returns and the same cleanup on failure.
	 */
	public boolean startConnect(Context context) {
		boolean bSync = false;
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		if (m_isShutdownIn) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End m_isShutdownIn");
			return false;
		}
		if (m_bRunning) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End m_bRunning");
			return true;
		}
		stopAllActions(bSync);
		m_bRunning = startDeviceFinding(context);
		if (!m_bRunning) {
			stopAllActions(bSync);
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
		return m_bRunning;
	}

    /**
     *  受信ポートがスキャナーの送信ポートを使用していないか判定する
     *  52217ポートを使用していないか判定する
     *  各ポートをオープンできるか判定する
     *
     * @param receivePortNum 受信ポート番号
     * @param sendPortNum 送信ポート番号
     * @return ポートが利用可能か
     */
    private boolean checkPortNum(int receivePortNum, int sendPortNum) {
		// Refuses equal receive and send ports and a receive port of 52217. Any receiver not yet
		// running is test-opened on the receive port, TCP then UDP, and closed at once; a failure
		// to open returns false. The send port is never opened here.
		MyLog.addLog(TAG, "checkPortNum("+m_nReceivePort+","+m_nServerPort+")",false);

		MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " start",false);
		if((receivePortNum == sendPortNum) || (receivePortNum == 52217)) {
			MyLog.e(TAG, "(receivePort == nSendPort) || (receivePort == 52217)!");
			MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (m_nReceivePort == m_nServerPort) || (m_nServerPort == 52217)",false);
			return false;
		}
		// TCP受信が未開始なら、受信ポートをオープンできるか確認する
		if(m_deviceFinder != null && !m_deviceFinder.isServerReceivingStarted()) {
			ServerSocket receiveTcpSocket = null;
			try {
				receiveTcpSocket = new ServerSocket(receivePortNum);
			} catch(IOException e) {
				e.printStackTrace();
				MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ "1 over(ServerSocket IOException) +" + e.toString(),false);
					return false;
			} finally {
				try {
					if (receiveTcpSocket != null) {
						receiveTcpSocket.close();
					}
				} catch (IOException e) {
					MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
							+ "2 over(DatagramSocket SocketException)" + e.toString(), false);
					e.printStackTrace();
				}
			}
		}
		if(m_deviceFinder != null && !m_deviceFinder.isServerReceivingUDPStarted()) {
			DatagramSocket receiveUdpSocket = null;
			try {
				receiveUdpSocket = new DatagramSocket(receivePortNum);
			} catch (SocketException e) {
				e.printStackTrace();
				MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ "3 over(DatagramSocket SocketException)" + e.toString(),false);
					return false;
			} finally {
				try {
					if (receiveUdpSocket != null) {
						receiveUdpSocket.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
							+ "4 over(DatagramSocket SocketException)" + e.toString(), false);
				}
			}
		}
		MyLog.addLog(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " over",false);
		return true;
    }

    /**
     * Reopens both receivers when the ports pass the check; otherwise shows the port error toast,
     * but only when asked to.
     */
    public void startServerReceiving(boolean bCheckIPAddress) {
		// ポートが利用できるか判定する
		if(checkPortNum(m_nReceivePort, m_nServerPort)) {
			m_deviceFinder.StartServerReceiving(m_nReceivePort);
			m_deviceFinder.StartServerReceivingUDP(m_nReceivePort);
		} else {
			if(bCheckIPAddress) {
				Runnable runnableToast = new Runnable() {
					@Override
					public void run() {
						try {
							MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_open_port), 5 * 1000);
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
				};
				handler.post(runnableToast);
			}
		}
    }

	/**
	 * 直接指定したIPアドレスのスキャナーとの接続を開始します。
	 *
	 * @param ipAddress
	 *            接続先IPアドレス
	 * @param isNewVersion
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startDeviceFindingUnicast(String ipAddress, boolean isNewVersion, String productName) {
		// Sends one unicast probe, replaces any host check timer and checks in manual mode. Ticks
		// come at 0.5 s, 1.5 s and so on, and the fifth tick, about 4.5 seconds in, fails.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");

		m_deviceFinder.SendUnicast(ipAddress, isNewVersion,
				m_nServerPort, m_nReceivePort, productName);
		// いったん0へリセット
		m_cntRetryFindTargetHostInfo = 0;
		try {
			// 既存のタイマーを破棄
			synchronized(m_stopFindHostTimerobj) {
				if (m_timerFindTargetHostInfo != null) {
					m_timerFindTargetHostInfo.cancel();
					m_timerFindTargetHostInfo.purge();
					m_timerFindTargetHostInfo = null;
				}
			}
			// 接続先リストのチェックを開始します
			m_bIsAutoConnect = false;
			sendMsgToClients(Message.obtain(null, 303));
			m_timerFindTargetHostInfo = new Timer("CheckHostTimer");
			m_timerFindTargetHostInfo.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							try {
								checkHostInfoToConnect(false, false);
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, 500, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End");
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 再接続先へのユニキャスト送信と、再接続チェックのタイマーを開始します。
	 *
	 * @param ipAddress
	 * @param productName
	 * @return true…起動完了 false…起動失敗
	 */
	private boolean startReconnectFindingUnicast(String ipAddress, String productName) {
		// Starts unicast sending to the lost host and a reconnect timer with the same 0.5 s delay
		// and 1 s period. checkHostInfoToReConnect gives up on tick 62, about 61.5 seconds in.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");
		m_deviceFinder.StartSendUnicast(ipAddress, true,
				m_nServerPort, m_nReceivePort, productName);
		// いったん0へリセット
		m_cntReconnectTargetHostInfo = 0;
		try {
			m_bIsAutoConnect = true;
			sendMsgToClients(Message.obtain(null, 303));
			m_timerReconnectTargetInfo = new Timer("ReconnectTargetHostTimer");
			m_timerReconnectTargetInfo.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							try {
								checkHostInfoToReConnect(false);
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					}, 500, 1000);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End");
			return true;
	 	} catch (Throwable e) {
			Log.e(TAG, "Failed to set up the host check timer.", e);
			MyLog.e(TAG, "Failed to set up the host check timer.", e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Switches the finder to heartbeat mode: stop the search and its host check timer, reopen the
	 * receivers if the ports allow, and restart finding with the preheat flag inverted. Without
	 * local network info the connection is marked as failed.
	 */
	private boolean startHeartBeating(boolean isPreheat) {
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " Start");

		// ネットワーク情報が取得できなければ接続失敗で終了
		if (LocalHostInfo.getInstance(this) == null) {
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (CON_STATUS_CONNECTFAILED)");
			return false;
		}

		stopDeviceFinding();
		if(checkPortNum(m_nReceivePort, m_nServerPort)) {
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceiving(m_nReceivePort))) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (StartServerReceiving error!)");
				return false;
			}
			if ((m_deviceFinder != null)
					&& (false == m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))) {
				MyLog
						.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
								+ " End (StartServerReceivingUDP error!)");
				return false;
			}
		}
		if ((m_deviceFinder != null)
				&& (false == m_deviceFinder.StartDeviceFinding(!isPreheat, m_nInterval,
						m_nServerPort, m_nReceivePort, false))) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " End (StartDeviceFinding error)");
			return false;
		}
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
				+ " End");
		return true;
	}

	/**
	 * スキャナ検出を終了します
	 */
	private void stopDeviceFinding() {
		// Stops finding and both receivers, then cancels the host check timer under its lock so a
		// concurrent start cannot race the cancellation.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		m_bFindDevice = false;

		if (m_deviceFinder != null) {
			m_deviceFinder.StopDeviceFinding();
			m_deviceFinder.StopServerReceiving();
			m_deviceFinder.StopServerReceivingUDP();
		}
		synchronized(m_stopFindHostTimerobj) {
			if (m_timerFindTargetHostInfo != null) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " End (m_timerFindTargetHostInfo != null)");
				m_timerFindTargetHostInfo.cancel();
				m_timerFindTargetHostInfo.purge();
				m_timerFindTargetHostInfo = null;
			}
		}
	}

	/**
	 * スキャナ検出とユニキャスト送信を終了します。
	 */
	public void terminateDeviceFinding() {
		// Like stopDeviceFinding, but keeps the receivers open and also stops unicast sending. An
		// automatic target still set after shutdown is dropped together with the auto flag.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

		m_bFindDevice = false;

		if (m_deviceFinder != null) {
			m_deviceFinder.StopDeviceFinding();
		}
		synchronized(m_stopFindHostTimerobj) {
			if (m_timerFindTargetHostInfo != null) {
				MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " (m_timerFindTargetHostInfo != null)");
				m_timerFindTargetHostInfo.cancel();
				m_timerFindTargetHostInfo.purge();
				m_timerFindTargetHostInfo = null;
			}
		}
		stopUnicastSending();
        MyLog.d(TAG, "terminateDeviceFinding");
		enmConnectionStatus moveStatus = getConStatus();
		// 自動接続中で接続先があり、Wifi遮断状態の場合は自動接続を解除する
		if (m_bIsAutoConnect && (getHostInfoToConnect() != null)
				&& (moveStatus.compareTo(enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0)) {
			m_bIsAutoConnect = false;
			m_hostList.clearHostToConnect();
            MyLog.d(TAG, "stop the AutoConnect fields");
		}
	}

	/**
	 * 再接続処理のタイマーを停止します。
	 */
	private void stopUnicastSending() {
		// Stops the finder's unicast sending and cancels the reconnect timer, both under one lock.
		synchronized(m_stopUniSendTimerobj) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
			if (m_deviceFinder != null) {
				m_deviceFinder.stopUnicastSending();
			}
			if (m_timerReconnectTargetInfo != null) {
				MyLog.d(TAG,  Thread.currentThread().getStackTrace()[2].getMethodName()
						+ " (m_timerReconnectTargetInfo != null)");
				m_timerReconnectTargetInfo.cancel();
				m_timerReconnectTargetInfo.purge();
				m_timerReconnectTargetInfo = null;
			}
		}
	}

	/**
	 * ファイル転送を終了します
	 */
	private void stopFileTransfering() {
		// Stops the PC transfer and drops it. On the editing, settings, move and readme screens
		// the user also gets a PC-disconnected toast.
		MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_fileTransfer != null) {
			MyLog.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName()
					+ " (m_fileTransfer != null)");
			m_fileTransfer.StopConnectDevice();
			m_fileTransfer.StopFileTransfer();
			m_fileTransfer = null;
			if (ServiceBindActivity.curContext instanceof PreviewActivity && PreviewActivity.m_isEditView ||
					ServiceBindActivity.curContext instanceof EditActivity ||
					ServiceBindActivity.curContext instanceof EnvironmentActivity ||
					ServiceBindActivity.curContext instanceof MoveFileActivityExtendsActicity ||
					ServiceBindActivity.curContext instanceof ReadmeActivity){
				final String strMsg = getResources().getString(R.string.msg_pc_diconnect);
				Runnable runnableToast = new Runnable() {
					@Override
					public void run() {
						try {
							MyToast.showMyToast(ServiceBindActivity.curContext, strMsg, 5 * 1000);
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}
				};
				handler.post(runnableToast);
			}
		}
	}
    
     // battery status
     public enum enmIX100BatteryLevelStatus {
         IX100_BATTERY_LEVEL_UNKNOWN,			 
         IX100_BATTERY_LEVEL_NORMAL,			
         IX100_BATTERY_LEVEL_LOW,		
         IX100_BATTERY_LEVEL_ERR,		
     };  
    
 	
 	/**
 	 * Polls every 5 seconds, starting now, on a new timer. Each run reads the wifi status from the
 	 * controller, notifies clients and checks the battery for the battery-reporting model. Returns
 	 * false if the timer could not be set up.
 	 */
 	public boolean startGetWifiStatus() {
        MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Begin", false);
 		
 		try {
 			//set start timing
 			long interval = 5 * 1000;
 			m_getWifiStatusTimer = new Timer("GetWifiStatusTimer");
 			m_getWifiStatusTimer.scheduleAtFixedRate(new TimerTask(){
 				@Override
 				public void run() {
 					try{
 						if (m_ssDevCtl != null) {
 							m_nWifiStatus = m_ssDevCtl.doGetWifiStatus();
  							doUpdateWifiStatus(m_nWifiStatus);
  							
 							//check if in low battery status
 							HostInfo oHost = getHostInfoToConnect();
 							if(oHost!= null && oHost.getProductName()!= null && oHost.getProductName().contains("ix100")){
 								doCheckBaterryStatus( oHost );
 							}
 						} 
                     }
                     catch(Throwable e){
                         e.printStackTrace();
                     }
                 }
 				
 			}, 0, interval);
 			
 			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Over", false);
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
 			return true;
 		}
 		catch (Throwable e) {
 			e.printStackTrace();
 			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetWifiStatus Over", false);
 			return false;
 		}
 	}
 	
 	
	/**
	 * Stops the polling and notifies clients with status 0.
	 */
	public void stopGetWifiStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_getWifiStatusTimer != null) {
 			
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End" +"(m_getWifiStatusTimer != null)");	
			m_getWifiStatusTimer.cancel();
			m_getWifiStatusTimer.purge();
			m_getWifiStatusTimer = null;
			
			m_nWifiStatus = 0 ;
			doUpdateWifiStatus(m_nWifiStatus);
 		}
 	}
	
	/**
	 * Shows a battery dialog for the given host directly on the calling thread. Only battery
	 * status 3 gets a message; any other status shows an empty dialog. At most one exists, guarded
	 * by the field.
	 */
	public void doShowBatteryWarningDlg(Context ctx, HostInfo hostToReConnect  ) {
		
		if (hostToReConnect  == null ) {
			MyLog.addLog("Service", "doShowBatteryWarningDlg : check host info is null", false);
			return ;
		}
		m_hostToReConnect = hostToReConnect;
		 	
		//show msg 
 		String  szMsg = "";
  		if(m_hostToReConnect .getBatteryStatus() == 3 ){  //charging stopped
  			szMsg = getResources().getString(R.string.msg_temperature_warning_disconnect);
  		}
 		
		if(m_batteryWarningDlg == null ) {
 		    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
 		    builder.setMessage( szMsg  );
 		    builder.setPositiveButton(getResources().getString(R.string.input_button_ok),
 					new DialogInterface.OnClickListener() {
 			    public void onClick(DialogInterface dialog, int which) {
 			        m_batteryWarningDlg = null;
 			    }
 			});
 		    
 		    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
 		    	public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
 		    		// Back, search and a long menu press clear the reference. Returning false lets
 		    		// the dialog handle the key as usual.
 		    		if (keycode == KeyEvent.KEYCODE_BACK  
 		    				|| (keycode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
 		    				|| (keycode == KeyEvent.KEYCODE_MENU && event.isLongPress())
 			    		   ) {
 		    			m_batteryWarningDlg = null;
 			    		} 
 		    		return false;
 		    	} 
 		     });
 			
 		    m_batteryWarningDlg = builder.create();
 		    m_batteryWarningDlg.show();
 		}
		
 	}

	/**
	 * Shows the battery level as a toast only once, until the warning flag is reset. Status 3
	 * never produces a toast here.
	 */
	public void doShowBatteryWarningToast(HostInfo hostToReConnect) {
		
		if (hostToReConnect  == null ) {
			MyLog.addLog("Service", "doShowBatteryWarningDlg : check host info is null", false);
			return ;
		}
		//not in charging-stopped status
		if(hostToReConnect.getBatteryStatus() != 3 ){
 			if( isBatteryWarningMsgShowed () ){
				return;
			}else{
				setBatteryWarningMsgShowed (true);
 			}
			
			// The level is inserted into the localized format string.
			String szMsg = String.format( getResources().getString( R.string.msg_battery_warning_low), hostToReConnect.getBatteryLevel() );
			
 			doToastMsg(szMsg);
 		}
	}

	public void cancelBatteryWarningDlg(){
		if (m_batteryWarningDlg != null){
			m_batteryWarningDlg.cancel();
			m_batteryWarningDlg = null;
		}
	}


	/**
	 * Every 30 seconds: refresh the status from the controller, send 408 and 411 with the current
	 * target, then check the battery.
	 */
	public void startGetBatteryStatus() {
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Begin", false);
		
		try {
			//set start timing
			long interval = 30 * 1000;
			m_getBatteryStatusTimer = new Timer("GetBatteryStatusTimer");
			m_getBatteryStatusTimer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					try{
						if (m_ssDevCtl != null) {
							m_ssDevCtl.doGetWifiStatus();
							HostInfo oHost = getHostInfoToConnect();
							
							Message msg = Message.obtain(null, 408);
				    		msg.obj = oHost;
				    		sendMsgToClients(msg);
				    		
				    		msg = Message.obtain(null, 411);
				    		msg.obj = oHost;
				    		sendMsgToClients(msg);
				    		
							//check if in low battery status
							doCheckBaterryStatus(oHost );
						} 
                    }
                    catch(Throwable e){
						e.printStackTrace();
					}
				}
				
			}, 0, interval);
			
			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Over", false);
	 		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
 			
		}
		catch (Throwable e) {
			e.printStackTrace();
			MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";startGetBatteryStatus Over", false);
		}
	}
	
	// get battery info 
	public boolean doGetBatteryStatus(  ) {
		
		// Checks the battery on demand. Returns false without a target, for a host that is not
		// type 48, or when the product name lacks the battery model string; a null product name
		// passes. Returns true even when not connected, in which case nothing is read.
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";doGetBatteryStatus Begin", false);
		HostInfo oHost = getHostInfoToConnect();
		if(oHost == null ){
			MyLog.addLog("Service", "doGetBatteryStatus :  host info is null ", false);
 			return false;
		}
		
		if( oHost.getHostType() != 48 ){  //not scanner
			MyLog.addLog("Service", "doGetBatteryStatus :  host Type is not SCANNER ", false);
			return false;
		}
		
		if (oHost != null && oHost.getProductName()!=null && !oHost.getProductName().contains("ix100") ){  //not ix100
			MyLog.addLog("Service", "doGetBatteryStatus :  host productName is not  IX100 ", false);
			return false;
		}
		
		
 		try{
			if(m_bConnected && m_ssDevCtl != null ) {
				// connected  status 
				m_ssDevCtl.doGetWifiStatus ();
	  			//check if in low battery status
	 			doCheckBaterryStatus( oHost );
	
			} 
	    }
	    catch(Throwable e){
			MyLog.addLog("Service", "doGetBatteryStatus has Throwable " + e , false);
			e.printStackTrace();
		}
		
		MyLog.addLog("Service", "Current Thread id :"+Thread.currentThread().getId() +";doGetBatteryStatus Over", false);
		return true;
	}
	
	//stop get battery status
	public void stopGetBatteryStatus() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if (m_getBatteryStatusTimer != null) {
 			
 			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End" +"(m_getBatteryStatusTimer != null)");	
			
			m_getBatteryStatusTimer.cancel();
			m_getBatteryStatusTimer.purge();
			m_getBatteryStatusTimer = null;
		}
	}

	
	// check battery low or charging 
	public void doCheckBaterryStatus( HostInfo oHost ) {
		// Battery status 2 at a normal level resets the warning flag, and status 3 is only logged.
		// Status 1 at a low level sends 409, except at level 0 or when shutdown was triggered.
		MyLog.addLog("Service", "doCheckBaterryStatus : begin " + oHost  , false);
		
		if(oHost == null ){
			MyLog.addLog("Service", "doCheckBaterryStatus : after get battery , host info is null ", false);
 			return ;
		}
		
		int nBatteryStatus = oHost.getBatteryStatus();
		enmIX100BatteryLevelStatus level = getBatteryLevelStatus(oHost);
		
		MyLog.addLog("Service", "doCheckBaterryStatus : battery status is " + nBatteryStatus , false);
 		MyLog.addLog("Service", "doCheckBaterryStatus : battery level status is " + level , false);
		
			if(nBatteryStatus == 2  ){  //charging
			MyLog.addLog("Service", "doCheckBaterryStatus : battery status is charging", false);
 			if(getBatteryLevelStatus(oHost)  == enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_NORMAL  ){
				MyLog.addLog("Service", "doCheckBaterryStatus : battery level is above 10% , clear status " , false);
 				 setBatteryWarningMsgShowed(false);
			}
		}else if(nBatteryStatus == 3  ){  //charging stopped
			MyLog.addLog("Service", "doCheckBaterryStatus : check HostInfo.DEVICE_BATTERY_CHARGING_STOP", false);
  		}
 		else if(oHost.getBatteryStatus() == 1 &&
				level  == enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_LOW){
			
			MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW", false);
 			// no warning at level 0 or when shutdown was triggered
 				if(oHost.getBatteryLevel() > 0 && SSDevCtl.TrigShutdown == false){
					
					MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW 0 - 9" , false);
					
					Message msg = Message.obtain(null, 409);
		    		msg.obj = oHost;
		    		sendMsgToClients(msg);
				}else{  
					MyLog.addLog("Service", "doCheckBaterryStatus : check IX100_BATTERY_LEVEL_LOW is 0 " + SSDevCtl.TrigShutdown , false);
				}
			}
		
		
		MyLog.addLog("Service", "doCheckBaterryStatus : over" , false);
 	}
	

	//disconnect scanner
	public void doDisConnectScannner(int nReason ) {
		MyLog.addLog("Service", "doDisConnectScannner "+nReason , false);
 
		if( m_ssDevCtl != null ){
			m_ssDevCtl.doDisConnectDevice(nReason);
 		}
	}
	
	// get battery status from host 
	public enmIX100BatteryLevelStatus getBatteryLevelStatus( HostInfo hostInfo ){
		// Example: 255 gives UNKNOWN, 254 gives ERR, 0 to 9 give LOW, and 10 or above give NORMAL.
		// A null host is UNKNOWN.
		enmIX100BatteryLevelStatus batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_UNKNOWN;
		
		if( hostInfo == null  || 	hostInfo.getBatteryLevel() == 255 ){  //no check
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_UNKNOWN;
		}else if( hostInfo.getBatteryLevel()  == 254){  //battery level error
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_ERR;
		}else if( hostInfo.getBatteryLevel()  <= 9 ){ 
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_LOW;
		}else{
			batteryLevelStatus = enmIX100BatteryLevelStatus.IX100_BATTERY_LEVEL_NORMAL;
		}
		
		
		return batteryLevelStatus;
 		
 	}
	
	public void stopGetHardwareStatusWait() {
		MyLog.addLog("Service", "stopGetHardwareStatusWait : begin "+ m_ssDevCtl , false);
  		if( m_ssDevCtl != null ){
			m_ssDevCtl.stopGetHardwareStatusWait( false);
 		}
  		MyLog.addLog("Service", "doCheckBaterryStatus : over" , false);
 	}
	/**
	 * Keep-alive uses the receive port and the response interval.
	 */
	public void startKeepAliveCommand() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (m_deviceFinder != null) {
			m_deviceFinder.startCheckKeepAlive( m_nReceivePort, m_nInterval);
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");	
	}
	
	public void stopKeepAliveCommand() {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (m_deviceFinder != null) {
			m_deviceFinder.stopCheckKeepAlive();
		}
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");	
	}
	
	/**
	 * Handles a lost keep-alive. The target is saved for reconnection and the connect-complete
	 * dialog is closed. On the firmware screen the connection is then stopped and an error dialog
	 * shown; on other screens clients are notified and the disconnect error is shown.
	 */
	public void doKeepAliveError() {
		MyLog.addLog("Service", "doKeepAliveError() : Begin" , false);
		
		if(ServiceBindActivity.curContext.getClass().equals(ScannerInfoActivity.class)){
			((ScannerInfoActivity)ServiceBindActivity.curContext).stopGetWifiStatus();
		}
		
			//keep the broken host for reconnecting
			BreakedScanInfo = new HostInfo();
			BreakedScanInfo = getHostInfoToConnect();
		String szMsg =null;
		doDismissConnectCompleteDlg();
		
		//firm update
    	if( ServiceBindActivity.curContext instanceof FirmUpdateActivity ){
    		
    		MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity" , false);
    		// Runs once per interruption, only outside UPDATING and while wifi is on;
    		// scan_interrupt blocks repeats.
    		if( getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING  && scan_interrupt!=true && m_bWifi)
        	 {

    				/*
    				 Wait until the connection is closed before showing the error.
    				 1. stop connection. 
    				 2. when the connection has stopped, dismiss the progress dialog and show the update error dialog. 
    				 */
    				m_stopConnectionListener = new StopConnectionListener(){
    					public void OnStopConnectionCompleted() {						 
	        				 WaitProgressManager.getInstance().dismiss();
							
	        				 MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity SCANNER_FIRM_UPDATE_STATUS_START" , false);
							doShowUpdateErrDlg(getString(R.string.err_msg_scansnap_disconnected), 1);
	        			 
    					};
    					
    				};
    				
    				MyLog.addLog("Service", "doKeepAliveError() : FirmUpdateActivity Begin to stop Connection" , false);
    				WaitProgressManager.getInstance().setShouldShowFlag(true);
    		    	WaitProgressManager.getInstance().showInThread(ServiceBindActivity.curContext);
    		    	
            	    //close connection
    		    	 stopConnectionAsync(true);
               	    scan_interrupt = true;
 			}
    		
        	return;
    	}else {	//not firm update
    		scan_interrupt = true;
     		szMsg = getString(R.string.err_msg_scansnap_disconnected);
    		// 308 tells clients the connection was lost. The PDF save is waited for before the
    		// scan error is reported.
    		sendMsgToClients(Message.obtain(null, 308));
			endPDFSave();
			
				
			if( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){   //scan activity 
    			MyLog.addLog("Service", "kippalive ---> disconnect : in ScannerReadingProActivity" , false);
  				String szScanMsg = getString(R.string.err_msg_scansnap_disconnected);
  				//external app call moving file: show warning only
    			if(!CarrySettingControl.getInstance(this).isExternalAppCall() || getExternalAppCallStatus() != 3){
	    			// In external-app mode while files are being sent (status 3), only a dialog is
	    			// shown. Otherwise the scanned files go to the error screen as error type 5.
	    			ArrayList<String> newScanList = new ArrayList<String>();
	    			newScanList =FileManager.getInstance(this).getItemFromScanList(false);
	    			if(m_ssDevCtl!=null)
	    			{
	    				sendScanErrMsgToMain(newScanList , 5, szScanMsg);
	    			}else{
	    				MyLog.addLog("Service", "Failed to start scan err activity because of m_ssDevCtl is null" , false);
	    			}
    			}else{
    				MyLog.addLog("Service", "kippalive ---> disconnect : external app call Moving file" , false);
    				doShowDialog(szScanMsg);
    			}
    	    }
    	    else{
    	    	
    	    	if( (ServiceBindActivity.curContext instanceof ScanErrActivity) ||
    	    		(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity)){
    	    		//nothing to do on these screens
    	    	}else if(BreakedScanInfo != null){
    	    		// Other screens show the disconnect message and send 401 to clients when a
    	    		// host was saved.
    	    		Log.w("debug", "------------------------->Send retry MSG<-----------------");
    	    		MyLog.addLog("Service", "------------------------->Send retry MSG<-----------------", false);
					//show alert dialog for warning info
					if(szMsg != null ){
						doShowServiceDialog(szMsg);
					}
					sendMsgToClients(Message.obtain(null, 401));
					
				} 
    	    }

    	}
 			
		MyLog.addLog("Service", "doKeepAliveError() : Over" , false);
	}

	
	public int getWifiStatus() {
		return m_nWifiStatus;
	}
		
	
	
	/**
	 * The argument is not used. Clients get 411 with the current target, and only while a scanner
	 * is connected.
	 */
	protected void doUpdateWifiStatus (int nWifiStatus){
		
		try
		{
			HostInfo hostInfoToConnect = getHostInfoToConnect();
			if (m_bConnected && getConnectedHostType() == CONNECTED_HOST_TYPE_SCANNER)
			{
				Message msg = Message.obtain(null, 411);
				msg.obj = hostInfoToConnect;
				sendMsgToClients(msg);

			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stops the scanner controller with code 1 and drops it.
	 */
	private void stopFileScan(boolean reason) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(m_ssDevCtl != null) {
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl != null");	
			m_ssDevCtl.StopConnectDevice(1, reason);
			m_ssDevCtl = null;
		}
	}
	/**
	 * <p>Method Name:enforceReleaseScanner</p>
	 * <p>Description:release ssdevctl object assigned.</p>
	 */
	public static void enforceReleaseScanner(){
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
		if(m_ssDevCtl != null) {
			m_ssDevCtl.StopConnectDevice(1, false);
			m_ssDevCtl = null;
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl != null");	
		}
	}
	
	// reconnect scan device
	public void ReConnectScan(){
		// Acts only when no controller exists: reconnects by unicast to the host saved by
		// doKeepAliveError and consumes that host.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if(m_ssDevCtl == null){
			if(BreakedScanInfo == null){
				return;
			}else{
				specifyHostReconnectScan(BreakedScanInfo.getIPAddress() , BreakedScanInfo.getHostName() , BreakedScanInfo.getProductName());
				BreakedScanInfo = null;
				MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " m_ssDevCtl == null");	
			}
		}
	}
	
	/**
	 * stop all actions
	 */
	private void stopAllActions(Boolean b){
		// Tears everything down in a fixed order: the firmware update on its screen (unless
		// UPDATING), keep-alive, search, unicast, transfer and scanner. Then SHUTDOWN notifies
		// clients, the host list, target and specified host are cleared, and the connect type is
		// reset to -1.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
    	if( ServiceBindActivity.curContext instanceof FirmUpdateActivity ){
    		MyLog.addLog("Service", "stopAllActions : check FirmUpdateActivity showing" , false);
   		
    		if(getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING){
    			MyLog.addLog("Service", "stopAllActions : FirmUpdateActivity check sending" , false);
        		
	   			if(m_ssDevCtl!=null){
	    				MyLog.addLog("Service", "stopAllActions : FirmUpdateActivity : Close APP IF" , false);
	   			}
    		}
    		
    		if(getFirmUpdateStatus() != enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING  ){
    			stopFirmUpdate(b);
			}
    	}
 		
    	stopKeepAliveCommand();

		//query search stop
		stopDeviceFinding();
		
		//unicast search canceled
		stopUnicastSending();
		
		//file transfering stop
		stopFileTransfering();
		
		stopFileScan(b);
		
		MyLog.d("Service","setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN)  "+ Thread.currentThread().getStackTrace()[2].getMethodName());	
		setConStatus(enmConnectionStatus.CON_STATUS_SHUTDOWN);
		
		if(m_hostList != null){
			//clear connected host list
			m_hostList.clear();
			
			m_hostList.clearHostToConnect();
			m_hostList.clearSpecifiedHost();
		}
		
		m_nConnectHostType = -1;
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");	
			
	}
	
	//clear host to connect
	protected void clearHostToConnect(){
		if(m_hostList != null){
			m_hostList.clearHostToConnect();
		}
	}
	
	/**
	 * Check the host information of connected
	 * @param bAutoConnect true:auto connect
	 * 					   false:manual connect
	 * @return
	 * 		Connection success: True
	 * 		Connection fail: false
	 */
	private boolean checkHostInfoToConnect(boolean bAutoConnect, boolean bIPSpecify){
		// Timer task for manual or automatic search; each call counts a tick. Past the limit, the
		// search stops with a failure message and heartbeat mode starts. Before that, a chosen
		// host starts CONNECTING, and in automatic mode several hosts cancel the search on every
		// fifth tick.
		int nLimit = 4;
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		//check host information count
		m_cntRetryFindTargetHostInfo++;
		if(bAutoConnect){
			nLimit = 60 + 1;
		}
		if (m_cntRetryFindTargetHostInfo > nLimit) {
			//to timeout, set connection fail status
			if (bIPSpecify){
				// For an IP-specified search, the message depends on the target's type: 1 or 2
				// means a PC, 48 a scanner. For any other type it depends on whether a usable host
				// was seen.
				closeScanSnapSearchingDlg();
				stopDeviceFinding();
				HostInfo hInfo = getHostInfoToConnect();
				if(hInfo != null){
					int nHostType = hInfo.getHostType();
					if(nHostType == 2 || nHostType == 1){
	        			doShowServiceDialog(getString(R.string.connection_failure_PC_sending));
					} else if (nHostType == 48) {
						doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
					} else {
						if (m_hostList.getResultHostInto(bAutoConnect) == null) {
		        			doShowServiceDialog(getString(R.string.connection_failure_network));
			    		} else {
							doShowServiceDialog(getString(R.string.connection_failure_host_unkown));
			    		}
					}
    						
    			} else{
    				doShowServiceDialog(getString(R.string.connection_failure_host_unkown));
    			} 
				MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 1 "+Thread.currentThread().getStackTrace()[2].getMethodName());
				setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				//Wait for a device beating
	            if(!startHeartBeating(true)){
	    			MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" End (startHeartBeating(true) ==false)");
	            	return false;
	            }
			}else{
				stopDeviceFinding();
				MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 2 "+Thread.currentThread().getStackTrace()[2].getMethodName());
				setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
				//when automatic connection, Stop search and pop-up dialog box
				if (nLimit>60){
					// nLimit is above 60 only in automatic mode, which offers the retry alert
					// instead of a message.
					doShowAlert(bAutoConnect, bIPSpecify);
				}else{
					//when manual connection, show a message
					closeScanSnapSearchingDlg();
					// Connect type 3 fails without a dialog.
					if (m_nConnectHostType != 3){
				    	CarrySettingControl control = CarrySettingControl.getInstance(ServiceBindActivity.curContext);
				    	if(control.isExternalAppCall()){
				    		doShowServiceDialog(getString(R.string.err_msg_no_scanner_specified));
				    	}else{
				    		doShowServiceDialog(getString(R.string.connection_failure_PC_select_toast));
				    	}
					}

					//Wait for a device beating
					if (!startHeartBeating(true)){
						MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 2");
						return false;
					}
				}
			}
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End ");
			return true;
		}
		//find out host informations
		HostInfo hInfo = m_hostList.getResultHostInto(bAutoConnect);
		if (hInfo != null) {
			closeScanSnapSearchingDlg();
			// On the editing and settings screens a PC host is not connected: the search is
			// canceled and heartbeat mode starts.
			if ((ServiceBindActivity.curContext instanceof PreviewActivity && PreviewActivity.m_isEditView) || ServiceBindActivity.curContext instanceof EditActivity || ServiceBindActivity.curContext instanceof EnvironmentActivity || ServiceBindActivity.curContext instanceof MoveFileActivityExtendsActicity || ServiceBindActivity.curContext instanceof ReadmeActivity) {
		        if (hInfo.getHostType() == 2 || hInfo.getHostType() == 1)
				{
		        	stopDeviceFinding();
		        	setConStatus(enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
		        	//Wait for a device beating
		            if (!startHeartBeating(true)){
		            	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 4");
		            	return false;
		            }
		            return true;
				}
			}			

			//Specifies the host. Setting target host information
			m_hostList.setHostInfoToConnect(hInfo);
			//If found, change connection status
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTING);

		} else {
			//If more than 1 detected, or found hostId not registered
			if (bAutoConnect && (m_hostList.getHostList().size()>1) && (m_cntRetryFindTargetHostInfo%5==0)){
				//Do not do heart beating work (Stop search),and pop-up dialog box.
				closeScanSnapSearchingDlg();
				// Example: with two hosts and no target MAC, ticks 5, 10 and so on cancel the
				// search with the multiple-choice message; on other ticks the check keeps waiting.
				stopDeviceFinding();
				setConStatus(enmConnectionStatus.CON_STATUS_CONNECTCANCELED);
    			doShowServiceDialog(getString(R.string.connection_failure_multichoice));
				//Wait for a device beating
			    if(!startHeartBeating(true)){
					MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" End 4");
					return false;
				}
			}
		}
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 5");
		return true;
	}

	/**
	 * Check the host information of connected
	 * @param bAutoConnect true:auto connect
	 * 					   false:manual connect
	 * @return always true
	 */
	private boolean checkHostInfoToReConnect(boolean bAutoConnect){
		// Reconnect timer task. It gives up with a failure after 61 ticks; a matching host stops
		// unicast, becomes the target and starts CONNECTING. With the flag false and one host
		// listed, a match needs the target's MAC, which addHostInfo fills in when the IPs agree.
		int nLimit = 60 +1;
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		//check host information count
		m_cntReconnectTargetHostInfo++;

		if (m_cntReconnectTargetHostInfo > nLimit) {
			//to timeout, set connection fail status
			stopUnicastSending();
			MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 1 "+Thread.currentThread().getStackTrace()[2].getMethodName());
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED);
			doShowServiceDialog(getString(R.string.connection_failure_scansnap_sending));
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 1");
			return true;
		}
		//find out host informations
		HostInfo hInfo = m_hostList.getResultHostInto(bAutoConnect);
		if (hInfo != null) {
			//If found, change connection status
			stopUnicastSending();
			//Specifies the host. Setting target host information
			m_hostList.setHostInfoToConnect(hInfo);
			MyLog.d("Service", "setConStatus(enmConnectionStatus.CON_STATUS_CONNECTFAILED) 2 "+Thread.currentThread().getStackTrace()[2].getMethodName());
			setConStatus(enmConnectionStatus.CON_STATUS_CONNECTING);
			MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 2");
		} 
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" End 3");
		return true;
	}
	
	/**
	 * Posts a task that dismisses the save-PDF progress dialog and allows a new one.
	 */
	public void doDisSavePDFDialog(){
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName());
        //ブロック内には、ハンドラを介して処理したいコードを記述する
        Runnable task = new Runnable(){ 
        	public void run(){
        		try {
        			if (m_saveDialog != null ){
    					m_saveDialog.dismiss();
    					m_saveDialog = null;
    					saveDialogShowing = false;
    				}
        		} catch (Throwable e) {
        			e.printStackTrace();
					MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
        		}
            }
        };
        dismissSaveDialogHandler.post(task);
	}
	
	/**
	 * For dialog 0, posts a non-cancelable save progress dialog if none is showing. Its Cancel
	 * button only closes the dialog.
	 */
	public void showSavePDFDialog(final int dialog){
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName());
				
        //ブロック内には、ハンドラを介して処理したいコードを記述する
        Runnable task = new Runnable(){ 
        	public void run(){
        		try {
        			if (dialog == 0 ){// dialog == 0 : save PDF Dialog
        				if (!saveDialogShowing) {
        					m_saveDialog = new ProgressDialog(ServiceBindActivity.curContext);
        					m_saveDialog.setTitle(R.string.scanner_status_read);
        					m_saveDialog.setMessage(getResources().getString(R.string.save_PDF));
        					m_saveDialog.setCancelable(false);
        					m_saveDialog.setButton(getResources().getString(R.string.input_button_cancel),
	    	    	   		new DialogInterface.OnClickListener() {
	    	                	@Override
	    	                    public void onClick(DialogInterface arg0, int arg1) {
	    	                	}
        					});
        					m_saveDialog.show();
        					saveDialogShowing = true;
        				}
        			}
        		} catch (Throwable e) {
        			e.printStackTrace();
					MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
        		}
            }
        };
        showSavePDFDialogHandler.post(task);
	}
	
	/**
	 * Show a dialog after scanning
	 */
	public void doShowMoveDlg(){
		// Runs on the calling thread. The scan_file_pose_back preference picks the text: 7 for
		// moving or not yet moved, 6 for the generic progress text, and any other value shows no
		// text.
		SharedPreferences mSharedPreferences = getSharedPreferences("scanner_setting", 0);
		int nROFileGetType = mSharedPreferences.getInt("scan_file_pose_back", 5);
		String strProgressDlgText =null;
		FileManager fm = FileManager.getInstance(ServiceBindActivity.curContext);
		if ( nROFileGetType == 7 ){
			if (fm.bAutoMoveFile){
				strProgressDlgText = getResources().getString(R.string.move_file_moving);
			}else{
				strProgressDlgText = getResources().getString(R.string.folder_move_not_yet);
			}
		}else if(nROFileGetType == 6 ){
			strProgressDlgText = getResources().getString(R.string.environment_settings_db_update_progress);
		}
		autoMoveProgressDialog = ProgressDialog.show(ServiceBindActivity.curContext, null,
				strProgressDlgText, true);
	}

	/**
	 * Shows the scan-end dialog on the calling thread, except on Chrome OS while the reading
	 * screen is current. Only messages other than the normal-end text reset the state when
	 * canceled.
	 */
	public void doShowScanOverDlg(String msg){
		
		if (!OSUtils.IsChromeOS() || (OSUtils.IsChromeOS() && 
				!(ServiceBindActivity.curContext instanceof ScannerReadingProActivity))){
	
		    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
		    m_strDlgMsg = msg;
		    builder.setMessage(msg);
		    if (msg!=null && !msg.equals(getString(R.string.scan_end_normal))){
			    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							FileManager.m_bMoveSucDlgShow=false;
							m_scanEndDialog = null;
							m_strDlgMsg = null;
						}
	        	});
		    }
		    m_scanEndDialog = builder.create();
		    m_scanEndDialog.setCanceledOnTouchOutside(true);
		    m_scanEndDialog.show();
	    
		    MyLog.addLog("Service", "Receive move over msg, Show!" +m_scanEndDialog,false);
		}
	}


	/**
	 * Despite its name, the argument is a delay in milliseconds, the unit Timer.schedule takes.
	 */
	public void cancelScanDlg(int second){
		Timer timer = new Timer();  
		TimerTask task = new TimerTask(){  
		 public void run() { 
			 try {
			        if(m_scanEndDialog!=null){
			        	m_scanEndDialog.cancel();
			        	m_scanEndDialog=null;
			        	FileManager.m_bMoveSucDlgShow=false;
			        }
		
			 } catch (Throwable e) {
     			e.printStackTrace();
				MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
     		}
		 }  
		};
		timer.schedule(task, second);	 // execute after the given milliseconds
	}
	/**
	 * Fade out the dialog box
	 */
	public void doDismissMoveDlg(){
		if(autoMoveProgressDialog != null){
			autoMoveProgressDialog.cancel();
			autoMoveProgressDialog = null;
		}
	}
	
	/**
	 * After received image, copy by setting
	 */
	public void startMoveFileAfterReceive(Long recTime){
		// Moves the files received since recTime on a new thread, then closes the progress dialog,
		// sends 403 and clears its own reference.
		autoBackMoveFileThread = new Thread(new Runnable(){
			public void run() {
				FileManager fm = FileManager.getInstance(ServiceBindActivity.curContext);
				fm.selectFileToMove(recTime);
				doDismissMoveDlg();
				Message msg = Message.obtain(null, 403);
				sendMsgToClients(msg);
				autoBackMoveFileThread=null;
			}
		});
		autoBackMoveFileThread.start();
	}
	
	/**
	 * After received image, delete by setting
	 */
	public void startDeleteFileAfterBack(Long recTime){
		// Deletes the files received since recTime on a new thread, then closes the progress
		// dialog and sends 404.
		autoBackDeleteFileThread = new Thread(new Runnable(){
			public void run() {
				try {
					FileManager fm = FileManager.getInstance(ServiceBindActivity.curContext);
					fm.selectFileToDelete(recTime);
					doDismissMoveDlg();
					Message msg = Message.obtain(null, 404);
					sendMsgToClients(msg);
					autoBackDeleteFileThread=null;
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
				}
			}
		});
		autoBackDeleteFileThread.start();
	}
	
	/**
	 * Sends a copy with the same what and obj after the delay. A copy is needed because a handler
	 * recycles the original message once handleMessage returns. arg1, arg2 and data are not
	 * copied.
	 */
	public void performMsgLater(Message msg, long delay){
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		//Set up timer
		try{
			Message msg2 = Message.obtain(null,msg.what);
			msg2.obj = msg.obj;
			m_delayHander.sendMessageDelayed(msg2, delay);
			MyLog.d("Service","m_delayHander.sendMessageDelayed(msg, delay);!!!!!!!!!!!!!!!!!");
		}catch(Throwable e){
			Log.e("Service", "Failed to set up message delay timer.", e);
			MyLog.e("Service","Failed to set up message delay timer.",e);
			e.printStackTrace();
			return;
		}
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" End");
	}
	
	/**
	 * Returns false when no controller exists.
	 */
	public boolean switchToAPmode(){
		boolean bSucceed=false;
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			bSucceed = ssDevCtl.doSetWifiMode();
		}
		
		return bSucceed;		
	}
	
	/**
	 * Returns an empty result object when no controller exists.
	 */
	public SSResult setBatterySaveMode(){
		MyLog.addLog("Service", "setBatterySaveMode : Begin", false);
		SSResult result = new SSResult();
		if (m_ssDevCtl != null ){	
			MyLog.addLog("Service", "setBatterySaveMode : Check Connected!", false);
			m_ssDevCtl.doSetBatterySaveMode(result);
		}
		MyLog.addLog("Service", "setBatterySaveMode : Over", false);
		return result;
	}
	
	/**
	 * Ignores a null task or a negative delay.
	 */
	public void delayHandler(Runnable runnable, long delayMillis){
		if (runnable !=null && delayMillis>=0)
			handler.postDelayed(runnable, delayMillis);
	}
	
	// for firmware update
	public void setFirmUpdateStatus(enmScannerFirmUpdateStatus status){
			this.m_firmUpdateStatus = status;
	}
	
	public enmScannerFirmUpdateStatus getFirmUpdateStatus(){
		return this.m_firmUpdateStatus;
	}
	
	/**
	 * Shows the update error dialog on the main thread; an empty message or a process type below 1
	 * is ignored. OK and back on key-up send the same reply: type 1 sends 419, type 2 sends 418
	 * with arg1 = 1 and restarts the update, other types send 418 with arg1 = 1.
	 */
	public void doShowUpdateErrDlg(String strMsg,int nProcessType){
		if (strMsg==null || strMsg.equals("")||nProcessType<=0) return;
		m_strDlgMsg = strMsg;
		m_nProcessType = nProcessType;
        Runnable task = new Runnable(){ 
        	public void run(){
        		try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                    builder.setMessage(strMsg);
                    builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		  Message msg = null;
                    		  if (nProcessType==1){
                    			  msg = Message.obtain(null, 419);
                    		  }else if(nProcessType==2){
                    			  msg = Message.obtain(null, 418);
                    			  msg.arg1 = 1;
                    			  startFirmUpdate();
                    		  }else{
                    			  msg = Message.obtain(null, 418);
                    			  msg.arg1 = 1;
                    		  }
                    		  sendMsgToClients(msg);
                    	}
        			}).setOnKeyListener(new DialogInterface.OnKeyListener() {  							
        	        			@Override
        	        			public boolean onKey(DialogInterface dialog,
        	        					int keyCode, KeyEvent event) {
        	        				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        	          				{
        	        					Message msg = null;
        	              				if (nProcessType==1){
        	              					msg = Message.obtain(null, 419);
        	              				}else if(nProcessType==2){
        	              					msg = Message.obtain(null, 418);
        	              					msg.arg1 = 1;
        	              					startFirmUpdate();
        	              				}else{
        	              					msg = Message.obtain(null, 418);
        	              					msg.arg1 = 1;
        	              				}
        	        					sendMsgToClients(msg);
        	          				}
        	        				else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        	        				{
        	        					if (event.getRepeatCount() == 0)
        	        					{
        	        						// When the search key is pressed.
        	        						return true;
        	        					}
        	        				}
        	        				else if (keyCode == KeyEvent.KEYCODE_MENU)
        	        				{
        	        					if (event.isLongPress())
        	        					{
        	        						// When long press the menu key.
        	        						return true;
        	        					}
        	        				}						
        	        				return false;
        	        			}
                    });

                    m_updateErrDlg = builder.create();
                    m_updateErrDlg.setCanceledOnTouchOutside(false);
                    m_updateErrDlg.show();
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
				}
            }
        };
		handler.post(task);		
	}
	
	/**
	 * Private counterpart of StopConnectionAsync used by the firmware paths. It stops only if
	 * running, always posts m_stopConnectionListener, and leaves m_isEndStopConnection untouched.
	 */
	private void stopConnectionAsync(final Boolean InterruptWay){
    	synchronized (m_settingStatusobj) {
    		new Thread() {
    			public void run() {
    				try {
    					if (m_bRunning) {
    						stopAllActions(InterruptWay);
    						m_bRunning = false;
	    				}
					} catch (Throwable e) {
						e.printStackTrace();
	    				MyLog.addLog("Service", "stopAllActionsAsync error. exception=" + e.toString(), false);
					}
        	        //Call the interface implementation  
    				m_waitHandler.post(new Runnable() {						
						@Override
						public void run() {
							try {
								m_stopConnectionListener.OnStopConnectionCompleted();
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog("Service", "An error occurred during the execution of the thread ： "+e,false);
							}
						}
					});
	            }
	        }.start();
		}
	}

	/**
	 * True only when the controller's version comparison returns 1.
	 */
	public boolean isManualUpdateable() {
		boolean bResult = false;
		
		SSResult result = new SSResult();
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			int rv = ssDevCtl.compareVersion(null, result);
			if (rv == 1)
			{
				bResult = true;
			}
		}
		
		return bResult;
	}
	
	public void stopAutoDisconnect() {
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			ssDevCtl.stopAutoDisconnectTimer();
		}
	}
	
	// for firmware update.
	public void startFirmUpdate(){
		MyLog.addLog("Service", "startFirmUpdate begin " + m_ssDevCtl, false);
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			ssDevCtl.StartFirmUpdate();
        }
		MyLog.addLog("Service", "startFirmUpdate over", false);
	}
	
	// for firmware update.
	private void stopFirmUpdate(boolean bDisplayMsg){
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			ssDevCtl.stopFirmUpdate();
        }
	}

	public boolean isNeedUpdate() {
		MyLog.addLog("Service", "isNeedUpdate begin " + m_ssDevCtl, false);

		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null && ssDevCtl.isNeedUpdate()){
			MyLog.addLog("Service", "isNeedUpdate true", false);
			return true;
        }
		
		MyLog.addLog("Service", "isNeedUpdate over : false", false);
		return false;
	}

	public void setUserAction(int action) {
		m_nUserAction = action;
	}
	
	public int getUserAction() {
		return m_nUserAction;
	}

	public void setIsFirmUpdating(boolean bUpdating){
		m_bIsFirmUpdating = bUpdating;
	}
	
	public boolean getIsFirmUpdating(){
		return m_bIsFirmUpdating;
	}


	/**
	 * Returns -1, the value of UPDATE_NO_TIME, when there is no controller.
	 */
	public int getUpdatedTime(){
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null )
			return ssDevCtl.getUpdatedTime();
		else
			return -1;
	}

    /**
     * Sends one unicast probe and polls the host list at 0.5, 1.0 and 1.5 seconds. Returns the
     * first host found, or null after about 2 seconds.
     */
    public HostInfo findDeviceUinicast(String ip, boolean isPcBroadcast, String broadKey) {

        HostInfo hostInfo = null;
        int i = 0;

        m_bFindConnectedDevice = true;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

        m_deviceFinder.SendUnicast(ip, isPcBroadcast, m_nServerPort, m_nReceivePort, broadKey);

        try {
            Thread.sleep(500);

            while (m_bFindConnectedDevice && i < 3) {
                hostInfo = m_hostList.getResultHostInto(false);

                if (hostInfo != null) {
                    m_bFindConnectedDevice = false;
                    break;
                }

                i++;
                Thread.sleep(500);
            }
        } catch (Exception e) {
            MyLog.addLog("Service", "findDeviceUinicast : catch err " + e, false);
        }

        return hostInfo;
    }

    /**
     * Probes by unicast and by broadcast, then checks the list once after 200 ms.
     */
    public HostInfo searchFirmUpdateHost(String ip, boolean isPcBroadcast, String broadKey) {
        HostInfo hostInfo = null;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

        m_deviceFinder.SendUnicast(ip, isPcBroadcast, m_nServerPort, m_nReceivePort, broadKey);

        m_deviceFinder.findScannerBroadcast(m_nReceivePort);

        try {
            Thread.sleep(200);

            hostInfo = m_hostList.getResultHostInto(false);
        } catch (Exception e) {
            MyLog.addLog("Service", "findDeviceUinicast : catch err " + e, false);
        }

        return hostInfo;
    }

    /**
     * 查找符合条件的扫描仪。
     * 
     * 1. Intialize prefer. 2. Check port. 3. Get responce. 4. 检索设备
     * 
     * @param productName 产品名关键字，以"|"分隔
     * @return 找到的扫描仪列表，未找到或出错时为null
     */
    public List<HostInfo> getConnectScanner(String productName) {
        /*
         * Param
         */
        List<HostInfo> tmpHostlist = new ArrayList<HostInfo>();
        // Blocking search for scanners whose product name contains one of up to two "|"-separated
        // keys. If nothing is running, it first opens the receivers, starts finding and marks the
        // service running. Up to three passes, 500 ms apart, then collect type-48 hosts
        // deduplicated by MAC, stopping at two.
        List<String> MacList = new ArrayList<String>();
        ArrayList<HostInfo> hostList = new ArrayList<HostInfo>();
        int nCount = 0; /* Count */
        boolean bflg = true;

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Begin");

        setHostSearched(null);

        if (!m_bRunning) {

            LocalHostInfo localHost = LocalHostInfo.getInstance(this);
            if (localHost == null) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Over : Local Host Info is NULL");
                return null;
            }

            /*
             * 1. Intialize prefer.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Intial prefer info ");

            PreferenceManager iPreference = PreferenceManager.getInstance(this);
            PreferenceInfo pInfo = iPreference.getInfo();
            m_nReceivePort = pInfo.getRecvPort();
            m_nServerPort = pInfo.getSendPort();
            m_nInterval = pInfo.getResponseWaitTime() * 1000;
            m_bAutoUpdate = pInfo.getAutoUpdate();

            /*
             * 2. Check port.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check port ");
            if (!checkPortNum(m_nReceivePort, m_nServerPort)) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End Check Port Err!!!");
                return null;
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check port SUCC");

            if (null != m_deviceFinder){
                if (!m_deviceFinder.StartServerReceiving(m_nReceivePort)) {
                    MyLog.d("Service", Thread.currentThread().getStackTrace()[2]
                        .getMethodName() + " Over (!m_deviceFinder.StartServerReceiving(m_nReceivePort))");
                    return null;
                }
            }

            if (null != m_deviceFinder){
                if (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
                    MyLog.d("Service", Thread.currentThread().getStackTrace()[2]
                        .getMethodName() + " Over (!m_deviceFinder.StartServerReceivingUDP(m_nReceivePort))");

                    return null;

                }
            }


            /*
             * 3. Get responce.
             */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Start Receive responce!");

            if (!m_deviceFinder.StartDeviceFinding(false, 1000,
                m_nServerPort, m_nReceivePort, false)) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " End (m_deviceFinder.StartDeviceFinding(false, FINDING_INTERVAL_AUTO)");
                return null;
            }
            m_bRunning = true;
        }
        
        /*
         * 4. 检索设备
         */
        try {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Check Responce!!");
            while (nCount < 3 && bflg == true) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Loop begin " + nCount);

                /*
                 * Getting Device List
                 */
                ConcurrentHashMap<String, HostInfo> maplist = getHostList();

                if (maplist != null && maplist.entrySet() != null) {
                    Iterator<Map.Entry<String, HostInfo>> it = maplist.entrySet().iterator();

                    while (it != null && it.hasNext()) {

                        HostInfo hostinfo = it.next().getValue();

                        /*
                         * Checking scanner
                         */
                        if (hostinfo == null) {
                            continue;
                        }

                        /*
                         * Checking scanner
                         */
                        else if ((MacList.size() > 0) && (MacList.contains(hostinfo.getMacAddress()))) {
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Already add in !!!"
                                + hostinfo.getHostName());
                            continue;
                        }

                        // Example: "A|B" accepts products containing A or B; any keys after the
                        // second are ignored.
                        String[] strKeyList = productName.split("\\|");

                        /*
                         * Checking scanner
                         */
                        if (hostinfo.getHostType() == 48
                            && ((hostinfo.getProductName().contains(strKeyList[0])) || (strKeyList.length > 1
                                && hostinfo.getProductName().contains(strKeyList[1])))) {
                            /*
                             * Add scanner
                             */
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " Scanner : " + hostinfo.getHostName());

                            tmpHostlist.add(hostinfo);

                            MacList.add(hostinfo.getMacAddress());
                        } else {
                            /* PC or 500 or other */
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " PC or 500 or other!");
                            continue;
                        }

                        if (tmpHostlist.size() >= 2) {
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                                + " Loop end : Found two scanner!");
                            bflg = false;
                            break;
                        }
                    }

                    if (bflg == true) {
                        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                            + " Loop end : Sleep " + nCount);
                        Thread.sleep(500);
                        nCount++;
                    }
                }

            }

            // Exactly one match also becomes the target and the searched host. Two matches return
            // the list, and none returns null.
            if (tmpHostlist.size() == 1) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Only found one scanner");
                /*
                 * Found only one scanner
                 */
                hostList.add(tmpHostlist.get(0));

                m_hostList.setHostInfoToConnect(hostList.get(0));

                setHostSearched(hostList.get(0));

            } else if (tmpHostlist.size() > 1) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " found scanner one more than");
                /*
                 * Found more than one scanner
                 */
                hostList = (ArrayList<HostInfo>) tmpHostlist;

            } else if (tmpHostlist.size() == 0) {
                hostList = null;
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                    + " Not found Scanner");

            }

        } catch (Exception e) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Catch exception " + e);
            return null;
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Over");
        return hostList;
    }

    /**
     * 连接扫描仪
     * 
     * 5. Get Password. 6. Encrypt Password. 7. Connect.
     * 
     * @param hostInfo 要连接的扫描仪HostInfo
     * @param passwd 密码
     * @return [0]: 连接成功为1，失败为0; [1]: 设备的Wifi模式
     */
    public int[] connectScanner(HostInfo hostInfo, String passwd) {

        // Connects to the host directly through a new SSDevCtl. Returns [1, wifi mode] on success
        // and [0, 0] on failure, which includes a missing password when one is needed and missing
        // local network info.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Begin");

        int[] connect_result = {
            0, 0
        };

        if (hostInfo == null || (hostInfo.getNeedPassword() && passwd == null)) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : password is NULL!!");
            return connect_result;
        }

        if (m_hostList != null) {
            m_hostList.setHostInfoToConnect(hostInfo);
        }
        // 加密密码
        byte[] hostPass = null;
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Encrypt Password");

        // Hosts without a password get 48 zero bytes.
        if (hostInfo.getNeedPassword()) {
            hostPass = PasswordManager.getEncryptionBytesFromString(passwd);
        } else {
            hostPass = new byte[48];
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Get Local Host Info");
        LocalHostInfo localHost = LocalHostInfo.getInstance(this);
        if (localHost == null) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Get Local Host Info is NULL");
            return connect_result;
        }
        int hostIp = localHost.getIP();

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Connect ");
        /* connect to scanner */

        if (hostInfo != null && hostInfo.getProductName() != null && (hostInfo.getProductName().contains("ix1500") || hostInfo.getProductName().contains("ix1600"))) {
            // KEY_CODE is set per model before the controller is created.
            SSDef.KEY_CODE = 1936936530;
        } else if (hostInfo != null && hostInfo.getProductName() != null && (hostInfo.getProductName().contains("ix100") || hostInfo.getProductName().contains("ix500") || hostInfo.getProductName().contains("ix1300")) ) {
            SSDef.KEY_CODE = 1447382611;
        }

        m_ssDevCtl = new SSDevCtl(this);

        if (m_ssDevCtl.connectScanner(hostPass, hostIp)) {

            /* Connect Succ */
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Connect Success -> Set Result Array !!");

            connect_result[0] = 1;

            int deviceMode = 0;
            HostInfo hi = getHostInfoToConnect();
            if (hi != null) {
                deviceMode = hi.getDeviceWifiMode();
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Device Mode is " + deviceMode);
            connect_result[1] = deviceMode;
        } else {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
                + " Over : Connect Failed !!");
            return connect_result;
        }

        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Over : Connect Succ !!");
        return connect_result;
    }

    /**
     * 停止连接扫描仪
     * 
     * @return 是否终止成功
     */
    public boolean terminateConnection() {
        // An empty IP makes specifyHost stop everything and restart finding in preheat mode.
        return specifyHost("", "", 0, false, false);
    }

    /**
     * 服务端处理,处理从MainActivity传过来的wizard处理结束后自动连接消息.
     */
    public void wizardEndAutoConnect() {
        // Sends 300 to the service's own handler, which runs the asynchronous stop; send failures
        // are ignored.
        Message msg = Message.obtain(null, 300);
        try {
            m_Messenger.send(msg);
        } catch (Throwable e) {
        }
    }

    public HostInfo getHostSearched() {
        return m_hostSearched;

    }

    public void setHostSearched(HostInfo hostInfo) {
        this.m_hostSearched = hostInfo;
    }

    /**
     * Runs on the caller's thread: starts the connection, clears the list and resets the labels.
     * initialObjects then creates a new host list, finder and delay handler; the receivers are
     * kept because they are non-null. The new finder is restarted and polled, and the scanner list
     * is returned.
     */
    public List<HostInfo> GetConnectScannerThread(String productName) {

    
                // 1. startconnect
            	StartConnection();                              // 启动扫描仪连接

                // 2. clearHostList
                clearHostList(0);                               // 重置

                // 更新连接状态
                doUpdateConnectionStatus();

        
                try {
                    initialObjects();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // 重置扫描仪名和固件版本
                doUpdateScannerInfo("-", "-");

                // 3. RescanHosts
                restartDeviceFinding();

                // 	5.Update HostList
                updateHostListNow();
              								                                //获取扫描仪列表
                return getConnectScanner(productName);


    }

    /**
     * Clears scan_interrupt while connecting to the host found by getConnectScanner, and restores
     * it if it was set.
     */
    public int[] ConnectScannerThread(String strPasswd) {

        int[] nResult;

        HostInfo hostInfo = getHostSearched();
        boolean isInterrupt = false;
        
        if(scan_interrupt){
        	scan_interrupt = false;
        	isInterrupt = true;
        }
        
            //连接扫描仪
        nResult = connectScanner(hostInfo, strPasswd);
        
        if(isInterrupt){
        	scan_interrupt = true;
        }

        return nResult;
    }

    /**
     * Disconnects on a new thread.
     */
    public void TerminateConnectionThread() {

            Thread th = new Thread() {

                public void run() {
                    try {
                        terminateConnection();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                    }
                }
            };

            th.start();
    }

    /**
     * 服务端处理.启动线程,处理从MainActivity传过来的wizard处理结束后自动连接消息.
     */
    public void WizardEndAutoConnectThread() {

        // Sends 300 to the service from a new thread.
        Thread th = new Thread() {

            public void run() {
                try {
                    wizardEndAutoConnect();

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        th.start();
    }
    
    /**
     * 解散等待dlg.
     * 
     * 
     */
    public void dismissWaitDlg() {
        // Dismisses and clears the wait dialog from showWaitDlgInThread. A dismiss failure is
        // logged, and the field is cleared anyway.
        if (m_waitProgressDialog != null && m_waitProgressDialog.isShowing()) {
            MyLog.addLog("Service", "WaitProgressManager dismiss dialog", false);

            try {
                m_waitProgressDialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog("Service", "Error Occoured when dismiss waiting dialog.Error="
                    + e.toString(), false);
            }
            m_waitProgressDialog = null;
        }
    }

   
    /**
     * Posts a wait dialog to the main thread; only one exists at a time.
     */
    public void showWaitDlgInThread() {
        // 通过Handler显示等待dlg
        m_waitHandler.post(new Runnable() {
            public void run() {
                try {
                    if (m_waitProgressDialog == null) {

                        m_waitProgressDialog = ProgressDialog.show(ServiceBindActivity.curContext,
                            "",
                            getResources()
                                .getString(
                                    R.string.environment_settings_db_update_progress),
                            true);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service",
                        "Error Occoured when show waiting dialog.Error="+ e.toString(), false);
                }
            }

        });

    }

    /**
     * 判断是否正在执行固件更新的命令
     * 
     * @return 是否正在执行命令
     */
    private boolean isProcessingFirmUpdateCMD() {
        // False without a controller.
        MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> begin", false);
        if (m_ssDevCtl != null) {
            MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> m_ssDevCtl != null -> " + m_ssDevCtl.isProcessingFirmUpdateCMD(), false);
            return m_ssDevCtl.isProcessingFirmUpdateCMD();
        }
        MyLog.addLog("Service", "isProcessingFirmUpdateCMD -> over -> false!", false);
        return false;
    }
    
    /**
     * 设置SSDevCtl引用
     * 
     * @param ssDevCtl ssDevCtl
     */
    public void setSSDevCtlRef(SSDevCtl ssDevCtl) {
        // Adopts the given controller only when none exists; an existing one is kept.
        MyLog.addLog("Service", "setSSDevCtlRef -> begin" + ssDevCtl, false);
        if (m_ssDevCtl == null) {
            MyLog.addLog("Service", "setSSDevCtlRef -> m_ssDevCtl is null -> new a instance!!" + ssDevCtl, false);
            m_ssDevCtl = ssDevCtl;
        }
    }

    /**
     * 显示连接结果.
     * 
     * 
     */
    public void doShowConnectCompletedDlg() {

        // Posts the connect-complete step. A host in wifi mode 1 gets a power-off reminder dialog
        // whose OK may start a firmware update. In other modes, the matched model starts an update
        // if one is needed, or else shows a completion toast when m_bIsNeedShowMsg is set.
        Runnable r = new Runnable() {
            public void run() {
                try {

                    MyLog.addLog("Service", "doShowConnectCompletedDlg -> Runnable begin", false);

                    int deviceWifiMode = 0;
                    HostInfo hi = getHostInfoToConnect();
                    if (hi != null) {
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> hostinfo is not null " + hi, false);
                        deviceWifiMode = hi.getDeviceWifiMode();
                    }

                    // 1: DRC Mode
                    if (deviceWifiMode != 1) {
                        
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> AP Mode -> Return!", false);
                        
                        if (hi.getProductName().contains("ix1300")) {
                            if (isNeedUpdate()) {
                                MyLog.addLog("Service", "doShowConnectCompletedDlg -> begin to firm update!", false);
                                startFirmUpdate();
                            } else if (m_bIsNeedShowMsg) {
                                Runnable toast = new Runnable() {
                                    public void run() {
                                        try {
                                            MyToast.showMyToast(ServiceBindActivity.curContext,
                                                ServiceBindActivity.curContext.getResources()
                                                    .getString(R.string.wizard_connection_complete), 5000);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                handler.post(toast);
                            }
                        }
                        return;
                    } else {
                        MyLog.addLog("Service", "doShowConnectCompletedDlg -> DRC Mode ", false);

                        final String info = getString(R.string.msg_guidance_power_off_after_used);
                        MyLog.addLog("Service", "", false);

                        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                        builder.setMessage(info);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                MyLog.addLog("Service", "doShowConnectCompletedDlg -> [OK] was pressed!", false);
                                if (isNeedUpdate()) {
                                    MyLog.addLog("Service", "doShowConnectCompletedDlg -> begin to firm update!", false);
                                    startFirmUpdate();
                                }
                            }
                        });
                        m_connectCompleteDlg = builder.create();
                        m_connectCompleteDlg.show();
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        handler.post(r);

    }

    /**
     * 解散连接结果dlg.
     * 
     * 
     */
    public void doDismissConnectCompleteDlg() {
        // Dismisses on the calling thread.
        MyLog.addLog("Service", "doDismissConnectCompleteDlg -> Begin " + m_connectCompleteDlg, false);

        if (m_connectCompleteDlg != null) {
            MyLog.addLog("Service", "doDismissConnectCompleteDlg -> dissmiss " + m_connectCompleteDlg, false);

            m_connectCompleteDlg.dismiss();
            m_connectCompleteDlg = null;
        }
    }

    /**
     * Hides the main-screen search progress and always resets both progress preferences, even if
     * the dismiss fails.
     */
    private void closeScanSnapSearchingDlg() {
        try {
            if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
                MainActivity.mProgressDialog.dismiss();
            }
        } catch (Exception e) {
        }finally{
            PreferenceInfo PrefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            PrefInfo.setShowProgressInMain(false);
            PrefInfo.setAutoConnectFromWizard(false);
        }
    }

    /**
     * 动态获取广播地址
     */
    public String getBroadcastAddress() {
        // Builds the broadcast address from the top three bytes of the local IP followed by 255,
        // taking the most significant byte as the first octet: a.b.c.d becomes a.b.c.255. Returns
        // an empty string without network info.
        LocalHostInfo localHostInfo = LocalHostInfo.getInstance(getApplicationContext());
        if (localHostInfo == null) {
            return "";
        }
        int tmp = localHostInfo.getIP();
        String ip = String.format("%d.%d.%d.%d", (tmp >> 24 & 0xff), (tmp >> 16 & 0xff),
            (tmp >> 8 & 0xff), (255));

        MyLog.addLog("Service", "Broad cast address IP ： " + ip, false);

        return ip;
    }

    /**
     * 设置扫描仪的开始方式
     */
    public void startSetStartMode() {
        MyLog.addLog("Service", "startSetStartMode begin " + m_ssDevCtl, false);

        if (m_ssDevCtl != null) {
            m_ssDevCtl.StartSetStartMode();
        }

        MyLog.addLog("Service", "startSetStartMode over", false);
    }

    /**
     * 设置扫描仪的开始方式(Setup用)
     */
    public void startSetStartModeForSetup() {
        MyLog.addLog("Service", "startSetStartModeForSetup begin " + m_ssDevCtl, false);

        if (m_ssDevCtl != null) {
            m_ssDevCtl.StartSetStartModeForSetup();
        }

        MyLog.addLog("Service", "startSetStartModeForSetup over", false);
    }

    /**
     * Wifi设置发送线程
     *
     * @param wifiData Wifi Setting信息
     */
    public void startSetWifiNetwork(final SSDeviceWifiSetting wifiData){

        // Sends the wifi settings on a new thread, and sends 436 to clients if the controller
        // rejects them.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()
            + " Start");

        if (m_ssDevCtl != null) {
            // 新线程
            Thread t_setWifiNetWork = new Thread(new Runnable() {
                public void run() {
                    //设置wifi为cloud模式
                    if (!m_ssDevCtl.startSetScloudWiFiNetwork(wifiData)) {
                        Message msg = Message.obtain(null, 436);
                        sendMsgToClients(msg);
                    }
                }
            });
            t_setWifiNetWork.start();
        }
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }

    /**
     * Blocking search used by the 8-second timer. It stops the current finding, clears the list
     * and broadcasts up to three times, 500 ms apart, stopping early when FindDevice returns true.
     * It then collects type-48 hosts whose product contains a fixed model string over three
     * passes, deduplicated by MAC, and returns null without wifi or on error.
     */
    public List<HostInfo> startDeviceFinding() {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        m_bStartDeviceFinding = true;
        stopDeviceFinding();
        clearHostList(0);

        LocalHostInfo hostInfo = LocalHostInfo.getInstance(this);
        PreferenceInfo preferenceInfo = PreferenceManager.getInstance(this).getInfo();
        m_nReceivePort = preferenceInfo.getRecvPort();
        m_nServerPort = preferenceInfo.getSendPort();
        m_nInterval = preferenceInfo.getResponseWaitTime() * 1000;

        // Check if WIFI has been shut down.
        if (hostInfo == null) {
            MyLog.addLog("Service", "Thread End (WIFI shutdown during startDeviceFinding call.)", false);
            m_bStartDeviceFinding = false;
            return null;
        }

        if (checkPortNum(m_nReceivePort, m_nServerPort)) {
            // Start FingDevice by using UDP.
            if (null != m_deviceFinder && !m_deviceFinder.StartServerReceivingUDP(m_nReceivePort)) {
                MyLog.addLog("Service", "Thread End (Start Server Receiving UDP Fail)", false);
            }
        }

        // Broadcast and search for the device 3 times.
        for (int i = 0; i < 3; i++) {
            // Send a device search broadcast.
            if (null != m_deviceFinder && m_deviceFinder.FindDevice(false, m_nServerPort, m_nReceivePort, false, m_nInterval)) {
                MyLog.addLog("Service", "Thread End (find device fail)", false);
                break;
            }

            // Wait 0.5 sec.
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                // 処理なし.
            }
        }

        List<HostInfo> listHost = new ArrayList<HostInfo>();
        List<String> listMAC = new ArrayList<String>();

        try {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Check Responce!!");
            String StrProductName = "ix1300";
            int i = 0;
            while (i < 3) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Loop begin "+ i);
                ConcurrentHashMap<String, HostInfo> listHostInfo = getHostList();
                // Retry without counting until the host list is available.
                if (listHostInfo == null || listHostInfo.entrySet() == null) {
                    continue;
                }

                Iterator it = listHostInfo.entrySet().iterator();
                while (it != null && it.hasNext()) {
                    Map.Entry item = (Map.Entry) it.next();
                    HostInfo hostInfo_Target = (HostInfo) item.getValue();
                    if (hostInfo_Target == null ) {
                        continue;
                    }

                    if (listMAC.size() > 0 && listMAC.contains(hostInfo_Target.getMacAddress())) {
                        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName()+" Already add in !!!" + hostInfo_Target.getHostName());
                        continue;
                    }

                    String[] sTempPoductName = StrProductName.split("\\|");

                    if (hostInfo_Target.getHostType() == 48) {
                        if(hostInfo_Target.getProductName().contains(StrProductName)){
                            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Scanner : " + hostInfo_Target.getHostName());
                            listHost.add(hostInfo_Target);
                            listMAC.add(hostInfo_Target.getMacAddress());
                        }
                    }
                }
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Loop end : Sleep " + i);
                Thread.sleep(500);
                i++;
            }
        } catch (Exception e) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Over : Catch exception " + e);
            m_bStartDeviceFinding = false;
            return null;
        }

        m_bStartDeviceFinding = false;
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
        return listHost;
    }

    /**
     * Start searching Scanner [Interval 8 sec]
     */
    public void startSearchScannerTimer() {
        // Starts a daemon timer that runs the blocking search at once and then with a fixed delay
        // of 8 seconds, passing each list to m_searchDevicesListener. A second call while the
        // timer runs does nothing.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        MyLog.addLog("Service", "startSearchScannerTimer() begin", false);
        if (null != m_SearchScannerTimer) {    // Already started
            MyLog.addLog("Service", "startSearchScannerTimer() end", false);
            return;
        }

        m_SearchScannerTimer = new Timer(true);
        m_SearchScannerTimer.schedule(new TimerTask() {
            public void run() {
                // Broadcast and search device.
                List<HostInfo> listHost = startDeviceFinding();

                // Notification
                if (m_searchDevicesListener != null) {
                    m_searchDevicesListener.OnSearchDevicesFound(listHost);
                }
            }
        }, 0, 8000);

        MyLog.addLog("Service", "startSearchScannerTimer() end", false);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }

    /**
     * Stop searching Scanner for timer
     */
    public void stopSearchScannerTimer() {
        // Cancels the search timer; a search already in progress runs to its end.
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        MyLog.addLog("Service", "stopSearchScannerTimer() begin", false);
        if (null != m_SearchScannerTimer) {
            m_SearchScannerTimer.cancel();
            m_SearchScannerTimer = null;
        }
        MyLog.addLog("Service", "stopSearchScannerTimer() end", false);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " end");
    }
    
    /**
     * Values stored in m_nUserAction.
     */
    public class UserAction {
        public static final int USER_ACTION_DEFAULT = 0;
        public static final int UPDATE_ACTION_START_BNT_CLICK = 1;
        public static final int UPDATE_ACTION_BACK_BNT_CLICK = 2;
        public static final int USER_ACTION_BACKGROUND = 3;
    }


    /**
     * Discovered hosts keyed by MAC address, plus the target to connect to. Every method
     * synchronizes on the list, and most getters return copies so callers cannot change the stored
     * hosts.
     */
    private class HostListArray {
        // Future Connecting host
        volatile private HostInfo m_specifiedHostInfo = null;
        volatile private HostInfo m_hostInfoToConnect = null;

        // Host List
        private ConcurrentHashMap<String, HostInfo> m_mapHostInfo;

        protected HostListArray() {
            m_mapHostInfo = new ConcurrentHashMap<String, HostInfo>();
        }

        /**
         * Returns a copy, or null when nothing is specified.
         */
        protected synchronized HostInfo getSpecifiedHostInfo() {
            if (null == m_specifiedHostInfo) {
                MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End (null)");
                return null;
            } else {
                return m_specifiedHostInfo.getCopy();
            }
        }

        protected synchronized void clearSpecifiedHost() {
            m_specifiedHostInfo = null;
        }

        /**
         * Builds a new target without a MAC address; addHostInfo later replaces it with the
         * discovered host that has the same IP. Outside external-app mode, a null or empty IP
         * leaves the current target unchanged.
         */
        protected synchronized void specifyHost(String strIP, String strHostName, int hostType, String strScannerName) {
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName());
            if (false == CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()) {
                if (null == strIP || strIP.equals("")) {
                    return;
                }
            }
            HostInfo hostInfo = new HostInfo();
            hostInfo.setIPAddress(strIP);
            hostInfo.setHostType(hostType);
            hostInfo.setProductName(strScannerName);

            if (strHostName == null || strHostName.equals("")) {
                MyLog.addLog("Service", "strHostName:" + strHostName + "!" + "~strIP:" + strIP, false);
                hostInfo.setHostName("");
            } else {
                MyLog.addLog("Service", "strHostName:" + strHostName + "! " + "strIP:" + strIP, false);
                hostInfo.setHostName(strHostName);
            }
            m_hostInfoToConnect = hostInfo;
        }

        /**
         * Stores a copy; the argument must not be null.
         */
        protected synchronized void setHostInfoToConnect(HostInfo hostInfo) {
            m_hostInfoToConnect = hostInfo.getCopy();
        }

        /**
         * Returns the stored target itself, not a copy.
         */
        protected synchronized HostInfo getHostInfoToConnect() {
            if (null == m_hostInfoToConnect) {
                return null;
            } else {
                return m_hostInfoToConnect;
            }
        }

        protected synchronized void clearHostToConnect() {
            m_hostInfoToConnect = null;
        }

        /**
         * The first sighting of a MAC is stored with a timestamp. Later sightings only refresh the
         * timestamp of the stored host; the other values of the new object are discarded.
         */
        protected synchronized void addHostInfo(HostInfo hostInfo) {
            if(null == m_mapHostInfo.get(hostInfo.getMacAddress())) {
                hostInfo.setTimeFeedback(Calendar.getInstance().getTime());
                m_mapHostInfo.put(hostInfo.getMacAddress(), hostInfo);
            } else {
                HostInfo oldhostInfo = m_mapHostInfo.get(hostInfo.getMacAddress());
                oldhostInfo.setTimeFeedback(Calendar.getInstance().getTime());
            }

            // A target set by IP has no MAC yet. The first discovered host with the same IP
            // replaces it, so later lookups by MAC succeed.
            if (null != m_hostInfoToConnect && null == m_hostInfoToConnect.getMacAddress()) {
                // If there is a possibility of mac address in the next host, compare the IP
                if (null != m_hostInfoToConnect.getIPAddress() && m_hostInfoToConnect.getIPAddress().equals(hostInfo.getIPAddress())) {
                    m_hostInfoToConnect = hostInfo;	// Reflects the mac address if there is the same IP.
                }
            }
        }

        /**
         * Returns the live map. Callers iterate it while discovery may still be adding hosts,
         * which ConcurrentHashMap allows.
         */
        protected synchronized ConcurrentHashMap<String, HostInfo> getHostList() {
            return m_mapHostInfo;
        }

        /**
         * searching by Name
         *  (If not found, return null)
         *
         *  @param strHostName Name
         * <br>
         */
        protected synchronized HostInfo getSpecifiedNameHostInfo(String strHostName) {
            // Returns a copy of a type-48 host whose name equals the argument, or null. If several
            // hosts have that name, the one returned depends on the map's iteration order.
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

            HostInfo hostInfo = null;
            if (m_mapHostInfo.size() != 0) {
                Iterator entries = m_mapHostInfo.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    HostInfo info = (HostInfo) entry.getValue();
                    if (null == info) {
                        continue;
                    }
                    if (info.getHostType() == 48) {
                        if (info.getHostName() != null && info.getHostName().equals(strHostName)) {
                            hostInfo = info;
                            break;
                        }
                    }
                }
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
            return (hostInfo == null) ? null : hostInfo.getCopy();
        }

        /**
         * Get the host that will be connected
         *
         * @param flag
         */
        protected synchronized HostInfo getResultHostInto(boolean flag) {
            // Chooses the host to connect to and returns a copy. An empty list gives null. With
            // one host: the host matching the target's MAC, else nothing when the flag is false or
            // the toggle flag is set, else that single host. With several hosts: only the one
            // matching the target's MAC.
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
            int nListSize = m_mapHostInfo.size();
            HostInfo hostInfo = null;
            switch (nListSize) {
                case 0: {
                    // The list is empty.
                    hostInfo = null;
                    break;
                }
                case 1: {
                    if (null != m_hostInfoToConnect && null != m_hostInfoToConnect.getMacAddress() ) {
                        hostInfo = m_mapHostInfo.get(m_hostInfoToConnect.getMacAddress());
                    } else if (!flag || ServiceBindActivity.m_toggle_check_change){	// do nothing if flag == false
                        hostInfo = null;
                    } else if (m_mapHostInfo.entrySet().iterator().hasNext()) {
                            Map.Entry entry = (Map.Entry) m_mapHostInfo.entrySet().iterator().next();
                            hostInfo = (HostInfo) entry.getValue();
                    }
                    break;
                }
                default: {
                    // If there is a discovered host during confirmation, connect it.
                    if (null != m_hostInfoToConnect && null != m_hostInfoToConnect.getMacAddress()) {
                        hostInfo = m_mapHostInfo.get(m_hostInfoToConnect.getMacAddress());
                    }

                    break;
                }
            }
            MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
            return (hostInfo == null) ? null : hostInfo.getCopy();
        }

        protected synchronized void clear() {
            m_mapHostInfo.clear();
        }
    }

    /**
     * Replays deferred requests once the scanner is idle; each case re-posts itself every 100 ms
     * while the controller reports a non-idle status. Its constants reuse outer codes: 103 starts
     * a connection, 106 and 109 specify by IP, 108 is a unicast specify.
     */
    class DelayHandler extends android.os.Handler {
        // Delay 0.1 sec
        private static final int DELAY_TIME_100MSEC = 100;
        private static final int MSG_SPECIFY_HOST_UNICAST = 108;
        private static final int MSG_SCANNER_DELAYTIME = 103;
        private static final int MSG_NETWORK_DELAYTIME = 106;
        private static final int MSG_SPECIFY_HOST = 109;

        @Override
        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {
                    // Start connect is dropped while scanning or error-waiting on the reading or
                    // error screens and delayed while otherwise busy. Nothing happens when a
                    // controller exists and is idle; without a controller, the connection starts
                    // asynchronously.
                    case MSG_SCANNER_DELAYTIME:{
                        if (null != m_ssDevCtl) {
                            enmScannerStatus scannerStatus = getScannerStatus();
                            if(((scannerStatus == enmScannerStatus.SCANNER_STATUS_SCANNING) || (scannerStatus == enmScannerStatus.SCANNER_STATUS_SCANERROR_WAITTING)) &&
                                    ((ServiceBindActivity.curContext instanceof ScannerReadingProActivity) || (ServiceBindActivity.curContext instanceof ScanErrActivity))){
                                MyLog.addLog("Service", "SCANNER_STATUS_SCANNING===>StartConnection() cancelled;", false);
                            }
                            else if(scannerStatus != enmScannerStatus.SCANNER_STATUS_IDLE){
                                MyLog.addLog("Service", "ConnectionManager.handleMessage===>sendMessageDelayed(msg, 100)", false);
                                Message msg1 = Message.obtain(null, msg.what);
                                msg1.obj = msg.obj;
                                m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                            }
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>StartConnection();", false);
                            m_startConnectionListener = new StartConnectionListener() {
                                @Override
                                public void OnStartConnectionCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };
                            WaitProgressManager.getInstance().setShouldShowFlag(true);
                            StartConnectionAsync();
                        }
                        break;
                    }
                    // obj carries the IP string; once the scanner is idle, the host is specified
                    // by IP asynchronously.
                    case MSG_NETWORK_DELAYTIME: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.specifyHost", false);
                            String strIP = (String)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };
                            specifyHostAsync(strIP, "", 0, true, false);
                        }
                        break;
                    }
                    // obj carries a HostInfo; a type-48 host is specified with its product name.
                    case MSG_SPECIFY_HOST_UNICAST: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST_UNICAST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST_UNICAST.specifyHostUnicast", false);
                            HostInfo hostInfo= (HostInfo)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                    WaitProgressManager.getInstance().dismiss();
                                }
                            };

                            if (hostInfo.getHostType() == 48) 	{
                                specifyHostUnicastAsync(hostInfo.getIPAddress(), hostInfo.getHostName(), true, hostInfo.getProductName());
                            }
                            else {
                                specifyHostUnicastAsync(hostInfo.getIPAddress(), hostInfo.getHostName(), false, null);
                            }
                        }
                        break;
                    }
                    // Setup variant: specifies by IP with connect type 1 and a listener that does
                    // nothing.
                    case MSG_SPECIFY_HOST: {
                        if(null != m_ssDevCtl && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE) {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.sendMessageDelayed(msg, 100)", false);
                            Message msg1 = Message.obtain(null, msg.what);
                            msg1.obj = msg.obj;
                            m_delayHander.sendMessageDelayed(msg1, DELAY_TIME_100MSEC);
                        }
                        else {
                            MyLog.addLog("Service", "ConnectionManager.handleMessage===>MSG_SPECIFY_HOST.specifyHost", false);
                            String strIP = (String)msg.obj;
                            m_specifyHostListener = new SpecifyHostListener() {
                                @Override
                                public void OnSpecifyHostAsyncCompleted() {
                                }
                            };
                            specifyHostSetupAsync(strIP, "", 0, true, false, 1);
                        }
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            } catch (Throwable thr) {
                // error handling
                Log.e("Service", "Unknown error in incoming handler.", thr);
                MyLog.e("Service", "Unknown error in incoming handler.", thr);
                thr.printStackTrace();
            }
        }
    }

    /**
     * Runs specifyHostUnicast on a worker thread, then on the main thread dismisses the wait
     * dialog and calls the listener if one is set.
     */
    class SpecifyHostUnicastRunnable implements Runnable {

        private String m_strIPAddress;
        private String m_strHostName;
        private boolean m_bScanner;
        private String m_strScanner;

        public SpecifyHostUnicastRunnable(String strIPAddress, String strHostName, boolean bScanner, String strScanner) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_bScanner = bScanner;
            this.m_strScanner = strScanner;
        }

        @Override
        public void run() {
            try
            {
                specifyHostUnicast(m_strIPAddress, m_strHostName, m_bScanner, m_strScanner);

                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WaitProgressManager.getInstance().dismiss();
                        if (null != m_specifyHostListener)
                            m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }

    /**
     * Runs specifyHostSetup and then posts twice, so the listener runs two main-loop turns later.
     * The wait dialog is not dismissed here.
     */
    class SpecifyHostSetupRunnable implements Runnable {
        private String m_strIPAddress;
        private String m_strHostName;
        private int m_hostType;
        private boolean m_bIPSpecify;
        private boolean m_InterruptWay;
        private int m_nconnectHostType;

        public SpecifyHostSetupRunnable(String strIPAddress, String strHostName, int hostType, boolean bIPSpecify, boolean InterruptWay, int nconnectHostType) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_hostType = hostType;
            this.m_bIPSpecify = bIPSpecify;
            this.m_InterruptWay = InterruptWay;
            this.m_nconnectHostType = nconnectHostType;
        }

        @Override
        public void run() {
            try
            {
                specifyHostSetup(m_strIPAddress, m_strHostName, m_hostType, m_bIPSpecify, m_InterruptWay, m_nconnectHostType);

                // Event raised
                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != m_specifyHostListener) {
                            m_waitHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                                }
                            });
                        }
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }

    /**
     * Runs specifyHostUnicastSetup and posts the listener without touching the wait dialog.
     */
    class SpecifyHostUnicastSetupRunnable implements Runnable {

        private String m_strIPAddress;
        private String m_strHostName;
        private boolean m_bScanner;
        private String m_strScanner;
        private int m_hostType;

        public SpecifyHostUnicastSetupRunnable(String strIPAddress, String strHostName, boolean bScanner, String strScanner, int hostType) {
            this.m_strIPAddress = strIPAddress;
            this.m_strHostName = strHostName;
            this.m_bScanner = bScanner;
            this.m_strScanner = strScanner;
            this.m_hostType = hostType;
        }

        @Override
        public void run() {
            try
            {
                specifyHostUnicastSetup(m_strIPAddress, m_strHostName, m_bScanner, m_strScanner, m_hostType);

                m_waitHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != m_specifyHostListener)
                            m_specifyHostListener.OnSpecifyHostAsyncCompleted();
                    }
                });
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                MyLog.addLog("Service", "An error occurred during the execution of the thread \uff1a " + thr, false);
            }
        }
    }
	
	/**
	 * Runs specifyHost, then on the main thread dismisses the wait dialog and posts the listener
	 * for a later turn.
	 */
	class SpecifyHostRunnable implements Runnable
	{
		private String m_strIPAddress;
		private String m_strHostName;
		private int m_hostType;
		private boolean m_bIPSpecify;
		private boolean m_InterruptWay;
		
		public SpecifyHostRunnable(String strIPAddress, String strHostName, int hostType, boolean bIPSpecify,
				boolean InterruptWay)
		{
			m_strIPAddress = strIPAddress;
			m_strHostName = strHostName;
			m_hostType = hostType;
			m_bIPSpecify = bIPSpecify;
			m_InterruptWay = InterruptWay;
		}
		
		@Override
		public void run()
		{
			try{
				specifyHost(m_strIPAddress, m_strHostName, m_hostType, m_bIPSpecify, m_InterruptWay);
				m_waitHandler.post(new Runnable(){
					@Override
					public void run()
					{
						WaitProgressManager.getInstance().dismiss();
						if(m_specifyHostListener != null)
						{
							m_waitHandler.post(new Runnable(){
								@Override
								public void run()
								{
									m_specifyHostListener.OnSpecifyHostAsyncCompleted();
								}
							});
						}
					}
				});
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + ex, false);
			}
		}
	}
	
	/**
	 * Handles client requests on the main thread, where the handler was created. Cases are matched
	 * by number; the MSG_ constants give their names.
	 */
	class IncomingHandler extends Handler 
	{ 
		@Override 
		public void handleMessage(Message msg) 
		{ 
			try{
			switch (msg.what) 
			{ 
			// msg.obj identifies the activity in ActivityTask's binding list, and replyTo is the
			// client's Messenger, which receives all later broadcasts.
			case 101: // MSG_REGISTER_CLIENT
				MyLog.addLog("Service", "Receive MSG_REGISTER_CLIENT from : " + msg.replyTo, false);
				synchronized(m_clients)
				{
					ActivityTask.getInstance().deleteBindingActivity(msg.obj);
					m_clients.add(msg.replyTo);
					MyLog.addLog("Service", "add register activity to client over: " + msg.replyTo, false);
				}
				break;
			case 102: // MSG_UNREGISTER_CLIENT
			{
				
				// Decides under the client lock whether any bound activity or client remains.
				boolean isClientsEmpty = false;
				
				synchronized(m_clients)
				{
					ActivityTask.getInstance().deleteBindingActivity(msg.obj);
					m_clients.remove(msg.replyTo);
					
					boolean bFinish = m_bFinish;
					
					if(ActivityTask.getInstance().bindingListSize()+m_clients.size() == 0)
					{
						isClientsEmpty = true;
					}
					else
					{
						isClientsEmpty = false;
					}
				}
				// During a firmware update the connection is kept when the last client leaves;
				// only the background user action is recorded.
				if (isClientsEmpty && ServiceBindActivity.curContext instanceof FirmUpdateActivity)
				{
					MyLog.addLog("Service", "MSG_UNREGISTER_CLIENT : FirmUpdateActivity", false);
					if(getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING
							|| isProcessingFirmUpdateCMD())
					{
						MyLog.addLog("Service", "MSG_UNREGISTER_CLIENT : FirmUpdateActivity SCANNER_FIRM_UPDATE_STATUS_UPDATING", false);
						setUserAction(3);
						break;
					}
				}
				
				// on ChromeOS, check whether a force quit left another activity on top
				boolean ChromeForceQuit = false;
				// On Chrome OS, a force quit that left another activity on top also counts as
				// leaving.
				if(OSUtils.IsChromeOS() && MainActivity.m_bIsForceQuit)
				{
					ActivityManager systemService = (ActivityManager)ConnectionManager.this.getSystemService(ACTIVITY_SERVICE); 

					List<ActivityManager.RunningTaskInfo> runningTasks = systemService.getRunningTasks(1);

					if(null != runningTasks) 
					{ 
						ActivityManager.RunningTaskInfo currentTask = runningTasks.get(0); 
						if(currentTask.topActivity.toString().contains("MainActivity") == false )
						{
							ChromeForceQuit = true;
						}
					}
				}
				
				// Stops when nothing is bound, when back was pressed on the main screen, or after
				// a Chrome OS force quit without a loaded window.
				if(isClientsEmpty || MainActivity.m_bBackPressed || 
						(MainActivity.m_bIsForceQuit && ChromeForceQuit && !MainActivity.m_bIsLoadedWindow))
				{
    				if(m_ssDevCtl != null)
    					SSDevCtl.m_bWaitToEndJob = false;
				
					MyLog.addLog("Service", "Home key was pressed!---------->" + msg.replyTo, false);
					
					doDismissConnectCompleteDlg();
					
					m_stopConnectionListener = new StopConnectionListener(){
						@Override
						public void OnStopConnectionCompleted()
						{
							WaitProgressManager.getInstance().dismiss();
							if(ServiceBindActivity.curContext instanceof FirmUpdateActivity)
							{
									try{
									(	(FirmUpdateActivity) ServiceBindActivity.curContext).finish();
									}catch(Exception e){}
							}
							// After the stop, the PDF save is waited for before deciding what to
							// keep.
							endPDFSave();
							CarrySettingControl carrySettingControl =  CarrySettingControl.getInstance(ServiceBindActivity.curContext);
							FileManager fManager = FileManager.getInstance(ServiceBindActivity.curContext);
							
							// In external-app mode: automatic moving stops, the external transfer
							// is waited for, and a created PDF left on the error screen is
							// deleted.
							if(carrySettingControl.isExternalAppCall())
							{
								fManager.bAutoMoveFile = false;
								ConnectionManager.this.endMoveFileToExternalApp();
								
								// delete the created PDF
								if(ServiceBindActivity.curContext instanceof ScanErrActivity)
								{
									if(m_bPDFCreated && m_strPdfPath != null)
									{
										File f = new File(m_strPdfPath);
										if(f.exists())
										{
											MyLog.addLog("Service", "Home key was pressed!---------->delete PDF when err activity " + m_strPdfPath, false);
											f.delete();
										}
									}
								}
							}else
							{
								Long startReceivedTime = getSharedPreferences("scanner_setting",
										Context.MODE_PRIVATE).getLong("add_first_file_in_folder_time",
												0);
								MyLog.addLog("Service", "Home key was pressed!---------->recevied file ", false);
								
								SharedPreferences.Editor editor = ServiceBindActivity.curContext.getSharedPreferences(
										"scanner_setting", Context.MODE_PRIVATE)
										.edit();
								
								// A first-file time means a scan was in progress, so how to resume
								// is stored: 6 for delete-back, 7 for move-back together with the
								// auto-moving flag, 5 otherwise.
								if(startReceivedTime > 0  )
								{
									if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity
											|| autoBackDeleteFileThread != null
											|| ServiceBindActivity.curContext instanceof ScanErrActivity)
									{
										MyLog.addLog("Service", "Home key was pressed!---------->recevied file : BACK_DELETE", false);
										editor.putInt("scan_file_pose_back", 6);
									}
									else if(autoBackMoveFileThread != null)
									{
										editor.putInt("scan_file_pose_back", 7);
										editor.putBoolean("folder is auto moving", FileManager.m_bIsAutoMoving);
										MyLog.addLog("Service", "Home key was pressed!---------->recevied file : BACK_MOVE", false);
									}
									else
									{
										MyLog.addLog("Service", "Home key was pressed!---------->recevied file : BACK_NORMAL", false);
										editor.putInt("scan_file_pose_back", 5);
									}
									editor.commit();
									if(!(ServiceBindActivity.curContext instanceof ScanErrActivity) && 
											!(ServiceBindActivity.curContext instanceof ScannerReadingProActivity))
									{
										fManager.bAutoMoveFile = false;
									}
								}else
								{
									// No scan in progress: the reading screen is closed and the
									// resume preferences are reset.
									MyLog.addLog("Service", "Home key was pressed!---------->recevied file over , set to normal", false);
									if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity){
										
										(	(ScannerReadingProActivity) ServiceBindActivity.curContext).finish();

										editor.putLong("add_first_file_in_folder_time", 0);
										editor.putInt("scan_file_pose_back", 5);
										editor.commit();
									}
								}
							}
							
							SSDevCtl.m_bHopperEmptyNoErr = false;
							
							doDismissAlertDlg();						
							
							// The service stops itself only after back or in external-app mode;
							// otherwise it keeps running unbound.
							if(MainActivity.m_bBackPressed || carrySettingControl.isExternalAppCall())
							{
								MyLog.addLog("Service", "MainActivity.m_bBackPressed => stopSelf!!!", false);
								ConnectionManager.this.stopSelf();
							}
							 
						}
					};
					
					WaitProgressManager.getInstance().setShouldShowFlag(true);

					// A Chrome OS force quit stops the service right away, before the stop worker
					// starts.
					if(OSUtils.IsChromeOS() && MainActivity.m_bIsForceQuit)
					{
						ConnectionManager.this.stopSelf();
						MainActivity.m_bIsForceQuit =false;
					}
           
					StopConnectionAsync();				
				}
				// Cleared on every unregister, whether or not a stop happened.
				MainActivity.m_bIsForceQuit = false;
			}break;
			// MSG_FINISH stops asynchronously with the wait dialog shown. With no clients left,
			// the service stops itself after back. With clients, it marks finishing and forwards
			// 300 to them.
			case 300:
				m_stopConnectionListener = new StopConnectionListener(){
					@Override
					public void OnStopConnectionCompleted()
					{
						synchronized(m_clients)
						{
							if(m_clients.size()==0){
								if(MainActivity.m_bBackPressed)
								{
									MyLog.addLog("Service", "MainActivity.m_bBackPressed => stopSelf(MSG_FINISH)!!!", false);
									WaitProgressManager.getInstance().dismiss();
									ConnectionManager.this.stopSelf();
								}
								else
									WaitProgressManager.getInstance().dismiss();
								
							}
							else{
								m_bFinish = true;
								WaitProgressManager.getInstance().dismiss();
								android.os.Message msgTerminate =
										android.os.Message.obtain(null, 300);
								sendMsgToClients(msgTerminate);
							}
						}	
					}
				};
				WaitProgressManager.getInstance().setShouldShowFlag(true);
				WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
				StopConnectionAsync();
				
				break;
			// MSG_START_CONNECT. On the firmware screen, an update in progress only resets the
			// user action, and a stopped service ignores the request.
			case 103: // MSG_START_CONNECT
				if(ServiceBindActivity.curContext instanceof FirmUpdateActivity)
				{
					MyLog.addLog("Service", "MSG_START_CONNECT : FirmUpdateActivity", false);
					if((getFirmUpdateStatus() == enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING))
					{
						setUserAction(0);		
						return;
					}
					if(!m_bRunning)
					{
						return;
					}
				}
				// With the wait flag set, a 500 ms timer waits for an idle controller and then
				// starts the connection synchronously on the timer thread. Only one such timer
				// exists at a time.
				if(WaitProgressManager.getInstance().getShouldShowFlag())
				{
					if(m_waitTimer == null)
					{
						m_waitTimer = new Timer();
						TimerTask task = new TimerTask(){
							@Override
							public void run()
							{
								try{
									if(m_ssDevCtl != null
											&& getScannerStatus() == enmScannerStatus.SCANNER_STATUS_IDLE
											&& WaitProgressManager.getInstance().getShouldShowFlag())
									{
										m_waitTimer.cancel();
										m_waitTimer = null;
										StartConnection();
									}
								}
								catch(Throwable ex)
								{
									ex.printStackTrace();
									MyLog.addLog("Service", "An error occurred during the execution of the thread ： " + ex, false);
								}
							}
						};
						m_waitTimer.schedule(task, 0, 500);
					}
					 
				}				 
				else
				{
					// Otherwise a busy controller defers the request through DelayHandler, and an
					// idle or missing controller starts the connection asynchronously.
					if(m_ssDevCtl != null && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE)
					{
						MyLog.addLog("Service", "ConnectionManager=>MSG_START_CONNECT", false);
						performMsgLater(msg, 100);
					}
					else
					{
						MyLog.addLog("Service", "ConnectionManager=>StartConnection : " + ServiceBindActivity.curContext, false);
						
						m_startConnectionListener = new StartConnectionListener(){
							@Override
							public void OnStartConnectionCompleted()
							{
								WaitProgressManager.getInstance().dismiss();
							}
						};
						WaitProgressManager.getInstance().setShouldShowFlag(true);
						
						StartConnectionAsync();
					}
				}
				
				break;
			// Synchronous stop, run on the main thread.
			case 104:
			{
				StopConnection();
				break;
			}
			case 105:
			{
				updateHostListNow();
				break;
			}
			// obj carries the IP string; while the scanner is busy, the request is deferred 100 ms
			// at a time.
			case 106: // MSG_SPECIFY_HOST
			{
				if(m_ssDevCtl != null && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE)
				{
					MyLog.addLog("Service", "ConnectionManager=>MSG_SPECIFY_HOST", false);
					performMsgLater(msg, 100);
				}
				else
				{
					MyLog.addLog("Service", "ConnectionManager=>specifyHost", false);
					
					String strIPAddress = (String)msg.obj;
					specifyHost(strIPAddress,"",0,true,false);
				}
				break;
			}
			// Wakes one thread waiting on m_bDlgShown.
			case 107:
			{
				synchronized(m_bDlgShown){
					m_bDlgShown.notify();
				}
				break;
			}
			// obj carries a HostInfo; a host that is not type 48 is probed without a product name.
			case 108: // MSG_SPECIFY_HOST_UNICAST
			{
				if(m_ssDevCtl != null && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE)
				{
					MyLog.addLog("Service", "ConnectionManager=>MSG_SPECIFY_HOST_UNICAST", false);
					performMsgLater(msg, 100);
				}
				else
				{
					MyLog.addLog("Service", "ConnectionManager=>specifyHostUnicast", false);
					
					HostInfo mHostInfo = (HostInfo)msg.obj;
					
					if(mHostInfo.getHostType() != 48) 
						specifyHostUnicastAsync(mHostInfo.getIPAddress(), mHostInfo.getHostName(),false,null);
					else
						specifyHostUnicastAsync(mHostInfo.getIPAddress(), mHostInfo.getHostName(),true,mHostInfo.getProductName());
					break;
				}
			}
				break;
			// obj must be the Context that starts an external-app connection.
			case 405: // MSG_EXTERNAL_APP_CALL_START_CONNECT
				MyLog.d("Service", "MSG_EXTERNAL_APP_CALL_START_CONNECT");
				startConnect((Context)msg.obj);
				break;
            // Reconnects to the host saved after a keep-alive failure.
            case 401:
				ReConnectScan();
				break;
			case 434:
				startSearchScannerTimer();
				break;
			case 435:
				stopSearchScannerTimer();
				break;

			default:
				super.handleMessage(msg); 
			} 
			} catch(Throwable ex)
			{
				Log.e("Service", "Unknown error in incoming handler.", ex);
				MyLog.e("Service", "Unknown error in incoming handler.", ex);
				ex.printStackTrace();
			}
		} 
	} 
}
