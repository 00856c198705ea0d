package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.util.ArrayList;

/**
 * スキャン実行後表示を行うクラスです。<br>
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
ViewSwitcher.ViewFactory {

	private Handler handler = new Handler();

	public static boolean m_bIsFileUpload = false;

	private String m_strFolderPath = null;

	public static boolean m_isRefresh = false;
	public static BaseFileInfo m_fileInfo = null;
	public static BaseFileInfo m_fileInfoSel = null;
	private static int m_nFileType;
	private boolean m_bFinish = false;

	private AlertDialog m_fileModifiedDlg = null;
	private String m_strToastMessage = null;
	public static boolean m_isEditView = false;
	public  String DlgshowingMsg = null;

	private static String m_strSrcFile;

	private BaseFileInfo m_conflictFileInfo;
	private BaseFileInfo m_fileInfoToChange;
	private ArrayList<BaseFileInfo> m_conflictFileList;
	private FileManager m_fileManager;
	private AlertDialog m_replaceDlg;
	private CloudAPIManager m_cloudApiManager;

	private Handler progressHandler;

	final Runnable toastMsg;

	private boolean clickFlag; 

	private synchronized void setClickFlag(boolean flag) {
		Log.i("PreviewActivity", "setClickFlag false");
		this.clickFlag = flag;
	}

	// re-enables clicking one second after a dialog button was pressed
	private class TimeThread extends Thread { 
        public void run() { 
            try { 
                sleep(1000); 
                setClickFlag(true); 
                Log.i("PreviewActivity", "setClickFlag true!");
        		MyLog.addLog("PreviewActivity","setClickFlag true!", false);
            } catch (Exception e) { 
                e.printStackTrace(); 
            } 
        } 
    } 

	/**
	 * A null message shows nothing; the message is kept in DlgshowingMsg.
	 */
	private void doShowFileModifedDlg(String showingMsg) {
		if(showingMsg == null){
			return;
		}

		DlgshowingMsg = showingMsg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(showingMsg);
		builder.setPositiveButton(getString(R.string.scan_stop_delete_button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		m_fileModifiedDlg = builder.create();
		// The dialog cannot be dismissed; only the button closes it, by going back.
		m_fileModifiedDlg.setCancelable(false);
		m_fileModifiedDlg.setCanceledOnTouchOutside(false);
		m_fileModifiedDlg.show();
	}

	private void doShowReplaceDlg() {

		String fileName = m_conflictFileInfo.getName();
		if(m_nFileType == 3){
			// Folder-type items (type 3) show their name without the extension, e.g. "doc.pdf"
			// becomes "doc".
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}

		View temView = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
		TextView infoText = (TextView) temView.findViewById(R.id.infotext);
		String msg= String.format(
				getResources().getString(R.string.upload_lacal_file_msg), fileName);
		infoText.setText(msg);
		// Tapping the header text does nothing; only the list items act.
		infoText.setOnClickListener(null);

		DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch(which){
				case 1:
					// rename the file to be change when click rename button
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run() {
							try{
								String newName = makeFileName();
								if (newName == null || newName.equals("")) {
									// m_strToastMessage is always set before toastMsg is posted.
									m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
									progressHandler.post(toastMsg);
									return;
								}
								if (m_bIsFileUpload) {
									// update the local file rename
									String ext = newName.substring(newName.lastIndexOf('.'));
									newName = newName.substring(0, newName.lastIndexOf('.'));
									// rename the local file to the new name
									if (m_fileManager.renameFile(PreviewActivity.this,
											m_conflictFileInfo, newName)) {
										m_strSrcFile = m_conflictFileInfo.getFolderPath() + File.separator + newName + ext;
										if (m_nFileType != 3) {
											// Views may only be touched on the main thread, so the
											// title update is posted from this worker thread.
											Runnable task = new Runnable() {
												public void run() {
													setFileNameTitle();
												}
											};
											handler.post(task);
										}
										m_fileInfoToChange.setStrOriName(m_fileInfoToChange.getName());
										m_fileInfoToChange.setStrName(newName + ext);
										// check whether the new name already exists in the cloud
										if (CloudAPIManager.isNewNameExistInCloud(m_fileInfoToChange, newName + ext)) {
											m_strToastMessage = getString(R.string.err_msg_rename_file_exist_upload);
											progressHandler.post(toastMsg);
										}
										else {
											// mark the renamed file for upload
											m_conflictFileInfo.setStrOriName(m_conflictFileInfo.getName());
											m_conflictFileInfo.setStrName(newName + ext);
											m_conflictFileInfo.setFileLocalType(0);
											if (m_nFileType == 3) {
												for (BaseFileInfo sub : m_conflictFileInfo.m_SubFileList) {
													sub.setFileLocalType(0);
												}
												//update the image after rename file
												makeJPGList(false);
											}
											// Persist the local type set above, then queue the
											// renamed file for upload.
											FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
											CloudAPIManager.getInstance(PreviewActivity.this).addFileInfo(m_conflictFileInfo,
													1, 1);
										}
										// The name was swapped to newName + ext only for the cloud
										// existence check above; the original kept in StrOriName
										// is put back whether or not the upload was queued.
										m_fileInfoToChange.setStrName(m_fileInfoToChange.getStrOriName());
									}
									else {
										//rename failed
										m_conflictFileInfo.setStrName(m_fileInfoToChange.getName());
										m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
										progressHandler.post(toastMsg);
									}
								}
								else {
									if(CloudAPIManager.isNewNameExistInCloud(m_conflictFileInfo, newName))
									{
										m_strToastMessage = getString(R.string.err_msg_rename_file_exist_download);
										progressHandler.post(toastMsg);
									}
									else {
										m_conflictFileInfo.setStrOriName(m_conflictFileInfo.getName());
										m_conflictFileInfo.setStrName(newName);
										int updateCache = m_cloudApiManager.renameCloudFile(m_conflictFileInfo, false);

										// 1 means the cloud rename succeeded; the sync status
										// saved before the rename is restored and the saved value
										// is reset to 0.
										if (updateCache == 1) {
											m_conflictFileInfo.setSyncStatus(m_conflictFileInfo.getPreSyncStatus());
											m_conflictFileInfo.setPreSyncStatus(0);
									        if (m_nFileType == 3) {
												// Keep the parent path up to and including the last
												// '/' and append the new name, e.g. "/a/b/old"
												// becomes "/a/b/new".
												m_strFolderPath = m_strFolderPath.substring(0, m_strFolderPath.lastIndexOf('/') + 1) + newName;
												m_fileInfo.setFolderPath(m_strFolderPath);
												m_conflictFileInfo.setFolderPath(m_strFolderPath);
												m_conflictFileInfo.setStrFullPathName(m_strFolderPath);
												try{
													// The shared static lists are refilled for the
													// renamed folder, sorted and then used as its sub
													// files, so the DB and the JPG list are rebuilt from
													// the new cloud content.
													m_cloudApiManager.getCloudFileInfo(FileManager.mCloudFileList,FileManager.mCloudFolderFileList,m_conflictFileInfo);
													m_fileManager.sortSubfileList(FileManager.mCloudFileList);
													m_conflictFileInfo.m_SubFileList = FileManager.mCloudFileList;

													m_fileManager.restoreCloudFileInfoToDB(FileManager.mCloudFileList, m_conflictFileInfo);
													makeJPGList(true);
													// Without the local folder nothing can be shown, so
													// report the error and return to the main screen.
													if (!m_fileManager.createFolder(m_strFolderPath)) {
														m_strToastMessage = getString(R.string.error_during_download);
														progressHandler.post(toastMsg);
														backToMain();
														return;
													}
													m_fileManager.addFolderInfoToDB(m_fileInfoSel,true);
													Runnable task = new Runnable() {
														public void run() {
															loadJPG();
														}
													};
													handler.post(task);
												}
												catch(CloudException e){
													backToMain();
													return;
												}
										        }
									        else {
													m_fileInfo = m_conflictFileInfo;
													m_strSrcFile = m_conflictFileInfo.getFolderPath() + File.separator + m_conflictFileInfo.getName();
													Runnable task = new Runnable() {
														public void run() {
															loadJPG();
														}
													};
													handler.post(task);
									            }
										}
										else {
											//rename failed
											m_conflictFileInfo.setSyncStatus(m_fileInfoToChange.getPreSyncStatus());
											// Undo the in-memory rename only when a previous name
											// was recorded, then clear it.
											if(m_conflictFileInfo != null && !m_conflictFileInfo.getStrOriName().equals("")){
												m_conflictFileInfo.setStrName(m_conflictFileInfo.getStrOriName());
												m_conflictFileInfo.setStrOriName("");
											}
											m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
											progressHandler.post(toastMsg);
										}
									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					});
					t.start();
					break;
				case 2:
					if (m_bIsFileUpload) {
						Thread t2 = new Thread(new Runnable()
						{
							@Override
							public void run() {
								try {
									if (m_cloudApiManager.deleteCloudFile(m_fileInfoToChange)) {
										m_conflictFileInfo.setFileLocalType(0);
										if (m_nFileType == 3) {
											for (BaseFileInfo sub : m_conflictFileInfo.m_SubFileList) {
												sub.setFileLocalType(0);
											}
										}
										FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
										CloudAPIManager.getInstance(PreviewActivity.this).
										addFileInfo(m_conflictFileInfo, 1, 1);
										// The conflict is removed from the list only after the
										// cloud copy is deleted; on failure it stays so it can be
										// resolved again.
										m_conflictFileList.remove(m_fileInfoToChange);
									}
									else {
										//delete failed
										m_strToastMessage = getString(R.string.edit_delete_file_fail);
										progressHandler.post(toastMsg);
									}
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e, false);
								}
							}
						});
						t2.start();
					}
					else {
						// Local branch: runs on the dialog's thread, so loadJPG is called directly
						// instead of posted.
						m_conflictFileList.remove(m_fileInfoToChange);
						if (m_nFileType == 3) {
							 // user cancel change on local
							m_fileManager.deleteFile(PreviewActivity.this, m_fileInfoToChange);
							if(!m_fileManager.createFolder(m_strFolderPath))
							{
								m_strToastMessage = getString(R.string.error_during_download);
								progressHandler.post(toastMsg);
								backToMain();
								return;
							}
							m_fileManager.addFolderInfoToDB(m_fileInfoSel,true);
						}
						loadJPG();
					}
					break;
				default:
					//click cancel button
					if(dialog != null){
						dialog.cancel();
					}
					 break;
				}
			}
		};
		AlertDialog.Builder direcBuilder = new AlertDialog.Builder(this);
		direcBuilder.setTitle(R.string.msg_datamerge_title);
		direcBuilder.setItems(R.array.preview_upload_lacal_file, lis);
		m_replaceDlg = direcBuilder.create();
		ListView lv = m_replaceDlg.getListView();
		lv.addHeaderView(temView);
		m_replaceDlg.setCanceledOnTouchOutside(false);
		m_replaceDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//If click the cancel button, go to the main homepage
				if (!m_bIsFileUpload) {
					backToMain();
				}
			}
		});
		m_replaceDlg.show();
	}

	/**
	 * Returns true when the file no longer exists or has changed, false when it is unchanged. For
	 * folder items (type 3) the item checked depends on isLocal and on whether cloud sync is
	 * turned off.
	 */
	private boolean checkFileModified(boolean isLocal) {

		BaseFileInfo file = null;
		if( m_nFileType == 3)
		{
	        if(isLocal)
	          file = m_fileInfo;
	        else if(!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
		        file = m_fileInfoSel;
	        else
	        	file = m_fileManager.getItemForFilePath(m_strFolderPath);
		}
		else
			file = m_fileInfo;
		BaseFileInfo.enmCheckFileResult check_result = m_fileManager.checkFileAndModifiy(
                                getApplicationContext(),
                                file,
								true);

		if (check_result == BaseFileInfo.enmCheckFileResult.NOEXIST) {
			if(!m_isEditView){
				MyToast.showMyToastOrDialog(this,getResources().getString(R.string.err_msg_file_not_exist),5000);
			}
			else{
				doShowFileModifedDlg(getResources().getString(R.string.err_msg_file_not_exist));
			}
			// The checked item becomes the current item and a refresh is requested.
			m_fileInfo = file;
			m_isRefresh = true;
			return true;
		} else if (check_result != BaseFileInfo.enmCheckFileResult.NOMODIFIED) {

			if(!m_isEditView){
				// Outside the edit view the previews are cleared and the activity finishes before
				// the toast is shown.
				clearPreviews(true);
				finish();
				MyToast.showMyToast(this, getResources().getString(R.string.err_msg_file_modified), 5000);
			}
			else{
				doShowFileModifedDlg(getResources().getString(R.string.err_msg_file_modified));
			}
			m_bFinish = true;
			// notifyAll needs the monitor of FileManager.m_list; it wakes threads waiting on that
			// list after m_bFinish is set.
			synchronized (FileManager.m_list) {
				FileManager.m_list.notifyAll();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		if (v.getId() == R.id.backImageButton) {
			onPreShow();

		} else if (v.getId() == R.id.nextImageButton) {
			onNextShow();

		} else if (v.getId() == R.id.renameImageButton) {
			// Rename and send share one guard: the flag is cleared before the dialog opens and
			// TimeThread sets it again 1000 ms later, so repeated taps within one second are
			// ignored.
			if (!clickFlag) {
				MyLog.addLog("PreviewActivity","Does not allow the continuous click!", false);
				Log.d("PreviewActivity", "Does not allow the continuous click");
				return;
			}
			setClickFlag(false);
			doShowEditListDlg();
			try {
				Thread time = new TimeThread(); 
                time.start();
            } catch (Throwable e) {
            	// If the timer thread cannot start, re-enable clicks here so the buttons never
            	// stay blocked.
            	setClickFlag(true);
                e.printStackTrace();
            }
		} else if (v.getId() == R.id.sendImageButton) {
			if (!clickFlag) {
				MyLog.addLog("PreviewActivity","Does not allow the continuous click!", false);
				Log.d("PreviewActivity", "Does not allow the continuous click");
				return;
			}
			setClickFlag(false);
			doShowSendImageDlg();
			try {
				Thread time = new TimeThread(); 
                time.start();
            } catch (Throwable e) {
            	setClickFlag(true);
                e.printStackTrace();
            }
		} else {
			v.getId();
		}
	}

	@Override
	public View makeView() {
		ImageView imgView = new ImageView(this);
		imgView.setBackgroundColor(0xFF0000);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return imgView;
	}

	@Override
	public void onMovePre() {
		onPreShow();
	}

	@Override
	public void onMoveNext() {
		onNextShow();
	}

}
