/*
 * Shows the scanner reading settings as a fixed twenty-row list and lets the user change each one
 * through a modal dialog, writing each choice into the shared settings object returned by
 * ScanSnapSettingManager. The list adapter reads that object on every redraw, the click listener
 * sends a row to its dialog, and each choice dialog updates the object and calls
 * notifyDataSetChanged so the row summary follows. onPause copies the whole object into the
 * scanner_setting preferences. When message 201 has set bForceFinish, onPause reloads the stored
 * values instead, so pending edits are dropped. Across configuration changes the key of the
 * visible dialog and its pending selection are kept in a MyStoreData instance and the dialog is
 * rebuilt during onCreate. Most dialogs share the clickNum field for their current selection and
 * recompute it when they open.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

/**
 * Activity built on ServiceBindActivity, from which it uses curContext, m_serviceBinder,
 * m_managerDlg and the onMessageHandle hook; the values it edits live in the settings manager
 * singleton rather than in this activity, so other screens see changes as soon as a dialog stores
 * them.
 */
public class ScanerActivityExtendsServiceBindAct extends ServiceBindActivity {
    private static final String Tag = "ScanerActivityExtendsServiceBindAct";

    /**
     * Static, so the custom file name outlives this activity instance; getView's custom-name row
     * and the entry dialog both reload it from settings, and the entry dialog's OK handler
     * overwrites it with the typed text only when the text watcher has fired, then saves it.
     */
    private static String m_strCustomFileName = "";
    /**
     * Kept in a static field; the Cancel, OK and key handlers set it to null when the entry dialog
     * closes, and onRetainCustomNonConfigurationInstance tests whether it is showing to decide
     * whether the entry dialog must be rebuilt after a restart.
     */
    public static AlertDialog m_fileNameEntryDialog = null;
    /**
     * Dialog keys stored in MyStoreData.m_strDlgName; recoverData compares the stored key against
     * each of these to pick the show method to call, so every key added here also needs a branch
     * there and a test in onRetainCustomNonConfigurationInstance.
     */
    public static final String DLG_IMAGE_QUALITY = "dlg_image_quality";
    public static final String DLG_COLOR_MODE = "dlg_color_mode";
    public static final String DLG_COLOR_MODE_BRIGHTNESS = "dlg_color_mode_brightness";
    public static final String DLG_SCANNING_SIDE = "dlg_scanning_side";
    public static final String DLG_FEED_SETTING = "dlg_feed_setting";
    public static final String DLG_IX1300_FEED_SETTING = "dlg_ix1300_feed_setting";
    public static final String DLG_REDUCE_BLEED_THROUGH = "dlg_reduce_bleed_through";
    public static final String DLG_FILE_FORMAT = "dlg_file_format";
    public static final String DLG_DESTINATION = "dlg_destination";
    public static final String DLG_FILE_NAME = "dlg_file_name";
    public static final String DLG_FILE_NAME_ENTER_DIRECTLY = "dlg_file_name_enter_directly";
    public static final String DLG_FILE_NAME_INPUT_ERR = "dlg_file_name_input_err";
    public static final String DLG_PAPER_SIZE = "dlg_paper_size";
    public static final String DLG_COMPRESSION_RATE = "dlg_compression_rate";
    public static final String MOUNTED_ERR_DLG = "dlg_mount_err";
    /**
     * Checkbox inside the file format dialog's footer; its state is read by that dialog's OK
     * handler and copied into MyStoreData during a configuration change, because it is not written
     * to settings until OK.
     */
    private CheckBox m_saveTogetherCheckBox = null;
    /**
     * Adapter of whichever list dialog opened last; the file name and destination click handlers
     * call setSelectedItem on it, which works because each of those dialogs assigns its own
     * adapter here just before it is shown.
     */
    private DialogItemAdapter mDialogItemAdapter = null;
    /**
     * Request code given to startActivityForResult for the save path picker; onActivityResult
     * tests the literal 0, so both must keep the same value.
     */
    public final int RESULTCODE = 0;
    private ListView settingListView;
    private Dialog m_continueScanningDlg = null;
    private Dialog m_reduceBleedThroughDlg = null;
    private AlertDialog m_FileFormatDialog = null;
    private Dialog m_destinationDlg = null;
    private Dialog m_savePathCustomDlg = null;
    /**
     * Selection index shared by the color mode, density, image quality, scanning side, file
     * format, destination, paper size, compression and both feed dialogs. Each reloads it from
     * settings when opening, except color mode and file format while m_bActivityReCreate is set,
     * which keep the restored value. If no value matches, the index left by the previous dialog
     * stays.
     */
    int clickNum = 0;
    private SettingAdapter settingAdapter;
    LayoutInflater inflater;
    private AlertDialog m_fileNameDialog = null;
    public static EditText editText = null;
    /**
     * File name type chosen in the file name list, in stored form (0 to 9, where 3 is the custom
     * name). The list handler sets it and the entry dialog's OK handler saves it together with the
     * custom name; it survives configuration changes through MyStoreData.
     */
    int editNum;
    /**
     * Text placed in the name entry field; empty means the next non-restored entry dialog loads
     * the saved custom name or the placeholder, which is why Cancel and the key listener reset it
     * to empty.
     */
    private String m_strDisplayFileName = "";
    private Dialog m_imageQualityDlg = null;
    private AlertDialog m_colormodeDialog = null;
    private AlertDialog m_blackDeeplevelDialog = null;
    private AlertDialog m_scannigSideDlg = null;
    private AlertDialog m_showFeedSettingDlg = null;
    private AlertDialog m_showIX1300FeedSettingDlg = null;
    private AlertDialog compressionDialog = null;
    private Dialog m_paperSizeDlg = null;
    /**
     * Together with strUpdateTime this caches the file name row's summary: while false, getView
     * shows strUpdateTime instead of reading the resource for the stored type. Handlers that
     * change the name type set it back to true so the next redraw loads the new label.
     */
    private boolean bUpdateTime = true;
    private String strUpdateTime = "";
    /**
     * Set by mTextWatcher on any edit and reset when a fresh entry dialog opens; the OK handler
     * copies the typed text into the custom name only when this is true.
     */
    private boolean m_bTextWatched = false;
    private String m_strFileNameErrMsg = null;
    private String m_inputFileName = null;
    private boolean m_bSaveTogetherSelect = false;
    private PreferenceInfo preInfo = null;
    /**
     * Set when message 201 reports a different host; the dialog handlers that check it return
     * before saving, and onPause then reloads stored settings instead of writing the current ones.
     */
    private boolean bForceFinish = false;
    /**
     * True only from recoverData until onResume, that is while dialogs are rebuilt inside onCreate
     * after a configuration change.
     */
    private boolean m_bActivityReCreate = false;
    /**
     * Default text color of a double-line row's title, captured by getView from the last inflated
     * row; viewEnabled applies it when isHighLight is false.
     */
    private int nCurtextcolor;
    private Dialog m_errorNameDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);

        // Stops after the base setup when SplashActivity.m_isInitial is false; the layout, preInfo
        // and settingAdapter then stay unset for the rest of this instance.
        if (!SplashActivity.m_isInitial) {
            MyLog.d(Tag, "SplashActivity.m_isInitial");
            return;
        }

        // Locks portrait only when the device is neither ChromeOS nor an extra-large screen; an
        // IllegalStateException from the request is logged and creation carries on without the
        // lock.
        if (!OSUtils.IsChromeOS() && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (IllegalStateException e) {
                MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
            }
        }
        // preInfo is cached once here; getView, onPause and onMessageHandle read its scanner type
        // and host name to choose which rows, keys and checks apply.
        preInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
        setContentView(R.layout.scannersettingactivity);

        customizedActionBar(R.string.txt_scanner_opt_list_item_readmode_setting, R.drawable.icon1,
                R.drawable.return_unpressed, true, new BackBtnListener());

        // Rows are built from live settings by SettingAdapter, and every tap passes through
        // clickListViewListener, which ignores headers and debounces repeated clicks.
        settingListView = (ListView) findViewById(R.id.scannersettingList);
        settingAdapter = new SettingAdapter(this);
        settingListView.setAdapter(settingAdapter);
        settingListView.setOnItemClickListener(clickListViewListener);

        // Runs last, after the adapter exists, because a rebuilt dialog calls
        // settingAdapter.notifyDataSetChanged as soon as the user picks a value.
        recoverData();
    }

    /**
     * Snapshot carried across a configuration change: the key of the dialog that was showing plus
     * the unconfirmed selection state that dialog needs to look the same; managerDlg belongs to
     * the StoreData base.
     */
    private class MyStoreData extends StoreData {
        public String m_strDlgName;
        public int m_nClickNum;
        public boolean m_bSaveTogetherSelect;
        public boolean m_bTextWatched;
        /**
         * Defaults to empty so a snapshot taken without a showing entry dialog restores an empty
         * string rather than null.
         */
        public String m_strInputFileName = "";
        public int m_nFileNameClickNum;
        public String m_strFileNameErrMsg;
    }

    /**
     * getLastCustomNonConfigurationInstance returns the object built by
     * onRetainCustomNonConfigurationInstance before the restart, or null on a normal start, in
     * which case nothing is restored. The cast holds because that method always returns
     * MyStoreData.
     */
    private void recoverData() {
        MyStoreData storeData = (MyStoreData) getLastCustomNonConfigurationInstance();
        if (storeData != null) {
            // Set before any dialog is reopened, so showColorModeDialog and doShowFileFormatDlg
            // keep the restored clickNum and checkbox state instead of re-reading settings.
            m_bActivityReCreate = true;
            String strDlgName = storeData.m_strDlgName;
            clickNum = storeData.m_nClickNum;
            m_bSaveTogetherSelect = storeData.m_bSaveTogetherSelect;
            m_inputFileName = storeData.m_strInputFileName;
            m_bTextWatched = storeData.m_bTextWatched;
            editNum = storeData.m_nFileNameClickNum;
            m_strFileNameErrMsg = storeData.m_strFileNameErrMsg;

            // One dialog at most is reopened, chosen by key; a null or unknown key reopens
            // nothing. Dialogs restored without stored state recompute their selection from
            // settings.
            if (strDlgName != null) {
                if (strDlgName.equals(DLG_IMAGE_QUALITY)) {
                    doShowImageQualityDlg();
                } else if (strDlgName.equals(DLG_COLOR_MODE)) {
                    showColorModeDialog();
                } else if (strDlgName.equals(DLG_COLOR_MODE_BRIGHTNESS)) {
                    showBlackDeepLevelDialog();
                } else if (strDlgName.equals(DLG_SCANNING_SIDE)) {
                    doShowScanningSideDlg();
                } else if (strDlgName.equals(DLG_REDUCE_BLEED_THROUGH)) {
                    doShowReduceBleedThroughDlg();
                } else if (strDlgName.equals(DLG_FILE_FORMAT)) {
                    doShowFileFormatDlg();
                } else if (strDlgName.equals(DLG_DESTINATION)) {
                    doShowDestinationDlg();
                } else if (strDlgName.equals(DLG_FILE_NAME)) {
                    showFileNameDlg();
                } else if (strDlgName.equals(DLG_FILE_NAME_ENTER_DIRECTLY)) {
                    // Passing true fills the entry field with m_inputFileName, the text typed
                    // before the restart, rather than the saved custom name.
                    showFileNameEntryDlg(true);
                } else if (strDlgName.equals(DLG_FILE_NAME_INPUT_ERR)) {
                    // The error dialog is rebuilt with the restored message and with
                    // bActivityReCreate true, so its OK button returns to an entry field holding
                    // the text that was rejected before the restart.
                    showFileNameErrorDlg(m_strFileNameErrMsg, true);
                } else if (strDlgName.equals(DLG_PAPER_SIZE)) {
                    doShowPaperSizeDlg();
                } else if (strDlgName.equals(DLG_COMPRESSION_RATE)) {
                    doShowCompressRateDlg();
                } else if (strDlgName.equals(MOUNTED_ERR_DLG)) {
                    // This dialog was cancelled in onRetainCustomNonConfigurationInstance, so it
                    // is shown again from scratch for the new activity.
                    MyDialog.getInstance().showNoSaveDirectoryDialog(this);
                } else if (strDlgName.equals(DLG_FEED_SETTING)) {
                    showFeedSettingDlg();
                } else if (strDlgName.equals(DLG_IX1300_FEED_SETTING)) {
                    showIX1300FeedSettingDlg();
                }
            }
        }
    }

    /**
     * Records which dialog is showing by testing each one in turn; when more than one is showing,
     * the key set by the later test wins. Only the color mode, file format and file name dialogs
     * store extra state, so the others recompute their selection from settings when reopened.
     */
    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {
        MyStoreData storeData = new MyStoreData();
        storeData.managerDlg = m_managerDlg;
        if (m_imageQualityDlg != null && m_imageQualityDlg.isShowing()) {
            storeData.m_strDlgName = DLG_IMAGE_QUALITY;
        }

        if (m_colormodeDialog != null && m_colormodeDialog.isShowing()) {
            storeData.m_nClickNum = clickNum;
            storeData.m_strDlgName = DLG_COLOR_MODE;
        }

        if (m_blackDeeplevelDialog != null && m_blackDeeplevelDialog.isShowing()) {
            storeData.m_strDlgName = DLG_COLOR_MODE_BRIGHTNESS;
        }

        if (m_scannigSideDlg != null && m_scannigSideDlg.isShowing()) {
            storeData.m_strDlgName = DLG_SCANNING_SIDE;
        }

        if (m_reduceBleedThroughDlg != null && m_reduceBleedThroughDlg.isShowing()) {
            storeData.m_strDlgName = DLG_REDUCE_BLEED_THROUGH;

        }

        // Stores both the unconfirmed format choice and the save-together checkbox, since neither
        // reaches settings until OK is pressed.
        if (m_FileFormatDialog != null && m_FileFormatDialog.isShowing()) {
            if (m_saveTogetherCheckBox != null) {
                storeData.m_bSaveTogetherSelect = m_saveTogetherCheckBox.isChecked();
            }
            storeData.m_nClickNum = clickNum;
            storeData.m_strDlgName = DLG_FILE_FORMAT;
        }

        if (m_destinationDlg != null && m_destinationDlg.isShowing()) {
            storeData.m_strDlgName = DLG_DESTINATION;
        }

        if (m_fileNameDialog != null && m_fileNameDialog.isShowing()) {
            storeData.m_strDlgName = DLG_FILE_NAME;
        }

        // The typed text is read through the static editText; m_bTextWatched travels with it so an
        // edited name still counts as edited after the restore, and editNum keeps the type chosen
        // in the list.
        if (m_fileNameEntryDialog != null && m_fileNameEntryDialog.isShowing()) {
            if (editText != null) {
                storeData.m_bTextWatched = m_bTextWatched;
                storeData.m_strInputFileName = editText.getText().toString();
            }
            storeData.m_nFileNameClickNum = editNum;
            storeData.m_strDlgName = DLG_FILE_NAME_ENTER_DIRECTLY;
        }

        // The error dialog needs the same text and type as the entry dialog plus its message, so
        // the OK button can reopen a filled entry field.
        if (m_errorNameDialog != null && m_errorNameDialog.isShowing()) {
            if (editText != null) {
                storeData.m_bTextWatched = m_bTextWatched;
                storeData.m_strInputFileName = editText.getText().toString();
            }
            storeData.m_nFileNameClickNum = editNum;
            storeData.m_strFileNameErrMsg = m_strFileNameErrMsg;
            storeData.m_strDlgName = DLG_FILE_NAME_INPUT_ERR;
        }
        if (m_paperSizeDlg != null && m_paperSizeDlg.isShowing()) {
            storeData.m_strDlgName = DLG_PAPER_SIZE;
        }
        if (compressionDialog != null && compressionDialog.isShowing()) {
            storeData.m_strDlgName = DLG_COMPRESSION_RATE;
        }
        // The no-save-directory dialog is cancelled here instead of staying attached to the old
        // activity; recoverData shows a new one.
        if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
            storeData.m_strDlgName = MOUNTED_ERR_DLG;
            MyDialog.getInstance().cancelNoSaveDirectoryDlg();
        }
        if (m_showFeedSettingDlg != null && m_showFeedSettingDlg.isShowing()) {
            storeData.m_strDlgName = DLG_FEED_SETTING;
        }
        if (m_showIX1300FeedSettingDlg != null && m_showIX1300FeedSettingDlg.isShowing()){
            storeData.m_strDlgName = DLG_IX1300_FEED_SETTING;
        }

        return storeData;
    }

    @Override
    protected void onResume() {
        MyLog.d(Tag, "onResume");
        super.onResume();

        // curContext now points at this activity; dialog adapters and the soft keyboard request
        // read it, so it must be current before any dialog opens.
        curContext = this;
        // Clearing the flag ends the restore window opened by recoverData, so later openings of
        // color mode and file format read settings again.
        m_bActivityReCreate = false;
    }

    /**
     * Persists settings every time the activity pauses, not only when it finishes, so a restart or
     * background kill keeps the last choices. Every Throwable inside is caught and printed, so a
     * failure while saving does not stop the pause.
     */
    @Override
    protected void onPause() {
        MyLog.d(Tag, "onPause");
        super.onPause();
        try {
            // After a forced finish the in-memory edits are discarded: stored settings are
            // reloaded into the manager and tryLoadSeparateSetting is run.
            if (bForceFinish) {
                MyLog.addLog(Tag, "onPause : force finish , not to save settings", false);
                ScanSnapSettingManager mScanSnapSettingManager = ScanSnapSettingManager.getInstance(this);
                mScanSnapSettingManager.loadScanSnapSettings(this);
                mScanSnapSettingManager.tryLoadSeparateSetting();
            } else {
                MyLog.addLog(Tag, "onPause :save settings", false);
                // All values are read first, then written to preferences, then written back
                // through the setters, so preferences and the object hold the same snapshot.
                int quality = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getQuality();
                int colormode = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getColorMode();
                int binaryDensity = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getBinaryDensity();
                int faceToRead = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFaceToRead();
                boolean DelWhitePage = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isDelWhitePage();
                boolean bleedThroughReduction = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isBleedThroughReduction();
                int paperSize = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getPaperSize();
                boolean multifeed = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isMultiFeed();
                int fileCompression = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileCompression();
                int feedSetting = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFeedSetting();
                String fileNameMain = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileNameMain();
                int fileNameType = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileNameType();
                int scanFileType = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getScanFileType();
                String fileSavePath = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileSavePath();
                boolean fileIsDefault = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isFileSavePathIsDefault();
                boolean jpegSaveTogether = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isJPEGSaveTogether();
                int utrunFeedsetting = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getUTrunFeedSetting();
                int retrunFeedsetting = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getReTrunFeedSetting();
                boolean paperProection = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isPaperProtection();
                boolean automaticScan = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isAutomaticScan();
                boolean longPaperScan = ScanSnapSettingManager.getInstance(this).getScanSnapSettings().isLongPaperScan();

                SharedPreferences.Editor edit = getSharedPreferences("scanner_setting", Context.MODE_PRIVATE).edit();
                edit.putInt("scanner_image_quality", quality);
                edit.putInt("scanner_color_mode", colormode);
                edit.putInt("scanner_scan_color_mode_mono_deep_level", binaryDensity);
                // The feed key depends on the scanner type string read from PreferenceManager; the
                // first matching check wins, and a null or unmatched type writes no feed key. The
                // type with separate UTrun and ReTrun feed settings (called the split-feed type
                // below) writes those two values instead of feedSetting.
                PreferenceInfo mPreInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
                if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix500"))) {
                    edit.putInt("scanner_feed_setting_ix500", feedSetting);
                } else if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix100"))) {
                    edit.putInt("scanner_feed_setting_ix100", feedSetting);
                } else if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix1500") || mPreInfo.getScannerType().contains("ix1600"))) {
                    edit.putInt("scanner_feed_setting_norn", feedSetting);
                } else if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix1300"))){
                    edit.putInt("scanner_feed_setting_ix1300_utrun",utrunFeedsetting);
                    edit.putInt("scanner_feed_setting_ix1300_retrun",retrunFeedsetting);
                }
                edit.putBoolean("scanner_blank_page_removal", DelWhitePage);
                edit.putBoolean("scanner_bleed_through_reduction", bleedThroughReduction);
                edit.putInt("scanner_filename", fileNameType);
                edit.putString("scanner_custom_filename", fileNameMain);
                edit.putInt("scanner_paper_size", paperSize);
                edit.putInt("scanner_file_compression", fileCompression);
                edit.putInt("scan_file_type", scanFileType);
                edit.putString("scanner_scan_pdf_save_path", fileSavePath);
                edit.putBoolean("scanner_scan_file_save_path_isdefault", fileIsDefault);
                edit.putBoolean("scanner_scan_file_type_jpeg_save_together", jpegSaveTogether);
                edit.putBoolean("scanner_paper_proection", paperProection);
                edit.putBoolean("scanner_automatic_scan", automaticScan);
                edit.putBoolean("scanner_long_paper_scan", longPaperScan);
                // Scanning side and multi-feed are saved only for the types named in this check,
                // which uses the cached preInfo; the split-feed type below saves the scanning side
                // alone. For any other type the keys keep their earlier stored values.
                if ((preInfo.getScannerType() != null) && (preInfo.getScannerType().contains("ix500") || preInfo.getScannerType().contains("ix1500") || preInfo.getScannerType().contains("ix1600"))) {
                    edit.putInt("scanner_scanning_side", faceToRead);
                    edit.putBoolean("scanner_multi_feed", multifeed);
                }
                if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix1300"))){
                    edit.putInt("scanner_scanning_side", faceToRead);
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                edit.commit();

                // getScanSnapSettings is called again and checked for null here; the reads above
                // would already have thrown into the catch block if it had returned null.
                ScanSnapSettings scanSnapSettings = ScanSnapSettingManager.getInstance(this).getScanSnapSettings();
                if (scanSnapSettings != null) {
                    scanSnapSettings.setQuality(quality);
                    scanSnapSettings.setColorMode(colormode);
                    scanSnapSettings.setBinaryDensity(binaryDensity);
                    scanSnapSettings.setFaceToRead(faceToRead);
                    scanSnapSettings.setFeedSetting(feedSetting);
                    scanSnapSettings.setDelWhitePage(DelWhitePage);
                    scanSnapSettings.setBleedThroughReduction(bleedThroughReduction);
                    scanSnapSettings.setFileNameType(fileNameType);
                    scanSnapSettings.setFileNameMain(fileNameMain);
                    scanSnapSettings.setPaperSize(paperSize);
                    scanSnapSettings.setMultiFeed(multifeed);
                    scanSnapSettings.setFileCompression(fileCompression);
                    scanSnapSettings.setScanFileType(scanFileType);
                    scanSnapSettings.setFileSavePath(fileSavePath);
                    scanSnapSettings.setFileSavePathIsDefault(fileIsDefault);
                    scanSnapSettings.setJPEGSaveTogether(jpegSaveTogether);
                    scanSnapSettings.setUTrunFeedSetting(utrunFeedsetting);
                    scanSnapSettings.setReTrunFeedSetting(retrunFeedsetting);
                    scanSnapSettings.setPaperProtection(paperProection);
                    scanSnapSettings.setAutomaticScan(automaticScan);
                    scanSnapSettings.setLongPaperScan(longPaperScan);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Adapter for the fixed settings list. Rows by position: headers 0, 3, 12, 16 and 18; two-line
     * rows with a summary 1, 2, 4 to 9, 13, 17 and 19; checkbox rows 10, 11 and 14; paper
     * protection 15. The click listener uses the same positions, so moving a row means changing
     * both.
     */
    private class SettingAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        /**
         * Overwritten on every getView call and never attached to a view with setTag, so it only
         * serves the call that filled it.
         */
        ViewHolder viewHolder = null;

        public SettingAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Fixed count of 20; rows that do not apply to the connected scanner type are still
            // created and then set to GONE.
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public TextView textview01;
            TextView textView02;
            CheckBox cheBox;
            ImageView imageView;
        }

        /**
         * Inflates a new row on every call and fills it from the current settings, so
         * notifyDataSetChanged alone refreshes every summary after a dialog changes a value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder = new ViewHolder();
            View view = null;
            // Header rows use the single-text layout and are skipped by the click listener before
            // its debounce check.
            if (position == 0 || position == 3 || position == 12 || position == 16 || position == 18) {
                view = mInflater.inflate(R.layout.onlytext, null);
                viewHolder.textview01 = (TextView) view.findViewById(R.id.onlytextview);
                view.setClickable(false);
                if (position == 0) {
                    viewHolder.textview01.setText(R.string.scanner_file_format_title);
                } else if (position == 3) {
                    viewHolder.textview01.setText(R.string.scanner_read_mode);
                } else if (position == 12) {
                    viewHolder.textview01.setText(R.string.scanner_paper);
                } else if (position == 16) {
                    viewHolder.textview01.setText(R.string.scanner_file_size);
                } else if (position == 18) {
                    viewHolder.textview01.setText(R.string.scanner_pdf_save_path_title);
                }
            } else if (position == 1 || position == 2 || position == 4 || position == 5 || position == 6
                    || position == 7 || position == 8 || position == 9 || position == 13 || position == 17 || position == 19) {
                view = mInflater.inflate(R.layout.doubleline, null);
                viewHolder.textview01 = (TextView) view.findViewById(R.id.textviewname);
                viewHolder.textView02 = (TextView) view.findViewById(R.id.textviewsummary);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.image);

                // Captures the layout's default title color from this freshly inflated row;
                // viewEnabled uses it later for rows enabled without highlight.
                nCurtextcolor = viewHolder.textview01.getCurrentTextColor();
                if (position == 1) {
                    viewHolder.textview01.setText(R.string.scanner_file_format_title);
                    int result = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                            .getScanFileType();
                    // Stored type 0 shows entry 1 and type 2 shows entry 0, matching the file
                    // format dialog, where list position 0 saves type 2 and position 1 saves type
                    // 0; other values leave the layout's default text.
                    switch (result) {
                        case 0:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_format_entries)[1]);
                            break;
                        case 2:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_format_entries)[0]);
                            break;
                        default:
                            break;
                    }
                } else if (position == 2) {
                    viewHolder.textview01.setText(R.string.scanner_file_name);
                    viewHolder.textView02.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.textView02.setSingleLine(true);
                    // Each non-custom type reads its label resource only while bUpdateTime is true
                    // and caches it in strUpdateTime. Example: after type 5 is chosen, the next
                    // redraw loads scanner_file_name_short_2, and later redraws show that cached
                    // string until a handler changes the type and sets the flag again.
                    switch (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().getFileNameType()) {
                        case 0:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_long));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_long);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 1:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_long_ix500));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_long_ix500);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 2:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 4:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_format));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_format);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 5:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_2));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_2);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 6:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_3));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_3);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 7:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_4));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_4);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 8:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_5));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_5);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 9:
                            if (bUpdateTime) {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_short_6));
                                strUpdateTime = getResources().getString(R.string.scanner_file_name_short_6);
                                bUpdateTime = false;
                            } else {
                                viewHolder.textView02.setText(strUpdateTime);
                            }
                            break;
                        case 3:
                            // The custom type shows the saved name itself, reloaded into the
                            // static m_strCustomFileName on each redraw, or the placeholder string
                            // when the name is null or empty; it does not touch the label cache.
                            m_strCustomFileName = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                                    .getScanSnapSettings().getFileNameMain();
                            if (m_strCustomFileName != null && (!m_strCustomFileName.equals(""))) {
                                viewHolder.textView02.setText(m_strCustomFileName);
                            } else {
                                viewHolder.textView02.setText(getResources().getString(R.string.scanner_file_name_edit_empty));
                            }
                            break;
                        default:
                            break;
                    }
                } else if (position == 4) {
                    viewHolder.textview01.setText(R.string.scanner_color_mode);
                    int result = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().getColorMode();
                    // The summary index equals the stored mode for 0 to 3; any other mode leaves
                    // the layout's default text.
                    switch (result) {
                        case 0:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_color_mode_entries)[0]);
                            break;
                        case 1:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_color_mode_entries)[1]);
                            break;
                        case 2:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_color_mode_entries)[2]);
                            break;
                        case 3:
                            String strColormode = getResources().getStringArray(R.array.scanner_color_mode_entries)[3];
                            viewHolder.textView02.setText(strColormode);
                        default:
                            break;
                    }
                } else if (position == 5) {
                    viewHolder.textview01.setText(R.string.scanner_image_quality);
                    int result = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings()
                            .getQuality();
                    switch (result) {
                        case 0:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_image_quality_entries)[0]);
                            break;
                        case 1:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_image_quality_entries)[1]);
                            break;
                        case 2:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_image_quality_entries)[2]);
                            break;
                        case 3:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_image_quality_entries)[3]);
                            break;
                        default:
                            break;
                    }
                } else if (position == 6) {
                    viewHolder.textview01.setText(R.string.scanner_scanning_side);
                    int fordread = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                            .getFaceToRead();
                    // Stored side 1 shows entry 1 and side 3 shows entry 0; other values show no
                    // summary.
                    switch (fordread) {
                        case 1:
                            String side = getResources().getStringArray(R.array.scanner_scanning_side_entries)[1];
                            viewHolder.textView02.setText(side);
                            break;
                        case 3:
                            String side1 = getResources().getStringArray(R.array.scanner_scanning_side_entries)[0];
                            viewHolder.textView02.setText(side1);
                            break;
                        default:
                            break;
                    }
                } else if (position == 7) {
                    // Row 7 is hidden for the split-feed type, which uses rows 8 and 9 instead;
                    // hiding sets GONE on the row and its children, while the position itself
                    // stays in the adapter.
                    if ((preInfo.getScannerType() != null) && (preInfo.getScannerType().contains("ix1300"))){
                        viewHolder.textview01.setVisibility(View.GONE);
                        viewHolder.textView02.setVisibility(View.GONE);
                        viewHolder.imageView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    } else {
                        viewHolder.textview01.setText(R.string.scanner_feed_setting);
                        int feedSetting = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .getFeedSetting();
                        switch (feedSetting) {
                            case 0:
                                String feed = getResources().getStringArray(R.array.scanner_feed_setting_entries)[0];
                                viewHolder.textView02.setText(feed);
                                break;
                            case 1:
                                String feeder = getResources().getStringArray(R.array.scanner_feed_setting_entries)[1];
                                viewHolder.textView02.setText(feeder);
                                break;
                            case 2:
                                String norn_one = getResources().getStringArray(R.array.scanner_feed_setting_entries)[2];
                                viewHolder.textView02.setText(norn_one);
                                break;
                            default:
                                break;
                        }
                    }
                }else if (position == 8) {
                    // Rows 8 and 9 are hidden when the scanner type is known and is not the
                    // split-feed type; with a null type they stay visible, so rows 7, 8 and 9 all
                    // show in that case.
                    if ((preInfo.getScannerType() != null) && (!preInfo.getScannerType().contains("ix1300"))){
                        viewHolder.textview01.setVisibility(View.GONE);
                        viewHolder.textView02.setVisibility(View.GONE);
                        viewHolder.imageView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    } else {
                        viewHolder.textview01.setText(R.string.ix1300_feedsetting_utrun);
                        // UTrun value 0 shows entry 0 and 1 shows entry 1 of the
                        // ix1300_feed_setting_entries array; other values show no summary.
                        int value = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getUTrunFeedSetting();
                        switch (value) {
                            case 0:
                                String feed = getResources().getStringArray(R.array.ix1300_feed_setting_entries)[0];
                                viewHolder.textView02.setText(feed);
                                break;
                            case 1:
                                String feeder = getResources().getStringArray(R.array.ix1300_feed_setting_entries)[1];
                                viewHolder.textView02.setText(feeder);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (position == 9) {
                    if ((preInfo.getScannerType() != null) && (!preInfo.getScannerType().contains("ix1300"))){
                        viewHolder.textview01.setVisibility(View.GONE);
                        viewHolder.textView02.setVisibility(View.GONE);
                        viewHolder.imageView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    } else {
                        viewHolder.textview01.setText(R.string.ix1300_feedsetting_retrun);
                        int value = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getReTrunFeedSetting();
                        switch (value) {
                            case 0:
                                String feed = getResources().getStringArray(R.array.ix1300_feed_setting_entries)[0];
                                viewHolder.textView02.setText(feed);
                                break;
                            case 1:
                                String feeder = getResources().getStringArray(R.array.ix1300_feed_setting_entries)[1];
                                viewHolder.textView02.setText(feeder);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (position == 13) {
                    viewHolder.textview01.setText(R.string.scanner_paper_size);
                    int paperSize = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().getPaperSize();
                    // Maps stored paper size codes to entry indexes; the codes are not in entry
                    // order, for example 181 shows entry 4 while 1 shows entry 6. Unknown codes
                    // leave no summary.
                    switch (paperSize) {
                        case 0:
                            String auto = getResources().getStringArray(R.array.scanner_paper_size_entries)[0];
                            viewHolder.textView02.setText(auto);
                            break;
                        case 164:
                            String a4 = getResources().getStringArray(R.array.scanner_paper_size_entries)[1];
                            viewHolder.textView02.setText(a4);
                            break;
                        case 165:
                            String a6 = getResources().getStringArray(R.array.scanner_paper_size_entries)[2];
                            viewHolder.textView02.setText(a6);
                            break;
                        case 166:
                            String b5 = getResources().getStringArray(R.array.scanner_paper_size_entries)[3];
                            viewHolder.textView02.setText(b5);
                            break;
                        case 1:
                            String letter = getResources().getStringArray(R.array.scanner_paper_size_entries)[6];
                            viewHolder.textView02.setText(letter);
                            break;
                        case 2:
                            String legal = getResources().getStringArray(R.array.scanner_paper_size_entries)[7];
                            viewHolder.textView02.setText(legal);
                            break;
                        case 3:
                            String postcard = getResources().getStringArray(R.array.scanner_paper_size_entries)[8];
                            viewHolder.textView02.setText(postcard);
                            break;
                        case 4:
                            String card = getResources().getStringArray(R.array.scanner_paper_size_entries)[9];
                            viewHolder.textView02.setText(card);
                            break;
                        case 181:
                            String a5r = getResources().getStringArray(R.array.scanner_paper_size_entries)[4];
                            viewHolder.textView02.setText(a5r);
                            break;
                        case 182:
                            String b6r = getResources().getStringArray(R.array.scanner_paper_size_entries)[5];
                            viewHolder.textView02.setText(b6r);
                            break;
                        default:
                            break;
                    }
                } else if (position == 17) {
                    // Row 17 is drawn disabled when the color mode is 3, matching
                    // doShowCompressRateDlg, which returns without a dialog in that mode. With
                    // isHighLight false the texts stay black and only the icon changes, and both
                    // texts are set black again below.
                    if (ScanSnapSettingManager.getInstance(ServiceBindActivity.curContext).getScanSnapSettings()
                            .getColorMode() == 3) {
                        viewDisabled(view, false);
                    } else {
                        viewEnabled(view, false);
                    }

                    viewHolder.textview01.setText(R.string.scanner_file_compression);
                    viewHolder.textview01.setTextColor(getResources().getColor(R.color.title_text_black));
                    int fileSize = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings()
                            .getFileCompression();
                    switch (fileSize) {
                        case 1:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_size_entries)[0]);
                            break;
                        case 2:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_size_entries)[1]);
                            break;
                        case 3:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_size_entries)[2]);
                            break;
                        case 4:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_size_entries)[3]);
                            break;
                        case 5:
                            viewHolder.textView02.setText(getResources().getStringArray(R.array.scanner_file_size_entries)[4]);
                            break;
                        default:
                            break;
                    }
                    viewHolder.textView02.setTextColor(getResources().getColor(R.color.title_text_black));
                } else if (position == 19) {

                    viewHolder.textview01.setText(R.string.scanner_pdf_save_path_title);
                    viewHolder.textView02.setEllipsize(TextUtils.TruncateAt.END);
                    viewHolder.textView02.setSingleLine(true);
                    String savePath = "";

                    // From API 30 the stored custom path is not displayed, so a non-default
                    // destination shows an empty summary; below API 30 the stored path string is
                    // shown. Either way the default flag shows the automatic label.
                    if (Build.VERSION.SDK_INT >= 30) {
                        savePath = "";
                    } else {
                        savePath = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getFileSavePath();
                    }

                    viewHolder.textView02.setText(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings()
                            .isFileSavePathIsDefault() ?
                            getResources().getString(R.string.scanner_pdf_save_path_auto) : savePath);
                }
            } else if (position == 10 || position == 11 || position == 14) {
                // Checkbox rows only display state: the checkbox is neither clickable nor
                // focusable in touch mode, so the tap reaches the list item, whose listener
                // toggles the setting and redraws.
                view = mInflater.inflate(R.layout.scannercheckbox, null);
                viewHolder.textview01 = (TextView) view.findViewById(R.id.scantextview);
                viewHolder.cheBox = (CheckBox) view.findViewById(R.id.scancheckbox);
                viewHolder.cheBox.setClickable(false);
                viewHolder.cheBox.setFocusableInTouchMode(false);
                if (position == 10) {
                    viewHolder.textview01.setText(R.string.scanner_blank_page_removal);
                    viewHolder.cheBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().isDelWhitePage());
                } else if (position == 11) {
                    viewHolder.textview01.setText(R.string.scanner_bleed_through_reduction);
                    viewHolder.cheBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().isBleedThroughReduction());
                } else if (position == 14) {
                    // Multi-feed is hidden for the scanner types named in this check; with a null
                    // type the row is shown.
                    if ((preInfo.getScannerType() != null) && (preInfo.getScannerType().contains("ix100") ||  preInfo.getScannerType().contains("ix1300"))) {
                        viewHolder.textview01.setVisibility(View.GONE);
                        viewHolder.cheBox.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                    } else {
                        viewHolder.textview01.setText(R.string.scanner_multi_feed);
                        viewHolder.cheBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                                .getScanSnapSettings().isMultiFeed());
                    }
                }
            } else if (position == 15) {
                // The paper protection row is shown only for the split-feed type; for every other
                // type, including a null type, its views are set to GONE.
                view = mInflater.inflate(R.layout.paperproectiontext, null);
                view.setClickable(false);
                viewHolder.textview01 = (TextView) view.findViewById(R.id.scantextview);
                viewHolder.textView02 = (TextView) view.findViewById(R.id.onlytextview);
                viewHolder.cheBox = (CheckBox) view.findViewById(R.id.scancheckbox);
                viewHolder.cheBox.setClickable(false);
                viewHolder.cheBox.setFocusableInTouchMode(false);
                if ((preInfo.getScannerType() != null) && (preInfo.getScannerType().contains("ix1300"))) {
                    viewHolder.textview01.setText(R.string.ix1300_paper_proection_title);
                    viewHolder.cheBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                                .getScanSnapSettings().isPaperProtection());
                    viewHolder.textView02.setText(R.string.ix1300_paper_proection_text);
                } else {
                    viewHolder.textview01.setVisibility(View.GONE);
                    viewHolder.cheBox.setVisibility(View.GONE);
                    viewHolder.textView02.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                }
            } else {
                // Positions 0 to 19 are all handled above, so this branch only applies outside
                // that range and returns the recycled view as it is.
                view = convertView;
            }
            return view;
        }

    }

    /**
     * Shows the file name validation message; its OK button reopens the entry dialog with the same
     * bActivityReCreate value, so the user goes back to editing, and it shares the key listener
     * that clears references on back.
     */
    private void showFileNameErrorDlg(String message, final boolean bActivityReCreate) {
        m_errorNameDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.input_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showFileNameEntryDlg(bActivityReCreate);
                            }
                        }).setOnKeyListener(m_fileNameDlgListener).create();
        m_errorNameDialog.show();
    }

    /**
     * Opens the custom file name editor. The field shows the last displayed text, else the saved
     * custom name, else the placeholder; after a restart it shows the restored typed text. The
     * watcher is attached after setText and selectAll, so prefilling does not mark the text as
     * edited.
     */
    private void showFileNameEntryDlg(final boolean bActivityReCreate) {
        View layout = LayoutInflater.from(this).inflate(R.layout.customfilename, null);
        editText = (EditText) layout.findViewById(R.id.custom_name_edittext);

        // A fresh open resets m_bTextWatched, so pressing OK on an untouched field keeps the
        // custom name already held in m_strCustomFileName.
        if (!bActivityReCreate) {
            m_bTextWatched = false;
            if (m_strDisplayFileName == null || m_strDisplayFileName.equals("")) {
                m_strCustomFileName = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                        .getScanSnapSettings().getFileNameMain();
                if (m_strCustomFileName != null && (!m_strCustomFileName.equals(""))) {
                    m_strDisplayFileName = m_strCustomFileName;
                } else {
                    m_strDisplayFileName = getResources().getString(R.string.scanner_file_name_edit_empty);
                }
            }
        } else {
            m_strDisplayFileName = m_inputFileName;
        }
        editText.setText(m_strDisplayFileName);
        // Key events carrying Enter are consumed so the hardware Enter key adds no line break;
        // mTextWatcher turns any newline that still arrives into a space. Actions without a
        // KeyEvent fall through to default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent event) {
                if (event != null) {
                    final int KEYCODE = event.getKeyCode();

                    if (KEYCODE == KeyEvent.KEYCODE_ENTER) {
                        return true;
                    }
                }

                return false;
            }
        });

        editText.selectAll();
        editText.addTextChangedListener(mTextWatcher);
        m_fileNameEntryDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.scanner_file_name_custom))
                .setView(layout)
                .setNegativeButton(R.string.input_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The return to the file name list is posted 100 ms later, after
                                // this dialog has closed; a failure there is logged instead of
                                // crashing.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            showFileNameDlg();
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
                                        }
                                    }
                                }, 100);
                                m_strDisplayFileName = "";
                                m_fileNameEntryDialog = null;
                            }
                        })
                .setPositiveButton(R.string.input_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // After a forced finish OK does nothing; the dialog closes and
                                // settings stay untouched.
                                if (bForceFinish) {
                                    return;
                                }

                                m_fileNameEntryDialog = null;
                                // The trimmed text becomes the display text, so if validation
                                // fails below, the reopened entry dialog shows what the user
                                // typed.
                                m_strDisplayFileName = editText.getText().toString().trim();
                                if (m_bTextWatched) {
                                    m_strCustomFileName = m_strDisplayFileName;
                                }

                                // Validated with a limit of 50: codes 0 and 1 accept the name, 2
                                // shows the too-long message, 3 and 4 show the illegal-letter
                                // message; any other code closes the dialog without saving or a
                                // message.
                                int errCode = FileHandler.checkNewFileName(
                                        m_strDisplayFileName,
                                        50);
                                // Saving stores both the custom name and editNum, the type chosen
                                // in the list, and sets bUpdateTime so the file name row reloads
                                // its label.
                                if (errCode == 0 || errCode == 1) {
                                    bUpdateTime = true;
                                    ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                            .setFileNameMain(m_strCustomFileName);
                                    ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                            .setFileNameType(editNum);
                                    settingAdapter.notifyDataSetChanged();
                                } else if (errCode == 2) {
                                    m_strFileNameErrMsg = getResources().getString(R.string.err_msg_rename_file_too_long);
                                    // The entry dialog has already closed; the error dialog's OK
                                    // reopens it, and for a non-restored session the field then
                                    // holds m_strDisplayFileName, the trimmed text just rejected.
                                    showFileNameErrorDlg(m_strFileNameErrMsg, bActivityReCreate);
                                } else if (errCode == 3 || errCode == 4) {
                                    m_strFileNameErrMsg = getResources().getString(R.string.err_msg_rename_file_illegal_letter);
                                    showFileNameErrorDlg(m_strFileNameErrMsg, bActivityReCreate);
                                }
                            }
                        }).setOnKeyListener(m_fileNameDlgListener).create();
        // The soft keyboard is requested 100 ms later, once the dialog is on screen; flag 2 is the
        // value of InputMethodManager.SHOW_FORCED.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) ScanerActivityExtendsServiceBindAct.curContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 2);
            }
        }, 100);
        m_fileNameEntryDialog.show();
    }

    /**
     * Lists the file name types with the stored type preselected. Picking a fixed type saves it at
     * once; picking the custom entry opens the entry dialog, and the type is saved only from its
     * OK handler.
     */
    private void showFileNameDlg() {
        int fileNameType = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                .getScanSnapSettings().getFileNameType();
        // editNum starts as the stored type so a restart during this dialog keeps a defined value
        // in MyStoreData.
        editNum = fileNameType;
        // The list shows the custom name entry last, so stored types map to shifted list positions
        if (fileNameType == 3) {
            // Example: stored 3 (custom) selects position 9, stored 7 selects position 6, and
            // stored 0 to 2 keep their own position.
            fileNameType = 9;
        } else if (fileNameType == 4) {
            fileNameType = 3;
        } else if (fileNameType == 5) {
            fileNameType = 4;
        } else if (fileNameType == 6) {
            fileNameType = 5;
        } else if (fileNameType == 7) {
            fileNameType = 6;
        } else if (fileNameType == 8) {
            fileNameType = 7;
        } else if (fileNameType == 9) {
            fileNameType = 8;
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext, fileNameType, R.array.scanner_file_name_entries);

        m_fileNameDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_file_name)
                .setAdapter(mDialogItemAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (bForceFinish) {
                                    return;
                                }

                                // The dialog is cancelled by hand and its reference cleared, so
                                // onRetainCustomNonConfigurationInstance no longer sees it as
                                // showing.
                                mDialogItemAdapter.setSelectedItem(which);
                                dialog.cancel();
                                m_fileNameDialog = null;
                                // Reverse of the mapping above: positions 3 to 8 become types 4 to
                                // 9, position 9 becomes the custom type 3, and 0 to 2 stay as they
                                // are; for example position 4 saves type 5.
                                if (which == 3) {
                                    editNum = 4;
                                } else if (which == 4) {
                                    editNum = 5;
                                } else if (which == 5) {
                                    editNum = 6;
                                } else if (which == 6) {
                                    editNum = 7;
                                } else if (which == 7) {
                                    editNum = 8;
                                } else if (which == 8) {
                                    editNum = 9;
                                } else if (which == 9) {
                                    editNum = 3;
                                } else {
                                    editNum = which;
                                }
                                // For the custom entry nothing is saved yet: editNum holds 3 until
                                // the entry dialog's OK handler stores it with the name, so
                                // cancelling there leaves the previous type.
                                if (which == 9) {
                                    showFileNameEntryDlg(false);
                                } else {
                                    bUpdateTime = true;
                                    ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                            .setFileNameType(editNum);
                                    settingAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        m_fileNameDialog = null;
                    }
                })
                .setOnKeyListener(m_fileNameDlgListener).create();
        m_fileNameDialog.show();

    }

    /**
     * Shared by the three file name dialogs. Back, or the first press of the search key, drops the
     * dialog references and clears the display text so the next entry dialog reloads the saved
     * name; returning false lets the dialog still handle the key and close.
     */
    DialogInterface.OnKeyListener m_fileNameDlgListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
                    || (keyCode == KeyEvent.KEYCODE_BACK)) {
                m_fileNameDialog = null;
                m_fileNameEntryDialog = null;
                m_strDisplayFileName = "";
            }
            return false;
        }
    };

    /**
     * Debounce flag: false from an accepted row click until TimeThread sets it back about 300 ms
     * later; volatile because that thread writes it.
     */
    private volatile boolean clickFlag = true;

    /**
     * Synchronized together with the volatile field so the UI thread sees the value written by
     * TimeThread.
     */
    private synchronized void setClickFlag(boolean click) {
        Log.i(Tag, "setClickFlag false");
        clickFlag = click;
    }

    /**
     * Header positions return before the debounce check, so they never lock clicks. Checkbox rows
     * toggle their setting directly and redraw; every other row opens its dialog. Each accepted
     * click then starts a TimeThread to re-enable clicks.
     */
    private AdapterView.OnItemClickListener clickListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0 || position == 3 || position == 12 || position == 16 || position == 18) {
                return;
            }
            if (!clickFlag) {
                MyLog.addLog(Tag, "Does not allow the continuous click!", false);
                Log.d(Tag, "Does not allow the continuous click");
                return;
            } else {
                setClickFlag(false);

                // Toggles are refused after a forced finish; the flag is reset at once because
                // this path returns before a TimeThread is started.
                if (position == 10 || position == 11 || position == 14|| position == 15) {
                    if (bForceFinish) {
                        MyLog.addLog(Tag, "Check force finish , not save", false);
                        setClickFlag(true);
                        return;
                    }
                    if (position == 10) {
                        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().isDelWhitePage()) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().setDelWhitePage(false);
                        } else {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().setDelWhitePage(true);
                        }
                        settingAdapter.notifyDataSetChanged();
                    } else if (position == 11) {
                        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .isBleedThroughReduction()) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setBleedThroughReduction(false);
                        } else {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setBleedThroughReduction(true);
                            // Turning bleed-through reduction on also shows an informational
                            // message; turning it off shows nothing.
                            doShowReduceBleedThroughDlg();
                        }
                        settingAdapter.notifyDataSetChanged();
                    } else if (position == 14) {
                        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().isMultiFeed()) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().setMultiFeed(false);
                        } else {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().setMultiFeed(true);
                        }
                        settingAdapter.notifyDataSetChanged();
                    } else if (position == 15) {
                        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .isPaperProtection()) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setPaperProtection(false);
                        } else {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setPaperProtection(true);
                        }
                        settingAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (position == 1) {
                        doShowFileFormatDlg();
                    } else if (position == 2) {
                        showFileNameDlg();
                    } else if (position == 4) {
                        // Opening from the list shows the mode stored in settings; only a reopen
                        // after the density dialog, which sets bMonoMode, preselects the entry
                        // parsed from values[3].
                        bMonoMode = false;
                        showColorModeDialog();
                    } else if (position == 5) {
                        doShowImageQualityDlg();
                    } else if (position == 6) {
                        doShowScanningSideDlg();
                    } else if (position == 7) {
                        showFeedSettingDlg();
                    } else if (position == 8) {
                        // Row 8 reuses the feed setting dialog, which edits the UTrun value when
                        // the scanner is the split-feed type.
                        showFeedSettingDlg();
                    } else if (position == 9) {
                        showIX1300FeedSettingDlg();
                    } else if (position == 13) {
                        doShowPaperSizeDlg();
                    } else if (position == 17) {
                        doShowCompressRateDlg();
                    } else if (position == 19) {
                        doShowDestinationDlg();
                    }
                }
                // If the thread cannot be started, clicks are re-enabled here so the list is not
                // left locked.
                try {
                    TimeThread t = new TimeThread();
                    t.start();
                } catch (Throwable e) {
                    setClickFlag(true);
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Sleeps 300 ms off the UI thread and then re-enables row clicks, so taps in that window are
     * logged and ignored.
     */
    private class TimeThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(300);
                setClickFlag(true);
                Log.i(Tag, "setClickFlag true!");
                MyLog.addLog(Tag, "setClickFlag true!", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True between the density dialog closing and the next tap on row 4; makes showColorModeDialog
     * preselect the entry parsed from values[3] and enable the density row.
     */
    private boolean bMonoMode = false;

    /**
     * Preselects the entry whose value string parses to the stored quality, or keeps the previous
     * clickNum when none matches, and saves a tap immediately; a list dialog built with setAdapter
     * closes itself after the tap.
     */
    private void doShowImageQualityDlg() {

        for (int i = 0; i < getResources().getStringArray(R.array.scanner_image_quality_values).length; i++) {
            if (Integer.parseInt(getResources().getStringArray(R.array.scanner_image_quality_values)[i]) == ScanSnapSettingManager.getInstance(
                    ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getQuality()) {
                clickNum = i;
            }
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext, clickNum, R.array.scanner_image_quality_entries);

        m_imageQualityDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_image_quality)
                .setAdapter(mDialogItemAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (bForceFinish) {
                                    MyLog.addLog(Tag, "Check force finish , not save", false);
                                    return;
                                }

                                ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                        .setQuality(Integer.parseInt(getResources().getStringArray(R.array.scanner_image_quality_values)[which]));
                                settingAdapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Builds the color mode dialog from footer views only: the mode entries, an info text, a title
     * and the density row. Taps change only clickNum and the check marks, and OK saves the mode.
     * Tapping the enabled density row closes this dialog and opens showBlackDeepLevelDialog, which
     * reopens this one when it closes.
     */
    private void showColorModeDialog() {
        View pdfSetting = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        String result = getResources().getString(R.string.scanner_color_mode_mono_detils);
        ((TextView) pdfSetting.findViewById(R.id.infotext)).setText(result);
        pdfSetting.setFocusable(true);
        View MonotTextView = LayoutInflater.from(this).inflate(R.layout.onlytext, null);
        MonotTextView.setFocusable(true);
        TextView textview = (TextView) MonotTextView.findViewById(R.id.onlytextview);
        String titleName = getResources().getString(R.string.scanner_color_mode_mono_Deep_title);
        textview.setText(titleName);
        final View binaryLevelview = LayoutInflater.from(this).inflate(R.layout.doubleline, null);
        TextView name = (TextView) binaryLevelview.findViewById(R.id.textviewname);
        TextView summary = (TextView) binaryLevelview.findViewById(R.id.textviewsummary);
        name.setTextColor(getResources().getColor(R.color.title_text_black));
        name.setText(titleName);
        // The density row shows the entry whose decoded value equals the stored density;
        // Integer.decode also accepts strings with a hex or octal prefix, and an unmatched density
        // leaves the summary blank.
        String[] temp = getResources().getStringArray(R.array.scanner_color_mode_binary_density_values);
        int tempTotal = temp.length;
        for (int i = 0; i < tempTotal; i++) {
            if (Integer.decode(getResources().getStringArray(R.array.scanner_color_mode_binary_density_values)[i]) ==
                    ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getBinaryDensity()) {
                summary.setText(getResources().getStringArray(R.array.scanner_color_mode_binary_density_entries)[i]);
            }
        }

        // The density row starts enabled only when the stored mode is 3; the branches below may
        // enable it for the pending choice instead.
        int colorMode = ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getColorMode();
        if (colorMode != 3) {
            viewDisabled(binaryLevelview, true);
        } else {
            viewEnabled(binaryLevelview, true);
        }

        // Three starting states: a normal open takes the stored mode's index; a reopen after the
        // density dialog preselects the entry parsed from values[3] and enables the density row; a
        // restore keeps the saved clickNum and enables the row when it is 3.
        if (!m_bActivityReCreate) {
            if (!bMonoMode) {
                for (int i = 0; i < getResources().getStringArray(R.array.scanner_color_mode_values).length; i++) {
                    if (Integer.parseInt(getResources().getStringArray(R.array.scanner_color_mode_values)[i]) == ScanSnapSettingManager.getInstance(
                            ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getColorMode()) {
                        clickNum = i;
                    }

                }
            } else {
                clickNum = Integer.parseInt(getResources().getStringArray(R.array.scanner_color_mode_values)[3]);
                viewEnabled(binaryLevelview, true);
            }
        } else {
            if (clickNum == 3) {
                viewEnabled(binaryLevelview, true);
            }
        }

        final DialogItemView[] dialogitemviews = initDialogItemViews(R.array.scanner_color_mode_entries);

        m_colormodeDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_color_mode)
                .setSingleChoiceItems(new String[0], clickNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Entry 3 is accepted only when the item view at the index parsed from
                        // values[3] is enabled; entries 0 to 2 disable the density row. A rejected
                        // tap still re-applies the current check marks.
                        if (which == 3 && dialogitemviews[Integer
                                .parseInt(getResources().getStringArray(R.array.scanner_color_mode_values)[3])].isEnabled()) {
                            viewEnabled(binaryLevelview, true);
                            clickNum = which;
                        }
                        if (which >= 0 && which <= 2) {
                            viewDisabled(binaryLevelview, true);
                            clickNum = which;
                        }
                        // Footer position of the density row
                        if (which == 6 && binaryLevelview.isEnabled()) {
                            dialog.dismiss();
                            showBlackDeepLevelDialog();
                        }

                        setDialogCheckedItem(dialogitemviews, clickNum);
                    }
                }).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bForceFinish) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }

                        // clickNum is a list index, so the stored mode is the value string at that
                        // index, parsed as an int.
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .setColorMode(Integer.parseInt(getResources().getStringArray(R.array.scanner_color_mode_values)[clickNum]));

                        settingAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();

        int total = dialogitemviews.length;
        for (int i = 0; i < total; i++) {
            // Each entry is checked only when its index equals clickNum, then appended as a footer
            // ahead of the info rows.
            if (i == clickNum) {
                dialogitemviews[i].setChecked(true);
            }
            m_colormodeDialog.getListView().addFooterView(dialogitemviews[i]);
        }

        // With stored scan file type 0 the last mode entry is disabled; doShowFileFormatDlg
        // mirrors this, disabling its last entry when the color mode is 3.
        if (ScanSnapSettingManager.getInstance(ServiceBindActivity.curContext).getScanSnapSettings().getScanFileType()
                == 0) {
            dialogitemviews[dialogitemviews.length - 1].setEnabled(false);
        }
        // These three footers follow the mode entries, so their which values are the entry count
        // plus 0, 1 and 2.
        m_colormodeDialog.getListView().addFooterView(pdfSetting);
        m_colormodeDialog.getListView().addFooterView(MonotTextView);
        m_colormodeDialog.getListView().addFooterView(binaryLevelview);
        m_colormodeDialog.show();
    }

    /**
     * Creates one checkable DialogItemView per string of the array resource, in array order, using
     * curContext; callers add them to a dialog as footer rows.
     */
    private DialogItemView[] initDialogItemViews(int id) {
        String[] array = getResources().getStringArray(id);
        DialogItemView[] temp = new DialogItemView[array.length];
        int repeatTotal = temp.length;
        for (int i = 0; i < repeatTotal; i++) {
            temp[i] = new DialogItemView(curContext);
            temp[i].setText(array[i]);
        }
        return temp;
    }

    /**
     * Checks only the view at position and unchecks the rest; a position outside the array leaves
     * every view unchecked.
     */
    private void setDialogCheckedItem(DialogItemView[] temps, int position) {
        int total = temps.length;
        for (int i = 0; i < total; i++) {
            if (i == position) {
                temps[i].setChecked(true);
            } else {
                temps[i].setChecked(false);
            }
        }
    }

    /**
     * Styles by the root view's id: the checkbox layout gets black text and an enabled checkbox,
     * the double-line layout gets its text colors and the normal icon; any other view only has its
     * enabled and focusable state changed.
     */
    private void viewEnabled(View view, boolean isHighLight) {
        view.setEnabled(true);
        view.setFocusable(false);
        if (view.getId() == R.id.scannercheckboxLayout) {
            TextView textview = (TextView) view.findViewById(R.id.scantextview);
            textview.setTextColor(getResources().getColor(R.color.title_text_black));
            CheckBox checkbox = (CheckBox) view.findViewById(R.id.scancheckbox);
            checkbox.setEnabled(true);
        } else if (view.getId() == R.id.doublelineLayout) {
            int leftTextColor;
            if (isHighLight) {
                leftTextColor = getResources().getColor(R.color.title_text_black);
            } else {
                leftTextColor = nCurtextcolor;
            }
            int rightTextColor = getResources().getColor(R.color.title_text_black);
            TextView textviewname = (TextView) view.findViewById(R.id.textviewname);
            TextView textviewsummary = (TextView) view.findViewById(R.id.textviewsummary);
            textviewname.setTextColor(leftTextColor);
            textviewsummary.setTextColor(rightTextColor);

            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.ip_specify);
        }
    }

    /**
     * Counterpart of viewEnabled. The checkbox layout gets gray text and a disabled checkbox. The
     * double-line layout gets gray texts only when isHighLight is true, black otherwise, and
     * always the disabled icon.
     */
    private void viewDisabled(View view, boolean isHighLight) {
        view.setEnabled(false);
        view.setFocusable(true);
        int leftTextColor;
        int rightTextColor;
        int imgresource;
        if (view.getId() == R.id.scannercheckboxLayout) {
            TextView textView = (TextView) view.findViewById(R.id.scantextview);
            textView.setTextColor(getResources().getColor(R.color.text_gray));
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.scancheckbox);
            checkBox.setEnabled(false);
        } else if (view.getId() == R.id.doublelineLayout) {
            if (isHighLight) {
                leftTextColor = getResources().getColor(R.color.text_gray);
            } else {
                leftTextColor = getResources().getColor(R.color.title_text_black);
            }
            if (isHighLight) {
                rightTextColor = getResources().getColor(R.color.text_gray);
            } else {
                rightTextColor = getResources().getColor(R.color.title_text_black);
            }
            TextView textviewname = (TextView) view.findViewById(R.id.textviewname);
            TextView textviewsummary = (TextView) view.findViewById(R.id.textviewsummary);
            textviewname.setTextColor(leftTextColor);
            textviewsummary.setTextColor(rightTextColor);
            imgresource = R.drawable.ip_specify_disabled;
            ImageView imgview = (ImageView) view.findViewById(R.id.image);
            imgview.setImageResource(imgresource);
        }
    }

    /**
     * Picks the binary density. However this dialog closes, whether by a selection, Cancel or
     * back, onDismiss runs, sets bMonoMode and reopens the color mode dialog with its density row
     * enabled.
     */
    private void showBlackDeepLevelDialog() {
        View blanceLevelPDFDetils = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        String result = getResources().getString(R.string.scanner_color_mode_mono_Deep_level_detils);
        ((TextView) blanceLevelPDFDetils.findViewById(R.id.infotext)).setText(result);
        blanceLevelPDFDetils.setFocusable(true);

        String[] paramValues = getResources().getStringArray(R.array.scanner_color_mode_binary_density_entries);
        int paramLength = paramValues.length;
        // Loops over the length of the entries array but reads the values array at the same index,
        // so both arrays must have the same length.
        for (int i = 0; i < paramLength; i++) {
            if (Integer.decode(getResources().getStringArray(R.array.scanner_color_mode_binary_density_values)[i]) ==
                    ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getBinaryDensity()) {
                clickNum = i;
            }
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext,
                clickNum, R.array.scanner_color_mode_binary_density_entries);
        m_blackDeeplevelDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.scanner_color_mode_mono_Deep_title))
                .setAdapter(mDialogItemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bForceFinish) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }

                        // Decoded values 1 to 11 are saved; any other value only re-checks the
                        // previous item. Value 11 also runs the default branch, but it is still
                        // saved because value was set first.
                        int value = 0;
                        String[] binaryValues = getResources().getStringArray(R.array.scanner_color_mode_binary_density_values);
                        switch (Integer.decode(binaryValues[which])) {
                            case 1:
                                value = 1;
                                break;
                            case 2:
                                value = 2;
                                break;
                            case 3:
                                value = 3;
                                break;
                            case 4:
                                value = 4;
                                break;
                            case 5:
                                value = 5;
                                break;
                            case 6:
                                value = 6;
                                break;
                            case 7:
                                value = 7;
                                break;
                            case 8:
                                value = 8;
                                break;
                            case 9:
                                value = 9;
                                break;
                            case 10:
                                value = 10;
                                break;
                            case 11:
                                value = 11;
                            default:
                                m_blackDeeplevelDialog.getListView().setItemChecked(clickNum, true);
                                break;
                        }
                        System.out.println(value);
                        if (value > 0 && value <= 11) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setBinaryDensity(value);
                        }
                        settingAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.input_button_cancel, null).create();

        m_blackDeeplevelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                bMonoMode = true;
                showColorModeDialog();
            }
        });
        m_blackDeeplevelDialog.getListView().addFooterView(blanceLevelPDFDetils);
        m_blackDeeplevelDialog.show();
    }

    /**
     * Preselects the stored side and saves on tap, then cancels the dialog; the entries are
     * footers, as in the color mode dialog.
     */
    private void doShowScanningSideDlg() {
        for (int i = 0; i < getResources().getStringArray(R.array.scanner_scanning_side_values).length; i++) {
            if (Integer.parseInt(getResources().getStringArray(R.array.scanner_scanning_side_values)[i])
                    == ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getFaceToRead()) {
                clickNum = i;
            }
        }
        DialogItemView[] temps = initDialogItemViews(R.array.scanner_scanning_side_entries);
        m_scannigSideDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_scanning_side)
                .setSingleChoiceItems(new String[0], clickNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bForceFinish) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }

                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .setFaceToRead(Integer.parseInt(getResources().getStringArray(R.array.scanner_scanning_side_values)[which]));
                        settingAdapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();

        if (null != temps && temps.length > 0) {
            int total = temps.length;
            for (int i = 0; i < total; i++) {
                if (i == clickNum) {
                    temps[i].setChecked(true);
                }
                m_scannigSideDlg.getListView().addFooterView(temps[i]);
            }
        }
        // For scanner types matched by this check the first entry is disabled; the type comes from
        // PreferenceInfo.getInstance rather than the cached preInfo.
        PreferenceInfo mPreInfo = PreferenceInfo.getInstance();
        if ((mPreInfo.getScannerType() != null) && (mPreInfo.getScannerType().contains("ix100"))
                && (null != temps && temps.length > 0)) {
            temps[0].setEnabled(false);
        }
        m_scannigSideDlg.show();
    }

    /**
     * Plain notice with an OK button, shown by the feed dialogs when the choice moves to an entry
     * other than 0; onDestroy dismisses it if still open.
     */
    private void doShowContinueScanningDlg() {

        m_continueScanningDlg = new AlertDialog.Builder(this)
                .setMessage(R.string.scanner_continue_scanning_msg)
                .setPositiveButton(R.string.input_button_ok, null)
                .show();
    }

    /**
     * Informational notice shown when bleed-through reduction is turned on; kept in a field so a
     * configuration change can restore it and onDestroy can dismiss it.
     */
    private void doShowReduceBleedThroughDlg() {
        m_reduceBleedThroughDlg = new AlertDialog.Builder(this)
                .setMessage(R.string.scanner_bleed_through_reduction_checked_msg)
                .setPositiveButton(R.string.input_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * File type dialog built from footers: the type entries, an info text, a title and the
     * save-together checkbox row. The checkbox row is enabled only while list position 1 is
     * chosen, and OK saves both the type and the checkbox.
     */
    private void doShowFileFormatDlg() {
        View jpgTextview = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        String result = getResources().getString(R.string.scanner_file_format_jpg_detail);
        TextView info_jpg = (TextView) jpgTextview.findViewById(R.id.infotext);
        info_jpg.setText(result);
        jpgTextview.setFocusable(true);

        View pdfSetting = LayoutInflater.from(this).inflate(R.layout.onlytext, null);
        pdfSetting.setFocusable(true);
        TextView pdfOption = (TextView) pdfSetting.findViewById(R.id.onlytextview);
        String pdfOptionString = getResources().getString(R.string.scanner_file_format_jpg_option);
        pdfOption.setText(pdfOptionString);

        final View savejpg = LayoutInflater.from(this).inflate(R.layout.scannercheckbox, null);
        TextView savejpgText = (TextView) savejpg.findViewById(R.id.scantextview);
        m_saveTogetherCheckBox = (CheckBox) savejpg.findViewById(R.id.scancheckbox);
        String result02 = getResources().getString(R.string.scanner_file_format_jpg_save_together);
        savejpgText.setText(result02);
        savejpgText.setTextColor(getResources().getColor(R.color.title_text_black));
        m_saveTogetherCheckBox.setClickable(false);
        m_saveTogetherCheckBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                .isJPEGSaveTogether());

        // Stored type 0 corresponds to list position 1, which enables the checkbox row; any other
        // type disables it.
        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                .getScanSnapSettings().getScanFileType() == 0) {
            viewEnabled(savejpg, true);
        } else {
            viewDisabled(savejpg, true);
        }
        // On a restore the unconfirmed choice and checkbox from before the restart take precedence
        // over settings.
        if (!m_bActivityReCreate) {
            for (int i = 0; i < getResources().getStringArray(R.array.scanner_file_format_values).length; i++) {
                if (Integer.parseInt(getResources().getStringArray(R.array.scanner_file_format_values)[i]) ==
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getScanFileType()) {
                    clickNum = i;
                }
            }
        } else {
            m_saveTogetherCheckBox.setChecked(m_bSaveTogetherSelect);
            if (clickNum == 0) {
                viewDisabled(savejpg, true);
            } else {
                if (clickNum == 1) {
                    viewEnabled(savejpg, true);
                }
            }
        }

        final DialogItemView[] filetypeviews = initDialogItemViews(R.array.scanner_file_format_entries);
        m_FileFormatDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_file_format_title)
                .setSingleChoiceItems(new String[0], clickNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 disables the checkbox row; position 1 is accepted only while
                        // its item view is enabled, and the last entry is disabled below when the
                        // color mode is 3.
                        if (which == 0) {
                            viewDisabled(savejpg, true);
                            clickNum = which;
                            setDialogCheckedItem(filetypeviews, clickNum);
                        }
                        if (which == 1 && filetypeviews[which].isEnabled()) {
                            clickNum = which;
                            viewEnabled(savejpg, true);
                            setDialogCheckedItem(filetypeviews, clickNum);
                        }
                        // Footer position of the save-together checkbox row
                        if (which == 4 && savejpg.isEnabled()) {
                            m_saveTogetherCheckBox.setChecked(!m_saveTogetherCheckBox.isChecked());
                        }
                    }
                }).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (bForceFinish) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }

                        // List position 0 saves type 2 and position 1 saves type 0; the checkbox
                        // state is saved in every case, even while its row is disabled.
                        switch (clickNum) {
                            case 0:
                                ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                        .setScanFileType(2);
                                settingAdapter.notifyDataSetChanged();
                                break;
                            case 1:
                                ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                        .setScanFileType(0);
                                settingAdapter.notifyDataSetChanged();
                                break;
                            default:
                                break;
                        }
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .setJPEGSaveTogether(m_saveTogetherCheckBox.isChecked());
                    }
                })
                .setNegativeButton(R.string.input_button_cancel, null).create();

        int total = filetypeviews.length;
        for (int i = 0; i < total; i++) {
            filetypeviews[i].setChecked(i == clickNum);
            m_FileFormatDialog.getListView().addFooterView(filetypeviews[i]);
        }
        if (ScanSnapSettingManager.getInstance(curContext).getScanSnapSettings().getColorMode() == 3) {
            filetypeviews[filetypeviews.length - 1].setEnabled(false);
        }

        m_FileFormatDialog.getListView().addFooterView(jpgTextview);
        m_FileFormatDialog.getListView().addFooterView(pdfSetting);
        m_FileFormatDialog.getListView().addFooterView(savejpg);
        m_FileFormatDialog.show();
    }

    private void doShowDestinationDlg() {

        // The default-path flag selects the index parsed from values[0], otherwise values[1].
        if (ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                .getScanSnapSettings().isFileSavePathIsDefault()) {
            clickNum = Integer.parseInt(getResources().getStringArray(R.array.scanner_save_path_dialog_values)[0]);
        } else {
            clickNum = Integer.parseInt(getResources().getStringArray(R.array.scanner_save_path_dialog_values)[1]);
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext, clickNum, R.array.scanner_save_path_dialog_entries);

        m_destinationDlg = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.scanner_pdf_save_path_title))
                .setAdapter(mDialogItemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mDialogItemAdapter.setSelectedItem(which);
                        clickNum = which;
                        // Choosing the default entry resets the path to the data path from
                        // PreferenceManager at once, without a forced-finish check.
                        if (clickNum == Integer.parseInt(getResources().getStringArray(R.array.scanner_save_path_dialog_values)[0])) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setFileSavePath(PreferenceManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getInfo().
                                            getDataPath());
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                                    .getScanSnapSettings().setFileSavePathIsDefault(true);
                            settingAdapter.notifyDataSetChanged();
                        } else {

                            // From API 30 the custom choice only shows a notice and leaves
                            // settings unchanged.
                            if (Build.VERSION.SDK_INT >= 30) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ScanerActivityExtendsServiceBindAct.this);
                                builder.setMessage(getResources().getString(R.string.txt_save_path_custom_security_dialog));
                                builder.setCancelable(false);
                                builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        m_savePathCustomDlg.dismiss();
                                    }
                                });

                                m_savePathCustomDlg = builder.create();
                                m_savePathCustomDlg.show();

                            } else {

                                // Below API 30 the picker needs storage: when the SD card flag is
                                // false and external storage is not mounted, the no-save-directory
                                // dialog is shown, through the bound service when there is one,
                                // and nothing changes.
                                if (!ConnectionManager.m_bSDCardExists
                                        && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

                                    if(m_serviceBinder!=null){
                                        m_serviceBinder.doShowNoSaveDirectoryDlg();
                                    }else {
                                        MyDialog.getInstance().showNoSaveDirectoryDialog(ScanerActivityExtendsServiceBindAct.this);
                                    }
                                    return;
                                } else {
                                    if (bForceFinish) {
                                        MyLog.addLog(Tag, "Check force finish , not save", false);
                                        return;
                                    }
                                    Intent intent = new Intent(ScanerActivityExtendsServiceBindAct.this, SelectSavePathActivityExtendsActicity.class);
                                    startActivityForResult(intent, RESULTCODE);
                                }

                            }
                        }
                    }
                })
                .setNegativeButton(R.string.input_button_cancel, null).show();
    }

    /**
     * Handles only a RESULT_OK from request 0, the save path picker; a cancelled pick leaves
     * settings as they were, and the base class is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                Bundle extras = data.getExtras();
                if (Build.VERSION.SDK_INT >= 30) {

                    String savePathUri = extras.getString("SAVE_PATH");
                    // On API 30 and above the result is a document tree URI string; picking this
                    // fixed tree, or any folder below it, reverts to the default data path instead
                    // of storing the URI.
                    String defaultTreeUri = "content://com.android.externalstorage.documents/tree/primary%3ADocuments%2FScanSnap";
                    // The three tests cover the tree itself and its children written with an
                    // encoded (%2F) or a plain slash.
                    if (savePathUri.endsWith(defaultTreeUri) || savePathUri.contains(defaultTreeUri + "%2F")
                            || savePathUri.contains(defaultTreeUri + "/")) {
                        ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePath(PreferenceManager.getInstance(this).getInfo().
                                getDataPath());
                        ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePathIsDefault(true);
                        settingAdapter.notifyDataSetChanged();

                    } else {
                        extras.getString("SAVE_PATH");

                        // A custom URI is committed to preferences right away, in addition to the
                        // settings object that onPause saves.
                        SharedPreferences.Editor edit = getSharedPreferences("scanner_setting", Context.MODE_PRIVATE).edit();

                        edit.putString("scanner_scan_pdf_save_path", extras.getString("SAVE_PATH"));
                        edit.putBoolean("scanner_scan_file_save_path_isdefault", false);

                        edit.commit();
                        ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePath(extras.getString("SAVE_PATH"));
                        ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePathIsDefault(false);
                        settingAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Below API 30 only the settings object is updated; onPause writes it to
                    // preferences.
                    ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePath(extras.getString("SAVE_PATH"));
                    ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePathIsDefault(false);
                    settingAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Paper size values are hex strings: the stored code is turned into upper-case hex to find its
     * entry, and a tap parses the chosen string with radix 16. Example: stored 181 becomes B5, and
     * B5 parses back to 181. A value string in lower case or with leading zeros never matches.
     */
    private void doShowPaperSizeDlg() {
        for (int i = 0; i < getResources().getStringArray(R.array.scanner_paper_size_values).length; i++) {
            if (getResources().getStringArray(R.array.scanner_paper_size_values)[i]
                    .equals(Integer.toHexString(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                            .getScanSnapSettings().getPaperSize()).toUpperCase())) {
                clickNum = i;
            }
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext,
                clickNum, R.array.scanner_paper_size_entries);

        m_paperSizeDlg = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_paper_size)
                .setAdapter(mDialogItemAdapter,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int
                                    which) {
                                if (bForceFinish) {
                                    MyLog.addLog(Tag, "Check force finish , not save", false);
                                    return;
                                }

                                ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this)
                                        .getScanSnapSettings().setPaperSize(Integer.parseInt
                                                (getResources().getStringArray(R.array.scanner_paper_size_values)[which], 16));
                                settingAdapter.notifyDataSetChanged();

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Returns without a dialog when the color mode is 3, the same condition that draws row 17
     * disabled.
     */
    private void doShowCompressRateDlg() {
        if (ScanSnapSettingManager.getInstance(ServiceBindActivity.curContext).getScanSnapSettings()
                .getColorMode() == 3) {
            return;
        }
        View preText = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        TextView Text01 = (TextView) preText.findViewById(R.id.infotext);
        preText.setClickable(false);
        preText.setEnabled(false);
        // Preselects the entry whose parsed value equals the stored compression, otherwise keeps
        // the previous clickNum.
        for (int i = 0; i < getResources().getStringArray(R.array.scanner_file_size_values).length; i++) {
            if (Integer.parseInt(getResources().getStringArray(R.array.scanner_file_size_values)[i]) == ScanSnapSettingManager
                    .getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getFileCompression()) {
                clickNum = i;
            }
        }

        mDialogItemAdapter = new DialogItemAdapter(curContext,
                clickNum, R.array.scanner_file_size_entries);

        compressionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.scanner_file_compression)
                .setAdapter(mDialogItemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bForceFinish) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }

                        // Position 5 stores nothing and re-checks the previous item; every other
                        // position saves its parsed value and closes the dialog.
                        if (which != 5) {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setFileCompression(Integer.parseInt(getResources().getStringArray(R.array.scanner_file_size_values)[which]));
                            settingAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        } else {
                            compressionDialog.getListView().setItemChecked(clickNum, true);
                        }

                    }
                }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        compressionDialog.getListView().addFooterView(preText);
        compressionDialog.show();
    }

    /**
     * Shared by rows 7 and 8: for the split-feed type it edits and titles the UTrun value,
     * otherwise the general feed setting. A tap saves immediately and closes the dialog.
     */
    private void showFeedSettingDlg() {
        final PreferenceInfo preferenceInfo = PreferenceInfo.getInstance();
        for (int i = 0; i < getResources().getStringArray(R.array.scanner_feed_setting_values).length; i++) {
            if ((preferenceInfo.getScannerType() != null) && (preferenceInfo.getScannerType().contains("ix1300"))){
                if (Integer.parseInt(getResources().getStringArray(R.array.scanner_feed_setting_values)[i]) ==
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getUTrunFeedSetting()) {
                    clickNum = i;
                }
            } else {
                if (Integer.parseInt(getResources().getStringArray(R.array.scanner_feed_setting_values)[i]) ==
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().getFeedSetting()) {
                    clickNum = i;
                }
            }
        }
        String utrun = getResources().getString(R.string.scanner_feed_setting);
        if ((preferenceInfo.getScannerType() != null) && (preferenceInfo.getScannerType().contains("ix1300"))){
            utrun = getResources().getString(R.string.ix1300_feedsetting_utrun);
        }
        DialogItemView[] temps = initDialogItemViews(R.array.scanner_feed_setting_entries);
        m_showFeedSettingDlg = new AlertDialog.Builder(this)
                .setTitle(utrun)
                .setSingleChoiceItems(new String[0], clickNum, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 3 returns like a forced finish, so it never saves anything.
                        if (bForceFinish || which == 3) {
                            MyLog.addLog(Tag, "Check force finish , not save", false);
                            return;
                        }
                        if ((preferenceInfo.getScannerType() != null) && (preferenceInfo.getScannerType().contains("ix1300"))){
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setUTrunFeedSetting(Integer.parseInt(getResources().getStringArray(R.array.scanner_feed_setting_values)[which]));
                        } else {
                            ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                    .setFeedSetting(Integer.parseInt(getResources().getStringArray(R.array.scanner_feed_setting_values)[which]));
                        }

                        settingAdapter.notifyDataSetChanged();
                        dialog.cancel();
                        // clickNum still holds the preselected index, so the notice appears only
                        // when the choice moves from it to an entry other than 0.
                        if (which != 0 && clickNum != which) {
                            doShowContinueScanningDlg();
                        }
                    }
                }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }).create();
        if (null != temps && temps.length > 0) {
            int total = temps.length;
            for (int i = 0; i < total; i++) {
                if (i == clickNum) {
                    temps[i].setChecked(true);
                }
                m_showFeedSettingDlg.getListView().addFooterView(temps[i]);
            }
        }

        // Entry 2 is disabled for every known scanner type except the two listed; with a null type
        // it stays enabled.
        if ((preferenceInfo.getScannerType() != null)
                && !preferenceInfo.getScannerType().contains("ix1500")
                && !preferenceInfo.getScannerType().contains("ix1600")
                && null != temps && temps.length > 0) {
            temps[2].setEnabled(false);
        }

        // The explanation text is added as a disabled, non-clickable footer after the entries.
        View McAdaptionText = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        TextView textview = (TextView) McAdaptionText.findViewById(R.id.infotext);
        String result = getResources().getString(R.string.scanner_feed_setting_info01) +
                getResources().getString(R.string.scanner_feed_setting_info02) +
                getResources().getString(R.string.scanner_feed_setting_info03);
        textview.setText(result);
        McAdaptionText.setClickable(false);
        McAdaptionText.setEnabled(false);
        m_showFeedSettingDlg.getListView().addFooterView(McAdaptionText);
        m_showFeedSettingDlg.show();
    }

    /**
     * Edits the ReTrun feed setting and the automatic scan flag for the split-feed type. Taps only
     * change the pending choice and the checkbox, and OK saves both.
     */
    private void showIX1300FeedSettingDlg(){

        for (int i = 0; i < getResources().getStringArray(R.array.ix1300_feed_setting_values).length; i++){
            if (Integer.parseInt(getResources().getStringArray(R.array.ix1300_feed_setting_values)[i]) ==
                    ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getReTrunFeedSetting()){
                clickNum = i;
            }
        }
        final DialogItemView[] dialogitemviews = initDialogItemViews(R.array.ix1300_feed_setting_entries);

        View infotext = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
        TextView infotextview = (TextView) infotext.findViewById(R.id.infotext);
        String infocontent = getResources().getString(R.string.ix1300_feedsetting_normal_content) +
                getResources().getString(R.string.ix1300_feedsetting_continue_content);
        infotextview.setText(infocontent);
        infotext.setClickable(false);
        infotext.setEnabled(false);

        View automaticScanTitleview = LayoutInflater.from(this).inflate(R.layout.onlytext,null);
        TextView automaticScanTitle = (TextView) automaticScanTitleview.findViewById(R.id.onlytextview);
        automaticScanTitle.setText(R.string.ix1300_automatic_scan_title);
        automaticScanTitleview.setClickable(false);

        final View convertView = LayoutInflater.from(this).inflate(R.layout.autoscancheckbox, null);
        TextView scanTextView = (TextView) convertView.findViewById(R.id.scantextview);
        final CheckBox cheBox = (CheckBox) convertView.findViewById(R.id.scancheckbox);
        TextView summaryTextView = (TextView)convertView.findViewById(R.id.onlytextview);
        cheBox.setClickable(false);
        cheBox.setFocusableInTouchMode(false);
        scanTextView.setText(R.string.ix1300_automatic_scan_text);
        summaryTextView.setText(R.string.ix1300_automatic_scan_content);
        cheBox.setChecked(ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings().isAutomaticScan());

        m_showIX1300FeedSettingDlg = new AlertDialog.Builder(this)
                                        .setTitle(R.string.ix1300_feedsetting_retrun)
                                        .setSingleChoiceItems(new String[0], clickNum, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    clickNum = which;
                    setDialogCheckedItem(dialogitemviews, clickNum);
                }
                // Choosing entry 1 when it was not selected shows the continue-scanning notice
                // before its enabled state is checked.
                if (which == 1){
                    if (clickNum != which)
                        doShowContinueScanningDlg();
                    if (dialogitemviews[which].isEnabled()) {
                        clickNum = which;
                        setDialogCheckedItem(dialogitemviews, clickNum);
                    }

                }
                // Footer position of the automatic scan checkbox row
                if (which == 4 && convertView.isEnabled()) {
                    cheBox.setChecked(!cheBox.isChecked());
                }
            }
        }).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (bForceFinish) {
                    MyLog.addLog(Tag, "Check force finish , not save", false);
                    return;
                }
                // Only indexes 0 and 1 are stored, as the literal values 0 and 1 rather than
                // through the values array; the automatic scan flag is saved in every case.
                switch (clickNum){
                    case 0:
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .setReTrunFeedSetting(0);
                        settingAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                                .setReTrunFeedSetting(1);
                        settingAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                ScanSnapSettingManager.getInstance(ScanerActivityExtendsServiceBindAct.this).getScanSnapSettings()
                        .setAutomaticScan(cheBox.isChecked());
            }
        }).setNegativeButton(R.string.input_button_cancel, null).create();

    // Each entry is checked only when its index equals clickNum and appended as a footer before
    // the info text, title and checkbox rows.
    if (null != dialogitemviews && dialogitemviews.length > 0) {
        int total = dialogitemviews.length;
        for (int i = 0; i < total; i++) {
            if (i == clickNum) {
                dialogitemviews[i].setChecked(true);
            }
            m_showIX1300FeedSettingDlg.getListView().addFooterView(dialogitemviews[i]);
        }
    }
        m_showIX1300FeedSettingDlg.getListView().addFooterView(infotext);
        m_showIX1300FeedSettingDlg.getListView().addFooterView(automaticScanTitleview);
        m_showIX1300FeedSettingDlg.getListView().addFooterView(convertView);
        m_showIX1300FeedSettingDlg.show();
    }

    /**
     * Watches the name entry field. Any change marks the text as edited, which lets the OK handler
     * take it as the custom name, and each newline is replaced by a space.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            m_bTextWatched = true;

            if (s != null) {
                try {
                    if (s.length() > 0) {

                        // Line breaks are not allowed in file names, replace them with spaces
                        for (int i = s.length(); i > 0; i--) {
                            // Walks backwards so a same-length replacement at i-1 never shifts
                            // positions still to be checked. Each replace re-enters this watcher,
                            // which then finds one newline fewer, so the recursion ends.
                            CharSequence sr = s.subSequence(i - 1, i);
                            if (sr.toString().equals("\n")) {
                                s.replace(i - 1, i, " ");
                            }
                        }
                    }

                } catch (Exception e) {
                    MyLog.e(Tag, "EditText Exception!", e);
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Resets every setting to its default, both in the scanner_setting preferences and in the live
     * settings object. Feed defaults are written only as per-type preference keys and
     * setFeedSetting is not called, so the live general feed value stays as it was. Two
     * continue-read keys are removed.
     */
    public static void initSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE).edit();

        editor.putInt("scanner_filename", 0);
        editor.putString("scanner_custom_filename", "");

        editor.putInt("scanner_image_quality", 0);
        editor.putInt("scanner_color_mode", 0);
        editor.putInt("scanner_scan_color_mode_mono_deep_level", 6);
        editor.putInt("scanner_scanning_side", 3);
        editor.remove("scanner_continue_read_ix500");
        editor.remove("scanner_continue_read_ix100");
        editor.putInt("scanner_feed_setting_ix500", 0);
        editor.putInt("scanner_feed_setting_ix100", 1);
        editor.putInt("scanner_feed_setting_norn", 0);
        editor.putBoolean("scanner_blank_page_removal", true);
        editor.putBoolean("scanner_bleed_through_reduction", false);
        editor.putInt("scanner_paper_size", 0);
        editor.putBoolean("scanner_multi_feed", true);
        editor.putInt("scanner_file_compression", 3);
        editor.putInt("scan_file_type", 2);
        editor.putString("scanner_scan_pdf_save_path", ScanSnapSettings.DEFAULT_FILE_SAVE_PATH);
        editor.putBoolean("scanner_scan_file_save_path_isdefault", true);
        editor.putBoolean("scanner_scan_file_type_jpeg_save_together", true);
        editor.putInt("scanner_feed_setting_ix1300_utrun", 0);
        editor.putInt("scanner_feed_setting_ix1300_retrun", 1);
        editor.putBoolean("scanner_paper_proection", true);
        editor.putBoolean("scanner_automatic_scan",true);
        editor.putBoolean("scanner_long_paper_scan",false);
        editor.commit();

        ScanSnapSettings scanSnapSettings = ScanSnapSettingManager.getInstance(context).getScanSnapSettings();

        scanSnapSettings.setQuality(0);
        scanSnapSettings.setColorMode(0);
        scanSnapSettings.setBinaryDensity(6);
        scanSnapSettings.setFaceToRead(3);
        scanSnapSettings.setDelWhitePage(true);
        scanSnapSettings.setBleedThroughReduction(false);
        scanSnapSettings.setFileNameType(0);
        scanSnapSettings.setFileNameMain("");
        scanSnapSettings.setPaperSize(0);
        scanSnapSettings.setMultiFeed(true);
        scanSnapSettings.setFileCompression(3);
        scanSnapSettings.setScanFileType(2);
        scanSnapSettings.setFileSavePath(ScanSnapSettings.DEFAULT_FILE_SAVE_PATH);
        scanSnapSettings.setFileSavePathIsDefault(true);
        scanSnapSettings.setJPEGSaveTogether(true);
        scanSnapSettings.setUTrunFeedSetting(0);
        scanSnapSettings.setReTrunFeedSetting(1);
        scanSnapSettings.setPaperProtection(true);
        scanSnapSettings.setAutomaticScan(true);
        scanSnapSettings.setLongPaperScan(false);
    }
    /**
     * Message 201 is always consumed. When the service's host to connect has host type 48 and a
     * name that differs, ignoring case, from the saved host name, the activity is marked
     * force-finished and SettingActivity is started with FLAG_ACTIVITY_CLEAR_TOP. Other messages
     * return false.
     */
    @Override
    protected boolean onMessageHandle(Message message) {

        switch (message.what) {
            case 201:

                if (m_serviceBinder != null) {
                    HostInfo hostInfo = m_serviceBinder.getHostInfoToConnect();
                    String hostInfoName = preInfo.getHostName();
                    if (hostInfo != null
                            && hostInfo.getHostType() == 48
                            && (!hostInfo.getHostName().equalsIgnoreCase(hostInfoName))) {

                        MyLog.addLog(Tag, "Receive  MSG_CONNECTING , Set force finish!!!", false);
                        // Set before leaving so the onPause that follows reloads stored settings
                        // instead of saving edits made on this screen.
                        bForceFinish = true;
                        Intent intent = new Intent(ScanerActivityExtendsServiceBindAct.this, SettingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                }
                return true;
            default:
                break;

        }
        return false;
    }



    @Override
    protected void onDestroy() {
        // Only the continue-scanning and bleed-through notices are dismissed and cleared here.
        super.onDestroy();
        if (m_continueScanningDlg != null) {
            m_continueScanningDlg.dismiss();
            m_continueScanningDlg = null;
        }
        if (m_reduceBleedThroughDlg != null) {
            m_reduceBleedThroughDlg.dismiss();
            m_reduceBleedThroughDlg = null;
        }
    }
}
