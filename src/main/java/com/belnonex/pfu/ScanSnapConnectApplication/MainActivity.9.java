package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends ServiceBindActivity
{
	/**
	 * Shared across instances. It is cleared in the finally block of showPreview.
	 */
	public static boolean m_bItemClicking = false;

	private FileManager m_fileManager;

	private String progressMsg = null;

	/** Flag of which fileinfo is being renamed/deleting */
	private boolean m_isRenamingOrDelete = false;

	private BaseFileInfo m_fileInfoSel;

	private int m_nFileSelPos;

	private ProgressDialog m_progressDialog = null;

	/**
	 * Holds only the most recently started background operation. Each new one replaces the
	 * reference.
	 */
	private static Thread m_optThread = null;

	private ProgressDialog progDailog;

	/**
	 * Opens PreviewActivity for the selected item, choosing extras by file type and by whether the
	 * item has a local path. Missing or changed local files are first deleted or reparsed. Does
	 * nothing when no item is selected.
	 */
	private void showPreview(boolean isEditPreviewSelected){
		try{
			if (null == m_fileInfoSel) return;
			// With a cloud type other than "Do not sync", type 3 opens the preview from the
			// serialized file info and list position, without checking the local copy.
			if (m_fileInfoSel.getFileType() == 3 && !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
				Intent intent = new Intent(this, PreviewActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("position", m_nFileSelPos);//Record current position of the list item
				extras.putSerializable("m_fileInfoSel", m_fileInfoSel);
				extras.putInt("previewFileType", 3);
				intent.putExtras(extras);
				intent.putExtra("editPreview", isEditPreviewSelected);
				// On Chrome OS every preview is launched with FLAG_ACTIVITY_NEW_TASK.
				if(OSUtils.IsChromeOS()){
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				startActivity(intent);
				return;
			}
			if(null != m_fileInfoSel.getFullPathName()){
				File file = new File(m_fileInfoSel.getFullPathName());

				// Type 3 is handled entirely in this branch, which is why the type 3 case in the
				// switch further down is unreachable.
				if (m_fileInfoSel.getFileType() == 3)
				{
					// Whether the file exists, and equals to lastModified and totalSize in database
					if (!file.exists())
					{
						//The file is missing: delete it from the list in a background thread.
						m_isRenamingOrDelete = true;
						progressMsg = getResources().getString(R.string.err_msg_file_not_exist);
						progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
						// Deletion runs off the UI thread. The handler gets message 0 on success
						// and 1 on failure, and the worker dismisses the dialog.
						m_optThread = new Thread(new Runnable(){
							public void run(){
								try{
									if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)){
										m_isRenamingOrDelete = false;
										updataDataChangeHandler.sendEmptyMessage(0);
									}else{
										m_isRenamingOrDelete = false;
										updataDataChangeHandler.sendEmptyMessage(1);
									}
									if (progDailog != null) {
										progDailog.dismiss();
										progDailog = null;
									}
								}catch(Throwable e){
									e.printStackTrace();
									MyLog.addLog("MainActivity",
                                            "An error occurred during the execution of the thread ： " + e, false);
								}

							};
						});
						m_optThread.start();
						return;
					}
					// The cached entry counts as current only when both the modification time and
					// the total size match. Either mismatch sends the file through a reparse on a
					// worker thread.
					if( file.lastModified() == m_fileInfoSel.getDate().getTime() &&
							FileManager.getTotalSize(m_fileInfoSel.getFullPathName()) == m_fileInfoSel.getSize()){
						if (m_progressDialog != null && m_progressDialog.isShowing()){
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}

						// Allow screen rotation.
						if(OSUtils.getAPILevel() >= 13) {
							allowScreenRotate();
						}

						Intent intent = new Intent(this, PreviewActivity.class);

						ArrayList<String> previewFileList = new ArrayList<String>();
						previewFileList = m_fileManager.getJpegFilePath(m_fileInfoSel);
						intent.putStringArrayListExtra("previewFileList", previewFileList);

						intent.putExtra("folderPath", m_fileInfoSel.getFullPathName());
						// An empty page list makes get(0) throw. The catch of this method, or of
						// the worker thread in the reparse path, only logs it, and no preview
						// opens.
						intent.putExtra("srcFile", previewFileList.get(0));
						intent.putExtra("editPreview", isEditPreviewSelected);
						//File type
						intent.putExtra("previewFileType", 3);
						//totalPage
						intent.putExtra("totalPage", previewFileList.size());
						if(OSUtils.IsChromeOS()){
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						//Start activity
						startActivity(intent);
					}else{
						// Check whether the file is modified, if modified then reparsing the file.
						progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
						// The reparse and the preview launch that follows both run on the worker
						// started below. The dialog is dismissed before the preview starts.
						progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
						m_optThread = new Thread(new Runnable(){
							public void run(){
								try{
									//Reparse the file
									m_isRenamingOrDelete = true;
									BaseFileInfo.enmCheckFileResult checkFileResult = m_fileManager.checkFileAndModifiy(getApplicationContext(), m_fileInfoSel, true);
									if (checkFileResult == BaseFileInfo.enmCheckFileResult.SUC_UPDATE ||
											checkFileResult == BaseFileInfo.enmCheckFileResult.ERR_UPDATE){
										//The file was updated; check whether it is still in the list.
										m_isRenamingOrDelete = false;
										// A null here means the reparse dropped the entry from the
										// list. Message 3 is sent and no preview is started.
										BaseFileInfo fidata = m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName());
										if (fidata == null){
											updataDataChangeHandler.sendEmptyMessage(3);
											if (progDailog != null) {
												progDailog.dismiss();
												progDailog = null;
											}
											return;
										}
										// Wakes any thread waiting on the shared file list after
										// its content changed.
										synchronized (FileManager.m_list){
											FileManager.m_list.notifyAll();
										}
									}
									if (progDailog != null) {
										progDailog.dismiss();
										progDailog = null;
									}
									//Start activity
									Intent intent = new Intent(MainActivity.this, PreviewActivity.class);

									ArrayList<String> previewFileList = new ArrayList<String>();
									previewFileList = m_fileManager.getJpegFilePath(m_fileInfoSel);
									intent.putStringArrayListExtra("previewFileList", previewFileList);

									intent.putExtra("folderPath", m_fileInfoSel.getFullPathName());
									intent.putExtra("srcFile", previewFileList.get(0));
									intent.putExtra("previewFileType", 3);
									//totalPage
									intent.putExtra("totalPage", previewFileList.size());
									intent.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent);
								}catch(Throwable e){
									e.printStackTrace();
									MyLog.addLog("MainActivity",
                                            "An error occurred during the execution of the thread ： " + e, false);
								}
							};
						});
						m_optThread.start();
					}
				}else{
					if (null == file || !file.exists()){
						// With syncing turned off, a missing file is removed from the list.
						// Otherwise the preview still opens with the local path.
						if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){ //file not exist
							MyToast.showMyToastOrDialog(this, getResources().getString(R.string.err_msg_file_not_exist), 5*1000);
							if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)){
								notifiyData();
								updateTitle();
							}else{
								MyToast.showMyToastOrDialog(this, getResources().getString(R.string.info_msg_delete_file_failed), 5*1000);
							}
						}
						else {
							if(OSUtils.IsChromeOS()) {
								//On Chrome OS, reset the sync status and action of the file
								m_fileInfoSel.setSyncStatus(0);
								m_fileInfoSel.setSyncAction(2);
							}
							int nType = m_fileInfoSel.getFileType();
							switch(nType){
								case 1:
									Intent intent = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList = new ArrayList<String>();
									previewFileList.add(m_fileInfoSel.getFullPathName());
									intent.putStringArrayListExtra("previewFileList", previewFileList);

									intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent.putExtra("previewFileType", nType);
									intent.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent);
									break;
								case 2:
									if (m_fileInfoSel.isEncrypted()){
										// An encrypted PDF gets dialog 10 instead of a preview.
										showDialog(10);
										setProgressBarIndeterminateVisibility(false);
									}else{
										// Only page 1's preview path is put in the list. The full
										// page count travels separately in "totalPage".
										int totalPage = 1;

										Intent intent1 = new Intent(this, PreviewActivity.class);

										ArrayList<String> previewFileList1 = new ArrayList<String>();
										previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getFullPathName(), totalPage,false));
										intent1.putStringArrayListExtra("previewFileList", previewFileList1);

										intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
										intent1.putExtra("previewFileType", nType);
										intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
										intent1.putExtra("editPreview", isEditPreviewSelected);
										if(OSUtils.IsChromeOS()){
											intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										startActivity(intent1);
									}
									break;
								case 3://This cause will not run
									Intent intent2 = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList2 = new ArrayList<String>();
									previewFileList2.add(m_fileInfoSel.getFullPathName());
									intent2.putStringArrayListExtra("previewFileList", previewFileList2);

									intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent2.putExtra("previewFileType", nType);
									intent2.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent2);
									break;
								default:
									break;
							}
						}
					}else{
						// Re-check the file against the database and update it if modified
						BaseFileInfo.enmCheckFileResult checkFileResult = m_fileManager.checkFileAndModifiy(getApplicationContext(), m_fileInfoSel, true);
						if (checkFileResult == BaseFileInfo.enmCheckFileResult.SUC_UPDATE ||
								checkFileResult == BaseFileInfo.enmCheckFileResult.ERR_UPDATE){
							//The file was updated; check whether it is still in the list.
							BaseFileInfo fidata = m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName());
							if (fidata == null){
								notifiyData();
								updateTitle();
								// Below API 31 a toast is shown and the method returns. From API
								// 31 on, the alert is shown without returning, so the notify and
								// preview steps below still run for the removed item.
								if (Build.VERSION.SDK_INT < 31) {
									MyToast.showMyToast(this, getResources().getString(R.string.err_msg_file_not_exist), 5*1000);
									return;
								} else {
									MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.getInstance(getResources().getString(R.string.err_msg_file_not_exist),getResources().getString(R.string.input_button_ok));
									myAlertDialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener(){
										@Override
										public void onOkClicked() {
										}
									});
									myAlertDialogFragment.show(getFragmentManager(), "alert_dialog");
								}
							}
							synchronized (FileManager.m_list){
								FileManager.m_list.notifyAll();
							}
						}

						// The progress dialog is dismissed and rotation re-enabled before the
						// preview activity starts.
						if (m_progressDialog != null && m_progressDialog.isShowing()){
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
						// Allow screen rotation.
						if(OSUtils.getAPILevel() >= 13) {
							allowScreenRotate();
						}

						// A PDF without a thumbnail is parsed here so that isEncrypted() is known
						// before the switch below reads it. The file is closed and marked not
						// opened straight afterwards, whether or not parsing succeeded.
						if (m_fileInfoSel.getFileType() == 2 && !m_fileInfoSel.isThumbnailAvail()){
							if(!m_fileInfoSel.onParseFile(this)){
								MyLog.addLog("MainActivity",
                                        "Failed to check whether the PDF is encrypted", false);
							}
							closeFile();
							((PdfFileInfo)m_fileInfoSel).setFileOpened(false);
						}

						int nType = m_fileInfoSel.getFileType();
						switch(nType){
							case 1:
								Intent intent = new Intent(this, PreviewActivity.class);

								ArrayList<String> previewFileList = new ArrayList<String>();
								previewFileList.add(m_fileInfoSel.getFullPathName());
								intent.putStringArrayListExtra("previewFileList", previewFileList);

								intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
								intent.putExtra("previewFileType", nType);
								intent.putExtra("editPreview", isEditPreviewSelected);

								if(OSUtils.IsChromeOS()){
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								startActivity(intent);
								break;
							case 2:
								if (m_fileInfoSel.isEncrypted()){
									showDialog(10);
									setProgressBarIndeterminateVisibility(false);
								}else{
									int totalPage = 1;

									Intent intent1 = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList1 = new ArrayList<String>();
									previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getFullPathName(), totalPage,false));
									intent1.putStringArrayListExtra("previewFileList", previewFileList1);

									intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent1.putExtra("previewFileType", nType);
									intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
									intent1.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent1);
								}
								break;
							case 3:
								Intent intent2 = new Intent(this, PreviewActivity.class);

								ArrayList<String> previewFileList2 = new ArrayList<String>();
								previewFileList2.add(m_fileInfoSel.getFullPathName());
								intent2.putStringArrayListExtra("previewFileList", previewFileList2);

								intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
								intent2.putExtra("previewFileType", nType);
								intent2.putExtra("editPreview", isEditPreviewSelected);
								if(OSUtils.IsChromeOS()){
									intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								startActivity(intent2);
								break;
							default:
								break;
						}
					}
				}
			}else{
				// With no local path, the remote path fills the page list and the "remotepath"
				// extra, while "srcFile" carries the null full path.
				int nType = m_fileInfoSel.getFileType();
				switch(nType){
					case 1:
						Intent intent = new Intent(this, PreviewActivity.class);
						ArrayList<String> previewFileList = new ArrayList<String>();
						previewFileList.add(m_fileInfoSel.getRemotePath());
						intent.putStringArrayListExtra("previewFileList", previewFileList);
						intent.putExtra("remotepath", m_fileInfoSel.getRemotePath());
						intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
						intent.putExtra("previewFileType", nType);
						intent.putExtra("editPreview", isEditPreviewSelected);
						if(OSUtils.IsChromeOS()){
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						startActivity(intent);
						break;
					case 2:
						// Encrypted PDF: show the dialog instead of the preview.
						if (m_fileInfoSel.isEncrypted()){
							showDialog(10);
							setProgressBarIndeterminateVisibility(false);
						}else{
							int totalPage = 1;

							Intent intent1 = new Intent(this, PreviewActivity.class);

							ArrayList<String> previewFileList1 = new ArrayList<String>();
							previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getRemotePath(), totalPage, false));
							intent1.putStringArrayListExtra("previewFileList", previewFileList1);
							intent1.putExtra("remotepath", m_fileInfoSel.getRemotePath());
							intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
							intent1.putExtra("previewFileType", nType);
							intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
							intent1.putExtra("editPreview", isEditPreviewSelected);
							if(OSUtils.IsChromeOS()){
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							startActivity(intent1);
						}
						break;
					case 3:
						Intent intent2 = new Intent(this, PreviewActivity.class);

						ArrayList<String> previewFileList2 = new ArrayList<String>();
						previewFileList2.add(m_fileInfoSel.getRemotePath());
						intent2.putStringArrayListExtra("previewFileList", previewFileList2);
						intent2.putExtra("remotepath", m_fileInfoSel.getRemotePath());
						intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
						intent2.putExtra("previewFileType", nType);
						intent2.putExtra("editPreview", isEditPreviewSelected);
						if(OSUtils.IsChromeOS()){
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						startActivity(intent2);
						break;
					default:
						break;
				}
			}
		}catch(Throwable e){
			// Any failure while choosing or starting the preview is only logged. The finally block
			// still clears the click flag.
			Log.e("MainActivity", "Unexpected error in onItemClick.");
			MyLog.e("MainActivity", "Unexpected error in onItemClick", e);
			e.printStackTrace();
		}finally{
			// This runs as soon as a worker thread has been started, not when it finishes, so
			// another item click can be accepted while that thread is still deleting or reparsing.
			m_bItemClicking = false;
		}
	}

	/**
	 * Receives message codes 0, 1 and 3 from the worker threads in showPreview.
	 */
	private final Handler updataDataChangeHandler;
}
