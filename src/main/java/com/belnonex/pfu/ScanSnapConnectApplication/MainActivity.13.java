package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ServiceBindActivity {

	private Toolbar toolbar;

	public static FileInfoListAdapter m_adapter;

	public static boolean m_bShowBatteryIcon = true;
	public static CloudAPIManager m_camManager = null;

	public static Dialog m_deleteFileDlg;

	private static LoadFileTask m_loadFileTask;
	public static SearchFileTask m_searchFileTask;

	private static ProgressDialog m_pDialog;

	public static EditText m_txtSearch;

	private static Thread m_optThread;

	private static ProgressDialog recoverDlg;

	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	private FileManager m_fileManager;

	private int y;

	private Handler m_showPreviewHandler = new Handler();

	private ListView m_listView;

	private boolean isRestartedApp = true;
	private Bitmap bmJpg;
	private Bitmap bmPDF;
	private Bitmap bmJpgStack;
	private int index;

	public String m_strCloudFileNewName;
	private String m_cloudType = "Do not sync";

	private boolean bEditable = false;
	private MyStoreData m_data = null; // Use to restore content when app restart

	/**
	 * Restores the screen from m_data after the activity is recreated. m_data, m_adapter,
	 * m_txtSearch, toolbar and m_listView must already be set, since each is used without a null
	 * check.
	 */
	private void loadStoreData() {
		m_txtSearch.setText(m_data.searchString);
		toolbar.setTitle(m_data.m_strTitle);
		folderListPosition = m_data.folderListPosition;
		folderListY = m_data.folderListY;
		m_fileInfoSel = m_data.m_fileInfoSel;
		m_nFileSelPos = m_data.m_nFileSelPos;
		progressMsg = m_data.progressMsg;
		bmJpg = m_data.bmJpg;
		bmPDF = m_data.bmPDF;
		bmJpgStack = m_data.bmJpgStack;
		m_bShowBatteryIcon = m_data.m_bShowBatteryIcon;
		m_cloudType = m_data.m_strCloudType;
		m_strCloudFileNewName = m_data.m_strCloudFileNewName;
		isRestartedApp = m_data.isRestartedApp;
		// The static adapter outlives the old activity, so it is rebuilt around the same file list
		// and bound to this instance and its new ListView.
		if (m_data.m_bLoadInProgress) {
			ArrayList<BaseFileInfo> fileList = m_adapter.getList();
			m_adapter = new FileInfoListAdapter(MainActivity.this, fileList);
			m_listView.setAdapter(m_adapter);
			// A running search only shows the title-bar spinner, while a running load shows a
			// modal progress dialog. Neither is shown once the task has finished.
			if (m_data.m_bsearchTask) {
				if (m_searchFileTask != null
						&& m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
					setProgressBarIndeterminateVisibility(true);
				}
			} else {
				if (m_loadFileTask != null) {

					if (m_loadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
						m_pDialog = ProgressDialog.show(
								MainActivity.this,
								"", //$NON-NLS-1$
								getResources().getString(R.string.loading),
								true);
					}

				}
			}
		} else {
			ArrayList<BaseFileInfo> fileList = m_adapter.getList();
			m_adapter = new FileInfoListAdapter(MainActivity.this, fileList);
			m_listView.setAdapter(m_adapter);
			updateTitle();
		}

		// The progress dialog is shown again only while the operation thread is still alive. A
		// watcher thread polls it every 100 ms, then dismisses the dialog and clears m_optThread.
		if (progressMsg != null) {
			if (m_optThread != null && m_optThread.isAlive()) {
				recoverDlg = ProgressDialog.show(
						MainActivity.this,
						"", //$NON-NLS-1$
						progressMsg, true);
				new Thread() {
					@Override
					public void run() {
						try {
							while (m_optThread.isAlive()) {
								Thread.sleep(100);
							}
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(
									"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
						} // wait the previous thread to close

						try {
							if (recoverDlg != null) {
								recoverDlg.dismiss();
								recoverDlg = null;
							}
							m_optThread = null;
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(
									"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
						}

					}
				}.start();
			}
		}

		// An ID of 0 means no dialog was showing. The dialog is posted to the handler so it opens
		// after this restore has returned.
		if (m_data.m_showedDlgID != 0) {
			final int m_DlgID = m_data.m_showedDlgID;
			// Re-open the dialog that was showing before the restart.
			final Runnable showDlgRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						if (m_DlgID == 1) {
							doShowFolderMenuDlg();
						} else if (m_DlgID == 2) {
							doShowSingleFileMenuDlg();
						} else if (m_DlgID == 6) {
							MyDialog.getInstance().showNoSaveDirectoryDialog(
									MainActivity.this);
						} else if (m_DlgID == 7) {
							doShowOnlineFileMenuDlg();
						} else if (m_DlgID == 8) {
							doShowCloudFileRenameDlg(true);
						} else if (m_DlgID == 9) {
							doShowDeleteCloudFileDLg();
						} else if (m_DlgID == 10) {
							doShowStopSyncDlg();
						} else if (m_DlgID == 11) {
							showNewVersionInfoDlg();
						} else if (m_DlgID == 12) {
							showGoogleDriveInfoDlg();
						} else if (m_DlgID == 13) {
							showGoogleDriveCutDownDlg();
						}

					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog(
								"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
					}
				} // end run

			};
			m_showPreviewHandler.post(showDlgRunnable);
		}
	}

	private List folderListPosition = new ArrayList();
	private List folderListY = new ArrayList();

	private String progressMsg = null;

	private BaseFileInfo m_fileInfoSel;
	private int m_nFileSelPos;

	/** Folder context menu */
	private AlertDialog.Builder m_contextBuilder;
	private String m_contextFolderMenuItems[];

	/** View on menu */
	public static AlertDialog m_itemMenu;

	private void doShowFolderMenuDlg() {
		bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);

		String strProductName = m_fileInfoSel.getName();
		// For file type 3 the extension is dropped from the title, for example "scan.pdf" becomes
		// "scan". A name with no dot is used as is.
		if (m_fileInfoSel.getFileType() == 3
				&& m_fileInfoSel.getName().lastIndexOf(".") != -1) {
			strProductName = m_fileInfoSel.getName().substring(0,
					m_fileInfoSel.getName().lastIndexOf(".")); //$NON-NLS-1$
		}

		m_contextBuilder.setTitle(strProductName).setItems(new String[0],
				new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						if (m_fileInfoSel == null) {
							return;
						}
						String strPath = m_fileInfoSel.getFullPathName();
						int fileType = m_fileInfoSel.getFileType();

						if (strPath == null) {
							return;
						}

                        // The edit item is not shown when the file is not editable.
                        if (!bEditable) {
                            // While the file is not editable, the Edit row is left out of the
                            // menu, so every row from index 1 moves up by one. Shifting keeps
                            // 0=Move, 1=Edit, 2=Rename, 3=Delete. For example, tapping the second
                            // row (which=1) becomes 2 and runs Rename.
                            if (which >= 1) {
                                which += 1;
                            }
                        }

						// Do opt according to selected item.
						if (which == 0) {
							// Move
							if (m_camManager.checkSyncFile(m_fileInfoSel, 3)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}

							boolean isExistSDCard = Environment
									.getExternalStorageState().equals(
											Environment.MEDIA_MOUNTED);
							if (ConnectionManager.m_bSDCardExists && isExistSDCard) {
								if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {
									// The current sync status is kept as the previous status
									// before being overwritten with 7, so it can be brought back
									// later.
									m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
									m_fileInfoSel.setSyncStatus(7);
								}
								// From Android 11 the system folder picker is used, and its result
								// arrives under request code 3. Older versions open
								// MoveFileActivity with the source path and size.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
									if (m_serviceBinder != null) {
										m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
											@Override
											public void OnSpecifyHostAsyncCompleted() {

											}
										};
										m_serviceBinder.specifyHostAsync("", "", 0, false, false);
									}
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, 3);
								} else {
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											MoveFileActivity.class);
									Bundle bundle = new Bundle();

									bundle.putString("fileSrc",
											m_fileInfoSel.getFullPathName());
									bundle.putLong("fileSize",
											m_fileInfoSel.getSize());
									intent.putExtras(bundle);
									startActivity(intent);
								}
							} else {
								if (m_serviceBinder != null) {
									m_serviceBinder.doShowNoSaveDirectoryDlg();
								} else {
									doShowNoSaveDirectoryDlg();
								}

							}

						} else if (which == 1) {
							// Edit
							if (m_camManager.checkSyncFile(m_fileInfoSel, 2)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}

							boolean isExistSDCard = Environment
									.getExternalStorageState().equals(
											Environment.MEDIA_MOUNTED);
							if (ConnectionManager.m_bSDCardExists && isExistSDCard) {
								// If scanning now, disallow to edit saved file or folder.
								if (m_bIsScaning) {
									MyLog.addLog(
											"MainActivity","MENU_ITEM_FOLDER_EDIT choose , now is scanning",false); //$NON-NLS-1$
								} else if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {

									// Rotation is blocked before the refresh starts and allowed
									// again only in OnRefreshCompleted.
									RefreshFileListener rffListener = new RefreshFileListener() {

										@Override
										public void OnRefreshCompleted(
												ArrayList<BaseFileInfo> fileList,
												boolean bRefreshed) {
											allowScreenRotate();
											FileManager.sortFileList();
											if (m_fileInfoSel.getSubFileList() != null
													&& m_fileInfoSel.getSubFileList().size() > 0) {

												m_fileInfoSel.setTotalPage(m_fileInfoSel
															.getSubFileList().size());

												doShowPreview(true);
												m_camManager.setNeedChkFolderChange(false);

											} else {
												// If the refresh already reported its own error, the
												// flag is reset and the toast is skipped, so the
												// message is not shown twice.
												if (!RefreshFile.isExceptionHandled) {
													String errStr = getResources()
															.getString(
																	R.string.err_msg_cloud_file_not_exist);
													// Do not exist the file on
													// Cloud.
													MyToast.showMyToastOrDialog(
															curContext, errStr,
															5000);
												} else {
													RefreshFile.isExceptionHandled = false;
												}

											}
										}

										@Override
										public void OnUpdateFileInfoCompleted(
												ArrayList<BaseFileInfo> fileList) {
										}

										@Override
										public void OnUpdateFileInfoFailed(
												CloudException e) {
										}

									};
									RefreshFile refreshFolder = new RefreshFile(
											MainActivity.this, new Handler(), true,
											"", rffListener, m_fileInfoSel);
									// The current list position and y offset are pushed, one entry
									// per folder opened, so the outer list position can be
									// restored.
									forbitScreenRotate();
									m_camManager.setNeedChkFolderChange(true);
									refreshFolder.StartRefreshAsync();
									folderListPosition.add(index);
									folderListY.add(y);
								} else {
									doShowPreview(true);
								}
							} else {
								if (m_serviceBinder != null) {
									m_serviceBinder.doShowNoSaveDirectoryDlg();
								} else {
									doShowNoSaveDirectoryDlg();
								}
							}
						} else if (which == 2) {
							// Rename
							if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
									&& m_fileInfoSel.getFileLocalType() != 1
									&& m_fileInfoSel.getSyncAction() != 1
									&& !CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
								// failed to sync the currently selected files to the cloud
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
									String errStr = getResources()
											.getString(
													R.string.msg_sync_failed_rename_cloud_file);
									MyToast.showMyToast(
											MainActivity.this, errStr, 5000);
									return;
								}
								MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance
										(getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
												getResources().getString(R.string.input_button_ok));
								dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
									@Override
									public void onOkClicked() {
									}
								});
								dialogFragment.show(getFragmentManager(), "alert_dialog");
							}
							if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}
							showDialog(4);

						} else if (which == 3) {
							// Delete
							if (m_camManager.checkSyncFile(m_fileInfoSel, 5)) {
								MyLog.addLog(
										"MainActivity",
										"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}
							// showDialog caches a dialog by its ID. Removing it first makes
							// showDialog(5) build a new delete dialog for the current selection.
							if (m_deleteFileDlg != null) {
								m_deleteFileDlg.dismiss();
								m_deleteFileDlg = null;
								removeDialog(5);
							}
							showDialog(5);

						}

					}

				});


		m_itemMenu = m_contextBuilder.create();

		// The builder gets an empty item array, and the rows are added as footer views instead.
		// The Edit row is skipped when the file is not editable, matching the index shift in
		// onClick. That shift only holds if the items are ordered Move, Edit, Rename, Delete.
		for (int i = 0; i < m_contextFolderMenuItems.length; i++) {

			DialogItemView itemView = new DialogItemView(MainActivity.this,
					m_contextFolderMenuItems[i]);
			if (!(m_contextFolderMenuItems[i] != null
					&& m_contextFolderMenuItems[i]
					.equals(getString(R.string.longclick_menu_item_edit)) && !bEditable)) {

				m_itemMenu.getListView().addFooterView(itemView);
			}
		}
		m_itemMenu.show();
	}
}
