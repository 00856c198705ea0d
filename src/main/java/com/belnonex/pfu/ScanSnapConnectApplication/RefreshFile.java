/*
 * Builds the file list shown for the current folder. It merges local files with cloud-side entries
 * on a background thread, then hands the result to a listener on the Handler's thread.
 * StartRefreshAsync shows progress UI and, for Google Drive, may first check for multiple sync
 * folders. It then picks one of three refresh paths (doRefresh, doRefresh4Jpgs or
 * doNonMergerRefresh) from the "doMerger" preference and the open folder's level and type, and
 * finally posts a runnable that hides the progress UI and calls OnRefreshCompleted. The refresh
 * paths work through FileManager's static lists (mTempFileList, mBackFileList, mCloudFileList and
 * the cloud-only, local-only and both lists) and CloudAPIManager.m_synclist, so two refreshes
 * running at once would share that state. startUpdateSingelFile is a separate, smaller flow that
 * fetches one file's cloud info by GUID and reports success or failure to the listener.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Each instance carries one refresh request: its context, handler, filter, load mode and folder.
 * m_pDialog, m_bRefreshFiles and isExceptionHandled are static, so they are shared by every
 * instance and reflect the most recent refresh.
 */
public class RefreshFile {
	public static final String Tag = "RefreshFile";

	/**
	 * Every completion callback and dialog is posted through this handler, so it should be bound
	 * to the thread that owns the views, which Android requires for view and dialog work.
	 */
	Handler m_waitHandler = null;
	/**
	 * startUpdateSingelFile casts this to MainActivity, so that flow needs an activity context of
	 * that class.
	 */
	Context m_Cxt = null;
	/**
	 * Static, so a refresh started by any instance cancels a dialog left open by an earlier one.
	 * The completion runnable cancels it and resets it to null.
	 */
	public static ProgressDialog m_pDialog;
	/**
	 * Set to true just before a worker thread starts and back to false by the completion runnable.
	 * startUpdateSingelFile clears it as soon as its worker begins.
	 */
	public static boolean m_bRefreshFiles;
	/**
	 * Name filter applied to cloud entries by case-insensitive substring match. Null or "" means
	 * the cloud list is used unfiltered.
	 */
	String m_strFilter = null;
	CloudAPIManager m_camManager = null;
	CloudPreferenceInfo m_cloudPreferenceInfo = null;
	public RefreshFileListener m_refreshListener = null;
	/**
	 * The folder whose contents are being listed. Its type and level choose the refresh path, and
	 * its level plus one becomes the level stamped on the listed children.
	 */
	public BaseFileInfo m_currentListFolderInfo = null; // If no folder is open, the value of this field is null.
	/**
	 * Only read by startUpdateSingelFile, which looks this entry up by GUID. Only the first
	 * constructor sets it.
	 */
	public BaseFileInfo m_currentFileInfo = null;

	/**
	 * Passed to doRefresh by StartRefreshAsync, and handed to the listener when the "doMerger"
	 * preference is true.
	 */
	ArrayList<BaseFileInfo> list = new ArrayList<BaseFileInfo>();
	/**
	 * Passed to doNonMergerRefresh, and handed to the listener when the "doMerger" preference is
	 * false or unset.
	 */
	ArrayList<BaseFileInfo> localAndCloudList = new ArrayList<BaseFileInfo>();
	ArrayList<BaseFileInfo> jpgsList = new ArrayList<BaseFileInfo>();
	/**
	 * Handed to the listener with the result. While it is true, checkFileList drops every entry
	 * and also removes each one from FileManager.mCloudFileList.
	 */
	private boolean m_bExceedMaxFileNum = false;
	/**
	 * Static result flag of doRefresh4Jpgs. It is reset to false on entry and set to true only
	 * when a cloud error in the sync-action-2 branch was passed to handleErrorForSingelFile.
	 */
	public static boolean isExceptionHandled;

	/**
	 * When true, a refresh waits on CloudAPIManager.m_objRefreshWait, empties the sync queue,
	 * fetches fresh cloud data and queues uploads and downloads through addFileInfo. When false,
	 * cloud entries come from the database and the result is overlaid with queued entries by
	 * replace.
	 */
	boolean m_bLoad = false;

	/**
	 * CST
	 * 
	 * @param pCxt
	 * @param waitHandler
	 * @param refreshListener
	 * @param currentFileInfo
	 */
	public RefreshFile(Context pCxt, Handler waitHandler, RefreshFileListener refreshListener, BaseFileInfo currentFileInfo) {
		// Single-file constructor for startUpdateSingelFile. m_bLoad stays false, and the filter
		// and folder stay null.
		m_Cxt = pCxt;
		m_waitHandler = waitHandler;
		// CloudAPIManager is obtained through getInstance, so all instances here use the same
		// manager and its public flags such as m_bFirstTimeSyncAfterLogin.
		m_camManager = CloudAPIManager.getInstance(m_Cxt);
		m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();

		m_refreshListener = refreshListener;
		m_currentFileInfo = currentFileInfo;
	}

	/**
	 * CST
	 * 
	 * @param pCxt
	 * @param waitHandler
	 * @param load
	 * @param strFilter
	 * @param listener
	 */
	public RefreshFile(Context pCxt, Handler waitHandler, Boolean load, String strFilter, RefreshFileListener listener) {
		// Leaves m_currentListFolderInfo null. StartRefreshAsync treats a null folder as the
		// top-level list and sends it to doRefresh.
		m_Cxt = pCxt;
		m_waitHandler = waitHandler;
		m_bLoad = load;
		m_strFilter = strFilter;
		m_camManager = CloudAPIManager.getInstance(m_Cxt);
		m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
		m_refreshListener = listener;
	}

	/**
	 * CST
	 * 
	 * @param pCxt
	 * @param waitHandler
	 * @param load
	 * @param strFilter
	 * @param listener
	 * @param currentListFolderInfo
	 */
	public RefreshFile(Context pCxt, Handler waitHandler, Boolean load, String strFilter, RefreshFileListener listener,
			BaseFileInfo currentListFolderInfo) {
		// Full form used when a folder is open. The folder's type and level decide which refresh
		// path StartRefreshAsync takes.
		m_Cxt = pCxt;
		m_waitHandler = waitHandler;
		m_bLoad = load;
		m_strFilter = strFilter;
		m_camManager = CloudAPIManager.getInstance(m_Cxt);
		m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
		m_refreshListener = listener;
		m_currentListFolderInfo = currentListFolderInfo;
	}

	/**
	 * StartRefreshAsync
	 */
	synchronized public void StartRefreshAsync() {
		// show open dialog
		if (m_pDialog != null) {
			// A dialog from a previous refresh may still be showing because the field is static,
			// so it is dismissed before a new one is opened.
			m_pDialog.cancel();
			m_pDialog = null;
		}
		// On Chrome OS the progress is shown with MainActivity's inline bar and text instead of a
		// modal ProgressDialog. In both branches a type-3 folder gets the file_updating text and
		// any other folder, or none, gets list_updating.
		if (OSUtils.IsChromeOS()) {
			if (m_currentListFolderInfo == null) {
				MainActivity.refreshListProgressbarText.setText(m_Cxt.getResources().getString(R.string.list_updating));
			} else if (m_currentListFolderInfo.getFileType() == 3) {
				MainActivity.refreshListProgressbarText.setText(m_Cxt.getResources().getString(R.string.file_updating));
			} else {
				MainActivity.refreshListProgressbarText.setText(m_Cxt.getResources().getString(R.string.list_updating));
			}
			MainActivity.refreshListProgressbarView.setVisibility(View.VISIBLE);
			MainActivity.refreshListProgressbar.setVisibility(View.VISIBLE);
		} else {
			if (m_currentListFolderInfo == null) {
				m_pDialog = ProgressDialog.show(m_Cxt, "", m_Cxt.getResources().getString(R.string.list_updating), true);
			} else if (m_currentListFolderInfo.getFileType() == 3) {
				m_pDialog = ProgressDialog.show(m_Cxt, "", m_Cxt.getResources().getString(R.string.file_updating), true);
			} else {
				m_pDialog = ProgressDialog.show(m_Cxt, "", m_Cxt.getResources().getString(R.string.list_updating), true);
			}
		}
		// Raised before the worker starts. The method lock only covers this setup, because the
		// thread body runs after the synchronized method returns.
		m_bRefreshFiles = true;
		new Thread() {
			public void run() {
				try {
					// Google Drive only: the multiple-sync-folder check runs on the first sync
					// after login, or once per process until
					// MainActivity.m_bSyncFolderExistChecked is set.
					if (m_cloudPreferenceInfo != null && m_cloudPreferenceInfo.getCloudType() != null
							&& m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
						if (m_camManager != null && (m_camManager.m_bFirstTimeSyncAfterLogin || !MainActivity.m_bSyncFolderExistChecked)) {
							// Marked as checked before the check runs, so a failure is not retried
							// on the next refresh.
							MainActivity.m_bSyncFolderExistChecked = true;
							try {
								// If a MainActivity instance exists and asks the refresh to wait,
								// this thread blocks on mWaitObj until another thread calls notify
								// on it.
								if (ActivityTask.getInstance().isExitClassInstance(MainActivity.class)) {
									synchronized (MainActivity.mWaitObj) {
										if (MainActivity.isNeedWait) {
											try {
												MainActivity.mWaitObj.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}
								if (m_camManager.isMultiSyncFolderInCloud()) {
									// Sends what=5 to MainActivity.dialogHandler so the activity
									// reacts on its own thread.
									MainActivity.dialogHandler.sendEmptyMessage(5);
								}
							} catch (Throwable th) {
								Log.e(Tag, "isMultiSyncFolderInCloud ",th);
								MyLog.e(Tag, "isMultiSyncFolderInCloud ",th);
								th.printStackTrace();
							}
						}
					}

					// Routing example: no folder goes to doRefresh. When "doMerger" is true or the
					// folder level is not 0, a type-3 folder goes to doRefresh4Jpgs and any other
					// folder to doRefresh. With "doMerger" false and folder level 0,
					// doNonMergerRefresh fills localAndCloudList. This read defaults "doMerger" to
					// true when it is unset.
					if (m_currentListFolderInfo == null) {
						doRefresh(list);
					} else {
						if (m_Cxt.getSharedPreferences("doMerger", Context.MODE_APPEND).getBoolean("doMerger", Boolean.TRUE)
								|| m_currentListFolderInfo.getFolderLevel() != 0) {
							if (m_currentListFolderInfo.getFileType() == 3) {
								doRefresh4Jpgs();
							} else {
								doRefresh(list);
							}
						} else {
							doNonMergerRefresh(localAndCloudList);
						}
					}

				} catch (Throwable t) {
					t.printStackTrace();
					MyLog.addLog(Tag, "dorefresh catch exception " + t, false);
				}
				// send message
				m_waitHandler.post(new Runnable() {
					public void run() {
						try {
							m_bRefreshFiles = false;
							if (OSUtils.IsChromeOS()) {
								MainActivity.refreshListProgressbarView.setVisibility(View.INVISIBLE);
								MainActivity.refreshListProgressbar.setVisibility(View.INVISIBLE);
							}
							// The dialog is cancelled and nulled under its own lock. A new
							// StartRefreshAsync may replace the static field from another call.
							if (m_pDialog != null) {
								synchronized (m_pDialog) {
									m_pDialog.cancel();
									m_pDialog = null;
								}
							}
							// Chooses which field list the listener gets; the refresh methods'
							// return values are not used here. Unlike the routing read, an unset
							// "doMerger" defaults to false here, which selects localAndCloudList.
							if (!m_Cxt.getSharedPreferences("doMerger", Context.MODE_APPEND).getBoolean("doMerger", Boolean.FALSE)) {
								m_refreshListener.OnRefreshCompleted(localAndCloudList, m_bExceedMaxFileNum);
							} else
								m_refreshListener.OnRefreshCompleted(list, m_bExceedMaxFileNum);
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Fetches the current file's info from the cloud and reports it to the listener.
	 */
	public void startUpdateSingelFile() {
		// Filled by getCloudFileInfoByGuid with the cloud entry for m_currentFileInfo and passed
		// to OnUpdateFileInfoCompleted.
		final ArrayList<BaseFileInfo> singelFile = new ArrayList<BaseFileInfo>();
		// show open dialog
		if (m_Cxt != null) {
			((MainActivity) m_Cxt).m_updateSingerlFileDialog = ProgressDialog.show(m_Cxt, "",
					m_Cxt.getResources().getString(R.string.environment_settings_db_update_progress), true);
		}
		// Raised before the worker starts. Unlike StartRefreshAsync, the worker lowers it again at
		// once, before the cloud call.
		m_bRefreshFiles = true;
		new Thread() {
			public void run() {
				try {
					m_bRefreshFiles = false;
					try {
						// A CloudException is handled just below. Any other Throwable reaches the
						// outer catch and is only logged, so neither listener callback is called.
						m_camManager.getCloudFileInfoByGuid(singelFile, m_currentFileInfo);
					} catch (final CloudException ce) {
						ce.printStackTrace();
						// On a cloud error the dialog is dismissed and OnUpdateFileInfoFailed is
						// called on the handler's thread. The return skips the success post.
						m_waitHandler.post(new Runnable() {
							public void run() {
								m_bRefreshFiles = false;
								if (m_Cxt != null && ((MainActivity) m_Cxt).m_updateSingerlFileDialog != null) {
									synchronized (((MainActivity) m_Cxt).m_updateSingerlFileDialog) {
										((MainActivity) m_Cxt).m_updateSingerlFileDialog.cancel();
									}
								}
								m_refreshListener.OnUpdateFileInfoFailed(ce);
							}
						});
						return;
					}
					// Success path: dismiss the dialog on the handler's thread, then pass the
					// fetched entry list to the listener.
					m_waitHandler.post(new Runnable() {
						public void run() {
							m_bRefreshFiles = false;
							if (m_Cxt != null && ((MainActivity) m_Cxt).m_updateSingerlFileDialog != null) {
								synchronized (((MainActivity) m_Cxt).m_updateSingerlFileDialog) {
									((MainActivity) m_Cxt).m_updateSingerlFileDialog.cancel();
								}
							}
							m_refreshListener.OnUpdateFileInfoCompleted(singelFile);
						}
					});

				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
				}
			}
		}.start();
	}

	/**
	 * doNonMergerRefresh
	 * 
	 * @param _list
	 * @return
	 */
	public ArrayList<BaseFileInfo> doNonMergerRefresh(ArrayList<BaseFileInfo> _list) {
		String fullPathName;
		int folderLevel;

		// Local result shadows the field of the same name. It is reassigned in each branch and
		// returned at the end.
		ArrayList<BaseFileInfo> list = new ArrayList<BaseFileInfo>();

		// A null argument returns null before any shared state is touched.
		if (_list == null) {
			return null;
		}

		MyLog.addLog(Tag, "dorefresh BEGIN ", false);

		// The caller's list is emptied here and is only returned again in the non-type-4 folder
		// case near the end.
		_list.clear();

		// The previous displayed list is copied into mBackFileList before this refresh replaces
		// it. The rename pass below compares against this copy.
		if (FileManager.mTempFileList != null) {
			FileManager.mBackFileList = (ArrayList<BaseFileInfo>) FileManager.mTempFileList.clone();
		}

		// wait until MainActivity allows the refresh to continue
		CloudPreferenceInfo cloudPInfo = CloudPreferenceInfo.getInstance();
		String cloudType = null;
		if (cloudPInfo != null) {
			cloudType = cloudPInfo.getCloudType();
		}
		// Waits only when some cloud service is configured. A null cloud type or "Do not sync"
		// skips the wait.
		if (cloudType != null && !cloudType.equals("Do not sync")) {
			if (ActivityTask.getInstance().isExitClassInstance(MainActivity.class)) {
				synchronized (MainActivity.mWaitObj) {
					if (MainActivity.isNeedWait) {
						try {
							MainActivity.mWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// FileManager loads the local entries for the folder, using its search variant in search
		// mode. If loading fails while storage is mounted, the no-save-directory dialog is posted.
		FileManager fManager = FileManager.getInstance(m_Cxt);
		if (!MainActivity.m_bSearchMode) {
			if (!fManager.initWithFilter(m_Cxt.getApplicationContext(), m_strFilter, false, m_currentListFolderInfo)) {
				if (fManager.checkMount()) {
					// show dialog
					doShowNoSaveDirectoryDlg();
				}
			}
		} else {
			if (!fManager.initWithFilterForSearch(m_Cxt.getApplicationContext(), m_strFilter, false, m_currentListFolderInfo)) {
				if (fManager.checkMount()) {
					// show dialog
					doShowNoSaveDirectoryDlg();
				}
			}
		}
		// Local-only result when syncing is off or the token is not logged in. A null cloud type
		// does not take this branch and falls through to the cloud path.
		if ((cloudType != null)
				&& (cloudType.equals("Do not sync") || !m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()))) {
			list = fManager.getList();
			fManager.clearTempFile(m_Cxt);
		} else {
			// Search mode lists only what FileManager found locally and skips all cloud merging.
			if (MainActivity.m_bSearchMode) {
				list = fManager.getList();
			} else {
				ArrayList<BaseFileInfo> list_cloud = new ArrayList<BaseFileInfo>();
				if (m_bLoad) {
					MyLog.addLog(Tag, "refresh waiting stop sync begin", false);
					// Blocks until whoever holds m_objRefreshWait releases it, then empties the
					// sync queue so this refresh rebuilds it.
					synchronized (CloudAPIManager.m_objRefreshWait) {
						MyLog.addLog(Tag, "refresh waiting stop sync end", false);
						// If a user did "Refresh" during SYNC or SEARCH, file information during SYNC or SEARCH will
						// reset Refresh.
						if (!CloudAPIManager.m_synclist.isEmpty()) {
							CloudAPIManager.m_synclist.clear();
						}
					}
					// Defaults to fetching. Only when folder-change checking is enabled and
					// mTraceList has entries is the last traced folder asked whether it changed.
					// If not, cloud entries come from the database.
					boolean isFolderChanged = true;
					if (m_camManager.getNeedChkFolderChange()) {
						if (FileManager.mTraceList != null) {
							int index = FileManager.mTraceList.size() - 1;
							if (index >= 0) {
								BaseFileInfo folderInfo = FileManager.mTraceList.get(index);
								isFolderChanged = m_camManager.isFolderChanged(folderInfo);
							}
						}
					}

					if (isFolderChanged) {
						try {
							// cloud data
							m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, m_currentListFolderInfo);

							// For services other than Dropbox, local type-4 entries from the
							// previous list are renamed to the cloud name when the same item is
							// found in the cloud. Google Drive matches by drive ID, others by
							// remote path. Example: local "A" and cloud "B" with equal IDs leads
							// to renameFile(local, "B"). Copies are iterated so the renames cannot
							// disturb the loop.
							if (m_cloudPreferenceInfo != null && m_cloudPreferenceInfo.getCloudType() != null
									&& !m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
								ArrayList<BaseFileInfo> localList = (ArrayList<BaseFileInfo>) FileManager.mBackFileList.clone();
								ArrayList<BaseFileInfo> cloudList = (ArrayList<BaseFileInfo>) FileManager.mCloudFileList.clone();
								for (int i = 0; i < localList.size(); i++) {
									BaseFileInfo localItem = localList.get(i);
									if (localItem.getFileType() != 4) {
										continue;
									}
									for (int j = 0; j < cloudList.size(); j++) {
										BaseFileInfo cloudItem = cloudList.get(j);
										if (cloudItem.getFileType() != 4) {
											continue;
										}

										if (m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
											if (localItem.getGoogleDriveID() != null && cloudItem.getGoogleDriveID() != null
													&& localItem.getGoogleDriveID().equals(cloudItem.getGoogleDriveID())) {
												if (!localItem.getName().equals(cloudItem.getName())) {
													FileManager.renameFile(m_Cxt, localItem, cloudItem.getName());
												}
												// Stops at the first cloud match for this local
												// entry.
												break;
											}
										} else {
											if (localItem.getRemotePath() != null && cloudItem.getRemotePath() != null
													&& localItem.getRemotePath().equals(cloudItem.getRemotePath())) {

												if (!localItem.getName().equals(cloudItem.getName())) {
													FileManager.renameFile(m_Cxt, localItem, cloudItem.getName());
												}
												break;
											}
										}
									}
								}
							}
						} catch (CloudException e) {
							// Error handling: login or authentication errors broadcast the
							// token-not-available action. Missing data sends what=2 with the
							// folder name and returns the previous mTempFileList early, skipping
							// sorting. Too many files sends what=6. Every other error reloads
							// cloud entries from the database.
							if ((e.getErrorCode() == CloudException.CloudError.LOGIN_FAILED)
									|| e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
								Intent tokennotavaiable = new Intent();
								tokennotavaiable.setAction("com.belnonex.pfu.ScanSnapConnectApplication.token.notavialiable");
								m_Cxt.sendBroadcast(tokennotavaiable);
							} else if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) {
								Message message = MainActivity.dialogHandler.obtainMessage(2);
								message.obj = m_currentListFolderInfo.getName();
								message.sendToTarget();
								return FileManager.mTempFileList;
							} else if (e.getErrorCode() == CloudException.CloudError.CLOUD_FILE_OVER_10000) {
								MainActivity.dialogHandler.obtainMessage(6).sendToTarget();
								FileManager.mCloudFileList.clear();
								fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
							} else {
								FileManager.mCloudFileList.clear();
								fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
							}
						}
					} else {
						FileManager.mCloudFileList.clear();
						fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
					}
				} else {
					FileManager.mCloudFileList.clear();
					fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
				}

				// Case-insensitive filter. Non-type-3 entries match on the full name, and type-3
				// entries on the part before the last dot. Example: filter "port" keeps
				// "Report.pdf" because "REPORT" contains "PORT".
				if (m_strFilter != null && !m_strFilter.equals("")) {
					for (int k = 0; k < FileManager.mCloudFileList.size(); k++) {
						BaseFileInfo fileInfo = FileManager.mCloudFileList.get(k);
						if (fileInfo == null) {
							continue;
						}

						if (fileInfo.getFileType() != 3) {
							if (fileInfo.getName().toUpperCase().contains(m_strFilter.toUpperCase())) {
								list_cloud.add(fileInfo);
							}
						} else {
							if ((fileInfo.getName().toUpperCase().substring(0, (fileInfo.getName().lastIndexOf(".") >= 0
									? fileInfo.getName().lastIndexOf(".") : fileInfo.getName().length()))
									.contains(m_strFilter.toUpperCase()))) {
								list_cloud.add(fileInfo);
							}
						}
					}
				} else {
					// Without a filter, list_cloud refers to FileManager.mCloudFileList itself, so
					// changes to one are visible through the other.
					list_cloud = FileManager.mCloudFileList;
				}

				// cloud list and local list compare,Restructure interface file list
				final BaseFileInfo folderInfo = m_currentListFolderInfo;
				if (folderInfo == null) {
					folderLevel = 1;
				} else {
					folderLevel = folderInfo.getFolderLevel() + 1;
				}

				if (folderInfo != null && folderInfo.getFullPathName() != null) {
					fullPathName = m_currentListFolderInfo.getFullPathName();
				} else {
					fullPathName = PreferenceManager.getInstance(m_Cxt).getInfo().getDataPath();
				}
				// First sync after login: nothing is classified. Every local entry is reset to
				// action 0, status 0 and local type 1, and every cloud entry not in the queue is
				// marked action 2, status 0. Types 3 and 4 get a full path, and type 4 is also
				// written to the database. The result is cloud entries followed by local ones.
				if (m_camManager.m_bFirstTimeSyncAfterLogin) {
					for (int j = 0; j < fManager.getList().size(); j++) {
						fManager.getList().get(j).setFolderLevel(folderLevel);
						fManager.getList().get(j).setFolderPath(fullPathName);
						FileManager.updateFileLocalType(fManager.getList().get(j), true, 1);
						// reset
						fManager.getList().get(j).setFileLocalType(1);
						fManager.getList().get(j).setSyncAction(0);
						fManager.getList().get(j).setSyncStatus(0);
					}

					for (int j = 0; j < FileManager.mCloudFileList.size(); j++) {
						BaseFileInfo fileinfo = FileManager.mCloudFileList.get(j);

						// Folder Level is set because it is used in the method to acquire.
						fileinfo.setFolderLevel(folderLevel);
						// SubFolder Path is settled
						fileinfo.setFolderPath(fullPathName);

						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(2);
							fileinfo.setSyncStatus(0);
							fileinfo.setThumbnailAvail(false);
						}
						if (fileinfo.getFileType() == 3 || fileinfo.getFileType() == 4) {
							fileinfo.setStrFullPathName(fullPathName + File.separator + fileinfo.getName());
							if (fileinfo.getFileType() == 4) {
								SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
								fileinfo.addToDB(db, true, fullPathName);
							}
						}

					}

					// Mixed display when the merger setting or up fetch
					list.addAll(list_cloud);
					list.addAll(fManager.getList());
					// Cleared so later refreshes take the classifying branch.
					m_camManager.m_bFirstTimeSyncAfterLogin = false;
				} else {
					if (!list.isEmpty()) {
						list.clear();
					}

					// Entries with local type 1 go straight into the result with reset sync fields
					// and are then removed from FileManager's list, so classifyFileInfo never sees
					// them.
					for (int i = 0; i < fManager.getList().size(); i++) {
						if (fManager.getList().get(i).getFileLocalType() == 1) {
							fManager.getList().get(i).setFolderLevel(folderLevel);
							fManager.getList().get(i).setFolderPath(fullPathName);
							// reset
							fManager.getList().get(i).setSyncAction(0);
							fManager.getList().get(i).setSyncStatus(0);

							list.add(fManager.getList().get(i));
						}
					}

					fManager.getList().removeAll(list);

					// The three shared classification lists are emptied so entries from a previous
					// refresh are not carried over.
					if (!FileManager.mCloudFileOnlyList.isEmpty()) {
						FileManager.mCloudFileOnlyList.clear();
					}
					if (!FileManager.mLocalFileOnlyList.isEmpty()) {
						FileManager.mLocalFileOnlyList.clear();
					}
					if (!FileManager.mBothFileList.isEmpty()) {
						FileManager.mBothFileList.clear();
					}

					// Remaining type-4 entries whose local type is not 1 are dropped before
					// classification. The loop runs backward so each removal does not shift
					// entries still to be visited.
					for (int j = fManager.getList().size() - 1; j >= 0; j--) {
						if (fManager.getList().get(j).getFileLocalType() != 1) {
							if (fManager.getList().get(j).getFileType() == 4) {
								fManager.getList().remove(j);
							}
						}
					}

					// Splits the cloud and local lists into the shared cloud-only, local-only and
					// both lists, which the three loops below then stamp and add to the result.
					m_camManager.classifyFileInfo(list_cloud, fManager.getList(), FileManager.mCloudFileOnlyList,
							FileManager.mLocalFileOnlyList, FileManager.mBothFileList);
					// Cloud-only entries not already queued are marked action 2, status 0, with no
					// thumbnail. Type-4 entries get a local directory created under the folder
					// path and are flagged as uploaded.
					for (int j = 0; j < FileManager.mCloudFileOnlyList.size(); j++) {
						BaseFileInfo fileinfo = FileManager.mCloudFileOnlyList.get(j);

						// Folder Level is set because it is used in the method to acquire.
						fileinfo.setFolderLevel(folderLevel);
						// SubFolder Path is settled
						fileinfo.setFolderPath(fullPathName);

						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(2);
							fileinfo.setSyncStatus(0);
							fileinfo.setThumbnailAvail(false);
						}

						if (fileinfo.getFileType() == 3 || fileinfo.getFileType() == 4) {
							fileinfo.setStrFullPathName(fullPathName + File.separator + fileinfo.getName());
							if (fileinfo.getFileType() == 4) {
								SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
								fileinfo.addToDB(db, true, fullPathName);
							}
						}

						if (FileManager.mCloudFileOnlyList.get(j).getFileType() == 4) {
							String folderPath = fileinfo.getFolderPath() + File.separator + fileinfo.getName();
							FileManager.createFolder(folderPath);
							FileManager.mCloudFileOnlyList.get(j).setIsUploaded(true);
						}
						list.add(fileinfo);
					}

					// Local-only entries take the open folder's remote path as their folder GUID.
					// Entries not already queued are marked action 1, status 1 and, when loading,
					// queued with addFileInfo(info, 1, 1).
					for (int j = 0; j < FileManager.mLocalFileOnlyList.size(); j++) {
						BaseFileInfo fileinfo = FileManager.mLocalFileOnlyList.get(j);

						fileinfo.setFolderLevel(folderLevel);
						fileinfo.setFolderPath(fullPathName);

						fileinfo.setFolderGuid((m_currentListFolderInfo).getRemotePath());

						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(1);
							fileinfo.setSyncStatus(1);
							if (m_bLoad) {
								CloudAPIManager cloudApiManager = CloudAPIManager.getInstance(m_Cxt);
								cloudApiManager.addFileInfo(fileinfo, 1, 1);
							}
						}

						list.add(FileManager.mLocalFileOnlyList.get(j));
					}

					// Entries present on both sides: type 4 gets action 0 if checkEmptyFolder
					// reports it empty, else action 2.
					for (int j = 0; j < FileManager.mBothFileList.size(); j++) {
						BaseFileInfo info = FileManager.mBothFileList.get(j);

						info.setFolderLevel(folderLevel);
						info.setFolderPath(fullPathName);

						// Elect the folder (and change Sync Action of the folder without file)
						if (info.getFileType() == 4) {
							if (FileManager.checkEmptyFolder(info)) {
								info.setSyncAction(0);
							} else {
								info.setSyncAction(2);
							}
							info.setSyncStatus(0);

							list.add(info);
							continue;
						} else if (info.getFileType() == 3) {
							info.setSyncAction(0);
							if (info.isLocalEdit()) {
								SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
								info.updateIsUploadedToDB(db, 0, "file_info");
								if (m_bLoad) {
									m_camManager.addFileInfo(info, 6, 1);
								}
							} else {
								boolean modifyDateIfEqualFolder;
								Date localcloudDate = info.getCloudLastModifyDate();
								Date cloudDate = info.getCloudModifyDateThisTime();
								if (localcloudDate == null || cloudDate == null) {
									modifyDateIfEqualFolder = true;
								} else {
									modifyDateIfEqualFolder = (localcloudDate.getTime() == cloudDate.getTime()) ? false : true;
								}
								if (modifyDateIfEqualFolder) {
									info.setSyncAction(5);
									info.setSyncStatus(0);
								}
							}

							list.add(info);
							continue;
						}
						// Other types follow the same edit-or-date rule, but only when the entry
						// is not already queued. Queued entries are added unchanged.
						if (!CloudAPIManager.m_synclist.contains(info)) {
							if (info.isLocalEdit()) {
								SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
								info.updateIsUploadedToDB(db, 0, "file_info");
								if (m_bLoad) {
									m_camManager.addFileInfo(info, 6, 1);
								}
							} else {
								boolean modifyDateIfEqual;
								Date localcloudDate = info.getCloudLastModifyDate();
								Date cloudDate = info.getCloudModifyDateThisTime();
								if (localcloudDate == null || cloudDate == null) {
									modifyDateIfEqual = true;
								} else {
									modifyDateIfEqual = (localcloudDate.getTime() == cloudDate.getTime()) ? false : true;
								}
								if (modifyDateIfEqual) {
									info.setSyncAction(5);
									info.setSyncStatus(0);
								}
							}

							list.add(info);
						} else {
							list.add(FileManager.mBothFileList.get(j));
						}
					}
				}

				// FileManager's working list is emptied now that its entries live in the result
				// list.
				fManager.getList().clear();

				// checkFileList drops nulls and filters by action and type. The queue overlay runs
				// only when not loading and a cloud service is set, so on-screen entries show the
				// queued objects' live state.
				ArrayList<BaseFileInfo> checkedList = checkFileList(list);
				if (m_bLoad || cloudPInfo == null || cloudPInfo.getCloudType().equals("Do not sync")) {
					// not replace
				} else {
					checkedList = replace(checkedList, CloudAPIManager.m_synclist);
				}
				// For a type-4 folder the checked list becomes FileManager.mTempFileList, and the
				// returned list is FileManager's own list, which was emptied above. Other folders
				// return the caller's list.
				if (m_currentListFolderInfo.getFileType() == 4) {
					FileManager.mTempFileList = checkedList;
					list = fManager.getList();
				} else {
					list = _list;
				}
			}
		}

		MyLog.addLog(Tag, "dorefresh END ", false);

		// set temp list
		if (cloudType != null && !cloudType.equals("Do not sync") && m_strFilter.equals("")) {
			FileManager.getPreFolder().setSubFileList(list);
		}
		FileManager.sortFileList();
		return list;
	}

	/**
	 * doRefresh
	 * 
	 * @param _list
	 * @return
	 */
	public ArrayList<BaseFileInfo> doRefresh(ArrayList<BaseFileInfo> _list) {
		String fullPathName;
		int folderLevel;
		// Collects the final merged entries. Local-type-1 entries are added first, then
		// cloud-only, local-only and both-side entries.
		ArrayList<BaseFileInfo> mixedList = new ArrayList<BaseFileInfo>();
		ArrayList<BaseFileInfo> list_cloud = new ArrayList<BaseFileInfo>();

		ArrayList<BaseFileInfo> list = new ArrayList<BaseFileInfo>();
		if (_list == null) {
			return null;
		}

		MyLog.addLog(Tag, "dorefresh BEGIN ", false);

		// The caller's list is only emptied. The result is published through
		// FileManager.mTempFileList and the returned FileManager list.
		_list.clear();

		// Same snapshot of the previous display list as in doNonMergerRefresh.
		if (FileManager.mTempFileList != null) {
			FileManager.mBackFileList = (ArrayList<BaseFileInfo>) FileManager.mTempFileList.clone();
		}

		// wait until MainActivity allows the refresh to continue
		CloudPreferenceInfo cloudPInfo = CloudPreferenceInfo.getInstance();
		String cloudType = null;
		if (cloudPInfo != null) {
			cloudType = cloudPInfo.getCloudType();
		}
		if (cloudType != null && !cloudType.equals("Do not sync")) {
			if (ActivityTask.getInstance().isExitClassInstance(MainActivity.class)) {
				synchronized (MainActivity.mWaitObj) {
					if (MainActivity.isNeedWait) {
						try {
							MainActivity.mWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// For OneDrive and Google Drive, an open type-4 folder below the top is looked up by GUID
		// first. If the cloud now has a different name, the local folder is renamed to match.
		// Cloud errors here are only printed.
		if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
				|| m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
			if (m_currentListFolderInfo.getFileType() == 4 && m_currentListFolderInfo.getFolderLevel() >= 1) {
				try {
					m_camManager.getCloudFileInfoByGuid(list_cloud, m_currentListFolderInfo);
					if (list_cloud.size() > 0 && list_cloud.get(0) != null && list_cloud.get(0).getName() != null
							&& !list_cloud.get(0).getName().equals(m_currentListFolderInfo.getName())) {
						// rename
						FileManager fManager = FileManager.getInstance(m_Cxt);
						FileManager.renameFile(m_Cxt, m_currentListFolderInfo, list_cloud.get(0).getName());
					}
				} catch (CloudException e) {
					e.printStackTrace();
				}
			}

		}
		FileManager fManager = FileManager.getInstance(m_Cxt);
		if (!MainActivity.m_bSearchMode) {
			if (!fManager.initWithFilter(m_Cxt.getApplicationContext(), m_strFilter, false, m_currentListFolderInfo)) {
				if (fManager.checkMount()) {
					// show dialog
					doShowNoSaveDirectoryDlg();
				}
			}
		} else {
			if (!fManager.initWithFilterForSearch(m_Cxt.getApplicationContext(), m_strFilter, false, m_currentListFolderInfo)) {
				if (fManager.checkMount()) {
					// show dialog
					doShowNoSaveDirectoryDlg();
				}
			}
		}
		// Local-only result when syncing is off or the token is not logged in. The login state is
		// also logged.
		if ((cloudType != null)
				&& (cloudType.equals("Do not sync") || !m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()))) {
			list = fManager.getList();
			MyLog.i("m_camManager", "" + m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()));
			fManager.clearTempFile(m_Cxt);
		} else {
			if (MainActivity.m_bSearchMode) {
				list = fManager.getList();
			} else {
				list_cloud = new ArrayList<BaseFileInfo>();
				if (m_bLoad) {
					MyLog.addLog(Tag, "refresh waiting stop sync begin", false);
					synchronized (CloudAPIManager.m_objRefreshWait) {
						MyLog.addLog(Tag, "refresh waiting stop sync end", false);
						// If a user did "Refresh" during SYNC or SEARCH, file information during SYNC or SEARCH will
						// reset Refresh.
						if (!CloudAPIManager.m_synclist.isEmpty()) {
							CloudAPIManager.m_synclist.clear();
						}
					}

					// Unlike doNonMergerRefresh, the shared cloud lists are emptied before the
					// fetch, so an early exception leaves them empty rather than holding stale
					// entries.
					if (!FileManager.mCloudFileList.isEmpty()) {
						FileManager.mCloudFileList.clear();
					}

					if (!FileManager.mCloudFolderFileList.isEmpty()) {
						FileManager.mCloudFolderFileList.clear();
					}

					boolean isFolderChanged = true;
					if (m_camManager.getNeedChkFolderChange()) {
						if (FileManager.mTraceList != null) {
							int index = FileManager.mTraceList.size() - 1;
							if (index >= 0) {
								BaseFileInfo folderInfo = FileManager.mTraceList.get(index);
								isFolderChanged = m_camManager.isFolderChanged(folderInfo);
							}
						}
					}

					if (isFolderChanged) {
						try {
							// cloud data
							m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, m_currentListFolderInfo);
						} catch (CloudException e) {
							// Login or authentication errors broadcast the token-not-available
							// action, and too many files sends what=6. Both then fall through to
							// the database reload below. Missing data sends what=2 with the folder
							// name, sorts, and returns the previous mTempFileList.
							if ((e.getErrorCode() == CloudException.CloudError.LOGIN_FAILED)
									|| e.getErrorCode() == CloudException.CloudError.CLOUD_AUTHENTICATION_ERROR) {
								Intent tokennotavaiable = new Intent();
								tokennotavaiable.setAction("com.belnonex.pfu.ScanSnapConnectApplication.token.notavialiable");
								m_Cxt.sendBroadcast(tokennotavaiable);
							} else if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) {
								Message message = MainActivity.dialogHandler.obtainMessage(2);
								message.obj = m_currentListFolderInfo.getName();
								message.sendToTarget();
								FileManager.sortFileList();
								return FileManager.mTempFileList;
							} else if (e.getErrorCode() == CloudException.CloudError.CLOUD_FILE_OVER_10000) {
								MainActivity.dialogHandler.obtainMessage(6).sendToTarget();
							}
							FileManager.mCloudFileList.clear();
							fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
						}
					} else {
						FileManager.mCloudFileList.clear();
						fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
					}
				} else {
					FileManager.mCloudFileList.clear();
					fManager.getCloudFilesFromDB(FileManager.mCloudFileList, m_currentListFolderInfo);
				}

				// Same case-insensitive filter as in doNonMergerRefresh. For type-3 entries only
				// the text before the last dot is compared.
				if (m_strFilter != null && !m_strFilter.equals("")) {
					for (int k = 0; k < FileManager.mCloudFileList.size(); k++) {
						BaseFileInfo fileInfo = FileManager.mCloudFileList.get(k);
						if (fileInfo == null) {
							continue;
						}

						if (fileInfo.getFileType() != 3) {
							if (fileInfo.getName().toUpperCase().contains(m_strFilter.toUpperCase())) {
								list_cloud.add(fileInfo);
							}
						} else {
							if ((fileInfo.getName().toUpperCase().substring(0, (fileInfo.getName().lastIndexOf(".")))
									.contains(m_strFilter.toUpperCase()))) {
								list_cloud.add(fileInfo);
							}
						}
					}
				} else {
					list_cloud = FileManager.mCloudFileList;
				}

				if (!FileManager.mCloudFileOnlyList.isEmpty()) {
					FileManager.mCloudFileOnlyList.clear();
				}
				if (!FileManager.mLocalFileOnlyList.isEmpty()) {
					FileManager.mLocalFileOnlyList.clear();
				}
				if (!FileManager.mBothFileList.isEmpty()) {
					FileManager.mBothFileList.clear();
				}

				// read merger_type
				if ((m_camManager.m_bFirstTimeSyncAfterLogin || m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt(
						"merger_type", 4) == 3)
						&& m_Cxt.getSharedPreferences("doMerger", Context.MODE_APPEND).getBoolean("doMerger", Boolean.FALSE)) {
					boolean isShow = true;
					boolean isDialogOrToast = false;
					for (int k = 0; k < list_cloud.size(); k++) {
						for (int i = 0; i < fManager.getList().size(); i++) {
							if (list_cloud.get(k).getName().equals(fManager.getList().get(i).getName())) {
								if (isShow) {
									CloudAPIManager.getInstance(m_Cxt).showMergerDialog();
									isShow = false;
								}
								isDialogOrToast = true;
							}
						}
					}
					if (!isDialogOrToast) {
						m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).edit()
								.putInt("merger_type", 4).commit();
					}
				}

				// overwrite: mark all local files for upload
				m_camManager.isBeWaitClick = true;
				// merger_type 3 marks every local entry for upload (action 1, status 0) and
				// returns FileManager's list directly. This return skips classification, the
				// mTempFileList update, the merger_type reset and the sort.
				if (m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type", 4) == 3) {
					for (int i = 0; i < fManager.getList().size(); i++) {
						fManager.getList().get(i).setSyncAction(1);
						fManager.getList().get(i).setSyncStatus(0);
					}
					return fManager.getList();
				}

				// Local-type-1 entries are set aside in mixedList and removed from FileManager's
				// list, so classification only sees the rest.
				for (int i = 0; i < fManager.getList().size(); i++) {
					if (fManager.getList().get(i).getFileLocalType() == 1) {
						mixedList.add(fManager.getList().get(i));
					}
				}
				fManager.getList().removeAll(mixedList);
				m_camManager.classifyFileInfo(list_cloud, fManager.getList(), FileManager.mCloudFileOnlyList,
						FileManager.mLocalFileOnlyList, FileManager.mBothFileList);

				// cloud list and local list compare
				final BaseFileInfo folderInfo = m_currentListFolderInfo;
				if (folderInfo == null) {
					folderLevel = 1;
				} else {
					folderLevel = folderInfo.getFolderLevel() + 1;
				}
				if (folderInfo != null && folderInfo.getFullPathName() != null) {
					fullPathName = m_currentListFolderInfo.getFullPathName();
				} else {
					fullPathName = PreferenceManager.getInstance(m_Cxt).getInfo().getDataPath();
				}

				// On the very first refresh the sync manager is paused while entries are queued.
				// It is resumed after the queue is sorted at the end.
				if (PreferenceManager.getInstance(m_Cxt).getIsFirstRefresh()) {
					m_camManager.setIsPause(true);
				}

				// Cloud-only entries: type 4 gets a local directory and the uploaded flag, and
				// entries not already queued are marked action 2, status 0, with no thumbnail.
				// Types 3 and 4 get a full path, and type 4 is stored in the database.
				for (int j = 0; j < FileManager.mCloudFileOnlyList.size(); j++) {
					BaseFileInfo info = FileManager.mCloudFileOnlyList.get(j);

					// Folder Level is set because it is used in the method to acquire.
					info.setFolderLevel(folderLevel);
					// SubFolder Path is settled
					info.setFolderPath(fullPathName);

					if (FileManager.mCloudFileOnlyList.get(j).getFileType() == 4) {
						String folderPath = info.getFolderPath() + File.separator + info.getName();
						FileManager.createFolder(folderPath);
						FileManager.mCloudFileOnlyList.get(j).setIsUploaded(true);
					}
					if (!CloudAPIManager.m_synclist.contains(info)) {
						info.setSyncAction(2);
						info.setSyncStatus(0);
						info.setThumbnailAvail(false);
					}

					if (info.getFileType() == 3 || info.getFileType() == 4) {
						info.setStrFullPathName(fullPathName + File.separator + info.getName());
						if (info.getFileType() == 4) {
							SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
							info.addToDB(db, true, fullPathName);
						}
					}
					mixedList.add(info);
				}
				// Local-only entries take the folder's remote path as GUID when a folder is open.
				// They are queued for action 1 only when not already queued, merger_type is not 3,
				// loading is on, and their local type is not 1.
				for (int j = 0; j < FileManager.mLocalFileOnlyList.size(); j++) {
					BaseFileInfo info = FileManager.mLocalFileOnlyList.get(j);

					info.setFolderLevel(folderLevel);
					info.setFolderPath(fullPathName);

					if (m_currentListFolderInfo != null) {
						info.setFolderGuid((m_currentListFolderInfo).getRemotePath());
					}

					if (!CloudAPIManager.m_synclist.contains(info)) {
						if ((m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type",
								4) != 3)
								&& m_bLoad) {
							if (info.getFileLocalType() != 1) {
								CloudAPIManager cloudApiManager = CloudAPIManager.getInstance(m_Cxt);
								cloudApiManager
										.addFileInfo(info, 1, 1);
							}
						}
					}

					mixedList.add(FileManager.mLocalFileOnlyList.get(j));
				}

				// Entries present on both sides. merger_type 1 and 2 decide whether the local or
				// the cloud copy is kept before the regular edit and date checks below.
				for (int j = 0; j < FileManager.mBothFileList.size(); j++) {
					BaseFileInfo info = FileManager.mBothFileList.get(j);

					// Folder Level is set because it is used in the method to acquire.
					info.setFolderLevel(folderLevel);
					// SubFolder Path is settled
					info.setFolderPath(fullPathName);

					// Elect the folder (and change Sync Action of the folder without file)
					if (info.getFileType() == 4) {
						// Type-4 entries with nothing inside get action 0, and others action 2,
						// status 0.
						if (FileManager.checkEmptyFolder(info)) {
							info.setSyncAction(0);
						} else {
							info.setSyncAction(2);
						}
						info.setSyncStatus(0);
					} else if (info.getFileType() == 3) {
						// merger_type 1 on a type-3 entry marks it locally edited in the database
						// and rebuilds its sub-list. Cloud-only sub-items have their drive ID and
						// remote path cleared, and local-only sub-items are appended. It is then
						// queued for action 6. A cloud error shows a toast for 5000 ms.
						if (m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type",
								4) == 1) {
							info.setIsLocalEdit(true);
							SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
							info.updateLocalEditToDB2(db, 1);
							ArrayList<BaseFileInfo> fileOnedriveOnly = new ArrayList<BaseFileInfo>();
							ArrayList<BaseFileInfo> fileBothDriver = new ArrayList<BaseFileInfo>();
							ArrayList<BaseFileInfo> fileLocalOnly = new ArrayList<BaseFileInfo>();
							ArrayList<BaseFileInfo> listJpgs = new ArrayList<BaseFileInfo>();
							ArrayList<BaseFileInfo> listFolders = new ArrayList<BaseFileInfo>();
							info.m_SubFileList = new ArrayList<BaseFileInfo>();
							try {
								m_camManager.getCloudFileInfo(listJpgs, listFolders, info);
								ArrayList<BaseFileInfo> localJpgs = fManager.getLocalJpgs(info);
								m_camManager.classifyList(localJpgs, listJpgs, fileOnedriveOnly, fileLocalOnly, fileBothDriver, false);
								if (fileOnedriveOnly.size() > 0) {
									for (int i = 0; i < fileOnedriveOnly.size(); i++) {
										fileOnedriveOnly.get(i).setGoogleDriveID("");
										fileOnedriveOnly.get(i).setRemotePath("");
									}
									info.m_SubFileList.addAll(fileOnedriveOnly);
								}
								if (fileLocalOnly.size() > 0) {
									info.m_SubFileList.addAll(fileLocalOnly);
								}
								m_camManager.addFileInfo(FileManager.mBothFileList.get(j), 6, 1);
							} catch (CloudException e) {
								MyToast.showMyToastOrDialog(
										m_Cxt,
										m_Cxt.getResources().getString(R.string.msg_getcloudfile_error),
										5000);
							}

						} else if (m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type",
								4) == 2) {
							info.setIsNeedDownload(1);
							FileManager.updateNeedDownload(info, 1);
							m_camManager.addFileInfo(FileManager.mBothFileList.get(j), 7, 1);
						}
					} else {
						// Same local-or-cloud choice for other types, without rebuilding a
						// sub-list.
						if (m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type",
								4) == 1) {
							info.setIsLocalEdit(true);
							SQLiteDatabase db = DBManager.getInstance(m_Cxt).openDatabase();
							info.updateLocalEditToDB(db, 1, "file_info");
							m_camManager.addFileInfo(FileManager.mBothFileList.get(j), 6, 1);
						} else if (m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).getInt("merger_type",
								4) == 2) {
							info.setIsNeedDownload(1);
							FileManager.updateNeedDownload(info, 1);
							m_camManager.addFileInfo(FileManager.mBothFileList.get(j), 7, 1);
						}
					}

					// Entries not already queued: on the first sync after login the cloud date is
					// copied into the last-known date, so the next comparison sees them as equal.
					if (!CloudAPIManager.m_synclist.contains(info)) {
						if (m_camManager.m_bFirstTimeSyncAfterLogin) {
							info.setCloudLastModifyDate(info.getCloudModifyDateThisTime());
						} else {
							// Locally edited entries are queued for action 6 when loading. Type 3
							// first rebuilds its sub-list from cloud and local pages, and a cloud
							// error there sends what=4.
							if (info.isLocalEdit()) {
								if (info.getFileType() == 3) {
									ArrayList<BaseFileInfo> fileOnedriveOnly = new ArrayList<BaseFileInfo>();
									ArrayList<BaseFileInfo> fileBothDriver = new ArrayList<BaseFileInfo>();
									ArrayList<BaseFileInfo> fileLocalOnly = new ArrayList<BaseFileInfo>();
									ArrayList<BaseFileInfo> listJpgs = new ArrayList<BaseFileInfo>();
									ArrayList<BaseFileInfo> listFolders = new ArrayList<BaseFileInfo>();
									info.m_SubFileList = new ArrayList<BaseFileInfo>();
									try {
										m_camManager.getCloudFileInfo(listJpgs, listFolders, info);
										ArrayList<BaseFileInfo> localJpgs = FileManager.getInstance(m_Cxt).getLocalJpgs(info);
										m_camManager.classifyList(localJpgs, listJpgs, fileOnedriveOnly, fileLocalOnly,
												fileBothDriver, false);
										if (fileOnedriveOnly.size() > 0) {
											info.m_SubFileList.addAll(fileOnedriveOnly);
										}
										if (fileLocalOnly.size() > 0) {
											info.m_SubFileList.addAll(fileLocalOnly);
										}
										if (m_bLoad) {
											m_camManager.addFileInfo(info, 6, 1);
										}
									} catch (CloudException e) {
										MainActivity.dialogHandler.sendEmptyMessage(4);
									}
								} else {
									if (m_bLoad) {
										m_camManager.addFileInfo(info, 6, 1);
									}
								}
							} else {
								// Entries flagged for download are queued for action 7 when
								// loading. Otherwise missing or differing cloud dates set action
								// 5, status 0. Example: dates 1000 and 1000 leave the action as it
								// was.
								if (info.getIsNeedDownload() == 1) {
									if (m_bLoad) {
										m_camManager.addFileInfo(info, 7, 1);
									}
								} else {
									boolean modifyDateIfEqual;
									Date localcloudDate1 = info.getCloudLastModifyDate();
									Date cloudDate1 = info.getCloudModifyDateThisTime();
									if (localcloudDate1 == null || cloudDate1 == null) {
										modifyDateIfEqual = true;
									} else {
										modifyDateIfEqual = (localcloudDate1.getTime() == cloudDate1.getTime()) ? false : true;
									}
									if (modifyDateIfEqual) {
										info.setSyncAction(5);
										info.setSyncStatus(0);
									}
								}
							}
							// The entry is added only on this non-first-sync path. Entries already
							// in the queue are added by the outer else.
							mixedList.add(info);
						}

					} else {
						mixedList.add(FileManager.mBothFileList.get(j));
					}
				}

				// End of the first refresh: the upload queue is sorted, syncing is resumed, and
				// the first-refresh flag is cleared so this happens once.
				if (PreferenceManager.getInstance(m_Cxt).getIsFirstRefresh()) {
					fManager.sortUploadList(CloudAPIManager.m_synclist);
					m_camManager.setIsPause(false);
					PreferenceManager.getInstance(m_Cxt).setFirstRefresh(false);
				}

				// The first-sync flag and merger_type are reset, so the next refresh neither
				// repeats the merger dialog nor the overwrite path.
				m_camManager.m_bFirstTimeSyncAfterLogin = false;
				m_Cxt.getSharedPreferences("merger_type", Context.MODE_APPEND).edit()
						.putInt("merger_type", 4).commit();
				fManager.getList().clear();
				// Filtered and optionally overlaid with queued entries, then published as
				// FileManager.mTempFileList. The returned list is FileManager's own list, emptied
				// just above.
				ArrayList<BaseFileInfo> checkedList = checkFileList(mixedList);
				if (!m_bLoad && !(cloudPInfo == null || cloudPInfo.getCloudType().equals("Do not sync"))) {
					checkedList = replace(checkedList, CloudAPIManager.m_synclist);
				}
				FileManager.mTempFileList = checkedList;
				// newly list
				list = fManager.getList();
			}
		}

		MyLog.addLog(Tag, "dorefresh END ", false);
		// set temp list
		if (cloudType != null && !cloudType.equals("Do not sync") && m_strFilter.equals("")) {
			if (FileManager.getPreFolder() != null && FileManager.getPreFolder().getSubFileList() != null
					&& !FileManager.getPreFolder().getSubFileList().isEmpty()) {
				FileManager.getPreFolder().getSubFileList().clear();
			}
			if (FileManager.getPreFolder() != null) {
				FileManager.getPreFolder().setSubFileList(list);
			}
		}
		FileManager.sortFileList();
		return list;
	}

	/**
	 * doRefresh4Jpgs
	 */
	public void doRefresh4Jpgs() {
		// Set once a leftover uploaded local entry is deleted, so the folder's modify time is
		// written to the database once at the end.
		boolean modified = false;
		isExceptionHandled = false;
		ArrayList<BaseFileInfo> list = new ArrayList<BaseFileInfo>();
		// Folders with action 1 or 6 keep their existing sub-list, which the action-1/6 branch
		// reuses when it is non-empty. Every other action starts from an empty list.
		if (m_currentListFolderInfo.getSyncAction() != 1
				&& m_currentListFolderInfo.getSyncAction() != 6) {
			m_currentListFolderInfo.m_SubFileList = new ArrayList<BaseFileInfo>();
		}

		final BaseFileInfo folderInfo = m_currentListFolderInfo;

		if (folderInfo != null) {
			folderInfo.getFolderLevel();
		}
		if (folderInfo != null && folderInfo.getFullPathName() != null) {
			m_currentListFolderInfo.getFullPathName();
		} else {
			PreferenceManager.getInstance(m_Cxt).getInfo().getDataPath();
		}
		CloudAPIManager.getInstance(m_Cxt);
		// Offline, the sub-list is simply the local entries, sorted.
		if (CloudAPIManager.isNetworkAvailable(m_Cxt)) {
			// Local type 1 takes the local entries as they are, without contacting the cloud.
			if (m_currentListFolderInfo.getFileLocalType() == 1) {
				FileManager fManager = FileManager.getInstance(m_Cxt);
				ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);
				m_currentListFolderInfo.setSubFileList(listJpgs);
			} else if (m_currentListFolderInfo.getSyncAction() == 2) {
				try {
					if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
							|| m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
						CloudAPIManager.getInstance(m_Cxt).getCloudFileInfoByGuid(list, m_currentListFolderInfo);
						if (list.size() > 0 && list.get(0) != null && list.get(0).getName() != null
								&& !list.get(0).getName().equals(m_currentListFolderInfo.getName())) {
							m_currentListFolderInfo.setStrName(list.get(0).getName());
						}
					}
					CloudAPIManager.getInstance(m_Cxt).getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList,
							m_currentListFolderInfo);
					for (int j = 0; j < FileManager.mCloudFileList.size(); j++) {
						FileManager.mCloudFileList.get(j).setSyncAction(2);
						FileManager.mCloudFileList.get(j).setSyncStatus(0);
						FileManager.mCloudFileList.get(j).setFolderPath(m_currentListFolderInfo.getFullPathName());
						long fileSize = FileManager.mCloudFileList.get(j).getSize();
					}
					m_currentListFolderInfo.setSubFileList(FileManager.mCloudFileList);
					FileManager fmanager = FileManager.getInstance(m_Cxt);
					fmanager.sortSubfileList(m_currentListFolderInfo.getSubFileList());
				} catch (CloudException ce) {
					if (ce.getErrorCode() != CloudException.CloudError.CLOUD_DATA_NOT_EXIST) {
						m_camManager.handleErrorForSingelFile(ce.getErrorCode());
						isExceptionHandled = true;
					}
					ce.printStackTrace();
				}
			} else if (m_currentListFolderInfo.getSyncAction() == 1
					|| m_currentListFolderInfo.getSyncAction() == 6) {
				// Actions 1 and 6 load local entries only when the sub-list is missing or empty.
				if (m_currentListFolderInfo.getSubFileList() == null || m_currentListFolderInfo.getSubFileList().size() <= 0) {
					FileManager fManager = FileManager.getInstance(m_Cxt);
					ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);
					m_currentListFolderInfo.setSubFileList(listJpgs);
				}
			} else if (m_currentListFolderInfo.getSyncAction() != 0
					&& m_currentListFolderInfo.getSyncAction() != 5) {
				FileManager fManager = FileManager.getInstance(m_Cxt);
				ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);
				m_currentListFolderInfo.setSubFileList(listJpgs);
				fManager.sortSubfileList(m_currentListFolderInfo.getSubFileList());
			} else {
				try {
					// Actions 0 and 5: for Google Drive, a file missing in the cloud ends the
					// method with the empty sub-list created at the start.
					if (m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
						boolean isFileExist = CloudAPIManager.getInstance(m_Cxt).isCurrentFileExist(m_currentListFolderInfo);
						if (!isFileExist) {
							return;
						}
					}

					if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
							|| m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
						// If the cloud name differs, the local item is renamed to the cloud name
						// without its extension. Example: "Scan.pdf" gives "Scan". A failed rename
						// is only logged.
						CloudAPIManager.getInstance(m_Cxt).getCloudFileInfoByGuid(list, m_currentListFolderInfo);
						if (list.size() > 0 && list.get(0) != null && !list.get(0).getName().equals(m_currentListFolderInfo.getName())) {
							boolean renameSucc = false;
							String strname = list.get(0).getName();
							if (strname.lastIndexOf(".") >= 0) {
								strname = strname.substring(0, strname.lastIndexOf("."));
							}
							FileManager fManager = FileManager.getInstance(m_Cxt);
							renameSucc = FileManager.renameFile(m_Cxt, m_currentListFolderInfo, strname);
							if (!renameSucc) {
								MyLog.addLog(Tag, "dorefresh4jpgs rename failed ", false);
							}
						}
					}
					CloudAPIManager.getInstance(m_Cxt).getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList,
							m_currentListFolderInfo);
					for (int j = 0; j < FileManager.mCloudFileList.size(); j++) {
						FileManager.mCloudFileList.get(j).setSyncAction(2);
						FileManager.mCloudFileList.get(j).setSyncStatus(0);
						FileManager.mCloudFileList.get(j).setFolderPath(m_currentListFolderInfo.getFullPathName());
					}
				} catch (CloudException ce) {
					// Missing data returns with the empty sub-list. Other errors are reported for
					// OneDrive and Google Drive, and the sub-list falls back to the sorted local
					// entries.
					if (ce.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) {
						return;
					}
					if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
							|| m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
						m_camManager.handleErrorForSingelFile(ce.getErrorCode());
					}

					FileManager fManager = FileManager.getInstance(m_Cxt);
					ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);
					m_currentListFolderInfo.setSubFileList(listJpgs);
					FileManager fmanager = FileManager.getInstance(m_Cxt);
					fmanager.sortSubfileList(m_currentListFolderInfo.getSubFileList());
					return;
				}

				// Matches each local entry against the cloud entries: Dropbox by name, Google
				// Drive by drive ID, OneDrive by remote path. Other services never match. The
				// outer loop runs backward so removing a matched local entry is safe, and the
				// break after removing the cloud entry keeps the inner index valid.
				FileManager fManager = FileManager.getInstance(m_Cxt);
				ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);

				for (int j = listJpgs.size() - 1; j >= 0; j--) {
					for (int i = 0; i < FileManager.mCloudFileList.size(); i++) {
						// Every cloud entry visited gets the folder's path, including ones that
						// never match.
						FileManager.mCloudFileList.get(i).setFolderPath(m_currentListFolderInfo.getFullPathName());
						if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
							if (listJpgs.get(j).getName() != null && FileManager.mCloudFileList.get(i).getName() != null) {
								if (listJpgs.get(j).getName().equals(FileManager.mCloudFileList.get(i).getName())) {
									// Differing cloud dates mark the local entry action 5 and copy
									// the cloud folder GUID and size. Equal or missing dates mark
									// action 0. Example: 1000 against 2000 gives 5.
									Date localcloudDate = listJpgs.get(j).getCloudLastModifyDate();
									Date cloudDate = FileManager.mCloudFileList.get(i).getCloudModifyDateThisTime();

									if (localcloudDate != null && cloudDate != null
											&& localcloudDate.getTime() != cloudDate.getTime()) {
										listJpgs.get(j).setFolderGuid(FileManager.mCloudFileList.get(i).getFolderGuid());
										listJpgs.get(j).setSyncAction(5);
										listJpgs.get(j).setCloudFileSize(FileManager.mCloudFileList.get(i).getSize());
										m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
									} else {
										listJpgs.get(j).setSyncAction(0);
										m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
									}

									listJpgs.remove(j);
									FileManager.mCloudFileList.remove(i);
									break;
								}
							}
						} else if (m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")) {
							if (listJpgs.get(j).getGoogleDriveID() != null && FileManager.mCloudFileList.get(i).getGoogleDriveID() != null
									&& listJpgs.get(j).getGoogleDriveID().equals(FileManager.mCloudFileList.get(i).getGoogleDriveID())
									&& listJpgs.get(j).getName() != null && FileManager.mCloudFileList.get(i).getName() != null) {
								// On a drive-ID match with a different name, the local entry is
								// renamed to the cloud name minus its extension. A successful
								// rename updates the folder's modify time in the database.
								if (!listJpgs.get(j).getName().equals(FileManager.mCloudFileList.get(i).getName())) {
									String strname = FileManager.mCloudFileList.get(i).getName();
									if (strname.lastIndexOf(".") >= 0) {
										strname = strname.substring(0, strname.lastIndexOf("."));
									}
									FileManager fileManager = FileManager.getInstance(m_Cxt);
									boolean isRenameSucc = fileManager.renameFile(m_Cxt, listJpgs.get(j), strname);
									if (isRenameSucc) {
										m_currentListFolderInfo.updateModifyTimeToDB(DBManager.getInstance(m_Cxt).openDatabase());
									}
								}

								Date localcloudDate = listJpgs.get(j).getCloudLastModifyDate();
								Date cloudDate = FileManager.mCloudFileList.get(i).getCloudModifyDateThisTime();

								if (localcloudDate != null && cloudDate != null
										&& localcloudDate.getTime() != cloudDate.getTime()) {
									listJpgs.get(j).setFolderGuid(FileManager.mCloudFileList.get(i).getFolderGuid());
									listJpgs.get(j).setSyncAction(5);
									listJpgs.get(j).setCloudFileSize(FileManager.mCloudFileList.get(i).getSize());

									m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
								} else {
									listJpgs.get(j).setSyncAction(0);
									m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
								}
								listJpgs.remove(j);
								FileManager.mCloudFileList.remove(i);
								break;
							}
						} else {
							if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
									&& listJpgs.get(j).getRemotePath() != null && FileManager.mCloudFileList.get(i).getRemotePath() != null
									&& listJpgs.get(j).getRemotePath().equals(FileManager.mCloudFileList.get(i).getRemotePath())
									&& listJpgs.get(j).getName() != null && FileManager.mCloudFileList.get(i).getName() != null) {

								if (!listJpgs.get(j).getName().equals(FileManager.mCloudFileList.get(i).getName())) {
									String strname = FileManager.mCloudFileList.get(i).getName();
									if (strname.lastIndexOf(".") >= 0) {
										strname = strname.substring(0, strname.lastIndexOf("."));
									}
									FileManager fileManager = FileManager.getInstance(m_Cxt);
									boolean isRenameSucc = fileManager.renameFile(m_Cxt, listJpgs.get(j), strname);
									if (isRenameSucc) {
										m_currentListFolderInfo.updateModifyTimeToDB(DBManager.getInstance(m_Cxt).openDatabase());
									}
								}

								Date localcloudDate = listJpgs.get(j).getCloudLastModifyDate();
								Date cloudDate = FileManager.mCloudFileList.get(i).getCloudModifyDateThisTime();

								if (localcloudDate != null && cloudDate != null
										&& localcloudDate.getTime() != cloudDate.getTime()) {
									listJpgs.get(j).setFolderGuid(FileManager.mCloudFileList.get(i).getFolderGuid());
									listJpgs.get(j).setSyncAction(5);
									listJpgs.get(j).setCloudFileSize(FileManager.mCloudFileList.get(i).getSize());

									m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
								} else {
									listJpgs.get(j).setSyncAction(0);
									m_currentListFolderInfo.m_SubFileList.add(listJpgs.get(j));
								}

								listJpgs.remove(j);
								FileManager.mCloudFileList.remove(i);
								break;
							}
						}
					}
				}

				// Local entries still unmatched but flagged as uploaded have no cloud counterpart
				// this time, so their files are deleted and they are dropped from the list.
				for (int j = listJpgs.size() - 1; j >= 0; j--) {
					if (listJpgs.get(j).isUploaded()) {
						fManager.deleteFile(m_Cxt, listJpgs.get(j));
						listJpgs.remove(j);
						modified = true;
					}
				}

				if (modified) {
					m_currentListFolderInfo.updateModifyTimeToDB(DBManager.getInstance(m_Cxt).openDatabase());
				}
				// The sub-list ends as matched entries, then leftover local entries, then
				// unmatched cloud entries (already marked action 2), sorted together.
				m_currentListFolderInfo.m_SubFileList.addAll(listJpgs);
				m_currentListFolderInfo.m_SubFileList.addAll(FileManager.mCloudFileList);
				fManager.sortSubfileList(m_currentListFolderInfo.getSubFileList());
			}
		} else {
			FileManager fManager = FileManager.getInstance(m_Cxt);
			ArrayList<BaseFileInfo> listJpgs = fManager.getLocalJpgs(m_currentListFolderInfo);
			m_currentListFolderInfo.setSubFileList(listJpgs);
			FileManager fmanager = FileManager.getInstance(m_Cxt);
			fmanager.sortSubfileList(m_currentListFolderInfo.getSubFileList());
		}
	}

	/**
	 * Swaps each list entry for the first queued entry with the same non-null name, in place, and
	 * returns the same list. Example: list [a, b] with queue [b'] where b' is named "b" becomes
	 * [a, b']. An empty or null input or queue returns the list untouched.
	 */
	public ArrayList<BaseFileInfo> replace(ArrayList<BaseFileInfo> list, LinkedList<BaseFileInfo> sync_list) {
		if (list != null && list.size() > 0 && sync_list != null && sync_list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String list_name = list.get(i).getName();
				if (list_name != null) {
					for (BaseFileInfo info : sync_list) {
						String info_name = info.getName();
						if (info_name != null && list_name.equals(info_name)) {
							list.set(i, info);
							break;
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Builds a new list by walking backward and inserting at index 0, which keeps the input order
	 * while skipping nulls. Action-2 entries are kept only for types 1 to 4, and all other entries
	 * are always kept. getTotalPages is invoked on types 3 and 4 before they are kept. An empty or
	 * null input gives an empty list.
	 */
	private ArrayList<BaseFileInfo> checkFileList(ArrayList<BaseFileInfo> list) {
		ArrayList<BaseFileInfo> checkedList = new ArrayList<BaseFileInfo>();
		if (list == null || list.size() == 0) {
			return checkedList;
		}
		for (int i = list.size() - 1; i >= 0; i--) {
			BaseFileInfo info = list.get(i);
			if (info == null) {
				continue;
			}

			// While the limit flag is set, every entry is removed from the shared cloud list and
			// none is kept.
			if (m_bExceedMaxFileNum) {
				FileManager.mCloudFileList.remove(info);
				continue;
			}

			if (info.getSyncAction() == 2) {
				if (info.getFileType() == 1 || info.getFileType() == 2) {
					checkedList.add(0, info);
				} else if (info.getFileType() == 3 || info.getFileType() == 4) {
					info.getTotalPages();
					checkedList.add(0, info);
				}
			} else {
				if (info.getFileType() == 3 || info.getFileType() == 4) {
					info.getTotalPages();
				}
				checkedList.add(0, info);
			}
		}

		return checkedList;
	}

	/**
	 * Shows the no-save-directory dialog on the handler's thread.
	 */
	private void doShowNoSaveDirectoryDlg() {
		// Called from worker threads, so the dialog is shown through the handler. Any Throwable
		// while showing it is logged rather than thrown.
		Runnable thread = new Runnable() {
			public void run() {
				try {
					MyDialog.getInstance().showNoSaveDirectoryDialog(m_Cxt);
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
				}
			}
		};
		this.m_waitHandler.post(thread);
	}

	/**
	 * Empty body. StartRefreshAsync reports results through m_refreshListener, not through this
	 * method.
	 */
	public void OnRefreshCompleted(ArrayList<BaseFileInfo> list) {
	}
}
