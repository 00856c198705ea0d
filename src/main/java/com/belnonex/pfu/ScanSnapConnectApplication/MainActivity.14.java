package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity whose per-file context menu offers share/open, mail, move, preview/edit, rename and
 * delete. Each action first checks the file's sync state and, for most of them, storage
 * availability.
 */
public class MainActivity extends ServiceBindActivity {
    private boolean bEditable = false;
    private FileManager m_fileManager;
    private String[] m_contextMenuItems;
    private String progressMsg = null;

    private BaseFileInfo m_fileInfoSel;
    public static AlertDialog m_itemMenu;
    private AlertDialog.Builder m_contextBuilder;

    public static boolean m_bItemClicking;

    private ProgressDialog progDailog;
    private static Thread m_optThread;

    public static CloudAPIManager m_camManager = null;

    public static Dialog m_deleteFileDlg;

    private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

    /**
     * Builds and shows the context menu for the selected file and handles the chosen item.
     */
    private void doShowSingleFileMenuDlg()    {

        // Must be computed before the menu is built. The footer rows below and the index shift in
        // onClick both depend on this same value.
        bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);
        m_contextBuilder.setTitle(m_fileInfoSel.getName());
        // The item array is empty on purpose. It still makes the built dialog carry a ListView,
        // which getListView() below needs for the footer rows. Because the adapter holds nothing,
        // the click index counts only the footer rows, in the order they were added.
        m_contextBuilder.setItems(new String[] {}, new DialogInterface.OnClickListener()
        {
            @Override
            @SuppressWarnings("resource")
            public void onClick(DialogInterface dialog, int idx)
            {
                int nIDx = idx;
                // The selection can be null by the time the user taps, so bail out without acting.
                if(m_fileInfoSel == null) {
                    return;
                }
                String strFullName = m_fileInfoSel.getFullPathName();
                int fileType = m_fileInfoSel.getFileType();

                if(strFullName == null){
                    return;
                }
                // the edit item is hidden for non-editable files, so the later items shift by one
                if(!bEditable && idx >= 3)
                {
                    // Example: for a non-editable file the rows are share, mail, move, rename,
                    // delete. Tapping the fourth row (idx 3) gives nIDx 4, rename, and idx 4 gives
                    // 5, delete. So case 3 is reached only when the file is editable.
                    nIDx = idx + 1;
                }
                // Case values are menu positions, not the order the cases appear in. Each case
                // passes its own action code to checkSyncFile, which returns true while a sync on
                // this file blocks that action.
                switch (nIDx)
                {
                    case 0:
                        // share / open
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,0)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        FileHandler.ShareOpenFile(MainActivity.this, strFullName, fileType, 0);
                        break;

                    case 2:
                        // move
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,3)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean isSDCardExists = ConnectionManager.m_bSDCardExists;
                        // Both the cached SD flag and the current mount state must hold. Otherwise
                        // the no-save-directory dialog is shown, through the service binder when
                        // bound.
                        boolean isSDCardMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!isSDCardExists || !isSDCardMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }

                            break;
                        }
                        if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") == false) {
                            // The current sync status is kept as the pre-sync status before being
                            // overwritten with 7, so it can be put back. This happens only when a
                            // cloud type other than "Do not sync" is set.
                            m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
                            m_fileInfoSel.setSyncStatus(7);
                        }

                       if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {

                           if(MainActivity.this.m_serviceBinder != null) {
                               // A no-op completion listener is installed before specifyHostAsync
                               // so the call has a target to report to.
                               MainActivity.this.m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                   @Override
                                   public void OnSpecifyHostAsyncCompleted() {
                                   }
                               };

                               MainActivity.this.m_serviceBinder.specifyHostAsync("", "", 0, false, false);
                           }

                           // On R and later the destination is picked through the system
                           // document-tree picker. The result comes back to onActivityResult with
                           // request code 3.
                           Intent saveAs = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                           startActivityForResult(saveAs, 3);
                       }else{
                           // Before R the in-app mover is used. It gets the source path as
                           // "fileSrc" and the size in bytes as "fileSize".
                           Intent activityIntent = new Intent();
                           activityIntent.setClass( MainActivity.this, MoveFileActivity.class );
                           Bundle bd = new Bundle();
                           bd.putString("fileSrc",m_fileInfoSel.getFullPathName());
                           bd.putLong("fileSize",m_fileInfoSel.getSize());

                           activityIntent.putExtras(bd);
                           MainActivity.this.startActivity( activityIntent );
                       }
                        break;

                    case 4:
                        // rename
                        if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")) {
                            // The network check applies only to cloud-backed files: local type not
                            // 1 and sync action not 1.
                            if ((m_fileInfoSel.getFileLocalType() != 1) && (m_fileInfoSel.getSyncAction() != 1))
                            {
                                //need check network if rename a sync file
                                if(!CloudAPIManager.isNetworkAvailable(MainActivity.this)){
                                    // Below S a toast is shown and the rename is dropped. On S and
                                    // later an alert fragment carries the same message.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                                    {
                                        MyToast.showMyToast(MainActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file),5000);
                                        return;
                                    } else
                                    {
                                        String dialogMessage = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                                        String dialogButtonText = getResources().getString(R.string.input_button_ok);
                                        MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance(dialogMessage, dialogButtonText);

                                        dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
                                        {
                                            @Override
                                            public void onOkClicked()
                                            {
                                           }
                                        });

                                        dialogFragment.show(getFragmentManager(), "alert_dialog");
                                    }

                                }

                            }
                        }
                        //This for checkSyncFile choose rename
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,4))
                        {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        showDialog(4);
                        break;

                    case 1:
                        // send by mail
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,1)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean bExists = ConnectionManager.m_bSDCardExists;
                        boolean bMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!bExists || !bMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }
                            break;
                        }
                        long freeDisk = 0;
                        try
                        {
                            String strFileName =  m_fileInfoSel.getFullPathName();
                            File f = new File(strFileName);
                            // A missing or zero-length file cannot be mailed. Its entry is deleted
                            // and the list and title are refreshed instead.
                            if(!f.exists() || f.length() <= 0){
                                String msg =String.format(getResources().getString(R.string.move_file_not_extist),m_fileInfoSel.getName());
                                // On S and later the delete waits for the user to press OK. Below
                                // S it happens right after the toast.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    String dialogMessage = msg;
                                    String dialogButtonText = getResources().getString(R.string.input_button_ok);
                                    MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance(dialogMessage, dialogButtonText);

                                    dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                        @Override
                                        public void onOkClicked() {
                                            if (m_fileManager.deleteFile(
                                                    MainActivity.this.getApplicationContext(),
                                                    m_fileInfoSel)) {

                                                notifiyData();
                                                updateTitle();

                                            } else {
                                                MyToast.showMyToastOrDialog(MainActivity.this,
                                                        getResources().getString(R.string.info_msg_delete_file_failed), 5000);
                                            }
                                        }
                                    });
                                    dialogFragment.show(getFragmentManager(), "alert_dialog");
                                    return;
                                }
                                else {
                                    MyToast.showMyToast(MainActivity.this.getApplicationContext(),
                                            msg, 5000);

                                    if (m_fileManager.deleteFile(
                                            MainActivity.this.getApplicationContext(),
                                            m_fileInfoSel)) {

                                        notifiyData();
                                        updateTitle();
                                    } else {
                                        MyToast.showMyToast(MainActivity.this,
                                                getResources().getString(R.string.info_msg_delete_file_failed), 5000);
                                        return;
                                    }
                                    return;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure while checking the file is only logged, and the flow goes
                            // on to the free-space check.
                            Log.i("debug", "Failed to define whether the file is existed");
                        }

                        String m_path = PreferenceInfo.getInstance().getDataPath();
                        // Strips the last path segment, e.g. "/storage/emulated/0/ScanSnap"
                        // becomes "/storage/emulated/0". A data path with no "/" makes lastIndexOf
                        // return -1 and substring throw.
                        String m_strSdcardPath = m_path.substring(0, m_path.lastIndexOf("/"));
                        try
                        {
                            StatFs sf1 = new StatFs(m_strSdcardPath);
                            // The cast to long comes before the multiply so it cannot overflow
                            // int. For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000,
                            // which is above Integer.MAX_VALUE (2,147,483,647).
                            freeDisk = (long)sf1.getAvailableBlocks()*sf1.getBlockSize();
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.e("debug", "File transferring: Failed to get the free space on the SD card.", e);
                            e.printStackTrace();
                        }
                        // The free space needed is the file's own size.
                        if(freeDisk < m_fileInfoSel.getSize()){

                            MyToast.showMyToastOrDialog(MainActivity.this,
                                    getResources().getString(R.string.send_file_disk_full), 5000);
                            break;
                        }
                        // The moving flag is raised for the duration of the send. It is cleared at
                        // the end of the thread's try block.
                        MoveFileActivity.m_isMoving = true;
                        progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
                        progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);

                        // Sending runs off the UI thread. The progress dialog is dismissed from
                        // this thread once sendFileInMail returns.
                        m_optThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    FileHandler.sendFileInMail(MainActivity.this, m_fileInfoSel, 0);
                                    if (progDailog != null)
                                    {
                                        progDailog.dismiss();
                                        progDailog = null;
                                    }
                                    MoveFileActivity.m_isMoving = false;
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + t, false);
                                }
                            }

                        };
                        m_optThread.start();
                        break;

                    case 3:
                        // preview / edit
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,2)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean sdcardExists = ConnectionManager.m_bSDCardExists;
                        boolean sdcardMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!sdcardExists || !sdcardMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }
                            break;
                        }
                        // Preview/edit is refused while a scan is running.
                        if (m_bIsScaning)
                        {
                            MyLog.addLog("MainActivity", "MENU_ITEM_FOLDER_EDIT choose , now is scanning", false);
                            break;
                        }
                        // refresh the cloud file info first when the file is synced over Wi-Fi
                        if (m_fileInfoSel.getFileLocalType() != 1  && (m_fileInfoSel.getSyncAction() == 0 || m_fileInfoSel.getSyncAction() == 5)
                                && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync")  && CloudAPIManager.isWIFIOnlyNetwork(curContext))
                        {
                               // The refresh is asynchronous, so the preview is opened from its
                               // callbacks. Screen rotation is blocked before the request starts
                               // and allowed again when the info arrives.
                               RefreshFile refreshFile = new RefreshFile(MainActivity.this, new Handler(), new RefreshFileListener()
                                {
                                    @Override
                                    public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> updateDataList)
                                   {

                                        allowScreenRotate();
                                       // An empty result means the file no longer exists in the
                                       // cloud.
                                       if (updateDataList.size() != 0)
                                       {
                                           // A changed cloud modify date means the cloud copy is
                                           // newer. The entry takes the cloud size and name under
                                           // the data path, with sync action 5 and status 0,
                                           // before the preview opens. Both dates must be non-null
                                           // for the comparison.
                                           if (updateDataList.get(0).getCloudModifyDateThisTime() != null  &&  m_fileInfoSel.getCloudLastModifyDate() != null && (updateDataList.get(0).getCloudModifyDateThisTime().getTime() != m_fileInfoSel.getCloudLastModifyDate().getTime() ))
                                           {
                                               m_fileInfoSel.setCloudFileSize(updateDataList.get(0).getSize());
                                               m_fileInfoSel.setSyncAction(5);
                                               m_fileInfoSel.setSyncStatus(0);
                                               m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + updateDataList.get(0).getName());
                                               m_fileInfoSel.setStrName(updateDataList.get(0).getName());
                                               doShowPreview(true);
                                           }
                                           else
                                           {
                                               doShowPreview(true);
                                           }
                                       }
                                       else
                                       {
                                           String msg = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
                                           MyToast.showMyToastOrDialog(curContext, msg, 5000);
                                       }
                                   }
                                    @Override
                                    public void OnUpdateFileInfoFailed(CloudException ce) {
                                       // A null exception carries no error code, so nothing is
                                       // done.
                                       if(ce == null) {
                                           return;
                                       }
                                       if (ce.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
                                       {
                                           String msg = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
                                           MyToast.showMyToastOrDialog(curContext, msg, 5000);
                                           // The item-click flag is cleared here only for the
                                           // not-exist error. Other errors are passed to the cloud
                                           // manager, and the preview is shown with false.
                                           m_bItemClicking = false;
                                       }
                                       else {
                                           if(m_camManager != null) {
                                               m_camManager.handleErrorForSingelFile(ce.getErrorCode());
                                               doShowPreview(false);
                                           }
                                       }
                                    }
                                    @Override
                                    public void OnRefreshCompleted(ArrayList<BaseFileInfo> fileNewListCloud, boolean bOver) {

                                    }
                                },m_fileInfoSel);
                               forbitScreenRotate();
                               refreshFile.startUpdateSingelFile();
                               // Returning here keeps doShowPreview below from running in addition
                               // to the one in the callback.
                               return;
                        }
                        doShowPreview(true);
                        break;

                    case 5:
                        // delete
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,5)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                       // A cached delete dialog is dismissed and removed so that showDialog(5)
                       // builds a new one through onCreateDialog instead of reusing the old
                       // instance.
                       if(m_deleteFileDlg != null){
                           m_deleteFileDlg.dismiss();
                           m_deleteFileDlg =null;
                           removeDialog(5);
                       }
                        showDialog(5);

                        break;
                    default:
                        break;
                }
            }
        });

        // The dialog must be created before its ListView can take footer rows.
        m_itemMenu = m_contextBuilder.create();

        for (int i = 0; i < m_contextMenuItems.length; i++) {
            DialogItemView itemView = new DialogItemView(MainActivity.this, m_contextMenuItems[i]);
            // The edit row is added only for editable files. This keeps the footer order in step
            // with the idx shift in onClick. A null label is added as a normal row.
            if (m_contextMenuItems[i] != null && m_contextMenuItems[i].equals(getString(R.string.longclick_menu_item_edit))) {
                if (bEditable)
                    m_itemMenu.getListView().addFooterView(itemView);
            } else
                m_itemMenu.getListView().addFooterView(itemView);

        }

        m_itemMenu.show();
    }

}
