package com.belnonex.pfu.net;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivityExtendsActicity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ReadmeActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager extends Service {
	// Handler used to deliver delayed messages.
	public static DelayHandler m_delayHander = null;
	// Keep track of this setting the status of the mutex object
	private Object m_settingStatusobj = new Object();
	public StopConnectionListener m_stopConnectionListener = null;
	private String m_strDlgMsg = null;
	private boolean saveDialogShowing = false;
	private int m_nProcessType;
	private int m_nUserAction = 0;
	private boolean m_bIsFirmUpdating = false;
	private ProgressDialog autoMoveProgressDialog;
	private ProgressDialog m_saveDialog;
	private Thread autoBackMoveFileThread;
	private Thread autoBackDeleteFileThread;
	private HostListArray m_hostList;
	private int m_cntRetryFindTargetHostInfo;
	private int m_cntReconnectTargetHostInfo;
	private int m_nConnectHostType;
	// Dialog shown when the scan operation has ended
	public static AlertDialog m_scanEndDialog;
	private Handler handler = new Handler();

	private Handler showSavePDFDialogHandler = new Handler();
	private Handler dismissSaveDialogHandler = new Handler();
	Handler m_waitHandler = new Handler();

	// Store fujitsu DevCtl
	private static SSDevCtl m_ssDevCtl = null;
	private volatile boolean m_bRunning = false;

	// for firmware update
	public enum enmScannerFirmUpdateStatus{
		SCANNER_FIRM_UPDATE_STATUS_START,
		SCANNER_FIRM_UPDATE_STATUS_SENDING,
		SCANNER_FIRM_UPDATE_STATUS_UPDATING,
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC,
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR
	};
	private volatile enmScannerFirmUpdateStatus m_firmUpdateStatus = enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START;
	// Error dialog shown for driver / firmware update
	private AlertDialog m_updateErrDlg = null;

	public enum enmConnectionStatus{
		CON_STATUS_IDLE,		//Idle, can accept connect to PC command
		CON_STATUS_CONNECTING,	//A connection is being established
		CON_STATUS_CONNECTED,	//Has been connected to the PC
		CON_STATUS_CONNECTFAILED,	//Connection with the PC failure
		CON_STATUS_SHUTDOWN,
		CON_STATUS_CONNECTCANCELED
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
		// Retry limits, counted in calls: manual search gives up on the 5th call, auto-connect on
		// the 62nd.
		int nLimit = 4;
		// Stack frame 2 is this method, so the log names it without a hard-coded string.
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		//check host information count
		m_cntRetryFindTargetHostInfo++;
		if(bAutoConnect){
			nLimit = 60 + 1;
		}
		// Timeout branch. Returns false only when heart-beating cannot be restarted, true
		// otherwise.
		if (m_cntRetryFindTargetHostInfo > nLimit) {
			//to timeout, set connection fail status
			if (bIPSpecify){
				closeScanSnapSearchingDlg();
				stopDeviceFinding();
				HostInfo hInfo = getHostInfoToConnect();
				if(hInfo != null){
					int nHostType = hInfo.getHostType();
					// Host types 1 and 2 share one message and 48 has its own; any other type
					// falls back to whether a host was found at all.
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
					doShowAlert(bAutoConnect, bIPSpecify);
				}else{
					//when manual connection, show a message
					closeScanSnapSearchingDlg();
					// With host type 3 no manual-failure message is shown, but the status is still
					// set to failed and heart-beating still restarts.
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
			// While one of these screens is in front, a found host of type 1 or 2 is not connected
			// to; the attempt is cancelled and heart-beating resumes.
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
		// Reconnect waits up to 61 calls, the same as auto-connect, and never returns false.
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
	 * Posted to a Handler so the dismiss runs on the thread that created the service, whichever
	 * thread calls this.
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
    					// Cleared together with the field so the next showSavePDFDialog call
    					// builds a new dialog.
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
	
	public void showSavePDFDialog(final int dialog){
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName());
				
        //ブロック内には、ハンドラを介して処理したいコードを記述する
        Runnable task = new Runnable(){ 
        	public void run(){
        		try {
        			// Only value 0 is handled; any other value posts a task that does nothing.
        			if (dialog == 0 ){// dialog == 0 : save PDF Dialog
        				// Keeps repeated calls from stacking a second progress dialog over the
        				// first.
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
		SharedPreferences mSharedPreferences = getSharedPreferences("scanner_setting", 0);
		// Preference default 5 matches neither branch below, and neither does any value other than
		// 6 or 7; the dialog is then shown with a null message.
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

	public void doShowScanOverDlg(String msg){
		
		// On ChromeOS the dialog is skipped only while ScannerReadingProActivity is in front.
		if (!OSUtils.IsChromeOS() || (OSUtils.IsChromeOS() && 
				!(ServiceBindActivity.curContext instanceof ScannerReadingProActivity))){
	
		    AlertDialog.Builder builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
		    m_strDlgMsg = msg;
		    builder.setMessage(msg);
		    // The cancel listener, which clears the shared dialog state, is attached only when the
		    // message is not the normal scan-end text.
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
	 * Despite its name, the value is passed to Timer.schedule and taken as milliseconds.
	 */
	public void cancelScanDlg(int second){
		// Each call creates its own Timer, so the cancel runs on that timer's thread, not the UI
		// thread.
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
		// Runs on a worker thread; the progress dialog is closed and message 403 goes to clients
		// only once the move has finished.
		autoBackMoveFileThread = new Thread(new Runnable(){
			public void run() {
				FileManager fm = FileManager.getInstance(ServiceBindActivity.curContext);
				fm.selectFileToMove(recTime);
				doDismissMoveDlg();
				Message msg = Message.obtain(null, 403);
				sendMsgToClients(msg);
				// The field is cleared only after the work is done, so a non-null value means a
				// move is still running.
				autoBackMoveFileThread=null;
			}
		});
		autoBackMoveFileThread.start();
	}
	
	/**
	 * After received image, delete by setting
	 */
	public void startDeleteFileAfterBack(Long recTime){
		// Same pattern as the move thread, reporting message 404 when the delete is done.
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
	
	public void performMsgLater(Message msg, long delay){
		MyLog.d("Service",Thread.currentThread().getStackTrace()[2].getMethodName()+" Start");
		//Set up timer
		try{
			// Only what and obj are copied into a fresh Message; arg1, arg2 and any other fields
			// of msg are not passed on.
			Message msg2 = Message.obtain(null,msg.what);
			msg2.obj = msg.obj;
			// If m_delayHander is still null, the resulting exception is caught below and the
			// message is dropped after logging.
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
	
	public boolean switchToAPmode(){
		boolean bSucceed=false;
		// The static field is read once into a local, so the null check and the call always use
		// the same object even if the field is reset meanwhile.
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			bSucceed = ssDevCtl.doSetWifiMode();
		}
		
		return bSucceed;		
	}
	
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
	
	public void delayHandler(Runnable runnable, long delayMillis){
		// A null runnable or a negative delay is dropped with nothing posted.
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
	
	public void doShowUpdateErrDlg(String strMsg,int nProcessType){
		// Nothing is shown for a null or empty message or a process type of zero or less.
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
                    		  // Type 1 sends 419. Type 2 sends 418 with arg1 = 1 and restarts the
                    		  // firmware update. Any other type sends 418 with arg1 = 1 only.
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
        	        				// The back key, on release, does the same as OK, because the
        	        				// dialog has no other way out.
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
        	        					// The first Search press and a long Menu press are
        	        					// consumed so they cannot act behind the dialog.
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
                    // Touching outside is ignored, so the user must answer through OK or back.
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
	
	private void stopConnectionAsync(final Boolean InterruptWay){
    	// The lock covers only creating and starting the thread; the stop itself runs unlocked on
    	// the new thread.
    	synchronized (m_settingStatusobj) {
    		new Thread() {
    			public void run() {
    				try {
    					// Stop work runs only once per running state; the flag is cleared only
    					// after stopAllActions returns without throwing.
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
								// A null listener throws here, and the exception is caught and
								// logged.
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

	public boolean isManualUpdateable() {
		boolean bResult = false;
		
		SSResult result = new SSResult();
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null ){
			int rv = ssDevCtl.compareVersion(null, result);
			// Only a compareVersion result of exactly 1 counts as updatable; no device control
			// also gives false.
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
	 * Returns -1 when there is no device control.
	 */
	public int getUpdatedTime(){
		SSDevCtl ssDevCtl = m_ssDevCtl;
		if (ssDevCtl != null )
			return ssDevCtl.getUpdatedTime();
		else
			return -1;
	}
}
