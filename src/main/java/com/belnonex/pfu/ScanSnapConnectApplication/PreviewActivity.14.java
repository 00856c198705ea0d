package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageSwitcher;
import android.widget.ViewSwitcher;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.util.ArrayList;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Several fields are static, so their values are shared by every instance and outlive any one of
 * them, including across a configuration change.
 */
public class PreviewActivity extends ServiceBindActivity 
implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory
{
    public static AlertDialog m_saveErrDlg;
	
	/**
	 * Used only as a monitor: clearPreviews notifies on it so a thread waiting on it wakes up and
	 * sees m_bMonitor turned off.
	 */
	private static Object m_bDoFlip = new Object();

	private HDPageView m_mainPageView;
	private EditInfoListManager m_fileEditInfoManager;
	private AlertDialog m_backEditDlg;
	
	private AlertDialog m_cancelEditDlg;
	private FileManager m_fileManager;

	/** 保存预览文件路径的列表*/
	ArrayList<String> m_previewList;
   
	private ImageSwitcher m_switcher ;

    private boolean bFileOpen = false;
    
	private static int m_nFileType;
 
   private Thread m_threadPreviewMaking = null;
   private Bitmap m_bmpCurrent = null;

   private Bitmap m_bmpTempBitmap = null;
   	
	public static BaseFileInfo m_fileInfo;
	public static BaseFileInfo m_fileInfoSel;
	public static ArrayList<String> m_jpglist;
	public static boolean m_isRefresh;

   private boolean m_bPreviewMaking;

	private CloudAPIManager m_cloudApiManager;
   private static boolean m_bDelFirstPreview;
   private boolean m_bEdited;
   private ProgressDialog m_progDailog;
   private ProgressDialog m_cancelProgDailog;
   private boolean m_bCancelProDialogShow = false;
   private Thread m_threadFlipMonitor = null;
   private Thread m_threadPrepareBackImgs = null;
   private boolean m_bMonitor = false;
   public static boolean m_isEditView;
   private boolean m_bFinish=false;
   private Bitmap m_bmpRotateTemp = null;
   private AlertDialog m_fileModifiedDlg = null;

	private String m_strToastMessage = null;
	private boolean m_bButtonPressed = false;

	   private String tempPath = "/.temp/detailtmp/";
	private ProgressDialog m_rotateProgressDlg;
   
   private int m_nCurrentViewID = 0;

   private boolean m_bOnBackEdit;
   public boolean isBackAvailable;

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result of the folder picker started with request code 0. Without result data, the sync
		// status is rolled back to its previous value unless the cloud type is "Do not sync".
		if (requestCode == 0) {
			safReturnIntent = data;
			drawOver = false;
			if (data == null) {
				if (!CloudPreferenceInfo.getInstance().getCloudType()
						.equals("Do not sync")) {

					if (m_fileInfoSel != null) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel
								.getPreSyncStatus());
					} else
						m_fileInfo.setSyncStatus(m_fileInfo.getPreSyncStatus());
				}
				return;
			} else {
				// Storage lookups and the move run on this worker thread; every UI step is posted
				// through a handler.
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Wait until the drawing has finished
						while (!drawOver) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Uri uri = data.getData();

						DocumentFile docFile = DocumentFile.fromTreeUri(
								PreviewActivity.this, uri);

						if (docFile.exists() == false) {
							if (!CloudPreferenceInfo.getInstance()
									.getCloudType()
									.equals("Do not sync")) {

								if (m_fileInfoSel != null) {
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
								} else
									m_fileInfo.setSyncStatus(m_fileInfo
											.getPreSyncStatus());
							}
							m_strToastMessage = getResources().getString(
									R.string.no_save_directory);
							progressHandler.post(toastMsg);
						} else {
							File file = new File(m_fileInfo.getFullPathName());
							// A missing or zero-length source file is not moved.
							if (!file.exists() || file.length() <= 0) {
								// For file type 3 the message names the item for the containing
								// folder, not the file itself.
								if (m_nFileType == 3) {
									final BaseFileInfo fileinfo = m_fileManager
											.getItemForFilePath(m_fileInfo.getFolderPath());
									final String m_strMsg = String
											.format(getResources()
													.getString(
															R.string.move_file_not_extist),
													fileinfo.getName());
									progressHandlerForSaf.post(new Runnable() {
										public void run() {
											// Below API 31 a toast is shown and the UI is
											// refreshed at once. From 31 on, a dialog is shown and
											// the refresh waits for OK.
											if (android.os.Build.VERSION.SDK_INT < 31) {
												MyToast.showMyToast(
														PreviewActivity.this,
														m_strMsg, 5000);
												onRestartUpdateUI();
												onResumeUpdateUI();
											} else {
												MyAlertDialogFragment instance = MyAlertDialogFragment
														.getInstance(
																m_strMsg,
																getResources()
																		.getString(
																				R.string.input_button_ok));
												instance.OnDialogButtonOKClick(
																new MyAlertDialogFragment.OnDialogOKClickListener() {
																	@Override
																	public void onOkClicked() {
																		onRestartUpdateUI();
																		onResumeUpdateUI();
																	}
																});
												instance.show(getFragmentManager(),
																"alert_dialog");
											}
										}
									});
								} else {
									BaseFileInfo item = m_fileInfo;

									final String m_strMsg = String.format(
											getResources().getString(
													R.string.move_file_not_extist),
											item.getName());
									progressHandlerForSaf.post(new Runnable() {
										public void run() {
											MyToast.showMyToast(
													PreviewActivity.this,
													m_strMsg, 5000);
										}
									});

									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")) {
										// The flag keeps this computed value only while deleteFile
										// runs. Afterwards it is set to true in every case.
										int filetype = item.getFileLocalType();
										if (filetype == 1
												|| item.getSyncAction() == 1) {
											MainActivity.m_bNeedDelInList = true;
										} else
											MainActivity.m_bNeedDelInList = false;
									} else {
										MainActivity.m_bNeedDelInList = true;
									}
									m_fileManager.deleteFile(
											PreviewActivity.this, item);
									MainActivity.m_bNeedDelInList = true;
									MoveFileActivity.m_isMoved = true;
									if (m_fileManager != null) {
										MyLog.addLog(
												"PreviewActivity",
												"backToMain( ) m_fileManager.failedDuringAutoMove reset to default: false",
												false);
										m_fileManager.failedDuringAutoMove = false;
									}
									backToMain();

								}

							} else {
								// The tree URI is decoded before splitting. For example,
								// ".../tree/primary%3ADocuments%2FScanSnap" becomes
								// "primary:Documents/ScanSnap", which yields the segments
								// "primary:Documents" and "ScanSnap".
								String path = Uri.decode(data.getData()
										.toString());
								// Is the picked folder Documents/ScanSnap?
								boolean isDocumentsPath = false;
								boolean isSelectedScanSnap = false;
								String[] pathArray = path.split("\\/");
								for (String pathSection : pathArray) {
									// Only the segment right after "primary:Documents" is checked;
									// the loop stops there. The comparison ignores case.
									if (isDocumentsPath) {
										isSelectedScanSnap = pathSection
												.equalsIgnoreCase("ScanSnap");
										break;
									}
									isDocumentsPath = pathSection
											.equalsIgnoreCase("primary:Documents");
								}
								// Picking Documents/ScanSnap itself moves nothing. Only the sync
								// status is rolled back.
								if (isSelectedScanSnap) {
									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")) {
										if (m_fileInfoSel != null) {
											m_fileInfoSel
													.setSyncStatus(m_fileInfoSel
															.getPreSyncStatus());
										} else
											m_fileInfo
													.setSyncStatus(m_fileInfo
															.getPreSyncStatus());
									}
									return;
								} else {

									df = DocumentFile.fromTreeUri(
											PreviewActivity.this, uri);
									boolean isCover = false;
									// A file with the same name in the target folder triggers an
									// overwrite prompt instead of a direct move.
									if (df != null
											&& df.exists()
											&& df.findFile(m_fileInfo.getName()) != null) {
										isCover = true;
									}

									if (isCover) {
										String v_prompt3 = String
												.format(getResources()
														.getString(
																R.string.move_file_move_exit_dialog_message),
														m_fileInfo.getName());
										final String m_strMsg = v_prompt3;

										progressHandlerForSaf
												.post(new Runnable() {
													public void run() {
														if (m_moveFileprogDailog != null) {
															m_moveFileprogDailog
																	.dismiss();
															m_moveFileprogDailog = null;
														}
														doShowFileExistDlg(
																m_strMsg,
																data);
													}
												});

									} else {
										move(data);
										if (m_moveFileprogDailog != null) {
											m_moveFileprogDailog.dismiss();
											m_moveFileprogDailog = null;
										}

										progressHandlerForSaf
												.post(new Runnable() {

													@Override
													public void run() {
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
															// From API R on, a failed local delete after moving
															// a type 3 file shows the failure dialog in place of
															// the refresh.
															if (m_nFileType == 3
																	&& FileManager.m_bLocalFileDelFail == true) {
																PreviewActivity.this
																		.doShowMoveFailDialog();
															} else {
																onRestartUpdateUI();
																onResumeUpdateUI();
															}
														} else {
															onRestartUpdateUI();
															onResumeUpdateUI();
														}
													}
												});

									}
								}
							}
						}
					}
				}).start();
			}

		}
	}

	final Handler progressHandlerForSaf;
	private Handler progressHandler;
	ProgressDialog m_moveFileprogDailog;
	DocumentFile df;
	private boolean drawOver;
	private Intent safReturnIntent;

	public void checkDisk(BaseFileInfo fileInfo) {
		// Stays 0 if StatFs throws, so then any file with a positive size gets the disk-full
		// message.
		long nFreeSpace = 0;
		try {
			File path = Environment
					.getExternalStoragePublicDirectory("");
			StatFs stat = new StatFs(path.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getAvailableBlocks();
			// Free bytes equal available blocks times block size. For example, 1000 blocks of 4096
			// bytes give 4,096,000 bytes.
			nFreeSpace = blockCount * blockSize;
		} catch (IllegalArgumentException e) {
			Log.e("debug", "Failed to get the free space on the SD card.", e);
			e.printStackTrace();
		}
		// 文件大小
		long totalMemorySize = fileInfo.getSize();

		// This only shows a message. The caller gets no result and goes on.
		if (nFreeSpace < totalMemorySize) {
			progressHandlerForSaf.post(new Runnable() {
				public void run() {
					MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.move_file_disk_full), 5000);

				}
			});
		}

	}

    @Override
    public void onBackPressed() 
    {
         // Presses are ignored while back is disabled or after a download has succeeded.
         if(!isBackAvailable) {
        	 MyLog.addLog("PreviewActivity","isBackAvailable == false!", false);
			Log.d("PreviewActivity","isBackAvailable == false!");
        	 return;
         }
     	if (CloudAPIManager.bDownloadSuccess){
			MyLog.addLog("PreviewActivity", "onBackPressed() bDownloadSuccess == true!", false);
     		return;
     	}
 		// Disabled first so that repeated presses are dropped while the steps below run.
 		setBackAvailable(false);
    	// In view 1 the download is cancelled on a worker thread with rotation locked, and the
    	// activity is not finished here.
    	if (m_nCurrentViewID == 1)
		{
			forbitScreenRotate();
			m_cancelProgDailog = ProgressDialog.show(this, "", getResources()
					.getString(R.string.canceling), true);
			m_bCancelProDialogShow = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						m_cloudApiManager.cancelDownlad(m_fileInfo);
						
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog("PreviewActivity","An error occurred during the execution of the thread ： " + e, false);
					}
				}
			}).start();

		} else if (m_isEditView && m_bEdited) {

			// Back is enabled again so the user can still leave while the confirmation dialog is
			// open.
			m_bOnBackEdit = true;
			setBackAvailable(true);
			doShowBackDlg();
		} else {
			// The image is dropped from the switcher before previews are cleared for file types 2
			// and 3.
			if (m_nFileType == 3
					|| m_nFileType == 2) {
				if (m_switcher != null) {
					m_switcher.setImageDrawable(null);
				}
			}
			m_bFinish=true;
			clearPreviews(true);
			
			// When m_isRefresh is set, the file is deleted on leaving. A failure only shows a
			// toast.
			if (m_isRefresh) {
				if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfo))
				{
					MyToast.showMyToast(this,
							getResources().getString(R.string.info_msg_delete_file_failed), 5000);
				}
			}
			
			if (m_jpglist != null) {
				m_jpglist.clear();
				m_jpglist = null;
			}
			
			super.onBackPressed();
		}
	}
    
	private void clearPreviews(boolean bDeletePreviews) {
		try {
			// The flip monitor is stopped first: the flag is cleared, waiters are notified, then
			// the thread is joined.
			m_bMonitor = false;

			try {
				synchronized (m_bDoFlip) {
					m_bDoFlip.notifyAll();
				}
				if (m_threadFlipMonitor != null) {
					m_threadFlipMonitor.join();
				}
			} catch (Throwable th) {
				Log.e("PreviewActivity", "Failed to stop flip-monitor thread", th);
				th.printStackTrace();
			}

			m_bPreviewMaking = false;
			m_mainPageView.setProcessFlag(false);
			if (m_threadPreviewMaking != null) {
				// Stop flags are raised before waiting. They are cleared only after the thread has
				// died, so the thread cannot miss the stop request. If waiting throws, the flags
				// stay set.
				PdfFileInfo.stopParsing();
				PdfFileInfo.stopLoading();
				try {
					while (m_threadPreviewMaking.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPreviewMaking = null;
					PdfFileInfo.clearStopParsingFlag();
					PdfFileInfo.clearStopLoadingFlag();
				} catch (Throwable th) {
					Log.e("PreviewActivity", "Failed to stop preview-making thread");
					MyLog.e("PreviewActivity",
							"Failed to stop preview-making thread", th);
					th.printStackTrace();
				}
			}

			if (m_threadPrepareBackImgs != null) {
				// File type 1 stops the image preparer; every other type stops PDF parsing.
				if (m_nFileType == 1)
					imgUtils.stopPreparing();
				else
					PDDocument.stopParsing();

				try {
					while (m_threadPrepareBackImgs.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPrepareBackImgs = null;
				} catch (Throwable th) {
					Log.e("PreviewActivity", "Failed to stop backimage-making thread");
					MyLog.e("PreviewActivity",
							"Failed to stop backimage-making thread", th);
					th.printStackTrace();
				}
			}

			if (m_bmpRotateTemp != null) {
				m_bmpRotateTemp.recycle();
				m_bmpRotateTemp = null;
			}

			if (bDeletePreviews) {
				if (m_previewList != null) {
					for (int i = 0; i < m_previewList.size(); i++) {
						// The first preview is kept unless m_bDelFirstPreview is set
						if (i == 0 && !m_bDelFirstPreview)
							continue;
						String path = m_previewList.get(i);
						if (path != null) {
							File file = new File(path);
							file.delete();
						}
					}
					

				}
			}
			if (m_nFileType == 1
					|| m_nFileType == 3) {
				imgUtils.clearBackStripeFiles();
			}
			String strTempFolder = PreferenceManager.getSaveFolderPath() + tempPath;
			File fileTempFolder = new File(strTempFolder);
			// Only the direct children of the temp folder are deleted, and listFiles may return
			// null.
			if (fileTempFolder.exists() && fileTempFolder.isDirectory()) {
				File[] files = fileTempFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}

		} catch (Throwable th) {
			Log.e("PreviewActivity", "Failed to delete preview file");
			MyLog.e("PreviewActivity", "Failed to delete preview file", th);
			th.printStackTrace();
		} finally {
			try {
				// Runs even when the cleanup above failed, so an open PDF is always closed here.
				if (bFileOpen) {
					PdfFileInfo.closeFile();
					MyLog.addLog("Preview", "clearPreviews bFileOpen = false;",
							false);
					bFileOpen = false;
				}
			} catch (Exception ex) {
				Log.e("PreviewActivity", "Failed to close file");
				MyLog.e("PreviewActivity", "Failed to close file", ex);
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
    
		MyLog.addLog("PreviewActivity","onDestroy"+m_isEditView, false);
		Log.d("PreviewActivity","onDestroy");
		// On a configuration change, previews, the current bitmap and the edit list are kept for
		// the new instance; only the rotate temp bitmap is released.
		if(!m_bConfigurationChange){
			if (MoveFileActivity.m_isMoved) {
				if (m_nFileType == 2) {
					clearPreviews(true);
				}
			}
			if (m_bmpCurrent != null && !m_bmpCurrent.isRecycled()) {
				MyLog.addLog("PreviewActivity",
						"onDestroy :the current activity is :" + this, false);
				MyLog.addLog("PreviewActivity",
						"onDestroy :the current bitmap is :" + m_bmpCurrent,
						false);
				m_bmpCurrent.recycle();
				m_bmpCurrent = null;
			}
			if (m_fileEditInfoManager != null) {
				m_fileEditInfoManager.clearList();
			}
		}else{
			if(m_bmpRotateTemp!=null){
				m_bmpRotateTemp.recycle();
				m_bmpRotateTemp = null;    
			}
		}

		if (m_bmpTempBitmap != null && !m_bmpTempBitmap.isRecycled()) {
			m_bmpTempBitmap.recycle();
			m_bmpTempBitmap = null;
		}

		if (m_isEditView) {
			// The static edit-view flag is kept across a configuration change and reset only on a
			// real destroy.
			if(!m_bConfigurationChange){
				m_isEditView=false;
			}
			MyLog.addLog("PreviewActivity",
					"onDestroy -- > this is edit view", false);
			if (m_rotateProgressDlg != null) {
				m_rotateProgressDlg.cancel();
				m_rotateProgressDlg = null;
			}

			if (m_cancelEditDlg != null) {
				m_cancelEditDlg.dismiss();
				m_cancelEditDlg = null;
			}

			if (m_backEditDlg != null) {
				m_backEditDlg.dismiss();
				m_backEditDlg = null;
			}

			if (m_fileModifiedDlg != null) {
				m_fileModifiedDlg.dismiss();
				m_fileModifiedDlg = null;
			}
			if (m_saveErrDlg != null) {
				m_saveErrDlg.dismiss();
				m_saveErrDlg = null;
			}
		} else {
			MyLog.addLog("PreviewActivity",
					"onDestroy -- > this is preview view not edit view", false);
		}

		m_bButtonPressed = false;
		if (m_progDailog != null) {
			m_progDailog.dismiss();
			m_progDailog = null;
		}
		if (m_cancelProgDailog != null) {
			m_cancelProgDailog.dismiss();
			m_cancelProgDailog = null;
		}
		m_bCancelProDialogShow = false;
		allowScreenRotate();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	protected boolean onMessageHandle(Message msg) {

        int id = msg.what;

		switch (id) {
		// Message 202 always keeps the screen on. Messages 201, 203 and 209 follow the auto-update
		// preference.
		case 202:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case 201:
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		case 203:
		case 209:
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		default:
			break;

		}
		// Always returns false, whatever the message id.
		return false;
	}
	final Runnable toastMsg;

    private void showTitleBarProgress (final boolean bShow, final boolean isFlip)
    {
        
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Built and sent on the UI thread. arg1 is 501 to show the progress and 503 to
                    // hide it.
                    Message msg = progressHandler.obtainMessage();
                    if(bShow)
                    {
                        msg.arg1 = 501;
                    }
                    else
                    {
                        // The zoom event fires only when hiding the progress outside a flip.
                        if(!isFlip)
                        	onZoomEvent();
                        msg.arg1 = 503;
                    }
                    msg.sendToTarget();
                }catch(Throwable th)
                {
                    th.printStackTrace();
                    MyLog.addLog("PreviewActivity","An error occurred during the execution of the thread ： " + th, false);
                }
            }
        });
    }
}
