package com.belnonex.pfu.net;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionManager extends Service {

	public enum enmScannerStatus
	{
		SCANNER_STATUS_IDLE,
		SCANNER_STATUS_ERRDLG,
		SCANNER_STATUS_SCANNING,
		SCANNER_STATUS_SCANERROR_WAITTING,
		SCANNER_STATUS_CONNECTING,
		SCANNER_STATUS_DISCONNECTING,
		SCANNER_STATUS_FIRM_UPDATING
	};
	public enum enmConnectionStatus
	{
		CON_STATUS_IDLE,
		CON_STATUS_CONNECTING,
		CON_STATUS_CONNECTED,
		CON_STATUS_CONNECTFAILED,
		CON_STATUS_SHUTDOWN,
		CON_STATUS_CONNECTCANCELED
	};
	public enum enmScannerFirmUpdateStatus
	{
		SCANNER_FIRM_UPDATE_STATUS_START,      		//start firmware update
		SCANNER_FIRM_UPDATE_STATUS_SENDING, 		//start send firmware data to scanner
		SCANNER_FIRM_UPDATE_STATUS_UPDATING,		//firmware updating...
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC, 	// finish firmware update
		SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR  	// firmware update error
	};
	public enum enmIX100BatteryLevelStatus
	{
		IX100_BATTERY_LEVEL_UNKNOWN,
		IX100_BATTERY_LEVEL_NORMAL,
		IX100_BATTERY_LEVEL_LOW,
		IX100_BATTERY_LEVEL_ERR
		
	};
	
	private static SSDevCtl m_ssDevCtl ;	// keep only one
	
	private volatile boolean m_bRunning = false;
	private volatile ArrayList<Messenger> m_clients = new ArrayList<Messenger>();
	private volatile boolean m_bFinish = false;
	protected Boolean m_bDlgShown = Boolean.valueOf(false);
	private boolean m_bPDFCreated = false;
	private String m_strPdfPath;

	
	Timer m_waitTimer = null;	
	private boolean m_bIPSpecify = false;
	private Thread autoBackMoveFileThread;
	private Thread autoBackDeleteFileThread;
	public class ManagerDlg
	{
		public int nProcessType;
		public  boolean bAutoConnect;
		public boolean bIPSpecify;
		public Bundle mBundle;
		public String mStrPDFPath;
		public PDFCreater mCreater;
		public HostInfo mHostInfo;
		
		public ManagerDlg()
		{
			mBundle = new Bundle(); 
		}
	} 

	public class MyBinder extends Binder 
	{ 
		/** 
		 *  获取Service 方法 
		 * @return ConnectionManager 
		 */ 
		public ConnectionManager getService() 
		{ 
			return ConnectionManager.this; 
		} 
		
		public IBinder getMessengerBinder()
		{
			return m_Messenger.getBinder(); 
		}
	} 
	
	/**
	 * Incoming messages are handled on the looper of the thread that builds the service, so every
	 * case below runs one at a time and must not block for long.
	 */
	final Messenger m_Messenger = new Messenger(new IncomingHandler()); 
	
	/**
	 * Created with the service, so runnables posted here run on the same looper as
	 * IncomingHandler; worker threads use it to hand back UI work such as dismissing the progress
	 * dialog.
	 */
	Handler m_waitHandler = new Handler();
	
	public interface StopConnectionListener
	{
		void OnStopConnectionCompleted();
	}
	public StopConnectionListener m_stopConnectionListener = null;
	
	public interface SpecifyHostListener
	{
		void OnSpecifyHostAsyncCompleted();
	}
	public SpecifyHostListener m_specifyHostListener = null;
	
	public interface StartConnectionListener
	{
		void OnStartConnectionCompleted();
	}
	public StartConnectionListener m_startConnectionListener = null;
	
	public interface SearchDevicesListener
	{
		void OnSearchDevicesFound(List<HostInfo> infoList);
	}
	
	/**
	 * Runs specifyHost off the handler thread and reports back through m_waitHandler.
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
							// Posted a second time so the listener runs on a later pass of the
							// queue, after the dismissal and anything queued before it.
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
	
	class IncomingHandler extends Handler 
	{ 
		@Override 
		public void handleMessage(Message msg) 
		{ 
			try{
			switch (msg.what) 
			{ 
			case 101: // MSG_REGISTER_CLIENT
				MyLog.addLog("Service", "Receive MSG_REGISTER_CLIENT from : " + msg.replyTo, false);
				// The client list is always read and changed under its own lock, because stop
				// callbacks also walk it.
				synchronized(m_clients)
				{
					ActivityTask.getInstance().deleteBindingActivity(msg.obj);
					m_clients.add(msg.replyTo);
					MyLog.addLog("Service", "add register activity to client over: " + msg.replyTo, false);
				}
				break;
			case 102: // MSG_UNREGISTER_CLIENT
			{
				
				boolean isClientsEmpty = false;
				
				synchronized(m_clients)
				{
					ActivityTask.getInstance().deleteBindingActivity(msg.obj);
					m_clients.remove(msg.replyTo);
					
					boolean bFinish = m_bFinish;
					
					// The service counts as unused only when no client is registered and no
					// activity is still binding, so an activity in the middle of binding keeps the
					// connection up.
					if(ActivityTask.getInstance().bindingListSize()+m_clients.size() == 0)
					{
						isClientsEmpty = true;
					}
					else
					{
						isClientsEmpty = false;
					}
				}
				// While firmware is being written, losing the last client does not stop the
				// connection; the break also skips the m_bIsForceQuit reset below.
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
				if(OSUtils.IsChromeOS() && MainActivity.m_bIsForceQuit)
				{
					ActivityManager systemService = (ActivityManager)ConnectionManager.this.getSystemService(ACTIVITY_SERVICE); 

					// Only the topmost task is checked; a top activity other than MainActivity is
					// taken to mean the force quit left the app.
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
				
				if(isClientsEmpty || MainActivity.m_bBackPressed || 
						(MainActivity.m_bIsForceQuit && ChromeForceQuit && !MainActivity.m_bIsLoadedWindow))
				{
    				// SSDevCtl.m_bWaitToEndJob is static and is cleared only when a device control
    				// exists.
    				if(m_ssDevCtl != null)
    					SSDevCtl.m_bWaitToEndJob = false;
				
					MyLog.addLog("Service", "Home key was pressed!---------->" + msg.replyTo, false);
					
					doDismissConnectCompleteDlg();
					
					// The listener must be set before StopConnectionAsync so it is in place when
					// the stop completes.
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
							endPDFSave();
							CarrySettingControl carrySettingControl =  CarrySettingControl.getInstance(ServiceBindActivity.curContext);
							FileManager fManager = FileManager.getInstance(ServiceBindActivity.curContext);
							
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
								// The service and the current activity read and write the same
								// private "scanner_setting" file, so this read and the edits below
								// see the same values.
								Long startReceivedTime = getSharedPreferences("scanner_setting",
										Context.MODE_PRIVATE).getLong("add_first_file_in_folder_time",
												0);
								MyLog.addLog("Service", "Home key was pressed!---------->recevied file ", false);
								
								SharedPreferences.Editor editor = ServiceBindActivity.curContext.getSharedPreferences(
										"scanner_setting", Context.MODE_PRIVATE)
										.edit();
								
								// A start time above zero selects scan_file_pose_back 6 (reading,
								// error screen or delete thread), 7 (move thread, with the
								// auto-moving flag) or 5 otherwise.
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
									MyLog.addLog("Service", "Home key was pressed!---------->recevied file over , set to normal", false);
									if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity){
										
										(	(ScannerReadingProActivity) ServiceBindActivity.curContext).finish();

										// Resetting the time to 0 sends the next pass into this
										// branch again instead of the one above.
										editor.putLong("add_first_file_in_folder_time", 0);
										editor.putInt("scan_file_pose_back", 5);
										editor.commit();
									}
								}
							}
							
							SSDevCtl.m_bHopperEmptyNoErr = false;
							
							doDismissAlertDlg();						
							
							// Otherwise the service stays alive after disconnecting so a later
							// bind can reuse it.
							if(MainActivity.m_bBackPressed || carrySettingControl.isExternalAppCall())
							{
								MyLog.addLog("Service", "MainActivity.m_bBackPressed => stopSelf!!!", false);
								ConnectionManager.this.stopSelf();
							}
							 
						}
					};
					
					WaitProgressManager.getInstance().setShouldShowFlag(true);

					// On ChromeOS after a force quit the service asks to stop before the async
					// stop starts.
					if(OSUtils.IsChromeOS() && MainActivity.m_bIsForceQuit)
					{
						ConnectionManager.this.stopSelf();
						MainActivity.m_bIsForceQuit =false;
					}
           
					StopConnectionAsync();				
				}
				// Cleared on every path that reaches here, so a force quit affects only one
				// unregister.
				MainActivity.m_bIsForceQuit = false;
			}break;
			case 300:
				m_stopConnectionListener = new StopConnectionListener(){
					@Override
					public void OnStopConnectionCompleted()
					{
						// Size check and broadcast share the lock with register and unregister, so
						// no client can join between them.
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
								// A new message is built because the incoming one is recycled once
								// handleMessage returns.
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
			case 103: // MSG_START_CONNECT
				// During a firmware update a connect request is turned into user action 0, and it
				// is ignored once the service is no longer running.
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
				if(WaitProgressManager.getInstance().getShouldShowFlag())
				{
					// The null check keeps a single poller; it checks every 500 ms from now and,
					// once the scanner is idle and the flag is still set, cancels itself and
					// connects on the timer thread.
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
					// A busy scanner makes the request retry every 100 ms until it is idle.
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
			case 106: // MSG_SPECIFY_HOST
			{
				// Same 100 ms retry as MSG_START_CONNECT while the scanner is busy.
				if(m_ssDevCtl != null && getScannerStatus() != enmScannerStatus.SCANNER_STATUS_IDLE)
				{
					MyLog.addLog("Service", "ConnectionManager=>MSG_SPECIFY_HOST", false);
					performMsgLater(msg, 100);
				}
				else
				{
					MyLog.addLog("Service", "ConnectionManager=>specifyHost", false);
					
					// msg.obj must be a String; any other type throws and ends in the catch below.
					String strIPAddress = (String)msg.obj;
					specifyHost(strIPAddress,"",0,true,false);
				}
				break;
			}
			case 107:
			{
				// Wakes one thread waiting on this object; m_bDlgShown must not be reassigned
				// while another thread waits on it, or the two would lock different objects.
				synchronized(m_bDlgShown){
					m_bDlgShown.notify();
				}
				break;
			}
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
					
					// Only host type 48 passes true and the product name.
					if(mHostInfo.getHostType() != 48) 
						specifyHostUnicastAsync(mHostInfo.getIPAddress(), mHostInfo.getHostName(),false,null);
					else
						specifyHostUnicastAsync(mHostInfo.getIPAddress(), mHostInfo.getHostName(),true,mHostInfo.getProductName());
					break;
				}
			}
				break;
			case 405: // MSG_EXTERNAL_APP_CALL_START_CONNECT
				MyLog.d("Service", "MSG_EXTERNAL_APP_CALL_START_CONNECT");
				startConnect((Context)msg.obj);
				break;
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
