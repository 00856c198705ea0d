package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Page preview screen. It flips between low-resolution page bitmaps in an ImageSwitcher, and the
 * high-resolution page is loaded later into HDPageView.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener,
        HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

    /**
     * These static flags are shared across instances. The two booleans below are cleared in
     * showFlip after the single unanimated flip they request.
     */
    public static ArrayList<String> m_jpglist = null;
    public static boolean bOpenByOtherSoft = false;
    public static boolean bMoveSingleFileInFolder = false;

    /**
     * Lock object that doFlip notifies on after every completed flip. It is static, so every
     * instance shares the same waiters.
     */
    private static Object m_bDoFlip = new Object();
    private static int m_displayW;
    private static int m_displayH;
    private static String m_strSrcFile;
    private static int m_nFileType;
    public static int m_nPageNo;

    private HDPageView m_mainPageView;

    private ImageSwitcher m_switcher;
    private Bitmap m_bmpCurrent = null;
    private boolean m_bHDLoaded = false;
    private Bitmap m_bmpTempBitmap = null;
    ArrayList<String> m_previewList;
    private int m_nTotalPage;
    private ArrayList<PointF> mListPageSize = new ArrayList<PointF>();
    private TextView m_textCurrentPageNo;
    private EffectInVisiableHandler m_timeHandler;
    private boolean m_bPreviewMaking;
    private Thread m_threadFlipMonitor = null;
    private TextView m_textviewFileName;
    private Handler handler = new Handler();
    private Bitmap m_bmpRotateTemp = null;
    public int m_nLoadPosition = 0;
    private boolean m_bNeedRelaod = true;
    private boolean m_bShowMoveAnimation = true;
    private int m_nCurrentViewID = 0;

    private EditInfoListManager m_fileEditInfoManager;
    private LinearLayout m_deleteMarkLayout;
    public static boolean m_isEditView = false;
    public static boolean m_isLoadingHD;

    public static AlertDialog m_requireAlertDialog = null;
    public static EditText m_requirePageEdit = null;

    /**
     * Builds the go-to-page dialog, with the allowed range in the title, for example "1-12". Only
     * an input above 0 triggers a page change.
     */
    private Dialog createRequireAlertDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.current_page, null);
        m_requirePageEdit = (EditText) layout.findViewById(R.id.edt_repuire_page);

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(
                        getString(R.string.page_input_title, "1-" + String.valueOf(m_nTotalPage)))
                .setView(layout)
                .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int inputNum = getInputNum();
                        if (inputNum > 0) {
                            showRequirePage(inputNum);
                        }
                    }
                })
                .setNegativeButton(R.string.input_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel and Back both dismiss through the static field and then
                                // clear it.
                                m_requireAlertDialog.dismiss();
                                m_requireAlertDialog = null;
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            m_requireAlertDialog.dismiss();
                            m_requireAlertDialog = null;
                        }
                        // Returning false lets the dialog still handle the key itself.
                        return false;
                    }
                }).create();

        return dialog;
    }

    /**
     * Load preview bitmap of the specified page
     */
    private Bitmap loadPreviewBmp(String strFilePath, int nPageNo) {
        MyLog.addLog("PreviewActivity", "loadPreviewBmp : begin, the page number is " + nPageNo, false);
        Bitmap bmp = null;
        String strFile = null;
        // A null path returns null without touching any file-type state.
        if (strFilePath == null) {
            MyLog.addLog("PreviewActivity", "loadPreviewBmp : over, strFilePath is null" + nPageNo, false);
            return bmp;
        }

        // Only page 1 looks for a stored preview file. Every other page falls through to the
        // per-type loaders below.
        if (nPageNo == 1) {
            if (m_nFileType == 3) {
                strFile = FileManager.getPreviewPathName(PreviewActivity.this, strFilePath, nPageNo,
                        true);
            } else {
                strFile = FileManager.getPreviewPathName(PreviewActivity.this, strFilePath, nPageNo,
                        false);
            }
            MyLog.addLog("PreviewActivity", "loadPreviewBmp : the first preview name got is " + strFile, false);
        }
        try {
            if (strFile != null && new File(strFile).exists()) {
                BitmapFactory.Options m_options = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel instead of 4, so a 1000 x 1400 preview needs
                // about 2.8 MB rather than 5.6 MB.
                m_options.inPreferredConfig = Bitmap.Config.RGB_565;
                MyLog.printJavaMemoryInfo("loadPreviewBmp");
                bmp = BitmapFactory.decodeFile(strFile, m_options);
                // A null decode is treated as running out of memory. For types 1 and 3 the source
                // is reloaded, scaled to the display size.
                if (bmp == null) {
                    if (m_nFileType == 1 || m_nFileType == 3) {
                        MyLog.d("PreviewActivity", "Out of Memory!!! load image again.");
                        bmp = imgUtils.loadPropImgForSize(strFilePath, m_displayW, m_displayH, 1);
                    }
                }
            } else if (m_nFileType == 2) {
                // Page numbers start at 1, so page n reads list index n - 1.
                strFile = m_previewList.get(nPageNo - 1);
                if (strFile == null) {
                    return null;
                }

                BitmapFactory.Options m_options = new BitmapFactory.Options();
                m_options.inPreferredConfig = Bitmap.Config.RGB_565;
                MyLog.printJavaMemoryInfo("loadPreviewBmp");
                bmp = BitmapFactory.decodeFile(strFile, m_options);
            } else if (m_nFileType == 3) {
                strFile = m_jpglist.get(nPageNo - 1);// jpglist
                MyLog.addLog("PreviewActivity", "loadPreviewBmp : Folder type : the file to create preview is"
                        + strFile, false);
                // Asks for 1.5 times the display size so zooming keeps some detail, then retries
                // at display size if that fails. For example, a 1080 x 1920 display first requests
                // 1620 x 2880.
                int w = (int) (m_displayW * 1.5);
                int h = (int) (m_displayH * 1.5);
                bmp = imgUtils.loadPropImgForSize(strFile, w, h, 1);
                if (bmp == null) {
                    bmp = imgUtils.loadPropImgForSize(strFile, m_displayW, m_displayH, 1);
                }
            } else {
                int w = (int) (m_displayW * 1.5);
                int h = (int) (m_displayH * 1.5);
                bmp = imgUtils.loadPropImgForSize(strFilePath, w, h, 1);
                if (bmp == null) {
                    bmp = imgUtils.loadPropImgForSize(strFilePath, m_displayW, m_displayH, 1);
                }
            }
        } catch (Throwable e) {
            MyLog.e("PreviewActivity", "Failed to load preview image", e);
            Log.e("PreviewActivity", "Failed to load preview image");
            e.printStackTrace();
        }
        // Rotation is applied only in the edit view. Edit info is indexed from 0 while page
        // numbers start at 1.
        if (m_isEditView && bmp != null) {
            EditInfo editinfo = m_fileEditInfoManager.getSpecifyEditInfo(nPageNo - 1);
            if (editinfo != null && editinfo.nRotatedAng != 0) {
                MyLog.addLog("PreviewActivity", "loadPreviewBmp : over, bitmap need to rotate "
                        + editinfo.nRotatedAng, false);
                bmp = createRotateBmp(editinfo.nRotatedAng, bmp);
            }
        }
        return bmp;
    }

    /**
     * Load the preview bitmap of the current page
     */
    private void loadPreviewBmps() {
        MyLog.addLog("PreviewActivity", "loadPreviewBmps begin", false);
        // Keeps a one-flip history: the bitmap from two flips back is recycled, and the current
        // one becomes m_bmpTempBitmap so doFlip can restore it if the next page fails.
        if (m_bmpTempBitmap != null) {
            m_bmpTempBitmap.recycle();
        }
        if (m_bmpRotateTemp != null) {
            // Previous operation is rotate, recycle temporary
            // bitmap
            MyLog.addLog("PreviewActivity", "Next :m_bmpRotateTemp is recycle " + m_bmpRotateTemp, false);
            m_bmpRotateTemp.recycle();
        }

        // Only a non-null bitmap moves into the temp slot. After a failed load, the older temp
        // reference is kept.
        if (m_bmpCurrent != null) {
            m_bmpTempBitmap = m_bmpCurrent;
        }

        m_bmpCurrent = loadPreviewBmp(m_strSrcFile, m_nPageNo);
        MyLog.addLog("PreviewActivity", "loadPreviewBmps over " + m_bmpCurrent, false);
    }

    protected void setDeleteView() {
        MyLog.addLog("PreviewActivity", "setDeleteView : begin" + handler, false);
        if (m_isEditView && m_fileEditInfoManager != null) {
            // Edit Activity
            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity ", false);
            final EditInfo editInfo = m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
            if (editInfo != null) {
                Runnable mUpdateDeleteMark = new Runnable() {
                    public void run() {
                        if (!editInfo.bDeleted) {
                            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity , delete view gone "
                                    + m_deleteMarkLayout, false);
                            m_deleteMarkLayout.setVisibility(View.GONE);
                        } else {
                            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity , delete view visible"
                                    + m_deleteMarkLayout, false);
                            m_deleteMarkLayout.setVisibility(View.VISIBLE);
                        }
                    }
                };
                MyLog.addLog("PreviewActivity", "setDeleteView : check editInfo.bDeleted " + editInfo.bDeleted,
                        false);
                // Hiding the delete mark waits 200 ms and showing it waits 310 ms. Both delays
                // fall within the 350 ms slide.
                if (editInfo.bDeleted == false) {
                    handler.postDelayed(mUpdateDeleteMark, 200);
                } else {
                    handler.postDelayed(mUpdateDeleteMark, 310);
                }
            } else {
                MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity : the edit info got is null"
                        + m_nPageNo, false);
            }
        } else {
            MyLog.addLog("PreviewActivity", "setDeleteView : preview activity " + m_deleteMarkLayout, false);
            m_deleteMarkLayout.setVisibility(View.GONE);
        }
        MyLog.addLog("PreviewActivity", "setDeleteView : over", false);
    }

    /**
     * Display the specified bitmap to ImageSwitcher
     * 
     * @param bmp the specified bitmap
     * @param bDirection true to animate in from the right, false from the left
     */
    private void showFlip(final Bitmap bmp, boolean bDirection) {
        MyLog.addLog("PreviewActivity", "showFlip : begin" + bmp, false);
        setDeleteView();
        MyLog.d("PreviewActivity", "showFlip -> setDeleteView over" + m_nLoadPosition);

        // A load position of 1 is a one-shot flag. It is cleared and nothing is drawn, and HD
        // loading is only scheduled when view ID 2 is active.
        if (m_nLoadPosition == 1) {
            m_nLoadPosition = 0;
            if (m_nCurrentViewID == 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onPageHDStart();
                    }
                }, 1000);
            }
            return;
        }

        MyLog.d("PreviewActivity", "showFlip -> switcher new draw begin " + bmp);
        final BitmapDrawable drawable = new BitmapDrawable(bmp);

        MyLog.d("PreviewActivity", "showFlip -> switcher set begin" + m_switcher);
        if (m_switcher != null) {
            m_switcher.setVisibility(View.VISIBLE);
        }

        MyLog.d("PreviewActivity", "showFlip -> switcher set over " + drawable);
        // The two static flags and m_bShowMoveAnimation each suppress the slide for a single flip.
        // They are reset in the else branch, so the next flip animates again.
        if (bMoveSingleFileInFolder == false && bOpenByOtherSoft == false && m_bShowMoveAnimation) {
            MyLog.d("PreviewActivity", "showFlip -> show animation " + bDirection);
            if (bDirection) {
                if (m_switcher != null) {
                    m_switcher.setInAnimation(inFromRightAnimation());
                    m_switcher.setOutAnimation(outToLeftAnimation());
                }
            } else {
                if (m_switcher != null) {
                    m_switcher.setInAnimation(inFromLeftAnimation());
                    m_switcher.setOutAnimation(outToRightAnimation());
                }
            }
        } else {
            MyLog.d("PreviewActivity", "showFlip -> no show animation");
            if (m_switcher != null) {
                m_switcher.setInAnimation(null);
                m_switcher.setOutAnimation(null);
            }
            bOpenByOtherSoft = false;
            bMoveSingleFileInFolder = false;
            m_bShowMoveAnimation = true;
        }
        MyLog.d("PreviewActivity", "showFlip -> Animation control over " + m_switcher);
        if (m_switcher != null) {
            m_switcher.setImageDrawable(drawable);
        }

        // Waits 350 ms, the length of the slide animations, before updating the page label and
        // controls. Throwable is caught so a failure here does not reach the main looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
            try{
                MyLog.d("PreviewActivity", "showFlip -> In handler -> begin set page " + m_textCurrentPageNo);
                setCurrentPage(m_nPageNo);
                MyLog.d("PreviewActivity", "showFlip -> In handler -> Set page over " + m_isEditView);
                MyLog.d("PreviewActivity", "showFlip -> In handler -> check m_isEditView " + m_timeHandler);
                if (m_isEditView == false && m_timeHandler != null) {
                    m_timeHandler.showControls(202);
                }
                MyLog.d("PreviewActivity", "showFlip -> In handler -> Show icon over");
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
            }
            }
        }, 350);

        // The HD image is requested a second after the flip, only in view ID 2 and only when
        // checkHDStart allows it.
        if (m_nCurrentViewID == 2) {
            if (checkHDStart()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onPageHDStart();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Flip pages
     * 
     * @param bDirection true to animate in from the right, false from the left
     */
    private void doFlip(boolean bDirection) {
        MyLog.d("PreviewActivity", "doFlip,begin" + m_nPageNo);
        // The HD view is hidden and the HD flags are cleared before loading, so the previous
        // page's HD image is never shown under the new page number.
        m_mainPageView.setVisibility(View.INVISIBLE);
        m_bPreviewMaking = false;
        m_bHDLoaded = false;
        m_isLoadingHD = false;

        // Load preview image
        loadPreviewBmps();
        loadEditButtons(m_isEditView, false);

        // A missing preview becomes a white placeholder only for type 2. Other types pass a null
        // bitmap on to showFlip and setPage.
        if (m_bmpCurrent == null && m_nFileType == 2) {
            // No preview for this page, display a white page
            MyLog.d("PreviewActivity", "doFlip -> Create white page");
            showTitleBarProgress(true, true);
            try {
                // The placeholder is a tenth of the page size, so a 2480 x 3508 page gives a 248 x
                // 350 white bitmap. A page smaller than 10 units gives a zero dimension,
                // createBitmap throws, and the catch below handles it.
                int m_nWidth = (int) mListPageSize.get((m_nPageNo - 1)).x / 10;
                int m_nHight = (int) mListPageSize.get(m_nPageNo - 1).y / 10;
                m_bmpCurrent = Bitmap.createBitmap(m_nWidth, m_nHight, Bitmap.Config.ARGB_8888);
                for (int i = 1; i < m_nWidth; i++) {
                    for (int j = 0; j < m_nHight; j++) {
                        m_bmpCurrent.setPixel(i, j, Color.WHITE);
                    }
                }
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to createBitmap");
                MyLog.e("PreviewActivity", "Failed to createBitmap", e);
                e.printStackTrace();
                // Steps m_nPageNo back against the flip direction (true steps down, false steps
                // up) and copies the previous page's bitmap back as current, so the screen stays
                // on the last page that loaded.
                if (bDirection) {
                    m_nPageNo--;
                } else {
                    m_nPageNo++;
                }
                if (m_bmpTempBitmap != null) {
                    m_bmpCurrent = m_bmpTempBitmap.copy(m_bmpTempBitmap.getConfig(), true);
                }
                showTitleBarProgress(false, true);
                MyLog.addLog("Preview", "doFlip", false);
                MyToast.showMyToastOrDialog(this,
                        getResources().getString(R.string.preview_file_corrupt), 5000);
                return;
            }

            showFlip(m_bmpCurrent, bDirection);
            if (m_mainPageView != null) {
                m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, true, 0);
                m_mainPageView.postInvalidate();
            }
            // Set to true for a placeholder page and to false once a real preview is shown.
            m_bNeedRelaod = true;
            if (m_threadFlipMonitor == null || m_threadFlipMonitor.isAlive() == false) {
                showTitleBarProgress(false, true);
                // When no flip monitor thread is running, a memory warning is shown. Below SDK 31
                // it is a toast and the method returns here, so the notifyAll below is skipped on
                // that path. From 31 on, a dialog is shown and the waiters are still notified.
                if (Build.VERSION.SDK_INT < 31) {
                    MyToast.showMyToast(this,
                            getResources().getString(R.string.warning_memory_not_enough), 5000);
                    return;
                } else {
                    MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(getResources()
                            .getString(R.string.warning_memory_not_enough), getResources().getString(
                            R.string.input_button_ok));
                    dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                        @Override
                        public void onOkClicked() {

                        }
                    });
                    dialog.show(getFragmentManager(), "alert_dialog");
                }
            }

            synchronized (m_bDoFlip) {
                m_bDoFlip.notifyAll();
            }
        } else {
            MyLog.d("PreviewActivity", "doFlip -> Set Bitmap");
            closeFormerlyLoaderingTitle();
            MyLog.d("PreviewActivity", "doFlip -> show filp begin");
            // Flip
            showFlip(m_bmpCurrent, bDirection);
            MyLog.d("PreviewActivity", "doFlip -> show filp over");

            if (m_nFileType == 3 || m_nFileType == 1) {
                // Folder or JPEG
                MyLog.d("PreviewActivity", "doFlip -> Folder / JPEG" + m_mainPageView);
                // A null bitmap still reaches setPage, with true as its fifth argument, as the
                // placeholder path does.
                if (m_bmpCurrent == null) {
                    if (m_mainPageView != null) {
                        m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, 1, true, 0);
                    }
                } else {
                    if (m_mainPageView != null) {
                        m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, 1, false, 0);
                    }
                }
            } else {
                MyLog.d("PreviewActivity", "doFlip -> Set PDF begin" + m_mainPageView);
                if (m_mainPageView != null) {
                    m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType,
                            false, 0);
                }
                MyLog.d("PreviewActivity", "doFlip -> Set PDF over ");
            }

            MyLog.d("PreviewActivity", "doFlip -> Notifiy begin" + m_bDoFlip);
            m_bNeedRelaod = false;
            // Waiters are woken only after the page view has its new bitmap.
            if (m_bDoFlip != null) {

                synchronized (m_bDoFlip) {
                    m_bDoFlip.notifyAll();
                }

            }
            MyLog.d("PreviewActivity", "doFlip -> postInvalidate" + m_mainPageView);
            if (m_mainPageView != null) {
                m_mainPageView.postInvalidate();
            }
        }

        MyLog.d("PreviewActivity", "doFlip,over");
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation inFromRightAnimation() {
        // RELATIVE_TO_PARENT +1.0 starts the view one full parent width to the right and slides it
        // to 0. The other three animations mirror this with ±1.0.
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        MyLog.addLog("PreviewActivity", "inFromRightAnimation -> Over " + inFromRight, false);
        return inFromRight;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        MyLog.addLog("PreviewActivity", "outToLeftAnimation -> Over " + outtoLeft, false);
        return outtoLeft;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    private void setFileNameTitle() {
        if (this.m_strSrcFile == null) {
            return;
        }
        // lastIndexOf returns -1 when there is no slash, so +1 gives 0 and the whole string is
        // used.
        String fileName = this.m_strSrcFile.substring(this.m_strSrcFile.lastIndexOf('/') + 1);
        this.m_textviewFileName.setText(fileName);
    }

    public void setCurrentPage(int currentPage) {
        MyLog.addLog("PreviewActivity", "setCurrentPage -> Begin " + currentPage, false);
        // Shows, for example, "3/12" for page 3 of 12.
        String currentPageNo = Integer.toString(currentPage) + "/"
                + Integer.toString(m_nTotalPage);
        if (this.m_textCurrentPageNo != null) {
            this.m_textCurrentPageNo.setText(currentPageNo);
        }
        MyLog.addLog("PreviewActivity", "setCurrentPage -> over ", false);
    }

    /**
     * Per-page edit state (delete mark and rotation) read by the preview loader and the
     * delete-mark view.
     */
    class EditInfo {

        int nPageNum;
        boolean bEdited;
        boolean bDeleted;
        int nRotatedAng;

        public EditInfo(int pageNum) {
            init(pageNum);
        }

        private void init(int pageNum) {
            nPageNum = pageNum;
            bEdited = false;
            bDeleted = false;
            nRotatedAng = 0;
        }

        protected void updateEditInfo(boolean bDel, int rotateAngle) {
            // Each call with bDel set toggles the deleted state instead of setting it.
            if (bDel) {
                if (bDeleted) {
                    bDeleted = false;
                } else {
                    bDeleted = true;
                }
            }

            if (rotateAngle != 0) {
                // The angle is stored modulo 360, so 450 becomes 90 and 360 becomes 0. Negative
                // values are kept as given, and an angle of 0 leaves the stored angle unchanged.
                if (rotateAngle >= 360) {
                    nRotatedAng = rotateAngle % 360;
                } else {
                    nRotatedAng = rotateAngle;
                }
            }

            // A page counts as edited unless it is both undeleted and at 0 degrees, so rotating
            // back to 0 clears the flag.
            if (bDeleted == false && nRotatedAng == 0) {
                bEdited = false;
            } else {
                bEdited = true;
            }
        }
    }

}
