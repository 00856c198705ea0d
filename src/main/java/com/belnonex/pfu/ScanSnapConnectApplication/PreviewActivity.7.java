package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
        ViewSwitcher.ViewFactory
{
    static private String m_strSrcFile;

    private int m_nTotalPage;

    static public boolean bOpenByOtherSoft;

    static public boolean m_isEditView;

    private HDPageView m_mainPageView;

    private boolean m_bproDialogShow = false;

    private boolean m_bCancelProDialogShow = false;

    private static int m_nFileType;

    private ProgressDialog m_progDailog;

    private String m_strFolderPath = null;

    private boolean m_bFinish = false;

    public static BaseFileInfo m_fileInfo;

    public static BaseFileInfo m_fileInfoSel;

    public static boolean bMoveSingleFileInFolder;

    private static AlertDialog m_renameMenu;

    /**
     * Animation for the next load: 1 shows the current page, 2 the next, 3 the previous, as set in
     * getPageLoadSaveErr.
     */
    public int m_nLoadPosition = 0;

    private String[] m_editContextMenuItems;

    private boolean m_bEdited;

    private boolean m_bButtonPressed = false;

    private AlertDialog.Builder m_contextBuilder;

    public static Object m_previewWaitObj = new Object();

    private int m_nCurrentViewID = 0;

    private static boolean m_bPasswordOpen = false;

    private Object m_passwordWaitObj;

    private AlertDialog m_backEditDlg;

    private FileManager m_fileManager;

    private EditInfoListManager m_fileEditInfoManager;

    private TextView m_textviewFileName;

    private boolean bFileOpen = false;

    private Bitmap m_bmpCurrent = null;

    /*
     * Current page number, starting from 1
     */
    public static int m_nPageNo;

    /** file list of folder */
    public static ArrayList<String> m_jpglist;

    private int m_nPageNuRemain;

    private boolean m_bShowMoveAnimation = true;

    /**
     * Picks the page to show after a page failed to load or save. Page numbers are 1-based and
     * page n is m_jpglist.get(n - 1). The first page file that still exists at or after m_nPageNo
     * wins; failing that, the nearest one before it; failing both, page 1. It also sets
     * m_nLoadPosition for the animation.
     */
    private int getPageLoadSaveErr()
    {
        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Begin", false);
        if (m_nTotalPage == 1)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : total page is 1", false);
            m_nLoadPosition = 1;
            return 1;
        }
        int pageNo = m_nPageNo;
        int curPage = pageNo;
        boolean isChk = false;
        String file;
        File fileObj = null;

        // look forward from the current page for a page that still exists
        for (int i = pageNo; i <= m_nTotalPage; i++)
        {
            try
            {
                file = m_jpglist.get(i - 1);
                fileObj = new File(file);
                if (fileObj.exists())
                {
                    curPage = i;
                    isChk = true;
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : the page is " + i,
                            false);
                    break;
                }
            } catch (Exception e)
            {
                MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : catch exception" + e,
                        false);
            }

        }
        // If no following page exists, check back
        if (!isChk)
        {
            // Stays 1 when no earlier page file exists either.
            curPage = 1;
            for (int i = m_nPageNo - 1; i > 0; i--)
            {
                try
                {
                    file = m_jpglist.get(i - 1);
                    fileObj = new File(file);
                    if (fileObj.exists())
                    {
                        curPage = i;
                        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : before : the page is " + i,
                                false);
                        break;
                    }
                } catch (Exception e)
                {
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : before : catch exception" + e,
                            false);
                }

            }
        }
        // set animation flag
        if (curPage > pageNo)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show next ", false);
            m_nLoadPosition = 2;
        }
        else if (curPage < pageNo)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show pre ", false);
            m_nLoadPosition = 3;
        }
        else
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show current ",
                    false);
            m_nLoadPosition = 1;
        }

        // if there are deleted pages in the pages before current page , go to
        // check and get the real current page
        if (curPage > 1)
        {
            for (int i = curPage; i > 0; i--)
            {
                try
                {
                    file = m_jpglist.get(i - 1);
                    fileObj = new File(file);
                    if (!fileObj.exists())
                    {
                        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : the page is " + i,
                                false);
                        curPage = curPage - 1;
                        break;
                    }
                } catch (Exception e)
                {
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : the before deleted page is " + i,
                            false);
                }
            }
        }
        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over" + curPage, false);
        return curPage;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_isEditView)
        {
            MyLog.addLog("PreviewActivity", "Back button clicked", false);
            // Ignores a repeated back press while one is being handled.
            if (m_bButtonPressed)
            {
                MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
                return false;
            }
            m_bButtonPressed = true;
            // With unsaved edits the key is not passed to super. The activity stays until Yes in
            // the confirm dialog.
            if (m_bEdited)
            {
                doShowBackDlg();
                m_bButtonPressed = false;
                return false;
            }
            m_bButtonPressed = false;
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }

    }

    private void doShowBackDlg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_edit_key_pressed));

        builder.setPositiveButton(getString(R.string.scan_stop_delete_button_yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cleared first so the activity is no longer treated as edited when it
                        // goes back.
                        m_bEdited = false;
                        onBackPressed();
                    }
                });

        builder.setNegativeButton(getString(R.string.scan_stop_delete_button_no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

        m_backEditDlg = builder.create();
        // Only the buttons close it by touch; touching outside does nothing.
        m_backEditDlg.setCanceledOnTouchOutside(false);
        m_backEditDlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the init flag and the dialog flags so they can be read back when the activity is
        // recreated.
        outState.putBoolean("init", SplashActivity.m_isInitial);
        outState.putBoolean("bproDialog", m_bproDialogShow);
        outState.putBoolean("bCancelProDialogShow", m_bCancelProDialogShow);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        onRestartUpdateUI();
    }

    @Override
    protected void onResume()
    {
        Log.d("PreviewActivity", "onResume");
        super.onResume();
        onResumeUpdateUI();
    }

    private void onRestartUpdateUI()
    {
        // onRestart runs before onResume, and curContext is set to this only in onResumeUpdateUI.
        // So this check sees the value left before this activity came back.
        if (!(curContext instanceof ScannerReadingProActivity))
            return;
        if (m_nCurrentViewID == 2)
        {
            m_mainPageView.calLenAndWidth();
            if (m_nFileType != 2)
            {
                try
                {
                    imgUtils.setJpgFileInfo(m_strSrcFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Redraws the cached bitmap with no move animation, since the page did not change.
            if (m_bmpCurrent != null)
            {
                m_mainPageView.setVisibility(View.INVISIBLE);
                loadEditButtons(m_isEditView, false);
                m_bShowMoveAnimation = false;
                m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, PreviewActivity.this);
                showFlip(m_bmpCurrent, true);
            }
        }
        else if (m_nCurrentViewID == 1)
        {
            if (!CloudAPIManager.bDownloadFinished)
                intLoadView();
            else
            {
                // PDF parsing and the password wait block, so they run off the UI thread.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {

                            m_strSrcFile = m_fileInfo.getFullPathName();

                            if (m_nFileType == 2)
                            {
                                try
                                {
                                    MyLog.addLog("PreviewActivity",
                                            "Save Over --> Begin to open PDF is " + m_strSrcFile, false);

                                    // With "Do not sync" nothing is parsed or loaded here for type
                                    // 2 files.
                                    if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                                    {
                                        m_fileInfo.onParseFile(curContext);
                                        bFileOpen = true;
                                        if (m_fileInfo.isEncrypted())
                                        {
                                            // Disable screen rotation
                                            forbitScreenRotate();
                                            doShowPasswordDlg();
                                            // Blocks this thread until m_passwordWaitObj is
                                            // notified. m_bPasswordOpen then decides whether to
                                            // load or finish. Rotation is allowed again only on
                                            // the success path.
                                            synchronized (m_passwordWaitObj)
                                            {
                                                m_passwordWaitObj.wait();
                                            }
                                            if (!m_bPasswordOpen)
                                            {
                                                finish();
                                                return;
                                            }
                                            allowScreenRotate();
                                        }
                                        m_nLoadPosition = 1;
                                        loadView(2);
                                    }
                                } catch (Throwable e)
                                {
                                    Log.e("PreviewActivity", "loadPreview :" + "Err occur when initial PDF", e);
                                    MyLog.e("PreviewActivity", "loadPreview :" + "Err occur when initial PDF", e);
                                    e.printStackTrace();
                                    finish();
                                    return;
                                }
                            }
                            else
                            {
                                m_nLoadPosition = 1;
                                loadView(2);
                            }

                        } catch (Throwable e)
                        {
                            e.printStackTrace();
                            MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a "
                                    + e, false);
                        }
                    }
                }.start();
            }
            // Dismissed at once; it does not wait for the thread above.
            if (m_progDailog != null)
            {
                m_progDailog.dismiss();
            }
        }
    }

    /**
     * Runs on every resume. Except on the early returns, it ends by waking threads waiting on
     * m_previewWaitObj.
     */
    private void onResumeUpdateUI()
    {
        m_bFinish = false;
        curContext = this;

        if (m_nFileType == 3)
        {
            // Every page of the folder is gone. The folder item is deleted and the app returns to
            // MainActivity. If the delete fails, preview continues with the empty list.
            if (m_jpglist != null && m_jpglist.size() == 0)
            {
                FolderFileInfo fileInfoFolder = new FolderFileInfo();
                BaseFileInfo fileSrc = m_fileManager.getItemForFilePath(m_strFolderPath);
                bMoveSingleFileInFolder = false;
                if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")))
                {
                    fileSrc = m_fileInfoSel;
                    // Unless the sync action is 1, the folder's size is reset to the sum of its
                    // remaining sub-files and its page count to their number. Example: sub-files
                    // of 100 and 250 bytes give size 350 and 2 pages.
                    if (fileSrc.getSyncAction() != 1)
                    {
                        MainActivity.m_bNeedDelInList = false;
                        fileSrc.setSyncStatus(0);
                        long size = 0;
                        for (BaseFileInfo fileinfo : fileSrc.m_SubFileList)
                        {
                            size += fileinfo.getSize();
                        }
                        fileSrc.setSize(size);
                        fileSrc.setTotalPage(fileSrc.m_SubFileList.size());
                    }

                }

                if (m_fileManager.deleteFile(getApplicationContext(), fileSrc))
                {
                    if (m_jpglist != null)
                    {
                        m_jpglist.clear();
                        m_jpglist = null;
                    }
                    Intent i = new Intent();
                    i.setClass(PreviewActivity.this, MainActivity.class);
                    // CLEAR_TOP drops the activities above an existing MainActivity instead of
                    // stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PreviewActivity.this.startActivity(i);
                    PreviewActivity.this.finish();
                    return;
                }
            }

            if (bMoveSingleFileInFolder)
            {
                // m_nPageNo must lie in 1..m_jpglist.size() here, or the get below throws.
                m_nTotalPage = m_jpglist.size();

                if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                {
                    m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
                    m_fileInfo = FileManager.getInstance(PreviewActivity.this).getPreviewFile(m_strSrcFile,
                            m_strFolderPath);
                }
                else
                {
                    loadJPG();
                }
                setCurrentPage(m_nPageNo);
                initSeekPro();
                try
                {
                    // True whenever m_nPageNo is at most m_nTotalPage, which holds for any valid
                    // page.
                    if (m_nPageNo < m_nTotalPage + 1)
                        doFlip(true);
                    else
                        doFlip(false);
                } catch (Exception e)
                {
                    Log.e("debug", "decodeFile wrong");
                }
                setFileNameTitle();

            }
            if (bOpenByOtherSoft)
            {
                // Returns to MainActivity when judgeSrcFolderChange returns false. Unlike the
                // branch above, this one does not finish the activity.
                if (!m_fileManager.judgeSrcFolderChange(m_fileInfo.getFolderPath()))
                {
                    if (m_jpglist != null)
                    {
                        m_jpglist.clear();
                        m_jpglist = null;
                    }
                    Intent i = new Intent();
                    i.setClass(PreviewActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PreviewActivity.this.startActivity(i);
                    return;
                }
                else
                {
                    // Pages were removed while away: reload the current page, rebuild the seek
                    // bar, and refresh the folder item.
                    if (m_nTotalPage > m_jpglist.size())
                    {

                        FolderFileInfo fileInfoFolder = new FolderFileInfo();
                        BaseFileInfo fileSrc = null;
                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                        {
                            fileSrc = m_fileInfoSel;
                        }
                        else
                        {
                            fileSrc = m_fileManager.getItemForFilePath(m_strFolderPath);
                        }
                        m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
                        m_nTotalPage = m_jpglist.size();
                        initSeekPro();

                        m_fileInfo = new JpgFileInfo();
                        m_fileInfo = FileManager.getInstance(PreviewActivity.this).getPreviewFile(m_strSrcFile,
                                m_strFolderPath);

                        doFlip(true);
                        setCurrentPage(m_nPageNo);
                        setFileNameTitle();
                        m_fileManager.checkFileAndModifiy(getApplicationContext(), fileSrc, true);

                        // Wakes threads waiting on FileManager.m_list after the folder item has
                        // been checked.
                        synchronized (FileManager.m_list)
                        {
                            FileManager.m_list.notifyAll();
                        }
                    }
                }
            }
        }

        synchronized (m_previewWaitObj)
        {
            m_previewWaitObj.notifyAll();
        }
    }

    private void doShowEditListDlg()
    {
        // When storage is missing, the no-save-directory dialog is shown, but the menu below is
        // still built.
        boolean isSDStatusMounted = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        if (isSDStatusMounted && ConnectionManager.m_bSDCardExists)
        {
            // Folder files (type 3) pass false to checkFileModified, all others true. A true
            // result aborts the menu.
            if (m_nFileType == 3)
            {
                if (checkFileModified(false))
                    return;
            }
            else
            {
                if (checkFileModified(true))
                    return;
            }

        }
        else
        {
            // Goes through the service binder when bound, otherwise the activity's own dialog.
            if (m_serviceBinder != null)
                m_serviceBinder.doShowNoSaveDirectoryDlg();
            else
                doShowNoSaveDirectoryDlg();
        }

        if (m_fileManager.checkFileEditable(m_fileInfo))
        {
            m_contextBuilder.setTitle(m_textviewFileName.getText().toString());
            // Items are given as an empty array and the real entries are added as footer views.
            // The click position is therefore the footer's index: 0 is the first entry of
            // m_editContextMenuItems (edit), 1 the second (rename).
            m_contextBuilder.setItems(new String[0], new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    boolean isSDStatusMounted = (Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED));
                    if (m_textviewFileName.getText().toString() == null)
                    {
                        return;
                    }
                    if (m_strSrcFile == null)
                    {
                        return;
                    }
                    switch (which)
                    {
                        case 0:
                            MyLog.addLog("PreviewActivity", "MENU_ITEM_FOLDER_EDIT choose!!!", false);
                            if (ConnectionManager.m_bSDCardExists && isSDStatusMounted)
                            {
                                if (m_serviceMessenger != null)
                                {
                                    // No edit mode while a scan is running.
                                    if (m_bIsScaning)
                                    {
                                        MyLog.addLog("PreviewActivity",
                                                "MENU_ITEM_FOLDER_EDIT choose , now is scanning", false);
                                        return;
                                    }
                                    m_isEditView = true;

                                    // Message 300 is sent only when bNeedRegister() is false. A
                                    // send failure is logged and edit mode still starts.
                                    if (!bNeedRegister())
                                    {
                                        try
                                        {
                                            Message msg = Message.obtain(null, 300);
                                            m_serviceMessenger.send(msg);
                                        } catch (Throwable e)
                                        {
                                            Log.e("PreviewActivity",
                                                    "Failed to send finish message from Preview activity.", e);
                                            MyLog.e("PreviewActivity",
                                                    "Failed to send finish message from Preview activity", e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                MyLog.addLog("PreviewActivity", "MENU_ITEM_FOLDER_EDIT choose , begin Initial",
                                        false);
                                m_isEditView = true;
                                m_bButtonPressed = false;
                                // Edit state is sized to the current page count. m_bEdited starts
                                // false, so back leaves without asking until a change is made.
                                m_nPageNuRemain = m_nTotalPage;
                                m_bEdited = false;
                                m_fileEditInfoManager = new EditInfoListManager(m_nTotalPage);
                                loadEditButtons(m_isEditView, false);
                            }
                            else
                            {
                                if (m_serviceBinder != null)
                                    m_serviceBinder.doShowNoSaveDirectoryDlg();
                                else
                                    doShowNoSaveDirectoryDlg();
                            }
                            break;
                        case 1:
                            // Renaming a cloud-synced file needs the network. It is refused with a
                            // 5-second message when sync is on, the file is not local type 1, its
                            // sync action is not 1, and no network is available.
                            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                                    && !(m_fileInfo.getFileLocalType() == 1)
                                    && !(m_fileInfo.getSyncAction() == 1)
                                    && !CloudAPIManager.isNetworkAvailable(PreviewActivity.this))
                            {
                                MyToast.showMyToastOrDialog(
                                        PreviewActivity.this,
                                        getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                        5000);
                                break;
                            }
                            else
                            {
                                onRename();
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
            m_renameMenu = m_contextBuilder.create();
            for (int i = 0; i < m_editContextMenuItems.length; i++)
            {
                DialogItemView view = new DialogItemView(PreviewActivity.this, m_editContextMenuItems[i]);
                m_renameMenu.getListView().addFooterView(view);
            }
            m_renameMenu.show();
        }
        else
        {
            // Same network rule as the rename menu entry, used when the file is not editable and
            // rename is offered directly.
            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                    && !(m_fileInfo.getFileLocalType() == 1)
                    && !(m_fileInfo.getSyncAction() == 1)
                    && !CloudAPIManager.isNetworkAvailable(PreviewActivity.this))
            {
                MyToast.showMyToastOrDialog(PreviewActivity.this,
                        getResources().getString(R.string.msg_sync_failed_rename_cloud_file), 5000);
                return;
            }
            onRename();
        }
    }

}
