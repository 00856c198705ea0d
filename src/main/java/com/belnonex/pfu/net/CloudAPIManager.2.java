package com.belnonex.pfu.net;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Service that drains m_synclist one file at a time against the cloud; the lists and locks are
 * static, so every instance shares one queue.
 */
public class CloudAPIManager extends Service{
	private static Context m_Cxt = null;
	public static volatile boolean m_bSyncLoop = false;
	public static Boolean m_bUpLoading = false;
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();
	private static SQLiteDatabase db = null;
	private static FileManager m_fileManager = null;
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
	public static Object m_objRefreshWait = new Object();
	private int i = 0;
	private int downLoadFileCount = 0;
	private int uploadFileCount = 0;
	private int updateFileCount = 0;
	private ArrayList<BaseFileInfo> waitRenameList = new ArrayList<BaseFileInfo>();
	private boolean m_bNotifyNetWork = true;

	public Boolean isPause = false;

	public void syncLoop() throws CloudException {
		MyLog.addLog("CloudAPIManager", "syncLoop begin", false);
		while (m_bSyncLoop) {
			BaseFileInfo info = null;
			// Wait until there is something to sync, the network allows it and sync is not paused.
			boolean bWiFi = isWIFIOnlyNetwork(m_Cxt);
			// Polls every 100 ms. An interrupt does not end the wait; only clearing m_bSyncLoop
			// does, and it is checked after each sleep.
			while (0 == m_synclist.size() || !bWiFi || isPause) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					MyLog.e("CloudAPIManager", "syncLoop error occured .", e);
				}
				if (false == m_bSyncLoop) {
					MyLog.addLog("CloudAPIManager", "syncLoop end with m_bSyncLoop = false", false);
					return;
				}
				bWiFi = isWIFIOnlyNetwork(m_Cxt);
				// Stop waiting when files wait to be renamed.
				if (bWiFi) {
					if (!waitRenameList.isEmpty()) {
						break;
					}
				}
			}
			if (!(waitRenameList == null || waitRenameList.isEmpty())) {
				// rename the files that wait for renaming
				AutoRename();
			}

			// get file information.
			synchronized (m_synclist) {
				try {
					info = getFile();
					if (null == info) {
						continue;
					}
				} catch (Exception e) {
					MyLog.e("CloudAPIManager", "syncLoop Exception  ", e);
				}
			}

			// sync file with cloud.
			synchronized (m_objRefreshWait) {
				syncWithCloud(info);
				// Wakes any thread waiting on m_objRefreshWait once per synced file, so each sync
				// must stay inside this block.
				m_objRefreshWait.notifyAll();
			}

			synchronized (m_synclist) {
				try {
					// Delete from the sync list. Operation just after
					// syncWithCloud() is completed.
					if (info != null && info.getSyncStatus() != 1 
							&& info.getSyncStatus() != 2
							&& info.getSyncStatus() != 7
							&& info.getSyncStatus() != 5) {
						m_synclist.remove(info);
					}
					// The counters start over only once the queue is completely empty.
					if (0 == m_synclist.size()) {
						// clear counter
						downLoadFileCount = 0;
						uploadFileCount = 0;
						updateFileCount = 0;
						m_bNotifyNetWork = true;
					}
				} catch (Exception e) {
					MyLog.addLog("CloudAPIManager", "syncLoop Exception " + e, false);
				}
			}
			m_bUpLoading = false;
		}
		MyLog.addLog("CloudAPIManager", "syncLoop end", false);
	}
	
	private void AutoRename() {
		MyLog.addLog("CloudAPIManager", "AutoRename begin", false);
		Intent intent = new Intent();
		intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
		// Uses the iterator's remove so entries can be dropped while looping. Each entry is
		// dropped whether its rename succeeded or not, so failures are not retried from here.
		for (Iterator<BaseFileInfo> iterator = waitRenameList.iterator(); iterator.hasNext();) {
			BaseFileInfo info = (BaseFileInfo) iterator.next();
			int type = info.getFileType();
			if (type == 3) {
				// A type-3 item is renamed itself only when it has an original name. Its sub-items
				// are always renamed.
				if (info.getStrOriName() != null && !info.getStrOriName().equals("")) {
					renameCloudFile(info, false);
				}
				if (info.m_renameList != null && !info.m_renameList.isEmpty()) {
					Iterator<BaseFileInfo> iter2 = info.m_renameList.iterator();
					int i = 0;
					for (; iter2.hasNext();) {
						BaseFileInfo subInfo = (BaseFileInfo) iter2.next();
						renameCloudFile(subInfo, true);
						i++;
						// Progress is the share of sub-items done; for example, 2 of 4 gives 50.
						info.setProgress((i * 100) / info.m_renameList.size());
						m_Cxt.sendBroadcast(intent);
					}
					info.m_renameList.clear();
				}
			} else {
				int iRet = renameCloudFile(info, false);
				// AutoRename success!
				if (iRet == 1) {
					// Shows 100% for 300 ms only when the file is not also queued for sync. The
					// status saved before the rename is restored afterwards.
					if (!m_synclist.contains(info)) {
						info.setProgress(100);
						m_Cxt.sendBroadcast(intent);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							MyLog.e("CloudAPIManager", "AutoRename()", e);
							e.printStackTrace();
						}
					}
					info.setSyncStatus(info.getPreSyncStatus());
					info.setProgress(0);
					m_Cxt.sendBroadcast(intent);
				}
			}
			iterator.remove();
		}
		MyLog.addLog("CloudAPIManager", "AutoRename end", false);
	}

	/**
	 * Despite the name, bSyncOK true marks success: status 5, plus follow-up work for a
	 * just-created JPG folder.
	 */
	private void setStatusSyncFailed(BaseFileInfo info, boolean bSyncOK) {
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed begin", false);
		int action = info.getSyncAction();
		if (bSyncOK) {
			info.setSyncStatus(5);
			if(info.getSyncAction()==2||info.getSyncAction()==7){
				if (info.getFileType()!=3) {
					info.setProgress(0);
				} 
			}else if(info.getSyncAction()==1||info.getSyncAction()==6){
				if (info.getFileType()== 3 && info.getSyncAction()== 1) {
					// Runs once per folder creation, because the flag is cleared at the end. The
					// item is switched to action 6 and its entries are flagged as locally edited.
					if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
						for (BaseFileInfo subInfo : info.m_syncList) {
							subInfo.setIsLocalEdit(true);
							subInfo.updateLocalEditToDB(db, 1, "folder_info");
						}
						info.setIsLocalEdit(true);
						info.updateLocalEditToDB(db, 1, "file_info");
						info.setSyncAction(6);
						if (info.getCloudLastModifyDate() != null) {
							info.updateCloudModifyTimeToDB(db,
									info.getCloudLastModifyDate().getTime(), "file_info");
						}
						info.updateRemotePathToDB(db, info.getRemotePath(), "file_info");
						m_fileManager.addToCloudDB(info, false);
						if (info.m_syncSuccList != null && info.m_syncSuccList.size() > 0) {
							for (BaseFileInfo subInfo : info.m_syncSuccList) {
								if (subInfo.getCloudLastModifyDate() != null) {
									subInfo.updateCloudModifyTimeToDB(db, subInfo
											.getCloudLastModifyDate().getTime(),
											"folder_info");
								}
								subInfo.updateIsUploadedToDB(db, 1,"folder_info");
								subInfo.updateRemotePathToDB(db, subInfo.getRemotePath(),"folder_info");
								m_fileManager.addToCloudDB(subInfo, false);
							}
						}
						m_cloudPreferenceInfo.setJpgFolderCreated(false);
					}
				}else{
					info.setProgress(0);
				}
			}

		} else {
			switch (action) {
			case 0:							
			case 5:
				// Local edits go to status 1 to be synced again. Otherwise the item is reset to
				// action 5 with status 0.
				if (info.isLocalEdit()) {				
					 //should add ,when resync ,ui display resync animation
					info.setSyncStatus(1);
				} else {
					info.setProgress(0);
					info.setSyncAction(5);
					info.setSyncStatus(0);
				}
				break;
			case 1:
			case 2:
				info.setSyncStatus(4);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 7:
				info.setSyncStatus(4);
				// A failed action-7 file is also flagged in the database as needing download.
				info.setIsNeedDownload(1);
				FileManager.updateNeedDownload(info, 1);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 6:
				info.setSyncStatus(4);
				info.setIsLocalEdit(true);				
				// The local-edit flag is persisted so the action-6 change survives and is retried.
				info.updateLocalEditToDB(db, 1, "file_info");
				if (info.getFileType()!=3) {
					info.setProgress(0);
					}	
				break;
			default:
				break;
			}
		}
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed end", false);
	}
	
	/**
	 * Unlike setStatusSyncFailed, success here resets the item to status 0. Action 7 is handled
	 * like 0 and 5, and a failed action 2 returns to status 0 instead of 4.
	 */
	private void setSingleStatusSyncFailed(BaseFileInfo info, boolean bSyncOK) {
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed begin", false);
		int action = info.getSyncAction();
		if (bSyncOK) {
			info.setProgress(0);
			info.setSyncStatus(0);
		} else {
			switch (action) {
			case 0:							
			case 5:
			case 7:
				if (info.isLocalEdit()) {				
					 //should add ,when resync ,ui display resync animation
					info.setSyncStatus(1);
				} else {
					info.setProgress(0);
					info.setSyncAction(5);
					info.setSyncStatus(0);
				}
				break;
			case 2:
				info.setProgress(0);
				info.setSyncStatus(0);
				break;
			case 1:
				info.setSyncStatus(4);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 6:
				info.setSyncStatus(4);
				info.setIsLocalEdit(true);				
				info.updateLocalEditToDB(db, 1, "file_info");
				if (info.getFileType()!=3) {
					info.setProgress(0);
					}	
				break;
			default:
				break;
			}
		}
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed end", false);
	}
}
