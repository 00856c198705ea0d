package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
        ViewSwitcher.ViewFactory {
    /**
     * These static fields are shared by every instance of this activity and by other classes that
     * read them.
     */
    public static BaseFileInfo m_fileInfo = null;

    public static boolean m_bIsFileUpload = false;

    public static BaseFileInfo m_fileInfoSel = null;

    public static boolean m_isRefresh = false;

    private static int DLG_REQUEST_ID = 2;

    private AlertDialog.Builder m_contextBuilder = null;
    private String[] m_sendContextMenuItems;
    private TextView m_textviewFileName;
    private static AlertDialog m_itemMenu = null;
    private static String m_strSrcFile = null;
    private static int m_nFileType = 0;
    private AlertDialog m_uploadDlg = null;
    private BaseFileInfo m_fileInfoToChange = null;
    private BaseFileInfo m_conflictFileInfo = null;
    private String m_strToastMessage = null;
    private ProgressDialog m_progDailog;
    private Handler progressHandler;
    final Runnable toastMsg;

    /**
     * Builds and shows the action menu for the previewed file. Type 3 entries pass false to
     * checkFileModified and other types pass true. A true result ends here without a menu.
     */
    private void doShowSendImageDlg() {
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isMounted && ConnectionManager.m_bSDCardExists) {
            if (m_nFileType == 3) {
                if (this.checkFileModified(false)) {
                    return;
                }
            } else {
                if (this.checkFileModified(true)) {
                    return;
                }
            }
        } else if (m_serviceBinder != null) {
            m_serviceBinder.doShowNoSaveDirectoryDlg();
        } else {
            this.doShowNoSaveDirectoryDlg();
        }
        m_contextBuilder.setTitle(m_textviewFileName.getText().toString());

        // The adapter is given no items. The entries are added as footer views further down, so
        // `which` is the index of the tapped entry in m_sendContextMenuItems.
        m_contextBuilder.setItems(new String[]{}, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                boolean isMounted = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                if (PreviewActivity.this.m_textviewFileName.getText().toString() == null) {
                    return;
                }
                if (m_strSrcFile == null) {
                    return;
                }
                switch (which) {
                    case 0:
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            FileHandler.ShareOpenFile(PreviewActivity.this, m_strSrcFile,
                                    m_nFileType, DLG_REQUEST_ID);
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    case 1: {
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            // If StatFs throws, freeSpace stays 0, and any file larger than 0
                            // bytes is then reported as disk full.
                            long freeSpace = 0;
                            try {
                                File file = new File(m_fileInfo.getFullPathName());

                                // A missing or empty file ends the action with a message and sets
                                // m_isRefresh. An exception during this check is only logged, and
                                // the free-space check still runs.
                                if (!file.exists() || file.length() <= 0) {
                                    String mes = String.format(getResources().getString(R.string.move_file_not_extist), m_fileInfo.getName());
                                    MyToast.showMyToastOrDialog(PreviewActivity.this, mes, 5000);
                                    m_isRefresh = true;
                                    return;
                                }
                            } catch (Exception e) {
                                Log.i("debug", "Failed to define whether the file is existed");
                            }
                            String dataPath = PreferenceInfo.getInstance().getDataPath();
                            // Free space is measured on the parent directory of the data path
                            dataPath = dataPath.substring(0, dataPath.lastIndexOf("/"));
                            try {
                                StatFs fileStats = new StatFs(dataPath);
                                // Both factors are cast to long before multiplying, because the
                                // product can pass the int limit: 3,000,000 available blocks ×
                                // 4096 bytes is 12,288,000,000 bytes.
                                freeSpace = (long) fileStats.getAvailableBlocks()
                                        * (long) fileStats.getBlockSize();
                            } catch (IllegalArgumentException e) {
                                Log.e("debug", "File transferring: Failed to get the free space on the SD card.", e);
                                e.printStackTrace();
                            }

                            if (freeSpace < m_fileInfo.getSize()) {
                                MyToast.showMyToastOrDialog(PreviewActivity.this, getResources()
                                        .getString(R.string.send_file_disk_full), 5000);
                            } else {
                                MoveFileActivity.m_isMoving = true;
                                m_progDailog = ProgressDialog.show(PreviewActivity.this, "",
                                                getResources().getString(R.string.environment_settings_db_update_progress), true);
                                // The mail send runs off the UI thread while the indeterminate
                                // progress dialog is up. MoveFileActivity.m_isMoving is set for
                                // that span.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            FileHandler.sendFileInMail(PreviewActivity.this,
                                                    m_fileInfo, 0);

                                            m_progDailog.dismiss();
                                            MoveFileActivity.m_isMoving = false;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            MyLog.addLog("PreviewActivity",
                                                    "An error occurred during the execution of the thread ： " + e, false);
                                        }
                                    }
                                };
                                thread.start();
                            }
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    }
                    case 2:
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            // When a cloud sync type is chosen, the move goes ahead only if
                            // checkFileSyncStatus passes. The status is then set to 7 before the
                            // move starts.
                            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))) {
                                if (!checkFileSyncStatus())
                                    return;
                                setFileSyncStatus(7);
                            }
                            // From API level 30 on, the destination is picked with the document
                            // tree picker, and the result comes back under request code 0. The
                            // delete failure counters are cleared first.
                            if (Build.VERSION.SDK_INT >= 30) {
                                FileManager.m_nMultiDeleteFailCount = 0;
                                FileManager.m_bLocalFileDelFail = false;
                                if (m_serviceBinder != null) {
                                    m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {

                                        public void OnSpecifyHostAsyncCompleted() {
                                        }
                                    };
                                    m_serviceBinder.specifyHostAsync("", "", 0, false, false);
                                }
                                // Let the user pick the destination through the document tree picker
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 0);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(PreviewActivity.this, MoveFileActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("fileSrc", m_strSrcFile);
                                bundle.putLong("fileSize", m_fileInfo.getSize());
                                // Only type 3 entries pass their folder path. Other types put an
                                // explicit null under "folderInfo".
                                if (m_nFileType == 3) {
                                    bundle.putString("folderInfo",
                                            m_fileInfo.getFolderPath());
                                } else {
                                    bundle.putString("folderInfo", null);
                                }
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    case 3:
                        // The upload dialog opens only when isWIFIOnlyNetwork returns true.
                        // Otherwise, network type 2 gets the mobile-data message and any other
                        // type gets the connection-failed message.
                        if (!CloudAPIManager.isWIFIOnlyNetwork(curContext)) {
                            if (CloudAPIManager.getNetworkType(curContext) == 2) {
                                String msg = getResources().getString(R.string.msg_3g4g_available);
                                // Above API level 27, the message is shown in the service's
                                // dialog, which is cancelled after 8000 ms, instead of as a toast.
                                if (OSUtils.getAPILevel() > 27) {
                                    m_serviceBinder.doShowScanOverDlg(msg);
                                    m_serviceBinder.cancelScanDlg(8000);
                                } else {
                                    MyToast.showMyToast(curContext, msg, 8000);
                                }
                            } else {
                                String msg = PreviewActivity.this.getResources()
                                        .getString(R.string.msg_sync_network_connect_failed);
                                MyToast.showMyToastOrDialog(curContext, msg, 5 * 1000);
                            }
                        } else {
                            doShowUploadLocalFileDlg();
                        }
                        break;
                }
            }

        });
        m_itemMenu = m_contextBuilder.create();
        // All entries are shown only when both groups hold. The first group is: not exactly four
        // entries, or local type other than 0. The second is: sync off, no selection, or a sync
        // action other than 1 and 6. With four entries and local type 0, the last entry is
        // dropped.
        if ((m_sendContextMenuItems.length != 4 || m_fileInfo.getFileLocalType() != 0) &&
                (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                        || m_fileInfoSel == null || (m_fileInfoSel.getSyncAction() != 1 &&
                        m_fileInfoSel.getSyncAction() != 6))) {
            for (int i = 0; i < m_sendContextMenuItems.length; i++) {
                DialogItemView menuItemView = new DialogItemView(PreviewActivity.this,
                        m_sendContextMenuItems[i]);
                m_itemMenu.getListView().addFooterView(menuItemView);
            }
        } else {
            // The last menu item is left out
            for (int i = 0; i < m_sendContextMenuItems.length - 1; i++) {
                DialogItemView menuItemView = new DialogItemView(PreviewActivity.this,
                        m_sendContextMenuItems[i]);
                m_itemMenu.getListView().addFooterView(menuItemView);
            }
        }
        m_itemMenu.show();
    }

    /**
     * Confirms and queues a cloud upload of m_conflictFileInfo. Unlike the menu, this checks only
     * the SD card flag and not the mount state.
     */
    private void doShowUploadLocalFileDlg() {
        if (!ConnectionManager.m_bSDCardExists) {
            if (m_serviceBinder != null) {
                m_serviceBinder.doShowNoSaveDirectoryDlg();
            } else {
                this.doShowNoSaveDirectoryDlg();
            }
            return;
        }
        if (m_nFileType == 3) {
            if (this.checkFileModified(false)) {
                return;
            }
        } else {
            if (this.checkFileModified(true)) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
        builder.setMessage(getString(R.string.msg_upload_lacal_file_confirm));
        builder.setPositiveButton(getString(R.string.btn_cloud_upload_button),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The limit is in megabytes and compared in bytes. Because nMaxFileSize is
                        // a long, the product is long: 2048 × 1024 × 1024 = 2,147,483,648, which
                        // is one more than the int maximum. OneDrive's 100 gives 104,857,600.
                        long nMaxFileSize = 2048;
                        if ("OneDrive".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
                            nMaxFileSize = 100;
                        }
                        if (m_nFileType == 3) {
                            boolean fileSizeFlag = false;
                            // For type 3, every sub-file must be within the limit. The first
                            // oversized one stops the upload.
                            for (BaseFileInfo fileInfo : m_conflictFileInfo.m_SubFileList) {
                                if (fileInfo.getSize() > (nMaxFileSize * 1024 * 1024)) {
                                    fileSizeFlag = true;
                                    // The text is stored in m_strToastMessage before toastMsg is
                                    // posted, so the runnable finds it when it runs on
                                    // progressHandler.
                                    m_strToastMessage = String.format(curContext.getResources()
                                            .getString(R.string.msg_sync_upload_size_over), nMaxFileSize);
                                    progressHandler.post(toastMsg);
                                    break;
                                }
                            }
                            if (fileSizeFlag) {
                                return;
                            }
                        } else {
                            if (m_conflictFileInfo.getSize() > (nMaxFileSize * 1024 * 1024)) {
                                m_strToastMessage = String.format(curContext.getResources()
                                        .getString(R.string.msg_sync_upload_size_over), nMaxFileSize);
                                progressHandler.post(toastMsg);
                                return;
                            }
                        }
                        // m_bIsFileUpload is set before the lookup. When m_fileInfoToChange is
                        // non-null afterwards, the replace dialog decides what happens next.
                        m_bIsFileUpload = true;
                        getSameFileInfoInTempList();
                        if (m_fileInfoToChange != null) {
                            doShowReplaceDlg();
                        } else {
                            // Local type 0 is written to the entry and to each sub-file of a type
                            // 3 entry. This happens before the stored type is updated and the
                            // entry is queued for upload.
                            m_conflictFileInfo.setFileLocalType(0);
                            if (m_nFileType == 3) {
                                for (BaseFileInfo fileInfo : m_conflictFileInfo.m_SubFileList) {
                                    fileInfo.setFileLocalType(0);
                                }
                            }
                            FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
                            CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
                            cloudAPIManager.addFileInfo(m_conflictFileInfo, 1, 1);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.input_button_cancel),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog == null) {
                            return;
                        }
                        dialog.cancel();
                    }
                });
        m_uploadDlg = builder.create();
        // The dialog closes only through its buttons or back, not by a touch outside it.
        m_uploadDlg.setCanceledOnTouchOutside(false);
        m_uploadDlg.show();
    }

}
