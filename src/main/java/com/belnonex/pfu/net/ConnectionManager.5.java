package com.belnonex.pfu.net;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitProgressManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/*******************************************************************
 * 接続管理サービスクラスです。
 *******************************************************************/
public class ConnectionManager extends Service
{
    //----------------------------------------------
    // 定数定義
    //----------------------------------------------

    public static AlertDialog.Builder m_builder;
    /** シャットダウン中か否か */
    public static boolean m_isShutdownIn;
    /** スキャナ制御オブジェクト */
    private static SSDevCtl m_ssDevCtl;
    /**スレッドの終了を扱うフラグ*/
    public boolean m_isEndStopConnection = false;

    //----------------------------------------------
    // メンバ変数
    //----------------------------------------------

    /** 接続管理状況 */
    private volatile enmConnectionStatus            m_ConStatus        = enmConnectionStatus.CON_STATUS_IDLE;
    /** デバイスファインダオブジェクト */
    private DeviceFinder     m_deviceFinder             = null;
    /** ファイル転送オブジェクト */
    private FileTransfer    m_fileTransfer             = null;
    /** ファイル転送中止の是非 */
    private volatile boolean           m_bStopFileTransFromUI            = false;
    /** 動作状態 */
    private volatile boolean             m_bRunning         = false;
    /** 接続済みか否か */
    public static boolean m_bConnected = false;
    /** 内部保持用ホストリスト */
    private HostListArray  m_hostList;
    /** サーバポート */
    private int m_nServerPort;
    /** 受信ポート */
    private int m_nReceivePort;
    /**
     * This is public, static and not final. m_nConnectedType is initialised from its value when
     * the service is created.
     */
    public static int CONNECTED_HOST_TYPE_NONE = 0;
    /** スレッドで利用するHander */
    private Handler handler = new Handler();
    private int m_nInterval;
    private int m_nConnectHostType;
    private AlertDialog m_retryConnectDlg;
    /** 接続したホストの種別 */
    private int m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
    /** 接続対象ホスト探索のリトライ回数 */
    private int m_cntRetryFindTargetHostInfo;
    /** PDFファイル作成・アップロードの是非 */
    private boolean m_bPDFCreated = false;
    /** PDFファイルパス */
    private String m_strPdfPath;
    /** フォルダパス */
    private String m_strFolderPath;
    
	/**
	 * This is the lock shared by StartConnectionAsync and StopConnectionAsync.
	 */
	private Object m_settingStatusobj = new Object();
	public StopConnectionListener m_stopConnectionListener = null;
	public StartConnectionListener m_startConnectionListener = null;
	/**
	 * Created when the service is constructed, so start and stop completion callbacks run on the
	 * main looper.
	 */
	Handler m_waitHandler = new Handler();
	/** ダイアログ表示に利用するHander */
	private Handler alertHandler = new Handler();
	public enum enmConnectionStatus
	{
        CON_STATUS_IDLE            // 初期化状態
        ,CON_STATUS_CONNECTING     // 接続中
        ,CON_STATUS_CONNECTED      // 接続済
        ,CON_STATUS_CONNECTFAILED  // 接続失敗
        ,CON_STATUS_SHUTDOWN       // シャットダウン（未接続状態）
        ,CON_STATUS_CONNECTCANCELED //　接続キャンセル
	}

	/**-----------------------------------------------------------------*//**
	 * 接続に失敗した時、再接続を確認するアラートダイアログを表示する。
	 *//*-----------------------------------------------------------------**/
	protected void retryConnectAlert()
	{		

		// The frame index depends on the call depth. If this lookup is moved into a helper method,
		// the logged name changes.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
			        // m_builder is static and is set back to null only in the two button handlers.
			        // While a retry dialog is open, further calls show nothing. With no current
			        // activity context, no dialog appears at all.
			        if( (m_builder == null) && (null != ServiceBindActivity.curContext))
			        {
						hideTopWindow();
				        m_builder = new AlertDialog.Builder(ServiceBindActivity.curContext);
				        
				        // The dialog is not cancelable, so the user must press a button. That is
				        // the only path that resets m_builder and allows a later retry dialog.
				        m_builder.setMessage(getResources().getString(R.string.connection_retry_message))
				        .setCancelable(false)
				        .setPositiveButton(getResources().getString(R.string.connection_retry_button), new DialogInterface.OnClickListener() 
				        {
					         public void onClick(DialogInterface dialog, int id)
				             {
					        	 // OKボタンが押されたとき
					        	 dialog.cancel();
					        	 // Both fields are cleared before the retry starts, so a failure
					        	 // during that retry can open a new dialog.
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

					        	// This is sent after clearHostToConnect, so clients receive the
					        	// host field as it stands after clearing.
					        	Message msg = Message.obtain(null, 203, m_hostList.m_hostInfoToConnect);

					        	sendMsgToClients(msg);
					        	// Only the cancel path resets the connected flag and the host
					        	// type. The retry path leaves them unchanged.
					        	m_bConnected = false;
					        	MyLog.d("Service", "m_bConnected = false(onClick)");
					        	m_nConnectedType = CONNECTED_HOST_TYPE_NONE;
					        	
					         }
				        });
				        m_retryConnectDlg = m_builder.show();
			        }
				} catch (Throwable e)
				{
					// Any error while building or showing the dialog is only logged. The user then
					// gets neither a dialog nor a retry.
					MyLog.w("Service", "Faile to toast message text.");
					MyLog.e("Service", "Faile to toast message text." , e);
					e.printStackTrace();
				}
			}			
		};
		
		// alertHandler was created when the service was constructed, so it is bound to the main
		// looper and the dialog is built on the UI thread.
		alertHandler.post(runnable);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		
    }
	/** 
	 * Activityを起動する。
	 * @param in Intent
	 */
	public void doActivity(final Intent in) {

		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// This starts from the service context. On Android that requires
				// FLAG_ACTIVITY_NEW_TASK on the intent.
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

		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// curContext is read when the runnable runs, not when it is posted. The activity
				// current at that moment is used.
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
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
		// Only strMsg is used. The reason, status and existence arguments do not change what is
		// shown.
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
    	 if(m_hostList!= null)
     	{
    		 return m_hostList.getHostInfoToConnect();
     	}
     	return null;
    }
    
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
    	MyLog.addLog("Service", "deletePDF begin" + strPdfPath, false);
    	// A PDF creation in progress is cancelled first, so the creator is no longer writing the
    	// file when it is deleted.
    	PDFCreater pdfCreater = PDFCreater.getInstance();
		if(pdfCreater != null)
		{
			pdfCreater.cancel();
		}
    	if(strPdfPath != null)
    	{
    		// Only the first temp entry is compared. A matching path is removed through
    		// FileManager, and any other path is deleted directly. The result of File.delete is
    		// ignored.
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
    	
    	// initPDF runs even when no path was given, and does nothing while m_ssDevCtl is null.
    	initPDF();
    	
    	// 保存先がデフォルトでない場合
		if(!ScanSnapSettings.getInstance().isFileSavePathIsDefault())
		{
			// The folder-selection keys are reset only when the save path is not the default.
			// commit writes them synchronously.
			SharedPreferences preference  = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor =  preference.edit();
			// フォルダ選択をリセットする。
			editor.putLong("add_first_file_in_folder_time",0L);
			editor.putInt("scan_file_pose_back",5);
			editor.commit();
		}
		
    	MyLog.addLog("Service", "deletePDF Over", false);
    }

    public void sendScanErrMsgToMain(ArrayList<String> filePathList, int nErrorType, String strErrorMsg) {
    	
    	MyLog.addLog("Service", "sendScanErrMsgToMain : begin", false);
		
		Bundle bundle = new Bundle();
		
		// Error types 4 and 7 label the message with the last document read. Every other type uses
		// the last page read.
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
		// The bundle travels in obj, not in setData, so receivers must read it from obj.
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
    	// The flag is stored even when no transfer exists. Forwarding errors are logged and not
    	// rethrown.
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
    	// The caller returns at once. The thread runs StartConnection, then
    	// terminateDeviceFinding, then startServerReceiving. An exception skips the remaining
    	// steps.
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
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
        // During shutdown this returns false. If already running it returns true without
        // restarting.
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
        
        // Earlier actions are cleared before a new search starts. If the search fails to start,
        // they are cleared again so nothing half-started remains.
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
		// Both locks cover only starting the thread. The connection work itself runs after this
		// method returns.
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
					 // The listener is posted even when StartConnection threw. It runs on
					 // m_waitHandler's looper, and an unset listener is only logged.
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
    	// Reset before the worker starts. It becomes true once the completion callback is posted,
    	// which may be before the callback has run.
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
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        
        // This does nothing when not running, so repeated stops are harmless.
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
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	// In the idle state no search is made and true is returned.
    	if(m_ConStatus.compareTo(enmConnectionStatus.CON_STATUS_IDLE) == 0)
    	{
    		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End CON_STATUS_IDLE");
    		return true;
    	}
    	
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
    	// Outside idle, m_deviceFinder must already exist.
    	return m_deviceFinder.FindDevice(false,m_nServerPort,m_nReceivePort,false,0);
    }
    
    /**-----------------------------------------------------------------*//**
	 * 
	 * @brief  DeviceFinderの動作を一次停止する。
     *//*-----------------------------------------------------------------**/
    public void pauseDeviceFinding()
    {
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
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() );
    	if(m_deviceFinder != null)
        {
    		// The finder restarts with the stored interval and ports, so these must have been set
    		// before a pause.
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
			// Status 1000 clears the list only on every fifth retry. For example, counts 5, 10 and
			// 15 clear it, while counts 0 and 1 to 4 keep it. Any other status always clears it.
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

		// Unlike the other async variants, no progress indicator is shown here.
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
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	m_nConnectHostType = nConnectHostType;
    	// Setting m_bRunning before the call makes a later StartConnection return true without
    	// restarting, and lets StopConnection run stopAllActions.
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
    	// A null or empty IP does not pick a host. It stops all actions, honouring bForceStop, and
    	// falls back to heartbeating.
    	if((strIpAddress == null) || strIpAddress.equals(""))
    	{
    		stopAllActions(bForceStop);
    		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End startHeartBeating(true)");
    		return startHeartBeating(true);
    	}
    	else
    	{
    		String strNewIpAddress = new String(strIpAddress);
			// If the requested IP already equals the current target's IP, this returns true at
			// once. Nothing is stopped or restarted, and the status is left unchanged.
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
				m_hostList.specifyHost(strNewIpAddress,strHostName,48,null);
			}
			else
			{
				// This branch reads the product name of the current target, so a target must
				// already be set when bSpecifyIp is false.
				m_hostList.specifyHost(strNewIpAddress,strHostName,nSpecifyType,m_hostList.getHostInfoToConnect().getProductName());
			}
			
			// Wifiの状態を確認
			WifiManager wifi = (WifiManager)this.getSystemService(WIFI_SERVICE); 
			// With WiFi off or unavailable, no search is started and the method ends with false.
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
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	m_nConnectHostType = nConnectHostType;
    	// As in specifyHostSetup, m_bRunning is set first, so StartConnection treats the service
    	// as running and StopConnection will tear it down.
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
    	MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	// strIpAddress must be non-null here, because it is copied before any check.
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
		// The product name is passed on only when bSpecifyProduct is true.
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
        MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        // strIpAddress must be non-null. Only unicast sending is stopped, the status is not set to
        // SHUTDOWN, and the target is always registered with type 48 and the given product.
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
}
