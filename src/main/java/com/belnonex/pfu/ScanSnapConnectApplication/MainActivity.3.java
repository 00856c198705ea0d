package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ServiceBindActivity {
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
	private FileManager m_fileManager;
	private ProgressDialog progDailog;
	public static CloudAPIManager m_camManager = null;
	private AlertDialog.Builder m_contextBuilder;
	private int m_nFileSelPos;
	private BaseFileInfo m_fileInfoSel;
	/**
	 * A single static reference, replaced by every new worker thread.
	 */
	private static Thread m_optThread;

	private int index;
	private int y;
	private String progressMsg = null;
	/**
	 * Paired stacks of list position and scroll offset, one entry for each folder opened through a
	 * refresh.
	 */
	private List<Integer> folderListPosition = new ArrayList<Integer>();
	private List<Integer> folderListY = new ArrayList<Integer>();

	private boolean m_isRenamingOrDelete = false;
	public static Dialog m_deleteFileDlg;
	private ProgressDialog m_progressDialog = null;

	private boolean bEditable = false;

	// 文件列表的点击监听器
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
			// Null from getItem returns false, so the press falls through to the normal click.
			m_nFileSelPos = arg2;
			m_fileInfoSel = m_fileManager.getItem(m_nFileSelPos);

			if (m_fileInfoSel == null) {
				return false;
			}
			//If the file is sync file, return immediately
			if(m_camManager.isSyncFile(m_fileInfoSel)){
				MyLog.addLog("MainActivity", "main activity item long click return ",
						false);
				return true;
			}
			bEditable = false;
			// Local handling unless a cloud is set and the file is an upload-created or smart device file
			if(m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
			||(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
			&&!(m_fileInfoSel.getSyncAction()==2||m_fileInfoSel.getFileType()==4)))
			{
				File file = new File(m_fileInfoSel.getFullPathName());
				// 文件类型为SD卡
				if (m_fileInfoSel.getFileType() == 3) {
					// The SD card path needs both the card flag and a mounted external storage.
					// Otherwise the no-save-directory dialog is shown, through the service binder
					// when it is bound.
					if (ConnectionManager.m_bSDCardExists
							&& Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
						if (!file.exists()) {
                            // The flag stays set until the worker finishes deleteFile, and is
                            // cleared before message 0 (deleted) or 1 (failed) is sent.
                            m_isRenamingOrDelete = true;
							progressMsg = getResources().getString(
									R.string.err_msg_file_not_exist);
							progDailog = ProgressDialog.show(MainActivity.this,
									"", progressMsg, true);
							m_optThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (m_fileManager.deleteFile(
												getApplicationContext(),
												m_fileInfoSel)) {
                                            m_isRenamingOrDelete = false;
											updataDataChangeHandler
													.sendEmptyMessage(0);
										} else {
                                            m_isRenamingOrDelete = false;
											updataDataChangeHandler
													.sendEmptyMessage(1);
										}
										if (progDailog != null) {
											progDailog.dismiss();
											progDailog = null;
										}
									} catch (Throwable e) {
										e.printStackTrace();
										MyLog.addLog(
												"MainActivity",
												"An error occurred during the execution of the thread ： "
														+ e, false);
									}
								}
							});
							m_optThread.start();
							return false;

						} else {
							// 如果文件修改日期或文件大小与文件记录中的不一致，说明文件已经被修改是
							if ((file.lastModified() != m_fileInfoSel.getDate()
									.getTime())
									|| (FileManager.getTotalSize(m_fileInfoSel
											.getFullPathName()) != m_fileInfoSel
											.getSize())) {
								// 弹出进度
								progressMsg = getResources().getString(
										R.string.environment_settings_db_update_progress);
								// The file is treated as changed when either its modification time
								// or its total size differs from the stored record. Either one
								// triggers the re-check on a worker thread.
								progDailog = ProgressDialog.show(
										MainActivity.this, "", progressMsg,
										true);
								m_optThread = new Thread(new Runnable() {
									@Override
									public void run() {
										try {
                                            // In this branch the flag is set inside the worker
                                            // thread. In the missing-file branch it is set before
                                            // the thread starts.
                                            m_isRenamingOrDelete = true;
											BaseFileInfo.enmCheckFileResult enumCkFile = m_fileManager
													.checkFileAndModifiy(
															getApplicationContext(),
															m_fileInfoSel, true);
											if ((enumCkFile == BaseFileInfo.enmCheckFileResult.SUC_UPDATE)
													|| (enumCkFile == BaseFileInfo.enmCheckFileResult.ERR_UPDATE)) {
												if (progDailog != null) {
													progDailog.dismiss();
													progDailog = null;
												}
                                                m_isRenamingOrDelete = false;
												// If the re-check removed the entry, message 3 is
												// sent and no menu is built.
												if(m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName())==null){
													//File doesn't exist in file list after checkfile
													updataDataChangeHandler
													.sendEmptyMessage(3);
													return;
												}
												// 通知主程序刷新页面
												synchronized (FileManager.m_list) {
													FileManager.m_list
															.notifyAll();
												}
												updataDataChangeHandler
														.sendEmptyMessage(0);
											}

											if (progDailog != null) {
												progDailog.dismiss();
												progDailog = null;
											}
											// bEditable decides whether the edit item is in the
											// menu, and the click handler below depends on it. It
											// must be set before the listener is built and before
											// message 4 is sent.
											bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);

											String title = m_fileInfoSel.getName();
											// Only SD card files lose their extension in the
											// title. The last dot is used, so "a.b.pdf" shows as
											// "a.b". A name with no dot is kept whole.
											if(m_fileInfoSel.getFileType() == 3&&m_fileInfoSel.getName().lastIndexOf(".")!=-1)
											{
												title = m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."));
											}
											m_contextBuilder
													.setTitle(title)
													.setItems(
															new String[0],
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface di,
																		int position) {
																	if (m_fileInfoSel == null) {
																		return;
																	}
																	if (m_fileInfoSel
																			.getFullPathName() == null) {
																		return;
																	}
																	// Without the edit item, every item after the first shifts by one
																	if (!bEditable
																			&& position >= 1) {
																		position = position + 1;
																	}
																	switch (position) {
																	case 1:
																		//Edit the file
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						2)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		boolean bSDCardMounted = Environment
																				.getExternalStorageState()
																				.equals(Environment.MEDIA_MOUNTED);
																		if (ConnectionManager.m_bSDCardExists
																				&& bSDCardMounted) {
																			// While scanning, choosing edit does nothing beyond
																			// the log entry.
																			if (m_bIsScaning) {
																				MyLog.addLog(
																						"MainActivity",
																						"MENU_ITEM_FOLDER_EDIT choose , now is scanning",
																						false);
																			} else if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
																				RefreshFile refreshFile = new RefreshFile(
																						MainActivity.this,
																						new Handler(),
																						true,
																						"",
																						new RefreshFileListener() {
																							@Override
																							public void OnRefreshCompleted(
																									ArrayList<BaseFileInfo> list,
																									boolean z) {
																								FileManager.sortFileList();
																								if (m_fileInfoSel.getSubFileList() != null
																										&& m_fileInfoSel.getSubFileList().size() != 0) {
																									// The page count is taken from the number of sub
																									// files the refresh returned. If there are none, no
																									// preview opens and a toast is shown instead.
																									m_fileInfoSel.setTotalPage(m_fileInfoSel.getSubFileList().size());
																									doShowPreview(true);
																								} else {
																									String msg = getResources()
																											.getString(R.string.err_msg_cloud_file_not_exist);
																									MyToast.showMyToastOrDialog(
																											ServiceBindActivity.curContext,
																											msg, 5000);
																								}
																								allowScreenRotate();
																								m_camManager.setNeedChkFolderChange(false);
																							}

																							@Override
																							public void OnUpdateFileInfoCompleted(
																									ArrayList<BaseFileInfo> list) {
																							}

																							@Override
																							public void OnUpdateFileInfoFailed(
																									CloudException e) {
																							}
																						},
																						m_fileInfoSel);
																				// Rotation stays locked and folder-change checking
																				// stays on until OnRefreshCompleted undoes both. The
																				// current index and y are pushed as a pair, so
																				// folderListPosition and folderListY must grow and
																				// shrink together.
																				forbitScreenRotate();
																				m_camManager.setNeedChkFolderChange(true);
																				refreshFile.StartRefreshAsync();
																				folderListPosition.add(index);
																				folderListY.add(y);
																			} else {
																				doShowPreview(true);
																			}
																		} else if (m_serviceBinder != null) {
																			m_serviceBinder.doShowNoSaveDirectoryDlg();
																		} else {
																			doShowNoSaveDirectoryDlg();
																		}
																		break;
																	case 2:
																		//rename file
																		if(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
																		&&m_fileInfoSel.getFileLocalType()!=1
																		&&m_fileInfoSel.getSyncAction()!=1
																		&&!CloudAPIManager.isNetworkAvailable(MainActivity.this)){
																			if(Build.VERSION.SDK_INT < 31)
																			{
																				MyToast.showMyToast(
																						MainActivity.this,
																						getResources()
																								.getString(
																										R.string.msg_sync_failed_rename_cloud_file),
																						5000);
																				return;
																			}else
																			{
																				MyAlertDialogFragment instance = MyAlertDialogFragment.getInstance(
																						getResources()
																								.getString(
																												R.string.msg_sync_failed_rename_cloud_file),
																						getResources()
																						.getString(
																								R.string.input_button_ok));
																				instance.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
																					@Override
																					public void onOkClicked() {
																					}
																				});
																				instance.show(getFragmentManager(), "alert_dialog");
																			}	
																		}
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						4)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		showDialog(4);
																		break;
																	case 3:
																		//Delete file
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						5)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		// showDialog caches a dialog per id, so the old
																		// delete dialog is dismissed and removed before
																		// showDialog(5) to make it be built again for the
																		// newly selected file.
																		if (m_deleteFileDlg != null) {
																			m_deleteFileDlg
																					.dismiss();
																			m_deleteFileDlg = null;
																			removeDialog(5);
																		}
																		showDialog(5);
																		break;
																	case 0:
																		//Move file to custom folder
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						3)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		boolean bHasSDCardDir = ConnectionManager.m_bSDCardExists;
																		boolean bCanWrite = Environment
																				.getExternalStorageState()
																				.equals(Environment.MEDIA_MOUNTED);
																		if (!bHasSDCardDir
																				|| !bCanWrite) {
																			if(m_serviceBinder != null) {
																				m_serviceBinder.doShowNoSaveDirectoryDlg();
																			}else{
																				doShowNoSaveDirectoryDlg();
																		}
																			return;
																		}
																		// Status 2 stops the move and posts message 4 to
																		// handler. This check comes after the storage check,
																		// so an unmounted card shows the no-save-directory
																		// dialog first.
																		if (m_fileInfoSel.getSyncStatus() == 2) {
																			handler.sendEmptyMessage(4);
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		// With a cloud configured, the current sync status
																		// is kept as the pre-sync status before the file is
																		// marked 7.
																		if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
																			m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
																			m_fileInfoSel.setSyncStatus(7);
																		}
																		{
																			// From Android 11 the target folder is picked
																			// through ACTION_OPEN_DOCUMENT_TREE with request
																			// code 3. Earlier versions open MoveFileActivity
																			// with the path and size as extras.
																			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
																				if(m_serviceBinder!=null){
																					m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
																						
																						@Override
																						public void OnSpecifyHostAsyncCompleted() {
																						}
																					};
																					m_serviceBinder.specifyHostAsync("", "", 0, false, false);
																				}
																				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
																				startActivityForResult(intent, 3);

																			}else{
																				Intent intent = new Intent();
																				intent.setClass(
																						MainActivity.this,
																						MoveFileActivity.class);
																				Bundle bundle = new Bundle();
																				bundle.putString(
																						"fileSrc",
																						m_fileInfoSel
																								.getFullPathName());
																				bundle.putLong(
																						"fileSize",
																						m_fileInfoSel
																								.getSize());
																				intent.putExtras(bundle);
																				startActivity(intent);
																			}
																		}
																		
																		
																		break;
																	}

																}
															});
											// The worker thread does not show the menu itself. It
											// posts message 4 to updataDataChangeHandler and
											// passes bEditable in obj.
											Message msg = Message
													.obtain(updataDataChangeHandler,
															4);
											msg.obj = bEditable;
											msg.sendToTarget();
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog(
													"MainActivity",
													"An error occurred during the execution of the thread ： "
															+ e, false);
										}
									}
								});
								m_optThread.start();
								// Returns true at once while the check runs on the worker thread,
								// so the normal click never fires for this long press. The menu
								// appears later.
								return true;
							}
							// The file is unchanged here, so any leftover progress dialog is
							// closed and the folder menu is shown directly. Rotation is re-allowed
							// only from API 13.
							if (m_progressDialog != null
									&& m_progressDialog.isShowing()) {
								m_progressDialog.dismiss();
								m_progressDialog = null;
							}
							if(OSUtils.getAPILevel() >= 13){
								allowScreenRotate();
							}
							doShowFolderMenuDlg();
						}
					} else {
                        if(m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        }else{
                            doShowNoSaveDirectoryDlg();
                    }
						return false;
					}
				} else {
					
					// The file is missing outside the SD card path. Below API 31 the record is
					// deleted at once. From API 31 it is deleted only after OK is pressed in the
					// dialog.
					if(!file.exists()){
						MyToast.showMyToastOrDialog(MainActivity.this, getResources()
								.getString(R.string.err_msg_file_not_exist),
								5000);
						if(Build.VERSION.SDK_INT < 31)
						{
							MyToast.showMyToast(MainActivity.this, getResources()
									.getString(R.string.err_msg_file_not_exist),
									5000);
							if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
								//On mobile device , file doesn't exist ,but database changes fail.
								MyToast.showMyToast(MainActivity.this, getResources()
										.getString(R.string.info_msg_delete_file_failed),
										5000);
							}else{
								notifiyData();
								updateTitle();
							}
						}else{
							MyAlertDialogFragment instance = MyAlertDialogFragment.getInstance(
									getResources()
											.getString(
													R.string.err_msg_file_not_exist),
									getResources()
									.getString(
											R.string.input_button_ok));
							instance.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
								@Override
								public void onOkClicked() {
									if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
										//On mobile device , file doesn't exist ,but database changes fail.
										MyToast.showMyToastOrDialog(MainActivity.this, getResources()
												.getString(R.string.info_msg_delete_file_failed),
												5000);
									}else{
										notifiyData();
										updateTitle();
									}
								}	
							});
							instance.show(getFragmentManager(), "alert_dialog");
						}
						return false;
				
					}
				

					// 对单页面文件进行刷新
					BaseFileInfo.enmCheckFileResult enumCkFile = m_fileManager
							.checkFileAndModifiy(getApplicationContext(),
									m_fileInfoSel, true);
					if ((enumCkFile == BaseFileInfo.enmCheckFileResult.SUC_UPDATE)
							|| (enumCkFile == BaseFileInfo.enmCheckFileResult.ERR_UPDATE)) {
						// If the entry is gone after the check, the list and title are refreshed
						// and no menu is shown.
						if(m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName())==null){
							//File doesn't exist in file list after checkfile
							notifiyData();
							//Update title
							updateTitle();
							MyToast.showMyToastOrDialog(MainActivity.this, getResources()
									.getString(R.string.err_msg_file_not_exist),
									5000);
							return false;
						}
						// 通知主程序刷新页面
						synchronized (FileManager.m_list) {
							FileManager.m_list.notifyAll();
						}
						notifiyData();

					}
					doShowSingleFileMenuDlg();
				}
			}
			else{
				if(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){
					doShowOnlineFileMenuDlg();
				}
				
			}

			// Returning true consumes the long press. Each earlier return false lets the ordinary
			// click handler run as well.
			return true; /* 屏蔽OnClick事件 */
		}
	};
	private boolean drawOver = false;
	private Intent safReturnIntent = null;
	private boolean bNeedRefresh = true;
	private ProgressDialog m_moveFileprogDailog = null;
	private final int UPDATE_UI;
	private final int FILE_EXIST_DIALOG;
	private final int MOVE_DIALOG;
	private final int MOVE;
	private final int MOVE_FAIL;
	private final Handler updateUIHandler;
	private final Handler updataDataChangeHandler;

}
