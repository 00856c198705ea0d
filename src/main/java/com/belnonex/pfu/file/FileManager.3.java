package com.belnonex.pfu.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class FileManager
{
	private enum enmFileManagerErr{ errNone, errDBNull , errOpenCursor, errMoveCursor, errFileNotExist, errUnknownType, 
		errInitFileInfo, errAddToDB, errClearDB, errRemoveFromList, errRename};

	private static Context m_context = null;
	public static ArrayList<BaseFileInfo> mTempFileList = null;
	private static SQLiteDatabase db = null;
	
	public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	public static Object m_fileManagerWaitObj = new Object();
	
	public static Boolean m_bAdding = false;
	public static BaseFileInfo m_curfileInfo = null;
	
	public static boolean m_bShowCreateThumbnailErr = true;
	
	public ArrayList<String> m_receiveFileList;
	
	private static Handler handler = new Handler();
	private static Handler handler1 = new Handler();
	private static Handler handlerCreateErrorMsg = new Handler();
	
	public void deleteScanFile( ConnectionManager conn, int type , boolean bCheckFile)
	{
		MyLog.addLog("debug","FileManager : deleteScanFile --> Begin", false);
		// An empty list returns before any deletion, preference change or UI refresh.
		if (m_receiveFileList.size() <= 0)
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Over :" 
					+"m_receiveFileList is null", false);
			return;
		}

		ScanSnapSettings settbBean = ScanSnapSettings.getInstance();
		
		CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_context);
		// type 5 removes the last received page, type 6 the last two, and type 7 all pages. Any
		// other value deletes nothing but still runs the preference reset and the notification
		// below.
		if( type == 5 )
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Delete One", false);
			deleteScanPage(conn.getApplicationContext(), 
					m_receiveFileList.get(m_receiveFileList.size() - 1), m_receiveFileList.size() -1 );

			m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));

			// With all pages saved together, deleting the last page also removes the containing
			// folder entry, which is taken from mTempFileList index 0. For an external app call,
			// the folder path is checked instead.
			if(bCheckFile && m_receiveFileList.size() == 0 && settbBean.isJPEGSaveTogether())
			{
				if(carrySettingControl.isExternalAppCall())
				{
					jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
				}
				else
				{
					FolderFileInfo folderFileInfo = new FolderFileInfo();
					deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));	
				}
			}
		}
		else if ( type == 6 ) 
		{
			MyLog.addLog("debug","FileManager : deleteScanFile() --> Delete Two" , false);

			// With fewer than two paths nothing is deleted, but execution still reaches the
			// preference reset below.
			if (m_receiveFileList.size() >= 2)
			{	
				// Deletes indexes size-2 and size-1, passing each page's position to
				// deleteScanPage.
				for (int ii = (m_receiveFileList.size() - 2); ii < m_receiveFileList.size(); ii ++)
				{
					deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(ii), ii );
				}	
				m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));
				m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));
				if(bCheckFile && m_receiveFileList.size() == 0 && settbBean.isJPEGSaveTogether())
				{
					if(carrySettingControl.isExternalAppCall())
					{
						jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
					}
					else
					{
						FolderFileInfo folderFileInfo = new FolderFileInfo();
						deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));
					}
				}
			}
		}
		else if ( type == 7 )
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Delete All", false);
			int nIndex = 0;
			if(settbBean.isJPEGSaveTogether())
			{
				if(carrySettingControl.isExternalAppCall())
				{
					for (nIndex = 0; nIndex < m_receiveFileList.size(); nIndex ++)
					{
						deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(nIndex), nIndex);
					}	
					jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
				}
				else
				{
					FolderFileInfo folderFileInfo = new FolderFileInfo();
					deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));
				}
			}
			else
			{
				for (nIndex = 0; nIndex < m_receiveFileList.size(); nIndex ++)
				{
					deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(nIndex), nIndex);
				}	
			}
			m_receiveFileList.clear();
		}
		
		// Once the received list is empty, "add_first_file_in_folder_time" is reset to 0. This is
		// skipped for external app calls.
		if( bCheckFile && m_receiveFileList.size() == 0 && !carrySettingControl.isExternalAppCall())
		{
			SharedPreferences sharedPref = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putLong("add_first_file_in_folder_time", 0);
			sharedPrefEditor.commit();
		}
		
		doNotifyDataSetChanged();
		
		MyLog.addLog("debug","FileManager : deleteScanFile --> Over", false);
	}
	
	/**
	 * Paths are recorded only when m_receiveFileList has been assigned; otherwise the call does
	 * nothing.
	 */
	public void addPathToList( String path )
	{
		if( m_receiveFileList != null  )
		{
			MyLog.addLog("debug","FileManager : addPathToList is :" + path , false);
			m_receiveFileList.add( path );
		}
	}
	
	public void clearPathFromList( )
	{
		if( m_receiveFileList != null  )
		{
			MyLog.addLog("debug","FileManager : clearPathFromList is clear" , false);
			m_receiveFileList.clear();
		}
	}
	
	public void removeNotExistPaperPath(ConnectionManager conn)
	{
		MyLog.addLog("debug","FileManager : removeNotExistPaperPath Begin" + m_receiveFileList , false);
		try
		{
			if (m_receiveFileList == null || m_receiveFileList.size() <= 0)
			{
				MyLog.addLog("debug","FileManager : removeNotExistPaperPath over : return" , false);
				return;
			}
			
			int nSize = m_receiveFileList.size();
			MyLog.addLog("debug","FileManager : removeNotExistPaperPath the list size is :" + nSize , false);
			
			// Walks back from the tail and checks at most two entries. nSize drops on every step,
			// removed or not.
			int nIndex = 0;
			
			// Only the last two received paths are checked
			while( nSize > 0 && nIndex < 2 )
			{
				File file = new File(m_receiveFileList.get( nSize - 1));
				if (!file.exists())
				{
					MyLog.addLog("debug","FileManager : removeNotExistPaperPath the path to delete is :" 
							+ file.getAbsolutePath(), false);
					m_receiveFileList.remove(m_receiveFileList.get(nSize - 1));
				}
				nSize --;
				nIndex ++;
			}
		}
		catch (Throwable e)
		{
			MyLog.addLog("debug","FileManager : removeNotExistPaperPath err occurred" + e, false);
		}
		
		MyLog.addLog("debug","FileManager : removeNotExistPaperPath Over" , false);
	}
	
	public void removeBlankPaperPath(ConnectionManager conn)
	{
		MyLog.addLog("FileManager","removeBlankPaperPath Begin" + m_receiveFileList , false);
		try
		{
			if (m_receiveFileList == null || m_receiveFileList.size() <= 0)
			{
				MyLog.addLog("FileManager","removeNotExistPaperPath over : return" , false);
				return;
			}
			
			int nSize = m_receiveFileList.size();
			MyLog.addLog("FileManager","removeBlankPaperPath the list size is :" + nSize , false);
			
			int nIndex = 0;
			
			// Only the last two received paths are checked
			while( nSize > 0 && nIndex < 2 )
			{
				// Null entries are kept, and entries with an empty path are removed. At most the
				// last two entries are examined.
				if(m_receiveFileList.get(nSize - 1) != null)
				{
					if(m_receiveFileList.get(nSize - 1).equals(""))
					{
						MyLog.addLog("FileManager", "remove Blank Paper Path once" , false);
						m_receiveFileList.remove(m_receiveFileList.get(nSize - 1));					
					}
				}
				nSize --;
				nIndex ++;
			}
		}
		catch (Throwable e)
		{
			MyLog.addLog("FileManager","removeBlankPaperPath err occurred" + e, false);
		}
		
		MyLog.addLog("FileManager","removeBlankPaperPath Over" , false);
	}
	
	public void printScanSettingsToLog()
	{
		MyLog.addLog("debug", "Print Scan Settings Begin", false);
		
		ScanSnapSettings tb = ScanSnapSettings.getInstance();
		MyLog.addLog("FileManager", "Format is " + tb.getScanFileType() , false);
		MyLog.addLog("FileManager", "SaveTogether is " + tb.isJPEGSaveTogether(), false);
		MyLog.addLog("FileManager", "ScanningSide is " + tb.getFaceToRead(), false);
		MyLog.addLog("FileManager", "ColorMode is " + tb.getColorMode(), false);
		MyLog.addLog("FileManager", "ScanMode is " + tb.getQuality(), false);
		MyLog.addLog("FileManager", "FeedSetting is " + tb.getFeedSetting(), false);
		MyLog.addLog("FileManager", "BlankPageSkip is " + tb.isDelWhitePage(), false);
		MyLog.addLog("FileManager", "ReduceBleedThtou is " + tb.isBleedThroughReduction(), false);
		MyLog.addLog("FileManager", "FileNameFormat is " + tb.getFileNameType(), false);
		MyLog.addLog("FileManager", "PaperSize is " + tb.getPaperSize(), false);
		MyLog.addLog("FileManager", "MultiFeedControl is " + tb.isMultiFeed(), false);
		MyLog.addLog("FileManager", "Compression is " + tb.getFileCompression(), false);
		MyLog.addLog("FileManager", "OutPath is " + tb.getFileSavePath() , false);
		MyLog.addLog("FileManager", "SaveNameDirectInput is " + tb.getFileNameMain(), false);
		MyLog.addLog("FileManager", "Concentration is " + tb.getBinaryDensity(), false);
		
		MyLog.addLog("debug", "Print Scan Settings Over", false);
	}
	
/*================================================================================================
 * 
 * 	@breif Thread process
 * 
 =================================================================================================*/
	
	private static volatile boolean m_bCreateThumbLoop = false;
	private static Thread m_threadCreateThumb = null;
	
	/**
	 * The loop flag is set before the thread starts so the loop does not exit at once. Returns
	 * false only if creating or starting the thread throws. A second call starts another consumer
	 * and replaces the stored reference.
	 */
	public static boolean startCreateThumb()
	{
		m_bCreateThumbLoop = true;
		
		try
		{
			m_threadCreateThumb = new Thread(null, new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						CreateThumbLoop();
					}
					catch (Throwable e)
					{
						Log.e("Service", "Unknown error in the startCreateThumb thread.", e);
						MyLog.e("Service", "Unknown error in the startCreateThumb thread.", e);
						e.printStackTrace();
					}						
				}					
			}, "Create Thumb");
			m_threadCreateThumb.start();
			return true;
		}
		catch (Throwable e)
		{
			Log.e("Service", "Failed to start create thumb thread.", e);
			MyLog.e("Service", "Failed to start create thumb thread.", e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Consumer loop for m_list. It always takes the newest entry (getLast) and leaves it in the
	 * list while it works, so a later success or failure step removes it. Type 4 entries are
	 * dropped without parsing.
	 */
	private static void CreateThumbLoop()
	{
		while (m_bCreateThumbLoop)
		{
			m_curfileInfo = null;
			synchronized (m_list)
			{
				// The flag is checked again after every wake-up, so the notifyAll in
				// stopCreateThumb ends the loop while the list is empty. An interrupt is only
				// logged and the wait repeats.
				while (m_list.size() == 0)
				{
					try {
						m_list.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						MyLog.e("FileManager", "error occured while creating thumbloop.", e);
					}
					if (!m_bCreateThumbLoop)
						return;
				}
				m_curfileInfo = m_list.getLast();
				if(m_curfileInfo.getFileType() == 4)
				{
					m_list.removeLast();
					continue;
				}
			}
			// Pause thumbnail creation while a screen that uses the file list is busy
			if (ServiceBindActivity.curContext != null)
			{
				if(ServiceBindActivity.curContext.getClass().equals(PreviewActivity.class))
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) && MainActivity.m_bShowPasswordDlg )
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(PreviewActivity.m_isEditView)//edit view
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(MainActivity.m_bItemClicking)
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(ServiceBindActivity.curContext.getClass().equals(ScannerReadingProActivity.class)
						&& ActivityTask.getInstance().isExitClassInstance(PreviewActivity.class))
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
			}
			MyLog.addLog("FileManager", "CreateThumbLoop create begin. File=" + m_curfileInfo.getFullPathName(), false);
			m_bAdding = true;
			doShowCreateThumbPross(m_bAdding);
			
			// If parsing fails, the thumbnail is not attempted. The error path removes the last
			// list entry and hides the progress indicator.
			boolean bRes = m_curfileInfo.onParseFile( m_context );			
			if (!bRes)
			{
				doCreatThumbErrProcess(BaseFileInfo.enmCreateResult.OTHER_FAILED);
				doShowCreateThumbPross(false);
				continue;
			}
			
			BaseFileInfo.enmCreateResult res = m_curfileInfo.onCreateThumbnailAndPreview( m_context );
		
			if ( res != BaseFileInfo.enmCreateResult.SUCCESS )
			{
				doCreatThumbErrProcess(res);
				doShowCreateThumbPross(false);
				continue;
			}
			
			// The DB row is written before the list entry is removed, so the UI refresh below sees
			// the stored thumbnail.
			m_curfileInfo.updateThumbInfoToDB( db );
			synchronized (m_list) 
			{
				// New files may have been appended while this one was processed, so the last entry
				// is no longer this object. In that case it is matched by m_strName against
				// mTempFileList, and the UI list slot is replaced with the processed object.
				if(m_curfileInfo != null && m_curfileInfo.equals(m_list.getLast()))
					m_list.removeLast();
				else
				{
					for(int i=0; i<mTempFileList.size(); i++)
					{	
						if(m_curfileInfo.m_strName != null)
						{
							if(m_curfileInfo.m_strName.equals(mTempFileList.get(i).m_strName))
							{
								if(m_list.remove(mTempFileList.get(i)))
									Log.e("debug","Failed to remove the obj from list");
								try
								{
									mTempFileList.set(i, m_curfileInfo);
								}
								catch(Exception e)
								{
									Log.e("debug", "Failed to reset the current obj into the UI list");
								}
							}
						}
					}
				}
			}
			
			doNotifyDataSetChanged();
			
			m_bAdding = false;
			doShowCreateThumbPross(m_bAdding);
			
			MyLog.addLog("FileManager", "CreateThumbLoop create over.", false);
			// Handshake with item clicks on the main screen: wake threads waiting on
			// m_mainWaitObj, then block until m_previewWaitObj is notified before taking the next
			// file.
			if(ServiceBindActivity.curContext != null)
			{
				if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) 
					&& MainActivity.m_bItemClicking)
				{
					synchronized (MainActivity.m_mainWaitObj) {
						MainActivity.m_mainWaitObj.notifyAll();
					}
					synchronized (PreviewActivity.m_previewWaitObj) {
						try {
							PreviewActivity.m_previewWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
			}
		}
	}	

	/**
	 * The flag is changed under the m_list lock and notifyAll is called, so a consumer waiting for
	 * an empty list wakes and returns. Returns false if the thread was never started.
	 */
	public static boolean stopCreateThumb()
	{
		synchronized (m_list)
		{
			m_bCreateThumbLoop = false;
			m_list.notifyAll();
		}
				
		if (m_threadCreateThumb == null)
			return false;
		
		try
		{
			// A PDF parse in progress is asked to stop so join returns sooner. m_bStopParsing
			// makes doCreatThumbErrProcess skip its list removal and DB update once, then reset
			// the flag.
			if( m_curfileInfo != null && m_curfileInfo.getClass().equals(PdfFileInfo.class))
			{
				try
				{
					MainActivity.m_bStopParsing = true;
					PdfFileInfo.stopParsing();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
					MyLog.e("FileManager", "error occured when parsing the pdf info.", e);
				}
			}
			// Blocks the caller until the loop exits. If the thread is parked on
			// m_fileManagerWaitObj or m_previewWaitObj, this waits until that object is notified.
			m_threadCreateThumb.join();
			m_threadCreateThumb = null; 
			return true;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			MyLog.e("FileManager", "error occured while creating thumbloop.", e);
			m_threadCreateThumb = null;
			return false;
		}
	}
	
	/**
	 * The Handler was created when the class loaded, so refreshes run on that thread's looper. An
	 * exception in notifiyData is only logged.
	 */
	protected static void doNotifyDataSetChanged()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					MainActivity.notifiyData();
				} catch (Throwable e) {
					MyLog.addLog("FileManager", "error occured when notify data changed.", false);
					MyLog.e("FileManager", "error occured when notify data changed.", e);
					e.printStackTrace();
				}
			}						
		};
		handler.post(r);
	}
	
	/**
	 * Acts only while MainActivity is the current screen. A hide request is ignored during a
	 * search, so the indicator stays up.
	 */
	protected static void doShowCreateThumbPross(boolean bShow)
	{
		
		if(ServiceBindActivity.curContext == null)
			return;
		if(!ServiceBindActivity.curContext.getClass().equals(MainActivity.class))
			return;
		if(!bShow && MainActivity.m_bSearching)
			return;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					((MainActivity)ServiceBindActivity.curContext).setCreateThumbProgressVisibility(bShow);
					if(EditActivity.m_editContext != null)
					{
						((EditActivity)EditActivity.m_editContext).showProgressBar(bShow);
					}
				} catch (Throwable e) {
					MyLog.e("FileManager", "error occured when show ThumbPross.", e);
					e.printStackTrace();
				}
			}						
		};
		handler1.post(r);
	}
	
	/**
	 * The toast is shown for 5000 on the same class-load looper. Nothing is shown if no screen is
	 * current.
	 */
	protected static void doNotifyCreateError()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if(ServiceBindActivity.curContext != null)
						MyToast.showMyToast(ServiceBindActivity.curContext, 
							ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_create_thumbnail_failed), 5000);
				} catch (Throwable e) {
					MyLog.e("FileManager", "error occured when show create thumbnail error msg.", e);
					e.printStackTrace();
				}
			}						
		};
		handlerCreateErrorMsg.post(r);
	}
	
	/**
	 * Failure path for the current file. Unless a stop is in progress, the last list entry is
	 * removed and the file is stored with m_bThumbnailAvail set, so it is not queued again as
	 * pending.
	 */
	private static void doCreatThumbErrProcess(BaseFileInfo.enmCreateResult res)
	{
		if (!MainActivity.m_bStopParsing)
		{
			setError(enmFileManagerErr.errInitFileInfo);
			synchronized (m_list)
			{
				m_list.removeLast();
			}
			
			m_curfileInfo.m_bThumbnailAvail = true;
			m_curfileInfo.updateThumbInfoToDB( db );
		}
		else
			MainActivity.m_bStopParsing = false;
		doNotifyDataSetChanged();
		
		// The toast appears only for the first THUMBNAIL_FAILED. The flag is cleared here and not
		// set again in this class.
		if (m_bShowCreateThumbnailErr)
		{
			if(res == BaseFileInfo.enmCreateResult.THUMBNAIL_FAILED)
			{
				m_bShowCreateThumbnailErr = false;
				doNotifyCreateError();
			}
		}
		m_bAdding = false;
		// Same main-screen handshake as after a successful create, so a click waiting on this file
		// is released on failure too.
		if(ServiceBindActivity.curContext != null)
		{
			if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) && MainActivity.m_bItemClicking)
			{
				synchronized (MainActivity.m_mainWaitObj) {
					MainActivity.m_mainWaitObj.notifyAll();
				}
				synchronized (PreviewActivity.m_previewWaitObj) {
					try {
						PreviewActivity.m_previewWaitObj.wait();
					} catch (InterruptedException e) {
						MyLog.e("FileManager", "error occured while preview obi waiting.", e);
						e.printStackTrace();
					}
				}
			}
		}
	}
}
