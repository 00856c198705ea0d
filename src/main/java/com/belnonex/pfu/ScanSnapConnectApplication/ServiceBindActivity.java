/*
 * Base activity that binds each screen to the ConnectionManager service and relays the service's
 * Messenger messages to hooks that subclasses override. onStart registers a receiver for the cloud
 * broadcasts and uses bNeedRegister to decide whether to bind. The ServiceConnection then
 * registers a reply Messenger and runs onBindComplete, which may wait for the waiting progress to
 * clear before it handles received files and starts a connection. ConnectionHandler turns incoming
 * message codes into service calls or activity launches, and most codes then reach
 * onMessageHandle. onStop saves service dialogs after a rotation, cancels pending waits,
 * unregisters the receiver and unbinds, so binding lasts from onStart to onStop. Static fields
 * such as curContext and fragmentManager are shared by every subclass instance.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.net.ProgressActivity;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 和Service绑定，继承该类的Activity自动与服务绑定.
 * 主要对ServiceConnection进行了封装
 */
@SuppressLint("NewApi")
public class ServiceBindActivity extends BaseActivity 
{
    public static boolean m_toggle_check_change;
    
    /**
     * Static, so one value is shared by all subclass instances. The dialogs, preference lookups
     * and class checks below use it as the current screen instead of this instance.
     */
    public static Context curContext;
    
    protected static boolean m_bBacktobefore;
    
    /**
     * Local service object taken from the binder. It is null until onServiceConnected and null
     * again after unbind or disconnect, so each use below checks it first.
     */
    protected ConnectionManager m_serviceBinder = null;
    /**
     * Sends requests into the service. It is set together with m_serviceBinder in
     * onServiceConnected and cleared together with it.
     */
    protected Messenger m_serviceMessenger = null;  //用来连接Service
    /**
     * Created in onCreate around a ConnectionHandler and sent as replyTo, so the service's replies
     * are handled on this activity's main thread.
     */
    protected Messenger m_messenger = null;         //用来接受Service 消息
    
    /**
     * Filled in onStart from PreferenceManager. bNeedRegister and bNeedUnRegister read its host
     * type, so they depend on onStart having run.
     */
    protected PreferenceInfo m_prefInfo;
    /**
     * Polling timer used by onBindComplete while the waiting progress should be shown. It is
     * non-null only while such a wait is pending, and that check stops a second timer from
     * starting.
     */
    private Timer m_waitTimer = null;
    /**
     * Created with the activity, so it posts to the main thread. The timer thread uses it to run
     * doOnBindComplete there.
     */
    private Handler m_waitHandler = new Handler();
    
    private static final String Tag = "ServiceBindActivity";
    
    /**
     * Same value as Configuration.SCREENLAYOUT_SIZE_XLARGE. allowScreenRotate compares the masked
     * screenLayout against it.
     */
    public static final int SCREENLAYOUT_SIZE_XLARGE = 0x00000004;
    /**
     * Main-thread handler. It posts the callback error dialog and is passed to RefreshFile for the
     * refresh callbacks.
     */
    private Handler m_callBackHandler = new Handler();
    
    /**
     * Static and replaced in every onStart that gets past the storage check, so it holds the
     * FragmentManager of the subclass started most recently.
     */
    public static FragmentManager fragmentManager = null;
    
    /**
     * Reset to false in onStart and set to true when a scan-papers message starts a scan. It goes
     * back to false when that scan cannot be started.
     */
    protected boolean m_bIsScaning = false;
    
	private AlertDialog m_callBackErrDlg;
	private static final String NO_CONNECTION = "-";
	public static boolean m_bNotchDevice = false;
	public static Rect m_rectNotch = new Rect();
	public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 100;
	public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 101;
	
	/**
	 * Actions handled by CloudServiceBroadcast. onStart adds all seven to the filter.
	 */
	public static final String BROADCAST_UPLOADING_UPDATE_UI = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui";
	public static final String BROADCAST_DOWNLOADING_CANCEL = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel";
	public static final String BROADCAST_DOWNLOADING_SUCC = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.succ";
	public static final String BROADCAST_DOWNLOADING_ERR = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err";
	public static final String BROADCAST_STORE_NOT_AVALIABLE = "com.belnonex.pfu.ScanSnapConnectApplication.store.notavialiable";
	public static final String BROADCAST_RELOGIN = "com.belnonex.pfu.ScanSnapConnectApplication.token.notavialiable";
	public static final String BROADCAST_PREVIEW_DOWNLOADING_UPDATE_UI = "com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui";
	/**
	 * Registered in onStart and unregistered in onStop, so it receives broadcasts only while the
	 * activity is started.
	 */
	private CloudServiceBroadcast m_receiver;
	/**
	 * Static, but rebuilt in every onStart.
	 */
	private static IntentFilter m_filter;
	private CloudAPIManager apiMng = null;
	protected boolean m_bConfigurationChange = false;
	/**
	 * Display size captured in onCreate. isScreenRotated compares the current size against it.
	 */
	private DisplayMetrics m_currentMetrics;
	private ProgressDialog m_pDialog = null;
	private CloudException cloudException = null;

	/**
	 * Request code used when CloudServiceBroadcast starts the authentication activity for a
	 * result.
	 */
	private int requestCode = 2;
	
	//Avoid use of nullable state when retainIntanse;
	public class StoreData
	{
		public ConnectionManager.ManagerDlg managerDlg;
	}
	
	/**
     *  
     *  This method indicate store can't be used.
     */
	public void showStoreNotAvailiableDialog()
    {
    	// The OK button navigates only on a preview screen. Any other screen is sent to
    	// MainActivity right after the dialog is shown, without waiting for the button.
    	String msg = getResources().getString(R.string.msg_sync_local_disk_lower);
        AlertDialog.Builder dialog = new AlertDialog.Builder(ServiceBindActivity.this)
                .setTitle(getResources().getString(R.string.txt_scanner_setting_title_ScanSnap))
                .setMessage(msg)
                .setNegativeButton(getResources().getString(R.string.input_button_ok),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	// Matches any subclass whose class name contains "preview", ignoring case.
                    	if (ServiceBindActivity.this.getClass().getName().toLowerCase().contains("preview"))
                    	{
                    		Intent intent = new Intent();
                            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                            // MainActivity in the task instead of stacking a new MainActivity on
                            // top.
                            intent.setClass(PreviewActivity.curContext, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);                    		
                    	}
                    }
                    
                });
        
        dialog.create().show();
        
        // Non-preview screens do not wait for OK: the MainActivity launch follows show() at once.
        if (!getClass().getName().toLowerCase().contains("preview"))
        {
        	Intent intent = new Intent();
            intent.setClass(PreviewActivity.curContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
	
	/**
     * 
     * This method use for user re-auth
     */
	protected void cloudAuthComplete() {
		// Default re-authentication handling only refreshes the screen through the no-argument
		// updateUI hook.
		this.updateUI();
	}

    /**
     * Update UI.
     * 
     */
    protected void updateUI()
    {
        // The default versions only log. Subclasses override the variant that matches the
        // broadcast or refresh that reaches them.
        Log.e("ServiceBindActivity", " -------> Current activity is " + this);
    }

    
    protected void updateUI(ArrayList<BaseFileInfo> files)
    {
        Log.e("ServiceBindActivity", " -------> Current activity is " + this);
    }
    
    protected void updateUI(Intent data)
    {
        Log.e("ServiceBindActivity", " -------> Current activity is " + this);
    }
    
    /**
     * Handle message
     * 
     * @param msg
     * @return
     */
    protected boolean onMessageHandle(Message msg)
    {
        // Returning false lets ConnectionHandler pass unhandled codes on to Handler.handleMessage.
        // Subclasses return true for the codes they consume.
        return false;
    }
    
    /**
     * A sub Activity can override this method to handle something after binding completed
     */
    protected void doChildOnBindComplete(){};
    
    /**
     * A sub Activity can override this method to handle something after unbind completed
     */
    protected void onUnbindComplete() {}

    /**
     * A sub Activity can override this method to handle something when scanning starts
     */
    protected void onStartScan() {}
    
    /**
     * Whether bound to the connection manager service.
     */
    protected boolean mIsBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	MyLog.d(Tag, "onCreate" + this);
    	super.onCreate(savedInstanceState);
    	// If the app has not been through SplashActivity initialisation, the screen finishes at
    	// once, and m_messenger and m_currentMetrics stay unset for that instance.
    	if (!SplashActivity.m_isInitial)
    	{
    		finish();
    		MyLog.d(Tag, "SplashActivity.m_isInitial");
    		return;
    	}
    	// Non-null only when the activity is recreated after a configuration change with retained
    	// StoreData. doOnBindComplete restores the saved dialog later.
    	StoreData data = (StoreData) getLastCustomNonConfigurationInstance();
    	if (data != null)
    	{
    		m_managerDlg = data.managerDlg;
    	}
    	m_currentMetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(m_currentMetrics);
    	// The handler is created on the main thread, so service replies sent to m_messenger are
    	// handled there.
    	m_messenger = new Messenger(new ConnectionHandler());
    	m_bConfigurationChange = false;
    }

    /**
     * Bind to the connection manager service
     */
    protected void doBindService()
    {
    	MyLog.d(Tag, "doBindService" + curContext);
    	// The do_bind flag in environment_setting defaults to true. When it is false, no bind is
    	// attempted, and the scan-papers message also stops early on the network settings screen.
    	SharedPreferences sp = getSharedPreferences("environment_setting", Activity.MODE_PRIVATE);
    	boolean bDobind = sp.getBoolean("do_bind", true);
    	if(!bDobind)
    	{
    		MyLog.d(Tag, "doBindService bDobind=false return!");
    		return;
    	}
        // mIsBound is set as soon as the bind is requested, before the connection arrives. A
        // cleared m_serviceBinder, for example after onServiceDisconnected, lets an activity that
        // is already marked bound request the bind again.
        if (!mIsBound || m_serviceBinder == null)
        {
        	MyLog.d(Tag, "doBindService=>bindService : " + curContext);
            Intent intent = new Intent(this, ConnectionManager.class);
            // From API 21 the intent is also limited to the package of ConnectionManager's class.
            if (OSUtils.getAPILevel() >= 21)
            {
            	String pkg = ConnectionManager.class.getPackage().getName();
            	intent.setPackage(pkg);
            }
            // startService runs only while curContext is null. Once curContext is set, the service
            // is only bound, and BIND_AUTO_CREATE creates it if needed.
            if(curContext == null)
            	startService(intent);
            // Recorded before bindService is called. onDestroy removes the entry again.
            ActivityTask.getInstance().addBindingActivity(this);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        } 
    }
    
    /**
     * Unbind from the connection manager service.
     */
    private void doUnbindService()
    {
    	MyLog.d(Tag, "doUnbindService");
        // Does nothing unless a bind was requested, so a call from onStop after onBackPressed has
        // already unbound has no effect.
        if (mIsBound)
        {
            // If we have received the service, and hence registered with it, then now is the time to
            // unregister.
            if (m_serviceMessenger != null)
            {
                try {
                    // Code 102, logged as MSG_UNREGISTER_CLIENT, carries the same replyTo and obj
                    // as the registration message 101 sent in onServiceConnected.
                    Message msg = Message.obtain(null, 102);
                    msg.replyTo = m_messenger;
                    msg.obj = this;
                    
                    MyLog.d(Tag, "doUnbindService=>ConnectionManager.MSG_UNREGISTER_CLIENT : " + curContext);
                    m_serviceMessenger.send(msg);
                } 
                catch (RemoteException e)
                {
                    //There is nothing special we need to do if the service has crashed.
                    Log.e("Service","Failed to unregister the progress activity from the service.", e);
                    
                    MyLog.e("Service","Failed to unregister the progress activity from the service", e);
                    e.printStackTrace();
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            // The references are cleared after unbindService so no later call reaches the released
            // service. onUnbindComplete runs last, when the activity is fully detached.
            m_serviceBinder = null;
            m_serviceMessenger = null;
            mIsBound = false;
            onUnbindComplete();
        }
    }
    
    /**
     * 用来连接Service的ServiceConnection 对象
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast to ConnectionManager.MyBinder relies on the service returning its own local
            // binder in this process. The same binder also supplies the Messenger endpoint.
            m_serviceBinder = ((ConnectionManager.MyBinder)service).getService();
            m_serviceMessenger = new Messenger(((ConnectionManager.MyBinder)service).getMessengerBinder());
            
            try {
            	// On the first connection while SettingWizardActivity.m_bAutoConnect is false, the
            	// flag is set to true and specifyHost is called with empty host values on a
            	// background thread. The method then returns, so no client registration is sent
            	// and onBindComplete is skipped for that bind.
            	if(!SettingWizardActivity.m_bAutoConnect)
            	{
            		SettingWizardActivity.m_bAutoConnect = true;
                	// specifyHost runs off the main thread. Any Throwable is logged and not
                	// rethrown.
                	new Thread() {
                        public void run()  {
                            try{                                
                            	m_serviceBinder.specifyHost("", "", 0, false, false);
                            }
                            catch (Throwable e)
                            {
                            	e.printStackTrace();
                				MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,false);
                            }
                        }
                    }.start();
                	return;
            	}
            	MyLog.addLog(Tag, "Begin to send msg to register client : " + curContext,false);
                
                // Register this client with the service
                Message msg = Message.obtain(null, 101);
                // Registration message 101: replyTo routes the service's replies to
                // ConnectionHandler, and obj gives the service this activity.
                msg.replyTo = m_messenger;
                msg.obj = ServiceBindActivity.this;
                m_serviceMessenger.send(msg);
            }
            catch (RemoteException e)
            {
                MyLog.e("Service","Failed to send msg from the service", e);
            }
            // Reached after a successful send or after a RemoteException, so the post-bind work
            // runs even when registration failed.
            onBindComplete();
        }
        
        public void onServiceDisconnected(ComponentName className)
        {
        	// Only the references are cleared and mIsBound stays true. The next doBindService call
        	// therefore binds again, because m_serviceBinder is null.
        	MyLog.addLog(Tag, "onServiceDisconnected" + this ,false);
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            m_serviceBinder = null;
            m_serviceMessenger = null;
        }
    };
    
    /**
     * Post-bind method
     */
    protected void onBindComplete()
    {
    	MyLog.d(Tag, "onBindComplete" + this);
    	MyLog.addLog(Tag, "onBindComplete" + this, false);
    	// Reading and error screens stop here when no storage is available, that is when the SD
    	// flag is false or external storage is not mounted. An external-app caller also gets the
    	// no-save-directory dialog.
    	if ((((this instanceof ScannerReadingProActivity) || (this instanceof ScanErrActivity))
    			&& (!ConnectionManager.m_bSDCardExists || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))))
    	{
    		MyLog.d(Tag, "onBindComplete====>retrun");
    		if (CarrySettingControl.getInstance(curContext).isExternalAppCall())
				MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
    		return;
    	}
    	
    	// While the waiting progress should be shown, the post-bind work is put off: the
    	// orientation is locked and a timer polls until the flag clears.
    	if (WaitProgressManager.getInstance().getShouldShowFlag())
    	{
	        // Wait until the waiting progress is no longer shown
	        if (null == m_waitTimer) {
	            if (OSUtils.getAPILevel() >= 13) {
	                forbitScreenRotate();
	            }
	
	            m_waitTimer = new Timer();
	            TimerTask task = new TimerTask() {
	                public void run() {
	                    try {
	                        // The check runs on the Timer thread. The timer is cancelled there,
	                        // and the work is posted to m_waitHandler so doOnBindComplete and the
	                        // orientation reset run on the main thread.
	                        if (!WaitProgressManager.getInstance().getShouldShowFlag()) {
	                            m_waitTimer.cancel();
	                            m_waitTimer = null;
	                            m_waitHandler.post(new Runnable() {
	                                public void run() {
	                                    doOnBindComplete();
	                                    if (OSUtils.getAPILevel() >= 13) {
	                                        allowScreenRotate();
	                                    }
	                                }
	                            });
	                        }
	                    }
	                    catch (Throwable e)
	                    {
	                    	e.printStackTrace();
	        				MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,false);
	                    }
	    				
	                }
	            };
	            // The first check runs at once, then every 500 ms. If the activity stops first,
	            // onStop cancels the timer and drops any work already posted.
	            m_waitTimer.schedule(task, 0, 500);
	        }
    	}
    	else
    		doOnBindComplete();
    }

    /**
     * Post-bind method
     */
    private void doOnBindComplete()
    {
        // The back-mode handling for received files runs only when no saved dialog is waiting to
        // be restored, and it always runs on ChromeOS.
        if(m_managerDlg == null || OSUtils.IsChromeOS())
        {
            SharedPreferences sp = getSharedPreferences("scanner_setting", Activity.MODE_PRIVATE);
            // scan_file_pose_back defaults to 5, the normal mode. The log lines name 7 as move and
            // 6 as delete. For example, a stored 7 with add_first_file_in_folder_time 1200 on
            // MainActivity shows the move dialog and starts moving from 1200.
            int setting_far = sp.getInt("scan_file_pose_back", 5);

            if (setting_far != 5)
            {
                Long time = sp.getLong("add_first_file_in_folder_time", 0L);

                if (setting_far == 7)       //Move
                {
                    MyLog.addLog(Tag, "Back Mode: Move" + this,false);
                    // Moving is skipped on the error and reading screens, and when no first-file
                    // time was stored (time is 0).
                    if (!(this instanceof ScanErrActivity) && !(this instanceof ScannerReadingProActivity) && time > 0)
                    {
                        MyLog.addLog(Tag, "Home back : Move, start to move file received" + this,false);
                        if (m_serviceBinder != null)
                        {
                            m_serviceBinder.doShowMoveDlg();
                            FileManager manager = FileManager.getInstance(this);
                            // bAutoMoveFile is set before the move starts. The hopper-empty flag
                            // is cleared so the scan-over dialog further down is not shown as
                            // well.
                            manager.bAutoMoveFile = true;
                            m_serviceBinder.startMoveFileAfterReceive(time);
                            SSDevCtl.m_bHopperEmptyNoErr = false;
                        }
                        else
                        {
                            MyLog.addLog(Tag, "Home back : m_serviceBinder is null!!!",false);
                        }
                    }
                }
                else if (setting_far == 6)  //Delete
                {
                    
                    MyLog.addLog(Tag, "Back Mode: Delete" + this,false);
                    FileManager manager = FileManager.getInstance(curContext);
                    // The delete branch is skipped entirely on ScanErrActivity, which is the
                    // screen this branch may open.
                    if (!(this instanceof ScanErrActivity))
                    {
                        // Pending received files open ScanErrActivity with error type 5, the list
                        // from getItemFromScanList(false) and the disconnected message. The
                        // service is also marked as unable to read.
                        if (manager.m_receiveFileList != null && manager.m_receiveFileList.size() > 0)
                        {
                            //start err activity
                            MyLog.addLog(Tag, "Home back : Delete, start open err activity" + this,false);
                            if (m_serviceBinder != null)
                            {
                                String msg = m_serviceBinder.getString(R.string.err_msg_scansnap_disconnected);
                                ArrayList<String> list = manager.getItemFromScanList(false);
                                m_serviceBinder.setCanNotReadStatus(true);

                                Intent intent = new Intent(curContext, ScanErrActivity.class);
                                Bundle msgData = new Bundle();
                                msgData.putString("file_name", getString(R.string.scanner_last_read_page));
                                msgData.putStringArrayList("filePathList",list);
                                msgData.putInt("scan_error_type", 5);
                                msgData.putString("scan_error_msg", msg);
                                intent.putExtras(msgData);
                                // These flags keep the error screen out of recents and launch it
                                // without the user-leave callback or an animation.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                                
                            }
                            else
                            {
                                MyLog.addLog(Tag, "Home back : m_serviceBinder is null!!!",false);
                            }
                        }
                        else
                        {
                            //start delete
                            MyLog.addLog(Tag, "Home back : Delete, start to delete file received" ,false);
                            // With a stored time, a reading screen is finished and both settings
                            // are reset to 0 and 5, so the mode runs only once. Any other screen
                            // shows the move dialog and asks the service to delete files from that
                            // time.
                            if (time > 0)
                            {
                                if (curContext instanceof ScannerReadingProActivity)
                                {
                                    (((ScannerReadingProActivity)curContext)).finish();
                                    
                                    // commit() writes synchronously, so the reset is stored before
                                    // any later read of scanner_setting.
                                    SharedPreferences.Editor editor = curContext.getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
                                    editor.putLong("add_first_file_in_folder_time", 0L);
                                    editor.putInt("scan_file_pose_back", 5);
                                    editor.commit();
                                }
                                else 
                                {
                                    if (m_serviceBinder != null)
                                    {
                                        m_serviceBinder.doShowMoveDlg();
                                        FileManager fm = FileManager.getInstance(this);
                                        fm.bAutoMoveFile = true;
                                        m_serviceBinder.startDeleteFileAfterBack(time);
                                    }
                                    else
                                    {
                                        MyLog.addLog(Tag, "Home back : m_serviceBinder is null!!!",false);
                                    }
                                }
                            }
                            else
                            {
                                // Without a stored time nothing is deleted. The reading screen is
                                // still finished with the same reset, and a firmware update screen
                                // is finished unless the update is in progress.
                                if (curContext instanceof ScannerReadingProActivity) 
                                {
                                    ((ScannerReadingProActivity)curContext).finish();
                                    
                                    SharedPreferences.Editor editor = curContext.getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
                                    editor.putLong("add_first_file_in_folder_time", 0L);
                                    editor.putInt("scan_file_pose_back", 5);
                                    editor.commit();
                                }
                            
                                if (curContext instanceof FirmUpdateActivity)
                                {
                                    if (m_serviceBinder != null)
                                    {
                                        if (m_serviceBinder.getFirmUpdateStatus() != ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING)
                                        {
                                            ((FirmUpdateActivity)curContext).finish();
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Cleared after any delete-mode handling on non-error screens, so the
                        // scan-over dialog below does not follow.
                        SSDevCtl.m_bHopperEmptyNoErr = false;
                    }
                }
            }
            else
            {
                MyLog.addLog(Tag, "Back Mode: Normal show activity" + this ,false);
            }
        }
        
        // If the last scan ended on an empty hopper without error, the service shows the normal
        // scan-end dialog and is asked to cancel it with 3000 as the delay argument. The flag is
        // cleared first so this happens only once.
        if (SSDevCtl.m_bHopperEmptyNoErr && m_serviceBinder != null)
        {
            SSDevCtl.m_bHopperEmptyNoErr = false;
            
            m_serviceBinder.doShowScanOverDlg(getString(R.string.scan_end_normal));
            m_serviceBinder.cancelScanDlg(3000);
        }
        
        CarrySettingControl settingControl = CarrySettingControl.getInstance(curContext);
        // Starting a connection and restoring a dialog both need the Messenger. Without it, only
        // doChildOnBindComplete runs.
        if (null != m_serviceMessenger)
        {
            if(!settingControl.isExternalAppCall())
            {
	            // Defaults used when no preference info is available: auto connect on, wizard
	            // match off.
	            boolean bMatchSetting = false;
	            boolean bAutoConnect = true;
	            PreferenceManager pm = PreferenceManager.getInstance(this);
	            
	            if(null != pm)
	            {
	                PreferenceInfo prefInfo = pm.getInfo();
	                if(null != prefInfo)
	                {
	                    bAutoConnect = prefInfo.getAutoConnect();
	                    bMatchSetting = prefInfo.getAutoConnectFromWizard();

	                }
	                   
	            }
	            // ConnectionListActivity restarts the connection through the binder, even when
	            // auto connect is off. The two wizard screens send nothing. Any other screen sends
	            // code 103, logged as MSG_START_CONNECT.
	            if(bMatchSetting || bAutoConnect || curContext.getClass().equals(ConnectionListActivity.class))
	            {
	                if (curContext.getClass().equals(ConnectionListActivity.class))
	                {
	                	try {
	                		if(m_serviceBinder != null)
	                			m_serviceBinder.reStartConnect();
	                		else
	                			MyLog.addLog(Tag, "m_serviceBinder is null!!!",false);
						} catch (Exception e) {
							MyLog.addLog(Tag, "ConnectionListActivity catch exception " + e,false);
						}
	                    
	                }
	                else if(!(curContext.getClass().equals(SettingWizardActivity.class)) &&
	                        !(curContext.getClass().equals(MapleSettingWizardActivity.class)))
	                {
	                    Message msg = Message.obtain(null, 103);
	                    
	                    MyLog.d(Tag, "onBindComplete=>ConnectionManager.MSG_START_CONNECT");
	                    
	                    try
	                    {
	                        m_serviceMessenger.send(msg);
	                    }
	                    catch (RemoteException e)
	                    {
	                        MyLog.e("Service","Failed to send msg from the service", e);
	                        e.printStackTrace();
	                    }
	                    
	                }
	            }
            }
            else
            {
            	// An external-app caller sends code 405 with curContext instead of going through
            	// the auto-connect logic.
            	try {
            		Message smsg = Message.obtain();
            		smsg.what = 405;
            		smsg.obj = curContext;
            		m_serviceMessenger.send(smsg);
            	} 
                catch (RemoteException e){
                	MyLog.e("Service","External app called , Failed to send msg from the service", e);
                    e.printStackTrace();
                }
            }
            
            // The dialog saved by onStop, or retained across recreation, is handed back to the
            // service and then dropped, so it is restored only once.
            m_serviceBinder.restoreDlg(m_managerDlg);
            m_managerDlg = null;
        }
        // Runs last for subclasses, whether or not the Messenger was available.
        doChildOnBindComplete();
    }
    
    /**
     * Dialog state to restore after rebinding. It is set from StoreData in onCreate or from the
     * service in onStop, and it is used and cleared in doOnBindComplete.
     */
    protected ConnectionManager.ManagerDlg m_managerDlg;
    
    /**
     * A Handler for communicating with the service.
     */
    private class ConnectionHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Each case does its own work first, and most then call onMessageHandle so subclasses
            // can react. 306, 417 and 412 do not call it, and 309 and 403 may leave early without
            // calling it.
            switch (msg.what)
            {
                case 204:
                    // Pending copies of 204 are removed, so a burst of them is handled as one.
                    removeMessages(204);
                    onMessageHandle(msg);
                    break;
                case 209:
                    // Code 209, logged as MSG_DISCONNECT, resets the host with empty values on a
                    // background thread rather than on the handler's thread.
                    if (m_serviceBinder != null)
                    {
						new Thread() {
							public void run() {
								try {
									m_serviceBinder.specifyHost("","", 0, false, false);
							  	}
								catch (Throwable e)
								{
									e.printStackTrace();
									MyLog.addLog(Tag,
											"An error occurred during the execution of the thread ： " + e, false);
								}
							}
						}.start();
                    }
                    else
                    {
                        MyLog.addLog(Tag, "MSG_DISCONNECT m_serviceBinder is null!!!",false);
                    }
                    
                    onMessageHandle(msg);
                    break;
                case 300:
                    // Code 300 unbinds this activity before the subclass sees the message.
                    doUnbindService();
                    onMessageHandle(msg);
                    break;
                
                case 401:
                    // Code 401, logged as MSG_RECONNECT, asks the service to reconnect the scan.
                    if (m_serviceBinder != null)
                    {
                        m_serviceBinder.ReConnectScan();
                    }
                    else
                    {
                        MyLog.addLog(Tag, "MSG_RECONNECT m_serviceBinder is null!!!",false);
                    }
                    onMessageHandle(msg);
                    break;
                    
                case 403:
                    //NotifyEndScan
                    if(!CarrySettingControl.getInstance(curContext).isExternalAppCall())
                    {
                        if (FileManager.m_bMoveSucDlgShow)
                        {
                            MyLog.addLog(Tag, "Receive move over msg, move over dlg already showed",false);
                            break;
                        }
                        else
                        {
                            FileManager.m_bMoveSucDlgShow = true;
                            MyLog.addLog(Tag, "Receive move over msg, begin to show move over dlg",false);
                        }
                        String msg1;

                        FileManager iFileManager = FileManager.getInstance(ServiceBindActivity.curContext);
                        // A failure flag left by the automatic move picks the error text and is
                        // then reset, so the next move starts without it.
                        if(iFileManager.failedDuringAutoMove)
                        {
                            msg1 = getString(R.string.error_during_moving);

                            iFileManager.failedDuringAutoMove = false;
                        }
                        else {
                            msg1 = getString(R.string.scan_end_move);
                        }
                        
                        m_serviceBinder.doShowScanOverDlg(msg1);
                        m_serviceBinder.cancelScanDlg(3000);
                    }

                    onMessageHandle(msg);
                    
                    break;
                    
                case 309:

                    MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS", false);


                    // Code 309, logged as MSG_SCAN_PAPERS, is dropped while a waiting progress is
                    // shown or should be shown. The return skips onMessageHandle.
                    if (WaitProgressManager.getInstance().getShouldShowFlag() || WaitProgressManager.getInstance().getWaitProgressFlag())
                    {
                        MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS already show waiting.", false);
                        return;
                    }
                    
                    m_bIsScaning = true;
                    
                    onStartScan();
                    // On MainActivity the scan is only flagged and announced to the subclass.
                    // startScan runs only for other screens.
                    if (curContext.getClass().equals(MainActivity.class))
                    {
                        MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS ==>MainActivity.class", false);
                    }
                    else
                    {
                        // On NetworkSettingActivity the do_bind setting is checked under the
                        // activity's lock. When binding is disabled, the scan flag is reset and
                        // the message is dropped; otherwise onStartScan is called again.
                        if (ServiceBindActivity.this instanceof NetworkSettingActivity) 
                        {
                            synchronized (ServiceBindActivity.this)
                            {
                                SharedPreferences sp = getSharedPreferences("environment_setting", Activity.MODE_PRIVATE);
                                boolean bDobind = sp.getBoolean("do_bind", true);
                                if(!bDobind)
                                {
                                	MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS in release 111", false);
                                	m_bIsScaning = false;
                                	return;
                                }
                                else
                                {
                                	MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS in release 222", false);
                                	onStartScan();
                                }
                            }
                             
                        }
                        
                        // When the binder is gone, the scan flag is set back to false so the
                        // screen does not stay in scanning state.
                        if(m_serviceBinder != null)
                            m_serviceBinder.startScan();
                        else
                        {
                        	m_bIsScaning = false;
                            Log.w("debug","Begin to process Scan Paper trigger m_serviceBinder is null!!!");
                            MyLog.addLog(Tag, "ConnectionManager.MSG_SCAN_PAPERS m_serviceBinder is null!!!", false);
                        }
                    }

                    onMessageHandle(msg);
                    break;
                    
                case 308:
                    MyLog.addLog(Tag, "ConnectionManager.MSG_REALSE_OWN", false);


                    // Code 308, logged as MSG_REALSE_OWN, resets the host like 209 does, but with
                    // the last argument true and on this handler's thread.
                    if (m_serviceBinder != null)
                    {
                        m_serviceBinder.specifyHost("","", 0, false, true);
                    }
                    else
                    {

                        MyLog.addLog(Tag, "MSG_REALSE_OWN m_serviceBinder is null!!!", false);
                    }
                    onMessageHandle(msg);
                    break;
                case 306:
                	MyLog.addLog(Tag, "Receive show err activity msg, begin to show err activity" + curContext, false);
                	
                	// Code 306 opens ScanErrActivity unless it is already the current screen. The
                	// Bundle in obj supplies the error type, message, file list and file name.
                	if (curContext instanceof ScanErrActivity)
                	{
                		MyLog.addLog(Tag, "Receive show err activity msg,err activity already showed!" + curContext, false);
                		break;
                	} 
                	
                	Intent intent = new Intent(curContext, ScanErrActivity.class);
                	
                	Bundle msgData = (Bundle)msg.obj;
                	if (msgData != null)
                	{
                		int scanErrorType = msgData.getInt("scan_error_type");
                		// Error type 5 also marks the service as unable to read, the same as the
                		// delete branch in doOnBindComplete.
                		if (scanErrorType == 5)
                		{
                			if (m_serviceBinder != null)
                			{
                				m_serviceBinder.setCanNotReadStatus(true);
                			}
                		}
                		String errerMsg = msgData.getString("scan_error_msg");
                		ArrayList<String> filePathList = msgData.getStringArrayList("filePathList");
                		String fileName = msgData.getString("file_name");
                		intent.putExtra("scan_error_type", scanErrorType);
						intent.putExtra("file_name", fileName);
						intent.putExtra("scan_error_msg", errerMsg);
						intent.putStringArrayListExtra("filePathList", filePathList);
                	}
                	// Normally the service launches the screen with the same flags as
                	// doOnBindComplete uses. For an external-app caller, this activity starts it
                	// directly.
                	if (!CarrySettingControl.getInstance(curContext).isExternalAppCall())
                    {
	                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
	                	        | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                    if (m_serviceBinder != null)
							m_serviceBinder.doActivity(intent);
                    }
					else
					{
						startActivity(intent);
					}
                	break;
                case 417:
                	MyLog.addLog(Tag, "Receive show firm update msg, begin to show firm update activity" + curContext, false);
                	
                	// Code 417: if the firmware update screen is already current, code 418 with
                	// arg1 = 1 is sent through sendMsgToClients instead of launching again.
                	// Otherwise nothing happens while an update is marked as in progress.
                	if (curContext instanceof FirmUpdateActivity)
                	{
                		MyLog.addLog(Tag, "Receive show err activity msg,err activity already showed!" + m_serviceBinder, false);
                		if (m_serviceBinder != null)
                		{
                			Message errMsg = Message.obtain(null, 418);
                			errMsg.arg1 = 1;
                			m_serviceBinder.sendMsgToClients(errMsg);
                			
                		}
                		break;
                	}
                	else
                	{
                		if (m_serviceBinder != null)
                			if (m_serviceBinder.getIsFirmUpdating())
                				break;
                	}
                	Intent firmIntent = new Intent(curContext, FirmUpdateActivity.class);
                	if (!CarrySettingControl.getInstance(curContext).isExternalAppCall())
                    {
	                	firmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
	                	        | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	                    if (m_serviceBinder != null)
							m_serviceBinder.doActivity(firmIntent);
                    }
					else
					{
						startActivity(firmIntent);
					}
                	
                	// The update is marked as in progress after the launch, so a repeated 417 does
                	// not open a second screen.
                	if (m_serviceBinder != null)
                		m_serviceBinder.setIsFirmUpdating(true);
                	break;
                    
                case 413:
                {
                	HostInfo hostInfo = (HostInfo)msg.obj;
                	
                	// Code 413 shows the battery warning dialog except on the reading and error
                	// screens. Code 409 shows the battery toast on any screen.
                	if(!((curContext instanceof ScannerReadingProActivity) 
                			|| (curContext instanceof ScanErrActivity)))
                	{
                		doShowBatteryWarningDlg(hostInfo);
                	}
                	onMessageHandle(msg);
                	break;
                }
                case 409:
                {
                	HostInfo hostInfo = (HostInfo)msg.obj;
                	
                	doShowBatteryWaningToast(hostInfo);
                	
                	onMessageHandle(msg);
                	break;
                }
                case 412:
                	// Codes 412 and 414 ask the service to disconnect, with argument 2 and 3,
                	// unless a waiting progress should be shown. 412 skips onMessageHandle, while
                	// 414 calls it first.
                	MyLog.addLog(Tag, "Receive msg ConnectionManager.MSG_IX100_CHECK_TEMPERATURE_ALERT " + WaitProgressManager.getInstance().getShouldShowFlag(), false);
                	if (m_serviceBinder != null && !WaitProgressManager.getInstance().getShouldShowFlag())
                	{
                		m_serviceBinder.doDisConnectScannner(2);
                	}
                	break;
                case 414:
                	onMessageHandle(msg);
                	if (m_serviceBinder != null && !WaitProgressManager.getInstance().getShouldShowFlag())
                	{
                		m_serviceBinder.doDisConnectScannner(3);
                	}
                	break;                	
                default:
                    // Other codes go to subclasses first. Codes they do not handle fall back to
                    // Handler.handleMessage.
                    if (!onMessageHandle(msg))
                    {
                        super.handleMessage(msg);
                    }
                    break;
            }
        }
    }
    
    protected void onStart() 
    {
    	MyLog.d(Tag, "onStart" + this);
    	// The filter is rebuilt and a new receiver created on each start, to pair with the
    	// unregister in onStop.
    	m_filter = new IntentFilter();
		m_filter.addAction(BROADCAST_UPLOADING_UPDATE_UI);
		m_filter.addAction(BROADCAST_DOWNLOADING_CANCEL);
		m_filter.addAction(BROADCAST_DOWNLOADING_SUCC);
		m_filter.addAction(BROADCAST_DOWNLOADING_ERR);
		m_filter.addAction(BROADCAST_STORE_NOT_AVALIABLE);
		m_filter.addAction(BROADCAST_RELOGIN);
		m_filter.addAction(BROADCAST_PREVIEW_DOWNLOADING_UPDATE_UI);
		m_receiver = new CloudServiceBroadcast();
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if(Build.VERSION.SDK_INT >= 33){
			this.registerReceiver(m_receiver, m_filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			this.registerReceiver(m_receiver, m_filter);
		}
        
        // super.onStart runs after registration, and the scan flag is reset for the new start.
        super.onStart();
        m_bIsScaning = false;
		// Without mounted storage, the main, reading and error screens return here with the
		// receiver registered but without binding, which keeps onStop's unregister valid.
		if(((this instanceof MainActivity) ||
				(this instanceof ScannerReadingProActivity) || (this instanceof ScanErrActivity))
				&& (!ConnectionManager.m_bSDCardExists || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
		{
			MyLog.d(Tag, "MainActivity===>SD unmount");
			CarrySettingControl settingControl = CarrySettingControl.getInstance(curContext);
	    	if(settingControl.isExternalAppCall())
				MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
			return;
		}
		fragmentManager = getFragmentManager();
		
        // Any screen other than MainActivity turns the battery icon flag on.
        if(!(this instanceof MainActivity))
        	MainActivity.m_bShowBatteryIcon = true;
		
        m_prefInfo = PreferenceManager.getInstance(this).getInfo();
        // Progress and data-migration screens bind only while connected. All other screens bind
        // when bNeedRegister allows it.
        if((this instanceof ProgressActivity|| this instanceof DataMigrationActivity) && !ConnectionManager.m_bConnected)
        {
        	
        }
        else
        {
        	if(bNeedRegister())
        		doBindService();
        }
		
		// Called after the bind decision, so waiting flags set by bNeedRegister take effect here.
		WaitProgressManager.getInstance().show(this);
		// The screen stays on while auto update is enabled or a connection exists. Otherwise the
		// flag is cleared, since it may be left over from an earlier start.
		if (m_prefInfo.getAutoUpdate())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			if (ConnectionManager.m_bConnected)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
    }
    
    /**
     * Judge is need register or HostInfo to talk
     * @return
     */
    protected boolean bNeedRegister()
    {
    	boolean bContinue = true;
    	int iHosType = m_prefInfo.getHostType();
    	// Host types 1 and 2 on editing, environment, move or readme screens, or on a preview in
    	// edit view, skip binding. For example, host type 2 on EditActivity while connected sets
    	// both waiting flags, so onStart shows the waiting progress, and returns false.
    	if((iHosType == 2 || iHosType == 1)
    			&& ((this instanceof PreviewActivity && PreviewActivity.m_isEditView)  
    					|| this instanceof EditActivity
    					|| this instanceof EnvironmentActivity
						|| this instanceof MoveFileActivityExtendsActicity
    					|| this instanceof ReadmeActivity)
    			)
    	{
    		// Both flags are set only when connected and not already waiting.
    		if(ConnectionManager.m_bConnected && !WaitProgressManager.getInstance().getWaitProgressFlag())
        	{
	        	WaitProgressManager.getInstance().setWaitProgressFlag(true);
				WaitProgressManager.getInstance().setShouldShowFlag(true);
        	}
    		bContinue = false;
    	}
    	return bContinue;    	
    }
    
    /**
     * Judge is need unregister
     * @return
     */
    protected boolean bNeedUnRegister()
    {
    	boolean bContinue = false;
    	int iHosType = m_prefInfo.getHostType();
    	// Host type 48, or an empty or missing IP address in the shared PreferenceInfo, allows the
    	// connection to be released.
    	boolean bReleaseOwn = iHosType == 48;
    	PreferenceInfo prefInfo = PreferenceInfo.getInstance();
    	String IpAddr = null;
    	if(prefInfo != null)
    	{
    		IpAddr = prefInfo.getIPAddress();
    		if (IpAddr == null || IpAddr.equals(""))
    			bReleaseOwn = true;
    	}
    		
    	
    	// Covers the same screens as bNeedRegister. The service is kept while its status is
    	// connecting or connected. For example, host type 48 on ReadmeActivity with status idle
    	// returns true, so onBackPressed unbinds.
    	if(bReleaseOwn
    			&& ((this instanceof PreviewActivity && PreviewActivity.m_isEditView) 
    					|| this instanceof EditActivity
    					|| this instanceof EnvironmentActivity
						|| this instanceof MoveFileActivityExtendsActicity
    					|| this instanceof ReadmeActivity)
    	)
    	{
    		bContinue = true;
    		// Without a binder the result stays true.
    		if(m_serviceBinder != null)
    		{
    			ConnectionManager.enmConnectionStatus enCurrentService = m_serviceBinder.getConStatus();

    	        //状态不为正在连接和已经连接的时候， 可以回收资源.
    	        if(enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0
    	                || enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
    	        {
    	        	bContinue = false;
    	        }
    		}
    	}
    	return bContinue;
    }
    
    @Override
    public void onBackPressed()
    {
    	// Unbinds before the activity is finished. The later unbind in onStop then does nothing,
    	// because mIsBound is already false.
    	if(bNeedUnRegister())
    		doUnbindService();
    	super.onBackPressed();
    }
    
    @Override
    protected void onStop() 
    {
    	MyLog.d(Tag, "onStop" + this);
    	// From API 13, if the size changed since onCreate or the device runs ChromeOS, the
    	// service's current dialog is saved in m_managerDlg and all service dialogs are cancelled,
    	// to be restored after the next bind.
    	if (OSUtils.getAPILevel() >= 13 && (this.isScreenRotated() || OSUtils.IsChromeOS()))
    	{
    		if (m_serviceBinder != null)
        	{
        		m_managerDlg = m_serviceBinder.getShowDlg();    		
            	m_serviceBinder.cancelAllServiceDlg();
            	
        	}
    	}
    	
    	// A pending wait for the waiting progress is dropped; the next bind in onStart starts it
    	// again.
    	Timer waitTimer = m_waitTimer;
    	// Cancelling an unfinished wait also releases the orientation lock that onBindComplete
    	// set.
    	if (waitTimer != null)
    	{
    		waitTimer.cancel();
    		m_waitTimer = null;
    		if (OSUtils.getAPILevel() >= 13) {
    			allowScreenRotate();
    		}
    	}
    	// Drops a doOnBindComplete the timer already posted but that has not run yet.
    	m_waitHandler.removeCallbacksAndMessages(null);
    	
    	// The receiver is unregistered and the service unbound before super.onStop, pairing with
    	// the registration and bind done in onStart.
    	unregisterReceiver(m_receiver);
    	doUnbindService();
    	super.onStop();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @SuppressWarnings("deprecation")
    protected void forbitScreenRotate()
    {
        Display display = getWindowManager().getDefaultDisplay();
        // Locks the current orientation, working it out from the rotation and the current size.
        // For example, ROTATION_180 with 1080 x 1920 gives reverse portrait, and ROTATION_90 with
        // 1920 x 1080 gives landscape.
        int rot = display.getRotation();
        int width = display.getWidth();
        int height = display.getHeight();
        int orientation = 0;
        if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180)
        {
            if (width > height)
            {
                if (rot == Surface.ROTATION_0)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation = OSUtils.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            else
            {
                if (rot == Surface.ROTATION_0)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation = OSUtils.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }
        else
        {
            if (width > height)
            {
                if (rot == Surface.ROTATION_90)
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation = OSUtils.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            else
            {
                // With rotation 90 or 270 and a taller-than-wide size, 90 maps to reverse portrait
                // and 270 maps to portrait.
                if (rot == Surface.ROTATION_90)
                    orientation = OSUtils.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                else
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        // setRequestedOrientation can throw IllegalStateException. It is logged and the
        // orientation is left unchanged.
        try {
            setRequestedOrientation(orientation);
        }
        catch (IllegalStateException e) {
            MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
        }
    }

    protected void allowScreenRotate()
    {
        // ChromeOS, xlarge screens and previews get free rotation back. Every other screen is
        // locked to portrait instead.
        if(OSUtils.IsChromeOS() || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        		== SCREENLAYOUT_SIZE_XLARGE || this instanceof PreviewActivity)
        {
	        try {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	        }
	        catch (IllegalStateException e) {
	            MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
	        }
        }
        else
        {
        	try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }
    }
    
    public boolean isScreenRotated()
    {
        DisplayMetrics current = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(current);

        // Any width or height difference counts. For example, 1080 x 1920 captured in onCreate and
        // 1920 x 1080 now returns true.
        if (current.widthPixels != m_currentMetrics.widthPixels || current.heightPixels != m_currentMetrics.heightPixels)
        {
        	MyLog.addLog(Tag, "isScreenRotated , Check rotate" , false);
            return true;
        }
        MyLog.addLog(Tag, "isScreenRotated , Check Not rotate" , false);
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
		// Any touch dismisses the scan-end dialog and clears the move-dialog flag, so the next 403
		// message can show it again. The event is always consumed.
		if(ConnectionManager.m_scanEndDialog!=null){
			ConnectionManager.m_scanEndDialog.cancel();
			ConnectionManager.m_scanEndDialog = null;
			FileManager.m_bMoveSucDlgShow = false;
		}
    	return true;
    }
    
    /***
     * To show call back err dlg
     */
    public void doShowCallBackErrDlg()
	{
    	Runnable task = new Runnable() {
			
			public void run() 
			{
				try {
					MyDialog.getInstance().showCallBackErrDlg(curContext);
				}
				catch (Throwable e)
			    {
			    	e.printStackTrace();
					MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e,false);
			    }
			}
		};
		// Posting to the main-thread handler lets this method be called from background threads.
		m_callBackHandler.post(task);
	}
    
    /**
     * Get connection status
     * @return
     */
    protected String getStatus()
    {    	
        // Returns "-" when unbound, when there is no host or after an exception, unless a device
        // search is running.
        String currentStatus = "-";
        
        if(m_serviceBinder != null)
        {
        	try {
        		HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect(); 
                if (hostInfo != null)
                {
        			ConnectionManager.enmConnectionStatus enCurrentService = m_serviceBinder.getConStatus();
        			
        			// Idle or shutdown with a target IP reads as searching during auto connect and
        			// as connecting otherwise. Without an IP the "-" default stays.
        			if (((enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_IDLE) == 0)) 
                            || (enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0))
                    {
                        String connecting = m_serviceBinder.getHostInfoToConnect().getIPAddress();
                        if (null != connecting && !connecting.equals(""))
                        {
                        	if(ConnectionManager.m_bIsAutoConnect)
                        		currentStatus = getResources().getString(R.string.network_status_searching);
                        	else
                        		currentStatus = getResources().getString(R.string.network_status_connecting);
                        }
                    }
                    else if (enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0)
                    {
                        
                        currentStatus = getResources().getString(R.string.network_status_connecting);
                    }
                    else if (enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
                    {
                        int type = hostInfo.getHostType();
                        // For a connected host, type 48 uses the scanner texts and other types the
                        // network texts. For example, type 48 while receiving a file gives
                        // scanner_status_read.
                        if (ConnectionManager.m_isReceivingFile)
                        {
                            if (type == 48)
                            {
                                currentStatus = getResources().getString(R.string.scanner_status_read);//"Reading...";
                            }
                            else
                            {
                                currentStatus = getResources().getString(R.string.network_status_recvfile);
                            }
                        }
                        else
                        {
                            if (type == 48)
                            {
                                currentStatus = getResources().getString(R.string.scanner_status_connected);//"Connected";
                            }
                            else
                            {
                                currentStatus = getResources().getString(R.string.network_status_connected);
                            }
                        }
                    }
                    else if (enCurrentService.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0)
                    {
                        currentStatus = getResources().getString(R.string.network_status_failed);
                    }
                    else
                    {
                        // Any other status gives an empty string.
                        currentStatus = "";
                    }
                    return currentStatus;
                }
			} catch (Throwable e) {
				MyLog.e("Service","Failed to getStatus", e);
				e.printStackTrace();
			}
        }
        if(ConnectionManager.m_bFindDevice)
			return getResources().getString(R.string.network_status_searching);
        
        return "-";
    }
    
    /**
     * Get device name
     * @return
     */
    protected String getConnection()
    {
        String ipAddress = null;
        // Uses the host name first, then the IP address. If the service supplies neither, the
        // fallback texts at the end are used.
        if(m_serviceBinder != null)
        {
        	try {
        		if(m_serviceBinder.getHostInfoToConnect() != null)
        		{
        			ipAddress = m_serviceBinder.getHostInfoToConnect().getIPAddress();
                    String connection = m_serviceBinder.getHostInfoToConnect().getHostName();
                    if (null != connection && !connection.equals(""))
                    {
                        return connection;
                    }
                    else if(null != ipAddress && !ipAddress.equals(""))
                    {
                        return ipAddress;
                    }
        		}
			} catch (Throwable e) {
				MyLog.e("Service","Failed to getConnection", e);
				e.printStackTrace();
			}
        }
        else
        {
        	// Without a binder, an external-app caller can still show a name. It uses the scanner
        	// name from CarrySettingControl when set, sorted by IP format, or else the saved
        	// preferences for host type 48.
        	CarrySettingControl settingControl = CarrySettingControl.getInstance(this);
        	if(settingControl.isExternalAppCall())
        	{
	        	String name = null;
	        	String deviceName = null;
	        	String deviceNameIP = settingControl.getScannerName();
				if (null != deviceNameIP && !deviceNameIP.equals(""))
				{
					boolean bCheckIP = CarrySettingControl.checkIPFormat(deviceNameIP);
					if(bCheckIP)
						name = deviceNameIP;
					else
						deviceName = deviceNameIP;
				}
				else
				{
		        	boolean bAutoConnect = true;
		            PreferenceManager pm = PreferenceManager.getInstance(this);
	            	PreferenceInfo inf = pm.getInfo();
	            	if(inf != null)
	                    bAutoConnect = inf.getAutoConnect();
					// The saved host is used when auto connect is on or the screen is not
					// MainActivity.
					if(bAutoConnect || !(this instanceof MainActivity))
					{
						if(48 == pm.getInfo().getHostType())
						{
			                name = pm.getInfo().getIPAddress();
			                deviceName = pm.getInfo().getHostName();
						}
					}
				}
				// An IP-format name takes priority over a device name.
				if (name != null)
					return name;
				if (deviceName != null)
					return deviceName;
        	}
        }
        
        // The fallback text depends on whether a device search is running.
        if(ConnectionManager.m_bFindDevice)
        	return getResources().getString(R.string.network_status_no_connect);
        else
        	return getResources().getString(R.string.txt_no_connection);
    }
    
    /**
     * Get Machine type
     * @return
     */
    protected String getConnectionType()
    {
    	
        String connectionType = getResources().getString(R.string.network_type_no_connection);
        
        if(m_serviceBinder != null)
        {
        	
        	try {
        		if(m_serviceBinder.getHostInfoToConnect() != null)
        		{
        			int hostType = m_serviceBinder.getHostInfoToConnect().getHostType();
                    // Type 48 reads as scanner, 1 and 2 as computer, and any other type or no
                    // binder as no connection.
                    if(hostType == 48)
                    {
                        connectionType = getResources().getString(R.string.network_type_scanner);
                    }
                    else if( hostType == 2
                            || hostType == 1)
                    {
                        connectionType = getResources().getString(R.string.network_type_computer);
                    }
                    else
                    {
                    	connectionType = getResources().getString(R.string.network_type_no_connection);
                    }
        		}
			} catch (Throwable e) {
				MyLog.e("Service","Failed to getConnection", e);
				e.printStackTrace();
			}
        	
        }
        return connectionType;
    }
    
    protected HostInfo getHostInfo()
    {
    	// Null when unbound or when the service has no host to connect to.
    	HostInfo hostInfo = null;
    	if(m_serviceBinder != null)
    	{
    		hostInfo = m_serviceBinder.getHostInfoToConnect(); 
    	}
    	
    	return hostInfo;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	MyLog.addLog(Tag,  "onResume : " + this, false);
    }
    
    protected void doRefreshFiles(boolean isRefresh, String lastRefreshFolderPath)
	{

    	// Only the completion callback does anything. It leaves search mode, sorts the list,
    	// refreshes through updateUI, releases the orientation lock and clears the cloud
    	// folder-change check.
    	RefreshFileListener listener = new RefreshFileListener() {
			@Override
			public void OnUpdateFileInfoFailed(CloudException e)
			{
				
			}
			@Override
			public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> filelist) 
			{

				
			}
			@Override
			public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean isRefresh)
			{
				if (MainActivity.m_bSearchMode)
				{
					MainActivity.m_bSearchMode = false;
				}
				FileManager.sortFileList();
				
				updateUI(files);
				allowScreenRotate();
				CloudAPIManager.getInstance(curContext).setNeedChkFolderChange(false);
			}
			
		};
		RefreshFile task =  new RefreshFile(this, m_callBackHandler, isRefresh, lastRefreshFolderPath, listener, FileManager.getPreFolder());
		// The orientation is locked before the asynchronous refresh starts and released in
		// OnRefreshCompleted.
		forbitScreenRotate();
		task.StartRefreshAsync();
		
    }
    
    public void doShowBatteryWarningDlg(HostInfo hostinfo)
	{
		// Both battery warnings need the binder and do nothing while unbound.
		if(m_serviceBinder != null)
			m_serviceBinder.doShowBatteryWarningDlg(this, hostinfo);
	}
    
    public void doShowBatteryWaningToast(HostInfo hostinfo)
	{
		if(m_serviceBinder != null)
			m_serviceBinder.doShowBatteryWarningToast(hostinfo);
	}
    
    @Override
    protected void onDestroy()
    {    	
    	// Pairs with addBindingActivity in doBindService.
    	ActivityTask.getInstance().deleteBindingActivity(this);
    	MyLog.addLog(Tag,  "onDestroy : " + this, false);

        super.onDestroy();
    }
    
    protected void cloudCreateRootSuccess(String rootId)
    {

    }

    protected void sendStartOrStopSearchMSG(int iWhat)
    {
        MyLog.addLog(Tag, "sendStartOrStopSearchMSG() begin", false);
        try
        {
            MyLog.addLog(Tag, "sendStartOrStopSearchMSG() try", false);
            // iWhat is passed on unchanged. Without a Messenger the request is only logged.
            if(m_serviceMessenger != null) {
                Message msg = Message.obtain(null, iWhat);
                m_serviceMessenger.send(msg);
            }
            else {
                MyLog.addLog(Tag, "sendStartOrStopSearchMSG() m_serviceMessenger = null", false);
            }
        }
        catch (RemoteException e)
        {
            MyLog.addLog(Tag, "sendStartOrStopSearchMSG() exception", false);
            e.printStackTrace();
        }
        MyLog.addLog(Tag, "sendStartOrStopSearchMSG() end", false);
    }
    /**
	 * 
	 * Broadcast for communication with cloud Store.
	 * 
	 */
	public class CloudServiceBroadcast extends BroadcastReceiver 
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// Intents without an action are ignored.
			if (action == null)
				return;
			// Upload updates and the store-not-available case use the no-argument updateUI.
			// Download results and preview downloads pass the intent along.
			if (action.equals(BROADCAST_UPLOADING_UPDATE_UI)) 
			{
				updateUI();
			} 
			else if (action.equals(BROADCAST_DOWNLOADING_CANCEL)) 
			{
				updateUI(intent);
			} 
			else if (action.equals(BROADCAST_DOWNLOADING_SUCC)) 
			{
				updateUI(intent);
			} 
			else if (action.equals(BROADCAST_DOWNLOADING_ERR)) 
			{
				updateUI(intent);
			}
			else if(action.equals(BROADCAST_STORE_NOT_AVALIABLE))
            {   
                updateUI();
                showStoreNotAvailiableDialog();
            }
			else if(action.equals(BROADCAST_RELOGIN))
            {   
                String msg = "";
                // The message stays empty unless a cloud type is set.
                if(CloudPreferenceInfo.getInstance().getCloudType() != null)
                	msg = getResources().getString(R.string.msg_sync_token_failed);
                AlertDialog.Builder modifyAlertDialog = new AlertDialog.Builder(ServiceBindActivity.this)
                .setMessage(msg)
                .setPositiveButton(getResources().getString(R.string.input_button_ok),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // On OK with a network available, the stored token is cleared and, for
                        // OAuth login, the authentication activity is started with requestCode.
                        // Without a network nothing happens.
                        if (CloudAPIManager.isNetworkAvailable(ServiceBindActivity.this))
                        {
                        	CloudPreferenceInfo.getInstance().setCloudToken("");
    						CloudAPIManager apiManager = CloudAPIManager.getInstance(curContext);
    						if (apiManager.UseAuthentication())// use oauth login
    						{
    							
    							Intent intent = apiManager.AuthenticationActivity();
    			    			if(intent != null)
    			    	        {
    			    				startActivityForResult(intent, requestCode);
    			    	        }
    						}
    						
                        }
                    }
                })
               .setNegativeButton(getResources().getString(R.string.input_button_cancel),
                   new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   	
                	   	// Cancel puts a copy of the backup file list in mTempFileList, clears the
                	   	// backup and shows that list.
                	   	FileManager.mTempFileList = (ArrayList<BaseFileInfo>)FileManager.mBackFileList.clone();
                       	FileManager.mBackFileList = null;
                       	updateUI(FileManager.mTempFileList);
                   }
               });
                
               modifyAlertDialog.create().show();
            }
			else if(action.equals(BROADCAST_PREVIEW_DOWNLOADING_UPDATE_UI))
			{
				updateUI(intent);
			}
		}
	}
}
