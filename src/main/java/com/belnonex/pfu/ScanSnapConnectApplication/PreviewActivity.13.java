package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

    private static boolean m_bDelFirstPreview;
    private static String m_strSrcFile;
    private static int m_nFileType;
    public  static ArrayList<String> m_jpglist;   // Preview list
    public static int m_nPageNo;                    // current page number
    private static int m_displayW;
    private static int m_displayH;
    private static File m_fCacheDir;
    public static boolean m_isEditView;
    public static boolean m_isRefresh;
    public static boolean m_isLoadingHD;

    public static BaseFileInfo m_fileInfo;
    public static BaseFileInfo m_fileInfoSel;
    public static boolean bMoveSingleFileInFolder;
    AlertDialog m_fileExistDlg;
    DocumentFile df;

    private boolean m_bEdited;
    private boolean m_bPreviewMaking;
    private LinearLayout m_deleteMarkLayout;
    private EditInfoListManager m_fileEditInfoManager;
    private FileManager m_fileManager;
    private HDPageView m_mainPageView;
    private int m_nPageNuRemain;
    private int m_nTotalPage;
    ArrayList<String> m_previewList;
    private Bitmap m_bmpCurrent = null;
    private String m_strFolderPath = null;
    private Bitmap m_bmpRotateTemp = null;

    class EditInfo {
      int nPageNum;
      boolean bEdited;    // Is this page edited or not.
      boolean bDeleted;   // Is this page deleted or not.
      int nRotatedAng;    // Rotated angle of this page.

      public EditInfo(int nPageNum) {
        init(nPageNum);
      }

      /**
       * Initialize Editing information.
       */
      private void init(int nPageNum) {
        this.nPageNum = nPageNum;

        this.bEdited = false;
        this.bDeleted = false;
        this.nRotatedAng = 0;
      }

      /**
       * Update EditInfo.
       */
      protected void updateEditInfo(boolean bDelete, int nRotatedAngle) {
        // A true bDelete toggles the delete mark, so a second delete on the same page restores it.
        if (bDelete) {
          if (this.bDeleted == true) {
            this.bDeleted = false;
          } else {
            this.bDeleted = true;
          }
        }

        // An angle of 0 leaves the stored rotation unchanged, so 0 cannot reset a rotated page.
        // Angles of 360 or more wrap, e.g. 270 + 90 = 360 is stored as 0.
        if (nRotatedAngle != 0) {
          if (nRotatedAngle >= 360) {

            this.nRotatedAng = nRotatedAngle % 360;
          } else {
            this.nRotatedAng = nRotatedAngle;
          }
        }

        // bEdited is derived, so a page deleted and then restored, or turned back to 0 degrees,
        // counts as unedited again.
        if (this.bDeleted == true || this.nRotatedAng != 0) {
          this.bEdited = true;
        } else {
          this.bEdited = false;
        }

      }
    }

    /**
     * Begin create thumnail preview.
     * 
     * @param nBasePageNo Thumnail create base page number.
     */
    protected void createPreviews(final int nBasePageNo) {
        try {
          MyLog.addLog("PreviewActivity", "createPreviews -> begin " + m_nTotalPage, false);
          int nBegin = 1;
          if (m_nTotalPage <= 1) {
            return;
          }
          // Offsets run from 1 to m_nTotalPage - 1, which reaches both ends from any base page.
          while (nBegin < m_nTotalPage) {
            // m_bPreviewMaking is checked before each page so that clearing it stops the work
            // between pages.
            if (!m_bPreviewMaking) {
              return;
            }

            int n = nBasePageNo + nBegin;

            MyLog.addLog("PreviewActivity", "createPreviews -> check to create preview number " + n, false);
            if (n <= m_nTotalPage) {
              // A null entry means that page has no preview file yet. Entries that are already
              // filled are skipped.
              if (m_previewList.get(n - 1) == null) {

                MyLog.addLog("PreviewActivity", "createPreviews -> begin to create preview " + n, false);
                createSinglePreview(n);
                MyLog.addLog("PreviewActivity", "createPreviews -> create preview over" + n, false);
              }
            }

            if (!m_bPreviewMaking) {
              return;
            }

            n = nBasePageNo - nBegin;
            MyLog.addLog("PreviewActivity", "createPreviews -> check to create before preview number " + n, false);
            if (n > 0) {

              if (m_previewList.get(n - 1) == null) {
                MyLog.addLog("PreviewActivity", "createPreviews -> begin to create before preview number " + n, false);
                createSinglePreview(n);
                MyLog.addLog("PreviewActivity", "createPreviews -> create before preview number over" + n, false);
              }
            }

            nBegin++;
          }
        } catch (Throwable e) {
          Log.e("PreviewActivity", "Failed to create thumnail");
          MyLog.e("PreviewActivity", "Failed to create thumnail", e);
          e.printStackTrace();
        }
        MyLog.addLog("PreviewActivity", "createPreviews -> over ", false);

    }

    /**
     * Toggle the delete mark of the current page.
     *
     * @return - Operation if successful.
     */
    protected boolean doDelete() {
      MyLog.addLog("PreviewActivity", "doDelete : Begin", false);
      if (this.m_fileEditInfoManager != null) {

        // Edit info is indexed from 0, while m_nPageNo counts from 1.
        EditInfo editInfo = this.m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
        if (editInfo != null) {
          editInfo.updateEditInfo(true, 0);
          this.m_fileEditInfoManager.updateEditedPageList(editInfo);

          if (editInfo.bDeleted) {
            // m_nPageNuRemain follows the toggle, so it goes down when a page is marked and back
            // up when the mark is removed.
            --m_nPageNuRemain;
            m_deleteMarkLayout.setVisibility(View.VISIBLE);
          } else {
            ++m_nPageNuRemain;
            m_deleteMarkLayout.setVisibility(View.GONE);
          }

          // An unedited page does not clear m_bEdited on its own. The manager is asked whether any
          // other page is still edited.
          if(editInfo.bEdited) {
            m_bEdited = true;
          } else {
            m_bEdited = this.m_fileEditInfoManager.isEdited();
          }

          this.loadEditButtons(m_isEditView, false);

          MyLog.addLog("PreviewActivity", "doDelete : Over", false);

          return true;
        } else {
          MyLog.addLog("PreviewActivity", "doDelete : Failed to get edit info : at number "+m_nPageNo, false);

          return false;
        }
      } else {
        MyLog.addLog("PreviewActivity", "doDelete : m_fileEditInfoManager is null", false);

        return false;
      }
    }

    /**
     * Rotate the current page.
     *
     * @param nAngle - Rotated angle.
     *
     * @return - Operation if successful.
     */
    protected boolean doRotate(final int nAngle, Bitmap bmp) {
      MyLog.addLog("PreviewActivity", "doRotate : Begin : load HD preview " + m_isLoadingHD, false);
      try {
        // Polls in 100 ms steps until the HD load finishes, so the rotation works on the final
        // bitmap. An interrupt gives up and returns false.
        do {
          if (m_isLoadingHD) {
            Thread.sleep(100);
          }
        } while (m_isLoadingHD);
      } catch (Exception e) {
        MyLog.addLog("PreviewActivity", "create rotate bmp , wait load HD preview err "+e, false);
        return false;
      }
      // Recycle the old bmp first.
      if (m_bmpRotateTemp != null) {
        MyLog.addLog("PreviewActivity", "create rotate bmp , m_bmpRotateTemp is recycle "+ m_bmpRotateTemp, false);
        m_bmpRotateTemp.recycle();
        m_bmpRotateTemp = null;
      }

      Bitmap mNewBmp = createRotateBmp(nAngle, bmp);

      if (mNewBmp != null) {
        EditInfo editInfo = this.m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
        if (editInfo != null) {
          // The stored angle is cumulative: two 90-degree turns store 180. The page view is then
          // given the cumulative angle here, but only the step nAngle in setPage.
          editInfo.updateEditInfo(false, editInfo.nRotatedAng + nAngle);

          m_mainPageView.setRotateAngle(editInfo.nRotatedAng);

          this.m_fileEditInfoManager.updateEditedPageList(editInfo);

          if(editInfo.bEdited) {
            m_bEdited = true;
          } else {
            m_bEdited = this.m_fileEditInfoManager.isEdited();
          }

          //The old one should be recycled later
          if (m_bmpCurrent != null)
            m_bmpRotateTemp = m_bmpCurrent;
          // Store current Bitmap
          m_bmpCurrent = mNewBmp;

          // A page of a folder is shown with file type 1
          if (m_nFileType == 3) {
            m_mainPageView.setPage(m_nPageNo, m_strSrcFile, mNewBmp, 1,false, nAngle);
          }else{
            m_mainPageView.setPage(m_nPageNo, m_strSrcFile, mNewBmp, m_nFileType,false, nAngle);
          }

          this.updatePageView(true);

          this.doUpdateEditButton(true);
          MyLog.addLog("PreviewActivity", "doRotate : Over", false);
          return true;
        } else {
          // The rotated bitmap is freed here because no page took ownership of it.
          if(mNewBmp != null) {
            mNewBmp.recycle();
          }
          MyLog.addLog("PreviewActivity", "doRotate : Failed to createRotatePreview : page info is null", false);
          return false;
        }
      }else {
        MyLog.addLog("PreviewActivity", "doRotate : Failed to createRotatePreview", false);
        return false;
      }
    }

    /**
     * Create a new rotated bitmap.
     */
    public Bitmap createRotateBmp(float nRotatedAngle, Bitmap bmp) {
      MyLog.addLog("PreviewActivity", "createRotateBmp : Begin", false);

      Bitmap nBmpNew = null;

      try {
        if (bmp == null) {
          MyLog.addLog("PreviewActivity", "createRotateBmp : current bmp is null", false);
          return null;
        }
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(nRotatedAngle);

        nBmpNew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);

      } catch (Throwable e) {
        MyLog.addLog("PreviewActivity", "createRotateBmp : Over catch exception "+e, false);
      }

      MyLog.addLog("PreviewActivity", "createRotateBmp : Over", false);

      return nBmpNew;
    }

    protected void createSinglePreview(int n) {
      try {
        MyLog.addLog("PreviewActivity", "createSinglePreview -> begin " + n, false);
        String strPreview = FileManager.getPreviewPathName(PreviewActivity.this,
                m_strSrcFile, n, false);
        MyLog.addLog("PreviewActivity", "createSinglePreview -> get strPreview " + strPreview, false);


        Bitmap bmp = null;

        // Index 2 of the stack trace is the method that called createSinglePreview, so the memory
        // log is tagged with the caller.
        MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());

        // The first attempt uses 1.5 load ratios. If no bitmap comes back, the page is loaded
        // again with 0.0 and 1.0.
        bmp = PdfFileInfo.getImage(n - 1, m_displayW, m_displayH,
                m_fCacheDir, 1.5F,
                1.5F);

        MyLog.addLog("PreviewActivity", "createSinglePreview -> get bmp over " + bmp, false);

        if (bmp == null) {// If the bitmap could not be loaded, change the
          // loading ratio to retry
          MyLog.addLog("PreviewActivity", "createSinglePreview -> bmp is null get again " + n, false);
          bmp = PdfFileInfo.getImage(n-1, m_displayW, m_displayH, m_fCacheDir,
                  0.0F, 1.0F);
          MyLog.addLog("PreviewActivity", "createSinglePreview -> get bmp again over " + bmp, false);

          // m_bDelFirstPreview records whether page 1 needed the fallback load.
          if (n == 1) {
            m_bDelFirstPreview = true;
          }
        } else {
          if (n == 1) {
            m_bDelFirstPreview = false;
          }
        }

        MyLog.addLog("PreviewActivity", "createSinglePreview -> create bmp over " + bmp, false);

        if (bmp != null) {
          MyLog.addLog("PreviewActivity", "createSinglePreview -> begin create bmp to png " + n, false);
          if (strPreview != null) {
            FileOutputStream out = new FileOutputStream(strPreview);
            bmp.compress(Bitmap.CompressFormat.PNG, 70, out);
            // The bitmap is freed once the PNG is written. The list entry is set only after the
            // file exists, so a failed write leaves it null and the page is retried.
            bmp.recycle();
            out.close();

            m_previewList.set(n - 1, strPreview);

            MyLog.addLog("PreviewActivity", "createSinglePreview -> create bmp to png over " + n, false);
          }

        }
      } catch (Throwable e) {
        Log.e("PreviewActivity", "Failed to create thumnail");
        MyLog.e("PreviewActivity", "Failed to create thumnail", e);
        e.printStackTrace();
      }
      MyLog.addLog("PreviewActivity", "createSinglePreview -> over ", false);

    }
  public boolean isBackAvailable;
  private synchronized void setBackAvailable(boolean isBackAvailable) {
    // The log shows the value from before the change.
    Log.i("PreviewActivity", "isBackAvailable value : "+this.isBackAvailable);
    this.isBackAvailable = isBackAvailable;
  }
  private Intent safReturnIntent;
  private boolean drawOver;
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if(safReturnIntent != null) {
      // drawOver is set only while a storage-picker result is waiting to be handled.
      drawOver = true;
    }
  }
  ProgressDialog m_moveFileprogDailog;
  final Handler progressHandlerForSaf;
  final Runnable toastMsgForSaf;
  final Runnable moveFailRunnable;
  /**
   * Can run on a worker thread, so the progress dialog is created through progressHandlerForSaf.
   * Earlier dialogs are dismissed first so that only one is shown.
   */
  private void move(Intent data){

    if (m_moveFileprogDailog != null) {
      m_moveFileprogDailog.dismiss();
      m_moveFileprogDailog = null;
    }

    if (m_fileExistDlg != null) {
      m_fileExistDlg.dismiss();
      m_fileExistDlg = null;
    }

    progressHandlerForSaf.post(new Runnable() {
      @Override
      public void run() {
        m_moveFileprogDailog = ProgressDialog.show
                (PreviewActivity.this,
                        getResources().getString(R.string.move_file_here),
                        getResources().getString(R.string.move_file_moving));
      }
    });


    // File type 3 is a page inside a folder. Only that one page is moved, and the folder stays in
    // place.
    if(m_nFileType == 3) {
      bMoveSingleFileInFolder = true;
      new FolderFileInfo();
      BaseFileInfo selectFolderObbInfo;

      String sourceFolderPath;
      // Without cloud sync the local folder path is used. Otherwise the path of the selected
      // folder entry is used.
      if("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
        sourceFolderPath = m_strFolderPath;
      } else {
        sourceFolderPath = m_fileInfoSel.getFullPathName();
      }

      selectFolderObbInfo = m_fileManager.getItemForFilePath(sourceFolderPath);

      BaseFileInfo previewFileInfo = m_fileManager.getPreviewFile(m_fileInfo.getFullPathName(), sourceFolderPath);


      if(MoveFileActivity.m_isMoved = m_fileManager.moveFileTo(PreviewActivity.this, previewFileInfo.getFullPathName(),
              data.getData().toString(), previewFileInfo.getFileType(), previewFileInfo.getName())) {
        Long oldSize = previewFileInfo.getSize();

        boolean isDeleted = true;
        boolean isAdd = !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                && selectFolderObbInfo.getFileLocalType() != 1
                && selectFolderObbInfo.getSyncStatus() != 1;
        //Check the corresponding record in the folder's sub file list
        //Mark as download action
        if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                && selectFolderObbInfo != null && selectFolderObbInfo.m_SubFileList != null){
          BaseFileInfo delInfo = null;
          // Looks for the folder's record of the moved page by name. Pages that are local-only or
          // have sync status 1 lose their record; only when no other record is left is the whole
          // folder dropped from the sync and temporary lists. Any other page is marked with sync
          // action 2 and kept, so isDeleted is false.
          for(BaseFileInfo subInfo : selectFolderObbInfo.m_SubFileList) {
            if(subInfo.getName().equals(previewFileInfo.getName())) {
              delInfo = subInfo;
              if(delInfo.getFileLocalType() == 1 || delInfo.getSyncStatus() == 1) {
                if(selectFolderObbInfo.m_SubFileList.size() > 1) {
                  selectFolderObbInfo.m_SubFileList.remove(delInfo);
                  selectFolderObbInfo.setCloudFolderPageNum(selectFolderObbInfo.getCloudFolderPageNum()-1);
                  m_fileManager.updateFolderPageNum(selectFolderObbInfo);
                  isDeleted = true;
                  if(selectFolderObbInfo.m_syncList != null && selectFolderObbInfo.m_syncList.contains(delInfo)) {
                    selectFolderObbInfo.m_syncList.remove(delInfo);
                  }
                }else {
                  CloudAPIManager.m_synclist.remove(selectFolderObbInfo);
                  isDeleted = true;

                  if(FileManager.mTempFileList != null) {
                    if(FileManager.mSearchFileList != null)
                      FileManager.mSearchFileList.remove(selectFolderObbInfo);
                    FileManager.mTempFileList.remove(selectFolderObbInfo);
                  }
                }
              }else {
                delInfo.setSyncAction(2);
                isDeleted = false;
              }
              break;
            }
          }
        }
        m_fileManager.deleteFile(PreviewActivity.this, previewFileInfo);
        m_fileManager.refreshFolderInfo(selectFolderObbInfo, oldSize, getApplicationContext(), m_nPageNo, isAdd);

        if (m_jpglist != null) {
          if (isDeleted) {
            // The preview list is indexed from 0 and is shortened only when the page really left
            // the folder.
            m_jpglist.remove(m_nPageNo - 1);
          }
          if(m_nPageNo == 1){
            // FileManager.m_list is also used as a monitor. The folder is put at the front and
            // waiting threads are woken when page 1, which shows the folder, changes.
            synchronized (FileManager.m_list)
            {
              FileManager.m_list.addFirst(selectFolderObbInfo);
              FileManager.m_list.notifyAll();
            }
          }
          if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
            if (isDeleted) {
              // When the last page is removed, the view steps back one page. Example: with 5
              // pages, moving page 5 leaves 4 pages and shows page 4.
              if (m_nPageNo == m_jpglist.size()+1) {
                m_nPageNo--;
              }
            }else {
              // A page kept with a download mark is still in the list, so the view moves on to the
              // next page, or back one page at the end. A single remaining page is left where it
              // is.
              if (m_nPageNo >= m_jpglist.size()) {
                if (m_jpglist.size() != 1) {
                  m_nPageNo--;
                }
              }else if(m_nPageNo < m_jpglist.size()){
                m_nPageNo++;
              }
            }
          }else{
            if (m_nPageNo == m_jpglist.size()+1) {
              m_nPageNo--;
            }
          }
          if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                  && selectFolderObbInfo != null){
            // The folder's sync status is restored to the value it had before the move.
            selectFolderObbInfo.setSyncStatus(selectFolderObbInfo.getPreSyncStatus());
          }
        } else {
          m_isRefresh = true;
          backToMain();
        }
        return;
      }else {
        checkDisk(previewFileInfo);
        bMoveSingleFileInFolder = false;
        progressHandlerForSaf.post(toastMsgForSaf);
      }
    }else {
      if(m_fileManager.moveFileTo(PreviewActivity.this, m_fileInfo.getFullPathName(),
              data.getData().toString(), m_fileInfo.getFileType(), m_fileInfo.getName())) {


        if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
            // The main list entry is removed only for local-only files or files with sync action
            // 1.
            if(m_fileInfo.getFileLocalType() == 1 || m_fileInfo.getSyncAction() == 1) {
              MainActivity.m_bNeedDelInList = true;
            }else {
              MainActivity.m_bNeedDelInList = false;
            }
            CloudAPIManager.m_synclist.remove(m_fileInfo);
            m_fileInfo.setSyncStatus(0);
        }else {
          MainActivity.m_bNeedDelInList = true;
        }
        m_fileManager.deleteFile(PreviewActivity.this, m_fileInfo);
        // On API 30 and later, a failed local delete keeps this screen open and reports the
        // failure instead of returning to the main screen.
        if (Build.VERSION.SDK_INT >=30 && FileManager.m_bLocalFileDelFail) {
          progressHandlerForSaf.post(moveFailRunnable);
        } else {
          MainActivity.m_bNeedDelInList = true;
          m_isRefresh = true;
          backToMain();
        }
      }else {
        checkDisk(m_fileInfo);
        bMoveSingleFileInFolder = false;
        progressHandlerForSaf.post(toastMsgForSaf);
      }
    }
  }
  private void doShowFileExistDlg(String msg, final Intent data) {
    m_fileExistDlg = new AlertDialog.Builder(this)
            .setTitle(getResources()
                    .getString(R.string.move_file_move_exit_dialog_title))
            .setMessage(msg)
            .setPositiveButton(R.string.input_button_ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int whichButton) {
                        String path = m_fileInfo.getFullPathName();
                        File file = new File(path);
                        try {
                          // The same-named file at the target is deleted only when both it and the
                          // source file exist, so the move does not collide with it.
                          DocumentFile existFile = df.findFile(m_fileInfo.getName());
                          if (existFile.exists() && file.exists()) {
                            // Remove the existing file with the same name before moving
                            existFile.delete();
                          }
                        } catch (Exception e) {
                          Log.i("debug", "Failed to deleted the file existed");
                        }
                        // The move does file I/O, so it runs off the UI thread. The UI is then
                        // updated through the handler.
                        new Thread(new Runnable() {
                          @Override
                          public void run() {
                            move(data);
                            if (m_moveFileprogDailog != null) {
                              m_moveFileprogDailog.dismiss();
                              m_moveFileprogDailog = null;
                            }
                            progressHandlerForSaf.post(new Runnable() {

                              @Override
                              public void run() {
                                if (Build.VERSION.SDK_INT >= 30 && m_nFileType == 3
                                        && FileManager.m_bLocalFileDelFail) {
                                  doShowMoveFailDialog();
                                } else {
                                  onRestartUpdateUI();
                                  onResumeUpdateUI();
                                }
                              }
                            });
                          }
                        }).start();
                      }
                    })
            .setNegativeButton(R.string.input_button_cancel,
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling restores the pre-move sync status. The selected folder entry
                        // is used when there is one, otherwise the file itself.
                        if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                          if (m_fileInfoSel != null) {
                            m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                          } else {
                            m_fileInfo.setSyncStatus(m_fileInfo.getPreSyncStatus());
                          }
                        }

                      }
                    }).create();
    m_fileExistDlg.show();
  }

}
