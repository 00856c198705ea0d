package com.belnonex.pfu.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.DiskChecker;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Service whose sync state is held in static fields, so the queue, the loop flag and the stop flag
 * are shared by every instance and every caller in the process.
 */
public class CloudAPIManager extends Service {
	
	private static Context m_Cxt;
	
	/**
	 * Read at the start of syncWithCloud and again in each catch block; clearing it makes later
	 * calls return false and makes a failing transfer drop its item quietly.
	 */
	public static volatile boolean m_bSyncLoop = false;
	
	/**
	 * Queue of pending items; the USER_STOP branches and the branches taken when the loop is off
	 * remove from it while holding its monitor.
	 */
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();
	
	private static CloudAPI m_currentCloudAPI;
	
	private static SQLiteDatabase db = null;
	
	private static FileManager m_fileManager = null;

	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
		
	/**
	 * One-shot flag checked right after download or upload returns; every path that sees it set
	 * clears it again.
	 */
	public static boolean m_bStopSync = false;
	
	/**
	 * The L on the last factor makes the product long: 2 * 1024 * 1024 = 2,097,152 still fits an
	 * int, and the final multiply gives 2,147,483,648. Without the L, 2^31 would overflow int.
	 */
	private static long MAX_DOWNLOAD_SIZE = 2 * 1024 * 1024 * 1024L;
	
	private int i = 0;
	
	private int downLoadFileCount = 0;
	
	private int uploadFileCount = 0;
	
	/**
	 * Limits repeated error messages: in the branches where isWIFIOnlyNetwork holds, only the
	 * first error after a success is passed to handleError, and later ones just refresh the UI.
	 * Every successful download or upload sets it back to true.
	 */
	private boolean m_bNotifyNetWork = true;
	
	/**
	 * Filled with a formatted message naming the file, always just before the matching handleError
	 * call.
	 */
	private String errorMsg = null;
	
	/**
	 * Runs one queued item through the cloud API. Returns false only on the early exits (null
	 * item, loop off, no API, not logged in, type 4, or a refused item). A transfer that fails
	 * with a caught CloudException or NullPointerException still ends up returning true, so true
	 * means the item was handled, not that it was transferred. Actions other than 1, 2, 6 and 7 do
	 * nothing and also return true.
	 */
	public boolean syncWithCloud(BaseFileInfo fileInfoToSyn) throws CloudException {
		// Download or upload the item according to its sync action.
		MyLog.addLog("CloudAPIManager", "syncWithCloud begin", false);
		if (fileInfoToSyn == null) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && fileInfoToSyn == null", false);
			return false;
		}
		// When we set synchronous loop is false, we should no more sync any file.
		if (!m_bSyncLoop) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && fileInfoToSyn == false", false);
			return false;
		}

		if (m_currentCloudAPI == null) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && m_currentCloudAPI == null", false);
			return false;
		} else if (m_currentCloudAPI.isLogin(m_cloudPreferenceInfo.getCloudToken())) {
			
			// Type 4 items are turned away before any status change or broadcast.
			if(fileInfoToSyn.getFileType()==4)
				return false;
			fileInfoToSyn.getSyncStatus();
			int action = fileInfoToSyn.getSyncAction();
			if (action == 2 || action == 7) {
				MyLog.addLog("CloudAPIManager", "syncWithCloud download ", false);
				// When storage is short, the queue is pruned through removeSyncItems(2) and the
				// storage action is broadcast before anything is fetched.
				if(!DiskChecker.isStroageAvi(fileInfoToSyn.getSize())){
					removeSyncItems(2);
					Intent intent=new Intent();
					intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.store.notavialiable");
					m_Cxt.sendBroadcast(intent);
					MyLog.addLog("CloudAPIManager", "CloudException end wiht false &&DiskChecker.isStroageAvi()==false", false);
					return false;
				}
				
				// The check uses the name with ".tmp" appended, so a name that fits only without
				// those four extra characters is refused as well.
				if (!m_fileManager.checkFilePath(fileInfoToSyn.getName() + ".tmp")) {
					handleError(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
					return false;
				}
				
				// Status 2 is set and broadcast before the remaining checks, so every later
				// refusal path has to reset the status itself.
				fileInfoToSyn.setSyncStatus(2);
				Intent intent = new Intent();
				intent.setAction(
						"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(intent);
				
				try {
					PreferenceInfo preferenceInfo = PreferenceManager.getInstance(
							ServiceBindActivity.curContext).getInfo();
					String remoteParentFolderPath = new String(preferenceInfo.getDataPath());
					getProperFilePath(fileInfoToSyn, remoteParentFolderPath);
					
					fileInfoToSyn.setCloudFolderPath(remoteParentFolderPath);
					fileInfoToSyn.setStrFullPathName(remoteParentFolderPath + File.separator
							+ fileInfoToSyn.getName());
					
					// Fail to download file which is greater than 2GB size.
					// We will not download the file so update the local type to be cloud only.
					if (fileInfoToSyn.getFileType() == 3) {
						// One oversized entry in m_syncList abandons the whole item. It is
						// switched to local type 1, action and status are cleared, page count and
						// size are rebuilt from m_SubFileList, it is saved to the DB and dropped
						// from the queue.
						this.refreshFolderInfoBeforeSync(fileInfoToSyn, action);
						
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_syncList) {
							fileInfo.setFolderLevel(fileInfoToSyn.getFolderLevel() + 1);
							// OneDrive refuses a size equal to the limit (>=), while other clouds
							// refuse only a larger one (>). A file of exactly 2,147,483,648 bytes
							// is therefore skipped on OneDrive only.
							if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
								if (fileInfo.getCloudFileSizeFromDB(db) >= MAX_DOWNLOAD_SIZE) {
									fileInfoToSyn.setFileLocalType(1);
									m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
								
									fileInfoToSyn.setSyncAction(0);
									fileInfoToSyn.setSyncStatus(0);
									fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
									long totalSize = 0;
									for (BaseFileInfo tempInfo: fileInfoToSyn.m_SubFileList) {
										totalSize += tempInfo.getSize();
									}
									fileInfoToSyn.setSize(totalSize);
									fileInfoToSyn.updateFolderToDB(db);
									m_synclist.remove(fileInfoToSyn);
									handleError(CloudError.MAX_DOWNLOAD_SIZE);
									return false;
								}
							} else {
								if (fileInfo.getCloudFileSizeFromDB(db) > MAX_DOWNLOAD_SIZE) {
									fileInfoToSyn.setFileLocalType(1);
									m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
								
									fileInfoToSyn.setSyncAction(0);
									fileInfoToSyn.setSyncStatus(0);
									fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
									long totalSize = 0;
									for (BaseFileInfo tempInfo: fileInfoToSyn.m_SubFileList) {
										totalSize += tempInfo.getSize();
									}
									fileInfoToSyn.setSize(totalSize);
									fileInfoToSyn.updateFolderToDB(db);
									m_synclist.remove(fileInfoToSyn);
									handleError(CloudError.MAX_DOWNLOAD_SIZE);
									return false;
								}
							}
						}
						intent = new Intent();
						intent.setAction(
								"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
						m_Cxt.sendBroadcast(intent);
						// Child paths are built from the parent's full path, so this must run
						// after setStrFullPathName has been called on the parent.
						for (int i = 0; i < fileInfoToSyn.m_syncList.size(); i ++) {
							fileInfoToSyn.m_syncList.get(i).setCloudFolderPath(remoteParentFolderPath + File.separator + fileInfoToSyn.getName());
							fileInfoToSyn.m_syncList.get(i).setStrFullPathName(fileInfoToSyn.getFullPathName() + File.separator + fileInfoToSyn.m_syncList.get(i).getName());
							fileInfoToSyn.m_syncList.get(i).setFolderLevel(fileInfoToSyn.getFolderLevel() + 1);
						}
					} else {
						if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
							if (fileInfoToSyn.getCloudFileSizeFromDB(db) >= MAX_DOWNLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								handleError(CloudError.MAX_DOWNLOAD_SIZE);
								return false;
							}
						} else {
							if (fileInfoToSyn.getCloudFileSizeFromDB(db) > MAX_DOWNLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								handleError(CloudError.MAX_DOWNLOAD_SIZE);
								return false;
							}
						}
					}				
	
					// The transfer starts only after every size check has passed, so nothing is
					// fetched for an item that was already refused.
					m_currentCloudAPI.download(fileInfoToSyn);						
	
					if (m_bStopSync) {
						m_bStopSync = false;
						this.setStatusSyncFailed(fileInfoToSyn, true);
						return false;
					}
	
					// A status of 6 left behind by the download means the item is not counted as
					// done; it is put back to status 1 with zero progress and the list is
					// refreshed.
					if (fileInfoToSyn.getSyncStatus() != 6) {
						downLoadFileCount++;
						m_bNotifyNetWork = true;
						fileInfoToSyn.setIsUploaded(true);
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
						fileInfoToSyn.setIsNeedDownload(0);
						m_fileManager.updateNeedDownload(fileInfoToSyn, 0);
						
						// Insert database and add the new item to list.
						if (action == 2) {
							this.addToDBAfterDownload(fileInfoToSyn);
						} else {
							this.updateDBAfterDownload(fileInfoToSyn);
						}
						this.notifyUIAfterSync(fileInfoToSyn);
						if (fileInfoToSyn.getFileType() == 3) {
							fileInfoToSyn.setStrNameWithoutExt(fileInfoToSyn.getName());
						}
						fileInfoToSyn.recreateThumb(m_Cxt, true); 
						// notifyAll needs the monitor of FileManager.m_list; calling it without
						// the monitor throws IllegalMonitorStateException.
						synchronized (FileManager.m_list) {
							FileManager.m_list.notifyAll();
						}
					} else {
						fileInfoToSyn.setSyncStatus(1);
						fileInfoToSyn.setProgress(0);
						m_Cxt.sendBroadcast(intent);
					}
				}
				catch (CloudException ex) {
					MyLog.e("CloudAPIManager", "syncWithCloud CloudException ", ex);
					
					Log.i("CloudAPIManager", "syncWithCloud CloudException :" + ex.getErrorCode());
					
					if (m_bStopSync) {
						m_bStopSync = false;
					}
					
					// When the loop was turned off during the transfer, the error is not reported.
					// The item is marked failed and removed from the queue.
					if (m_bSyncLoop) {
						switch (ex.getErrorCode()) {
						case INTERNAL_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									// intent still carries the update-UI action, so this only
									// refreshes the list and shows no message.
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
							
						case CLOUD_AUTHENTICATION_ERROR: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
							
						// The item is removed from the queue, the search list (which may be null),
						// the temp list and the cloud DB before the user is told.
						case CLOUD_DATA_NOT_EXIST:{ //该文件不存在
							m_synclist.remove(fileInfoToSyn);
							if(FileManager.mSearchFileList != null)
							{
								FileManager.mSearchFileList.remove(fileInfoToSyn);
							}
							FileManager.mTempFileList.remove(fileInfoToSyn);
							m_fileManager.delCloudDB(fileInfoToSyn);
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(ex.getErrorCode());
						}
							break;
							
						case NETWORK_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								CloudException e = new CloudException(CloudError.SERVER_BUSY);
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(CloudError.SERVER_BUSY);
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(ex.getErrorCode());
							}
						}
							break;
	
						case USER_STOP:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							synchronized (m_synclist) {
								m_synclist.remove(fileInfoToSyn);
							}
						}
						break;
						
						case FILE_WRITE_ERROR:
						{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
  						break;
						
						case CLOUD_DATA_READ_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
						
						case SERVER_BUSY: {
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
	
						default:
						break;
	
						}
					}
					else{
						this.setStatusSyncFailed(fileInfoToSyn, false);
						synchronized (m_synclist) {
							m_synclist.remove(fileInfoToSyn);
						}
					}
					// Sub files that did not download are given an epoch date (new Date(0)), which
					// is earlier than any real modification time. This applies only to
					// GoogleDrive.
					if(fileInfoToSyn.getFileType() == 3){
						if(fileInfoToSyn.m_SubFileList != null && fileInfoToSyn.m_SubFileList.size() > 0 && m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
							for (BaseFileInfo subFileInfo: fileInfoToSyn.m_SubFileList) {
								if(fileInfoToSyn.m_syncSuccList!= null && fileInfoToSyn.m_syncSuccList.size() > 0){
									if(!fileInfoToSyn.m_syncSuccList.contains(subFileInfo)){
										subFileInfo.setCloudLastModifyDate(new Date(0));
									}
								}
								else{
									subFileInfo.setCloudLastModifyDate(new Date(0));
								}
							}
						}
						// Keeps what a partial download did fetch: sub files that are new are
						// added, known ones are updated.
						if(fileInfoToSyn.m_syncSuccList!= null && fileInfoToSyn.m_syncSuccList.size() > 0){
							Log.i("CloudAPIManager", "Success Download SubFile is not null : "+ fileInfoToSyn.m_syncSuccList.size());
							for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
								if(!fileInfoToSyn.m_SubFileList.contains(subFileInfoInFolder)){
									m_fileManager.addJPGInFolder(subFileInfoInFolder, fileInfoToSyn);
								}
								else{
									m_fileManager.updateJpgInFolder(subFileInfoInFolder);
								}
							}
							if(fileInfoToSyn.m_SubFileList!= null && fileInfoToSyn.m_SubFileList.size() > 0){
								m_fileManager.sortSubfileList(fileInfoToSyn.m_SubFileList);
								// get(0) is guarded by the size check above. The thumbnail is
								// rebuilt only if the first sub file after sorting was one of
								// those downloaded.
								BaseFileInfo subFileInfoInFolder_first = fileInfoToSyn.m_SubFileList.get(0);
								if(subFileInfoInFolder_first!=null){
									for(BaseFileInfo _subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder_first.getName().equals(_subFileInfoInFolder.getName())){
											fileInfoToSyn.setStrNameWithoutExt(fileInfoToSyn.getName());
											fileInfoToSyn.recreateThumb(m_Cxt, true); 
											synchronized (FileManager.m_list) {
												FileManager.m_list.notifyAll();
											}
										}
									}
								}
							}
						
							// Cleared so the next attempt starts with an empty success list.
							fileInfoToSyn.m_syncSuccList.clear();
							
						}
					}
				}
			}else if(action == 1 || action == 6) {
				MyLog.addLog("CloudAPIManager", "syncWithCloud upload ", false);
				
				fileInfoToSyn.setSyncStatus(2);
				Intent intent = new Intent();
				intent.setAction(
						"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(intent);
				
				MyLog.addLog("CloudAPIManager", "Upload progress bar begin", false);
				try {
					// Skip uploading to Dropbox if there is some illegal draw characters.
					if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
						Log.i("CloudAPIManager", "Check the file name before uploading it to Dropbox!");
						if (isContainsEmoji(fileInfoToSyn.getName())) {
							Log.i("CloudAPIManager", "File name contains the draw text.");
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(CloudError.IIIEGAL_FILE_NAME);
							return false;
						}
					}
					
					// Get the shared path from cloud server
					if (fileInfoToSyn.getFolderLevel() == 1
							|| fileInfoToSyn.getFolderGuid() == null
							|| fileInfoToSyn.getFolderGuid().equals("")) {
						m_currentCloudAPI.setSharePathEmpty();
						String shareFolderGuid = m_currentCloudAPI.GetSharePath();
						fileInfoToSyn.setFolderGuid(shareFolderGuid);
						FileManager.mTraceList.get(0).setRemotePath(shareFolderGuid);
					}
					
					// Check whether the file already exists on the cloud.
					if (isCurrentFileExist(fileInfoToSyn)) {
						if (action == 1) {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.err_msg_upload_file_exist_upload), fileInfoToSyn.getName());
							handleError(CloudError.CLOUD_DATA_ALREADY_EXISTS);
							return false;
						}
					} else {
						if (action == 6) {
							m_synclist.remove(fileInfoToSyn);
							FileManager.mCloudFileList.remove(fileInfoToSyn);
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(CloudError.CLOUD_DATA_NOT_EXIST);
							return false;
						}
					}
					
					// 2,147,483,648 bytes by default and 104,857,600 bytes (100 MiB) for OneDrive.
					// Uploads use a strict >, so a file of exactly the limit is still sent.
					long MAX_UPLOAD_SIZE = 2 * 1024 * 1024 * 1024L;
					if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
						MAX_UPLOAD_SIZE = 100 * 1024 * 1024L;
					}
					
					if (fileInfoToSyn.getFileType() == 3) {
						this.refreshFolderInfoBeforeSyncForUpload(fileInfoToSyn, action);
						
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_syncList) {
							if (fileInfo.getSize() > MAX_UPLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								
								handleError(CloudError.MAX_UPLOAD_SIZE);
								
								return false;
							}
						}
						
						intent = new Intent();
						intent.setAction(
								"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
						m_Cxt.sendBroadcast(intent);
					} else {
						if (fileInfoToSyn.getSize() > MAX_UPLOAD_SIZE) {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
						
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(CloudError.MAX_UPLOAD_SIZE);
							return false;
						}
					}
					// m_bStopSync is checked only after upload returns; a stop requested during
					// the call is handled here.
					m_currentCloudAPI.upload(fileInfoToSyn);
					
					if (m_bStopSync) {
						m_bStopSync = false;
						this.setStatusSyncFailed(fileInfoToSyn, true);
						return false;
					}
					
					if (action == 1) {
						FileManager.mCloudFileList.add(fileInfoToSyn);
						m_fileManager.addToCloudDB(fileInfoToSyn, true);
					} else if (action == 6) {
						if (fileInfoToSyn.getFileType() == 3 && fileInfoToSyn.getNeedDelete(db) == 1) {
							// Iterator.remove is used so sub files can be dropped during the walk
							// without a ConcurrentModificationException. The first failed delete
							// marks that sub file with action 5 and stops the walk, leaving the
							// remaining flagged sub files as they are.
							Iterator<BaseFileInfo> jpgIterator = fileInfoToSyn.m_SubFileList.iterator();
							while (jpgIterator.hasNext()) {
								BaseFileInfo jpgFileInfo = jpgIterator.next();
								if (jpgFileInfo.getNeedDelete(db) == 1) {
									Log.i("CloudAPIManager", "Need Delete JPG File : " + jpgFileInfo.getName());
									boolean bJPGDeleted = this.deleteJPGInCloudFile(jpgFileInfo);
									if (!bJPGDeleted) {
										jpgFileInfo.setSyncAction(5);
										jpgFileInfo.setSyncStatus(0);
										break;
									} else {
										m_fileManager.deleteJPGInFolderFromDB(jpgFileInfo, fileInfoToSyn);
										jpgIterator.remove();
									}
								}
							}
							
							fileInfoToSyn.setIsNeedDelete(0);
							m_fileManager.updateNeedDelete(fileInfoToSyn, 0);
							// Page count and size are recomputed after the deletions so they match
							// the sub files that remain.
							fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
							int totalSize = 0;
							for (BaseFileInfo fileInfo: fileInfoToSyn.m_SubFileList) {
								totalSize += fileInfo.getSize();
							}
							fileInfoToSyn.setSize(totalSize);
						}
						if(fileInfoToSyn.m_syncSuccList != null) {
							fileInfoToSyn.m_syncSuccList.clear();
						}
						m_fileManager.updateCloudDB(fileInfoToSyn, true);
					}
					this.notifyUIAfterSync(fileInfoToSyn);
					
					// After a successful upload, the item row in file_info and each sub-file row
					// in folder_info get their edit flag cleared, their cloud time stored and are
					// marked uploaded.
					if (fileInfoToSyn.getFileType() == 3) {
						if (fileInfoToSyn.isLocalEdit()) {
							fileInfoToSyn.setIsLocalEdit(false);
							fileInfoToSyn.updateLocalEditToDB(db, 0, "file_info");
						}
						
						for (BaseFileInfo jpgFileInfo: fileInfoToSyn.m_SubFileList) {
							if (jpgFileInfo.isLocalEdit()) {
								jpgFileInfo.setIsLocalEdit(false);
								jpgFileInfo.updateLocalEditToDB(db, 0, "folder_info");
							}
							
							if (jpgFileInfo.getCloudLastModifyDate() != null) {
								jpgFileInfo.updateCloudModifyTimeToDB(db, jpgFileInfo.getCloudLastModifyDate().getTime(), "folder_info");
							}
							jpgFileInfo.updateIsUploadedToDB(db, 1, "folder_info");
						}
						
						if (fileInfoToSyn.getCloudLastModifyDate() != null) {
							fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
						}
						// A null sub-file list is stored as a count of 0.
						fileInfoToSyn.updateFolderJpgNumToDB(db, fileInfoToSyn.getSubFileList() == null ? 0 : fileInfoToSyn.getSubFileList().size());
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
						
					} else if (fileInfoToSyn.getFileType() == 1
							|| fileInfoToSyn.getFileType() == 2) {
						fileInfoToSyn.updateLocalEditToDB(db, 0, "file_info");
						if (fileInfoToSyn.getCloudLastModifyDate() != null) {
							fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
						}
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
					}
	
					// Store the remote path of the file.
					fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
					if (fileInfoToSyn.getFileType() == 3) {
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_SubFileList) {
							if (fileInfo.getFullPathName() != null) {
								fileInfo.updateRemotePathToDB(db, fileInfo.getRemotePath(), "folder_info");
							}
						}
					}
					
					// A success re-arms m_bNotifyNetWork, so the next error is shown again.
					uploadFileCount++;
					m_bNotifyNetWork = true;
				}
				catch (CloudException ex) {
					ex.printStackTrace();
					
					MyLog.e("CloudAPIManager", "syncWithCloud CloudException", ex);
					Log.i("CloudAPIManager", "syncWithCloud CloudException :" + ex.getErrorCode());
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					ex.printStackTrace(printWriter);
					printWriter.close();
					String strErrorInfo = writer.toString();
					try {
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					MyLog.addLog("CloudAPIManager", strErrorInfo, true);
					
	
					if (m_bStopSync) {
						m_bStopSync = false;
					}
					
					if (m_bSyncLoop) {
						// The uploaded flag is reset to 0 before the error is classified. The
						// CLOUD_DATA_NOT_EXIST case sets it back to 1 for action 6.
						fileInfoToSyn.updateIsUploadedToDB(db, 0, "file_info");
						switch (ex.getErrorCode()) {
						case INTERNAL_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
							
						case CLOUD_AUTHENTICATION_ERROR: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
							
						case MAX_VALUE: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
						
						case CLOUD_FILE_NO_AUTHORITY:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY);
						}
							break;
							
						// The local file record is deleted through m_fileManager before the error
						// is reported.
						case FILE_NOT_FOUND:{
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.move_file_not_extist), fileInfoToSyn.getName());
							m_fileManager.deleteFile(m_Cxt, fileInfoToSyn);
							handleError(ex.getErrorCode());
							
						}
							break;
						
						case USER_STOP:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							
						}
							break;
							
						case CLOUD_DATA_NOT_EXIST:{ //要删除的文件不存在
							fileInfoToSyn.setProgress(0);
							fileInfoToSyn.setSyncStatus(0);
							fileInfoToSyn.setSyncAction(0);
							if(action == 6)
								fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
							
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(ex.getErrorCode());
						}
							break;
							
						case CLOUD_DATA_READ_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
	
						case NETWORK_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								CloudException e = new CloudException(CloudError.SERVER_BUSY);
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(CloudError.SERVER_BUSY);
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(ex.getErrorCode());
							}
						}
							break;
						
						case SERVER_BUSY: {
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
						
						// removeSyncItems(1) prunes the queue as a whole, not only this item.
						case EXCEEDED_MAX_SIZE:{
							
							removeSyncItems(1);
							handleError(ex.getErrorCode());
					
						}
							break;
						
						// A size refusal from the server is treated like the local size check: the
						// item goes back to local type 1 and leaves the queue.
						case MAX_UPLOAD_SIZE: {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
						
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(ex.getErrorCode());
						}
							break;
	
						default:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
							
						}
						break;
	
						}
					}
					else{	
						fileInfoToSyn.setProgress(0);
						fileInfoToSyn.setSyncStatus(0);
						synchronized (m_synclist) {
							m_synclist.remove(fileInfoToSyn);
						}
						m_Cxt.sendBroadcast(intent);
					}
					
					// After a failed upload with the jpg folder flag set: sub files still in
					// m_syncList are marked as edited again, sub files already sent are recorded
					// as uploaded, the parent is marked as edited, and the flag is cleared. The
					// NullPointerException handler below repeats this block, so both copies must
					// be changed together.
					if (fileInfoToSyn.getFileType() == 3) {
						if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
							if (fileInfoToSyn.m_syncList != null
									&& fileInfoToSyn.m_syncList.size() > 0) {
								for (BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncList) {
									Log.i("CloudAPIManager", "Faile Sync Sub File : "
											+ subFileInfoInFolder.getName());
									subFileInfoInFolder.setIsLocalEdit(true);
									subFileInfoInFolder.updateLocalEditToDB(db, 1, "folder_info");
								}
							}
							if(fileInfoToSyn.m_syncSuccList != null && fileInfoToSyn.m_syncSuccList.size() > 0){
								for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder.isLocalEdit()){
											subFileInfoInFolder.setIsLocalEdit(false);
											subFileInfoInFolder.updateLocalEditToDB(db, 0, "folder_info");
										}
										if(subFileInfoInFolder.getCloudLastModifyDate()!=null){
											subFileInfoInFolder.updateCloudModifyTimeToDB(db, subFileInfoInFolder.getCloudLastModifyDate().getTime(), "folder_info");
										}
									subFileInfoInFolder.updateIsUploadedToDB(db, 1, "folder_info");
									subFileInfoInFolder.updateRemotePathToDB(db, subFileInfoInFolder.getRemotePath(), "folder_info");
									if(fileInfoToSyn.getSyncAction() == 1){
										m_fileManager.addToCloudDB(subFileInfoInFolder, false);
									}
									else if(subFileInfoInFolder.getSyncAction() == 6)
									{
										m_fileManager.updateCloudDB(subFileInfoInFolder, false);
									}
								}
							}
							fileInfoToSyn.setIsLocalEdit(true);
							fileInfoToSyn.updateLocalEditToDB(db, 1, "file_info");
							if (fileInfoToSyn.getCloudLastModifyDate() != null) {
								fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
							}
							fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
							if(fileInfoToSyn.getSyncAction() == 1)
							{
								m_fileManager.addToCloudDB(fileInfoToSyn, false);
							}
							else if(fileInfoToSyn.getSyncAction() == 6){
								m_fileManager.updateCloudDB(fileInfoToSyn, false);
							}
							m_cloudPreferenceInfo.setJpgFolderCreated(false);
						}
					}
				}
				catch(NullPointerException ex){
					MyLog.e("CloudAPIManager", "Upload Stop ", ex);
					Log.i("CloudAPIManager", "Upload Stop "+fileInfoToSyn.getName() + " : " + ex);
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					ex.printStackTrace(printWriter);
					printWriter.close();
					String strErrorInfo = writer.toString();
					try {
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					MyLog.addLog("CloudAPIManager", strErrorInfo, true);
					
					this.setStatusSyncFailed(fileInfoToSyn, false);
					if (m_bNotifyNetWork) {
						handleError(CloudError.SERVER_BUSY);
						m_bNotifyNetWork = false;
					} else {
						m_Cxt.sendBroadcast(intent);
					}
					
					if (fileInfoToSyn.getFileType() == 3) {
						if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
							if (fileInfoToSyn.m_syncList != null
									&& fileInfoToSyn.m_syncList.size() > 0) {
								for (BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncList) {
									Log.i("CloudAPIManager", "Faile Sync Sub File : "
											+ subFileInfoInFolder.getName());
									subFileInfoInFolder.setIsLocalEdit(true);
									subFileInfoInFolder.updateLocalEditToDB(db, 1, "folder_info");
								}
							}
							if(fileInfoToSyn.m_syncSuccList != null && fileInfoToSyn.m_syncSuccList.size() > 0){
								for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder.isLocalEdit()){
											subFileInfoInFolder.setIsLocalEdit(false);
											subFileInfoInFolder.updateLocalEditToDB(db, 0, "folder_info");
										}
										if(subFileInfoInFolder.getCloudLastModifyDate()!=null){
											subFileInfoInFolder.updateCloudModifyTimeToDB(db, subFileInfoInFolder.getCloudLastModifyDate().getTime(), "folder_info");
										}
									subFileInfoInFolder.updateIsUploadedToDB(db, 1, "folder_info");
									subFileInfoInFolder.updateRemotePathToDB(db, subFileInfoInFolder.getRemotePath(), "folder_info");
									if(fileInfoToSyn.getSyncAction() == 1){
										m_fileManager.addToCloudDB(subFileInfoInFolder, false);
									}
									else if(subFileInfoInFolder.getSyncAction() == 6)
									{
										m_fileManager.updateCloudDB(subFileInfoInFolder, false);
									}
								}
							}
							fileInfoToSyn.setIsLocalEdit(true);
							fileInfoToSyn.updateLocalEditToDB(db, 1, "file_info");
							if (fileInfoToSyn.getCloudLastModifyDate() != null) {
								fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
							}
							fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
							if(fileInfoToSyn.getSyncAction() == 1)
							{
								m_fileManager.addToCloudDB(fileInfoToSyn, false);
							}
							else if(fileInfoToSyn.getSyncAction() == 6){
								m_fileManager.updateCloudDB(fileInfoToSyn, false);
							}
							m_cloudPreferenceInfo.setJpgFolderCreated(false);
						}
					}
				}
			}
			MyLog.addLog("CloudAPIManager", "syncWithCloud end", false);
			return true;
		} else {
			// Reached when isLogin returns false for the stored token.
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && m_currentCloudAPI == null", false);
			return false;
		}
	}
}
