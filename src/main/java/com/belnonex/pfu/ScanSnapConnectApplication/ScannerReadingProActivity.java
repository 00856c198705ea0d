/*
 * Drives the screen that follows one scan session by turning messages from a bound scanning
 * service into view changes and background work. onMessageHandle, doChildOnBindComplete, the
 * cancel button and the back key all lead to the same endings: save a pending PDF, optionally read
 * the battery state, then either finish or hand the file list back to the launching app through
 * CarrySettingControl. loadView posts layout switches to the UI thread and records the current
 * view in a static, so worker threads can call it and a recreated instance can restore it. Flags
 * such as m_bSavePDF, m_bCancelPressed and m_bFinished are shared between the UI thread and those
 * workers. Across rotation, MyStoreData carries the state over and tells the new instance which
 * dialog to reopen.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.util.ArrayList;

public class ScannerReadingProActivity extends ServiceBindActivity {
    private final String Tag = "ScannerReadingProActivity";

    /**
     * These bundle keys are used in two places: the data of the progress message (case 304) and
     * the extras of the launching intent read in doChildOnBindComplete. Both paths read PDF_SAVE,
     * PDF_PATH, PDF_CREATED and PDF_CHECK_2GB in the same way, so a key change must be made for
     * both senders.
     */
    public static final String SCAN_PAPER_PRO = "scan_paper_pro";
    public static final String PDF_SAVE = "pdf_save";
    public static final String PDF_CREATED = "pdf_created";
    public static final String PDF_PATH = "pdf_path";
    public static final String SCAN_BACK_BEFORE = "scan_back_before";
    public static final String PDF_CHECK_2GB = "pdf_check_2GB";

    /**
     * Static flag. onCreate sets it when an external app starts this screen fresh, so the connect
     * view is shown first. While it is true, the back key does not set the reading-cancel flag.
     */
    public static boolean b_scanPrepareing = false;

    public static final int REQUESTCODE_SSCA = 0x00000002;

    /**
     * The four content layouts are the connect, reading, moving and battery views. Each branch of
     * loadView makes one of them visible and hides the other three.
     */
    private TableLayout m_titleLayout = null;

    private TextView m_titleView = null;

    private LinearLayout m_connectLayout = null;

    private TextView m_scannerNameView = null;

    private TextView m_scannerStatusView = null;

    private LinearLayout m_readLayout = null;

    private TextView m_paperNumberView = null;

    private Button m_cancelButton = null;

    private LinearLayout m_movelLayout = null;

    private TextView m_moveView = null;

    private LinearLayout m_getBatteryLayout = null;

    /**
     * Copied from PDF_CREATED. savePDF only calls closePDFandAddDB when this is true; if no PDF
     * was opened, the save counts as a success and nothing is closed.
     */
    private boolean m_bPDFCreated = false;

    /**
     * Taken from PDFCreater.getInstance() each time a save is set up. closePDFandAddDB reads
     * checkError before and after close, and the save threads read it again to pick the error
     * text.
     */
    private PDFCreater m_Creator = null;

    /**
     * Static copy of the last ID passed to loadView. Because it outlives the instance, onCreate
     * can call loadView(m_statusCurrent) after a configuration change. Its initial value 0 matches
     * none of the view branches, so loadView only logs in that case.
     */
    private static int m_statusCurrent = 0;

    /**
     * View IDs understood by loadView. VIEW_MOVING_FILE and VIEW_PREPARE_CALLBACK show the same
     * moving layout, but only the second one replaces its text.
     */
    private static final int VIEW_CONNECT_SCANNER = 1;

    private static final int VIEW_READING_PRO = 2;

    private static final int VIEW_MOVING_FILE = 3;

    private static final int VIEW_PREPARE_CALLBACK = 4;

    private static final int VIEW_GET_BATTERY = 5;

    /**
     * Last progress text received in case 304. It is written into the paper-number view right
     * away.
     */
    private String m_strScanProgress = null;

    /**
     * Path of the PDF being built. It is the file that gets closed and registered, deleted on
     * cancel, or sent as a one-item list to the external app.
     */
    private String m_strPDFPath = "";

    /**
     * Copied from PDF_CHECK_2GB with a default of true. Nothing in this class reads it except the
     * MyStoreData round trip.
     */
    private boolean m_bCheck2GBErr = true;

    /**
     * Singletons fetched in onCreate. isExternalAppCall() on the carry-setting control decides
     * almost every branch between finishing and calling back the launching app.
     */
    private CarrySettingControl m_carrySettingControl = null;

    private ScanSnapSettings m_scanSnapSettings = null;

    private FileManager m_fileManager = null;

    /**
     * True while a PDF still has to be saved. savePDF sets it back to false. The cancel button and
     * back key check it to choose between deleting the PDF and asking the reader to stop.
     */
    private boolean m_bSavePDF = false;

    /**
     * Once-only latch for cancel during a PDF save. It blocks repeated presses, and it tells the
     * save threads and closePDFandAddDB to skip registering the file and skip finishing or
     * forwarding.
     */
    private boolean m_bCancelPressed = false;

    /**
     * Static references to the latest save worker and file-move worker. Each is replaced whenever
     * a new worker starts.
     */
    public static Thread m_pdfSaveThread = null;

    public static Thread m_moveFileToExternalAppThread = null;

    /**
     * Progress dialog shown while the partial PDF is deleted. It is cancelled once the deletion
     * returns, and again in onDestroy if it is still set.
     */
    ProgressDialog m_deletePDFDlg = null;

    /**
     * This Handler is built with no Looper argument, so it binds to the thread that creates the
     * activity, which is the main thread. Everything posted here, including loadView updates,
     * therefore runs on the UI thread.
     */
    private Handler m_handler = new Handler();

    /**
     * File list from the last failed move. It is kept so the move-error dialog can be shown again
     * with the same list after rotation.
     */
    private ArrayList<String> movefileList = null;

    /**
     * Move-error dialog currently shown, or null. onRetainCustomNonConfigurationInstance checks it
     * to decide whether the next instance must reopen it.
     */
    private AlertDialog moveErrDlg = null;

    /**
     * Returns true for each message code listed below and false for any other. Several cases hand
     * work to new threads, which report back by sending further messages through the service
     * binder; for example, 202 sends 309 and a finished save sends 402.
     */
    @Override
    protected boolean onMessageHandle(Message msg) {
        switch (msg.what) {
            // After logging the failure, this case continues into the connecting handling below.
            // In external-app mode a failed connection therefore still shows the connect view.
            case 203:
                MyLog.d(Tag, "connect failed");
                // falls through to the connecting view
            case 201:
            case 303:
                MyLog.addLog(Tag, "Receive msg : conecting : " + msg.what, false);

                // Only the external-app flow uses the connect view. The in-app flow already sits
                // on the reading view that onCreate chose.
                if (m_carrySettingControl.isExternalAppCall()) {
                    loadView(VIEW_CONNECT_SCANNER);
                }
                return true;

            case 202:
                MyLog.addLog(Tag, "Receive msg : MSG_CONNECTED", false);
                if (m_carrySettingControl.isExternalAppCall()) {
                    // On API level 13 and above, rotation is locked for as long as the worker
                    // below runs, and the worker unlocks it as its last step.
                    if (OSUtils.getAPILevel() >= 13) {
                        forbitScreenRotate();
                    }
                    // Polls the scanner status every 100 ms until it is no longer connecting, then
                    // sends 309 to the clients. When that message comes back to this activity,
                    // case 309 handles it.
                    new Thread() {
                        public void run() {
                            try {
                                while (m_serviceBinder.getScannerStatus() == ConnectionManager.enmScannerStatus.SCANNER_STATUS_CONNECTING) {
                                    MyLog.addLog(Tag, "Receive msg : MSG_CONNECTED : check conecting , sleep", false);
                                    sleep(100);
                                }
                                Message msg = Message.obtain(null, 309);
                                m_serviceBinder.sendMsgToClients(msg);
                            } catch (Throwable e) {
                                MyLog.e("Service", "Failed to send msg from the service", e);
                                e.printStackTrace();

                                if (m_serviceBinder != null) {
                                    Message msgFail = Message.obtain(null, 305);
                                    m_serviceBinder.sendMsgToClients(msgFail);
                                } else {
                                    MyLog
                                            .addLog(
                                                    Tag,
                                                    "Receive msg : MSG_CONNECTED : Err, m_serviceBinder is null , can not send close message to callback",
                                                    false);
                                    if (!m_carrySettingControl.callBackLauncher(null, ScannerReadingProActivity.this)) {
                                        doShowCallBackErrDlg();
                                    }
                                }
                            }

                            if (OSUtils.getAPILevel() >= 13) {
                                allowScreenRotate();
                            }
                        }
                    }.start();
                }
                return true;

            case 304:
                try {
                    MyLog.addLog(Tag, "onMessageHandle MSG_UPDATE_SCAN_PAPER", false);

                    Bundle retData = msg.getData();

                    // Every progress update refreshes the text. The PDF fields below are read only
                    // when the message sets PDF_SAVE to true.
                    m_strScanProgress = retData.getString(SCAN_PAPER_PRO);
                    updatePaperNumber(m_strScanProgress);
                    m_bSavePDF = retData.getBoolean(PDF_SAVE, false);

                    if (m_bSavePDF) {
                        m_strPDFPath = retData.getString(PDF_PATH);
                        m_bPDFCreated = retData.getBoolean(PDF_CREATED);
                        m_bCheck2GBErr = retData.getBoolean(PDF_CHECK_2GB, true);

                        m_Creator = PDFCreater.getInstance();

                        // m_bFinished guards the save, so only one save worker starts per instance
                        // even if several progress messages carry PDF_SAVE. The flag travels
                        // through MyStoreData, so a recreated instance does not start the save a
                        // second time.
                        if (m_bFinished) {
                            return true;
                        }

                        m_bFinished = true;
                        if (OSUtils.getAPILevel() >= 13) {
                            forbitScreenRotate();
                        }

                        // Save worker. If the save succeeds and cancel was not pressed, the in-app
                        // flow may read the battery and then finishes. The external flow instead
                        // sends 402 with a one-item list, which returns here as case 402 and calls
                        // exitToExternalApp. If the save fails, the service shows a PDF error
                        // dialog.
                        m_pdfSaveThread = new Thread() {
                            public void run() {
                                try {
                                    if (savePDF()) {
                                        MyLog.addLog(Tag, "save PDF OK , cancel is " + m_bCancelPressed, false);
                                        if (!m_bCancelPressed && m_serviceBinder != null) {
                                            MyLog.addLog(Tag,
                                                    "onMessageHandle : save PDF ok , cancel button was not pressed", false);
                                            try {
                                                if (!m_carrySettingControl.isExternalAppCall()) {
                                                    if (m_serviceBinder != null) {
                                                        HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                                        // The battery step runs only when a host is known,
                                                        // the connection manager reports it is connected,
                                                        // and the product name contains the given substring.
                                                        // In every other case the activity finishes straight
                                                        // away.
                                                        if (infoTemp != null && ConnectionManager.m_bConnected
                                                                && infoTemp.getProductName() != null
                                                                && infoTemp.getProductName().contains("ix100")) {

                                                            loadView(VIEW_GET_BATTERY);

                                                            // loadView only posts the change, so this worker
                                                            // polls every 100 ms until the UI thread has made
                                                            // the battery layout visible. Only then does it call
                                                            // doGetBatteryStatus, so the battery view is on
                                                            // screen while the query runs.
                                                            while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                                                MyLog.addLog(Tag, "PDF: Wait for UI Load ", false);
                                                                sleep(100);
                                                            }

                                                            MyLog.addLog(Tag, "PDF: begin to getBatteryStatus", false);

                                                            if (m_serviceBinder.doGetBatteryStatus()) {
                                                                MyLog.addLog(Tag,
                                                                        "PDF: before of Activity finish get Battery ok",
                                                                        false);
                                                            } else {
                                                                MyLog.addLog(Tag,
                                                                        "PDF: before of  Activity finish get Battery failed",
                                                                        false);
                                                            }
                                                        }
                                                    }
                                                    // Reached for every in-app success, whether or not
                                                    // the battery step ran. A failed battery query is
                                                    // only logged and does not stop the finish.
                                                    finish();
                                                } else {
                                                    // In external mode the activity does not finish
                                                    // here. The 402 message sends the saved path back
                                                    // through the handler to case 402.
                                                    Message msg = Message.obtain(null, 402);
                                                    ArrayList<String> fileList = new ArrayList<String>();
                                                    fileList.add(m_strPDFPath);
                                                    msg.obj = fileList;
                                                    m_serviceBinder.sendMsgToClients(msg);
                                                }
                                            } catch (Exception e) {
                                                Log.e(Tag, "PDF : Failed to send message to move file.", e);
                                                MyLog.e(Tag, "PDF : Failed to send message to move file.", e);
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // checkError is read after the failed save. For example,
                                        // if the creator is at -18 both before and after close,
                                        // closePDFandAddDB returns false and this picks the 2GB
                                        // message; any other code picks the internal-error
                                        // message.
                                        if (m_serviceBinder != null) {
                                            String statusString = "";

                                            // -18: the PDF exceeds 2GB
                                            if (m_Creator.checkError() == -18) {
                                                statusString = getString(R.string.err_scan_PDF_2GB);
                                            } else {
                                                statusString = getString(R.string.err_scan_PDF_inner);
                                            }

                                            m_serviceBinder.doShowPDFErrorDialog(statusString, m_strPDFPath, m_Creator);
                                        }
                                    }

                                    if (OSUtils.getAPILevel() >= 13) {
                                        allowScreenRotate();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,
                                            false);
                                }
                            }
                        }; // end new Thread()
                        m_pdfSaveThread.start();
                    }

                } catch (Exception e) {
                    Log.e("Service", "Failed to update the scan progress dialog.", e);
                    MyLog.e("Service", "Failed to update the scan progress dialog.", e);
                    e.printStackTrace();
                }
                return true;

            case 402:
                MyLog.addLog(Tag, "Receive msg : MSG_NEED_MOVE_FILE", false);
                if (m_carrySettingControl.isExternalAppCall()) {
                    // The message object is the file list built by the sender, such as the
                    // one-item PDF list from case 304. It is used only in external-app mode.
                    ArrayList<String> fileList = (ArrayList<String>) msg.obj;
                    exitToExternalApp(fileList);

                }
                return true;

            case 403:
                MyLog.addLog(Tag, "Receive MSG_MOVE_OVER message ", false);
                if (m_carrySettingControl.isExternalAppCall()) {
                    MyLog.addLog(Tag, "Receive MSG_MOVE_OVER message : external app called "
                            + m_fileManager.failedDuringAutoMove, false);
                    // If the automatic move failed, exitToExternalApp has already stopped without
                    // calling back. This dialog's OK button then performs the callback with the
                    // list returned by the move.
                    if (m_fileManager.failedDuringAutoMove) {
                        MyLog.addLog(Tag, "Receive MSG_MOVE_OVER message : external app called , check err occurred!", false);
                        movefileList = (ArrayList<String>) msg.obj;
                        doShowMoveFileErrDlg(movefileList);
                    }
                }
                return true;

            case 305:
                MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY", false);
                try {
                    // In external mode the launcher gets the list carried by the message. Cancel
                    // paths send 305 with no object, so the list is null in that case. If the
                    // callback returns false, the callback error dialog is shown.
                    if (m_carrySettingControl.isExternalAppCall()) {
                        MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY : call back to external app", false);
                        ArrayList<String> fileList = (ArrayList<String>) msg.obj;

                        if (!m_carrySettingControl.callBackLauncher(fileList, ScannerReadingProActivity.this)) {
                            doShowCallBackErrDlg();
                        }
                    } else {
                        if (OSUtils.getAPILevel() >= 13) {
                            forbitScreenRotate();
                        }

                        // In-app close works like the end of a successful save: an optional
                        // battery query while the battery view is shown, then rotation is unlocked
                        // and the activity finishes.
                        new Thread() {
                            public void run() {
                                try {
                                    if (m_serviceBinder != null) {
                                        HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                        if (infoTemp != null && ConnectionManager.m_bConnected
                                                && infoTemp.getProductName() != null
                                                && infoTemp.getProductName().contains("ix100")) {

                                            loadView(VIEW_GET_BATTERY);

                                            while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                                try {
                                                    MyLog.addLog(Tag,
                                                            "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY: Wait for UI Load",
                                                            false);
                                                    sleep(100);
                                                } catch (InterruptedException e) {
                                                    MyLog.addLog(Tag,
                                                            "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY:InterruptedException is "
                                                                    + e, false);
                                                    e.printStackTrace();
                                                }
                                            }

                                            MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY: begin to getBatteryStatus", false);

                                            if (m_serviceBinder.doGetBatteryStatus()) {
                                                MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY: before of Activity finish get Battery ok", false);
                                            } else {
                                                MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY: before of Activity finish get Battery failed", false);
                                            }
                                        }
                                    }

                                    if (OSUtils.getAPILevel() >= 13) {
                                        allowScreenRotate();
                                    }

                                    finish();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,
                                            false);
                                }
                            }
                        }.start();
                    }
                } catch (Exception e) {
                    Log.e("ScannerReadingProActivity", "Failed to close the scan reading activity.", e);
                    MyLog.e("ScannerReadingProActivity", "Failed to close the scan reading activity.", e);
                    e.printStackTrace();

                    // Even when closing throws, the external app still receives a callback, with a
                    // null file list, so it gets an answer.
                    if (m_carrySettingControl.isExternalAppCall()) {
                        MyLog.addLog(Tag, "onMessageHandle MSG_CLOSE_SCAN_ACTIVITY err: call back to external app" + e, false);
                        if (!m_carrySettingControl.callBackLauncher(null, ScannerReadingProActivity.this)) {
                            doShowCallBackErrDlg();
                        }
                    }
                }
                return true;

            case 309:
                // Runs the cancel action only for a connected host whose product name contains the
                // given substring, and only if the service reports that scanning was cancelled.
                // The log message in the else branch is written even when the binder exists but
                // the name does not match.
                if (m_serviceBinder != null && m_serviceBinder.getHostInfoToConnect() != null
                        && m_serviceBinder.getHostInfoToConnect().getProductName() != null
                        && m_serviceBinder.getHostInfoToConnect().getProductName().contains("ix100")) {
                    if (m_serviceBinder.isCancelScan()) {
                        cancelButonClick();
                    }
                } else {
                    Log.i(Tag, "onMessageHandle : m_serviceBinder == null");
                    MyLog.addLog(Tag, "onMessageHandle : m_serviceBinder == null", false);
                }

                return true;

            default:
                return false;
        } // end switch
    } // end onMessageHandle()

    /**
     * Runs on a worker thread with rotation locked. While it runs, the service's
     * sending-to-external-app flag is set. Files are moved first if FileManager says they need it,
     * and the resulting list is broadcast as 403. After that, the list is handed to the launching
     * app, and the callback error dialog is shown if the callback returns false.
     */
    public void exitToExternalApp(final ArrayList<String> receiveFileList) {
        MyLog.addLog(Tag, "exitToExternalApp : Begin " + receiveFileList, false);

        if (OSUtils.getAPILevel() >= 13) {
            forbitScreenRotate();
        }

        m_moveFileToExternalAppThread = new Thread() {
            public void run() {
                try {
                    if (m_serviceBinder != null) {
                        m_serviceBinder.setSendingDataToExternalApp(true);
                    }
                    // If no move is needed, the original paths go to the launcher unchanged. After
                    // a move, the list returned by moveFileToExternalApp replaces them.
                    ArrayList<String> fileList = receiveFileList;
                    if (m_fileManager.bNeedMoveFiles(receiveFileList)) {
                        MyLog.addLog(Tag, "exitToExternalApp : Check need to move files to external app "
                                + String.valueOf(receiveFileList), false);

                        loadView(VIEW_MOVING_FILE);
                        fileList = m_fileManager.moveFileToExternalApp(receiveFileList);

                        if (m_serviceBinder != null) {
                            MyLog.addLog(Tag, "exitToExternalApp : Move files to external app Over , send message"
                                    + fileList, false);
                            Message msg = Message.obtain(null, 403);
                            msg.obj = fileList;
                            m_serviceBinder.sendMsgToClients(msg);
                        }
                    }

                    // This return skips the callback here, so the dialog from case 403 can do it
                    // after the user confirms. In that case the sending flag and the rotation lock
                    // stay as they are on this path.
                    if (m_fileManager.failedDuringAutoMove) {
                        MyLog
                                .addLog(Tag, "exitToExternalApp : over , check err occurred durring moving files "
                                        + String.valueOf(receiveFileList), false);
                        return;
                    }

                    // The prepare-callback view reuses the moving layout with different text while
                    // callBackLauncher runs on this worker thread.
                    loadView(VIEW_PREPARE_CALLBACK);
                    boolean bResult = m_carrySettingControl.callBackLauncher(fileList, ScannerReadingProActivity.this);

                    if (m_serviceBinder != null) {
                        m_serviceBinder.setSendingDataToExternalApp(false);
                    }

                    if (!bResult) {
                        doShowCallBackErrDlg();
                    }

                    if (OSUtils.getAPILevel() >= 13) {
                        allowScreenRotate();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        m_moveFileToExternalAppThread.start();
    }

    /**
     * If the static init flag reads false while a saved bundle exists, as happens when statics
     * have been reset to their defaults, the flag is taken from the bundle. The log buffer is set
     * up again when the flag turns out true.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (false == SplashActivity.m_isInitial && savedInstanceState != null) {
            SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
            if (SplashActivity.m_isInitial) {
                MyLog.setContext(this);
                MyLog.initLogArray();
            }
        }
        String s = "ScannerReadingProActivity onCreate" + this.getTaskId();
        MyLog.addLog(Tag, s, false);
        super.onCreate(savedInstanceState);

        // When still uninitialised, nothing below runs, so no view fields or managers are set.
        // updatePaperNumber's null check allows for this.
        if (false == SplashActivity.m_isInitial) {
            return;
        }

        // Portrait is forced except on ChromeOS or on extra-large screens. The
        // IllegalStateException that setRequestedOrientation can throw is caught and only logged.
        if (!OSUtils.IsChromeOS()) {
            int nScreen = getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            if (nScreen != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                try {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } catch (java.lang.IllegalStateException e) {
                    MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
                }
            }
        }

        customizedActionBar(R.string.application_title_name, R.drawable.icon1);

        setContentView(R.layout.scannerreadactivity);

        m_titleLayout = (TableLayout) findViewById(R.id.ReadingTitle);
        m_titleView = (TextView) findViewById(R.id.readTitle);

        m_connectLayout = (LinearLayout) findViewById(R.id.ConnectView);
        m_scannerNameView = (TextView) findViewById(R.id.scannerName);
        m_scannerStatusView = (TextView) findViewById(R.id.scannerStatus);

        m_readLayout = (LinearLayout) findViewById(R.id.ReadingView);
        m_paperNumberView = (TextView) findViewById(R.id.ProCancelText);
        m_cancelButton = (Button) findViewById(R.id.ReadingCancel);

        m_movelLayout = (LinearLayout) findViewById(R.id.MovingView);
        m_getBatteryLayout = (LinearLayout) findViewById(R.id.GetBatteryView);

        m_moveView = (TextView) findViewById(R.id.txtMoving);

        m_cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelButonClick();
            }
        });

        m_carrySettingControl = CarrySettingControl.getInstance(this);
        m_scanSnapSettings = ScanSnapSettings.getInstance();
        m_fileManager = FileManager.getInstance(this);

        // If an earlier instance retained its state through a configuration change, its data is
        // restored and the last view recorded in the static m_statusCurrent is shown again.
        // Otherwise this is a fresh start.
        m_data = (MyStoreData) getLastCustomNonConfigurationInstance();

        // Reset for a fresh start. loadStoreData overwrites it with the retained value when there
        // is one.
        m_bFinished = false;

        if (m_data != null) {
            // Restore the data.
            loadStoreData();

            // Load the view.
            loadView(m_statusCurrent);
        } else {
            m_paperNumberView.setText(getString(R.string.scaner_data_receiving_preparing));

            m_readLayout.setVisibility(View.GONE);
            m_movelLayout.setVisibility(View.GONE);

            m_getBatteryLayout.setVisibility(View.GONE);

            Intent intent = this.getIntent();

            boolean bBack = false;
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                bBack = bundle.getBoolean(SCAN_BACK_BEFORE, false);
            }

            // The reading view is used in the in-app flow, or when returning with
            // SCAN_BACK_BEFORE. An external app's first launch shows the connect view instead and
            // marks the screen as preparing.
            if (bBack || !m_carrySettingControl.isExternalAppCall()) {
                loadView(VIEW_READING_PRO);
            } else {
                b_scanPrepareing = true;
                loadView(VIEW_CONNECT_SCANNER);
                MyLog.setContext(this);
                MyLog.initLogArray();
            }
        }
    }

    /**
     * Records the ID at once, then posts the layout switch to the main-thread handler, which lets
     * worker threads call this method. It does not wait for the switch; callers that need the new
     * view poll its visibility. An ID outside the five constants only logs.
     */
    private void loadView(final int nViewID) {

        MyLog.addLog(Tag, "loadView Begin : " + nViewID, false);
        m_statusCurrent = nViewID;

        Runnable runnableViewUpdater = new Runnable() {

            @Override
            public void run() {
                try {
                    if (nViewID == VIEW_CONNECT_SCANNER) {
                        m_movelLayout.setVisibility(View.GONE);
                        m_readLayout.setVisibility(View.GONE);
                        m_getBatteryLayout.setVisibility(View.GONE);
                        m_connectLayout.setVisibility(View.VISIBLE);

                        if (m_scannerNameView != null) {
                            // The name shown comes from getConnection(). The status line always
                            // reads as connecting, while the log records getStatus().
                            m_scannerNameView.setText(getConnection());
                            MyLog.addLog(Tag, "VIEW_CONNECT_SCANNER : name is " + getConnection(), false);
                        }

                        if (m_scannerStatusView != null) {
                            m_scannerStatusView.setText(getResources().getString(
                                    R.string.network_status_connecting));
                            MyLog.addLog(Tag, "VIEW_CONNECT_SCANNER : status is "
                                    + getStatus(), false);
                        }

                    } else if (nViewID == VIEW_READING_PRO) {

                        m_connectLayout.setVisibility(View.GONE);
                        m_movelLayout.setVisibility(View.GONE);
                        m_getBatteryLayout.setVisibility(View.GONE);

                        // The title row is made visible only for the reading and battery views;
                        // the other branches leave it as it was.
                        m_titleLayout.setVisibility(View.VISIBLE);

                        m_readLayout.setVisibility(View.VISIBLE);
                    } else if (nViewID == VIEW_MOVING_FILE) {
                        m_connectLayout.setVisibility(View.GONE);
                        m_readLayout.setVisibility(View.GONE);
                        m_getBatteryLayout.setVisibility(View.GONE);
                        m_movelLayout.setVisibility(View.VISIBLE);
                    }
                    else if (nViewID == VIEW_PREPARE_CALLBACK) {
                        m_connectLayout.setVisibility(View.GONE);
                        m_readLayout.setVisibility(View.GONE);
                        m_getBatteryLayout.setVisibility(View.GONE);
                        m_movelLayout.setVisibility(View.VISIBLE);

                        // This branch is the moving layout plus a replaced message. Because of
                        // that replacement, a later VIEW_MOVING_FILE shows this text unless it is
                        // set again.
                        m_moveView.setText(getString(R.string.environment_settings_db_update_progress));

                    } else if (nViewID == VIEW_GET_BATTERY) {
                        m_connectLayout.setVisibility(View.GONE);
                        m_movelLayout.setVisibility(View.GONE);
                        m_readLayout.setVisibility(View.GONE);

                        m_titleLayout.setVisibility(View.VISIBLE);

                        m_getBatteryLayout.setVisibility(View.VISIBLE);
                    }

                    MyLog.addLog(Tag, "loadView Over" + nViewID, false);
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                }
            }
        };

        m_handler.post(runnableViewUpdater);
    }

    /**
     * Two modes. While a PDF save is pending, the first press deletes the partial PDF on a worker
     * thread and then closes the session: external mode sends 305, in-app mode does the battery
     * step and finishes. Otherwise it only sets SSDevCtl.m_bScanCanceled, which the reading side
     * checks.
     */
    private void cancelButonClick() {
        if (m_bSavePDF) {
            if (m_bCancelPressed) {
                MyLog.addLog("debug", "ScannerReadingProActivity : cancel save PDF button was already pressed!", false);
                return;
            }

            MyLog.addLog("debug", "ScannerReadingProActivity : cancel save PDF button was pressed!", false);

            m_bCancelPressed = true;
            m_deletePDFDlg = ProgressDialog.show(ServiceBindActivity.curContext, "", getResources().getString(
                    R.string.environment_settings_db_update_progress), true);

            if (OSUtils.getAPILevel() >= 13) {
                forbitScreenRotate();
            }

            new Thread() {
                public void run() {
                    try {
                        if (m_serviceBinder != null) {
                            // The deletion and the reset of the hopper flag run while holding
                            // FileManager's lock object named after addFile4S2500, the same method
                            // closePDFandAddDB calls to register a finished PDF.
                            synchronized (FileManager.m_syncObj4addFile4S2500) { // begin sync
                                m_serviceBinder.deletePDF(m_strPDFPath);
                                SSDevCtl.m_bHopperEmptyNoErr = false;
                            } // end sync
                        }

                        if (m_deletePDFDlg != null) {
                            m_deletePDFDlg.cancel();
                            m_deletePDFDlg = null;
                        }

                        if (m_carrySettingControl.isExternalAppCall()) {
                            // External mode does not finish here. Message 305 comes back to case
                            // 305, which calls back the launcher with a null list.
                            Message msg = Message.obtain(null, 305);

                            if (m_serviceBinder != null) {
                                m_serviceBinder.sendMsgToClients(msg);
                            } else {
                                MyLog.addLog(Tag, "cancelButonClick : m_serviceBinder == null", false);
                            }
                        } else {
                            if (m_serviceBinder != null) {
                                HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                if (infoTemp != null && ConnectionManager.m_bConnected && infoTemp.getProductName() != null
                                        && infoTemp.getProductName().contains("ix100")) {
                                    loadView(VIEW_GET_BATTERY);

                                    while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                        try {
                                            MyLog.addLog(Tag, "ScannerReadingProActivity: Wait for UI Load", false);
                                            sleep(100);
                                        } catch (InterruptedException e) {
                                            MyLog.addLog(Tag, "ScannerReadingProActivity:InterruptedException" + e, false);
                                            e.printStackTrace();
                                        }
                                    }

                                    MyLog.addLog(Tag, "ScannerReadingProActivity: begin to getBatteryStatus", false);

                                    if (m_serviceBinder.doGetBatteryStatus()) {
                                        MyLog.addLog(Tag, "ScannerReadingProActivity: Activity finish get Battery ok", false);
                                    } else {
                                        MyLog.addLog(Tag, "ScannerReadingProActivity: Activity finish get Battery failed", false);
                                    }

                                }
                            }

                            if (OSUtils.getAPILevel() >= 13) {
                                allowScreenRotate();
                            }
                            finish();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                    }
                }
            }.start();

        } else {
            MyLog.addLog("debug", "ScannerReadingProActivity : cancel read button was pressed!", false);
            SSDevCtl.m_bScanCanceled = true;
        }
    }

    /**
     * Called when scanning starts. In external mode this swaps the connect view for the reading
     * view; the in-app flow is already showing the reading view.
     */
    @Override
    protected void onStartScan() {
        if (m_carrySettingControl.isExternalAppCall()) {
            loadView(VIEW_READING_PRO);
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This value is read back in onCreate when the static flag has been reset.
        outState.putBoolean("init", SplashActivity.m_isInitial);
    }

    /**
     * curContext is set before super.onResume, so code that shows dialogs through it targets this
     * activity. Storage passes only if the connection manager's SD-card flag is set and the state
     * is mounted. On failure, the external flow shows the no-save-directory dialog and the in-app
     * flow finishes.
     */
    protected void onResume() {
        MyLog.addLog("ScannerReadingProActivity", "ScannerReadingProActivity onResume", false);
        curContext = this;
        super.onResume();

        boolean isCheckSuccess = true;
        String sdcardState = Environment.getExternalStorageState();
        if (!ConnectionManager.m_bSDCardExists || !sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            isCheckSuccess = false;
        }

        if (isCheckSuccess) {
            if (m_carrySettingControl.isExternalAppCall()) {
                try {
                    // A one-time handler is installed on MainActivity's static field. It measures
                    // the title bar height 500 ms later and stores it in preferences. It is
                    // created only while the field is null, so later resumes reuse whatever is
                    // already there.
                    if (MainActivity.mTitleHhandler == null) {
                        MainActivity.mTitleHhandler = new Handler() {
                            public void handleMessage(Message msg) {
                                if (msg.what == 1001) {
                                    int screenHeight;
                                    DisplayMetrics localDisplayMetrics = getResources().getDisplayMetrics();

                                    Window localWindow = getWindow();
                                    View rootView = localWindow.findViewById(android.R.id.content);
                                    screenHeight = rootView.getHeight();

                                    // A content height of 0 means the layout has not been measured
                                    // yet, so nothing is stored for this run.
                                    if (screenHeight == 0) {
                                        return;
                                    }

                                    Rect localRect = new Rect();
                                    Window localWindow2 = getWindow();
                                    View localView2 = localWindow2.getDecorView();
                                    localView2.getWindowVisibleDisplayFrame(localRect);
                                    int sbHeight = 0;
                                    sbHeight = localRect.top;

                                    int height = 0;
                                    // The title height is the screen height minus the content
                                    // height minus the top of the visible frame. For example, with
                                    // 1920 screen pixels, 1700 content pixels and a status bar top
                                    // of 63, the stored height is 1920 - 1700 - 63 = 157.
                                    height = localDisplayMetrics.heightPixels - screenHeight - sbHeight;

                                    PreferenceManager.getInstance(getApplication()).getInfo().setTitleHeight(height);
                                } // end 1001
                            } // end handleMessage()
                        }; // end Handler
                        MainActivity.mTitleHhandler.sendEmptyMessageDelayed(1001, 500);
                    }
                } catch (Exception e) {
                    MyLog.addLog(Tag, "ScanreadingActivity : Failed to set title height when external app!!!! " + e, false);
                }
            }
            return;
        }

        MyLog.d("ScannerReadingProActivity", "onResume====>retrun");
        //show dialog for prompt the save directory is not exist
        if (CarrySettingControl.getInstance(curContext).isExternalAppCall()) {
            MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
        } else {
            finish();
        }
    }

    @Override
    protected void onBindComplete() {
        MyLog.addLog(Tag, "ScannerReadingProActivity onBindComplete", false);
        super.onBindComplete();
    }

    /**
     * Runs after the service is bound. It repeats the storage check from onResume. When the intent
     * carries SCAN_BACK_BEFORE, it runs the closing work once, guarded by m_bFinished: a pending
     * PDF save, a hand-off of the file list to the external app, or the in-app battery step
     * followed by finish.
     */
    @Override
    protected void doChildOnBindComplete() {
        boolean isCheckSuccess = true;
        String sdcardState = Environment.getExternalStorageState();
        if (!ConnectionManager.m_bSDCardExists || !sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            isCheckSuccess = false;
        }
        if (isCheckSuccess) {
            Intent intent = this.getIntent();
            Bundle bundle = intent.getExtras();
            boolean bBack = false;

            if (bundle != null) {
                bBack = bundle.getBoolean(SCAN_BACK_BEFORE, false);

                if (bBack) {
                    if (m_bFinished) {
                        Log.e("sss", "dobin already finish");
                        return;
                    }

                    m_bFinished = true;

                    m_bSavePDF = bundle.getBoolean(PDF_SAVE, false);

                    if (m_bSavePDF) {
                        String strProgress = "";
                        strProgress = bundle.getString(SCAN_PAPER_PRO);
                        m_bPDFCreated = bundle.getBoolean(PDF_CREATED);
                        m_bCheck2GBErr = bundle.getBoolean(PDF_CHECK_2GB, true);
                        m_strPDFPath = bundle.getString(PDF_PATH);

                        m_Creator = PDFCreater.getInstance();
                        MyLog.addLog(Tag, "the m_Creator get is " + m_Creator, false);

                        updatePaperNumber(strProgress);

                        if (OSUtils.getAPILevel() >= 13) {
                            forbitScreenRotate();
                        }

                        // This mirrors the save worker in case 304 with one difference. On
                        // external success it calls exitToExternalApp directly instead of sending
                        // 402, because this activity is the one doing the hand-off.
                        m_pdfSaveThread = new Thread() {
                            public void run() {
                                try {
                                    if (savePDF()) {
                                        Log.e("debug", "save PDF OK : finish");
                                        if (!m_bCancelPressed && m_serviceBinder != null) {
                                            MyLog.addLog(Tag,
                                                    "onBindComplete : save PDF ok , cancel button was not pressed",
                                                    false);

                                            if (m_carrySettingControl.isExternalAppCall()) {
                                                ArrayList<String> fileList = new ArrayList<String>();
                                                fileList.add(m_strPDFPath);
                                                exitToExternalApp(fileList);
                                            } else {
                                                if (m_serviceBinder != null) {
                                                    HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                                    if (infoTemp != null && ConnectionManager.m_bConnected
                                                            && infoTemp.getProductName() != null
                                                            && infoTemp.getProductName().contains("ix100")) {
                                                        loadView(VIEW_GET_BATTERY);
                                                        while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                                            try {
                                                                MyLog.addLog(Tag, "onBindComplete: Wait for UI Load", false);
                                                                sleep(100);
                                                            } catch (InterruptedException e) {
                                                                MyLog.addLog(Tag, "onBindComplete: InterruptedException is " + e, false);
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        MyLog.addLog(Tag, "onBindComplete: begin to getBatteryStatus", false);

                                                        if (m_serviceBinder.doGetBatteryStatus()) {
                                                            MyLog.addLog(Tag, "onBindComplete: before of Activity finish get Battery ok", false);
                                                        } else {
                                                            MyLog.addLog(Tag, "onBindComplete: before of Activity finish get Battery failed", false);
                                                        }

                                                    }
                                                }
                                                finish();
                                            }
                                        }
                                    } else {
                                        if (m_serviceBinder != null) {
                                            String statusString = "";

                                            // -18: the PDF exceeds 2GB
                                            if (m_Creator.checkError() == -18) {
                                                statusString = getString(R.string.err_scan_PDF_2GB);
                                            } else {
                                                statusString = getString(R.string.err_scan_PDF_inner);
                                            }
                                            m_serviceBinder.doShowPDFErrorDialog(statusString, m_strPDFPath, m_Creator);
                                        }
                                    }

                                    if (OSUtils.getAPILevel() >= 13) {
                                        allowScreenRotate();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,
                                            false);
                                }
                            }
                        };
                        m_pdfSaveThread.start();
                    } else {
                        // With no PDF pending, the external app receives the scanned file list
                        // from FileManager. When the file type is PDF, the list stays empty and an
                        // empty list is handed over.
                        if (m_carrySettingControl.isExternalAppCall()) {
                            ArrayList<String> fileList = new ArrayList<String>();

                            // 2: PDF file type
                            if (m_scanSnapSettings.getScanFileType() != 2) {
                                MyLog.addLog(Tag, "Back from err activity , not PDF mode", false);
                                fileList = m_fileManager.getScanFileList(m_serviceBinder);
                            }

                            exitToExternalApp(fileList);
                        } else {
                            if (OSUtils.getAPILevel() >= 13) {
                                forbitScreenRotate();
                            }

                            new Thread() {
                                public void run() {
                                    try {
                                        if (m_serviceBinder != null) {
                                            HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                            if (infoTemp != null && ConnectionManager.m_bConnected
                                                    && infoTemp.getProductName() != null
                                                    && infoTemp.getProductName().contains("ix100")) {
                                                loadView(VIEW_GET_BATTERY);

                                                while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                                    try {
                                                        MyLog.addLog(Tag, "onBindComplete: Wait for UI Load", false);
                                                        sleep(100);
                                                    } catch (InterruptedException e) {
                                                        MyLog.addLog(Tag, "onBindComplete: InterruptedException" + e,
                                                                false);
                                                        e.printStackTrace();
                                                    }
                                                }

                                                MyLog.addLog(Tag, "onBindComplete: begin to getBattery", false);

                                                if (m_serviceBinder.doGetBatteryStatus()) {
                                                    MyLog.addLog(Tag, "onBindComplete: before of Activity finish get Battery ok", false);
                                                } else {
                                                    MyLog.addLog(Tag, "onBindComplete: before of Activity finish get Battery failed", false);
                                                }
                                            }
                                        }

                                        if (OSUtils.getAPILevel() >= 13) {
                                            allowScreenRotate();
                                        }

                                        finish();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,
                                                false);
                                    }
                                }
                            }.start();
                        }
                    }
                }
            }
            // While the service reports a continued scan, the view shows the current page count
            // through the progress format string, for example with page 3 from
            // ConnectionManager.m_nCurPageNumber.
            if (m_serviceBinder != null && m_serviceBinder.isContinueScan()) {
                updatePaperNumber(String.format(getString(R.string.scaner_data_receiving_progress),
                        ConnectionManager.m_nCurPageNumber));
            }

        } else {
            MyLog.d("ScannerReadingProActivity", "onBindComplete");
            //show dialog for prompt the save directory is not exist
            if (CarrySettingControl.getInstance(curContext).isExternalAppCall()) {
                MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
            } else {
                finish();
            }
        }
    }

    /**
     * Returns true when no PDF was created, since nothing had to be closed. It always clears
     * m_bSavePDF, so later cancel or back presses take the reading-cancel branch.
     */
    private boolean savePDF() {
        MyLog.addLog("debug", "savePDF : Begin!", false);

        boolean bResult = true;

        Log.e("debug", "savePDF() begin m_serviceBinder is " + m_serviceBinder + "; m_bPDFCreated is " + m_bPDFCreated);

        // PDF close
        if (m_bPDFCreated) {
            if (!closePDFandAddDB()) {
                bResult = false;
                MyLog.addLog("debug", "savePDF : over Err", false);
            }
        }

        m_bSavePDF = false;

        MyLog.addLog("debug", "savePDF : over", false);

        return bResult;
    }

    /**
     * Error codes 0 and 1 count as fine, and -18 still lets the file be closed; any other code
     * fails before close. After close, any code other than 0 or 1 fails when the binder is bound,
     * and counts as success when it is not.
     */
    private boolean closePDFandAddDB() {
        MyLog.addLog("debug", "closePDFandAddDB Begin", false);
        Log.e("debug", "closePDFandAddDB Begin");

        // 0 and 1 are accepted states; -18 (over 2GB) is still closed
        if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
            MyLog.addLog("debug", "closePDFandAddDB Over : Err before close", false);

            Log.e("debug", "closePDFandAddDB pp");

            if (m_Creator.checkError() != -18) {
                return false;
            }
        }

        Log.e("debug", "closePDFandAddDB");
        m_Creator.close();
        if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
            if (m_serviceBinder != null) {
                MyLog.addLog("debug", "closePDFandAddDB Over : Err after close", false);
                return false;
            } else {
                MyLog.addLog("debug", "show save dialog(page err)", false);
            }
        } else {
            // After a cancel the closed file is not registered. The cancel path deletes it under
            // the FileManager lock instead.
            if (m_bCancelPressed) {
                MyLog.addLog("debug", "closePDFandAddDB : detected cancel button was pressed", false);
                return true;
            }

            if (m_serviceBinder != null && !m_carrySettingControl.isExternalAppCall()) {
                // Registration happens only in the in-app flow with a bound service. An external
                // caller receives the path through the launcher callback instead.
                FileManager.getInstance(this).addFile4S2500(m_strPDFPath, m_serviceBinder, 0, null);

                MyLog.addLog("debug", "closePDFandAddDB addFile4S2500", false);

                SharedPreferences mSharedPref = getSharedPreferences("scanner_setting", MODE_PRIVATE);
                // The default is 5, so when the preference is missing the first-file time is also
                // reset to 0. Any stored value other than 5 leaves that time unchanged.
                int backStatus = mSharedPref.getInt("scan_file_pose_back", 5);
                if (backStatus == 5) {
                    MyLog.addLog("debug", "closePDFandAddDB in back normal : set time to 0 begin", false);

                    // This writes through the static curContext, opening the same preference file
                    // name as above, and commits synchronously. The 100 ms sleep follows only this
                    // reset.
                    Context context = ServiceBindActivity.curContext;
                    SharedPreferences mSharedPref1 = context.getSharedPreferences("scanner_setting", MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharedPref1.edit();
                    editor.putLong("add_first_file_in_folder_time", 0);
                    editor.commit();

                    MyLog.addLog("debug", "closePDFandAddDB in back normal : set time to 0 over", false);

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                }
            } else {
                MyLog.addLog("debug", "closePDFandAddDB m_serviceBinder is null , may home key was pressed!", false);
            }
        }

        MyLog.addLog("debug", "closePDFandAddDB Over", false);
        return true;
    }

    private void PDFEnd() {
        if (m_serviceBinder != null && m_bPDFCreated) {
            m_serviceBinder.initPDF();
        }
    }

    /**
     * The back key is always consumed. During a PDF save it behaves like the cancel button, except
     * that the deletion runs directly in this call, so the progress dialog is shown and cancelled
     * before the method returns. Other keys go to the superclass.
     */
    public boolean onKeyDown(final int iKeyCode, final KeyEvent event) {
        if (iKeyCode == KeyEvent.KEYCODE_BACK) {
            MyLog.addLog(Tag, "Back key was pressed!", false);

            if (m_bSavePDF) {
                if (m_bCancelPressed) {
                    MyLog.addLog("debug", "ScannerReadingProActivity : cancel save PDF button was already pressed!",
                            false);
                    return true;
                }

                MyLog.addLog(Tag, "cancel save PDF button was pressed!", false);

                m_bCancelPressed = true;
                m_deletePDFDlg = ProgressDialog.show(ServiceBindActivity.curContext, "", getResources().getString(
                        R.string.environment_settings_db_update_progress), true);

                if (OSUtils.getAPILevel() >= 13) {
                    forbitScreenRotate();
                }

                if (m_serviceBinder != null) {
                    synchronized (FileManager.m_syncObj4addFile4S2500) { // begin sync
                        m_serviceBinder.deletePDF(m_strPDFPath);
                        SSDevCtl.m_bHopperEmptyNoErr = false;
                    } // end sync
                }

                if (m_deletePDFDlg != null) {
                    m_deletePDFDlg.cancel();
                    m_deletePDFDlg = null;
                }

                if (m_carrySettingControl.isExternalAppCall()) {
                    Message msg = Message.obtain(null, 305);

                    if (m_serviceBinder != null) {
                        m_serviceBinder.sendMsgToClients(msg);
                    } else {
                        MyLog.addLog(Tag, "onKeyDown : m_serviceBinder == null", false);
                    }
                } else {
                    new Thread() {
                        public void run() {
                            try {
                                if (m_serviceBinder != null) {
                                    HostInfo infoTemp = m_serviceBinder.getHostInfoToConnect();
                                    if (infoTemp != null && ConnectionManager.m_bConnected
                                            && infoTemp.getProductName() != null
                                            && infoTemp.getProductName().contains("ix100")) {
                                        loadView(VIEW_GET_BATTERY);

                                        while (m_getBatteryLayout.getVisibility() != View.VISIBLE) {
                                            try {
                                                MyLog.addLog(Tag, "onKeyDown: Wait for UI Load ", false);
                                                sleep(100);
                                            } catch (InterruptedException e) {
                                                MyLog.addLog(Tag, "onKeyDown:InterruptedException is " + e, false);
                                                e.printStackTrace();
                                            }
                                        }

                                        MyLog.addLog(Tag, "onKeyDown: begin to getBatteryStatus", false);

                                        if (m_serviceBinder.doGetBatteryStatus()) {
                                            MyLog.addLog(Tag, "onKeyDown: before of Activity finish get Battery ok", false);
                                        } else {
                                            MyLog.addLog(Tag, "onKeyDown:before of Activity finish get Battery failed", false);
                                        }

                                    }
                                }

                                if (OSUtils.getAPILevel() >= 13) {
                                    allowScreenRotate();
                                }

                                finish();
                            } catch (Throwable e) {
                                e.printStackTrace();
                                MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,
                                        false);
                            }
                        } // end run
                    }.start();
                }

            } else {
                // Outside a PDF save, back asks the reader to stop only once the preparing phase
                // is over; during the external connect phase it does nothing except consume the
                // key.
                if (!b_scanPrepareing) {
                    MyLog.addLog(Tag, "cancel read button was pressed!", false);
                    SSDevCtl.m_bScanCanceled = true;
                }
            }

            return true;
        }

        return super.onKeyDown(iKeyCode, event);
    }

    /**
     * The null check covers calls made when onCreate returned early without binding any views.
     */
    private void updatePaperNumber(String progress) {
        if (m_paperNumberView != null) {
            m_paperNumberView.setText(progress);
        }
    }

    /**
     * Modal dialog that cannot be cancelled. Its OK button calls back the launcher on a worker
     * thread, with the list returned by the failed move. It is kept in moveErrDlg so a
     * configuration change can dismiss it and the new instance can show it again.
     */
    private void doShowMoveFileErrDlg(final ArrayList<String> filePathList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(curContext);
        builder.setMessage(getString(R.string.error_msg_move_file_to_external_app));

        builder.setPositiveButton(getResources().getString(R.string.input_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyLog.addLog(Tag, "exitToExternalApp : Move files Err "
                                + String.valueOf(filePathList), false);
                        if (OSUtils.getAPILevel() >= 13) {
                            forbitScreenRotate();
                        }
                        new Thread() {
                            public void run() {
                                try {
                                    if (m_serviceBinder != null) {
                                        m_serviceBinder.setSendingDataToExternalApp(true);
                                    }
                                    ArrayList<String> fileList = filePathList;
                                    loadView(VIEW_PREPARE_CALLBACK);
                                    boolean bResult = m_carrySettingControl.callBackLauncher(fileList,
                                            ScannerReadingProActivity.this);

                                    if (m_serviceBinder != null) {
                                        m_serviceBinder.setSendingDataToExternalApp(false);
                                    }

                                    if (!bResult) {
                                        doShowCallBackErrDlg();
                                    }

                                    if (OSUtils.getAPILevel() >= 13) {
                                        allowScreenRotate();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                                }
                            }
                        }.start();
                        // Runs right after the worker starts, so by the time the callback
                        // finishes, the dialog is already unregistered for retention.
                        moveErrDlg = null;
                    }
                });

        moveErrDlg = builder.create();
        moveErrDlg.setCanceledOnTouchOutside(false);
        moveErrDlg.setCancelable(false);
        moveErrDlg.show();
    }

    /**
     * State handed from the old instance to the new one across a configuration change. It holds
     * the old paper-number and move views so their text can be copied, the PDF flags, and the ID
     * of the dialog that was open.
     */
    private class MyStoreData extends StoreData {
        private TextView m_paperNumberView = null;

        private TextView m_moveView = null;
        private boolean m_bPDFCreated = false;

        private String m_strPDFPath = "";

        private boolean m_bSavePDF = false;

        private boolean m_bCheck2GBErr = true;

        private ArrayList<String> movefileList = null;

        /**
         * Which dialog the new instance should reopen; VIEW_NONE means none.
         */
        private static final int VIEW_NONE = 0;
        private static final int VIEW_MOVE_FILE_ERROR_DIALOG = 1;
        private static final int VIEW_CALL_BACK_ERROR_DIALOG = 2;
        private static final int VIEW_MOUNTED_ERROR_DIALOG = 3;

        private int m_showedDlgID = VIEW_NONE;

        private boolean m_bFinished = false;
    }

    /**
     * Copies the PDF flags, the old text views and m_bFinished, then checks the open dialogs in
     * order: move error, callback error, no save directory. The first one found showing is
     * dismissed and recorded; any later one is neither dismissed nor recorded.
     */
    public MyStoreData onRetainCustomNonConfigurationInstance() {

        MyStoreData data = new MyStoreData();

        // 在此处填充各个 TextView、标志位、AlertDialog 等数据。
        data.managerDlg = m_managerDlg;
        data.m_bPDFCreated = m_bPDFCreated;
        data.m_strPDFPath = m_strPDFPath;

        data.m_bSavePDF = m_bSavePDF;

        data.m_bCheck2GBErr = m_bCheck2GBErr;

        data.m_paperNumberView = m_paperNumberView;

        data.m_moveView = m_moveView;
        data.m_bFinished = m_bFinished;

        // The dialog is dismissed here because it belongs to this instance. The saved list lets
        // the next instance rebuild it with the same files.
        if (moveErrDlg != null && moveErrDlg.isShowing()) {
            data.m_showedDlgID = MyStoreData.VIEW_MOVE_FILE_ERROR_DIALOG;
            moveErrDlg.dismiss();
            moveErrDlg = null;
            data.movefileList = movefileList;
        } else if (MyDialog.getInstance().callBackErrDlgShowing()) {
            data.m_showedDlgID = MyStoreData.VIEW_CALL_BACK_ERROR_DIALOG;
            MyDialog.getInstance().cancelCallBackErrDlg();
        } else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
            data.m_showedDlgID = MyStoreData.VIEW_MOUNTED_ERROR_DIALOG;
            MyDialog.getInstance().cancelNoSaveDirectoryDlg();
        }
        return data;
    }

    /**
     * Retained snapshot taken in onCreate. It is null on a fresh start.
     */
    private MyStoreData m_data = null;

    /**
     * Set once a PDF save or a back-path closing sequence starts. Because it is carried through
     * MyStoreData, a recreated instance does not start that work again.
     */
    private boolean m_bFinished = false;

    private void loadStoreData() {
        m_bPDFCreated = m_data.m_bPDFCreated;
        m_strPDFPath = m_data.m_strPDFPath;

        m_bSavePDF = m_data.m_bSavePDF;

        m_bCheck2GBErr = m_data.m_bCheck2GBErr;

        m_bFinished = m_data.m_bFinished;

        // The text is copied from the old instance's views into the new ones, so the progress and
        // move messages stay the same after rotation.
        m_paperNumberView.setText(m_data.m_paperNumberView.getText());

        m_moveView.setText(m_data.m_moveView.getText());

        // The move-error and no-save-directory dialogs are reopened from a runnable posted to the
        // main-thread handler. The callback error dialog is reopened immediately below, outside
        // that runnable.
        if (m_data.m_showedDlgID != MyStoreData.VIEW_NONE) {
            Runnable runnableViewUpdater = new Runnable() {
                public void run() {
                    try {
                        if (m_data.m_showedDlgID == MyStoreData.VIEW_MOVE_FILE_ERROR_DIALOG) {
                            movefileList = m_data.movefileList;
                            doShowMoveFileErrDlg(movefileList);
                        }
                        if (m_data.m_showedDlgID == MyStoreData.VIEW_MOUNTED_ERROR_DIALOG) {
                            MyDialog.getInstance().showNoSaveDirectoryDialog(ScannerReadingProActivity.this);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
                    }
                }
            };
            m_handler.post(runnableViewUpdater);
        }

        if (m_data.m_showedDlgID == MyStoreData.VIEW_CALL_BACK_ERROR_DIALOG) {
            doShowCallBackErrDlg();
        }
    }

    protected void onStop() {
        MyLog.addLog(Tag, "ScannerReadingProActivity onStop", false);

        if (m_serviceBinder != null) {
            // Sends message 206 to the service's clients each time the activity stops, provided
            // the service is still bound.
            Message msg = Message.obtain(null, 206);
            m_serviceBinder.sendMsgToClients(msg);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MyLog.addLog(Tag, "ScannerReadingProActivity onDestroy", false);

        // After the superclass teardown, any dialogs still referenced are closed and their fields
        // cleared, including the connection manager's static dialog field.
        super.onDestroy();

        if (ConnectionManager.m_bDialog != null) {
            ConnectionManager.m_bDialog.dismiss();
            ConnectionManager.m_bDialog = null;
        }

        if (m_deletePDFDlg != null) {
            m_deletePDFDlg.cancel();
            m_deletePDFDlg = null;
        }

        if (moveErrDlg != null) {
            moveErrDlg.cancel();
            moveErrDlg = null;
        }
    }

}
