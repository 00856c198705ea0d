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

public class ConnectionManager extends Service{

    /**
     * Intent actions for starting and stopping the connection. The shutdown action is added to the
     * receiver filter in initialObjects.
     */
    protected static String WIFI_START_ACTION = "com.belnonex.pfu.net.action.START_CONNECTION";
    protected static String WIFI_STOP_ACTION = "com.belnonex.pfu.net.action.STOP_CONNECTION";
    protected static String DEVICE_SHUTDOWN_ACTION = "android.intent.action.ACTION_SHUTDOWN";
    public static final String TAG = "Service";

    private int m_nInterval; 

    /**
     * Auto search: 61 attempts 1000 ms apart cover about 61 seconds.
     */
    private static final int TARGET_FINDING_RETRY_CNT_AUTO = 61;
    static private final int FINDING_INTERVAL_AUTO = 1000;

    /**
     * Specified host: 4 attempts 1000 ms apart cover about 4 seconds.
     */
    static private final int TARGET_FINDING_CNT_SPECIFIED = 4;
    static private final int FINDING_INTERVAL_SPECIFIED = 1000;

    static private final int TIME_WAIT_RESPONCE_INTERVAL = 1000;

    public enum enmConnectionStatus {
        CON_STATUS_IDLE, // init connect status
        CON_STATUS_CONNECTING, // connecting
        CON_STATUS_CONNECTED, // connect complete
        CON_STATUS_CONNECTFAILED, // connect failed
        CON_STATUS_SHUTDOWN, // shutdown connectivity
        CON_STATUS_CONNECTCANCELED // cancel connecting
    }

    public enum enmScannerFirmUpdateStatus {
        SCANNER_FIRM_UPDATE_STATUS_START, SCANNER_FIRM_UPDATE_STATUS_SENDING, SCANNER_FIRM_UPDATE_STATUS_UPDATING, SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC, SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR;
    }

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
    public static final int MSG_TO_SERVICE_START_SEARCH_TIMER = 434;
    public static final int MSG_TO_SERVICE_STOP_SEARCH_TIMER = 435;
    public static final int MSG_SET_WIFI_NETWORK_ERR = 436;     //error of setting wifi network.

    /**
     * 30000 ms is 30 seconds between battery queries.
     */
    public static final int GET_BATTERY_INFO_TIMER_INTERVAL = 30000;

    /**
     * build dialog when save pdf files	SDCARD
     */
    public static final int DIALOG_SAVE_PDF = 0;
    public static final int DIALOG_CANCLE_PDF = 1;
    
    /**
     * Compile-time constant false.
     */
    public static final boolean m_isAutoService = false;

    /**
     * Evaluated once when the class loads. It keeps that mount state until it is reassigned.
     */
    public static volatile boolean m_bSDCardExists = Environment
            .getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    public static boolean m_bFindDevice = false;
    public static ProgressDialog m_pDialog = null;
    //before reading pdf  ,need to press yes
    public static AlertDialog m_cancelReadDialog = null;
    public static int m_nCurPageNumber = 1;
	private static AlertDialog m_scanErrorMsgDialog = null;
    public static AlertDialog m_scanEndDialog = null;
    public static AlertDialog m_ScannerDisConnectAlert = null;
    public static boolean scan_interrupt = false;
    public static AlertDialog m_serviceDlg = null;

    /**
     * need show message when can't find scansnap device for android is not stop
     * it
     */
    public static boolean m_bIsNeedShowMsg = false;

    public static boolean m_isShutdownIn = false;
    private Thread autoBackMoveFileThread;
    private Thread autoBackDeleteFileThread;

	/**
	 * Static and volatile: one file index shared by all instances and threads.
	 */
	private volatile static int m_nFileIndex = 0;

    public static boolean m_bConnected = false;

    /**
     * These host-type values are plain non-final statics. m_nConnectedType starts as
     * CONNECTED_HOST_TYPE_NONE.
     */
    public static int CONNECTED_HOST_TYPE_NONE = 0;
    public static int CONNECTED_HOST_TYPE_PC_OR_MAC = 1;
    public static int CONNECTED_HOST_TYPE_SCANNER = 2;
    public static DelayHandler m_delayHander = null;

    private int m_cntRetryFindTargetHostInfo = 0;
    private int m_cntReconnectTargetHostInfo = 0;

    public static boolean m_isReceivingFile = false;

    private boolean m_bStartDeviceFinding;

    private HostListArray m_hostList; // host list array
    private String m_strFolderPath; // download file path
    private String m_strPdfPath;
    public static boolean m_bIsAutoConnect = true; // wifi is disconnect, or
                                                    // wifi have been exit,
                                                    // connection start auto
                                                    // again
    public static boolean m_bWifi = true; // When wifi is disconnect, change it to false. When wifi is connect, change it to true.

    private int m_nConnectHostType;
    private int m_nProcessType;
    private int m_nServerPort, m_nReceivePort;

    public boolean m_isEndStopConnection = false;     //for chrome os

    /**
     * Connection state is shared across threads, hence volatile.
     */
    private volatile enmConnectionStatus m_ConStatus = enmConnectionStatus.CON_STATUS_IDLE;

    private DeviceFinder m_deviceFinder = null;
    private FileTransfer m_fileTransfer = null;
    private ScanSnapBroadcastReceiver m_receiver = null;
    private ScanSnapBroadcastReceiver m_mediaReceiver = null;
    private Timer m_timerFindTargetHostInfo = null;
    private Timer m_timerReconnectTargetInfo = null;

    private boolean m_bAutoUpdate = false; // false, auto backup disable; true,
                                            // auto backup enable
    private String m_strDir = null;

    /**
     * Flags set from the UI thread and read by worker threads are volatile so changes are seen at
     * once.
     */
    private volatile boolean m_bStopFileTransFromUI = false;
    private volatile boolean m_bRunning = false;
    /**
     * volatile covers only the list reference, not changes to the list's contents.
     */
    private volatile ArrayList<Messenger> m_clients = new ArrayList<Messenger>();

    private volatile boolean m_bFinish = false;

    protected Boolean m_bDlgShown = false;
    private ProgressDialog m_cancelWaitDlg = null;
    public HostInfo BreakedScanInfo = null;
    /**
     * Separate lock objects, so the host-search timer, the unicast send timer and the setting
     * status can each be guarded on their own.
     */
    private Object m_stopFindHostTimerobj = new Object();
    private Object m_stopUniSendTimerobj = new Object();
    private Object m_settingStatusobj = new Object();
    /**
     * is create or not pdf files
     */
    private boolean m_bPDFCreated = false;
    private boolean m_bSendingDataToExternalApp = false;
    Timer m_waitTimer   = null;
    private int m_nUserAction = 0;
    private String m_strDlgMsg = null;
    private boolean m_bAutoConnect = false;
    private boolean m_bIPSpecify = false;

    private HostInfo m_hostToReConnect = null;
    public Timer m_SearchScannerTimer = null;
    private boolean m_bEmergencyStopContinueScan = false;
    private boolean m_bEmergencyStopStopScan = false;
    private boolean m_bCancelScan = false;
    private boolean m_bContinueScan;
    private boolean m_bBatteryWarningMsgShowed = false;
    private boolean m_bScanCanNotRead = false;

    private Timer m_getBatteryStatusTimer = null;
    private AlertDialog m_batteryWarningDlg = null;
    private AlertDialog m_temperatureWarningDlg = null;

    public static AlertDialog.Builder m_builder = null;
    public static AlertDialog.Builder m_bDiaBuilder = null;

    public static AlertDialog m_bDialog = null;
    /**
     * Handler and Messenger fields are built while the service is constructed, which happens on
     * the main thread, so their messages run on the main looper.
     */
    final Messenger m_Messenger = new Messenger(new IncomingHandler());
    private final IBinder binder = new MyBinder();

    private HostInfo m_hostSearched = null;
    
    /**
     * show notification in statusbar and content
     */
    private NotificationManager m_NM = null;
    private Notification m_notificationSvc = null;
    private Notification m_notificationFile = null;

    private static SSDevCtl m_ssDevCtl;

    public StopConnectionListener m_stopConnectionListener = null;
    public StartConnectionListener m_startConnectionListener = null;
    public SpecifyHostListener m_specifyHostListener = null;
    public SearchDevicesListener m_searchDevicesListener = null;

    /**
     * These handlers bind to the main looper for the same reason, so their posted work runs on the
     * UI thread.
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
        public ConnectionManager getService() {
            return ConnectionManager.this;
        }

        public IBinder getMessengerBinder() {
            return m_Messenger.getBinder();
        }
    }

    /*
     * Disconnect Connection Mode
     */
    public static final int DISCONNECT_MODE_15_MINUTES = 1;
    public static final int DISCONNECT_MODE_IX100_TEMPERATURE_ALERT = 2;
    public static final int DISCONNECT_MODE_IX100_BATTERY_SAVE_MODE = 3;
    public static final int DISCONNECT_MODE_IX100_FIRMUPDATE_TRIGGER_RELEASE = 6;
    public static final int DISCONNECT_MODE_IX100_FIRMUPDATE_CMD = 5;
    public static final int DISCONNECT_MODE_IX100_BATTERY_ERR = 7;
    public static final int DISCONNECT_MODE_NORN_RELEASE_ORDER = 8;
    public static final int DISCONNECT_MODE_IX1300_SETUP = 9;

    private static final int MAX_RETRY_TIME = 3;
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
    
    private AlertDialog m_saveNoDirectoryDlg = null;
    private AlertDialog m_retrySearchDlg = null;
    private AlertDialog m_retryConnectDlg = null;
    private ProgressDialog m_saveDialog;
       
    
    Handler m_scanPaperProgressHandler = new Handler();
    Runnable doScanPaperAlertRunnable = null;
    
    Handler m_waitHandler = new Handler();
    
    private int m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
	private Timer m_getWifiStatusTimer = null;
    private int m_nWifiStatus = 0;
    
    private boolean saveDialogShowing = false;
	
    private Handler showSavePDFDialogHandler = new Handler();
    private Handler dismissSaveDialogHandler = new Handler();
    private Handler selectFileToMoveHandler = new Handler();
    private Handler showDeletePDFDialogHandler = new Handler();
    
	private AlertDialog m_DeletePDFDialog = null;
    private AlertDialog.Builder m_DeletePDFDialogBuilder = null;
    private ProgressDialog autoMoveProgressDialog ;
    public boolean b_deletePDF = false;                 //for interactive with activity
    /**
     * Shared with an activity: b_deletePDF carries the user's answer, and m_waitFlag is the object
     * used to wait for and signal it.
     */
    public Object m_waitFlag = new Object();            //for interactive with activity

    private AlertDialog m_updateErrDlg = null;
    public static final int FIRM_UPDATE_FINISH = 1;
    public static final int FIRM_UPDATE_START  = 2;
    
   /**
    * Written and read across threads, hence volatile.
    */
   private volatile enmScannerFirmUpdateStatus m_firmUpdateStatus = enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START;

    private boolean m_bIsFirmUpdating = false;
    private boolean m_bFindConnectedDevice = true;

    public static final int UPDATE_NO_TIME = -1;
    
    /**
     * The guidance connect result array holds 2 entries. Each entry is either
     * GUIDANCE_CONNECT_RESULT_OK (1) or GUIDANCE_CONNECT_RESULT_FAILED (0).
     */
    public static final int GUIDANCE_CONNECT_RESULT_ARRAY_LENGTH = 2;
    public static final int GUIDANCE_CONNECT_RESULT_OK           = 1;
    public static final int GUIDANCE_CONNECT_RESULT_FAILED       = 0;
    private AlertDialog   m_connectCompleteDlg                        = null;
    private ProgressDialog m_waitProgressDialog = null;
    public static final int EXTERNAL_CALL_STATUS_CONNECTING  = 1;
    public static final int EXTERNAL_CALL_STATUS_SCANNING    = 2;
    public static final int EXTERNAL_CALL_STATUS_SCAN_END    = 3;

    /**
     * Distinct notification IDs let the service notification and the file notification be shown
     * side by side instead of replacing each other.
     */
    static final private int NOTIFIY_SCANSNAP_SERVICE = 1;
    static final private int NOTIFIY_SCANSNAP_FILE = 2;

    /**
     * Every bind gets the same MyBinder instance.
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
            	// Chrome OS only: wait for m_isEndStopConnection before stopping. The counter is
            	// checked before each sleep, so the loop ends after 99 sleeps of 100 ms, about 9.9
            	// s at most, even if the flag never turns true.
            	int i = 0;
                while(!m_isEndStopConnection) {
                	if(++i == 100) break;
                    Thread.sleep(100);                     
                }
			}

            // Stop the connection first, while the broadcast receivers are still registered.
            StopConnection();

            // Each receiver is only non-null once initialObjects has registered it. When onCreate
            // returned early, neither was registered, and unregisterReceiver throws
            // IllegalArgumentException for a receiver that was never registered.
            if (m_receiver != null) {
                unregisterReceiver(m_receiver);
            }
            if (m_mediaReceiver != null) {
                unregisterReceiver(m_mediaReceiver);
            }
            
            // When started from an external app, every tracked activity is closed and the process
            // is killed. super.onDestroy must run first, because killProcess ends the process and
            // nothing after it runs.
            if(CarrySettingControl.getInstance(ServiceBindActivity.curContext).isExternalAppCall()){
                ActivityTask.getInstance().exit();
                MyLog.addLog(TAG, "ExternalAppCall ActivityTask.getInstance().exit()", false);
                super.onDestroy();
                android.os.Process.killProcess(android.os.Process.myPid());
            }else{
                // getRunningTasks(1) returns at most one entry, the task currently on top.
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> appList = manager.getRunningTasks(1);
                
                if (appList != null) {
                    // The top task's base activity decides whether the process survives.
                    ActivityManager.RunningTaskInfo info = appList.get(0);
                    String launcher = info.baseActivity.toString();
                    // The process is left running when the top task starts from MainActivity or
                    // SettingWizardActivity. Any other base activity causes an exit and a kill.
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
            // Static field: each call replaces the handler that every instance sees.
            m_delayHander = new DelayHandler();     
            m_hostList = new HostListArray();
            m_deviceFinder = new DeviceFinder(this);
            // No transfer or search timer exists until a connection starts.
            m_fileTransfer = null;
            m_timerFindTargetHostInfo = null;

            // The null check keeps the receiver from being registered twice if this method is
            // called again on the same instance.
            if (m_receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(DEVICE_SHUTDOWN_ACTION);
                m_receiver = new ScanSnapBroadcastReceiver();
                // The overload that takes a receiver-export flag exists only from API 33, so older
                // releases use the two-argument form.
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

                // Media mount and eject broadcasts carry a file: URI. Without this data scheme the
                // filter would not match them.
                filter.addDataScheme("file");
                // This is a separate receiver because a filter with a data scheme does not match
                // the connectivity, Wi-Fi and shutdown broadcasts, which carry no data.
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
            throw e;
        }
    }

    
    @Override
    public void onCreate() {  

        // If the splash screen has not initialised, nothing is set up: super.onCreate is skipped,
        // and the receivers, host list and device finder stay null.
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
        // This runs even when initialObjects threw, but not after the early return above.
        CloudAPIManager.getInstance(this).setConnectServiceRef(this);
    }
}
