package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;

public class MainActivity extends ServiceBindActivity {
    public static CloudAPIManager m_camManager = null;
    
    private FileManager m_fileManager;

    public static AlertDialog m_itemMenu;


    public EditText m_renameCloudFileET;
    public Dialog m_renameCloudFileDlg;
    public AlertDialog m_deleteCloudFileDlg;
    private BaseFileInfo m_fileInfoSel;
    private AlertDialog.Builder m_contextBuilder;

    public String m_strCloudFileNewName;
    
    private String progressMsg = null;
    private static ProgressDialog m_pDialog = null;
    
    private Handler m_noDirectoryHandler = new Handler();
    private final Handler updataDataChangeHandler;
   
    private void doShowCloudFileRenameDlg(boolean isShowError) {
        View customView = LayoutInflater.from(this).inflate(
                R.layout.file_rename, null);
        String strNameNew = "";
        // Non-type-4 names are edited without their extension, so "scan.pdf" shows as "scan". Type
        // 4 names are shown whole.
        if (m_fileInfoSel.getFileType() != 4) {
            strNameNew = m_fileInfoSel.getName().substring(0,
                    m_fileInfoSel.getName().lastIndexOf("."));
        } else {
            strNameNew = m_fileInfoSel.getName();
        }
        m_renameCloudFileET = (EditText) customView
                .findViewById(R.id.EditText01);
        // When the dialog is reopened after an error, the last typed name is restored instead of
        // the current one.
        if (isShowError == true && m_strCloudFileNewName != null) {
            m_renameCloudFileET.setText(m_strCloudFileNewName);
        } else {
            m_renameCloudFileET.setText(strNameNew);
        }

        m_renameCloudFileET
                .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    // Consumes only a real Enter key event, so Enter never adds a line. A null
                    // event from a soft keyboard action is passed on.
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        if (event == null) {
                            return false;
                        }
                        // consume the Enter key
                        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                        return true;
                    }
                });
        m_renameCloudFileET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
               // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
               // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s != null && s.length() > 0) {
                        int len = s.length();
                        for (int i = len; i > 0; i--) {
                            if (s.subSequence(i - 1, i).toString().equals("\n")) {
                                s.replace(i - 1, i, " ");
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("MainActivity", "Rename Text Exception!", e);
                    e.printStackTrace();
                }
            }
        });

        m_renameCloudFileET.selectAll();

        m_renameCloudFileDlg = FileHandler.getRenameDlg(MainActivity.this,
                                                customView,
                                                new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    {
                                                        // The name is trimmed first, so a change in
                                                        // surrounding spaces alone counts as no change and
                                                        // closes the dialog.
                                                        String strNewName = m_renameCloudFileET.getText().toString().trim();

                                                        if (m_fileInfoSel.getFileType() != 4) {
                                                            if (strNewName.equals(m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."))))
                                                            {
                                                                return;
                                                            }
                                                        } else {
                                                            if (strNewName.equals(m_fileInfoSel.getName())) {
                                                                return;
                                                            }

                                                            int iNewNameLen = strNewName.length();

                                                            // A type 4 name may not end in ".ssjpgs" in any
                                                            // letter case, so "Scan.SSJPGS" is rejected. The
                                                            // check needs more than 7 characters, so ".ssjpgs"
                                                            // alone is left to checkNewFileName.
                                                            if (iNewNameLen > 7) {
                                                                String subNewName = strNewName.substring(iNewNameLen - 7, iNewNameLen);
                                                                if (subNewName.toLowerCase().equals(".ssjpgs")) {
                                                                    MyToast.showMyToast(MainActivity.this,
                                                                            getResources().getString(R.string.err_msg_rename_folder_illegal_letter),
                                                                            5000);
                                                                    return;
                                                                }
                                                            }
                                                        }

                                                        // The limit is 80. 1 means empty, 2 means too long,
                                                        // 3 or 4 means an illegal letter, and 0 goes on. Any
                                                        // other result closes the dialog with no message.
                                                        int ret = FileHandler.checkNewFileName(strNewName, 80);
                                                        if (ret == 1) {
                                                            MyToast.showMyToast(MainActivity.this, getResources()
                                                                            .getString(R.string.err_msg_rename_file_null),
                                                                    5000);
                                                            return;
                                                        } else if (ret == 2) {
                                                            MyToast.showMyToast(MainActivity.this, getResources()
                                                                            .getString(R.string.err_msg_rename_file_too_long),
                                                                    5000);
                                                            return;
                                                        } else if (ret == 3 ||
                                                                ret == 4) {
                                                            // Show error
                                                            // toast
                                                            if (m_fileInfoSel.getFileType() == 4) {
                                                                MyToast.showMyToast(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_folder_illegal_letter),
                                                                        5000);
                                                            } else {
                                                                MyToast.showMyToast(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_file_illegal_letter),
                                                                        5000);
                                                            }
                                                            return;
                                                        } else if (ret == 0) {
                                                            // Builds the target path for the duplicate check:
                                                            // the data path at level 1, the folder's own path
                                                            // above level 1, then the type's extension, with
                                                            // none for type 4. For example, level 1, type 2,
                                                            // "memo" gives "<dataPath>/memo.pdf".
                                                            String strNewFullFileName = PreferenceInfo.getInstance().getDataPath() + File.separator;
                                                            strNewFullFileName += strNewName;

                                                            if (m_fileInfoSel.getFolderLevel() > 1) {
                                                                strNewFullFileName = m_fileInfoSel.getFolderPath() + File.separator + strNewName;
                                                            }

                                                            if (m_fileInfoSel.getFileType() == 1) {
                                                                strNewFullFileName = strNewFullFileName + ".jpg";
                                                            } else if (m_fileInfoSel.getFileType() == 2) {
                                                                strNewFullFileName = strNewFullFileName + ".pdf";
                                                            } else if (m_fileInfoSel.getFileType() == 3) {
                                                                strNewFullFileName = strNewFullFileName + ".ssjpgs";
                                                            }

                                                            if (FileHandler.checkNewFileExist(strNewFullFileName)) {
                                                                MyToast.showMyToastOrDialog(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_file_exist),
                                                                        5000);
                                                                return;
                                                            }

                                                            if (CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
                                                                // A file with sync status 2 is not renamed. Handler
                                                                // message 4 is sent instead.
                                                                if (m_fileInfoSel.getSyncStatus() == 2)
                                                                {
                                                                    handler.sendEmptyMessage(4);
                                                                    MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                                                                    return;
                                                                }

                                                                // OneDrive uses the thread-based rename below. Every
                                                                // other cloud type uses RenameTask.
                                                                if (CloudPreferenceInfo.getInstance().getCloudType().equals("OneDrive")) {
                                                                    renameONEDRIVECloudFile(m_fileInfoSel, strNewName);
                                                                } else {
                                                                    new RenameTask(m_fileInfoSel, strNewName).execute();
                                                                }
                                                            } else {
                                                                // Offline, the rename is refused outright and
                                                                // nothing changes locally.
                                                                String strErrMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                                                                MyToast.showMyToastOrDialog(curContext, strErrMsg, 5000);
                                                            }
                                                        }
                                                    }
                                                }
                                            }, null
        );

        if (m_renameCloudFileDlg != null) {
            m_renameCloudFileDlg.show();
        }

        //Pop up keyboard
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) m_renameCloudFileET.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(m_renameCloudFileET, 2);
            }
        }, 100);
    }
    
    /**
     * What is offered depends on type and network. A non-folder offline gets only an error. A
     * folder offline can be deleted only locally. A folder online gets the option set that covers
     * both copies.
     */
    private void doShowDeleteCloudFileDLg() {
        String strMsg;
        if (m_fileInfoSel.getFileType() != 4) {
            if (!CloudAPIManager.isNetworkAvailable(curContext)) {
                // Below Android 12 the error is a toast. From Android 12 on it is a dialog
                // fragment whose OK button only closes it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    String strErrMsg = getResources().getString(R.string.cloud_delete_fail_msg);
                    MyToast.showMyToast(curContext, strErrMsg, true,
                            5000);
                    // Returns so no delete dialog is built for an offline non-folder.
                    return;
                } else {
                    String strErrMsg = getResources().getString(R.string.cloud_delete_fail_msg);
                    MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(strErrMsg, getResources().getString(R.string.input_button_ok));
                    dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                        @Override
                        public void onOkClicked() {
                        }
                    });
                    dialog.show(getFragmentManager(), "alert_dialog");
                }
            } else {
                strMsg = getResources().getString(R.string.delete_file_message)
                        + getResources().getString(R.string.cloud_delete_msg);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_cloud_file, true);
            }
        } else {
            // when file type is folder
            if (!CloudAPIManager.isNetworkAvailable(curContext)) {
                strMsg = getResources().getString(R.string.delete_folder_message);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_local_file, false);
            } else {
                if (m_camManager.isSyncFile(m_fileInfoSel)) {
                    MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        String strErrMsg = getResources().getString(R.string.err_msg_opt_folder_upload);
                        MyToast.showMyToast(this, strErrMsg, 5000);
                        return;
                    } else {
                        String strErrMsg = getResources().getString(R.string.err_msg_opt_folder_upload);
                        MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(strErrMsg, getResources().getString(R.string.input_button_ok));
                        dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                            @Override
                            public void onOkClicked() {
                            }
                        });
                        dialog.show(getFragmentManager(), "alert_dialog");
                    }
                }
                strMsg = getResources()
                        .getString(R.string.delete_folder_message)
                        + getResources().getString(R.string.cloud_delete_msg);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_both_file, false);
            }
        }

        // Null when no delete dialog was built.
        if (m_deleteCloudFileDlg != null) {
            m_deleteCloudFileDlg.show();
        }
    }

    /**
     * Show item menu dialog
     */
    private void doShowOnlineFileMenuDlg() {
        // Index 0 of cloud_file_opt starts rename and index 1 starts delete. Other indexes do
        // nothing.
        String[] strItemName = getResources().getStringArray(R.array.cloud_file_opt);
        String itemTitle = m_fileInfoSel.getName();

        // Only type 3 titles lose their extension. A name without a dot is shown whole.
        if ((m_fileInfoSel.getFileType() == 3) && m_fileInfoSel.getName().lastIndexOf(".") != -1) {
            itemTitle = m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."));
        }
        m_contextBuilder.setTitle(itemTitle).setItems(strItemName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strErrMsg = null;
                switch (which) {
                case 0:
                    if (!CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
                        strErrMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            MyToast.showMyToast(MainActivity.this, strErrMsg,
                                    5000);
                            return;
                        } else {
                            String errMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                            MyAlertDialogFragment alertDialog = MyAlertDialogFragment.getInstance(errMsg, getResources().getString(R.string.input_button_ok));
                            alertDialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                            alertDialog.show(getFragmentManager(), "alert_dialog");
                        }
                    }
                    // Rename is dropped when checkSyncFile reports true for this file. Only a log
                    // line records it.
                    if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
                        MyLog.addLog(
                                "MainActivity",
                                "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
                                false);
                        return;
                    }
                    doShowCloudFileRenameDlg(false);
                    break;
                case 1:
                    doShowDeleteCloudFileDLg();
                    break;
                default:
                    break;
                }
            }
        });
        // The static m_itemMenu holds only the most recently built menu.
        m_itemMenu = m_contextBuilder.create();
        m_itemMenu.show();
    }
    
    private void renameONEDRIVECloudFile(final BaseFileInfo baseFile,
            final String newName) {
        MyLog.addLog("MainActivity", "renameONEDRIVECloudFile begin ", false);
        // Saves the current sync status so the result switch can restore it. Status 7 is held on
        // the file for the whole rename.
        baseFile.setPreSyncStatus(baseFile.getSyncStatus());
        baseFile.setSyncStatus(7);
        if (m_renameCloudFileET != null) {
            InputMethodManager inputManager = (InputMethodManager) m_renameCloudFileET
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(m_renameCloudFileET
                    .getApplicationWindowToken(), 0);
        }

        if (baseFile.getFileType() == 4) {
            progressMsg = this.getResources().getString(
                    R.string.msg_folder_renaming);
        } else {
            progressMsg = this.getResources().getString(
                    R.string.msg_file_renaming);
        }

        // Rotation is locked while the progress dialog is up and released by the worker after
        // dismissal.
        forbitScreenRotate();

        m_pDialog = ProgressDialog.show(this, "", progressMsg, true);

        // The cloud calls run off the UI thread. The list refresh reaches the UI through
        // updataDataChangeHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int nRet = -1;
                    String oldName = baseFile.getName();
                    String newCloudName = newName;
                    if (baseFile.getFileType() == 1) {
                        newCloudName = newName + ".jpg";
                    } else if (baseFile.getFileType() == 2) {
                        newCloudName = newName + ".pdf";
                    } else if (baseFile.getFileType() == 3) {
                        newCloudName = newName + ".ssjpgs";
                    }
                    // The file object takes the new name before any cloud call, and the old name
                    // is kept in StrOriName. Every branch that rejects the name puts the old name
                    // back and clears StrOriName.
                    baseFile.setStrName(newCloudName);
                    baseFile.setStrOriName(oldName);

                    int status = baseFile.getSyncAction();
                    boolean isSubFolderBit = false;
                    if (baseFile.getFolderLevel() > 1) {
                        isSubFolderBit = true;
                    }

                    // result 6: the new name already exists in the cloud
                    if (baseFile.getFileType() == 4) {
                        if (CloudAPIManager
                                .isNewNameExistInCloud(baseFile, newCloudName)) {
                            baseFile.setStrName(baseFile.getStrOriName());
                            baseFile.setStrOriName("");
                            nRet = 6;
                        } else {
                            // For a folder, the local rename runs unless the cloud result is 2 or
                            // 4. Files below skip it only on 2.
                            nRet = m_camManager.renameCloudFile(baseFile,
                                    isSubFolderBit);
                            if (nRet != 2 && nRet != 4) {
                                m_fileManager.renameFile(curContext, baseFile,
                                        newName);
                            }
                        }
                    } else {// not a folder
                        // getSyncAction picks the path for a non-folder. 0, 5, 6 and 7 rename in
                        // the cloud, then locally unless the result is 2. 2 renames only in the
                        // cloud and rebuilds the full path on success. 1 renames only locally and
                        // always reports 1. Any other value reports 1 with no rename.
                        switch (status) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                            if (CloudAPIManager.isNewNameExistInCloud(baseFile,
                                    newCloudName)) {
                                baseFile.setStrName(baseFile.getStrOriName());
                                baseFile.setStrOriName("");
                                nRet = 6;
                            } else {
                                nRet = m_camManager.renameCloudFile(baseFile,
                                        isSubFolderBit);

                                if (nRet != 2) {
                                    m_fileManager.renameFile(curContext,
                                            baseFile, newName);
                                }
                            }
                            break;

                        case 2:
                            if (CloudAPIManager.isNewNameExistInCloud(baseFile,
                                    newCloudName)) {
                                baseFile.setStrName(baseFile.getStrOriName());
                                baseFile.setStrOriName("");
                                nRet = 6;
                            } else {
                                nRet = m_camManager.renameCloudFile(baseFile,
                                        isSubFolderBit);
                                // Only on result 1 is the full path rebuilt from its directory and
                                // the new name. For example, ".../dir/a.jpg" renamed to "b"
                                // becomes ".../dir/b.jpg". A path with no separator is left
                                // unchanged.
                                if (nRet == 1) {
                                    if (baseFile.getFullPathName() != null
                                            && !baseFile.getFullPathName()
                                                    .equals("")) {
                                        int index = baseFile.getFullPathName()
                                                .lastIndexOf(File.separator);
                                        if (index != -1) {
                                            String filePath = baseFile
                                                    .getFullPathName()
                                                    .substring(0, index)
                                                    + File.separator
                                                    + baseFile.getName();
                                            baseFile.setStrFullPathName(filePath);
                                        }
                                    }
                                    baseFile.setStrOriName("");
                                    baseFile.generateNameWithoutExt();
                                }
                            }
                            break;

                        // The local rename runs even when the cloud name check is skipped, so a
                        // clash in the cloud is never reported on this path.
                        case 1:
                            // local rename only; restore the name if it fails
                            if (!m_fileManager.renameFile(curContext, baseFile,
                                    newName)) {
                                baseFile.setStrName(oldName);
                            }
                            baseFile.setStrOriName("");
                            nRet = 1;
                            break;

                        default:
                            nRet = 1;
                            break;
                        }
                    }

                    // Turns the result into a status and a UI message. 1, 2, 4 and 6 restore the
                    // saved status, and only 1 also clears it. 3 sets status 1. 1, 2 and 3 send
                    // message 5, 4 sends 8 and 6 sends 9. Any other result sends nothing and
                    // leaves status 7 in place.
                    switch (nRet) {
                    case 1:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        baseFile.setPreSyncStatus(0);
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 2:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 3:
                        baseFile.setSyncStatus(1);
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 4:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(8);
                        break;
                    case 6:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(9);
                        break;
                    default:
                        break;
                    }

                    // m_pDialog is static and shared with the delete path, so it is cleared after
                    // dismissal so a later dismiss does not act on it again.
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }
                    allowScreenRotate();

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
        			+ e, false);
                }
            }
        }).start();
        MyLog.addLog("MainActivity", "renameONEDRIVECloudFile end ", false);
    }
    
    private void deleteONEDRIVECloudFile(final BaseFileInfo baseFile) {
        MyLog.addLog("MainActivity", "deleteONEDRIVECloudFile begin ", false);
        // Same status handling as rename: 7 during the delete, then the saved status is restored
        // whether the delete succeeded or not.
        baseFile.setPreSyncStatus(baseFile.getSyncStatus());
        baseFile.setSyncStatus(7);
        progressMsg = this.getResources().getString(
                R.string.environment_settings_db_update_progress);

        m_pDialog = ProgressDialog.show(this, "", progressMsg, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean nRet = m_camManager.deleteCloudFile(baseFile);
                    // The local copy is deleted only for types 3 and 4, and only after the cloud
                    // delete succeeded.
                    if ((nRet && baseFile.getFileType() == 3)
                            || (nRet && baseFile.getFileType() == 4)) {
                        FileManager.getInstance(curContext).deleteFile(curContext, baseFile);
                    }
                    baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                    baseFile.setPreSyncStatus(0);
                    // The entry leaves the search, temp and sync lists only on success. Message 5
                    // is sent either way, so the list is redrawn.
                    if (nRet) {
                        if (FileManager.mSearchFileList != null) {
                            FileManager.mSearchFileList.remove(baseFile);
                        }
                        FileManager.mTempFileList.remove(baseFile);                       
                        CloudAPIManager.m_synclist.remove(baseFile);
                    }
                    updataDataChangeHandler.sendEmptyMessage(5);
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
                			+ e, false);
                }
            }
        }).start();
        MyLog.addLog("MainActivity", "deleteONEDRIVECloudFile end ", false);
    }
    
    /**
     * Shows the dialog shown when no save directory is present. Any error is logged and not
     * rethrown.
     */
    private void doShowNoSaveDirectoryDlg() {
        final Runnable updateTreadRun = new Runnable() {
            @Override
            public void run() {
                try {
                    MyDialog.getInstance().showNoSaveDirectoryDialog(MainActivity.this);
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
        			+ e, false);
                }
            }
        };
        // Posting through m_noDirectoryHandler runs the dialog on the thread that created the
        // handler, so this can be called from worker threads.
        m_noDirectoryHandler.post(updateTreadRun);
    }
}
