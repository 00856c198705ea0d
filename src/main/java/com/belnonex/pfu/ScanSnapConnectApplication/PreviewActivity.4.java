package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Preview of each file
 *
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
        ViewSwitcher.ViewFactory {
    private static File m_fCacheDir = null;
    private static int m_nFileType;
    private static int m_displayW, m_displayH;
    /**
     * Total pages
     */
    private int m_nTotalPage;
    // UI components
    protected LinearLayout layout_back;
    private TextView m_textviewFileName = null; // display file name

    // Page number
    public static int m_nPageNo = 0;

    public static ArrayList<String> m_jpglist = null;
    public static BaseFileInfo m_fileInfo = null;
    public static boolean m_bIsFileUpload = false;
    // decide to start transition or cancel
    public static boolean m_bCancelDownload = false;

    public static boolean m_isEditView = false;

    /**
     * Edit information of every page in this edit view.
     */
    private EditInfoListManager m_fileEditInfoManager;

    /**
     * Page number of remaining
     */
    private int m_nPageNuRemain;

    /**
     * Selected file passed by the caller
     * */
    public static BaseFileInfo m_fileInfoSel = null;
    private boolean bFileOpen = false;
    private Bitmap m_bmpCurrent = null;

    private ArrayList<PointF> mListPageSize = new ArrayList<>();

    private Thread m_threadFlipMonitor = null;
    private boolean m_bMonitor = false;

    // Preview file list
    ArrayList<String> m_previewList;

    // Main page view
    private HDPageView m_mainPageView;

    // Download progress
    private ProgressBar m_loadPro;

    private TextView m_loadHintTV;

    private String m_strFolderPath = null;
    private String m_strToastMessage = null;

    private String tempPath = "/.temp/detailtmp/";

    // Do we need to reload resources again ?
    private boolean m_bNeedRelaod = true;

    // Class to store current activity status for restore.
    private MyStoreData m_data = null;
    private int m_nCurrentViewID = 0;
    private int m_nDownLoadPro;
    // File name
    private static String m_strSrcFile;
    private int m_nFileAction;

    private AlertDialog.Builder m_contextBuilder;
    private String[] m_sendContextMenuItems; // send dialog content
    private String[] m_editContextMenuItems = null; // edit menu dialog content

    // file manager
    private FileManager m_fileManager;
    // remote path (GUID) of the file
    private String m_strRemotePath;

    private CloudAPIManager m_cloudApiManager;
    private static boolean m_bDelFirstPreview = false;

    private String m_strFilePassword;

    private BaseFileInfo m_conflictFileInfo;
    private BaseFileInfo m_fileInfoToChange;
    private ArrayList<BaseFileInfo> m_conflictFileList;
    public boolean hasMeasured;
    final Runnable toastMsg;
    private Handler progressHandler;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // After the process is recreated, the splash flag starts false again. It is restored from
        // the saved bundle, and logging is set up again only if the app had been initialised.
        if (! SplashActivity.m_isInitial) {
            SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
            if (SplashActivity.m_isInitial) {
                MyLog.setContext(this);
                MyLog.initLogArray();
                MyLog.d("PreviewActivity", "MyLog init over!!!!!");
            }
        }

        MyLog.d("PreviewActivity", "onCreate");

        CloudAPIManager.bDownloadSuccess = false;

        // Must run before super.onCreate adds any content. Android rejects window feature requests
        // made after content exists.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Stop here when the app was never initialised. super.onCreate has already run, so the
        // activity is in a valid state before it returns.
        if (!SplashActivity.m_isInitial) {
            return;
        }

        ViewTreeObserver viewTreeObserver = PreviewActivity.this.getWindow().findViewById(android.R.id.content).getViewTreeObserver();
        // Runs before every draw, but hasMeasured limits the measurement to the first pass.
        // Returning true lets the draw go ahead.
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (! hasMeasured) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    Rect outRect1 = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
                    Rect outRect2 = new Rect();
                    getWindow().findViewById(android.R.id.content).getDrawingRect(outRect2);
                    int titleBarHeight = getWindow().findViewById(android.R.id.content).getTop();

                    // The status bar height is the visible frame height minus the content height
                    // minus the content top. With a 1776 px frame, 1632 px content and a top of 0,
                    // this gives 144 px.
                    int statusBarHeight = outRect1.height() - outRect2.height() - titleBarHeight;

                    // With 1920 px height pixels, a 1776 px frame and a 144 px status bar, this
                    // stores (1920 - 1776) + 144 = 288 px.
                    int nTitleHeight = (outMetrics.heightPixels - outRect1.height()) + statusBarHeight;
                    PreferenceManager.getInstance(getApplication()).getInfo().setTitleHeight(nTitleHeight);
                    hasMeasured = true;
                }
                return true;
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The listener above has not fired yet, so this value is whatever an earlier measurement
        // stored.
        int nTitleHeight = PreferenceManager.getInstance(getApplicationContext()).getInfo().getTitleHeight();
        TypedValue tv = new TypedValue();
        if (curContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // The action bar height is added on top of the stored height. With 72 px stored and a
            // 168 px bar on a 1920 px screen, m_displayH becomes 1920 - 240 = 1680.
            nTitleHeight += TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        }
        // These display sizes are static and are used below to fit PDF pages to the screen.
        m_displayW = dm.widthPixels;
        m_displayH = dm.heightPixels - nTitleHeight;
        setTitle(getResources().getString(R.string.application_title_name));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAbContentView = LayoutInflater.from(this).inflate(R.layout.preview_action_bar, null);

        m_textviewFileName = (TextView) mAbContentView.findViewById(R.id.preview_title);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setCustomView(mAbContentView);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            // Back to last view
            layout_back = (LinearLayout) mAbContentView.findViewById(R.id.ab_layout_back);
            layout_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });
        }

        m_fileManager = FileManager.getInstance(this);
        m_fCacheDir = getCacheDir();

        // Get api manager object.
        m_cloudApiManager = CloudAPIManager.getInstance(PreviewActivity.this);

        // The flag is static and could still be set by an earlier instance, so it is cleared
        // before any download starts.
        PreviewActivity.m_bCancelDownload = false;
        // Restore status if not null
        m_data = (MyStoreData) getLastCustomNonConfigurationInstance();
        // A non-null value is retained only across a configuration change. That path restores
        // state instead of re-reading the intent and downloading again.
        if (null != m_data) {
            MyLog.addLog("PreviewActivity", "onCreate -> m_data != null", false);
            loadStoreData();
            // View 1 is the download view, so the saved percentage is shown again on its bar and
            // label.
            if (m_nCurrentViewID == 1) {
                PreviewActivity.this.loadView(m_nCurrentViewID);
                if (null != m_loadPro) {
                    this.m_loadPro.setProgress(m_nDownLoadPro);
                }
                if (null != m_loadHintTV) {
                    this.m_loadHintTV.setText(m_nDownLoadPro + " %");
                }
            } else if (m_nCurrentViewID == 2) {
                // For type 2, the flip monitor thread is started again for this instance. The file
                // itself is not reopened on this path.
                if (m_nFileType == 2) {
                    try {
                        m_bMonitor = true;
                        m_threadFlipMonitor = new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FlipMonitor();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }, "flipMonitor");
                        m_threadFlipMonitor.start();
                    } catch (Throwable e) {
                        Log.e("PreviewActivity", "Failed to start thread", e);
                        MyLog.e("PreviewActivity", "Failed to start thread", e);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        imgUtils.setJpgFileInfo(m_strSrcFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (m_nFileType == 1) {
                        doStartPrepareBackJpeg();
                    }
                }

                // A retained bitmap is shown directly when no reload is needed, which skips
                // decoding the page again.
                if (m_bmpCurrent != null && ! m_bNeedRelaod) {
                    m_mainPageView.setVisibility(View.INVISIBLE);
                    loadEditButtons(m_isEditView, false);
                    closeFormerlyLoaderingTitle();
                    m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, this);
                    showFlip(m_bmpCurrent, true);
                } else {
                    doFlip(true);
                }

                setCurrentPage(m_nPageNo);

                m_contextBuilder = new AlertDialog.Builder(this);
                ArrayList<String> itemList = new ArrayList<String>();
                itemList.add(getResources().getString(R.string.longclick_menu_item_share));
                itemList.add(getResources().getString(R.string.longclick_menu_item_mail));
                itemList.add(getResources().getString(R.string.longclick_menu_item_move));
                if (m_fileInfo != null) {
                    // The upload entry is offered only for local type 1 files whose stored merger
                    // type is not 3. The merger type defaults to 1 when unset.
                    if (m_fileInfo.getFileLocalType() == 1) {
                        SharedPreferences pref = curContext.getSharedPreferences("merger_type", Activity.MODE_PRIVATE);
                        int merType = pref.getInt("merger_type", 1);
                        if (merType != 3) {
                            itemList.add(getResources().getString(R.string.btn_cloud_upload_button));
                        }
                    }
                }
                // The array is created at the exact list size, so toArray fills it in place. The
                // assignment inside the call sets the field.
                itemList.toArray(m_sendContextMenuItems = new String[itemList.size()]);

                ArrayList<String> eitemList = new ArrayList<String>();
                eitemList.add(getResources().getString(R.string.longclick_menu_item_edit));
                eitemList.add(getResources().getString(R.string.longclick_menu_item_rename));
                eitemList.toArray(m_editContextMenuItems = new String[eitemList.size()]);
                initSeekPro();
            }
        } else {
            MyLog.addLog("PreviewActivity", "onCreate -> m_data == null", false);

            // Get arguments form intent object
            Intent oIntent = getIntent();
            m_nFileType = oIntent.getIntExtra("previewFileType", 1);
            m_nTotalPage = oIntent.getIntExtra("totalPage", 1);
            m_strSrcFile = oIntent.getStringExtra("srcFile");
            m_strRemotePath = oIntent.getStringExtra("remotepath");
            m_isEditView = oIntent.getBooleanExtra("editPreview", false);
            m_strFilePassword = oIntent.getStringExtra("filePassword");
            bFileOpen = (oIntent.getIntExtra("fileOpened", 0) == 1) ? true : false;

            m_fileInfoSel = (BaseFileInfo) oIntent.getSerializableExtra("m_fileInfoSel");
            if (null != PreviewActivity.m_fileInfoSel) {
                // Defaults to -1 when the caller passes no position.
                int nPosition = oIntent.getIntExtra("position", -1);
                // The sync list is locked because CloudAPIManager also works on it. If it holds
                // this entry, its copy replaces the one passed in the intent.
                synchronized (CloudAPIManager.m_synclist) {
                    if (CloudAPIManager.m_synclist.contains(FileManager.mTempFileList.get(nPosition))) {
                        int mPosition = CloudAPIManager.m_synclist.indexOf(FileManager.mTempFileList.get(nPosition));

                        m_fileInfoSel = CloudAPIManager.m_synclist.get(mPosition);
                    }
                }
                if (null != FileManager.mSearchFileList && null != FileManager.mTempFileList) {
                    int nPos = FileManager.mSearchFileList.indexOf(FileManager.mTempFileList.get(nPosition));
                    // The search list keeps its order: the new copy takes the old entry's index,
                    // or goes to the front if the old entry is absent.
                    if (nPos >= 0) {
                        FileManager.mSearchFileList.remove(FileManager.mTempFileList.get(nPosition));
                        FileManager.mSearchFileList.add(nPos, m_fileInfoSel);
                    } else {
                        FileManager.mSearchFileList.add(0, m_fileInfoSel);
                    }
                }
                // The temp list entry at the caller's position is replaced, so later lookups in
                // that list see the updated file info.
                FileManager.mTempFileList.remove(nPosition);
                FileManager.mTempFileList.add(nPosition, m_fileInfoSel);

                if (m_fileInfoSel.getFileLocalType() == 0) {
                    // The selected item is written to the DB only for local type 0 with a sync
                    // action other than 1 or 6.
                    if ((m_fileInfoSel.getSyncAction() != 1)
                            && (m_fileInfoSel.getSyncAction() != 6)) {
                        m_fileManager.addFolderInfoToDB(m_fileInfoSel, false);
                    }
                }
            }
            if (m_nFileType == 3) {
                // With "Do not sync", the page list and folder come from the intent, and the page
                // count is the list size.
                if ("Do not sync".equals(CloudPreferenceInfo.getInstance()
                        .getCloudType())) {
                    m_jpglist = oIntent.getStringArrayListExtra("previewFileList");
                    m_strFolderPath = oIntent.getStringExtra("folderPath");
                    m_nTotalPage = m_jpglist.size();
                    m_fileInfo = FileManager.getInstance(this).getPreviewFile(m_strSrcFile, m_strFolderPath);
                } else {
                    // If makeJPGList fails, the user is told the file is missing and the activity
                    // leaves.
                    try {
                        makeJPGList(false);
                    } catch (Exception e) {
                        m_strToastMessage = getString(R.string.err_msg_cloud_file_not_exist);
                        progressHandler.post(toastMsg);
                        backToMain();
                        return;
                    }
                }
            } else {
                // A remote path takes priority. The source path is then rebuilt as the folder path
                // plus the file name.
                if (null != m_strRemotePath && !m_strRemotePath.equals("")) {
                    PreviewActivity.m_fileInfo = m_fileManager.getItemByGUID(m_strRemotePath);
                    m_strSrcFile = m_fileInfo.getFolderPath() + File.separator + m_fileInfo.getName();
                } else {
                    m_previewList = oIntent.getStringArrayListExtra("previewFileList");
                    m_fileInfo = m_fileManager.getItemForFilePath(m_strSrcFile);
                }
            }

            if (!"Do not sync".equals(CloudPreferenceInfo.getInstance()
                    .getCloudType())) {
                // Type 3 checks the selected folder info for conflicts, and other types check the
                // file info.
                if (m_nFileType == 3) {
                    m_conflictFileInfo = m_fileInfoSel;
                } else {
                    m_conflictFileInfo = m_fileInfo;
                }
                m_conflictFileList = FileManager.mTempFileList;

                // if failed to create FileInfo object
                // finish current activity.
                if (m_conflictFileList == null || m_conflictFileInfo == null) {
                    MyLog.e("PreviewActivity", "Failed to create fileInfo");
                    m_strToastMessage = getString(R.string.err_msg_file_not_exist);
                    progressHandler.post(toastMsg);
                    backToMain();
                    return;
                }
            }

            if (m_fileInfo == null) {
                MyLog.e("PreviewActivity", "Failed to create fileInfo");
                m_strToastMessage = getString(R.string.err_msg_file_not_exist);
                progressHandler.post(toastMsg);
                backToMain();
                return;
            }

            // Sync action 2 maps to file action 1. Status 0 with action 5 maps to 2. Anything else
            // maps to 3, which previews locally without downloading.
            if (m_fileInfo.getSyncAction() == 2) {
                m_nFileAction = 1;
            } else if ((m_fileInfo.getSyncStatus() == 0)
                    && (m_fileInfo.getSyncAction() == 5)) {
                m_nFileAction = 2;
            } else {
                m_nFileAction = 3;
            }

            m_nPageNo = 1;
            // File action 3 goes straight to view 2. Actions 1 and 2 download first.
            if (m_nFileAction == 3) {
                m_nCurrentViewID = 2;
                PreviewActivity.this.intPreviewView();

                // clear the temporary preview folder
                File dir = new File(PreferenceManager.getSaveFolderPath() + tempPath);
                if (dir.exists() && dir.isDirectory()) {
                    File files[] = dir.listFiles();
                    if (null != files) {
                        for (int i = 0; i < files.length; i++) {
                            files[i].delete();
                        }
                    }
                }

                m_bDelFirstPreview = false;
                if (m_nFileType == 2) {
                    // The PDF is opened only if the caller has not opened it already. Its page
                    // count then overrides the count from the intent.
                    if (!bFileOpen) {
                        try {
                            PdfFileInfo.openFile(m_strSrcFile, m_strFilePassword, m_fCacheDir);
                            m_nTotalPage = PdfFileInfo.getTotalPage();
                            bFileOpen = true;
                        } catch (Throwable t) {
                            Log.e("PreviewActivity", "Failed to start thread", t);
                            MyLog.e("PreviewActivity", "Failed to start thread", t);
                            t.printStackTrace();
                        }
                    }
                    m_mainPageView.m_bIsScanSnapCreateImage = PdfFileInfo.checkIsScanSnapImage();
                    if (m_mainPageView.m_bIsScanSnapCreateImage) {
                        PdfFileInfo.clearStopParsingFlag();
                        PdfFileInfo.clearStopLoadingFlag();
                    }

                    // PDF pages are numbered from 1 and the size list from 0, so page 1 goes into
                    // slot 0. Each size is fitted to m_displayW by m_displayH.
                    for (int iIndex = 1; iIndex <= m_nTotalPage; iIndex++) {
                        PointF mPointF = PdfFileInfo.getPageSize(iIndex, m_displayW, m_displayH);
                        mListPageSize.add(iIndex - 1, mPointF);
                    }
                    // This appends m_nTotalPage - 1 nulls. A list that arrives with one entry ends
                    // up with one slot per page, for example 1 + 4 = 5 slots for 5 pages.
                    for (int iIndex = 1; iIndex < m_nTotalPage; iIndex++) {
                        m_previewList.add(null);
                    }

                    try {
                        m_bMonitor = true;
                        m_threadFlipMonitor = new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FlipMonitor();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }, "flipMonitor");
                        m_threadFlipMonitor.start();
                    } catch (Throwable e) {
                        Log.e("PreviewActivity", "Failed to start thread", e);
                        MyLog.e("PreviewActivity", "Failed to start thread", e);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        imgUtils.setJpgSrcFile(m_strSrcFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (m_nFileType == 1) {
                        doStartPrepareBackJpeg();
                    }
                }

                // The edit info list and the remaining count both start at the page count. The
                // count is final on this path because it was set before this point.
                if (m_isEditView) {
                    m_nPageNuRemain = m_nTotalPage;
                    m_fileEditInfoManager = new EditInfoListManager(this.m_nTotalPage);
                }

                // Any previous bitmap is recycled before doFlip loads page 1, which frees its
                // pixel memory.
                if (m_bmpCurrent != null) {
                    m_bmpCurrent.recycle();
                    m_bmpCurrent = null;
                }
                MyLog.addLog("PreviewActivity", "onCreate -> begin doFlip", false);
                doFlip(true);

                setCurrentPage(m_nPageNo);
                MyLog.addLog("PreviewActivity", "onCreate -> Load Res Over!!", false);
                initSeekPro();
            } else {
                if ("OneDrive".equals((CloudPreferenceInfo.getInstance()
                        .getCloudType()))) {
                    // 2147483648 bytes is 2 GiB, the 2048 MB shown in the message. OneDrive also
                    // rejects a file of exactly that size, while other services reject only larger
                    // files.
                    if (m_fileInfo.getSize() >= 2147483648L) {
                        m_strToastMessage = String.format(curContext.getResources().getString(
                                R.string.msg_sync_download_size_over), Long.valueOf(2048L));
                        progressHandler.post(toastMsg);
                        backToMain();
                        return;
                    }
                } else if (m_fileInfo.getSize() > 2147483648L) {
                    m_strToastMessage = String.format(curContext.getResources().getString(
                            R.string.msg_sync_download_size_over), Long.valueOf(2048L));
                    progressHandler.post(toastMsg);
                    backToMain();
                    return;
                }

                m_bIsFileUpload = false;
                getSameFileInfoInTempList();
                // a local file with the same name exists, ask whether to replace it
                if (null != m_fileInfoToChange && m_fileInfoToChange.getFileLocalType() == 1) {
                    loadView(1);
                    doShowReplaceDlg();
                } else {
                    if (m_nFileType == 3) {
                        // The folder must exist and be recorded in the DB before its pages are
                        // downloaded into it.
                        if (!FileManager.createFolder(m_strFolderPath)) {
                            m_strToastMessage = getString(R.string.error_during_download);
                            progressHandler.post(toastMsg);
                            backToMain();
                            return;
                        }

                        m_fileManager.addFolderInfoToDB(m_fileInfoSel, true);
                    }
                    // download
                    loadView(1);
                    // File action 2 downloads with sync action 7, and file action 1 downloads with
                    // sync action 2. Status 1 is set before the download call starts.
                    int nSynAction = 2;
                    if (m_nFileAction == 2) {
                        nSynAction = 7;
                    }
                    m_fileInfo.setSyncAction(nSynAction);
                    m_fileInfo.setSyncStatus(1);
                    MyLog.addLog("PreviewActivity", "onCreate -> m_cloudApiManager.donwload begin!!", false);
                    m_cloudApiManager.donwload(m_fileInfo);
                    // On this path, m_nTotalPage still comes from the intent, so the edit info is
                    // sized by the caller's count.
                    if (m_isEditView) {
                        m_nPageNuRemain = m_nTotalPage;
                        m_fileEditInfoManager = new EditInfoListManager(this.m_nTotalPage);
                    }
                }
            }

            MyLog.addLog("PreviewActivity", "onCreate -> Begin Load Res!!", false);

            // The same menus are built on the restore path. Both must match so a configuration
            // change does not alter what the user sees.
            m_contextBuilder = new AlertDialog.Builder(this);
            ArrayList<String> itemList = new ArrayList<String>();
            itemList.add(getResources().getString(R.string.longclick_menu_item_share));
            itemList.add(getResources().getString(R.string.longclick_menu_item_mail));
            itemList.add(getResources().getString(R.string.longclick_menu_item_move));
            if (m_fileInfo != null) {
                if (m_fileInfo.getFileLocalType() == 1) {
                    SharedPreferences pref = curContext.getSharedPreferences("merger_type", Activity.MODE_PRIVATE);
                    int merType = pref.getInt("merger_type", 1);
                    if (merType != 3) {
                        itemList.add(getResources().getString(R.string.btn_cloud_upload_button));
                    }
                }
            }
            itemList.toArray(m_sendContextMenuItems = new String[itemList.size()]);

            ArrayList<String> eitemList = new ArrayList<String>();
            eitemList.add(getResources().getString(R.string.longclick_menu_item_edit));
            eitemList.add(getResources().getString(R.string.longclick_menu_item_rename));
            eitemList.toArray(m_editContextMenuItems = new String[eitemList.size()]);
        }
        setFileNameTitle();
        MyLog.addLog("PreviewActivity", "onCreate -> Over", false);
    }
}
