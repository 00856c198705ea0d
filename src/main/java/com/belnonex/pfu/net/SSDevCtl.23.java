package com.belnonex.pfu.net;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Scan manager class.
 *
 */
public class SSDevCtl {
	private static HostInfo m_targetDevice;
	/**
	 * send/receive command class of connection manager.
	 */
	public static ConnectionManager m_ConManager;
	public Boolean					m_bScanProcessing = false;
	private Thread					m_threadScan = null;
	/**
	 * scan settings information
	 */
	public ScanSnapSettings			m_scanSettings = null;
	private String					m_strDir = null;
	private int						m_nScanPageCount = 1;
	/**
	 * jpeg folder file path
	 */
	public static String			m_strFolderPath;
    /**
     * error handling: scanner error, can't get file
     */
	public boolean 					m_bErrCannotRead;
	/**
	 * multi feed detected
	 */
	private boolean 				bMultiFeedDetected;
	/**
	 * PDF creator instance
	 */
	public PDFCreater		 		m_Creator = null;
	/**
	 * writing pdf file name
	 */
	public String 					pdfFile =null;
	/**
	 * if have created PDF
	 */
	public boolean 					b_pdfCreated = false;

	public static Boolean			m_bScanStopEnforce;
	public static int     			m_nFileCount;
	public static boolean m_bHopperEmptyNoErr;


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
}
