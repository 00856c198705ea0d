package com.belnonex.pfu.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanerActivityExtendsServiceBindAct;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;

/**
 * A Service that owns the connection dialogs. Most fields are static, so activities and this
 * service share the same dialog references. A field set to null means nothing of that kind is
 * showing.
 */
public class ConnectionManager extends Service
{
    public static ProgressDialog m_pDialog = null;
    
    private ProgressDialog m_cancelWaitDlg = null;

    /**
     * While non-null, doShowWaitDlg shows nothing. Clearing it also resets
     * SSDevCtl.m_bWaitToEndJob.
     */
    private static AlertDialog m_scanErrorMsgDialog = null;

    public static AlertDialog.Builder m_bDiaBuilder;

    public static AlertDialog m_ScannerDisConnectAlert;

    /**
     * Shared by the retry alert and the disconnect alert. A non-null value means one of them is
     * being built or is on screen, and both methods skip their work while it is set. Every path
     * that closes such an alert must reset it to null, or no later alert can appear.
     */
    public static AlertDialog.Builder m_builder;

    public static AlertDialog m_bDialog;
    
    public static AlertDialog m_serviceDlg = null;
    
    private String m_strPdfPath;

    private ProgressDialog autoMoveProgressDialog;

    /**
     * Callback run when StopConnectionAsync has finished. doShowNoSaveDirectoryDlg assigns it just
     * before starting the stop.
     */
    public interface StopConnectionListener
    {
        public void OnStopConnectionCompleted();
    };
    
    public StopConnectionListener m_stopConnectionListener = null;
    
    public enum enmConnectionStatus
    {
        CON_STATUS_IDLE,
        CON_STATUS_CONNECTING,
        CON_STATUS_CONNECTED,
        CON_STATUS_CONNECTFAILED,
        CON_STATUS_SHUTDOWN,
        CON_STATUS_CONNECTCANCELED
    };

    /**
     * Closes soft keyboards and dialogs owned by the activities, so an alert raised by this
     * service is not hidden behind them. ServiceBindActivity.curContext is used without a null
     * check whenever one of the text fields is set.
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
        // Closing this dialog clears both it and m_bDiaBuilder. m_bDialog below is dismissed, but
        // its reference is kept.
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
                // The keyboard for the file-name dialog is hidden only while the input method is
                // active.
                boolean isSoftInputShown = imm.isActive();
                if (isSoftInputShown) {
                    imm.hideSoftInputFromWindow(ScanerActivityExtendsServiceBindAct.editText.getWindowToken(), 0);
                }
            }
            ScanerActivityExtendsServiceBindAct.m_fileNameEntryDialog.dismiss();
            ScanerActivityExtendsServiceBindAct.m_fileNameEntryDialog = null;
        }
        // These wakeups run only while MainActivity is the current context. Threads blocked on the
        // preview and file-manager lock objects are released, so they do not keep waiting for a
        // dialog that was just dismissed. notifyAll requires holding the object's monitor, hence
        // the synchronized blocks.
        if(ServiceBindActivity.curContext != null 
                && (ServiceBindActivity.curContext).getClass().equals(MainActivity.class))
        {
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

        // Closing the scan error dialog also clears SSDevCtl.m_bWaitToEndJob. The two must be
        // reset together.
        if (m_scanErrorMsgDialog != null) {
            m_scanErrorMsgDialog.dismiss();
            SSDevCtl.m_bWaitToEndJob = false;
            m_scanErrorMsgDialog = null;
        }

        // cancel() rather than dismiss(), so any cancel listener on the wait dialog also runs.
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
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable mDoAlertThread = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Only one alert from this class at a time. If a disconnect or retry alert is
                    // still open, this request is dropped, not queued.
                    if (m_builder == null && ServiceBindActivity.curContext != null)
                    {
                        try {
                            if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) MainActivity.mProgressDialog.dismiss();
                        }catch(Exception e) {
                            e.printStackTrace();
                        }

                        PreferenceManager prefManager = PreferenceManager.getInstance(ConnectionManager.this.getApplicationContext());
                        final PreferenceInfo prefInfo = prefManager.getInfo();
                        
                        // The flags are stored before the dialog is built. The retry buttons pass
                        // the captured parameters to startDeviceFinding directly.
                        m_bAutoConnect = bAutoConnect;
                        m_bIPSpecify = bIPSpecify;

                        hideTopWindow();
                        m_builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
                        
                        // The preference picks the dialog variant. The retry button sets it to
                        // true and the cancel button to false. After a cancel, the next failed
                        // search takes the else branch below.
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
                                            // The status is set to SHUTDOWN before a new search
                                            // starts. The retry counter is cleared on every path
                                            // that closes this dialog.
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
                            // When no dialog is wanted, state is reset here and the scan button is
                            // switched to its no-scanner look. The method returns without showing
                            // anything, although hideTopWindow has already run and a builder was
                            // created.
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
        // The alert is built later on the handler's thread. When this method logs its end, the
        // dialog may not exist yet.
        alertHandler.post(mDoAlertThread);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }
    
    private AlertDialog m_retrySearchDlg;;

    /**
     * Handler() binds to the Looper of the thread that builds this object. A Service is created on
     * the main thread, so every runnable posted here runs on the UI thread, where dialogs must be
     * created and shown. Runnables posted to one handler run in posting order.
     */
    private Handler alertHandler = new Handler();
    
    /**
     * Dismisses the disconnect alert, the scan error dialog and the auto-move progress dialog.
     */
    protected void doDismissAlertDlg()
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        if (m_ScannerDisConnectAlert != null)
        {
            m_ScannerDisConnectAlert.dismiss();
            m_ScannerDisConnectAlert = null;
            // Clearing m_builder together with the alert lets the next retry or disconnect alert
            // be built.
            m_builder = null;
        }
        
        if(m_scanPaperProgressHandler != null){
            // Pending scan-paper alerts are removed before any error dialog is closed, so none of
            // them can reappear afterwards.
            m_scanPaperProgressHandler.removeCallbacks(doScanPaperAlertRunnable);

        }
        
        if (m_scanErrorMsgDialog != null) {
            m_scanErrorMsgDialog.dismiss();
            // The PDF at m_strPdfPath is deleted and clients get message 305 only when the
            // scanning progress screen is current. On other screens, dismissing the error dialog
            // just closes it.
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
                        // A null argument means reconnect to the host the list currently marks as
                        // its target. The mark is cleared right after, so the list no longer holds
                        // a connect target while the alert is open.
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
                                        // Message 108 carries the host to reconnect to. It is
                                        // delivered 100 ms later through performMsgLater, after
                                        // the host list has been cleared.
                                        m_hostList.clear();
                                        Message msg = Message.obtain(null, 108);
                                        msg.obj = m_hostToReConnect;
                                        MyLog.addLog("Service", "ConnectionManager===>performMsgLater(msg, 100);", false);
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
                        // create() and show() are split so the reference is stored.
                        // doDismissAlertDlg can then close this alert from outside.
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
     * Reset to 0 whenever the retry dialog is closed or skipped.
     */
    private int m_cntRetryFindTargetHostInfo;

    private boolean m_bAutoConnect = false;

    private boolean m_bIPSpecify = false;

    /**
     * Host that the disconnect alert offers to reconnect to. It is taken from the argument or from
     * the host list when the alert is built.
     */
    private HostInfo m_hostToReConnect = null;

    private HostListArray m_hostList;

    /**
     * Created on the service's thread like alertHandler. doDismissAlertDlg removes
     * doScanPaperAlertRunnable from it.
     */
    Handler m_scanPaperProgressHandler = new Handler();
    
    Runnable doScanPaperAlertRunnable= null;

    /**
     * Posted, so m_pDialog is dismissed and cleared on the UI thread, in order with the other
     * posted dialog work.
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

    protected void doShowWaitDlg(final Context context) {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable showProgressRunable = new Runnable() {
            public void run() {
                try {
                    // The check runs when the runnable executes, not when doShowWaitDlg is called.
                    // No wait dialog appears while a scan error dialog is open or while
                    // SSDevCtl.m_bHopperEmptyNoErr is set.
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
                        // Clearing the field lets a later doShowWaitDlg create a fresh dialog.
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
        // Posted to the same handler as doShowWaitDlg. A dismiss requested after a show therefore
        // runs after that show, even if the show has not run yet.
        alertHandler.post(dimissProgressRunable);
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    }

    
    private AlertDialog m_saveNoDirectoryDlg = null;
    
    public void doShowNoSaveDirectoryDlg()
    {
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        Runnable showProgressRunable = new Runnable()
        {
            public void run()
            {
                try
                {
                    // The dialog is built only while the field is null. Nothing here clears it
                    // after the OK button, so a second request does not show it again.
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
                                        SharedPreferences sp = getSharedPreferences("environment_setting",
                                                MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        // commit() writes synchronously. The flag therefore
                                        // reaches storage before killProcess below ends the
                                        // process. A deferred write could be lost.
                                        editor.putBoolean("do_bind", true);
                                        editor.commit();
                                        // Order matters: stop thumbnail creation, finish the
                                        // activities, then kill the process. Nothing after
                                        // killProcess runs.
                                        FileManager.stopCreateThumb();
                                        ActivityTask.getInstance().exit();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }};
                                // The wait indicator stays up while the connection stops. The
                                // process ends in OnStopConnectionCompleted, not here.
                                WaitProgressManager.getInstance().setShouldShowFlag(true);
                                WaitProgressManager.getInstance().show(ServiceBindActivity.curContext);
                                StopConnectionAsync();
                            }
                        }).create();
                        // Neither the back key nor an outside touch can close it. OK is the only
                        // way out, and it ends the application.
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
}
