package com.belnonex.pfu.net;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.SSResult.enmCallErr;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import java.io.File;
import java.util.ArrayList;

/**
 * Drives one scan job on the connected device. The connection manager, target device, folder path
 * and several job flags are static, so every instance shares them.
 */
public class SSDevCtl {
    public ScanSnapSettings m_scanSettings = null;
    public static ConnectionManager m_ConManager;

    private static HostInfo m_targetDevice;

    private SSSense m_sense = null;

    public static int m_nFileCount;

    private boolean bScanErrActivityShow = false;

    // for PDF creating
    public PDFCreater m_Creator = null;

    // for PDF saving
    public String pdfFile = null;
    public static String m_strFolderPath;

    private boolean m_bScanOver = false;

    // hardware status polling: 1 waiting, 2 continue, 3 end, 4 error, 7 cancel
    private int m_nScanStatus = 0;

    public static boolean m_bScanCanceled;

    public static Boolean m_bScanStopEnforce;

    private int m_nFeedSettings = 0;
    private int m_nUTurnFeedSettings = 0;

    private int m_nReTurnFeedSettings = 0;
    public static boolean m_bWaitToEndJob;
    public static boolean m_bHopperEmptyNoErr;
    private boolean m_bMultiFeed = true;
    private boolean m_bSaveImage = true;
    private int m_nIX1300FeedSettings = -1;

    //If there is a warning of battery temperature
    private boolean m_bFoundBtrErrInScan = false;

    private boolean m_bMultiFeedDetecting_Norn = false;

    private int m_nLongPageMode = -1;

    public boolean b_pdfCreated = false;

    private int m_nScanPageCount = 1;
    private int m_nPageCountErrorDisplay = 0;

    private String m_strFileToSave = null;

    private int saveImage = 1;

    /**
     * Runs one scan job and blocks the calling thread until it ends, with sleeps and polling loops
     * throughout, so it must not run on the UI thread. When bContinueJob is true, the page
     * counters and feed settings from the previous call are kept. Every path ends by sending the
     * connection reply to clients and clearing the wait and error-activity flags.
     */
    private void ScanPapers(boolean bContinueJob) {
        MyLog.addLog("SSDevCtl", "ScanPapers begin.", false);

        SSResult result = null;
        Message msgtoClient = null;
        ScannerReadingProActivity.b_scanPrepareing = false;
        m_bScanStopEnforce = false;
        m_bScanCanceled = false;
        m_bHopperEmptyNoErr = false;
        m_bWaitToEndJob = false;
        // Clears any cancel request left over from a previous job before this job starts.
        m_ConManager.setCancelScan(false);
        m_ConManager.cancelBatteryWarningDlg();
        int nErrType = -1;
        boolean bNeedEndScan = true;
        boolean bStatus = false;
        SSScanParams scanparams = null;
        CarrySettingControl carrySetting = CarrySettingControl.getInstance(m_ConManager);

        // A new job resets the counters and reads the feed settings once. Changing the settings in
        // the middle of a job therefore has no effect until the next new job.
        if (!bContinueJob) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + "Begin to scan ; show scan progress activity!", false);
            // A call from an external app shows no progress activity, but it still zeroes the file
            // count.
            if (carrySetting.isExternalAppCall()) {
                m_nFileCount = 0;
            } else {
                Intent progress = new Intent(ServiceBindActivity.curContext, ScannerReadingProActivity.class);
                // Both flag sets are the same except that NO_ANIMATION is added only below API
                // level 21.
                if (OSUtils.getAPILevel() >= 21) {
                    progress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                } else {
                    progress.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                m_ConManager.doActivity(progress);
            }
            FileManager manager = FileManager.getInstance(m_ConManager);
            manager.clearPathFromList();
            m_nScanPageCount = 1;
            //initialize the settings
            m_nFileCount = 0;
            m_nPageCountErrorDisplay = 0;
            ConnectionManager.m_nCurPageNumber = 1;
            // The feed setting is captured here and used for the whole job, including the
            // hopper-empty handling and the jam and no-paper messages.
            m_nFeedSettings = m_scanSettings.getFeedSetting();
            m_nIX1300FeedSettings = -1;
            m_nUTurnFeedSettings = m_scanSettings.getUTrunFeedSetting();
            m_nReTurnFeedSettings = m_scanSettings.getReTrunFeedSetting();
            m_bMultiFeed = m_scanSettings.isMultiFeed();
            // Multi-file save is forced on at the start of every new job. After a multi-feed error
            // it is set back from m_bSaveImage.
            m_scanSettings.setMultiFileSave(true);
            // -1 here means that, on one of the matched models, the long-page hint is appended to
            // the jam message unless something sets the mode to 1.
            m_nLongPageMode = -1;
        }

        result = new SSResult();
        // bStatus true means a failure was found and the rest of the setup is skipped. The disk
        // check runs first, so prepareScan is never attempted when storage already failed.
        if(bStatus == false && !checkDiskForScan(result)) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + ";checkDiskForScan false", false);
            bStatus = true;
        }
        // prepare for scan
        scanparams = new SSScanParams();
        // prepareScan is reached only when the disk check passed.
        if(bStatus == false && !prepareScan(m_scanSettings, scanparams, result, bContinueJob)) {
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                    + ";prepareScan Error", false);
            bStatus = true;
        }

        if(bStatus) {
            // check running status
            if (result.m_nScanStatus == 2) {	// error occurs
                // analysis the error
                // get the error info from device
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                        + ";startJob Error : doRequestSense", false);
                // The sense result is kept in a field so the error switch can format its key, code
                // and qualifier later.
                m_sense = new SSSense();
                if (!doRequestSense(true, m_sense, result)) {
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                            + ";startJob Error : doRequestSense Error", false);
                    result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
                } else {
                    // judge the error according to the 'sense'
                    analysisCheckCondition(m_sense, result);
                    // A hopper-empty sense at job start is reported as errNoPaper, so the user
                    // sees the no-paper message rather than the continue-feeding prompt.
                    if (result.m_errMethodCall == enmCallErr.errHopperEmpty) {
                        result.m_errMethodCall = enmCallErr.errNoPaper;
                        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                                + ";startJob Error : doRequestSense no Paper", false);
                    } else if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop){
                        // Records the battery stop so later code can tell that this scan ended on
                        // a battery error.
                        m_bFoundBtrErrInScan = true;
                    }
                }
            } else if (result.m_nScanStatus == 8){
                result.m_errMethodCall = SSResult.enmCallErr.errBusy;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() +
                        ";startJob Error : SCANNER_STATUS_BUSY", false);
            }
            // No job was started, so the end-of-job wait and doEndScan are skipped for disk,
            // prepare, sense and busy failures.
            bNeedEndScan = false;
        } else {
            SSReadParams readparams;
            m_bScanOver = false;
            readparams = new SSReadParams();
            readparams.bFront = true;
            readparams.nDataType = 0;
            readparams.nPageID = 0;
            readparams.nSequenceID = 0;
            if (OSUtils.IsChromeOS()) {
                // The chunk size depends on the product name. Matched models read 3 * 1024 * 1024
                // = 3,145,728 bytes per request and the rest read 250 * 1024 = 256,000 bytes. On
                // ChromeOS one more model is added to the large-chunk list.
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1600")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    readparams.nTransferLen =  3 * 1024 * 1024;	// max read length for a single time
                } else {
                    readparams.nTransferLen =  250 * 1024;
                }
            } else {
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1600")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    readparams.nTransferLen =  3 * 1024 * 1024;	// max read length for a single time
                } else {
                    readparams.nTransferLen =  250 * 1024;
                }
            }

            readparams.nTrasferMode = 2;

            FileManager fileManager = FileManager.getInstance(m_ConManager);
            m_bWaitToEndJob = true;
            // Runs only when a new job starts, with a nonzero feed setting, on a device that
            // reports both manual feed and continuous support.
            if(SSDevCtl.m_targetDevice.isSupportManualFeed() &&
                    SSDevCtl.m_targetDevice.isSupportContinuous() && m_nFeedSettings != 0 && !bContinueJob){
                SSResult tmpResult = new SSResult();
                // Feed setting 1 passes true; any other nonzero setting passes false.
                boolean flag = m_nFeedSettings == 1 ? true : false;
                if (!doScannerControl(flag, tmpResult)) {
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() 
                            + ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
                    Log.e("SSDevCtl", "Failed to cancel reading.");
                    // The code from the control call is copied only when the current code is
                    // errScanningFileDataReceiving or errScannerControl. Any other earlier code is
                    // kept.
                    if(result.m_errMethodCall == enmCallErr.errScanningFileDataReceiving || result.m_errMethodCall == enmCallErr.errScannerControl)
                        result.m_errMethodCall = tmpResult.m_errMethodCall;
                }
            }
            // Presets a default code before reading. If getPagesInSingleMode fails and leaves the
            // code untouched, the error switch below reports errAISockIOException instead of
            // errNone.
            if(result.m_errMethodCall == enmCallErr.errNone)
                result.m_errMethodCall = enmCallErr.errAISockIOException;
            // On failure, bNeedEndScan and bStatus are both set, so the error switch below runs
            // and then the end-of-job wait.
            if (!getPagesInSingleMode(m_scanSettings, readparams, result)) {
                MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode False", false);
                // Continue-scan is cleared for these models on both the success and the failure
                // path of the read.
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_ConManager.setContinueScan(false);
                }
                bNeedEndScan = true;
                bStatus = true;
            } else {
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_ConManager.setContinueScan(false);
                }

                MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode True", false);

                // Hopper empty after a successful read. With a nonzero feed setting the job stays
                // open for more paper; with setting 0 it ends at once.
                if (result.m_errMethodCall == enmCallErr.errHopperEmpty) {
                    MyLog.addLog("SSDevCtl", "ScanPapers :getPagesInSingleMode Hopper", false);
                    if (m_nFeedSettings != 0) {
                        MyLog.addLog("SSDevCtl", "HopperEmpty : continue scan", false);

                        // The prompt and the status polling are skipped entirely when the battery
                        // status is 3.
                        if (SSDevCtl.m_targetDevice.getBatteryStatus() != 3) {
                            m_bWaitToEndJob = true;
                            String errMsg1 = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
                            ArrayList<String> pathLen = fileManager.getItemFromScanList(false);
                            // Feed setting 2 shows the prompt with type 6. Every other nonzero
                            // setting uses type 3.
                            if(m_nFeedSettings == 2){
                                m_ConManager.sendScanErrMsgToMain(pathLen, 6, errMsg1);
                            }else{
                                m_ConManager.sendScanErrMsgToMain(pathLen, 3, errMsg1);
                            }
                            if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                                    || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                                m_nScanStatus = 1;
                                startGetHardwareStatusTimer(result, true);
                                MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait begin", false);
                                // There is no timeout. The loop ends only when another thread
                                // moves m_nScanStatus off 1, and it checks every 300 ms.
                                while(m_nScanStatus == 1){
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait Over " + m_nScanStatus, false);
                                try {
                                    MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : wait the result of get hardware status", false);
                                    cancelGetHardwareStatusTimer();
                                    // Status 2 waits 200 ms, sends 309 and clears the cancel flag.
                                    // Status 3 sends 427, and status 7 sends 428. Status 4 and any
                                    // other value send nothing.
                                    switch (m_nScanStatus) {
                                        case 2:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                            }
                                            //Notice IX1500 to continue scan
                                            msgtoClient = Message.obtain(null, 309);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            m_bScanCanceled = false;
                                            break;
                                        case 3:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                            msgtoClient = Message.obtain(null, 427);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 7:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to scan cancel", false);
                                            msgtoClient = Message.obtain(null, 428);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 4:
                                            MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                            break;
                                        default:
                                            break;

                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                                    && SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                                m_nScanStatus = 1;
                                startGetHardwareStatusTimer(result, false);
                                MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait begin", false);
                                // Same wait as the branch above, with no timeout. The status is
                                // polled every 300 ms until it leaves 1.
                                while(m_nScanStatus == 1){
                                    try {
                                        Thread.sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait Over " + m_nScanStatus, false);
                                try {
                                    MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : wait the result of get hardware status", false);
                                    cancelGetHardwareStatusTimer();
                                    // Unlike the branch above, there is no case for status 7, and
                                    // status 3 sends 407 instead of 427.
                                    switch (m_nScanStatus) {
                                        case 2:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                            try {
                                                Thread.sleep(200);
                                            } catch (Exception e) {
                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                            }
                                            //Notice IX1300 to continue scan
                                            msgtoClient = Message.obtain(null, 309);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            m_bScanCanceled = false;
                                            break;
                                        case 3:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                            msgtoClient = Message.obtain(null, 407);
                                            m_ConManager.sendMsgToClients(msgtoClient);
                                            break;
                                        case 4:
                                            MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            // m_bWaitToEndJob was set true just above, so this waits until another
                            // thread clears it or scan_interrupt is raised. It checks every 200
                            // ms.
                            while(m_bWaitToEndJob && !ConnectionManager.scan_interrupt){
                                try{
                                    Thread.sleep(200);
                                }catch(Throwable e){
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The folder check runs only for JPEG files saved together (file type 0),
                        // and only when continue-scan is off.
                        if(m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0
                                && !m_ConManager.isContinueScan()){
                            fileManager.jedgeFolderIsEmpty(m_strFolderPath);
                        }
                    } else {
                        MyLog.addLog("SSDevCtl", "ScanPapers :HopperEmpty : continue end", false);
                        // Feed setting 0 means the empty hopper ends the job directly.
                        scanEnd();
                    }
                }
                else if(m_bScanOver)
                {
                    // scanEnd is called here only when no error activity is showing.
                    if(!bScanErrActivityShow)
                    {
                        MyLog.addLog("SSDevCtl", "ScanPapers : IX100 : err activity not show", false);
                        scanEnd();
                    }
                    else
                    {
                        MyLog.addLog("SSDevCtl", "ScanPapers : IX100 : err activity show", false);
                    }
                }
                else {
                    MyLog.addLog("SSDevCtl", "Scan thread : home press detected", false);

                    if(m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0 ) {
                        if(null != m_strFolderPath){
                            fileManager.jedgeFolderIsEmpty(m_strFolderPath);
                        }
                    }else if(carrySetting.isExternalAppCall() && m_scanSettings.getScanFileType() == 2 && b_pdfCreated && pdfFile != null)
                    {
                        // delete the created PDF file
                        File pdf = new File(pdfFile);
                        if(pdf.exists())
                            pdf.delete();
                    }
                }

                // Runs on every successful read: it clears the receiving flag, dismisses the wait
                // dialog, pauses 500 ms, and then ends the job unless continue-scan is on or the
                // scan was interrupted.
                ConnectionManager.m_isReceivingFile = false;
                m_ConManager.doDismissWaitDlg();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(!m_ConManager.isContinueScan() && !ConnectionManager.scan_interrupt)
                    doEndScan();
            }
        }
        // Resets saveImage on every exit from the read logic, whether it succeeded or failed.
        saveImage = 1; /**reset*/
        MyLog.addLog("SSDevCtl", "ScanPapers end.", false);

        if(bStatus) {
            MyLog.addLog("SSDevCtl", "ScanPapers end : Err occurred , Check Err." + result.m_errMethodCall, false);
            String errMsg = "";
            //show error message
            SSResult tmpResult = new SSResult();
            FileManager fileManager = FileManager.getInstance(m_ConManager);
            if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles) {
                errMsg = m_ConManager.getString(R.string.err_msg_1000_file);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningFailedToGetFreeSpace
                    || result.m_errMethodCall == enmCallErr.errScanningGetPathNameFailed
                    || result.m_errMethodCall == enmCallErr.errScanningFailedToOpenFileToSave
                    || result.m_errMethodCall == enmCallErr.errScanningFileDataWriting
                    || result.m_errMethodCall == enmCallErr.errScanningFailedToCloseFileToSave) {
                errMsg = m_ConManager.getString(R.string.file_save_failed);
                // A null file name is formatted as an empty string, so the %s placeholder never
                // shows the text "null".
                errMsg = String.format(errMsg, m_strFileToSave == null ? "" : m_strFileToSave);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errSIConWritePacket ||
                    result.m_errMethodCall == enmCallErr.errSIConReadPacket ||
                    result.m_errMethodCall == enmCallErr.errParamCheckFailed ||
                    result.m_errMethodCall == enmCallErr.errLenFieldIncorrect ||
                    result.m_errMethodCall == enmCallErr.errKeyFieldIncorrect ||
                    result.m_errMethodCall == enmCallErr.errConUnknownTarget ||
                    result.m_errMethodCall == enmCallErr.errConUnknownTargetAddr ||
                    result.m_errMethodCall == enmCallErr.errSIConCreateSocket ||
                    result.m_errMethodCall == enmCallErr.errSIConSetSocketOption ||
                    result.m_errMethodCall == enmCallErr.errSIConGetInputStream ||
                    result.m_errMethodCall == enmCallErr.errSIConGetOutputStream ||
                    result.m_errMethodCall == enmCallErr.errSIIllegalAnswerLength ||
                    result.m_errMethodCall == enmCallErr.errSISockIOException ||
                    result.m_errMethodCall == enmCallErr.errSISockClose ||
                    result.m_errMethodCall == enmCallErr.errSISockTimeOut) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errMultiFeedDectected) {
                errMsg = m_ConManager.getString(R.string.err_msg_multifeed_detected);
                nErrType = 4;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(0, 85, 0, tmpResult);
                    m_bMultiFeedDetecting_Norn = true;
                    // On these models a multi-feed becomes type 7. Type 7 later restores
                    // multi-file save and may send the 0xFF display call once scanning continues.
                    nErrType = 7;
                }
            } else if (result.m_errMethodCall == enmCallErr.errCarrierSheetDectected) {
                errMsg = m_ConManager.getString(R.string.err_msg_carriersheet_detected);
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errScanningJam2) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && SSDevCtl.m_targetDevice.getProductName().contains("ix500")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null && (SSDevCtl.m_targetDevice.getProductName().contains("ix1300"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                }
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errScanningJam) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix500")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix1500") || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_norn);
                    // The manual-feed hint is appended unless the feed setting is 2.
                    if (m_nFeedSettings != 2) {
                        errMsg += m_ConManager.getString(R.string.err_msg_paper_jam_manual_feed);
                    }
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix1300"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam_1300);
                    // The long-page hint is appended unless m_nLongPageMode is 1. After the -1
                    // reset at job start it is appended by default.
                    if (m_nLongPageMode != 1) {
                        errMsg +=m_ConManager.getString(R.string.err_msg_paper_jam_long_page);
                    }
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_paper_jam);
                }
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errAdfCoverOpen) {
                if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix100")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open_100);
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && (SSDevCtl.m_targetDevice.getProductName().contains("ix500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1300")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600"))) {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open);
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_adf_open);
                }
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errOptical) {
                errMsg = m_ConManager.getString(R.string.err_msg_optical);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errTransferData) {
                // The three sense bytes become six hex digits. For example, key 3, code 0x3a and
                // qualifier 0 give "033a00". A value above 0xFF makes its field wider.
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_transfer_data), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errHardware) {
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_hardware), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errScanSnap) {
                String strPara = String.format("%02x%02x%02x", m_sense.nSenseKey, m_sense.nSenseCode, m_sense.nSenseQualifier);
                errMsg = String.format(m_ConManager.getString(R.string.err_msg_scansnap_other), strPara);
                nErrType = 5;
            } else if (result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving) {
                errMsg = m_ConManager.getString(R.string.connection_failure_other);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errLocalInfoUnknown) {
                errMsg = m_ConManager.getString(R.string.connection_failure_other);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errNoPaper) {
                // Uses the manual-feed no-paper text (type 6) only on the matched models with feed
                // setting 2. The other matched model gets its own text with type 2.
                if ((SSDevCtl.m_targetDevice.getProductName().contains("ix1500") || SSDevCtl.m_targetDevice
                        .getProductName().contains("ix1600")) && m_nFeedSettings == 2) {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper_manual_feed);
                    nErrType = 6;
                } else if (SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper_1300);
                    nErrType = 2;
                } else {
                    errMsg = m_ConManager.getString(R.string.err_msg_no_paper);
                    nErrType = 2;
                }
            } else if (result.m_errMethodCall == enmCallErr.errTooManyPages) {
                errMsg = m_ConManager.getString(R.string.err_msg_100_page);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errAllBlankPaper) {
                errMsg = m_ConManager.getString(R.string.err_msg_blank_page);
                nErrType = 2;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errCancelRead) {
                nErrType = 1;
                errMsg = m_ConManager.getString(R.string.scan_read_canceled);
                // Display popup for iX1500
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    // When getFaceToRead() returns 3 the page count is halved with integer
                    // division, so 10 gives 5 and 7 gives 3.
                    doDisplayError(240, 16, m_scanSettings.getFaceToRead() == 3 ? m_nPageCountErrorDisplay / 2 : m_nPageCountErrorDisplay, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errScanningPDF) {
                // Only checkError() == -18 selects err_scan_PDF_2GB. Any other code, or a null
                // creator, gets the inner-error text.
                if (m_Creator != null && m_Creator.checkError() == -18) {
                    errMsg = m_ConManager.getString(R.string.err_scan_PDF_2GB);
                    nErrType = 5;
                    if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                            || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                        doDisplayError(240, 2, 0, tmpResult);
                    }
                } else {
                    errMsg = m_ConManager.getString(R.string.err_scan_PDF_inner);
                    nErrType = 5;
                }

            } else if (result.m_errMethodCall == enmCallErr.errGetDiskSpace) {
                errMsg = m_ConManager.getString(R.string.no_save_directory);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errFreeSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_scan_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }
            } else if (result.m_errMethodCall == enmCallErr.errSavePathNotExist) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_not_exist);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errSavePathNotFolder) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_not_folder);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errSavePathSpaceNotEnough) {
                errMsg = m_ConManager.getString(R.string.err_msg_save_path_disk_full);
                nErrType = 5;
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    doDisplayError(240, 2, 0, tmpResult);
                }

            } else if (result.m_errMethodCall == enmCallErr.errBusy) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scansnap_is_busy);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errNotReady) {
                errMsg = m_ConManager.getString(R.string.err_msg_scansnap_power_off);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errToolOccupy) {
                errMsg = m_ConManager.getString(R.string.connection_failure_wifi_tool_executed);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop) {
                errMsg = m_ConManager.getString(R.string.msg_temperature_warning_disconnect);
                nErrType = 5;
            } else if (result.m_errMethodCall == enmCallErr.errReadLen) {
                errMsg = m_ConManager.getString(R.string.err_msg_read_len);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errPaperLen) {
                errMsg = m_ConManager.getString(R.string.err_msg_paper_len);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errEmergencyStopDec) {
                errMsg = m_ConManager.getString(R.string.err_msg_emergency_stop_detection);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errJamBatteryLow) {
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errDuplicateExistOfPaper) {
                errMsg = m_ConManager.getString(R.string.err_msg_duplicateExistOfPaper);
                nErrType = 2;

            } else if (result.m_errMethodCall == enmCallErr.errPaperProection) {
                errMsg = m_ConManager.getString(R.string.err_msg_paperproeciton);
                nErrType = 2;
            } else if (result.m_errMethodCall == enmCallErr.errLongPageScan) {
                errMsg = m_ConManager.getString(R.string.err_msg_long_page_scan);
                nErrType = 5;

            } else if (result.m_errMethodCall == enmCallErr.errSensorDirty) {
                errMsg = m_ConManager.getString(R.string.err_msg_sensor_dirty);
                nErrType = 2;

            } else {
                // Any code not listed above falls back to the communication-failure text with type
                // 5.
                errMsg = m_ConManager.getString(R.string.connection_failure_scanner_communication);
                nErrType = 5;
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > Can not decide which Err!!!", false);
            }
            // Display error message
            ArrayList<String> fileMsgList = new ArrayList<>();
            if (nErrType != 0) {
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity!!" + errMsg, false);
                // Types 4 and 7 with face setting 3 request the scan list with true. Every other
                // type requests it with false.
                if((nErrType == 4 || nErrType == 7) && m_scanSettings.getFaceToRead() == 3){
                    fileMsgList = fileManager.getItemFromScanList(true);
                }else {
                    fileMsgList = fileManager.getItemFromScanList(false);
                }
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity!!" + bScanErrActivityShow, false);
                // When the error activity is already showing, no new error screen is sent. Only
                // the battery stop maps to message 413.
                if(!bScanErrActivityShow) {
                    m_ConManager.sendScanErrMsgToMain(fileMsgList, nErrType, errMsg);
                } else {
                    Message rtnMsg = null;
                    if (result.m_errMethodCall == enmCallErr.errBatteryChangingStop) {
                        MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > begin to show Err Activity - > errBatteryChangingStop!!", false);
                        rtnMsg = Message.obtain(null, 413);
                    }
                    m_ConManager.sendMsgToClients(rtnMsg);
                }
                if (SSDevCtl.m_targetDevice.getProductName().contains("ix1500")
                        || SSDevCtl.m_targetDevice.getProductName().contains("ix1600")) {
                    m_nScanStatus = 1;
                    // errNoPaper starts the status timer with true, the same argument used for the
                    // hopper-empty wait above. Every other error passes false.
                    startGetHardwareStatusTimer(result, result.m_errMethodCall == enmCallErr.errNoPaper);
                    MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait begin", false);
                    // No timeout here either. The job stays parked until the status timer moves
                    // m_nScanStatus away from 1.
                    while (m_nScanStatus == 1) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MyLog.addLog("SSDevCtl", "IX1500 , get hardware status wait Over " + m_nScanStatus, false);
                    try {
                        MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : wait the result of get hardware status", false);
                        cancelGetHardwareStatusTimer();
                        // Restores multi-file save before the status result is acted on, so the
                        // setting already matches m_bSaveImage when scanning continues.
                        if(nErrType == 7){
                            m_scanSettings.setMultiFileSave(m_bSaveImage);
                        }
                        switch (m_nScanStatus) {
                            case 2:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                }
                                if(nErrType == 7 && !m_bSaveImage){
                                    // The page argument is one less than the count, or one less
                                    // than half the count when the face setting is 3. For example,
                                    // 10 gives 4, and a count of 0 gives -1.
                                    doDisplayError(0xFF, 0xFF, m_scanSettings.getFaceToRead() == 3 ? m_nPageCountErrorDisplay / 2 - 1 : m_nPageCountErrorDisplay - 1, tmpResult);
                                }
                                //Notice IX1500 to continue scan
                                msgtoClient = Message.obtain(null, 309);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                m_bScanCanceled = false;
                                break;
                            case 3:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                msgtoClient = Message.obtain(null, 427);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 7:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : the result of get hardware of status is to scan cancel", false);
                                msgtoClient = Message.obtain(null, 428);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 4:
                                MyLog.addLog("SSDevCtl", "IX1500 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (SSDevCtl.m_targetDevice != null && SSDevCtl.m_targetDevice.getProductName() != null
                        && SSDevCtl.m_targetDevice.getProductName().contains("ix1300")) {
                    m_nScanStatus = 1;
                    startGetHardwareStatusTimer(result, false);
                    MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait begin", false);
                    while (m_nScanStatus == 1) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MyLog.addLog("SSDevCtl", "IX1300 , get hardware status wait Over " + m_nScanStatus, false);
                    try {
                        MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : wait the result of get hardware status", false);
                        cancelGetHardwareStatusTimer();
                        switch (m_nScanStatus) {
                            case 2:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to continue scan", false);
                                try {
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                }
                                //Notice IX1300 to continue scan
                                msgtoClient = Message.obtain(null, 309);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                m_bScanCanceled = false;
                                break;
                            case 3:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : the result of get hardware of status is to end scan", false);
                                msgtoClient = Message.obtain(null, 407);
                                m_ConManager.sendMsgToClients(msgtoClient);
                                break;
                            case 4:
                                MyLog.addLog("SSDevCtl", "IX1300 , One page received over , continue scan : err occured when get the result of get hardware of status", false);
                                break;
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }else {
                MyLog.addLog("SSDevCtl", "Scan Papers : check err over - > nErrType is 0!!", false);
            }
            ConnectionManager.m_isReceivingFile = false;
            // bNeedEndScan stays false only when the job never started, so no end request is sent
            // for that job.
            if(bNeedEndScan){
                MyLog.addLog("SSDevCtl", "Scan Papers : end - > NeedEndScan - > wait begin!!", false);

                // Waits for another thread to clear m_bWaitToEndJob, or for scan_interrupt.
                // m_bWaitToEndJob is set true only on the read path, so the disk and prepare
                // failures never reach this loop.
                while(m_bWaitToEndJob && !ConnectionManager.scan_interrupt){
                    try {
                        Thread.sleep(100);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                MyLog.addLog("SSDevCtl", "Scan Papers : end - > NeedEndScan - > wait over!!", false);

                // With continue-scan on, the pages are saved with the error type and file list.
                // Otherwise the job ends unless scan_interrupt is set.
                if(m_ConManager.isContinueScan()){
                    multiSave(nErrType, fileMsgList);
                }else if(!ConnectionManager.scan_interrupt){
                    doEndScan();
                }
            }else{
                MyLog.addLog("SSDevCtl", "Scan Papers : end - > Not NeedEndScan!!", false);
            }
            boolean TooManyFiles = false;
            // A multi-feed counts as too many files only once m_nFileCount reaches 1000 or more.
            if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles ||
                    result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough ||
                    (result.m_errMethodCall == enmCallErr.errMultiFeedDectected && m_nFileCount > 999)) {
                TooManyFiles = true;
            }
            // Message 209 is sent only when the scan was not started by an external app.
            if (TooManyFiles && !carrySetting.isExternalAppCall()) {
                msgtoClient = Message.obtain(null, 209);
                m_ConManager.sendMsgToClients(msgtoClient);
            }
        }
        // The obj set by obtain is replaced on the next line, so clients receive the host info to
        // connect to.
        msgtoClient = Message.obtain(null, 302, SSDevCtl.m_targetDevice);
        //Reply the connection
        msgtoClient.obj = m_ConManager.getHostInfoToConnect();
        m_ConManager.sendMsgToClients(msgtoClient);
        // Cleared on every exit, so a later job's wait loops do not see a stale flag from this
        // one.
        m_bWaitToEndJob =false;
        bScanErrActivityShow = false;
    }

}
