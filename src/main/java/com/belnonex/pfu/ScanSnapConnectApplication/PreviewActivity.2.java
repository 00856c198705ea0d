package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import java.util.ArrayList;

public class PreviewActivity extends ServiceBindActivity implements
		View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

	/**
	 * These static fields are shared by every PreviewActivity instance.
	 */
	private static String m_strSrcFile;
	/**
	 * Type 3 is handled as a folder of JPEG pages (m_fileInfoSel, m_jpglist); type 2 reports save
	 * progress by PDF page.
	 */
	private static int m_nFileType;

	public static BaseFileInfo m_fileInfo = null;
	public static BaseFileInfo m_fileInfoSel = null;
	public static ArrayList<BaseFileInfo> m_folderJPGList;
	public static ArrayList<String> m_jpglist;
	public static int m_nPageNo;
	private boolean m_bEdited;
	private boolean m_bOnBackEdit = false;
	private EditInfoListManager m_fileEditInfoManager;
	public static boolean m_isEditView;
	private int m_nPageNuRemain;
	private int m_current_progress;
	private FileManager m_fileManager;
	private int m_nTotalPage;
	private ProgressDialog m_rotateProgressDlg;
	private Bitmap m_bmpCurrent = null;
	private boolean m_isTitleLoder = false;
	private Handler handler = new Handler();
	private int m_nJPEGErrCnt = 0;
	private String m_strToastMessage = null;
	public int m_nLoadPosition = 0;
	private boolean m_bButtonPressed = false;
	private ProgressDialog m_editSaveProDlg = null;
	private Thread m_editOptThread = null;
	private final int VIEW_ID_LOAD = 1;
	private final int VIEW_ID_PREVIEW = 2;
	private int m_nDownLoadPro = 0;
	private BaseFileInfo m_conflictFileInfo = null;
	private BaseFileInfo m_fileInfoToChange = null;
	private ArrayList<BaseFileInfo> m_conflictFileList = null;
	public boolean isBackAvailable = true;
	public boolean hasMeasured = false;
	private final int FILE_ACTION_DOWNLOAD = 1;
	private final int FILE_ACTION_UPDATE = 2;
	private final int FILE_ACTION_PREVIEW = 3;
	/**
	 * The default action is FILE_ACTION_PREVIEW (3).
	 */
	private int m_nFileAction = 3;
	private boolean clickFlag = true;
	private boolean drawOver = false;
	private Intent safReturnIntent = null;
	ProgressDialog m_moveFileprogDailog = null;
	final Handler progressHandlerForSaf = new Handler();
	private String m_strMessage = null;
	private Handler pdfHandler = new Handler();
	private String progressMsg = null;
	private Object m_passwordWaitObj = new Object();
	private Object m_cancelWaitObj = new Object();

	private Handler m_updateSaveProHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 is handled. Messages that arrive after the edit view has closed are
			// dropped, so no dialog opens outside it.
			if (msg.what == 1) {
				if (!m_isEditView) {// haven't been edit view
					return;
				}

				String msgTips = (String) msg.obj;
				// The dialog is created on the first message; later messages only change its text.
				if (m_editSaveProDlg == null) {
					m_editSaveProDlg = ProgressDialog.show(
							PreviewActivity.this, "",
							msgTips, true);
				} else
					m_editSaveProDlg.setMessage(msgTips);
			}
		}
	};

	class EditInfo {

		int nPageNum;

		boolean bDeleted;

		boolean bEdited;

		int nRotatedAng;

		public EditInfo(int nPage) {
			init(nPage);
		}

		private void init(int nPage) {
			nPageNum = nPage;
			bEdited = false;
			bDeleted = false;
			nRotatedAng = 0;
		}

		/**
		 * nRotate is the page's total angle, not a step. 0 leaves the stored angle alone, and 360
		 * or more wraps, e.g. 450 becomes 90, so a full turn of 360 counts as unedited. bDelete
		 * toggles the deleted mark, so a second delete restores the page. bEdited is recomputed
		 * from both on every call.
		 */
		protected void updateEditInfo(boolean bDelete, int nRotate) {
			if (bDelete) {
				if (bDeleted) {
					bDeleted = false;
				} else {
					bDeleted = true;
				}
			}

			if (nRotate != 0) {
				if (nRotate >= 360) {
					nRotatedAng = nRotate % 360;
				} else {
					nRotatedAng = nRotate;
				}
			}

			if (bDeleted || nRotatedAng != 0) {
				bEdited = true;
			} else {
				bEdited = false;
			}
		}
	}


	private View.OnClickListener m_rotateLeftListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Rotate left button clicked", false);
			// m_bButtonPressed stops repeated taps from starting a second edit while one is
			// running. The worker thread clears it once the rotation ends.
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				m_rotateProgressDlg = ProgressDialog.show(PreviewActivity.this,
						"",
						getResources().getString(
								R.string.environment_settings_db_update_progress), true);

				m_editOptThread = new Thread(new Runnable() {
					public void run() {
						try {
							// A left turn is passed as 270 and a right turn as 90. The rotation
							// runs off the UI thread, and any error toast is posted through
							// progressHandler.
							boolean rotateOK = doRotate(270, m_bmpCurrent);
							if (!rotateOK) {
								m_strToastMessage = getString(R.string.msg_edit_save_err);
								progressHandler.post(toastMsg);
							}
							m_rotateProgressDlg.cancel();
							m_bButtonPressed = false;
						} catch (Throwable ee) {
							ee.printStackTrace();
							MyLog.addLog(
									"PreviewActivity",
									"An error occurred during the execution of the thread ： "
											+ ee, false);
						}
					}
				});
				m_editOptThread.start();
			}
		}
	};

	private View.OnClickListener m_rotateRightListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Rotate right button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;
				m_rotateProgressDlg = ProgressDialog.show(PreviewActivity.this,
						"",
						getResources().getString(
								R.string.environment_settings_db_update_progress), true);
				m_editOptThread = new Thread(new Runnable() {
					public void run() {
						try {
							boolean rotateOK = doRotate(90, m_bmpCurrent);
							if (!rotateOK) {
								m_strToastMessage = getString(R.string.msg_edit_save_err);
								progressHandler.post(toastMsg);
							}
							m_rotateProgressDlg.cancel();
							m_bButtonPressed = false;
						} catch (Throwable ee) {
							ee.printStackTrace();
							MyLog.addLog(
									"PreviewActivity",
									"An error occurred during the execution of the thread ： "
											+ ee, false);
						}
					}
				});
				m_editOptThread.start();
			}
		}
	};

	private View.OnClickListener m_editDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Delete button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				if (m_fileManager.checkMount()) {
					doShowNoSaveDirectoryDlg();
				} else {
					// When the file was modified, checkFileModified() takes over and
					// m_bButtonPressed is left set here.
					if (checkFileModified(true)) {
						MyLog.addLog("PreviewActivity",
								"m_editDeleteListener : file was modified", false);
						return;
					}

					doDelete();
					m_bButtonPressed = false;
				}

			}
		}
	};
	private View.OnClickListener m_editCancelListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			MyLog.addLog("PreviewActivity", "Cancel button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				// With pending edits, the user is asked to confirm first. Otherwise the edit info
				// is dropped and the edit view is closed.
				if (m_bEdited) {
					doShowCancelEditDlg();
					m_bButtonPressed = false;
				} else {
					if (m_fileEditInfoManager != null) {
						m_fileEditInfoManager.clearList();
						m_fileEditInfoManager = null;
					} else {
						MyLog.addLog("PreviewActivity",
								"m_editCancelListener: m_fileEditInfoManager is null", false);
					}

						// Leaving the edit view either asks the bound service to reconnect to the
						// scanner or binds the service again.
						if (bNeedUnRegister()) {
						    if(m_serviceBinder != null){
						        m_serviceBinder.specifyHostReconnectScan(m_prefInfo.getIPAddress(),m_prefInfo.getHostName(),m_prefInfo.getScannerType());
						    }
						  } else {
								  doBindService();
					     }

					m_isEditView = false;
					loadEditButtons(m_isEditView, false);
					m_bButtonPressed = false;
					MyLog.addLog("PreviewActivity", "m_editCancelListener: no edit",
							false);
				}
			}
		}
	};

	private View.OnClickListener m_editSaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Save button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				if (m_fileManager.checkMount()) {
					doShowNoSaveDirectoryDlg();
				} else {
					if (checkFileModified(false)) {
						MyLog.addLog("PreviewActivity",
								"m_editSaveListener : file was modified", false);
						return;
					}

					if (m_bEdited) {
						// Sync bookkeeping applies only when a cloud type other than "Do not sync"
						// is set, the file's local type is 0, and merger_type (default 1) is not
						// 3. The same test is repeated after saving.
						if (!CloudPreferenceInfo.getInstance().getCloudType()
								.equals("Do not sync")
								&& m_fileInfo.getFileLocalType() == 0
								&& ServiceBindActivity.curContext.getSharedPreferences("merger_type",
										0).getInt(
										"merger_type",
										1) != 3) {
							// If checkFileSyncStatus() rejects the save, nothing is written and
							// the edits stay pending.
							if (checkFileSyncStatus()) {

								setFileSyncStatus(7);

							} else {
								m_bEdited = true;
								m_bButtonPressed = false;
								return;
							}
						}
						doUpdateSaveProcess(0);

						new Thread() {
							public void run() {
								try {
									// Screen rotation is locked on API 13 and up while the save
									// runs, and unlocked at the end of this thread.
									if (OSUtils.getAPILevel() >= 13) {
										forbitScreenRotate();
									}
									boolean saveOK = true;
									MyLog.addLog(
											"PreviewActivity",
											"Save button was pressed , Begin to save",
											false);
									if (doSaveEdit()) {
										clearPreviews(true);// when save succeed,clear the preview JPG image in folder
										saveOK = true;
										m_nPageNo = getPageToLoad();
									} else {
										saveOK = false;
										// For type 3, the failure message reports how many pages
										// were edited out of m_nTotalPage, plus m_nJPEGErrCnt.
										if (m_nFileType == 3) {
											int nCheckPageNu = 0;
											for (int i = 0; i < m_fileEditInfoManager.m_editInfoList.size(); i++) {
												if (m_fileEditInfoManager
														.getSpecifyEditInfo(i).bEdited) {

													nCheckPageNu++;
												}
											}
											m_nPageNo = getPageLoadSaveErr();
											m_strToastMessage = String
													.format(getString(R.string.msg_edit_folder_save_err),
															nCheckPageNu,
															m_nTotalPage,
															m_nJPEGErrCnt);
										} else {

											m_nLoadPosition = 1;
											m_strToastMessage = getString(R.string.msg_edit_save_err);
										}
									}

									stopPDFTimer();

									// For type 2, the final progress shows the remaining page
									// count on success, or the page the save stopped at on
									// failure.
									if (m_nFileType == 2) {
										if (saveOK) {
											doUpdateSaveProcess(m_nPageNuRemain);

										} else {
											doUpdateSaveProcess(getPDFCurrentSavePage());
										}
									}
									// The final progress stays visible for 500 ms before it is
									// reset to 0.
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
									if (saveOK)
										doUpdateSaveProcess(0);

									EditInfo first = null;
									boolean bEdited = false;
									if (m_fileEditInfoManager != null
											&& (first = m_fileEditInfoManager
													.getSpecifyEditInfo(0)) != null) {
										MyLog.addLog("PreviewActivity",
												"Save button was pressed : first page was edited!", false);
										bEdited = first.bEdited;
									}

									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")
											&& m_fileInfo.getFileLocalType() == 0
											&& saveOK
											&& ServiceBindActivity.curContext.getSharedPreferences("merger_type",
													0)
													.getInt("merger_type",
															1) != 3) {

										ArrayList<EditInfo> editInfos = m_fileEditInfoManager
												.getAllPageEditInfoList();


										if (m_nFileType == 3) {
											if (m_fileInfoSel != null) {
											m_fileInfoSel.setIsLocalEdit(true);
											FileManager.getInstance(
													PreviewActivity.this)
													.updateDBLocalEdit(
															"file_info",
															m_fileInfoSel, 1);
											m_fileInfoSel
													.updateIsUploadedToDB(
															DBManager
																	.getInstance(
																			ServiceBindActivity.curContext)
																	.openDatabase(),
															0, "file_info");
											if (editInfos != null
													&& editInfos.size() > 0) {
												for (EditInfo editInfo : editInfos) {
													if (editInfo.bDeleted) {
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setStrFullPathName(
																		"Deleted");
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setIsNeedDelete(
																		1);
														m_fileInfoSel
																.setIsNeedDelete(1);

														FileManager
																.updateNeedDelete(
																		m_fileInfoSel.m_SubFileList
																				.get(editInfos
																						.indexOf(editInfo)),
																		1);

														FileManager
																.updateNeedDelete(
																		m_fileInfoSel,
																		1);
													} else if (editInfo.bEdited) {
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setIsLocalEdit(
																		true);
														// nPageNum is 1-based, so it is reduced by 1 to
														// index m_SubFileList.
														FileManager
																.getInstance(
																		PreviewActivity.this)
																.updateDBLocalEdit(
																		"folder_info",
																		m_fileInfoSel.m_SubFileList
																				.get(editInfo.nPageNum - 1),
																		1);
													}
												}
											}
											// Deleted pages are dropped from m_jpglist and
											// m_folderJPGList by position, but m_SubFileList keeps
											// them, so i is stepped back after each removal.
											// Example: with pages 0,1,2 and page 1 deleted, i goes
											// 1, 0, 1, and the old page 2 is found at its new
											// index 1. This relies on all three lists sharing the
											// same page order.
											int i = 0;
											for (BaseFileInfo fileInfo : m_fileInfoSel.m_SubFileList) {
												if (fileInfo.getFullPathName() != null
														&& fileInfo.getFullPathName()
																.equals("Deleted")) {
													m_jpglist.remove(i);
													m_folderJPGList.remove(i);
													m_nTotalPage = m_jpglist.size();
													i--;
												}
												i++;
											}
											// A sync action of 1 is queued unchanged; any other
											// action is queued as 6.
											if (m_fileInfoSel.getSyncAction() == 1) {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfoSel,
																m_fileInfoSel
																		.getSyncAction(),
																1);
											} else {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfoSel,
																6,
																1);
											}
											}
										} else {

											if (!updateFileInfoToDB(bEdited,
													saveOK)) {
												MyLog.addLog("PreviewActivity",
														"Save button was pressed : updateNewFileInfoToDB() err",
														false);
												m_strToastMessage = String
														.format(getString(R.string.msg_edit_save_err),
																m_strSrcFile);
												saveOK = false;
											}

											m_fileInfo.setIsLocalEdit(true);
											FileManager.getInstance(
													PreviewActivity.this)
													.updateDBLocalEdit(
															"file_info",
															m_fileInfo, 1);
											if (m_fileInfo.getFolderLevel() <= 1) {
												m_fileInfo
														.updateIsUploadedToDB(
																DBManager
																		.getInstance(
																				ServiceBindActivity.curContext)
																		.openDatabase(),
																0, "file_info");
											} else {
												m_fileInfo
														.updateIsUploadedToDB(
																DBManager
																		.getInstance(
																				ServiceBindActivity.curContext)
																		.openDatabase(),
																0, "folder_info");
											}
											if (m_fileInfo.getSyncAction() == 1) {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfo,
																m_fileInfo
																		.getSyncAction(),
																1);
											} else {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfo,
																6,
																1);
											}
										}
									}
									if (!updateFileInfoToDB(bEdited, saveOK)) {
										MyLog.addLog("PreviewActivity",
												"Save button was pressed : updateNewFileInfoToDB() err",
												false);
										m_strToastMessage = String
												.format(getString(R.string.msg_edit_save_err),
														m_strSrcFile);
										saveOK = false;
									}
									// On failure, the sync status is set back to the value it had
									// before the save.
									if (!saveOK) { // save failed
										if (!"Do not sync".equals(CloudPreferenceInfo.getInstance()
												.getCloudType())
												&& m_fileInfo
														.getFileLocalType() == 0) {
											if (m_nFileType == 3)
												m_fileInfoSel
														.setSyncStatus(m_fileInfo
																.getPreSyncStatus());
											else
												m_fileInfo
														.setSyncStatus(m_fileInfo
																.getPreSyncStatus());
										}
										doShowSaveErrDlg(m_strToastMessage);
									}

									if (bNeedUnRegister()) {
									    if(m_serviceBinder != null){
									        m_serviceBinder.specifyHostReconnectScan(m_prefInfo.getIPAddress(),m_prefInfo.getHostName(),m_prefInfo.getScannerType());
									    }
								  } else {
										  doBindService();
								  }

									if (m_nFileType == 3
											&& !"Do not sync".equals(CloudPreferenceInfo
													.getInstance()
													.getCloudType())
											&& m_fileInfo
													.getFileLocalType() == 0) {

										// loadJPG() and updatePageView() are posted to the UI
										// handler because this code runs on a worker thread.
										Runnable loadThumbQuery = new Runnable() {
											public void run() {

												m_nLoadPosition = 0;
												m_isEditView = false;
												loadJPG();
												updatePageView(true);

											}
										};
										handler.post(loadThumbQuery);
									} else {
										m_isEditView = false;
										loadPreview(saveOK, bEdited);
									}

									doDismissSaveProDlg();

									m_bButtonPressed = false;
									MyLog.addLog("PreviewActivity",
											"Save button was pressed , Save end",
											false);
									if (OSUtils.getAPILevel() >= 13) {
										allowScreenRotate();
									}
								} catch (Throwable ee) {
									ee.printStackTrace();
									MyLog.addLog(
											"PreviewActivity",
											"An error occurred during the execution of the thread ： "
													+ ee, false);
								}
							}
						}.start();
					} else {
						m_bButtonPressed = false;
						MyLog.addLog("PreviewActivity",
								"Save button was pressed , No edit", false);
					}
				}
			}
		}
	};

	final Runnable toastMsg = new Runnable() {
		public void run() {
			try {
				// The message is cleared after it is shown, so posting toastMsg again does nothing
				// until a new message is set.
				if (m_strToastMessage != null) {

					MyToast.showMyToastOrDialog(PreviewActivity.this,
							m_strToastMessage,
							5000);
					m_strToastMessage = null;
				}

			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	final Runnable toastMsgForSaf = new Runnable() {
		public void run() {
			try {
				// The service's dialog is used when the service is bound; otherwise MyDialog shows
				// it on this activity.
				if (m_serviceBinder != null) {
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				} else {
					MyDialog.getInstance().showNoSaveDirectoryDialog(PreviewActivity.this);
				}
			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	final Runnable moveFailRunnable = new Runnable() {
		public void run() {
			try {
				// The move progress dialog is dismissed and cleared before the failure dialog
				// appears.
				if (m_moveFileprogDailog != null) {
					m_moveFileprogDailog.dismiss();
					m_moveFileprogDailog = null;
				}
				doShowMoveFailDialog();
			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	// Drives the title bar progress: 501 starts, 502 advances, 503 completes, 504 resets
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The title progress runs from 0 to 10000. Each 502 tick adds 250 every 125 ms, so it
			// reaches 9000 after 36 ticks (about 4.5 s), then stops rescheduling and holds until a
			// 503 sets 10000.
			if (msg.arg1 == 501) {
				m_isTitleLoder = true;
				PreviewActivity.this.setProgressBarIndeterminateVisibility(true);
				PreviewActivity.this.setProgressBarVisibility(true);
				PreviewActivity.this.setProgress(0);
				m_current_progress = 0;
				Message nextMsg = obtainMessage();
				nextMsg.arg1 = 502;
				sendMessage(nextMsg);
			}
			// A 503 or 502 arriving after a 504 reset or before a 501 is ignored, because
			// m_isTitleLoder is false then.
			if (msg.arg1 == 503 && m_isTitleLoder) {
				m_isTitleLoder = false;
				PreviewActivity.this.setProgress(10000);
				PreviewActivity.this.setProgressBarIndeterminateVisibility(false);
				PreviewActivity.this.setProgressBarVisibility(false);
			}
			if (msg.arg1 == 502 && m_isTitleLoder) {
				if (m_current_progress == 36) {
					PreviewActivity.this.setProgress(9000);
				} else {
					PreviewActivity.this.setProgress(++m_current_progress * 250);
					Message nextMsg = obtainMessage();
					nextMsg.arg1 = 502;
					sendMessageDelayed(nextMsg, 125L);
				}
			}
			if (msg.arg1 == 504) {
				m_isTitleLoder = false;
				PreviewActivity.this.setProgress(0);
				m_current_progress = 0;
				PreviewActivity.this.setProgressBarIndeterminateVisibility(false);
				PreviewActivity.this.setProgressBarVisibility(false);
			}
			super.handleMessage(msg);
		}
	};


}
