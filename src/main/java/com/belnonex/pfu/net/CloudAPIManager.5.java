package com.belnonex.pfu.net;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.FileHandler;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.util.ArrayList;
import java.util.LinkedList;

public class CloudAPIManager extends Service {
	public static ArrayList<String> m_CloudOnlyFileName = new ArrayList<String>();

	private static CloudAPI m_currentCloudAPI;
	private static CloudAPI m_renameAPI;
	private static Context m_Cxt = null;
	private int i = 0;
	public static volatile boolean m_bSyncLoop = false;
	private static SQLiteDatabase db = null;
	private final ArrayList<BaseFileInfo> wrk_DelFileList = new ArrayList<BaseFileInfo>();
	private static FileManager m_fileManager = null;
	private String m_strCloudRootPath = "";
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	public void addFileInfo(BaseFileInfo fileInfo, int syncAction, int syncStaus) {
		MyLog.addLog("CloudAPIManager", "addFileInfo begin", false);
		if (fileInfo == null) {
			MyLog.addLog("CloudAPIManager",
					"addFileInfo end wtith fileInfo == null ", false);
			return;
		}
		synchronized (m_synclist) {
			try {
				// Entries are queued only while the stored token counts as logged in. Otherwise
				// the call does nothing, and any exception is logged and swallowed.
				if (isLogin(m_cloudPreferenceInfo.getCloudToken())) {
					/* add to sync list. */
					if (!m_synclist.contains(fileInfo)) {

						fileInfo.setSyncStatus(syncStaus);
						fileInfo.setSyncAction(syncAction);
						// Sub-files inherit the action but not the status.
						if (fileInfo.getSubFileList() != null) {
							for (int i = 0; i < fileInfo.getSubFileList()
									.size(); i++) {
								fileInfo.getSubFileList().get(i)
										.setSyncAction(syncAction);
							}
						}
						// New entries go to the head, so the most recently added file comes first.
						m_synclist.addFirst(fileInfo);

						// For a nested file, the last entry of the trace gets a fresh one-item
						// sync list, replacing whatever it held before.
						if (fileInfo.getFolderLevel() > 1) {
							BaseFileInfo fi = FileManager.mTraceList
									.get(FileManager.mTraceList.size() - 1);
							fi.m_syncList = new ArrayList<BaseFileInfo>();
							fi.m_syncList.add(fileInfo);
						}

					} else {
						fileInfo.setSyncStatus(syncStaus);
						fileInfo.setSyncAction(syncAction);
					}
				}
			} catch (Exception e) {
				MyLog.e("CloudAPIManager", "addFileInfo addNote : catch err ",
						e);
			}
		}
		MyLog.addLog("CloudAPIManager", "addFileInfo end", false);
	}

	public void Logout() {
		MyLog.addLog("CloudAPIManager", "Logout begin", false);
		if (m_currentCloudAPI == null) {
			MyLog.addLog("CloudAPIManager",
					"Logout end with m_currentCloudAPI == null", false);
			return;
		}

		// The remote session is closed before the reference is dropped. Clearing m_bSyncLoop,
		// which is volatile, tells any running sync loop on another thread to stop.
		m_currentCloudAPI.Logout();
		m_currentCloudAPI = null;
		m_strCloudRootPath = "";
		m_bSyncLoop = false;
		FileManager.mTraceList.clear();

		clearCloudInfoInDB();

		FileManager.clearNormalFolder();
		MyLog.addLog("CloudAPIManager", "Logout end", false);
	}

	/**
	 * The update has no where clause, so every row in both tables loses its cloud state. The cloud
	 * mirror tables are emptied afterwards.
	 */
	private void clearCloudInfoInDB() {
		MyLog.addLog("CloudAPIManager", "clearCloudInfoInDB begin", false);

		Integer m_i = 0;
		ContentValues values = new ContentValues();
		values.put("file_DB_Modify_Date", m_i);
		values.put("cloud_folder_jpg_num", m_i);
		values.put("cloud_is_uploaded", m_i);
		values.put("cloud_is_local_edit", m_i);
		values.put("cloud_file_oriname", "");
		values.put("cloud_file_guid", "");
		values.put("cloud_googledrive_id", "");
		values.put("file_local_type", m_i);
		values.put("file_need_delete", m_i);

		// This relies on db having been set by saveCloudFileInfoToDB. Synchronizing on a null db
		// throws NullPointerException.
		synchronized (db) {
			db.update("file_info", values, null, null);
			db.update("folder_info", values, null, null);
		}

		clearCloudDB();

		MyLog.addLog("CloudAPIManager", "clearCloudInfoInDB end", false);
		return;
	}

	public void clearCloudDB() {
		MyLog.addLog("CloudAPIManager", "clearCloudDB begin", false);

		synchronized (db) {
			db.delete("cloud_file_info", null, null);
			db.delete("cloud_folder_info", null, null);
		}

		MyLog.addLog("CloudAPIManager", "clearCloudDB end", false);
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		MyLog.addLog("CloudAPIManager", "onStartCommand begin", false);
		ConnectivityManager localConnectivityManager = (ConnectivityManager) getSystemService("connectivity");
		// 获取代表联网状态的NetWorkInfo对象, 获取当前的网络连接是否可用
		localConnectivityManager.getNetworkInfo(0).getState();
		localConnectivityManager.getNetworkInfo(1).getState();
		Log.e("debug", "the state is ");
		MyLog.addLog("CloudAPIManager", "onStartCommand end", false);
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void getCloudFileInfo(ArrayList<BaseFileInfo> wrk_cloudList,
			ArrayList<BaseFileInfo> wrk_cloudFolderList,
			BaseFileInfo fileInfoLastTrace) throws CloudException {
		MyLog.addLog("CloudAPIManager", "getCloudFileInfo begin", false);
		// The error is reported through handleError before it is thrown, so callers get both the
		// callback and the exception.
		if (!CloudAPIManager.isNetworkAvailable(m_Cxt)) {
			handleError(CloudError.NETWORK_ERROR);
			MyLog.addLog("CloudAPIManager", "getCloudFileInfo network err",
					false);
			throw new CloudException(CloudError.NETWORK_ERROR);
		}

		String strRequestPath = "";
		if (!m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
			// On first access (level below 1) on any service but Dropbox, the share path is
			// fetched again. It is stored on both this trace entry and the root of the trace.
			if (fileInfoLastTrace.getFolderLevel() < 1) {
				// access first time,get share path
				m_currentCloudAPI.setSharePathEmpty();
				strRequestPath = m_currentCloudAPI.GetSharePath();
				fileInfoLastTrace.setRemotePath(strRequestPath);
				FileManager.mTraceList.get(0).setRemotePath(strRequestPath);
			} else {
				strRequestPath = fileInfoLastTrace.getRemotePath();
			}
		} else {
			strRequestPath = fileInfoLastTrace.getRemotePath();
		}
		if (!wrk_cloudList.isEmpty())
			wrk_cloudList.clear();
		if (!wrk_cloudFolderList.isEmpty())
			wrk_cloudFolderList.clear();
		try {
			// For type 3 the changed key is turned off only for this listing and switched back on
			// after a successful call.
			if (fileInfoLastTrace.getFileType() == 3) {
				m_currentCloudAPI.setKeepChangedKey(false);
			} else {
				m_currentCloudAPI.setKeepChangedKey(true);
			}
			m_currentCloudAPI.getCloudFileInfo(wrk_cloudList, strRequestPath,
					0);
			if (fileInfoLastTrace.getFileType() == 3) {
				m_currentCloudAPI.setKeepChangedKey(true);
			}
		} catch (CloudException ce) {
			// Network and busy failures are reported as SERVER_BUSY while the network is up, and
			// as NETWORK_ERROR when it is down. Every CloudException is rethrown.
			if (ce.getErrorCode().equals(CloudError.NETWORK_ERROR)
					|| ce.getErrorCode().equals(CloudError.SERVER_BUSY)) {
				if (CloudAPIManager.isNetworkAvailable(m_Cxt)) {
					// A nested type 4 folder also reports GET_CLOUD_NORMAL_FOLDER_FILED before
					// SERVER_BUSY.
					if (fileInfoLastTrace.getFileType() == 4
							&& fileInfoLastTrace.getFolderLevel() > 1) {
						handleError(CloudError.GET_CLOUD_NORMAL_FOLDER_FILED);
					}
					handleError(CloudError.SERVER_BUSY);
				} else {
					handleError(CloudError.NETWORK_ERROR);
				}
			}
			MyLog.e("CloudAPIManager", "getCloudFileInfo CloudException ", ce);
			throw ce;
		}

		for (BaseFileInfo fileInfo : wrk_cloudList) {
			if (fileInfoLastTrace != null) {
				// Each child records its parent's remote path as its folder guid and sits one
				// level deeper.
				fileInfo.setFolderGuid(fileInfoLastTrace.getRemotePath());
				fileInfo.setFolderLevel(fileInfoLastTrace.getFolderLevel() + 1);
			}
			if (fileInfo.getFileType() == 3) {
				if (fileInfoLastTrace != null) {
					// Below the root every type 3 entry becomes type 4. At the root only names
					// ending in ".ssjpgs" (any case) stay type 3.
					if (fileInfoLastTrace.getFolderLevel() >= 1) {
						fileInfo.setFileType(4);
					} else {
						int len = fileInfo.getName().length();
						// The name needs at least one character before the 7-character suffix.
						// "a.ssjpgs" (8 characters) stays type 3, while ".ssjpgs" alone becomes
						// type 4.
						if (len > 7) {
							String suf = fileInfo.getName().substring(len - 7,
									len).toLowerCase();
							if (suf.equals(".ssjpgs")) {
								fileInfo.setFileType(3);
							} else {
								fileInfo.setFileType(4);
							}
						} else {
							fileInfo.setFileType(4);
						}
					}
				} else {
					int len = fileInfo.getName().length();
					if (len > 7) {
						String suf = fileInfo.getName().substring(len - 7, len)
								.toLowerCase();
						if (suf.equals(".ssjpgs")) {
							fileInfo.setFileType(3);
						} else {
							fileInfo.setFileType(4);
						}
					} else {
						fileInfo.setFileType(4);
					}
				}

			}

		}
		ArrayList<BaseFileInfo> newResultList = FileHandler
				.CheckCloudFileName(wrk_cloudList);
		// The list is sorted and written to the database only when the name check returns a
		// non-empty list.
		if (newResultList != null && newResultList.size() > 0) {
			FileHandler.SortFileList(newResultList, 1);
			m_fileManager.restoreCloudFileInfoToDB(newResultList,
					fileInfoLastTrace);
		}
		MyLog.addLog("CloudAPIManager", "getCloudFileInfo end", false);

	}

	public boolean classifyFileInfo(ArrayList<BaseFileInfo> cloudList,
			ArrayList<BaseFileInfo> localList,
			ArrayList<BaseFileInfo> cloudDownList,
			ArrayList<BaseFileInfo> localUpLoadList,
			ArrayList<BaseFileInfo> syncList) {
		MyLog.addLog("CloudAPIManager", "classifyFileInfo begin", false);
		for (int localIndex = 0; localIndex < localList.size(); localIndex++) {
			boolean isLoacalCloudSync = false;
			// "continue next" skips to the next cloud entry for the same local file, not to the
			// next local file.
			next: for (int cloudIndex = 0; cloudIndex < cloudList.size(); cloudIndex++) {
				// A local file whose original name matches a cloud name is renamed on the cloud.
				// It counts as synced even if the rename throws.
				if (localList.get(localIndex).getStrOriName() != null
						&& !localList.get(localIndex).getStrOriName()
								.equals("")
						&& localList.get(localIndex).getStrOriName()
								.equals(cloudList.get(cloudIndex).getName())) {
					BaseFileInfo info = localList.get(localIndex);
					try {
						if (m_cloudPreferenceInfo.getCloudType().equals(
								"Sugarsync")) {
							// Sugarsync renames go through a fresh SugarSyncApi instance instead
							// of the current API.
							m_renameAPI = new SugarSyncApi(m_Cxt);
							m_renameAPI.renameCloudFile(info);
							m_renameAPI = null;
						} else {
							m_currentCloudAPI.renameCloudFile(info);
						}
					} catch (CloudException e) {
						MyLog.e("CloudAPIManager",
								"auto rename failed when refresh...", e);
					}

					cloudList.get(cloudIndex).setStrName(info.getName());
					info.setCloudModifyDateThisTime(cloudList.get(cloudIndex)
							.getCloudLastModifyDate());
					isLoacalCloudSync = true;

				} else {
					if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
						// nothing to do
					} else if (m_cloudPreferenceInfo.getCloudType().equals(
							"GoogleDrive")) {
						// Same Google Drive ID but a different name means the file was renamed on
						// the cloud, so the local copy takes the cloud name.
						if (localList.get(localIndex).getGoogleDriveID() != null
								&& localList.get(localIndex).getGoogleDriveID()
										.equals(cloudList.get(cloudIndex).getGoogleDriveID())
								&& !localList.get(localIndex).getName()
										.equals(cloudList.get(cloudIndex).getName())) {
							// need rename the local file
							String strFileName = cloudList.get(cloudIndex)
									.getName();
							// Outside type 4 the extension is dropped before renaming, e.g.
							// "scan.pdf" becomes "scan".
							if (localList.get(localIndex).getFileType() != 4) {

								int idot = strFileName.lastIndexOf(".");
								if (idot >= 0) {
									strFileName = strFileName.substring(0, idot);
								}
							}
							// If the local rename fails, the file is reset to local-only with an
							// empty remote path and queued for upload.
							if (!FileManager.renameFile(m_Cxt,
									localList.get(localIndex), strFileName)) {
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localList.get(localIndex).setFileLocalType(1);
								localList.get(localIndex).setRemotePath("");
								localUpLoadList.add(localList.get(localIndex));

								localList.get(localIndex).setSyncAction(0);
								localList.get(localIndex).setSyncStatus(0);

								if (localList.get(localIndex).getFolderLevel() > 1) {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"folder_info");
								} else {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"file_info");
								}

								isLoacalCloudSync = true;
								continue next;
							}
						}
					} else {
						// not Dropbox|GoogleDrive,maybe sugarsync|box etc
						if (localList.get(localIndex).getRemotePath() != null
								&& localList
										.get(localIndex)
										.getRemotePath()
										.equals(cloudList.get(cloudIndex)
												.getRemotePath())
								&& !localList.get(localIndex).getName()
										.equals(cloudList.get(cloudIndex).getName())) {
							// need rename the local file
							String strFileName = cloudList.get(cloudIndex)
									.getName();
							if (localList.get(localIndex).getFileType() != 4) {
								int idot = strFileName.lastIndexOf(".");
								if (idot >= 0) {
									strFileName = strFileName.substring(0, idot);
								}
							}
							if (!FileManager.renameFile(m_Cxt,
									localList.get(localIndex), strFileName)) {
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localList.get(localIndex).setFileLocalType(1);
								localList.get(localIndex).setRemotePath("");
								localUpLoadList.add(localList.get(localIndex));
								localList.get(localIndex).setSyncAction(0);
								localList.get(localIndex).setSyncStatus(0);
								if (localList.get(localIndex).getFolderLevel() > 1) {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"folder_info");
								} else {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"file_info");
								}

								isLoacalCloudSync = true;
								continue next;
							}

						}
					}
					if (localList.get(localIndex).getName()
							.equals(cloudList.get(cloudIndex).getName())
							&& localList.get(localIndex).getFileType() == cloudList
									.get(cloudIndex).getFileType()) {
						if (m_cloudPreferenceInfo.getCloudType().equals(
								"GoogleDrive")) {
							// Two non-empty, differing Google Drive IDs mean the same name refers
							// to different items, so this pair is skipped.
							if ((localList.get(localIndex).getGoogleDriveID() != null)
									&& (cloudList.get(cloudIndex)
											.getGoogleDriveID() != null)
									&& !localList.get(localIndex)
											.getGoogleDriveID().equals("")
									&& !cloudList.get(cloudIndex)
											.getGoogleDriveID().equals("")) {
								if (!localList.get(localIndex)
										.getGoogleDriveID()
										.equals(cloudList.get(cloudIndex)
												.getGoogleDriveID())) {
									continue next;
								}
							}

						} else if (m_cloudPreferenceInfo.getCloudType().equals(
								"OneDrive")) {
							// For OneDrive, differing non-empty remote paths mean different items.
							if ((localList.get(localIndex).getRemotePath() != null)
									&& (cloudList.get(cloudIndex)
											.getRemotePath() != null)
									&& !localList.get(localIndex)
											.getRemotePath().equals("")
									&& !cloudList.get(cloudIndex)
											.getRemotePath().equals("")) {
								if (!localList.get(localIndex)
										.getRemotePath()
										.equals(cloudList.get(cloudIndex)
												.getRemotePath())) {
									continue next;
								}
							}
						}

						isLoacalCloudSync = true;
						SharedPreferences sp = m_Cxt
								.getSharedPreferences("merger_type",
										Context.MODE_APPEND);
						int merger_type = sp.getInt("merger_type", 4);
						// With the default merge type 4, a file that was never edited, uploaded or
						// marked for download is uploaded instead of being linked to the cloud
						// copy.
						if (merger_type == 4) {
							if (!(localList.get(localIndex).isLocalEdit()
									|| localList.get(localIndex).isUploaded() || localList
										.get(localIndex).getIsNeedDownload() != 0)) {

								localList.get(localIndex).setFileLocalType(1);
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localUpLoadList.add(localUpLoadList.size(),
										localList.get(localIndex));
								continue next;

							}
						}
						localList
								.get(localIndex)
								.setCloudModifyDateThisTime(
										cloudList.get(cloudIndex)
												.getCloudLastModifyDate());

						String rPath = cloudList.get(cloudIndex)
								.getRemotePath();
						// A null remote path is stored as "" so the database update never receives
						// null.
						if (rPath == null) {
							rPath = "";
						}
						localList.get(localIndex).setRemotePath(rPath);
						localList.get(localIndex).setFolderGuid(
								cloudList.get(cloudIndex).getFolderGuid());
						// A Google Drive ID already held locally is never overwritten.
						if (localList.get(localIndex).getGoogleDriveID() == null
								|| localList.get(localIndex)
										.getGoogleDriveID().equals("")) {
							if (cloudList.get(cloudIndex).getGoogleDriveID() != null) {
								localList.get(localIndex).setGoogleDriveID(
										cloudList.get(cloudIndex)
												.getGoogleDriveID());
							}
						}
						localList.get(localIndex).updateRemotePathToDB(db,
								rPath, "file_info");
						/* Start merge overwirte up */
						sp = m_Cxt.getSharedPreferences("merger_type",
								Context.MODE_APPEND);
						merger_type = sp.getInt("merger_type", 4);
						// Merge type 2 takes the cloud size for every type except 3.
						if (merger_type == 2
								&& localList.get(localIndex).getFileType() != 3) {
							localList.get(localIndex).setSize(
									cloudList.get(cloudIndex).getSize());

						}
						/* End merge overwirte up */
						syncList.add(localList.get(localIndex));

					}
				}
			}
			// A local file with no cloud match is treated as deleted on the cloud if it was
			// uploaded before, and as new otherwise.
			if (!isLoacalCloudSync) {
				BaseFileInfo fl = localList.get(localIndex);
				if (fl.isUploaded()) {
					wrk_DelFileList.add(fl);
				} else {
					localUpLoadList.add(localList.get(localIndex));
				}
			}
		}
		// Deletion runs after matching so that localList is not changed while it is being walked.
		// A file that cannot be deleted is uploaded again.
		for (int localIndex = 0; localIndex < wrk_DelFileList.size(); localIndex++) {
			if (!m_fileManager.deleteFile(m_Cxt, wrk_DelFileList.get(localIndex))) {
				// If delete fails, then set the file up list
				localUpLoadList.add(wrk_DelFileList.get(localIndex));
			}
		}
		// The list is an instance field, so it is cleared for the next call.
		wrk_DelFileList.clear();

		for (int cloudIndex = 0; cloudIndex < cloudList.size(); cloudIndex++) {
			boolean isCloudOnly = true;
			for (int localIndex = 0; localIndex < localList.size(); localIndex++) {
				// A cloud entry counts as cloud-only when no local file has the same name,
				// whatever its type.
				if (cloudList.get(cloudIndex).getName()
						.equals(localList.get(localIndex).getName())) {

					isCloudOnly = false;
					break;
				}
			}
			if (isCloudOnly) {
				cloudDownList.add(cloudList.get(cloudIndex));
				// Names are appended to the static list and are not cleared here, so they pile up
				// across calls.
				m_CloudOnlyFileName.add(cloudList.get(cloudIndex).getName());
			}
		}

		MyLog.addLog("CloudAPIManager", "classifyFileInfo end", false);
		return true;
	}

	public boolean saveCloudFileInfoToDB(
			ArrayList<BaseFileInfo> wrk_CloudFileInfo,
			ArrayList<BaseFileInfo> wrk_CloudFolderFileInfo) {
		MyLog.addLog("CloudAPIManager", "saveCloudFileInfoToDB begin", false);

		DBManager dbManager = DBManager.getInstance(m_Cxt);
		if (null == dbManager) {
			Log.e("CloudAPIManager", "Failed to get the dbManager.");
			MyLog.addLog("CloudAPIManager", "Failed to get the dbManager.",
					false);
			return false;
		}

		// This assigns the static db that the other methods here synchronize on.
		db = dbManager.openDatabase();

		if (null == db) {
			Log.e("CloudAPIManager", "Failed to open DB.");
			MyLog.addLog("CloudAPIManager", "Failed to open DB.", false);
			return false;
		}
		if (db == null) {
			MyLog.addLog("CloudAPIManager",
					"saveCloudFileInfoToDB end wiht db==mull", false);
			return false;
		}
		// Rows go in one at a time without a transaction. The first failure returns false, and the
		// rows already inserted stay in place.
		for (int i = 0; i < wrk_CloudFileInfo.size(); i++) {
			try {
				ContentValues values = new ContentValues();
				values.put("file_name", wrk_CloudFileInfo.get(i).getName());
				values.put("file_name_fullpath",
						wrk_CloudFileInfo.get(i).getFullPathName());
				// The date is stored as epoch milliseconds.
				values.put("file_date", wrk_CloudFileInfo.get(i).getDate()
						.getTime());
				values.put("file_size", wrk_CloudFileInfo.get(i).getSize());

				synchronized (db) {
					db.insert("cloud_file_info", null, values);
				}
			} catch (Exception e) {
				Log.e("CloudAPIManager",
						"Failed add wrk_CloudFileInfo to the database");
				MyLog.e("CloudAPIManager",
						"saveCloudFileInfoToDB Failed add wrk_CloudFileInfo to the database.",
						e);
				e.printStackTrace();
				MyLog.addLog("CloudAPIManager",
						"saveCloudFileInfoToDB end with false", false);
				return false;
			}
		}

		for (int i = 0; i < wrk_CloudFolderFileInfo.size(); i++) {
			try {
				ContentValues values = new ContentValues();
				values.put("cloud_folder_name", wrk_CloudFolderFileInfo.get(i)
						.getStrFolderName());
				values.put("file_name", wrk_CloudFolderFileInfo.get(i)
						.getName());
				values.put("file_date", wrk_CloudFolderFileInfo.get(i).getDate()
						.getTime());
				values.put("file_size", wrk_CloudFolderFileInfo.get(i).getSize());
				synchronized (db) {
					db.insert("cloud_folder_info", null, values);
				}
			} catch (Exception ex) {
				Log.e("CloudAPIManager",
						"Failed add wrk_CloudFolderFileInfo to the database");
				MyLog.e("CloudAPIManager",
						"Failed add wrk_CloudFolderFileInfo to the database.",
						ex);
				ex.printStackTrace();
				MyLog.addLog("CloudAPIManager",
						"saveCloudFileInfoToDB end with false", false);
				return false;
			}
		}
		MyLog.addLog("CloudAPIManager", "saveCloudFileInfoToDB end with true",
				false);
		return true;
	}

	public boolean clearFileCloudInfoInDB(BaseFileInfo localFileInfo) {
		MyLog.addLog("CloudAPIManager", "clearFileCloudInfoInDB begin", false);
		MyLog.addLog("CloudAPIManager", "clearFileCloudInfoInDB end", false);
		return true;
	}

	public void finishDropboxAuthLogin(Context context) {
		MyLog.addLog("CloudAPIManager", "finishDropboxAuthLogin begin", false);
		if (m_currentCloudAPI == null) {
			MyLog.addLog(
					"CloudAPIManager",
					"finishDropboxAuthLogin end with m_currentCloudAPI == null ",
					false);
			return;
		}

		MyLog.addLog("CloudAPIManager", "finishDropboxAuthLogin end", false);
	}

}
