package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import java.util.ArrayList;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;

//Activity for main screen
public class MainActivity extends ServiceBindActivity {

    // Show File Operation Message
    private String m_strMessage = null;
    private String progressMsg = null;

    // File manager
    private FileManager m_fileManager;
    // Select File : position
    private int m_nFileSelPos;
    // Select file
    private BaseFileInfo m_fileInfoSel;

    public static boolean m_bDeleteFinish = false;
    public static CloudAPIManager m_camManager = null;

    public EditText m_renameCloudFileET;
    private boolean m_isRenamingOrDelete = false;
    public static boolean m_bShowPasswordDlg = false;
    public static Dialog m_deleteFileDlg;

    private static Thread m_optThread = null;
    private ProgressDialog progDailog;
    private static ProgressDialog m_pDialog;

    private final Handler updataDataChangeHandler;

    /**
     * Builds the dialog for the given id. 0 is data merge, 1 is cover install, 4 is rename, 5 is
     * delete and 10 is the PDF password. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Clears any message left from an earlier dialog, so the shared runnable below only shows
        // text set by this dialog's own work.
        m_strMessage = null;

        // Created here, on the thread that builds the dialog, so worker threads can post UI
        // updates back to it instead of touching views themselves.
        final Handler updateUIHandler = new Handler();
        // The worker threads share this runnable. Each flag is cleared once handled, so one post
        // shows at most one toast. The list and title are refreshed after every outcome.
        final Runnable updateUIRunnable = new Runnable() {
            public void run() {
                try {
                    if (m_strMessage != null) {
                        MyToast.showMyToastOrDialog(MainActivity.this, m_strMessage, 5000);
                        m_strMessage = null;
                        notifiyData();
                        updateTitle();
                    }

                    if (m_bDeleteFinish) {
                        m_bDeleteFinish = false;
                        notifiyData();
                        updateTitle();
                    }
                    // On API 30 and above a failed local delete gets its own dialog. The flag is
                    // not cleared here. The delete thread resets it before each delete.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (FileManager.m_bLocalFileDelFail) {
                            doShowDeleteFailDialog();
                            notifiyData();
                            updateTitle();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                }
            }
        };
        switch (id) {
            case 0://Data merge dialog
                AlertDialog.Builder Datamerge = new AlertDialog.Builder(curContext);
                // Each button stores its choice under "merger_type": 1 is local, 2 is cloud and 3
                // is cancel. Each button also turns "doMerger" off, so any choice ends the merge
                // prompt.
                Datamerge.setTitle(R.string.msg_datamerge_title).setMessage(R.string.msg_datamerge_message).setPositiveButton(R.string.msg_datamerge_local, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // commit() writes synchronously, so the choice is on disk before the
                        // dialog closes.
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 1).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                }).setNegativeButton(R.string.msg_datamerge_cloud, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 2).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                }).setNeutralButton(R.string.msg_datamerge_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 3).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                });
                Datamerge.create();
                return Datamerge.create();
            case 5://Delete File Dialog
                // With syncing off, only the local file can be deleted, so the plain delete dialog
                // is used.
                if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                    m_deleteFileDlg = FileHandler.getDeleteDlg(MainActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressMsg = getResources().getString(R.string.file_deleting);
                            // A progress dialog is shown while the delete runs off the UI thread.
                            m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);

                            m_optThread = new Thread() {
                                public void run() {
                                    try {
                                        m_isRenamingOrDelete = true;
                                        // Resets the shared failure state before the delete, so
                                        // the runnable reports only this delete's result.
                                        FileManager.m_nMultiDeleteFailCount = 0;
                                        FileManager.m_bLocalFileDelFail = false;
                                        if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
                                            m_bDeleteFinish = true;
                                        } else {
                                            m_strMessage = getResources().getString(R.string.info_msg_delete_file_failed);
                                        }
                                        m_isRenamingOrDelete = false;
                                        // Success is signalled by m_bDeleteFinish and failure by
                                        // m_strMessage. The runnable reads both on the UI thread.
                                        updateUIHandler.post(updateUIRunnable);
                                        dismissDialog();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                    }
                                }
                            };
                            m_optThread.start();
                        }
                    }, null);
                } else {
                    // Files that exist only locally (local type 1 or sync action 1) offer local
                    // delete only.
                    if (m_fileInfoSel.getFileLocalType() == 1 || m_fileInfoSel.getSyncAction() == 1) {
                        m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, true);
                    } else if (m_fileInfoSel.getSyncAction() == 0 ||
                            m_fileInfoSel.getSyncAction() == 5 ||
                            m_fileInfoSel.getSyncAction() == 6 ||
                            m_fileInfoSel.getSyncAction() == 7) {
                        if (CloudAPIManager.isNetworkAvailable(curContext)) {
                            m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message) + getResources().getString(R.string.cloud_delete_msg), R.array.main_delete_both_file, false);
                        } else {
                            m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, false);
                        }
                    } else {
                        m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, true);
                    }
                }
                return m_deleteFileDlg;

            case 10://File password input dialog
                // The password is read from this inflated view when OK is pressed.
                View PasswordEntryView = LayoutInflater.from(this).inflate(R.layout.file_password, null);//Generate custom layout for password input box
                return FileHandler.getFilePassword(MainActivity.this
                        , PasswordEntryView
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                EditText renameCloudFileET = (EditText) PasswordEntryView.findViewById(R.id.EditText01);
                                String password = renameCloudFileET.getText().toString();
                                // An empty password reopens the password dialog instead of trying
                                // to open the file.
                                if (password == null || password.equals("")) {
                                    doShowPasswordDlg();
                                    return;
                                }
                                MainActivity.this.progressMsg = MainActivity.this.getResources().getString(R.string.environment_settings_db_update_progress);
                                MainActivity.this.progDailog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.progressMsg, true);
                                m_optThread = new Thread() {
                                    public void run() {
                                        try {
                                            m_strMessage = null;
                                            // Opening the PDF and building its thumbnail can be
                                            // slow, so it runs on a worker thread behind a
                                            // progress dialog.
                                            openFileAndCreateThumb(m_fileInfoSel.getFullPathName(), password);
                                        } catch (InvalidPasswordException e) {
                                            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
                                            closeFile();
                                            doShowPasswordDlg();
                                            return;
                                        } catch (CryptographyException e) {
                                            MyLog.e("MainActivity", "Failed to closeFile.", e);
                                            closeFile();
                                            doShowPasswordDlg();
                                            return;
                                        } catch (Throwable e) {
                                            MyLog.e("MainActivity", "Failed to closeFile.", e);
                                            closeFile();
                                            m_strMessage = getResources().getString(R.string.err_msg_open_file);
                                            updateUIHandler.post(updateUIRunnable);
                                            return;
                                        } finally {
                                            if (MainActivity.this.progDailog != null) {
                                                MainActivity.this.progDailog.dismiss();
                                                MainActivity.this.progDailog = null;
                                            }
                                        }
                                        try {
                                            Intent myIntent = new Intent(MainActivity.this, PreviewActivity.class);
                                            ArrayList<String> previewFileList;
                                            previewFileList = new ArrayList<String>();
                                            // Only the page-1 preview path is passed. The page
                                            // count comes from PdfFileInfo after the open above.
                                            previewFileList.add(FileManager.getPreviewPathName(MainActivity.this, m_fileInfoSel.getFullPathName(), 1, false));
                                            myIntent.putStringArrayListExtra("previewFileList", previewFileList);
                                            myIntent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
                                            // Tells the preview that the source is a PDF already
                                            // opened with this password, so it can be reopened
                                            // without asking again.
                                            myIntent.putExtra("previewFileType", 2);
                                            myIntent.putExtra("position", m_nFileSelPos);
                                            myIntent.putExtra("totalPage", PdfFileInfo.getTotalPage());
                                            myIntent.putExtra("filePassword", password);
                                            myIntent.putExtra("fileOpened", 1);
                                            startActivity(myIntent);
                                            if (MainActivity.this.progDailog != null) {
                                                MainActivity.this.progDailog.dismiss();
                                                MainActivity.this.progDailog = null;
                                            }
                                            // Cleared only once the preview has been launched, so
                                            // a failed attempt keeps the password prompt state.
                                            m_bShowPasswordDlg = false;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                        }
                                    }
                                };
                                m_optThread.start();
                            }
                        }
                        , null);
            case 4://Change file name dialog
                View textEntryView = LayoutInflater.from(this).inflate(R.layout.file_rename, null);//Generate custom layout for rename input box
                return FileHandler.getRenameDlg(MainActivity.this
                        , textEntryView
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String fullPathname = m_fileInfoSel.getFullPathName();
                                m_fileInfoSel.getName();
                                String newFilePath;
                                m_renameCloudFileET = (EditText) textEntryView.findViewById(R.id.EditText01);
                                // The name is trimmed before checking. 80 is the length limit
                                // passed to the check.
                                String strNewFileNameFirst = m_renameCloudFileET.getText().toString().trim();
                                // Return codes as used below: 1 is empty, 2 is too long, 3 or 4 is
                                // an illegal character and 0 is valid.
                                int retcode = FileHandler.checkNewFileName(strNewFileNameFirst, 80);
                                if (retcode == 1) {
                                    MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_null), 5000);
                                } else if (retcode == 2) {
                                    MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_too_long), 5000);
                                } else if (retcode == 3
                                        || retcode == 4) {
                                    // Folders (file type 4) and files get different
                                    // illegal-character messages.
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_folder_illegal_letter), 5000);
                                    } else {
                                        MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_illegal_letter), 5000);
                                    }
                                } else if (retcode == 0) {
                                    String strOldFileName = "";
                                    // A folder keeps its whole last path segment. For a file the
                                    // extension is dropped: "/a/b/scan.pdf" gives "scan".
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        strOldFileName = fullPathname.substring(fullPathname.lastIndexOf("/") + 1);
                                    } else {
                                        strOldFileName = fullPathname.substring(fullPathname.lastIndexOf("/") + 1, fullPathname.lastIndexOf("."));
                                    }
                                    // The comparison ignores case, so renaming "Scan" to "scan"
                                    // does nothing.
                                    if (strOldFileName.compareToIgnoreCase(strNewFileNameFirst) == 0) {
                                        MyLog.d("MainActivity", "FileName:" + strOldFileName + "->" + strNewFileNameFirst);
                                        return;
                                    }
                                    boolean isfileExist = false;
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        // Builds the target path in the same directory. For a file
                                        // the old extension is kept: "/a/b/scan.pdf" renamed to
                                        // "new" gives "/a/b/new.pdf".
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst;
                                        isfileExist = FileHandler.checkNewDirExist(newFilePath);
                                    } else if (m_fileInfoSel.getFileType() == 3) {
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst + "." + fullPathname.substring(fullPathname.lastIndexOf(".") + 1);
                                        isfileExist = FileHandler.checkNewDirExist(newFilePath);
                                    } else {
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst + "." + fullPathname.substring(fullPathname.lastIndexOf(".") + 1);
                                        isfileExist = FileHandler.checkNewFileExist(newFilePath);
                                    }
                                    if (isfileExist) {
                                        MyToast.showMyToastOrDialog(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_exist), 5000);
                                        MyLog.d("MainActivity", "FileName Exist:" + strOldFileName + "->" + strNewFileNameFirst);
                                        return;
                                    }
                                    if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                                        // A file with a cloud copy (not local type 1 and not sync
                                        // action 1) cannot be renamed offline. A message is shown
                                        // instead.
                                        if (m_fileInfoSel.getFileLocalType() != 1 && m_fileInfoSel.getSyncAction() != 1
                                                && !CloudAPIManager.isNetworkAvailable(MainActivity.this)) {//rename file:network unavailable
                                            // On API 31 and above the message is shown as a dialog
                                            // fragment. Below that it is a toast.
                                            if (Build.VERSION.SDK_INT >= 31) {
                                                MyAlertDialogFragment alert = MyAlertDialogFragment.
                                                        getInstance(
                                                                getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                                                getResources().getString(R.string.input_button_ok)
                                                        );
                                                alert.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                                    @Override
                                                    public void onOkClicked() {

                                                    }
                                                });
                                                alert.show(getFragmentManager(), "alert_dialog");
                                            } else {
                                                MyToast.showMyToast(MainActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                                        5000);
                                                return;
                                            }
                                        }

                                        // If this file is already being synced, the rename is
                                        // skipped, per the log text.
                                        if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
                                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                                            return;
                                        }
                                    }

                                    // With syncing off, or for a local-only file, the rename is
                                    // done on the device.
                                    if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || m_fileInfoSel.getFileLocalType() == 1) {//rename local file
                                        if (null != m_renameCloudFileET) {
                                            // Hides the soft keyboard before the progress dialog
                                            // appears.
                                            InputMethodManager imm = (InputMethodManager) m_renameCloudFileET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(m_renameCloudFileET.getApplicationWindowToken(), 0);
                                        }
                                        if (m_fileInfoSel.getFileType() == 4) {
                                            progressMsg = getResources().getString(R.string.msg_folder_renaming);
                                        } else {
                                            progressMsg = getResources().getString(R.string.msg_file_renaming);
                                        }
                                        // Rotation is locked while the rename runs and released at
                                        // the end of the thread.
                                        forbitScreenRotate();
                                        m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
                                        m_optThread = new Thread() {
                                            public void run() {
                                                try {
                                                    m_isRenamingOrDelete = true;
                                                    MyLog.d("MainActivity", "file : " + strNewFileNameFirst);
                                                    // The result goes to updataDataChangeHandler:
                                                    // message 0 means success and 2 means failure.
                                                    boolean result = FileManager.renameFile(getApplicationContext(), m_fileInfoSel, strNewFileNameFirst);
                                                    m_isRenamingOrDelete = false;
                                                    if (result) {
                                                        updataDataChangeHandler.sendEmptyMessage(0);
                                                    } else {
                                                        updataDataChangeHandler.sendEmptyMessage(2);
                                                    }
                                                    if (m_pDialog != null) {
                                                        m_pDialog.dismiss();
                                                        m_pDialog = null;
                                                    }
                                                    allowScreenRotate();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                                }
                                            }
                                        };
                                        m_optThread.start();
                                    } else {// cloud file rename
                                        // A cloud rename needs the network. Offline it only logs
                                        // and returns.
                                        if (!CloudAPIManager.isNetworkAvailable(MainActivity.this)) {//Network state detection
                                            MyLog.addLog("MainActivity", "rename file network unavailable return", false);
                                            return;
                                        }
                                        // OneDrive renames go through their own method. Other
                                        // cloud services use RenameTask.
                                        if (CloudPreferenceInfo.getInstance().getCloudType().equals("OneDrive")) {

                                            renameONEDRIVECloudFile(m_fileInfoSel, strNewFileNameFirst);
                                        } else {
                                            new RenameTask(m_fileInfoSel, strNewFileNameFirst).execute();
                                        }
                                    }
                                }
                            }
                        }
                        , null);
            case 1://Cover install dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.msg_install_cover_title));
                dialog.setMessage(getResources().getString(R.string.msg_install_cover_content));
                // Not cancelable, so the user must pick one of the two buttons.
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.msg_sync_login_choiceupload_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button clears the install-cover flag. The
                                // negative button opens the sync settings and leaves the flag as
                                // it was.
                                PreferenceManager.getInstance(MainActivity.this).setInstallCover(false);
                            }
                        });
                dialog.setNegativeButton(getResources().getString(R.string.scanner_setting_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(MainActivity.this, SettingSyncingActivity.class);
                        startActivity(myIntent);
                    }
                });
                return dialog.create();
            default:
                break;
        }
        return null;
    }

}
