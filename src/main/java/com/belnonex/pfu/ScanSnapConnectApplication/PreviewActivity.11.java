package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import java.util.ArrayList;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;

/**
 * Previews a scanned file and runs the password and rename dialogs. Most state is static and
 * shared between dialog callbacks and worker threads.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory{
	public static BaseFileInfo m_fileInfo;
	public static BaseFileInfo m_fileInfoSel;
	public static ArrayList<String> m_jpglist;
	private static int m_nFileType;
	public static int m_nPageNo;
	public static EditText m_renameText;
	private static String m_strSrcFile;
	private static Thread m_optThread = null;
	private static boolean m_bPasswordOpen = false;
	private FileManager m_fileManager;
	ArrayList<String> m_previewList;
	private ProgressDialog m_progDailog;
	private ProgressDialog progDailog;
	private boolean m_bproDialogShow = false;
	private Thread renameThread = null;
	private Handler handler = new Handler();
	private String m_strMessage;
	private String progressMsg;
	private Object m_passwordWaitObj;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		// Each dialog creation starts with no pending message.
		m_strMessage = null;
		final Handler updateUIHandler = new Handler();

	    final Runnable updateUIRunnable = new Runnable()
	    {
	        public void run()
	        {
	        	try{
					// The message is cleared after it is shown so a repeated post does not show it
					// twice.
					if (m_strMessage != null) {
					    MyToast.showMyToastOrDialog (PreviewActivity.this, m_strMessage, 5000);
					    m_strMessage = null;
					} }catch (Throwable t) {
			            t.printStackTrace();
			            MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t, false);
				    }
	        }
	    };
		switch (id) {
			case 2:
				dlg = createRequireAlertDialog();
				break;
			case 10:{
				LayoutInflater factory = LayoutInflater.from(this);
				final View PasswordEntryView = factory
						.inflate(R.layout.file_password, null);
				dlg = getFilePassword(this, PasswordEntryView,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int belowthreshold) {
								final String Password = ((EditText) PasswordEntryView
										.findViewById(R.id.EditText01)).getText().toString();
								// An empty password opens nothing and shows the dialog again.
								if (Password != null && !Password.equals("")) {
									progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
							        progDailog = ProgressDialog.show(PreviewActivity.this, "", progressMsg, true);
							        m_optThread = new Thread() {
										public void run() {
									        try {
									            m_strMessage = null;
									            openFileAndCreateThumb(m_fileInfo.getFullPathName(), Password);
								            } catch (InvalidPasswordException e) {
								            	MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
							                	closeFile();
							                	doShowPasswordDlg();
									        } catch (CryptographyException e) {
										        MyLog.e("PreviewActivity", "Failed to closeFile.", e);
	                                        	closeFile();
	            							    doShowPasswordDlg();
							                } catch (Throwable e) {
							                	MyLog.e("PreviewActivity", "Failed to closeFile.", e);
						                        closeFile();
						                    	m_strMessage = getResources().getString(R.string.err_msg_open_file);
									            updateUIHandler.post(updateUIRunnable);
							                } finally {
										        if (progDailog != null) {
										            progDailog.dismiss();
										            progDailog = null;
										        }
										        // This runs whatever the outcome, so anything
										        // waiting on m_passwordWaitObj is always woken and
										        // m_bPasswordOpen is set.
										        synchronized(m_passwordWaitObj){
										        	m_passwordWaitObj.notify();
										        	m_bPasswordOpen = true;
										        }
									        }
									    }
									};
									m_optThread.start();
								} else {
									doShowPasswordDlg();
								}
							}
						}, null);
				break;
			}
			case 1:
				LayoutInflater factory = LayoutInflater.from(this);
				 final View textEntryView = factory.inflate(R.layout.file_rename, null);
				 dlg = FileHandler.getRenameDlg(this, textEntryView,
						 new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int belowthreshold) {
								 if (m_renameText != null) {
									 	InputMethodManager imm = (InputMethodManager)m_renameText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									 	imm.hideSoftInputFromWindow(m_renameText.getApplicationWindowToken(), 0);
								 }
								 
								 /** When cloud sync is enabled and the network is unavailable, tell the user the cloud file can't be renamed */
								 if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") && (PreviewActivity.m_fileInfo.getFileLocalType() !=1) && (PreviewActivity.m_fileInfo.getSyncAction() != 1) ) {
									 if (!CloudAPIManager.isNetworkAvailable(PreviewActivity.this)) {
										 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
										    MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file), 5000);
										    return;
										 }else {
											 MyAlertDialogFragment dialog1 = MyAlertDialogFragment.getInstance(getResources().getString(R.string.msg_sync_failed_rename_cloud_file), getResources().getString(R.string.input_button_ok));
											 dialog1.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
												 @Override
												 public void onOkClicked() {

												 }
											 });
											 dialog1.show(getFragmentManager(), "alert_dialog");
										 }
									 }
								 }
								 // Renaming needs storage that is present and mounted. Otherwise
								 // the no-save-directory dialog is shown, through the service
								 // binder when one is bound.
								 if (ConnectionManager.m_bSDCardExists && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									 final String strNewFileName = ((EditText)textEntryView.findViewById(R.id.EditText01)).getText().toString().trim();
									 // 0 means the name is acceptable. Codes 1, 2 and 3 or 4 map
									 // to the messages below; the limit passed is 80.
									 int nErrorId = FileHandler.checkNewFileName(strNewFileName, 80);
									 if (nErrorId == 0) {
										 // The bare file name is taken from the source path:
										 // "/sdcard/dir/scan.jpg" gives "scan".
										 String strSrsName = m_strSrcFile.substring(m_strSrcFile.lastIndexOf('/') + 1, m_strSrcFile.lastIndexOf('.'));
										 // Names equal apart from letter case are treated as
										 // unchanged, so a case-only rename does nothing.
										 if(strSrsName.compareToIgnoreCase(strNewFileName)==0){
											 return;
										 }
										 // The old directory and extension are kept:
										 // "/sdcard/dir/scan.jpg" with new name "doc" gives
										 // "/sdcard/dir/doc.jpg".
										 final String strDstFile = m_strSrcFile.substring(0, m_strSrcFile.lastIndexOf('/') + 1)
												 + strNewFileName
												 + "."
												 + m_strSrcFile.substring(m_strSrcFile.lastIndexOf('.') + 1);
										 // An existing destination file is reported, and nothing
										 // is renamed.
										 if (!FileHandler.checkNewFileExist(strDstFile)) {
											 if (!CloudPreferenceInfo.getInstance().getCloudType()
													 .equals("Do not sync")) {
												 if (!CloudAPIManager.isNetworkAvailable(PreviewActivity.this)) {
													 MyLog.addLog("PreviewActivity", "preview rename file network unavailable return", false);
													 return;
												 }
												 if (!checkFileSyncStatus()) {
													 return;
												 }
												 // Status 7 is one that checkFileSyncStatus rejects,
												 // so a second rename or edit is refused until
												 // recoveryFileSyncStatus restores the saved status
												 // after the rename thread.
												 setFileSyncStatus(7);
											 }
											 String msgRenaming = getResources().getString(R.string.msg_file_renaming);
											 // Rotation is locked while the rename thread runs and
											 // unlocked at the end of that thread.
											 forbitScreenRotate();
											 m_progDailog = ProgressDialog.show(PreviewActivity.this, "", msgRenaming, true);

											 renameThread = new Thread(new Runnable() {
												 public void run() {
													 try {
														 m_bproDialogShow = true;
														 String oriName = m_fileInfo.getName();
														 final boolean isMultiFile = m_nFileType == 3;
														 int renameCloudResult = 1;
														 if (!CloudPreferenceInfo.getInstance().getCloudType()
																 .equals("Do not sync")
																&& (m_fileInfo.getFileLocalType() == 0)) {
															 /*Check cloud, have the same name file or not*/
															 int syncAction;
															 // For file type 3 the sync action is taken from the
															 // selected container, m_fileInfoSel; otherwise it
															 // comes from the file itself.
															 if (m_nFileType == 3)
																 syncAction = m_fileInfoSel.getSyncAction();
															 else
																 syncAction = PreviewActivity.m_fileInfo.getSyncAction();
															 String nameFile;
															 // The cloud name's extension depends only on the
															 // file type: type 2 gets ".pdf" and every other type
															 // gets ".jpg".
															 if (m_nFileType == 2)
																 nameFile = strNewFileName + ".pdf";
															 else
																 nameFile = strNewFileName + ".jpg";

															 if (syncAction != 1) {
																 if (m_nFileType == 3){
																	 for (BaseFileInfo monFileInfoSel : m_fileInfoSel.m_SubFileList ){
																		 if (monFileInfoSel.getName().equals(m_fileInfo.getName())){
																			 monFileInfoSel.setFolderGuid(m_fileInfoSel.getRemotePath());
																			 monFileInfoSel.setStrName(nameFile);
																			 monFileInfoSel.setStrOriName((oriName));
																			 // On a name clash in the cloud, the old name is put
																			 // back and the saved original is cleared. The result
																			 // is set to 2 so the local rename below is skipped.
																			 if (CloudAPIManager.isNewNameExistInCloud(monFileInfoSel, nameFile)) {
																				 monFileInfoSel.setStrName(monFileInfoSel.getStrOriName());
																				 monFileInfoSel.setStrOriName("");
																				 handler.post(new Runnable() {
																					 @Override
																					 public void run() {
																						 MyToast.showMyToastOrDialog(PreviewActivity.this,
																								 getResources().getString(R.string.err_msg_rename_file_exist), 5000);
																					 }
																				 });
																				 renameCloudResult = 2;
																			 } else {
																				 CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
																				 renameCloudResult = cloudAPIManager.renameCloudFile(monFileInfoSel, isMultiFile);
																				 // A failed cloud rename (2) puts the original name
																				 // back, so the file info keeps matching the
																				 // unchanged local file.
																				 if (renameCloudResult == 2 && (monFileInfoSel.getStrOriName() != null) && !monFileInfoSel.getStrOriName().equals("")) {
																					 monFileInfoSel.setStrName(monFileInfoSel.getStrOriName());
																					 monFileInfoSel.setStrOriName("");
																				 }
																			 }
																			 // Only the first sub-file whose name matches is
																			 // renamed in the cloud.
																			 break;
																		 }
																	 }
																 }else{
																	 m_fileInfo.setStrName(nameFile);
																	 m_fileInfo.setStrOriName(oriName);
																	 if (CloudAPIManager.isNewNameExistInCloud(m_fileInfo, nameFile)) {
																		 m_fileInfo.setStrName(m_fileInfo.getStrOriName());
																		 m_fileInfo.setStrOriName("");
																		 handler.post(new Runnable() {
																			 @Override
																			 public void run() {
																				 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_exist), 5000);
																			 }
																		 });
																		 renameCloudResult = 2;
																	 } else {
																		 CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
																		 renameCloudResult = cloudAPIManager.renameCloudFile(m_fileInfo, isMultiFile);
																		 if (renameCloudResult == 2 && (m_fileInfo.getStrOriName() != null) && !m_fileInfo.getStrOriName().equals("")) {
																			 m_fileInfo.setStrName(m_fileInfo.getStrOriName());
																			 m_fileInfo.setStrOriName("");
																		 }
																	 }
																 }
															 }
														 }

														 // The local file is renamed only when the cloud step
														 // did not return 2. The starting value 1 lets
														 // local-only files and unsynced setups go straight
														 // to the local rename.
														 if (renameCloudResult != 2) {
															 if (FileManager.renameFile(PreviewActivity.this.getApplicationContext(), m_fileInfo, strNewFileName)) {
																 // The source path changes only after a successful
																 // local rename, so the next rename derives its names
																 // from the new path.
																 m_strSrcFile = strDstFile;
																 if (m_nFileType == 3) {
																	 if (CloudPreferenceInfo.getInstance().getCloudType()
																			 .equals("Do not sync") || ((m_fileInfo.getFileLocalType() == 1) || (m_fileInfo.getSyncAction() == 1))) {
																		 updateFileInfoToDB(false, false);
																	 } else{
																		 boolean isFixedName = false;
																		 String firstFileName = FileManager.getFirstFileName(m_fileInfoSel.getFullPathName(), true);
																		 // The name counts as fixed when the first file on
																		 // disk no longer matches the first entry of the
																		 // sub-file list.
																		 if (m_fileInfoSel.m_SubFileList != null && m_fileInfoSel.m_SubFileList.size()> 0 && firstFileName != null && !firstFileName.equals(m_fileInfoSel.m_SubFileList.get(0).getName())){
																			 isFixedName = true;
																		 }
																		 updateFileInfoToDB(isFixedName, false);
																	 }
																	 // m_nPageNo is 1-based, so page 1 updates index 0.
																	 m_jpglist.set(m_nPageNo-1, m_strSrcFile);
																	 if (!CloudPreferenceInfo.getInstance().getCloudType()
																			 .equals("Do not sync")) {
																		 for (BaseFileInfo monFileInfoSel : m_fileInfoSel.m_SubFileList) {
																			 if (monFileInfoSel.getName().equals(oriName)) {
																				 monFileInfoSel.setStrFullPathName(monFileInfoSel.getFullPathName().replace(m_fileInfo.getName(), oriName));
																				 monFileInfoSel.setStrName(m_fileInfo.getName());
																			 }
																		 }
																	 }
																 }else if(m_nFileType == 2){
																	 // For type 2 only the first preview entry is
																	 // refreshed, and only when the list has a non-null
																	 // first entry.
																	 if( m_previewList != null && m_previewList.size() > 0 && m_previewList.get(0) != null) {
																		 m_previewList.set(0, FileManager.getPreviewPathName(PreviewActivity.this, m_strSrcFile, 1, false));
																	 }
																 }
																 // UI changes from the rename thread go through
																 // handler so they run on the UI thread.
																 handler.post(new Runnable() {
																	 public void run() {
																		 setFileNameTitle();
																	 }
																 });
															 } else {
																 handler.post(new Runnable() {
																	 public void run() {
																		 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_fail), 5000);
																	 }
																 });
															 }
														 }

														 // This recovery matches the setFileSyncStatus(7)
														 // call, which happens only when syncing is enabled.
														 if (!CloudPreferenceInfo.getInstance().getCloudType()
																 .equals("Do not sync")) {
															 recoveryFileSyncStatus();
														 }
														 if (m_progDailog != null) {
															 m_progDailog.dismiss();
															 m_progDailog = null;
														 }
														 m_bproDialogShow = false;
														 allowScreenRotate();
													 }catch (Throwable t) {
														 t.printStackTrace();
														 MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t,false);
													 }
												 }
											 }, "preview rename thread ");
											 renameThread.start();
										 } else {
											 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_exist), 5000);
										 }
									 } else if (nErrorId == 1) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_null), 5000);
									 } else if (nErrorId == 2) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_too_long), 5000);
									 } else if (nErrorId == 3 || nErrorId == 4) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_illegal_letter), 5000);
									 }
									 return;
								 }
								 MyLog.d("PreviewActivity", "Rename click OK===>return");
								 if (m_serviceBinder != null) {
									 m_serviceBinder.doShowNoSaveDirectoryDlg();
								 } else {
									 doShowNoSaveDirectoryDlg();
								 }
							 }
						 }, null);
				 break;
		}

		return dlg;
	}

	/**
	 * Check whether the sync status of file is available.
	 * @return false (and show a message) if the file is being synced, otherwise true
	 */
	private boolean checkFileSyncStatus(){
		int currentSyncStatus;
		if (m_nFileType == 3){
			PreviewActivity.m_fileInfoSel.getName();
			currentSyncStatus = PreviewActivity.m_fileInfoSel.getSyncStatus();
		} else {
			PreviewActivity.m_fileInfo.getName();
			currentSyncStatus =PreviewActivity.m_fileInfo.getSyncStatus();
		}
		// Statuses 2 and 7 block the operation. For file type 3 the status of the selected
		// container is checked instead of the file's.
		if (currentSyncStatus == 2 || currentSyncStatus == 7 ) {
			String strErrMsg = getResources().getString(R.string.err_msg_opt_file_upload);
			MyToast.showMyToastOrDialog(curContext, strErrMsg, 5000);
			MyLog.addLog("PreviewActivity", "edit save but the file is doing sync return .", false);
			return false;
		}
		MyLog.addLog("PreviewActivity", "checkFilesyncstatus return ture .", false);
		return true;
	}

	/**
	 * Set the sync status of the file, keeping the previous one.
	 * @param newStatus the new sync status
	 */
	private void setFileSyncStatus (int newStatus){
		if (m_nFileType == 3) {
			// The previous status is saved before it is overwritten so that recoveryFileSyncStatus
			// can put it back. Two calls without a recovery in between lose the first saved
			// status.
			PreviewActivity.m_fileInfoSel.setPreSyncStatus(PreviewActivity.m_fileInfoSel.getSyncStatus());
			PreviewActivity.m_fileInfoSel.setSyncStatus(newStatus);
		} else {
			PreviewActivity.m_fileInfo.setPreSyncStatus(PreviewActivity.m_fileInfo.getSyncStatus());
			PreviewActivity.m_fileInfo.setSyncStatus(newStatus);
		}
	}

	/**
	 * Recover the sync status of the file.
	 */
	private void recoveryFileSyncStatus() {
		if (m_nFileType == 3){
			PreviewActivity.m_fileInfoSel.setSyncStatus(PreviewActivity.m_fileInfoSel.getPreSyncStatus());
		} else {
			PreviewActivity.m_fileInfo.setSyncStatus(PreviewActivity.m_fileInfo.getPreSyncStatus());
		}
	}
}
