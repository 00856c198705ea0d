package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
        ViewSwitcher.ViewFactory {
    private boolean bFileOpen = false;

    private static int m_nFileType;
    public static boolean m_isEditView;
    private static String m_strSrcFile;
    public static ArrayList<BaseFileInfo> m_folderJPGList;
    public static ArrayList<String> m_jpglist;
    public static int m_nPageNo;

    private Thread m_threadPreviewMaking = null;        // Preview-making thread
    private boolean m_bPreviewMaking;                   // Flag - Is the preview being made?
    private int m_nTotalPage;                   // Total page of the file
    private Bitmap m_bmpCurrent = null;         // Current page
    private boolean m_bproDialogShow = false;
    private boolean m_bCancelProDialogShow = false;
    private boolean m_bEdited;
    private ArrayList<PointF> mListPageSize = new ArrayList<PointF>();

    private Thread m_threadFlipMonitor = null;      // Flip-monitoring-thread
    private Thread m_threadPrepareBackImgs = null;  // Preparing-back-stripe-image thread
    private boolean m_bMonitor = false;                 // Flag - Does it monitor the flip-action?
    private static Object m_bDoFlip = new Object(); // Flag - Does it start to prepare new stripe images?

    private Handler handler = new Handler();

    private String m_strFolderPath = null;

    public static BaseFileInfo m_fileInfo;                                          // Loaded file info

    private HDPageView m_mainPageView;  // Main page-view
    ArrayList<String> m_previewList;
    private ProgressDialog m_cancelProgDailog;
    private ProgressDialog m_progDailog;
    private boolean m_bFinish = false;
    private AlertDialog m_fileModifiedDlg = null;
    private int m_nPageNuRemain;
    public static AlertDialog m_saveErrDlg;
    private AlertDialog m_backEditDlg;
    private AlertDialog m_cancelEditDlg;
    private static AlertDialog m_itemMenu;
    private AlertDialog m_uploadDlg;
    private AlertDialog m_replaceDlg;
    private EditInfoListManager m_fileEditInfoManager;
    private String m_strToastMessage = null;
    private String tempPath = "/.temp/detailtmp/";
    private boolean m_bNeedRelaod = true;

    private MyStoreData m_data = null;
    private Thread m_editOptThread = null;
    public String DlgshowingMsg = null;
    private int m_nCurrentViewID = 0;//0:thumblist,1:listJPG,2:detail
    private int m_nDownLoadPro;
    private Object m_passwordWaitObj;        // Wait-Object for password-input-dialog
    private static boolean m_bPasswordOpen = false;            // Open-status of a password-protected PDF file

    //for download

    private int m_nFileAction;     //1  OpenLener 2 cloud viewer 3 native Detail
    private BaseFileInfo m_conflictFileInfo;
    private BaseFileInfo m_fileInfoToChange;
    private static AlertDialog m_renameMenu;
    private String m_strRemotePath;
    private ArrayList<BaseFileInfo> m_conflictFileList;
    private static boolean m_bDelFirstPreview;

    private CloudAPIManager m_cloudApiManager;
    public static boolean m_bIsFileUpload = false;

    final Runnable toastMsg;
    private Handler progressHandler;
    private Handler pdfHandler;

    private boolean checkDiskIsEnough() {
        long diskAvailable = readFreeSpace(m_strSrcFile);
        PointF origSize = new PointF();
        if (m_nFileType == 1 ||
                m_nFileType == 3) {
            origSize = new PointF(imgUtils.getOrigSize());
        } else if (m_nFileType == 2) {
            origSize = new PointF(PdfFileInfo.getOrigSize());
        } else {
            return false; // Unknown media-type
        }

        // Estimate the final disk which should remain after cache making, Size in KB
        float estimateDisk =
                origSize.x * origSize.y * 4.0f * 0.2f / 1024.0f;

        // The estimate is compared directly with what readFreeSpace returns, so both must use the
        // same unit.
        if (diskAvailable < estimateDisk) {
            MyLog.e("PreviewActivity", "disk overflow");
            if (MyToast.canShowMyToast()) {
                MyToast.showMyToastOrDialog(PreviewActivity.this,
                        getResources().getString(
                                R.string.err_msg_preview_disk_full), 5000);
            }
            return false;
        }

        return true;
    }

    /**
     * Stops the background stripe thread and waits for it to end. The stop flag is cleared only
     * after the thread is dead; clearing it earlier could let the old thread keep running, and
     * leaving it set would stop the next thread at once.
     */
    private void stopBackStripeThread() {
        if (m_threadPrepareBackImgs != null) {
            if (m_nFileType == 2) {
                PdfFileInfo.stopParsing();
            } else {
                imgUtils.stopPreparing();
            }
            try {
                // There is no join; the loop polls every 100 ms until the thread has exited.
                while (m_threadPrepareBackImgs.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPrepareBackImgs = null;
                if (m_nFileType == 2) {
                    PdfFileInfo.clearStopParsingFlag();
                } else {
                    imgUtils.clearStopPreparing();
                    // Image types also drop the stripe files already made, which stopAllThread
                    // does not do.
                    imgUtils.clearBackStripeFiles();
                }
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop backimage-making thread");
                MyLog.e("PreviewActivity", "Failed to stop backimage-making thread", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the state saved in onRetainCustomNonConfigurationInstance. PDF-only fields are
     * taken only for type 2, and edit fields only in the edit view.
     */
    private void loadStoreData() {
        if (m_nFileType == 2) {
            mListPageSize = m_data.mListPageSize;
            m_previewList = m_data.m_previewList;
        }
        if (m_isEditView) {
            m_nPageNuRemain = m_data.m_nPageNuRemain;
            m_fileEditInfoManager = m_data.m_fileEditInfoManager;
        }

        m_nTotalPage = m_data.m_nTotalPage;
        m_bFinish = m_data.m_bFinish;

        m_bEdited = m_data.m_bEdited;
        bFileOpen = m_data.bFileOpen;
        m_bNeedRelaod = m_data.m_bNeedRelaod;
        m_bmpCurrent = m_data.m_bmpCurrent;
        m_strFolderPath = m_data.m_strFolderPath;
        DlgshowingMsg = m_data.DlgshowingMsg;
        m_nCurrentViewID = m_data.m_nCurrentViewID;
        m_nDownLoadPro = m_data.m_nDownLoadPro;
        m_strRemotePath = m_data.m_strRemotePath;
        m_nFileAction = m_data.m_nFileAction;
        m_passwordWaitObj = m_data.m_passwordWaitObj;
        m_bPasswordOpen = m_data.m_bPasswordOpen;

        m_conflictFileInfo = m_data.conflictFileInfo;
        m_fileInfoToChange = m_data.fileInfoToChange;
        m_conflictFileList = m_data.conflictFileList;
        m_bIsFileUpload = m_data.bIsFileUpload;

        // Show again the dialog which was showing before the configuration change
        if (m_data.m_typeDlgID != 0) {
            final int DlgID = m_data.m_typeDlgID;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (DlgID == 1) {// pdf detail cancel
                            doShowCancelEditDlg();
                        } else if (DlgID == 2) {
                            doShowBackDlg();
                        } else if (DlgID == 3) {
                            doShowFileModifedDlg(DlgshowingMsg);
                        } else if (DlgID == 4) {
                            doShowSaveErrDlg(DlgshowingMsg);
                        } else if (DlgID == 5) {
                            doShowSendImageDlg();
                        } else if (DlgID == 6) {
                            doShowEditListDlg();
                        } else if (DlgID == 7) {
                            MyDialog.getInstance().showNoSaveDirectoryDialog(PreviewActivity.this);
                        } else if (DlgID == 8) {
                            doShowUploadLocalFileDlg();
                        } else if (DlgID == 9) {
                            doShowReplaceDlg();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                    }
                }
            };

            // The re-show is posted rather than run here, so the dialog opens after the current
            // restore has finished.
            handler.post(r);

        }

        // The detail view is rebuilt first, then given the retained view's data, so it resumes
        // where it was.
        if (m_nCurrentViewID == 2) {    // detail
            intPreviewView();
            m_mainPageView.setData(m_data.m_mainPageView);
            m_mainPageView.HDconfigChanged();
        }

    }

    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {

        // Threads are stopped only in the detail view, the only view that runs them. They must be
        // stopped before the old instance is handed over.
        m_bConfigurationChange = true;
        if (m_nCurrentViewID == 2) {
            stopAllThread();
        }
        MyStoreData data = new MyStoreData();
        data.managerDlg = m_managerDlg;
        data.m_nTotalPage = m_nTotalPage;
        data.mListPageSize = mListPageSize;
        data.m_previewList = m_previewList;
        data.m_nPageNuRemain = m_nPageNuRemain;
        data.m_fileEditInfoManager = m_fileEditInfoManager;
        data.m_bNeedRelaod = m_bNeedRelaod;

        data.m_bFinish = m_bFinish;
        data.m_bEdited = m_bEdited;
        data.bFileOpen = bFileOpen;
        data.m_bmpCurrent = m_bmpCurrent;
        data.m_bFinish = m_bFinish;
        data.m_mainPageView = m_mainPageView;
        data.m_strFolderPath = m_strFolderPath;
        data.DlgshowingMsg = DlgshowingMsg;
        data.m_nCurrentViewID = m_nCurrentViewID;
        data.m_nDownLoadPro = m_nDownLoadPro;

        data.m_strRemotePath = m_strRemotePath;
        data.m_nFileAction = m_nFileAction;
        data.m_passwordWaitObj = m_passwordWaitObj;
        data.m_bPasswordOpen = m_bPasswordOpen;

        data.conflictFileInfo = m_conflictFileInfo;
        data.fileInfoToChange = m_fileInfoToChange;
        data.conflictFileList = m_conflictFileList;
        data.bIsFileUpload = m_bIsFileUpload;

        // save dialog already display
        if (m_cancelEditDlg != null && m_cancelEditDlg.isShowing()) {
            data.m_typeDlgID = 1;
            m_cancelEditDlg.dismiss();
            m_cancelEditDlg = null;
        } else if (m_backEditDlg != null && m_backEditDlg.isShowing()) {
            data.m_typeDlgID = 2;
            m_backEditDlg.dismiss();
            m_backEditDlg = null;
        } else if (m_fileModifiedDlg != null && m_fileModifiedDlg.isShowing()) {
            data.m_typeDlgID = 3;
            m_fileModifiedDlg.dismiss();
            m_fileModifiedDlg = null;
        } else if (m_saveErrDlg != null && m_saveErrDlg.isShowing()) {
            data.m_typeDlgID = 4;
            m_saveErrDlg.dismiss();
            m_saveErrDlg = null;
        } else if (m_itemMenu != null && m_itemMenu.isShowing()) {
            data.m_typeDlgID = 5;
            m_itemMenu.dismiss();
            m_itemMenu = null;
        } else if (m_renameMenu != null && m_renameMenu.isShowing()) {
            data.m_typeDlgID = 6;
            m_renameMenu.dismiss();
            m_renameMenu = null;
        } else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
            data.m_typeDlgID = 7;
            MyDialog.getInstance().cancelNoSaveDirectoryDlg();
        } else if (m_uploadDlg != null && m_uploadDlg.isShowing()) {
            data.m_typeDlgID = 8;
            m_uploadDlg.dismiss();
            m_uploadDlg = null;
        } else if (m_replaceDlg != null && m_replaceDlg.isShowing()) {
            data.m_typeDlgID = 9;
            m_replaceDlg.dismiss();
            m_replaceDlg = null;
        }
        return data;
    }

    /**
     * Signals each worker to stop and blocks until it has exited. This must run before the page
     * view or file is released.
     */
    private void stopAllThread() {

        // stop all thread
        m_mainPageView.checkShowDetailIsClose();

        try {
            // Stop flip-monitor-thread
            m_bMonitor = false;
            synchronized (m_bDoFlip) {
                m_bDoFlip.notifyAll();
            }
            if (m_threadFlipMonitor != null) {
                while (m_threadFlipMonitor.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadFlipMonitor = null;
            }

        } catch (Throwable e) {
            Log.e("PreviewActivity", "Failed to stop flip-monitor thread", e);
            e.printStackTrace();
        }

        m_bPreviewMaking = false;
        m_mainPageView.setProcessFlag(false);
        // Stop preview-making-thread
        if (m_threadPreviewMaking != null) {
            // Both the parsing and loading stop flags are set because the preview thread may be in
            // either step. Both are cleared only after it has exited.
            PdfFileInfo.stopParsing();
            PdfFileInfo.stopLoading();
            try {
                while (m_threadPreviewMaking.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPreviewMaking = null;
                PdfFileInfo.clearStopParsingFlag();
                PdfFileInfo.clearStopLoadingFlag();
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop preview-making thread");
                MyLog.e("PreviewActivity", "Failed to stop preview-making thread", e);
                e.printStackTrace();
            }
        }

        // Stop background-back-stripe-making-thread

        if (m_threadPrepareBackImgs != null) {
            if (m_nFileType == 2) {
                PdfFileInfo.stopParsing();
            } else {
                imgUtils.stopPreparing();
            }
            try {
                while (m_threadPrepareBackImgs.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPrepareBackImgs = null;
                if (m_nFileType == 2) {
                    PdfFileInfo.clearStopParsingFlag();
                } else {
                    imgUtils.clearStopPreparing();
                }
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop backimage-making thread");
                MyLog.e("PreviewActivity", "Failed to stop backimage-making thread", e);
                e.printStackTrace();
            }
        }

        // Wait for the edit-operation thread

        if (m_editOptThread != null) {
            try {
                while (m_editOptThread.isAlive()) {
                    Thread.sleep(100);
                }
                m_editOptThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private LinearLayout m_seekLinearLayout = null;
    private SeekBar m_pageSeekBar = null;
    private float mSeekScale;

    /**
     * The seek bar always runs 0..1000 whatever the page count. With fewer than 2 pages it is
     * hidden, which also keeps (m_nTotalPage - 1) from being zero.
     */
    private void initSeekPro() {
        MyLog.addLog("PreviewActivity", "initSeekPro -> begin " + m_seekLinearLayout, false);
        if (m_seekLinearLayout != null && m_pageSeekBar != null) {
            if (m_nTotalPage < 2) {
                m_seekLinearLayout.setVisibility(View.GONE);
            } else {
                m_seekLinearLayout.setVisibility(View.VISIBLE);
                m_pageSeekBar.setMax(1000);
                // This gives progress units per page step. For example, 5 pages gives 1000/4 =
                // 250, so page 3 maps to 500.
                mSeekScale = (float) 1000 / (float) (m_nTotalPage - 1);
                int pro = calculateSeekPro(m_nPageNo);
                m_pageSeekBar.setProgress(pro);
            }
            MyLog.addLog("PreviewActivity", "initSeekPro -> over!", false);
        }
    }

    // seek progress to page
    private int calculatePageNum(int pro) {
        int page = Math.round(pro / mSeekScale);
        if (page < 0) page = 0;
        if (page > m_nTotalPage - 1) page = m_nTotalPage - 1;
        return page + 1;
    }

    //page to seek progress
    private int calculateSeekPro(int page) {
        // Pages are 1-based, so page 1 is progress 0. The result is clamped to the bar's 0..1000
        // range.
        int pro = Math.round((page - 1) * mSeekScale);
        if (pro < 0) pro = 0;
        if (pro > 1000) pro = 1000;
        return pro;
    }

    // when device rotate and restore
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_bproDialogShow = savedInstanceState.getBoolean("bproDialog");
        if (m_bproDialogShow) {
            m_progDailog = ProgressDialog.show(PreviewActivity.this, "",
                    getResources().getString(R.string.msg_file_renaming), true);
            m_bproDialogShow = false;
        }

        m_bCancelProDialogShow = savedInstanceState.getBoolean("bCancelProDialogShow");
        if (m_bCancelProDialogShow) {
            m_cancelProgDailog = ProgressDialog.show(PreviewActivity.this, "",
                    getResources().getString(R.string.canceling), true);
            m_bCancelProDialogShow = false;
        }
    }

    /**
     * The dialog is shown through pdfHandler, so this can be called from a worker thread. If
     * showing fails, the activity returns to the main screen.
     */
    protected void doShowPasswordDlg() {
        Runnable showDlgThread = new Runnable() {
            @Override
            public void run() {
                try {

                    showDialog(10);
                } catch (Throwable e) {
                    MyLog.e("PreviewActivity", "Failed to doShowPasswordDlg.", e);

                    backToMain();
                }
            }
        };
        pdfHandler.post(showDlgThread);

    }

    /**
     * Opens the PDF and writes page 0 as the preview image. Password and cryptography errors are
     * logged and rethrown unchanged, so the caller can tell them from other failures.
     */
    private String openFileAndCreateThumb(String filePath, String password) throws InvalidPasswordException, CryptographyException, Throwable {
        String orig = null;
        try {
            // Open PDF file
            PdfFileInfo.openFile(filePath, password, getCacheDir());

            // Create thumbnail-file
            PreferenceInfo prefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            int nPreviewWidth = dm.widthPixels;
            // The preview area is the screen height less the title height.
            int nPreviewHeight = dm.heightPixels - prefInfo.getTitleHeight();
            orig = FileManager.getPreviewPathName(this, filePath, 1, false);

            if (orig != null) {
                FileOutputStream fos = new FileOutputStream(orig);
                MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());
                Bitmap bmp = PdfFileInfo.getImage(0, nPreviewWidth, nPreviewHeight, getCacheDir(), 1.5f, 1.5f);
                if (bmp != null) {
                    // PNG is lossless, so the quality value 70 has no effect.
                    bmp.compress(Bitmap.CompressFormat.PNG, 70, fos);
                    bmp.recycle();
                }
            }

        } catch (InvalidPasswordException e) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        } catch (CryptographyException e) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        } catch (Throwable t) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", t);
            throw t;
        }


        return orig;
    }

    private void closeFile() {
        // Close file
        try {
            PdfFileInfo.closeFile();
        } catch (Exception e) {
            Log.e("PreviewActivity", "Failed to close file");
            MyLog.e("PreviewActivity", "Failed to close file", e);
            e.printStackTrace();
        }
    }

    /**
     * A null activity or positive listener returns to the main screen and gives no dialog.
     */
    protected Dialog getFilePassword(Activity act, View v, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        Dialog dlg = null;

        if (act == null || pos == null) {
            backToMain();
            return null;
        }

        // Set password-open-flag to false
        m_bPasswordOpen = false;

        // Default cancel action: wake up the thread waiting for the password
        if (neg == null) {
            neg = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronized (m_passwordWaitObj) {
                        m_passwordWaitObj.notify();
                    }
                }
            };
        }

        // Create password-input-dialog
        try {
            dlg = new AlertDialog.Builder(act)
                    .setTitle(R.string.password_Input_Title)
                    .setMessage(R.string.file_password_msg)
                    .setView(v)
                    .setCancelable(false)
                    .setPositiveButton(R.string.input_button_ok, pos)
                    .setNegativeButton(R.string.input_button_cancel, neg)
                    .create();
        } catch (Throwable e) {
            Log.e("PreviewActivity", "Failed to create password dialog!");
            MyLog.e("PreviewActivity", "Failed to create password dialog!", e);
            // If creation fails, the method returns null after returning to the main screen.
            backToMain();
        }

        return dlg;
    }

    private void loadJPG() {

        if (m_nFileType == 3) {
            // m_nPageNo is 1-based. For type 3 it selects both the file info and its path from the
            // folder lists, which must stay index-aligned.
            m_fileInfo = m_folderJPGList.get(m_nPageNo - 1);
            m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
        }

        // Sync state decides the action. Sync action 2 gives 1; sync status 0 with action 5 gives
        // 2. Anything else is shown locally in the detail view (3).
        if (m_fileInfo.getSyncAction() == 2) {
            m_nFileAction = 1;
        } else if (m_fileInfo.getSyncStatus() == 0 && m_fileInfo.getSyncAction() == 5) {
            m_nFileAction = 2;
        } else {
            m_nFileAction = 3;
        }
        // Detail view
        if (m_nFileAction == 3) {
            m_nCurrentViewID = 2;
            File folder = new File(PreferenceManager.getSaveFolderPath() + tempPath);
            //check the folder
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                //delete temp file
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
            m_bDelFirstPreview = false;
            try {
                imgUtils.setJpgSrcFile(m_strSrcFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The previous page bitmap is recycled before doFlip builds the new one, so two full
            // pages are not held in memory at once.
            if (m_bmpCurrent != null) {

                m_bmpCurrent.recycle();
                m_bmpCurrent = null;
            }

            MyLog.addLog("PreviewActivity", "onCreate -> begin doFlip", false);
            doFlip(true);

            setFileNameTitle();                     // Set title

            // Calculate page
            setCurrentPage(m_nPageNo);

            initSeekPro();

            MyLog.addLog("PreviewActivity", "onCreate -> Load Res Over!!", false);
        }

        // Download the file first
        else {
            // Files of 2 GiB (0x80000000 bytes, the 2048 in the message) or more are not
            // downloaded, and the activity returns to the main screen.
            if (m_fileInfo.getSize() >= 0x80000000L) {
                m_strToastMessage = String.format(curContext.getResources().getString(R.string.msg_sync_download_size_over), 2048L);
                progressHandler.post(toastMsg);
                backToMain();
                return;
            }

            loadView(1);
            // The cloud viewer (action 2) is marked with sync action 7; other downloads are marked
            // with 2. The status is set to 1 before the download starts.
            int action = 2;
            if (m_nFileAction == 2) {
                action = 7;
            }
            m_fileInfo.setSyncAction(action);
            m_fileInfo.setSyncStatus(1);

            m_cloudApiManager.donwload(m_fileInfo);

            setFileNameTitle();                     // Set title

            // Calculate page
            setCurrentPage(m_nPageNo);

        }
    }
}
