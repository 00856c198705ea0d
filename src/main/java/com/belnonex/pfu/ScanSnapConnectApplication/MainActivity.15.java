package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.Date;

/**
 * The main activity
 */
public class MainActivity extends ServiceBindActivity {
	public static Handler dialogHandler;
	private ListView m_listView;
	public static FileInfoListAdapter m_adapter;
	private BaseFileInfo m_fileInfoSel;
	private FileManager m_fileManager;
	public static CloudAPIManager m_camManager = null;
	private String m_strMessage = null;
	private String progressMsg = null;
	private Menu m_menu = null;
	private Boolean m_isConnecting = false;
	private boolean m_isRenamingOrDelete = false;
	private static Thread m_optThread = null;
	/* Can be delete if the file is finished deleting */
	public static boolean m_bDeleteFinish = false;
	/* Can be delete from list */
	public static boolean m_bNeedDelInList = true;
	private static ProgressDialog m_pDialog = null;

	/* The content search bar */
	public static EditText m_txtSearch = null;
	public String m_editSearch = null;
	private boolean drawOver = false;
	// result of the SAF folder picker
	private Intent safReturnIntent = null;
	private boolean bNeedRefresh = true;
	AlertDialog m_fileExist;
	private ProgressDialog m_moveFileprogDailog = null;
	private final Handler updateUIHandler;
	/**
	 * Creates the dialog for deleting the selected file.
	 * 
	 * @param strResId message shown above the choices
	 * @param arrRes array resource with the delete choices
	 * @param isNeedDelFromList whether a local-only delete removes the file from the list
	 * @return the dialog
	 */
	private AlertDialog doShowBaseDeleteFileDlg(String strResId, final int arrRes,
			final boolean isNeedDelFromList) {
		AlertDialog dlg = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDialog = inflater.inflate(R.layout.infotextview, null);
		TextView tv = (TextView) viewDialog.findViewById(R.id.infotext);
		tv.setText(strResId);

		// This is cleared first so the runnable reports only a failure message set by this delete.
		m_strMessage = null;

		// The handler is bound to the thread that builds the dialog. Worker threads post the
		// runnable here instead of touching views or toasts themselves.
		Handler handlerMsg = new Handler();
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				try {
					if (m_strMessage != null) {
						MyToast.showMyToastOrDialog(MainActivity.this, m_strMessage, 5000);
						m_strMessage = null;
						notifiyData();
						updateTitle();
					}
					/* if delete finished */
					if (m_bDeleteFinish) {
						m_bDeleteFinish = false;
						notifiyData();
						updateTitle();
					}
					// From API 30 on, a failed local delete is reported in a dialog rather than a
					// toast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if (FileManager.m_bLocalFileDelFail) {
							doShowDeleteFailDialog();
							notifiyData();
							updateTitle();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,
							false);
				}
			}
		};
		
		// true -> need to delete cloud file, false -> need to delete local file
		boolean blDelCloudFile = false;
		boolean blDelLocalFile = true;
		if (arrRes == R.array.main_delete_cloud_file) {
			blDelCloudFile = true;
			blDelLocalFile = false;
		} else if (arrRes == R.array.main_delete_both_file) {
			blDelLocalFile = true;
			blDelCloudFile = true;
		}
		
		final boolean delCloudFile = blDelCloudFile;
		final boolean delLocalFile = blDelLocalFile;
		DialogInterface.OnClickListener movedeletelistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				
				progressMsg = getResources().getString(R.string.file_deleting);
				m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
				// Both static failure markers are reset before every delete so the toast and the
				// failure dialog reflect only this run.
				FileManager.m_nMultiDeleteFailCount = 0;
				FileManager.m_bLocalFileDelFail = false;
				
				// When checkSyncFile reports the file busy for action 5, nothing is deleted and
				// the progress dialog just opened is closed.
				if (m_camManager.checkSyncFile(m_fileInfoSel, 5)) {
					dismissDialog();
					return;
				}
				
				// The current sync status is parked in the pre-sync slot. Every worker thread
				// below restores it and then sets the slot back to 0.
				m_fileInfoSel.setPreSyncStatus(m_fileInfoSel
						.getSyncStatus());
				if (which == 1) {
					if (delCloudFile) {
						if (CloudAPIManager
								.isNetworkAvailable(ServiceBindActivity.curContext) == false) {

							m_fileInfoSel.setSyncStatus(m_fileInfoSel
									.getPreSyncStatus());
							m_fileInfoSel
									.setPreSyncStatus(0);
							if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
								MyToast.showMyToast(ServiceBindActivity.curContext,
										getResources().getString(R.string.cloud_delete_fail_msg),
										true, 5000);
								dismissDialog();
								return;
							} else {
								MyAlertDialogFragment myalerldialogfrag1 = MyAlertDialogFragment.getInstance(getResources().getString(R.string.cloud_delete_fail_msg), getResources().getString(R.string.input_button_ok));
								myalerldialogfrag1.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
								{
									@Override
									public void onOkClicked()
									{
										dismissDialog();
									}
								});
								myalerldialogfrag1.show(getFragmentManager(), "alert_dialog");
							}
							
						}
						
						m_optThread = new Thread() {
							public void run() {
								try {
									m_isRenamingOrDelete = true;
									// This stays false during the combined delete so the local
									// delete leaves the entry in place. The entry is removed from
									// the lists only after the cloud delete also succeeds.
									m_bNeedDelInList = false;
									if (delLocalFile) {
										boolean DelFlag = m_fileManager
												.deleteFile(getApplicationContext(),
														m_fileInfoSel);
										if (DelFlag) {
											if (m_camManager
													.deleteCloudFile(m_fileInfoSel)) {
												// The temp and search lists are only touched when
												// the temp list is non-empty.
												if (null != FileManager.mTempFileList
														&& FileManager.mTempFileList
																.size() > 0) {
													if(null != FileManager.mSearchFileList) {
														FileManager.mSearchFileList
																.remove(m_fileInfoSel);
													}
													FileManager.mTempFileList
															.remove(m_fileInfoSel);
												}
												removeFromSyncList();
												m_bDeleteFinish = true;
											}
										} else {
											m_strMessage = getResources()
													.getString(
															R.string.info_msg_delete_file_failed);
										}
									} else {
										// Here only the cloud copy is deleted. The local file
										// stays, but the entry is dropped from the search and temp
										// lists.
										if (m_camManager
												.deleteCloudFile(m_fileInfoSel)) {
											if(null != FileManager.mSearchFileList) {
												FileManager.mSearchFileList
														.remove(m_fileInfoSel);
											}
											FileManager.mTempFileList
													.remove(m_fileInfoSel);
											removeFromSyncList();
											m_bDeleteFinish = true;
										}
									}
									m_isRenamingOrDelete = false;
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
									m_fileInfoSel
											.setPreSyncStatus(0);
									handlerMsg.post(runable);
									dismissDialog();
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
								}
							}
						};
						m_optThread.start();
					} else {

						m_optThread = new Thread() {
							public void run() {
								try {
									m_isRenamingOrDelete = true;
									// For a local-only delete the caller decides whether the entry
									// leaves the list. The flag goes back to true afterwards in
									// both outcomes.
									m_bNeedDelInList = isNeedDelFromList;
									boolean result = m_fileManager.deleteFile(getApplicationContext(),
											m_fileInfoSel);
									if (result) {
										removeFromSyncList();
										m_bNeedDelInList = true;
										/* file is deleted completely */
										m_bDeleteFinish = true;
									} else {
										m_bNeedDelInList = true;
										m_strMessage = getResources()
												.getString(
														R.string.info_msg_delete_file_failed);
									}
									m_isRenamingOrDelete = false;
	
									// When the saved status is 4 or 5, the cloud modify date is
									// reloaded from the database before the status is restored.
									if (m_fileInfoSel.getPreSyncStatus() == 5
											|| m_fileInfoSel.getPreSyncStatus() == 4) {
										Date modifyDate = m_fileManager
												.getCloudModifyDateFromDB(m_fileInfoSel);
										m_fileInfoSel
												.setCloudLastModifyDate(modifyDate);
									}
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
									m_fileInfoSel
											.setPreSyncStatus(0);
									// Sync action 2 forces status 0, and a missing or non-positive
									// cloud date is filled from the database.
									if (m_fileInfoSel.getSyncAction() == 2) {
										m_fileInfoSel
												.setSyncStatus(0);
										if (m_fileInfoSel.getCloudLastModifyDate() == null
												|| m_fileInfoSel
														.getCloudLastModifyDate()
														.getTime() <= 0) {
											Date modifyDate = m_fileManager
													.getCloudModifyDateFromDB(m_fileInfoSel);
											m_fileInfoSel
													.setCloudLastModifyDate(modifyDate);
										}
									}
									// Deleting the local file also drops its encrypted flag.
									if (m_fileInfoSel.isEncrypted()) {
										/*
										 * need reset encrypted flag by
										 * deleting file
										 */
										m_fileInfoSel.setEncrypted(false);
									}
									handlerMsg.post(runable);
									dismissDialog();
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
								}
							}
						};
						m_optThread.start();
					}

				} else if (which == 2) {
					m_optThread = new Thread() {
						public void run() {
							try {
								m_isRenamingOrDelete = true;
								m_bNeedDelInList = false;
								boolean result = m_fileManager.deleteFile(getApplicationContext(),m_fileInfoSel);
								if (result) {
									removeFromSyncList();
									m_bNeedDelInList = true;
									/* file is deleted completely */
									m_bDeleteFinish = true;
								} else {
									m_bNeedDelInList = true;
									m_strMessage = getResources().getString(R.string.info_msg_delete_file_failed);
								}
								m_isRenamingOrDelete = false;
								m_fileInfoSel.setSyncStatus(m_fileInfoSel .getPreSyncStatus());
								m_fileInfoSel.setPreSyncStatus(0);
								if (m_fileInfoSel.getSyncAction() == 2) {
									m_fileInfoSel.setSyncStatus(0);
									if (m_fileInfoSel.getCloudLastModifyDate() == null || m_fileInfoSel.getCloudLastModifyDate().getTime() <= 0) {
										Date modifyDate = m_fileManager.getCloudModifyDateFromDB(m_fileInfoSel);
										m_fileInfoSel.setCloudLastModifyDate(modifyDate);
									}
								}
								if (m_fileInfoSel.isEncrypted()) {
									/*
									 * need reset encrypted flag by deleting file
									 */
									m_fileInfoSel.setEncrypted(false);
								}
								handlerMsg.post(runable);
								dismissDialog();
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
							}
						}
					};
					m_optThread.start();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		dlg = builder.setItems(arrRes, movedeletelistener)
				.setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		
		ListView lv = dlg.getListView();
		lv.addHeaderView(viewDialog);
		return dlg;
	}

	/**
	 * Remove from syncList
	 */
	private void removeFromSyncList() {
		if (CloudAPIManager.m_synclist.contains(m_fileInfoSel)) {
			CloudAPIManager.m_synclist.remove(m_fileInfoSel);
		}
	}

	/**
	 * This is null-safe and clears the field, so a second call does nothing.
	 */
	private void dismissDialog() {
		if (m_pDialog != null) {
			m_pDialog.dismiss();
			m_pDialog = null;
		}
	}

	private void UpdateOptionMenu() {
		if (m_menu != null) {

			if (m_isConnecting) {
				m_menu.findItem(R.id.environment).setEnabled(false);
				m_menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences_disable);
				Log.d("MainActivity", " UpdateOptionMenu ic_main_menu_preferences disable");
			} else {
				m_menu.findItem(R.id.environment).setEnabled(true);
				m_menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences);
				Log.d("MainActivity", " UpdateOptionMenu ic_main_menu_preferences enable");
			}
			// Edit is disabled when the list is empty or a connection is in progress.
			if ((m_listView.getCount() == 0) || (m_isConnecting)) {
				m_menu.findItem(R.id.edit).setEnabled(false);
				m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_disabled);
				Log.d("MainActivity", "UpdateOptionMenu edit disabled");
			} else {
				m_menu.findItem(R.id.edit).setEnabled(true);
				m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
				Log.d("MainActivity", "UpdateOptionMenu edit up");
			}
		}
	}

	/**
	 * Called when the window focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (safReturnIntent != null) {
			drawOver = true;
		}
	}

	/**
	 * Handles the results of the filter, authentication, folder picker and
	 * settings activities.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned search text is kept only on RESULT_OK. Any other result with data clears it.
		if (1 == requestCode && data != null) {
			m_editSearch = null;
			if (resultCode == RESULT_OK) {
				m_editSearch = data.getExtras().getString("editsearch");
			}
		} else if (requestCode == 2) {
			m_camManager.onAuthenticationActivityResult(resultCode, data);
		} else if (requestCode == 3) {
			// This is the folder picker result. drawOver is reset so the worker below waits until
			// onWindowFocusChanged sees this intent.
			safReturnIntent = data;
			drawOver = false;
			bNeedRefresh = false;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// With no result, the saved status is restored and nothing moves.
					if (data == null) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						return;
					}
					
					if (data.getData().toString() != null && data.getData().toString().equals("")) {
						return;
					}
					
					
					// This polls every 50 ms until the window has focus again, before any dialog
					// or move starts.
					while (!drawOver) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					}
					String strData = Uri.decode(data.getData().toString());
					String regex = "\\/";
					
					// the picked folder is Documents/ScanSnap itself
					boolean isHomeDir = false;
					// The decoded URI is split on "/" and the segment after "primary:Documents" is
					// compared with "ScanSnap". For example, ".../tree/primary:Documents/ScanSnap"
					// gives isHomeDir true, while ".../tree/primary:Documents/Other" gives false.
					String[] strarr = strData.split(regex);
					for (int i=0, j = 0; i<strarr.length; i++)
					{
						if(j==1)
						{
							isHomeDir = strarr[i].equalsIgnoreCase("ScanSnap");
							break;
						}
						else
						{
							if(strarr[i].equalsIgnoreCase("primary:Documents"))
								j=1;
						}
					}
					
					// Picking that folder moves nothing. The status is restored and the list is
					// refreshed.
					if(isHomeDir) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						updateUIHandler.sendEmptyMessage(1);
						return;
					}
					
					DocumentFile file = DocumentFile.fromTreeUri(MainActivity.this, data.getData());
					// If the picked tree no longer exists, the status is restored and message 7
					// goes to dialogHandler.
					if (file.exists() == false) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						dialogHandler.sendEmptyMessage(7);
						return;						
					}
					
					// File type 3 is moved through the folder path. Every other type goes through
					// the single-file checks below.
					if (m_fileInfoSel.getFileType() == 3)
					{
						singleMoveFolder(m_fileInfoSel, Uri.parse(data.getData().toString()));
					}
					else 
					{
						try {
							File srcFile = new File(m_fileInfoSel.getFullPathName());
							// A source that is missing or zero bytes long is not moved. The user
							// is told, and the entry is removed through deleteFile.
							if(!srcFile.exists() || srcFile.length() <= 0) {
								String noFileExist = String.format(getResources().getString(R.string.move_file_not_extist),
										m_fileInfoSel.getName());
								updateUIHandler.post(new Runnable() {
									
									@Override
									public void run() {
										if (m_moveFileprogDailog != null) {
											m_moveFileprogDailog.dismiss();
										}
										MyToast.showMyToastOrDialog(MainActivity.this, noFileExist, 5000);
									}
								});
								
								// While a cloud type is set, the entry stays in the list unless
								// its local type is 1 or its sync action is 1. With "Do not sync"
								// it is always removed.
								if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
									if (m_fileInfoSel
											.getFileLocalType() == 1
											|| m_fileInfoSel
													.getSyncAction() == 1) {
										m_bNeedDelInList = true;
									} else {
										m_bNeedDelInList = false;
									}
								} else {
									m_bNeedDelInList = true;
								}
								m_fileManager.deleteFile(MainActivity.this,
										m_fileInfoSel);
								// m_bNeedDelInList is shared static state, so it is put back to
								// its default true after each use.
								m_bNeedDelInList = true;
								updateUIHandler
										.sendEmptyMessage(1);
								return;
							}
						}	catch (Exception e) {
							Log.i("debug", "Failed to decide whether the file is existed");
						}
						boolean fileexist = false;
						// The static documentFile first points at the target tree. If a file with
						// the same name is already there, it is replaced by that file, which the
						// overwrite prompt relies on.
						FileManager.documentFile = DocumentFile.fromTreeUri(MainActivity.this, Uri.parse(data.getData().toString()));
						if (null != FileManager.documentFile
								&& FileManager.documentFile.exists()) {
							DocumentFile existFile = FileManager.documentFile
									.findFile(m_fileInfoSel
											.getName());
							if(null != existFile) {
								FileManager.documentFile = existFile;
								fileexist = true;
							}
						}
						if (fileexist) {
							String strSaveConfirm = String.format(MainActivity.this.getResources().getString(R.string.move_file_move_exit_dialog_message),m_fileInfoSel.getName());
							MainActivity.this.doShowFileExistDlg(strSaveConfirm,Uri.parse(data.getData().toString()));
						} else {
							move(Uri.parse(data.getData().toString()));
						}
					}
					
				}
			}).start();
			
		} else if (requestCode == 5) {
			/* refresh the list of files */
			m_adapter = new FileInfoListAdapter(MainActivity.this,
					m_txtSearch.getText().toString(), true);
			m_listView.setAdapter(m_adapter);
		} 
	}
	
	/**
	 * This runs on the worker thread, so all UI work is sent to updateUIHandler as messages.
	 */
	private void move(Uri destUri ) 
	{
		if(null != m_fileExist) 
		{
			m_fileExist.dismiss();
		}
		
		updateUIHandler.sendEmptyMessage(3);
		MoveFileActivity.m_isMoved = FileManager.getInstance(
				MainActivity.this).moveFileTo(
				MainActivity.this, m_fileInfoSel.getFullPathName(),
				destUri.toString(),
				m_fileInfoSel.getFileType(), m_fileInfoSel.getName());

		// A successful move removes the source entry. With a cloud type set, the file also leaves
		// the sync list and its status drops to 0.
		if (MoveFileActivity.m_isMoved) {
			if (!CloudPreferenceInfo.getInstance().getCloudType().equals(
					"Do not sync")) {
				if (m_fileInfoSel.getFileLocalType() == 1
						|| m_fileInfoSel.getSyncAction() == 1) {
					m_bNeedDelInList = true;
				} else {
					m_bNeedDelInList = false;
				}
				CloudAPIManager.m_synclist.remove(m_fileInfoSel);
				m_fileInfoSel
						.setSyncStatus(0);
			} else {
				m_bNeedDelInList = true;
			}
			m_fileManager.deleteFile(MainActivity.this, m_fileInfoSel);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (FileManager.m_bLocalFileDelFail) {
					updateUIHandler.sendEmptyMessage(5);
				}
			}
			m_bNeedDelInList = true;
		}
		
		// Screen rotation is allowed again only on API level 13 and above.
		if (OSUtils.getAPILevel() >= 13) {
			allowScreenRotate();
		}
		
		updateUIHandler
				.sendEmptyMessage(1);
	}
}
