package com.belnonex.pfu.net;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudUser;
import com.belnonex.pfu.cloudapi.DropBoxCoreAPI;
import com.belnonex.pfu.cloudapi.GoogleDriveAPI;
import com.belnonex.pfu.cloudapi.OneDriveAPI;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class CloudAPIManager extends Service {

	/**
	 * These fields are static, so every instance of the service shares one API, database and
	 * preference set.
	 */
	private static Context m_Cxt;
	private static CloudAPI m_currentCloudAPI;
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();

	public boolean currentAPIEquals(String apiName) {
		MyLog.addLog("CloudAPIManager","currentAPIEquals begin : " + apiName, false);
		if (m_currentCloudAPI == null || m_currentCloudAPI.getClass() == null
				|| m_currentCloudAPI.getClass().equals("") || apiName == null || apiName.equals("")) {
			MyLog.addLog("CloudAPIManager","currentAPIEquals : Parameters is null!!"
					+ m_currentCloudAPI, false);
			return false;
		}
		if(apiName.equals("Dropbox")){
			// Classes are compared exactly, so a subclass does not match. Unknown names return
			// false.
			if (m_currentCloudAPI.getClass() == DropBoxCoreAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_DROPBOX!!", false);
				return true;
			}
		} else if (apiName.equals("GoogleDrive")) {
			if (m_currentCloudAPI.getClass() == GoogleDriveAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_GOOGLEDRIVE!!", false);
				return true;
			}
		} else if (apiName.equals("Sugarsync")) {
			if (m_currentCloudAPI.getClass() == SugarSyncApi.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_SUGARSYNC!!", false);
				return true;
			}
		} else if (apiName.equals("OneDrive")) {
			if (m_currentCloudAPI.getClass() == OneDriveAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_ONEDRIVE!!", false);
				return true;
			}
		}
		MyLog.addLog("CloudAPIManager","currentAPIEquals : Not Equals!!" + m_currentCloudAPI, false);
		return false;
	}

	// Local files found in the cloud go to sameItemList, local-only ones to insertItemList,
	// cloud-only ones to deleteItemList.
	public void classifyList(ArrayList<BaseFileInfo> fileList, ArrayList<BaseFileInfo> remoteFileList, ArrayList<BaseFileInfo> insertItemList, ArrayList<BaseFileInfo> sameItemList, ArrayList<BaseFileInfo> deleteItemList, boolean bResynchronize) {
		boolean existSameList = false;
		boolean existDeleteList = false;
		for (BaseFileInfo info : fileList) {
			existSameList = false;
			for(BaseFileInfo remoteinfo : remoteFileList){
				// Matching is by exact, case-sensitive name only. A local item matching several
				// remote items is added to sameItemList once per match.
				if(info.getName().equals(remoteinfo.getName())){
					info.setRemotePath(remoteinfo.getRemotePath());
					if(m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
						info.setGoogleDriveID(remoteinfo.getGoogleDriveID());
					}
					// Each output list may be null, and then that category is not collected.
					if(sameItemList != null){
						sameItemList.add(info);
					}
					// A local item with no stored cloud date is never marked 5. Otherwise any
					// difference from the remote date marks it 5, which
					// refreshFolderInfoBeforeSync treats as changed.
					if(info.getCloudLastModifyDate()!=null&&info.getCloudLastModifyDate().getTime()!=remoteinfo.getCloudLastModifyDate().getTime()){
						info.setSyncAction(5);
					}
					// Only a Google Drive resync copies the remote date onto the local item.
					if(bResynchronize&&m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive"))
					{
						info.setCloudLastModifyDate(remoteinfo.getCloudLastModifyDate());
					}			
					existSameList = true;
				}
			}
			if (existSameList == false) {
				if(insertItemList != null){
					insertItemList.add(info);
				}
			}
		}
		for(BaseFileInfo remoteinfo : remoteFileList){
			existDeleteList = false;
			for (BaseFileInfo info : fileList) {
				if(info.getName().equals(remoteinfo.getName())){
					existDeleteList = true;
				}
			}
			if(existDeleteList == false){
				if(deleteItemList != null){
					deleteItemList.add(remoteinfo);
				}
			}
		}
	}

	private static Thread m_threadDownSync;
	private static SQLiteDatabase db;
	private static FileManager m_fileManager;
	private static CloudPreferenceInfo m_cloudPreferenceInfo;
	public static boolean cancelFlag;
	public static boolean m_bStopSync;

	private static ConnectionManager m_cM;

	/**
	 * Only the last factor is long, so 2*1024*1024 is done in int (2097152) and then widened,
	 * giving 2147483648 bytes (2 GiB). Without the L every step is int and the product wraps to
	 * -2147483648.
	 */
	private static long MAX_DOWNLOAD_SIZE = 2*1024*1024*1024L;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void setConnectServiceRef(ConnectionManager m_ImageService) {
		m_cM = m_ImageService;
	}

	public void refreshFolderInfoBeforeSyncForUpload(BaseFileInfo folderInfo,int syncAction) {
		MyLog.addLog("CloudAPIManager","setFolderSyncList begin ", false);
		// Sub-files are loaded from the database only when the list is null or empty.
		if(folderInfo.m_SubFileList == null || folderInfo.m_SubFileList.isEmpty()){
			FileManager fileMgr = null;
			fileMgr = FileManager.getInstance(m_Cxt);
			fileMgr.setFolderSubListFromDB(folderInfo);
		}

		// The existing sync list is emptied and reused, not replaced.
		if (folderInfo.m_syncList == null) {
			folderInfo.m_syncList = new ArrayList<BaseFileInfo>();
		} else {
			folderInfo.m_syncList.clear();
		}
		if(syncAction == 1){
			/*********copy data **********/
			folderInfo.m_syncList.addAll(folderInfo.m_SubFileList);
		}else if (syncAction == 6){            //上传本地修改的文件
			for(BaseFileInfo subInfo:folderInfo.m_SubFileList){
				if(subInfo.isLocalEdit()){
					folderInfo.m_syncList.add(subInfo);
				}
			}
		}

		// Each queued item is given the folder name and a full path of folder path, separator and
		// name.
		for (BaseFileInfo info : folderInfo.m_syncList) {
			info.setStrFolderName(folderInfo.getName());
			info.setCloudFolderPath(folderInfo.getFullPathName());
			info.setStrFullPathName(info.getCloudFolderPath() + File.separator + info.getName());
		}
		MyLog.addLog("CloudAPIManager","setFolderSyncList end ", false);
	}

	public void refreshFolderInfoBeforeSync(BaseFileInfo folderInfo,int syncAction) throws CloudException {
		MyLog.addLog("CloudAPIManager","setFolderSyncList begin ", false);
		if(folderInfo.m_SubFileList == null || folderInfo.m_SubFileList.isEmpty()){
			FileManager fileMgr = null;
			fileMgr = FileManager.getInstance(m_Cxt);
			fileMgr.setFolderSubListFromDB(folderInfo);
		}

		ArrayList<BaseFileInfo> cloudChildList = new ArrayList<BaseFileInfo>();
		ArrayList<BaseFileInfo> syncList = null;
		ArrayList<BaseFileInfo> sameList = null;
		ArrayList<BaseFileInfo> insertList = null;
		// With no remote path the cloud is not queried, and syncList, sameList and insertList stay
		// null.
		if(folderInfo.getRemotePath() != null && !folderInfo.getRemotePath().equals("")){
			// The changed key is kept off only for this listing and switched back on right after
			// it.
			m_currentCloudAPI.setKeepChangedKey(false);
			if(m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
				// Google Drive folders are looked up by their Drive ID, the other services by
				// remote path.
				m_currentCloudAPI.getCloudFileInfo(cloudChildList, folderInfo.getGoogleDriveID(), 3);
			}else{
				m_currentCloudAPI.getCloudFileInfo(cloudChildList, folderInfo.getRemotePath(), 3);
			}
			m_currentCloudAPI.setKeepChangedKey(true);

			//update database
			updateCloudDB(folderInfo,cloudChildList);
			
			insertList = new ArrayList<BaseFileInfo>();
			sameList = new ArrayList<BaseFileInfo>();
			syncList = new ArrayList<BaseFileInfo>();
			if(syncAction == 2)
				syncList.addAll(cloudChildList);
			else if(syncAction == 7)
				classifyList(folderInfo.m_SubFileList, cloudChildList, insertList, sameList, syncList, true);
			else
				classifyList(folderInfo.m_SubFileList, cloudChildList, insertList, sameList,
				syncList, false);
			// Insert items exist only locally, so any remote path or Drive ID left on them is
			// cleared.
			for(BaseFileInfo insertInfo:insertList){
				insertInfo.setRemotePath("");
				insertInfo.setGoogleDriveID("");
			}
		}
			
		if (folderInfo.m_syncList == null) {
			folderInfo.m_syncList = new ArrayList<BaseFileInfo>();
		} else {
			folderInfo.m_syncList.clear();
		}
		if(syncAction == 1){
			/*********copy data **********/

			folderInfo.m_syncList.addAll(folderInfo.m_SubFileList);
			
		}else if (syncAction == 2){
			if(syncList != null){
				/*********copy data **********/
				folderInfo.m_SubFileList = (ArrayList<BaseFileInfo>) syncList.clone();
				folderInfo.m_syncList.addAll(syncList);
				// Page count equals the number of cloud children. For example, 3 children of 100,
				// 200 and 300 bytes give 3 pages and a size of 600.
				int totalpage = syncList.size();

				folderInfo.setCloudFolderPageNum(totalpage);
				folderInfo.setTotalPage(totalpage);

				long size = 0;
				for(BaseFileInfo subInfo:syncList){
					size += subInfo.getSize();
				}
				folderInfo.setSize(size);

				//layout Update
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(updateIntent);
			}
		}else if (syncAction == 6){
			//upload
			if(insertList != null && insertList.size()>0){
				String fullPath;
				File currentFile;
				// iterate over a copy, entries are removed from insertList below
				for(BaseFileInfo subInfo:new ArrayList<BaseFileInfo>(insertList)){
					if(subInfo.getFullPathName()!=null&&!subInfo.getFullPathName().equals("")){
						fullPath = subInfo.getFullPathName();
					}else{
						fullPath = subInfo.getFolderPath() + File.separator + subInfo.getName();
					}

					currentFile  = new File(fullPath);
					// A local-only entry whose file is gone is dropped from both insertList and
					// the sub-file list, so it is neither uploaded nor kept.
					if(!currentFile.exists()){
						insertList.remove(subInfo);
						folderInfo.m_SubFileList.remove(subInfo);
					}
				}
			}
			folderInfo.m_syncList.addAll(insertList);
			if(sameList != null){
				for(BaseFileInfo subInfo:sameList){
					// Locally edited files are uploaded whether or not the cloud date changed.
					if(subInfo.isLocalEdit()){
						folderInfo.m_syncList.add(subInfo);
						continue;
					}
					if(subInfo.getSyncAction() == 5){
						String fullPath = "";
						if(subInfo.getFullPathName()!=null&&!subInfo.getFullPathName().equals("")){
							fullPath = subInfo.getFullPathName();
						}else{
							fullPath = subInfo.getFolderPath() + File.separator + subInfo.getName();
						}
						File subInfoFile = new File(fullPath);
						if(subInfoFile.exists()) {
							folderInfo.m_syncList.add(subInfo);
							// Resetting to 0 keeps the entry from being queued again on the next
							// classification.
							subInfo.setSyncAction(0);
						} else {
							// file is gone locally: only take over the cloud date and size
							String subInfoFileName = subInfoFile.getName();
							for(BaseFileInfo folderListInfo:folderInfo.m_SubFileList){
								if(subInfoFileName.equals(folderListInfo.getName())){
									for(BaseFileInfo cloudListInfo:cloudChildList){
										if(folderListInfo.getName().equals(cloudListInfo.getName())){
											folderListInfo.setCloudLastModifyDate(cloudListInfo.getCloudLastModifyDate());
											folderListInfo.setSize(cloudListInfo.getSize());
											break;
										}
									}
								}
							}
						}
					}
				}
			}

		}else if (syncAction == 7){
			boolean isOverSize = false;
			for(BaseFileInfo cloudInfo:cloudChildList){
				// OneDrive also rejects a file of exactly 2147483648 bytes. The other services
				// reject only files larger than that.
				boolean overSize = m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
						? cloudInfo.getSize() >= MAX_DOWNLOAD_SIZE : cloudInfo.getSize() > MAX_DOWNLOAD_SIZE;
				if(overSize){
					Log.i("CloudAPIManager", "Download Sub File (isOverSize) : " + true);
					isOverSize = true;
					break;
				}
			}
			folderInfo.m_syncList.addAll(syncList);
			// If any cloud file is over the limit, local-only JPGs are kept rather than deleted.
			if(!isOverSize && insertList != null && insertList.size()>0){
				for(BaseFileInfo insertInfo:insertList){
					m_fileManager.deleteJPGInFolder(insertInfo, folderInfo);
				}
			}
			// The folder's cloud date advances only when a date was recorded this round.
			if(folderInfo.getCloudModifyDateThisTime() != null){
				folderInfo.setCloudLastModifyDate(folderInfo.getCloudModifyDateThisTime());
			}
			if(sameList != null){
				for(BaseFileInfo subInfo:sameList){
					if(subInfo.getSyncAction() == 5){
						folderInfo.m_syncList.add(subInfo);
						subInfo.setSyncAction(0);
					}
				}
			}
			int totalpage = cloudChildList.size();

			folderInfo.setCloudFolderPageNum(totalpage);
			folderInfo.setTotalPage(totalpage);

			long size = 0;
			for(BaseFileInfo subInfo:cloudChildList){
				size += subInfo.getSize();
			}
			folderInfo.setSize(size);
							
			//update database
			folderInfo.updateFolderToDB(db);
		}
		for(BaseFileInfo subInfo:folderInfo.m_syncList){
			subInfo.setStrFolderName(folderInfo.getName());

			// Only upload actions 1 and 6 rewrite the cloud folder path and full path. For
			// example, folder "/a/b" and name "x.jpg" give "/a/b/x.jpg".
			if(syncAction == 1||syncAction == 6){
				subInfo.setCloudFolderPath(folderInfo.getFullPathName());
				subInfo.setStrFullPathName(subInfo.getCloudFolderPath() + File.separator + subInfo.getName());
			}
		}
		MyLog.addLog("CloudAPIManager","setFolderSyncList end", false);
	}
	
	private void updateCloudDB(BaseFileInfo folderInfo,
			ArrayList<BaseFileInfo> cloudChildList) {
		BaseFileInfo folder = new FolderFileInfo();
		folder.setFileType(3);
		folder.setStrName(folderInfo.getName());
		
		folder.setRemotePath(folderInfo.getRemotePath());
		folder.setGoogleDriveID(folderInfo.getGoogleDriveID());
		
		long size = 0;
		for(BaseFileInfo subInfo:cloudChildList){
			size += subInfo.getSize();
		}
		
		folder.setDate(folderInfo.getDate());	
		folder.setCloudLastModifyDate(folderInfo.getCloudLastModifyDate());

		// A fresh type-3 folder record is built, so only the fields set here reach updateCloudDB.
		int totalpage = cloudChildList.size();
		folder.setTotalPage(totalpage);
		folder.setCloudFolderPageNum(totalpage);
		
		folder.setSubFileList(cloudChildList);
		folder.setSize(size);
		m_fileManager.updateCloudDB(folder, true);
	}
	public void getSharePath() throws CloudException {
		String id = null;
		try {
			id = m_currentCloudAPI.GetSharePath();
			// The share id becomes the remote root path and is saved at once. Errors are logged
			// and rethrown.
			CloudPreferenceInfo.getInstance().setStrRemoteRootPath(id);
			CloudPreferenceInfo.getInstance().saveCloudSetting(m_Cxt);
		} catch (CloudException e) {
			MyLog.e("CloudAPIManager", "getSharePath()", e);
			e.printStackTrace();
			throw e;
		}
	}

	public void cancelDownlad(BaseFileInfo info) {
		MyLog.addLog("CloudAPIManager","cancelDownlad begin", false);
		if (m_currentCloudAPI != null) {
			try {
				// The flag is set before stopDownload, so it stays true even if stopDownload
				// throws.
				cancelFlag = true;
				m_currentCloudAPI.stopDownload();
			} catch (Exception e) {
				MyLog.e("CloudAPIManager","cancelDownlad Exception end", e);
				e.printStackTrace();
			}
		}
		MyLog.addLog("CloudAPIManager","cancelDownlad end", false);
	}

	public void donwload(BaseFileInfo fileInfo) {
		// Each call starts a new thread and overwrites the reference to the previous one.
		m_threadDownSync = new Thread(new DownLoadRunnable(fileInfo));
		m_threadDownSync.start();
	}
	
	/**
	 * An empty string runs the loop zero times and returns false.
	 */
	public boolean isContainsEmoji(String str) {
		if(str == null || str.length() < 0)
		{
			return false;
		}
		char temp;
		for(int i=0;i<str.length();i++){
			temp = str.charAt(i);
			if(!isNotEmojiCharacter(temp)){
				Log.i("CloudAPIManager", temp + " : Contains emoji is true!");
				return true;
			}
		}
		return false;
	}

	/**
	 * A char is one UTF-16 unit, so it never exceeds 0xFFFF and the last range never matches.
	 * Characters above 0xFFFF arrive as surrogate halves (0xD800–0xDFFF), which no range accepts,
	 * so they count as emoji. Control characters other than tab, LF and CR, and 0xFFFE/0xFFFF,
	 * count too.
	 */
	private	boolean isNotEmojiCharacter(char c)
	{
		return (c == 0x0) ||
		(c == 0x9) ||
		(c == 0xA) ||
		(c == 0xD) ||
		((c >= 0x20) && (c <= 0xD7FF)) ||
		((c >= 0xE000) && (c <= 0xFFFD)) ||
		((c >= 0x10000) && (c <= 0x10FFFF));
	}
	public static boolean isCurrentFileExist(BaseFileInfo fileInfo) throws CloudException {
		boolean isExistInList = m_currentCloudAPI.isExistInCloudIgnoreSublist(fileInfo);
		return isExistInList;
	}

	public static CloudUser getUserInfo() {
		CloudUser userInfo = null;
		try{
			userInfo = m_currentCloudAPI.getUser();
		}catch (Exception e) {
			MyLog.e("CloudAPIManager", "getUserInfo() ", e);
			e.printStackTrace();
		}
		return userInfo;
	}
	
	public static boolean isNewNameExistInCloud(BaseFileInfo fileInfo, String strNewName){
		   boolean bInCloud = false;
		   try
		   {
			   // If the check throws, the name is assumed free.
			   bInCloud = m_currentCloudAPI.isNewNameExistInCloud(fileInfo, strNewName);
		   }
		   catch (Exception e)
		   {
			   MyLog.e("CloudAPIManager", "isNewNameExistInCloud() ", e);
			   e.printStackTrace();
		   }
		   return bInCloud;

	}	
	
	public boolean isFolderChanged(BaseFileInfo fileInfo){
		// If the check throws, the folder is assumed changed.
		boolean bInCloud = true;;
		try
		{
			bInCloud = m_currentCloudAPI.isFolderChanged(fileInfo);
		}
		catch (Exception e)
		{
			MyLog.e("CloudAPIManager", "isFolderChanged() ", e);
			e.printStackTrace();
		}
		return bInCloud;		
	}
	
	public boolean isBeWaitClick=true;
	// blocks until isBeWaitClick is cleared by the dialog
	public void showMergerDialog(){
		// This polls every 100 ms and blocks the calling thread, so it must not run on the main
		// thread. An interrupt is swallowed and waiting continues.
		MainActivity.dialogHandler.sendEmptyMessage(1);
		while(isBeWaitClick)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private String errorMsg = null;
	private int i = 0;
	public boolean checkSyncFile(BaseFileInfo baseFileInfo, int action) {
		boolean isSyncFile = false;
			// A message is set only when the network is up, a cloud type is chosen and the file is
			// syncing. Otherwise the result is false and nothing is posted.
			if(isNetworkAvailable(m_Cxt))
			{
				if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
				{
					isSyncFile = this.isSyncFile(baseFileInfo);
					if(isSyncFile)
					{
						
						switch (action) {
						case 0:
							// Sync actions 1 and 6 are uploads. Any other value is reported as a
							// download.
							if(baseFileInfo.getSyncAction()!=1
									&&baseFileInfo.getSyncAction()!=6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 1:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 2:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 3:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 4:
							// File type 4 gets a fixed message instead of the upload/download
							// choice.
							if(baseFileInfo.getFileType()==4)
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							else if(baseFileInfo.getSyncAction()==1
									||baseFileInfo.getSyncAction()	==6)
									errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							
							break;
						case 5:
							if(baseFileInfo.getFileType()==4)
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_folder_upload);
							else if(baseFileInfo.getSyncAction()==1
									||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						default:
							errorMsg = "";
							break;
						}
						handler.sendEmptyMessage(0);
					}
				}
			}
		return isSyncFile;
	}
	
	public void isSyncContinue()
	{
		if (m_synclist != null && m_synclist.size() > 0) {
			boolean bSyncFailedflag = false;
			BaseFileInfo info = getFile();
			if (info == null) {
				return;
			}
			// Sync status 2 counts as failed. Syncing is stopped and reported as a network error.
			if (info != null && info.getSyncStatus() == 2) {
				bSyncFailedflag = true;
			}
			if(bSyncFailedflag){
				m_bStopSync = true;
				m_currentCloudAPI.stopSync();
				setStatusSyncFailed(info, true);
				handleError(CloudException.CloudError.NETWORK_ERROR);
			}
		}
	}
	public void getCloudFileInfoByGuid(ArrayList<BaseFileInfo> itemList,BaseFileInfo folderBaseFileInfo) throws CloudException {
		m_currentCloudAPI.getCloudFileInfoByGuid(itemList, folderBaseFileInfo);
	}

	// waits while the screen is locked
	private void checkKeyGuardMode()
	{
		KeyguardManager manager = (KeyguardManager) m_Cxt.getSystemService(KEYGUARD_SERVICE);
		boolean bIsLockedKeyguard = manager.inKeyguardRestrictedInputMode();
		// Polls once a second, blocking the caller for as long as the keyguard is shown.
		while(bIsLockedKeyguard){
			try {
				Thread.sleep(1000);
				bIsLockedKeyguard = manager.inKeyguardRestrictedInputMode();
			} catch (InterruptedException e) {
				MyLog.e("CloudAPIManager", "checkKeyGuardMode", e);
				e.printStackTrace();
			}
		}
	}

	public boolean isMultiSyncFolderInCloud() throws CloudException {
		boolean isExist = false;
		try
		{
			// If the check throws, the result is false.
			isExist =m_currentCloudAPI.isMultiSyncFolderInCloud();
		}
		catch (Exception e)
		{
			MyLog.e("CloudAPIManager", "isMultiSyncFolderInCloud()", e);
			e.printStackTrace();
		}
		return isExist;
	}
	public void handleErrorForSingelFile(CloudException.CloudError errorCode){
		handleError(errorCode);
	}
}
