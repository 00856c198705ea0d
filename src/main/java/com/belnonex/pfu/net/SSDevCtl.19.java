package com.belnonex.pfu.net;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class SSDevCtl {
    public static String m_strProductName;
    public static Boolean m_bScanStopEnforce;
    public static boolean m_bScanCanceled;
    public static ConnectionManager m_ConManager;
    private static HostInfo m_targetDevice;
    public static int m_nFileCount;
    public static boolean m_bHopperEmptyNoErr;
    public static String m_strFolderPath;
    private int LogMode;
    private boolean bMultiFeedDetected;
    private boolean m_bFrontPageWhite;
    private String m_strCreatorInfo;
    public ScanSnapSettings m_scanSettings = null;
    private int m_nFeedSettings = 0;
    private boolean m_bMultiFeed = true;
    private boolean m_bIX1300DuplicateNoPaper = false;
    private byte[] m_readFileBytes = null;
    private SSHardStatus m_hardStatus = null;
    private SSSense m_sense = null;
    private int m_nScanPageCount = 1;
    private int m_nPageCountErrorDisplay = 0;
    public PDFCreater m_Creator = null;
    private String strImagePageFront = null;
    private String strImagePageReverse = null;
    public String pdfFile = null;
    public boolean b_pdfCreated = false;
    private boolean bScanErrActivityShow = false;
    private boolean m_bScanOver = false;
    private int m_nScanStatus = 0;
    private boolean m_bFoundBtrErrInScan = false;

    /**
     * Receives scanned pages one read block at a time and writes each page to its own file. In
     * JPEG mode (file type 0) each file is registered; in PDF mode (file type 2) each sheet is
     * added to m_Creator. It returns true when the data runs out, when the hopper empties after at
     * least one kept page, when an iX100 scan ends, or when a forced-stop page is dropped. It
     * returns false with result.m_errMethodCall set on error or cancel.
     */
    private boolean getPagesInSingleMode(ScanSnapSettings settings, SSReadParams params, SSResult result) {
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getPagesInSingleMode Begin",
                false);
        // Each call starts a new run from page ID 0 and sequence 0. The page and file counters
        // (m_nScanPageCount, m_nFileCount) are fields and are not reset here.
        result.clear();
        params.nPageID = 0;
        params.nSequenceID = 0;
        m_bIX1300DuplicateNoPaper = false;
        // iX1500 / iX1600 with feed setting 2 scan without multi-feed detection
        if (!m_targetDevice.getProductName().contains("ix1500")
                && !m_targetDevice.getProductName().contains("ix1600") || m_nFeedSettings != 2) {
            params.bMultiFeedDetect = m_bMultiFeed;
        } else {
            params.bMultiFeedDetect = false;
        }
        SSFileToSave save = new SSFileToSave();
        SSImageDataInfo info = new SSImageDataInfo();
        CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
        SSPageControl control = new SSPageControl();
        // m_Creator is fetched only in PDF mode. Every later use of it is guarded by a file type 2
        // check.
        if (settings.getScanFileType() == 2) {
            m_Creator = PDFCreater.getInstance();
            MyLog.addLog("SSDevCtl", "getPagesInSingleMode --> the m_Creator get is " + m_Creator, false);
        }
        LogMode = MyLog.getLogMode();
        ConnectionManager.m_isReceivingFile = true;
        Message message = Message.obtain(null, 301, m_targetDevice);
        message.obj = m_ConManager.getHostInfoToConnect();
        m_ConManager.sendMsgToClients(message);
        FileOutputStream stream = null;
        boolean bNewFile = true;
        boolean bRet = true;
        // size in KB of the images waiting to be added to the PDF
        int nPdfPageSizeKB = 0;
        // The loop runs once per read block, not once per page. A page that spans several blocks
        // goes round the loop again with bNewFile false, so startPaper is skipped and the bytes go
        // to the same stream.
        while (control.bRemainData) {
            ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
            // Only the first page of a run, and only when no external app made the call, records
            // the start time and a "scan_file_pose_back" value. The value is 7 when the save path
            // is not the default and 5 when it is. commit() writes it synchronously before any
            // page is received.
            if (bNewFile && ConnectionManager.m_nCurPageNumber == 1 && !carrySettingControl.isExternalAppCall()) {
                m_ConManager.getApplication();
                SharedPreferences.Editor editor = m_ConManager.getSharedPreferences("scanner_setting", 0).edit();
                editor.putLong("add_first_file_in_folder_time", new Date(System.currentTimeMillis()).getTime());
                if (!m_scanSettings.isFileSavePathIsDefault()) {
                    MyLog.addLog("SSDevCtl", "getPageInsingleMode : set BACK_MOVE", false);
                    editor.putInt("scan_file_pose_back", 7);
                } else {
                    MyLog.addLog("SSDevCtl", "getPageInsingleMode : set BACK_NORMAL", false);
                    editor.putInt("scan_file_pose_back", 5);
                }
                editor.commit();
            }
            scanBlock: {
                // The cancel flag is checked only at the start of each iteration. A cancel seen
                // here skips to the cancel handling at the end of scanBlock.
                if (!m_bScanCanceled) {
                    // a new sheet is started for the front side (or for every page in simplex)
                    if (bNewFile && (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 0
                            || m_scanSettings.getFaceToRead() == 1)) {
                        bScanErrActivityShow = false;
                        bMultiFeedDetected = false;
                        m_bFrontPageWhite = false;
                        MyLog.addLog("SSDevCtl", "startPaper begin.", false);
                        // If startPaper fails, the run never reaches the cancel handling. A
                        // non-zero m_nStatus ends the run as a data-receiving error. Any other
                        // failure that is not resolved by the hopper-empty checks leaves
                        // scanBlock, which sets bRet false and leaves the loop.
                        if (!doStartPaper(result, false)) {
                            // On iX100 the code waits 200 ms and then calls setContinueScan(false)
                            // on both the failure and the success path of startPaper.
                            if (m_targetDevice.getProductName() != null
                                    && m_targetDevice.getProductName().contains("ix100")) {
                                try {
                                    Thread.sleep(200L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                m_ConManager.setContinueScan(false);
                            }
                            MyLog.addLog("SSDevCtl",
                                    "Current Thread id :" + Thread.currentThread().getId()
                                    + ";getPagesInSingleMode --> startPaper False", false);
                            Log.e("SSDevCtl", "Failed to startPaper.");
                            if (result.m_nStatus != 0) {
                                control.bRemainInThisPage = false;
                                control.bRemainData = false;
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningFileDataReceiving;
                                MyLog.addLog("SSDevCtl",
                                        "Current Thread id :" + Thread.currentThread().getId()
                                        + ";getPagesInSingleMode --> startPaper False : result.m_nStatus != SSResult.STATUS_OK",
                                        false);
                                break scanBlock;
                            }
                            // Only scan status 2 triggers a request sense to find the cause. For
                            // every other failed status, result keeps whatever error startPaper
                            // left.
                            if (result.m_nScanStatus == 2) {
                                Log.e("SSDevCtl", "startPaper: RequestSense begin");
                                MyLog.addLog("SSDevCtl", "startPaper: RequestSense begin.", false);
                                if (!doRequestSense(false, m_sense = new SSSense(), result)) {
                                    Log.e("SSDevCtl", "startPaper: RequestSense error");
                                    MyLog.addLog("SSDevCtl",
                                            "Current Thread id :" + Thread.currentThread().getId()
                                            + "; startPaper : RequestSense error", false);
                                    result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
                                } else {
                                    analysisCheckCondition(m_sense, result);
                                    Log.e("SSDevCtl", "startPaper: RequestSense over");
                                    MyLog.addLog("SSDevCtl", "startPaper: RequestSense over.", false);
                                    if (result.m_errMethodCall == SSResult.enmCallErr.errHopperEmpty) {
                                        Log.e("SSDevCtl", "Start Paper: HopperEmpty dectected!");
                                        MyLog.addLog("SSDevCtl",
                                                "Current Thread id :" + Thread.currentThread().getId()
                                                + "; startPaper : HopperEmpty dectected!", false);
                                        // A hopper that is empty before page ID 0 means no paper
                                        // was loaded at all.
                                        if (params.nPageID == 0) {
                                            Log.e("SSDevCtl", "Start Paper: HopperEmpty no paper");
                                            result.m_errMethodCall = SSResult.enmCallErr.errNoPaper;
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getPagesInSingleMode Over startPaper : HopperEmpty no paper",
                                                    false);
                                            return false;
                                        }
                                        // m_nScanPageCount starts at 1 and blank pages are
                                        // subtracted again. A value of 1 therefore means that no
                                        // page has been kept, so every sheet fed was blank.
                                        if (m_nScanPageCount == 1) {
                                            Log.e("SSDevCtl", "Start Paper: HopperEmpty all blank paper");
                                            result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getPagesInSingleMode Over Start Paper: HopperEmpty all blank paper",
                                                    false);
                                            return false;
                                        }
                                        Log.e("SSDevCtl", "Start Paper: HopperEmpty read over!");
                                        MyLog.addLog("SSDevCtl",
                                                "Current Thread id :" + Thread.currentThread().getId()
                                                + ";getPagesInSingleMode Over Start Paper: HopperEmpty read over",
                                                false);
                                        // An empty hopper after at least one kept page is the
                                        // normal end of a run, so this returns true.
                                        return true;
                                    }
                                    MyLog.addLog("SSDevCtl",
                                            "Current Thread id :" + Thread.currentThread().getId()
                                            + "; startPaper : No HopperEmpty!!", false);
                                }
                            }
                            break scanBlock;
                        }
                        if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                && m_targetDevice.getProductName().contains("ix100")) {
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            m_ConManager.setContinueScan(false);
                        }
                        // The progress text uses the page number being received, which counts from
                        // 1. It is sent to clients as message 304.
                        Bundle bundle = new Bundle();
                        bundle.putString("scan_paper_pro",
                                String.format(m_ConManager.getString(R.string.scaner_data_receiving_progress),
                                Integer.valueOf(ConnectionManager.m_nCurPageNumber)));
                        Message progressMessage = Message.obtain(null, 304);
                        progressMessage.setData(bundle);
                        m_ConManager.sendMsgToClients(progressMessage);
                        Log.e("SSDevCtl", "startPaper end");
                        MyLog.addLog("SSDevCtl", "startPaper end.", false);
                    }
                    bScanErrActivityShow = false;
                    // The read fills m_readFileBytes and updates control.bRemainData and
                    // control.bRemainInThisPage, which drive the loop below.
                    boolean bReadOk = handleOneReadBlock(params, info, control, result);
                    if (!bReadOk) {
                        MyLog.addLog("SSDevCtl", "handleOneReadBlock : err occureed!", false);
                    }
                    pageBlock: {
                        if (!bReadOk) {
                            MyLog.addLog("SSDevCtl", "handleOneReadBlock : Not emergency stop, begin to process", false);
                            // A failed request sense inside the read gets exactly one retry. After
                            // that, only a multi-feed error goes on to save the page, and it
                            // leaves bRet false. Every other error ends the run through pageBlock.
                            if (result.m_errMethodCall == SSResult.enmCallErr.errSIRequestSenseFailed) {
                                // retry the read block once after a failed request sense
                                if (!handleOneReadBlock(params, info, control, result)) {
                                    if (result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                                        break pageBlock;
                                    }
                                    bRet = false;
                                }
                            } else {
                                if (result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                                    break pageBlock;
                                }
                                bRet = false;
                            }
                        } else if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                && m_targetDevice.getProductName().contains("ix100") && m_bScanCanceled) {
                            MyLog.addLog("SSDevCtl", "IX100 - > Read Over - > Check Cancnel!!!", false);
                            result.m_errMethodCall = SSResult.enmCallErr.errCancelRead;
                            break pageBlock;
                        }
                        // A hopper-empty result after the read is not an error once a page has
                        // been kept. Instead it sets m_bHopperEmptyNoErr for the caller.
                        if (result.m_errMethodCall == SSResult.enmCallErr.errHopperEmpty) {
                            if (m_nScanPageCount == 1) {
                                result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                return false;
                            }
                            m_bHopperEmptyNoErr = true;
                        }
                        // With no data left and no multi-feed error, this continue fails the loop
                        // test, so the loop ends with bRet unchanged. This is the normal end of
                        // the data.
                        if (!control.bRemainData && result.m_errMethodCall != SSResult.enmCallErr.errMultiFeedDectected) {
                            continue;
                        }
                        if (result.m_errMethodCall == SSResult.enmCallErr.errMultiFeedDectected) {
                            MyLog.addLog("SSDevCtl", "Multifeed err is detected !", false);
                            bMultiFeedDetected = true;
                        }
                        // The output file is opened only on the first block of a page that carries
                        // data. Later blocks of the same page append to the same stream.
                        if (bNewFile && m_readFileBytes != null) {
                            MyLog.addLog("SSDevCtl", "getFileOutput begin.", false);
                            if (!getFileOutput(settings, result, 1, ConnectionManager.m_nCurPageNumber, save)) {
                                MyLog.addLog("SSDevCtl", "getFileOutput end.", false);
                                bRet = false;
                                break;
                            }
                            MyLog.addLog("SSDevCtl", "getFileOutput end.", false);
                            stream = save.fileStream;
                            // A null stream ends the run with bRet false. If no error code was
                            // set, the final check turns it into errAISockIOException.
                            if (stream == null) {
                                bRet = false;
                                break;
                            }
                            bNewFile = false;
                        }
                        // the first two bytes of the received block are not image data
                        if (m_readFileBytes != null && m_readFileBytes.length > 2) {
                            try {
                                MyLog.addLog("SSDevCtl", "Save recv data to file begin.", false);
                                if (stream != null) {
                                    // For example, a 10-byte block writes 8 bytes, taken from
                                    // offset 2.
                                    stream.write(m_readFileBytes, 2, m_readFileBytes.length - 2);
                                }
                                MyLog.addLog("SSDevCtl", "Save recv data to file end.", false);
                            } catch (IOException e) {
                                Log.e("SSDevCtl", "Failed to write to the file stream to save the data.", e);
                                MyLog.e("SSDevCtl",
                                        "getPagesInSingleMode: Failed to write to the file stream to save the data.", e);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningFileDataWriting;
                                break pageBlock;
                            }
                        }
                        // More blocks remain for this page, so the page is not finished yet. Loop
                        // again without closing the file.
                        if (control.bRemainInThisPage) {
                            continue;
                        }
                        FileManager fileManager = FileManager.getInstance(m_ConManager);
                        MyLog.addLog("SSDevCtl", "One page receive over , page number is : " + m_nScanPageCount, false);
                        // The count rises as soon as a page is complete. A blank page or a forced
                        // stop lowers it again below.
                        m_nScanPageCount++;
                        m_nPageCountErrorDisplay++;
                        try {
                            if (save.fileStream != null) {
                                MyLog.addLog("SSDevCtl", "in single mode ,file close begin.", false);
                                save.fileStream.close();
                                MyLog.addLog("SSDevCtl", "in single mode ,file close end.", false);
                            }
                        } catch (IOException e) {
                            Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                            MyLog.e("SSDevCtl",
                                    "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                            result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                            bRet = false;
                            break;
                        }
                        save.fileStream = null;
                        pageDoneBlock: {
                            // The page is kept unless a forced stop is set and the device is
                            // either an iX100 with a battery level above 0 or an iX500, iX1300,
                            // iX1500 or iX1600. In that case the block is skipped and the page
                            // file is deleted afterwards.
                            if (!m_bScanStopEnforce || m_targetDevice == null
                                    || m_targetDevice.getProductName() == null
                                    || (!m_targetDevice.getProductName().contains("ix100")
                                    || m_targetDevice.getBatteryLevel() == 0)
                                    && !m_targetDevice.getProductName().contains("ix500")
                                    && !m_targetDevice.getProductName().contains("ix1300")
                                    && !m_targetDevice.getProductName().contains("ix1500")
                                    && !m_targetDevice.getProductName().contains("ix1600")) {
                                // a two-byte block is a blank page
                                if (m_readFileBytes != null && m_readFileBytes.length == 2) {
                                    try {
                                        if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 0) {
                                            m_bFrontPageWhite = true;
                                        }
                                        // This undoes the increment above, so a blank page leaves
                                        // m_nScanPageCount unchanged. Clearing save.file marks the
                                        // page as having no file for the checks that follow.
                                        m_nScanPageCount--;
                                        MyLog.addLog("SSDevCtl", "Blank page to delete : Begin", false);
                                        save.file.delete();
                                        MyLog.addLog("SSDevCtl", "Blank page to delete : Over", false);
                                        save.file = null;
                                    } catch (SecurityException e) {
                                        Log.e("SSDevCtl", "Failed to delete to the file stream to save the data.", e);
                                        MyLog.e("SSDevCtl",
                                                "getPagesInSingleMode: Failed to delete to the file stream to save the data.",
                                                e);
                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningDeleteBlankFile;
                                        break pageDoneBlock;
                                    }
                                }
                                // The shared page number is synced again after a possible
                                // blank-page decrement, so that later numbering uses the kept-page
                                // count.
                                ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
                                if (bMultiFeedDetected) {
                                    // After a multi-feed error, an empty path is added where a
                                    // page has no file. In duplex this also covers a front side
                                    // that was blank.
                                    if (m_scanSettings.getFaceToRead() == 1) {
                                        if (save.file == null) {
                                            fileManager.addPathToList("");
                                        }
                                    } else if (m_scanSettings.getFaceToRead() == 3) {
                                        if (m_bFrontPageWhite) {
                                            fileManager.addPathToList("");
                                            m_bFrontPageWhite = false;
                                        }
                                        if (save.file == null && m_scanSettings.getScanFileType() == 0) {
                                            fileManager.addPathToList("");
                                        }
                                    }
                                }
                                // The ix1300 rotation applies only when paper handling is 2 and
                                // color mode is not 3. The same rule is repeated for both PDF
                                // sides below.
                                if (m_scanSettings.getScanFileType() == 0 && save.file != null) {
                                    if (m_targetDevice != null && m_targetDevice.getProductName() != null
                                            && m_targetDevice.getProductName().contains("ix1300")
                                            && settings.getPaperHandling() == 2 && settings.getColorMode() != 3) {
                                        rotateJPG180(save.file.getAbsolutePath());
                                    }
                                    fileManager.addPathToList(save.file.getAbsolutePath());
                                    Date date = new Date(save.file.lastModified());
                                    if (!carrySettingControl.isExternalAppCall()) {
                                        MyLog.addLog("SSDevCtl", "in single mode ,Add file to DB begin.", false);
                                        Log.d("SSDevCtl", "The file begin to add file" + save.file.getName());
                                        // m_nCurPageNumber has already been incremented for this
                                        // page, so subtracting 1 gives the page just received. For
                                        // example, the first page moves the count from 1 to 2 and
                                        // passes 1.
                                        fileManager.addFile4S2500(save.file.getAbsolutePath(), m_ConManager,
                                                ConnectionManager.m_nCurPageNumber - 1, date);
                                    } else {
                                        MyLog.addLog("SSDevCtl",
                                                "in single mode ,External app called , register to gallery.", false);
                                        fileManager.registerToGallery(save.file.getAbsolutePath(), m_ConManager,
                                                date);
                                    }
                                    // save.file is cleared once the file is registered. This stops
                                    // the cleanup after the loop, which deletes any non-null
                                    // save.file, from removing it.
                                    save.file = null;
                                    m_nFileCount++;
                                    if (!bMultiFeedDetected) {
                                        MyLog.addLog("SSDevCtl", "Check file count(1000) begin.", false);
                                        // The limit is checked after the file is registered and
                                        // counted. The 1000th file is kept, but the run then stops
                                        // with errScanningTooManyFiles. Pages with a multi-feed
                                        // error skip this check.
                                        if (m_nFileCount >= 1000L) {
                                            result.m_errMethodCall = SSResult.enmCallErr.errScanningTooManyFiles;
                                            Log.w("SSDevCtl", "Too many files in the database.");
                                            MyLog.addLog("SSDevCtl", "Check file count(1000) end.", false);
                                            MyLog.addLog("SSDevCtl",
                                                    "Current Thread id :" + Thread.currentThread().getId()
                                                    + ";getFileOutput Over Err : Too many files in the database.",
                                                    false);
                                            break pageDoneBlock;
                                        }
                                        MyLog.addLog("SSDevCtl", "Check file count(1000) end.", false);
                                    }
                                }
                                MyLog.addLog("SSDevCtl", "Page number exceed 100, DoCancelRead end.", false);
                                // In PDF mode a sheet's images are held as paths until the sheet
                                // is complete. In duplex an even page ID is the front side and an
                                // odd one is the reverse side.
                                if (m_scanSettings.getScanFileType() == 2 && save.file != null) {
                                    if (m_scanSettings.getFaceToRead() == 3) {
                                        if (params.nPageID % 2 == 0) {
                                            strImagePageFront = save.file.getAbsolutePath();
                                            // Each size is truncated to whole KB, so a 1500-byte
                                            // image adds 1 and a 900-byte image adds 0.
                                            nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                    + new File(strImagePageFront).length() / 1024L);
                                        } else {
                                            strImagePageReverse = save.file.getAbsolutePath();
                                            nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                    + new File(strImagePageReverse).length() / 1024L);
                                        }
                                    } else if (m_scanSettings.getFaceToRead() == 1) {
                                        strImagePageFront = save.file.getAbsolutePath();
                                        nPdfPageSizeKB = (int) (nPdfPageSizeKB
                                                + new File(strImagePageFront).length() / 1024L);
                                    }
                                }
                                // Outside PDF mode, or when there is no file, the free space is
                                // set one above the accumulated size, so the check below cannot
                                // fail.
                                long freeSpaceKB = m_scanSettings.getScanFileType() == 2 && save.file != null
                                        ? readFreeSpace(save.file.getAbsolutePath()) : nPdfPageSizeKB + 1;
                                pdfBlock: {
                                    if (m_scanSettings.getScanFileType() == 2 && nPdfPageSizeKB > freeSpaceKB) {
                                        Log.e("SSDevCtl", "free space not enough:" + nPdfPageSizeKB);
                                        MyLog.addLog("SSDevCtl", "free space not enough:" + nPdfPageSizeKB, false);
                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedFreeSpaceNotEnough;
                                        bRet = false;
                                    } else {
                                        // add the finished sheet (front, or front and reverse) to the PDF
                                        if (m_scanSettings.getScanFileType() == 2 && (m_scanSettings.getFaceToRead()
                                                == 1 || m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                                                || m_nScanPageCount >= 1001L)) {
                                            // The PDF file is created only once, on the first
                                            // sheet that is added. b_pdfCreated and
                                            // setPDFCreated(true) record this. The product name is
                                            // the text after its first space, so "ab cd" gives
                                            // "cd". A name with no space is kept whole, because
                                            // indexOf returns -1 and adding 1 gives 0.
                                            if (pdfFile != null && !b_pdfCreated) {
                                                if (m_targetDevice != null) {
                                                    String productName = m_targetDevice.getProductName();
                                                    if (productName != null) {
                                                        m_strProductName = productName.substring(productName.indexOf(" ")
                                                                + 1);
                                                    }
                                                    if (isExternalAppCallEScan()) {
                                                        m_strCreatorInfo = fileManager.getCreatorInfoForEScan(m_ConManager);
                                                    } else {
                                                        m_strCreatorInfo = fileManager.getCreatorInfo(m_ConManager);
                                                    }
                                                }
                                                if (!m_Creator.createPdf(pdfFile, 2, m_strCreatorInfo, m_strProductName)) {
                                                    Log.e("SSDevCtl", "pdf create faile");
                                                    MyLog.addLog("SSDevCtl", "pdf create faile", false);
                                                    result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                    bRet = false;
                                                    break pdfBlock;
                                                }
                                                b_pdfCreated = true;
                                                m_ConManager.setPDFCreated(true);
                                            }
                                            // A page with a multi-feed error is never added to the
                                            // PDF, but its path is still listed. This keeps the
                                            // path list in step with the pages received.
                                            if (strImagePageFront != null) {
                                                if (!bMultiFeedDetected) {
                                                    // m_Creator error codes 0 and 1 are accepted. Any
                                                    // other code stops the run before the image is
                                                    // added.
                                                    if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
                                                        Log.e("SSDevCtl",
                                                                "Check error front page " + m_Creator.checkError());
                                                        MyLog.addLog("SSDevCtl",
                                                                "Check error front page --> the m_Creator is "
                                                                + m_Creator, false);
                                                        MyLog.addLog("SSDevCtl",
                                                                "Check error front page " + m_Creator.checkError(),
                                                                false);
                                                        result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                        bRet = false;
                                                        break pdfBlock;
                                                    }
                                                    if (m_targetDevice != null
                                                            && m_targetDevice.getProductName() != null
                                                            && m_targetDevice.getProductName()
                                                            .contains("ix1300") && settings.getPaperHandling() == 2
                                                            && settings.getColorMode() != 3) {
                                                        rotateJPG180(strImagePageFront);
                                                    }
                                                    m_Creator.addImage(strImagePageFront,
                                                            m_scanSettings.getPaperHandling(),
                                                            m_scanSettings.getColorMode());
                                                }
                                                fileManager.addPathToList(strImagePageFront);
                                                strImagePageFront = null;
                                            }
                                            if (m_scanSettings.getFaceToRead() == 3) {
                                                if (strImagePageReverse != null) {
                                                    if (!bMultiFeedDetected) {
                                                        if (m_Creator.checkError() != 0 && m_Creator.checkError() != 1) {
                                                            Log.e("SSDevCtl",
                                                                    "Check error reverse page " + m_Creator.checkError());
                                                            MyLog.addLog("SSDevCtl",
                                                                    "Check error reverse page --> the m_Creator is "
                                                                    + m_Creator, false);
                                                            MyLog.addLog("SSDevCtl",
                                                                    "Check error reverse page " + m_Creator.checkError(),
                                                                    false);
                                                            result.m_errMethodCall = SSResult.enmCallErr.errScanningPDF;
                                                            bRet = false;
                                                            break pdfBlock;
                                                        }
                                                        if (m_targetDevice != null
                                                                && m_targetDevice.getProductName() != null
                                                                && m_targetDevice.getProductName()
                                                                .contains("ix1300") && settings.getPaperHandling() == 2
                                                                && settings.getColorMode() != 3) {
                                                            rotateJPG180(strImagePageReverse);
                                                        }
                                                        m_Creator.addImage(strImagePageReverse,
                                                                m_scanSettings.getPaperHandling(),
                                                                m_scanSettings.getColorMode());
                                                    }
                                                    fileManager.addPathToList(strImagePageReverse);
                                                    strImagePageReverse = null;
                                                } else if (bMultiFeedDetected && save.file == null) {
                                                    fileManager.addPathToList("");
                                                }
                                            }
                                            // save.file is cleared so that the cleanup after the
                                            // loop does not delete an image that is already in the
                                            // PDF.
                                            save.file = null;
                                            // m_nScanPageCount starts at 1, so 1001 means that
                                            // 1000 pages have been received. The condition on the
                                            // add step above forces the current images into the
                                            // PDF at that count, even in the middle of a duplex
                                            // sheet, before the run stops with errTooManyPages.
                                            if (!bMultiFeedDetected && m_nScanPageCount >= 1001L) {
                                                MyLog.addLog("SSDevCtl",
                                                        " in single mode :page number exceed 1000 in one PDF file",
                                                        false);
                                                Log.e("SSDevCtl", "page number exceed 1000");
                                                result.m_errMethodCall = SSResult.enmCallErr.errTooManyPages;
                                                bRet = false;
                                                break pdfBlock;
                                            }
                                            // The size counter starts again from 0 for the next
                                            // sheet.
                                            nPdfPageSizeKB = 0;
                                        }
                                        // Preparing for the next page: sequence IDs restart at 0
                                        // for each page, bRemainInThisPage is set for the first
                                        // read block, and in duplex the side flag swaps.
                                        params.nPageID++;
                                        params.nSequenceID = 0;
                                        control.bRemainInThisPage = true;
                                        if (m_scanSettings.getFaceToRead() == 3) {
                                            if (params.bFront) {
                                                params.bFront = false;
                                            } else {
                                                params.bFront = true;
                                            }
                                        }
                                        // Every device except the iX100 goes straight on to the
                                        // next page. Only the iX100 asks for the hardware status
                                        // between pages.
                                        if (m_targetDevice == null || m_targetDevice.getProductName() == null
                                                || !m_targetDevice.getProductName().contains("ix100")) {
                                            bNewFile = true;
                                            stream = null;
                                            continue;
                                        }
                                        // iX100: decide from the hardware status whether scanning goes on
                                        if (doGetHardwareStatus(false, result)) {
                                            // If bBTR_CHG_TMP_STOP is set, the run ends with
                                            // errBatteryChangingStop.
                                            if (!m_hardStatus.bBTR_CHG_TMP_STOP) {
                                                this.m_nScanStatus = 0;
                                                MyLog.addLog("SSDevCtl",
                                                        "IX100 , One page received over , check continue scan setting",
                                                        false);
                                                // Any feed setting other than 1 does not wait for
                                                // more paper. A dual-scan iX100 goes on only while
                                                // bTOP reports paper; otherwise the run ends.
                                                if (m_nFeedSettings != 1) {
                                                    MyLog.addLog("SSDevCtl", "IX100 , Not continue!", false);
                                                    if (m_targetDevice.isSupportDualScan()) {
                                                        MyLog.addLog("SSDevCtl", "IX100 : Support Dual Scan!", false);
                                                        if (m_hardStatus.bTOP) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 : Support Dual Scan -> Have Paper -> Continue Scan!",
                                                                    false);
                                                            bNewFile = true;
                                                            stream = null;
                                                            continue;
                                                        }
                                                        MyLog.addLog("SSDevCtl",
                                                                "IX100 : Support Dual Scan -> No Paper -> End Scan!",
                                                                false);
                                                    } else {
                                                        MyLog.addLog("SSDevCtl", "IX100 : Not Support Dual Scan!",
                                                                false);
                                                    }
                                                    // The run ended without any kept page, so it is
                                                    // reported as all blank paper rather than as
                                                    // success.
                                                    if (m_nScanPageCount == 1) {
                                                        Log.e("SSDevCtl", "iX100 ScanEnd all blank paper");
                                                        result.m_errMethodCall = SSResult.enmCallErr.errAllBlankPaper;
                                                        MyLog.addLog("SSDevCtl",
                                                                "Current Thread id :" + Thread.currentThread().getId()
                                                                + ";getPagesInSingleMode Over iX100 ScanEnd all blank paper",
                                                                false);
                                                        bRet = false;
                                                        break pdfBlock;
                                                    }
                                                } else {
                                                    MyLog.addLog("SSDevCtl",
                                                            "IX100 , One page received over , continue scan", false);
                                                    // m_nScanStatus must be set to 1 before the timer
                                                    // starts, because the wait below polls every 300 ms
                                                    // until the timer changes it. This method sets no
                                                    // upper limit on the wait.
                                                    this.m_nScanStatus = 1;
                                                    startGetHardwareStatusTimer(result, false);
                                                    MyLog.addLog("SSDevCtl", "IX100 , get hardware status wait begin",
                                                            false);
                                                    // the timer changes m_nScanStatus once the status is known
                                                    while (this.m_nScanStatus == 1) {
                                                        try {
                                                            Thread.sleep(300L);
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    MyLog.addLog("SSDevCtl",
                                                            "IX100 , get hardware status wait Over "
                                                            + this.m_nScanStatus, false);
                                                    try {
                                                        MyLog.addLog("SSDevCtl",
                                                                "IX100 , One page received over , continue scan : wait the result of get hardware status",
                                                                false);
                                                        // The timer is stopped before the status is read, so
                                                        // the status cannot change while it is being
                                                        // evaluated.
                                                        cancelGetHardwareStatusTimer();
                                                        int nScanStatus = this.m_nScanStatus;
                                                        // Status 2 goes on to the next page and sends
                                                        // message 406. Status 3 ends the run and sends
                                                        // message 407 unless the battery status is 3. Status
                                                        // 5 is a battery stop. Status 4 fails without
                                                        // setting an error code. Any other value ends the
                                                        // run with true.
                                                        if (nScanStatus == 2) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 , One page received over , continue scan : the result of get hardware of status is to continue scan",
                                                                    false);
                                                            try {
                                                                Thread.sleep(200L);
                                                            } catch (Exception e) {
                                                                MyLog.addLog("SSDevCtl", "Failed to sleep", false);
                                                            }
                                                            Message continueMessage = Message.obtain(null, 406);
                                                            m_ConManager.sendMsgToClients(continueMessage);
                                                            // The cancel flag is cleared so that the next
                                                            // iteration is not treated as a cancel.
                                                            m_bScanCanceled = false;
                                                            bNewFile = true;
                                                            stream = null;
                                                            continue;
                                                        }
                                                        if (nScanStatus == 3) {
                                                            MyLog.addLog("SSDevCtl",
                                                                    "IX100 , One page received over , continue scan : the result of get hardware of status is to end scan",
                                                                    false);
                                                            if (m_targetDevice.getBatteryStatus() != 3) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "IX100 , One page received over , continue scan : the result of get hardware of status is to end scan",
                                                                        false);
                                                                Message endMessage = Message.obtain(null, 407);
                                                                m_ConManager.sendMsgToClients(endMessage);
                                                            }
                                                        } else {
                                                            if (nScanStatus == 5) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "300 ms timer - > get hardware status - > found high temputer!!!!",
                                                                        false);
                                                                result.m_errMethodCall = SSResult.enmCallErr.errBatteryChangingStop;
                                                                bRet = false;
                                                                break pdfBlock;
                                                            }
                                                            if (nScanStatus == 4) {
                                                                MyLog.addLog("SSDevCtl",
                                                                        "IX100 , One page received over , continue scan : err occured when get the result of get hardware of status",
                                                                        false);
                                                                bRet = false;
                                                                break pdfBlock;
                                                            }
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                MyLog.addLog("SSDevCtl",
                                                        "Current Thread id :" + Thread.currentThread().getId()
                                                        + ";getPagesInSingleMode Over iX100 ScanEnd", false);
                                                // m_bScanOver is set only on this iX100 end path.
                                                m_bScanOver = true;
                                                return true;
                                            }
                                            bRet = false;
                                            MyLog.addLog("SSDevCtl",
                                                    "Read one page over - > get hardware status - > found high temputer!!!!",
                                                    false);
                                            result.m_errMethodCall = SSResult.enmCallErr.errBatteryChangingStop;
                                        } else {
                                            MyLog.addLog("SSDevCtl", "Failed to doGetHardwareStatus!", false);
                                            // When the status request itself fails, status 2 is
                                            // refined by a request sense and status 8 becomes
                                            // errBusy.
                                            if (result.m_nScanStatus == 2) {
                                                if (!doRequestSense(false, m_sense = new SSSense(), result)) {
                                                    result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
                                                } else {
                                                    analysisCheckCondition(m_sense, result);
                                                }
                                            } else if (result.m_nScanStatus == 8) {
                                                result.m_errMethodCall = SSResult.enmCallErr.errBusy;
                                            }
                                            bRet = false;
                                        }
                                    }
                                }
                                stream = null;
                                break;
                            }
                            // scanning was stopped by force: drop the page just received
                            try {
                                MyLog.addLog("SSDevCtl", "file delete begin.", false);
                                save.file.delete();
                                m_nScanPageCount--;
                                MyLog.addLog("SSDevCtl", "file delete end.", false);
                                stream = null;
                                // After a forced stop the page is dropped and the loop ends with
                                // bRet unchanged. Only a failed delete turns the result into an
                                // error.
                                break;
                            } catch (SecurityException e) {
                                Log.e("SSDevCtl", "Failed to delete to the file stream to save the data.", e);
                                MyLog.e("SSDevCtl",
                                        "getPagesInSingleMode: Failed to delete to the file stream to save the data.",
                                        e);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningDeleteCancelFile;
                            }
                        }
                        stream = null;
                    }
                    bRet = false;
                    break;
                }
                // On iX100 continuous scanning is switched off before the canceled run is cleaned
                // up.
                if (m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix100")) {
                    m_ConManager.setContinueScan(false);
                    if (bNewFile) {
                        bScanErrActivityShow = false;
                    }
                }
                MyLog.addLog("debug",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPageInSingleMode : cancel scan is detected!", false);
                // a cancel during the reverse side drops the front side of the same sheet
                if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                        && m_scanSettings.getScanFileType() != 2) {
                    // The front side is removed only if it was kept. A blank front side has
                    // already been deleted, and its counts were never raised.
                    if (!m_bFrontPageWhite) {
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {}
                        FileManager fileManager = FileManager.getInstance(m_ConManager);
                        // deleteScanFile runs while holding FileManager.m_syncObj4addFile4S2500,
                        // so it does not overlap other code that holds the same lock.
                        synchronized (FileManager.m_syncObj4addFile4S2500) {
                            fileManager.deleteScanFile(m_ConManager, 5, false);
                        }
                        m_nScanPageCount--;
                        m_nFileCount--;
                    }
                } else if (m_scanSettings.getFaceToRead() == 3 && params.nPageID % 2 == 1
                        && m_scanSettings.getScanFileType() == 2 && save.file != null) {
                    // In PDF mode a cancel during the reverse side deletes both the partial
                    // reverse file and the pending front image. No half sheet is left behind.
                    if (save.file.exists()) {
                        save.file.delete();
                        m_nScanPageCount--;
                        if (strImagePageFront != null) {
                            MyLog.addLog("SSDevCtl", "cancel was detected ! " + strImagePageFront, false);
                            File file = new File(strImagePageFront);
                            if (file.exists()) {
                                file.delete();
                            }
                            strImagePageFront = null;
                        }
                    }
                    save.file = null;
                }
                result.m_errMethodCall = SSResult.enmCallErr.errCancelRead;
            }
            bRet = false;
            break;
        }
        // In JPEG mode a save.file that is still set at this point belongs to a page that was
        // never registered, so it is deleted.
        if (m_scanSettings.getScanFileType() == 0) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                if (save.file != null) {
                    if (save.file.exists()) {
                        save.file.delete();
                    }
                    save.file = null;
                    try {
                        if (m_scanSettings.isJPEGSaveTogether() && m_scanSettings.getScanFileType() == 0) {
                            BaseFileInfo firstFileInfo;
                            // The first file is taken from the trace list only when the cloud type
                            // is not "Do not sync" and the trace list has more than one entry;
                            // otherwise it comes from the temp list. An empty list throws here,
                            // and the catch below only logs it.
                            if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                                    && FileManager.mTraceList.size() > 1) {
                                firstFileInfo = FileManager.mTraceList.get(0).m_SubFileList.get(0);
                            } else {
                                firstFileInfo = FileManager.mTempFileList.get(0);
                            }
                            if (m_strFolderPath != null && firstFileInfo != null
                                    && m_strFolderPath.equals(firstFileInfo.getFullPathName())) {
                                FileManager.getInstance(ServiceBindActivity.curContext)
                                        .updateFolderTime(m_strFolderPath);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SSDevCtl", "Failed to updateFolderTime when err occurred in scan.", e);
                        MyLog.addLog("SSDevCtl", "Failed to updateFolderTime when err occurred in scan" + e, false);
                    }
                }
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: Failed to close the file stream to save the data.", false);
                bRet = false;
            }
        }
        // In PDF mode any image not yet added to the PDF is deleted, and the page count is lowered
        // for each pending front image removed.
        if (m_scanSettings.getScanFileType() == 2) {
            try {
                if (stream != null) {
                    stream.close();
                }
                // A carrier sheet error drops the pending front image even when no reverse file is
                // open.
                if (result.m_errMethodCall == SSResult.enmCallErr.errCarrierSheetDectected && strImagePageFront != null) {
                    File file = new File(strImagePageFront);
                    if (file.exists()) {
                        file.delete();
                        strImagePageFront = null;
                        m_nScanPageCount--;
                    }
                }
                if (save.file != null) {
                    Log.e("SSDevCtl", " " + save.file.getName());
                    if (save.file.exists()) {
                        save.file.delete();
                    }
                    if (strImagePageFront != null) {
                        File file = new File(strImagePageFront);
                        if (file.exists()) {
                            file.delete();
                            strImagePageFront = null;
                            m_nScanPageCount--;
                        }
                    }
                    save.file = null;
                }
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to close the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to close the file stream to save the data.", e);
                result.m_errMethodCall = SSResult.enmCallErr.errScanningFailedToCloseFileToSave;
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: Failed to close the file stream to save the data.", false);
                bRet = false;
            }
        }
        // The final kept-page count is published to ConnectionManager before the result is
        // returned.
        ConnectionManager.m_nCurPageNumber = m_nScanPageCount;
        if (!bRet) {
            MyLog.addLog("SSDevCtl", "Err!!", false);
            // refine a jam error from the hardware status
            if (result.m_errMethodCall == SSResult.enmCallErr.errScanningJam) {
                MyLog.addLog("SSDevCtl", "Err -> Jam!!", false);
                // iX100: a battery value of 2 or less gives errJamBatteryLow. A read-length or
                // page-number flag gives errReadLen, and a paper-length flag gives errPaperLen.
                // Anything else, including a failed status request, stays a plain jam.
                if (m_targetDevice != null && m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix100")) {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> IX100 -> Support Dual Scan!", false);
                    if (!doGetHardwareStatus(false, result)) {
                        MyLog.addLog("SSDevCtl", " Dual Scan : Failed to doGetHardwareStatus!", false);
                        result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                    } else {
                        MyLog.addLog("SSDevCtl",
                                "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce!", false);
                        if (m_hardStatus.nBTR_POWER <= 2) {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX100 -> Check Get HardWareStatus Responce -> Battery Level < 2% : "
                                    + m_hardStatus.nBTR_POWER, false);
                            result.m_errMethodCall = SSResult.enmCallErr.errJamBatteryLow;
                        } else if (!m_hardStatus.bMAX_READ_LEN_ERR && !m_hardStatus.bPAGE_NUM_ERR) {
                            if (m_hardStatus.bPAPER_LEN_ERR) {
                                MyLog.addLog("SSDevCtl",
                                        "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Paper_Len_Err!!",
                                        false);
                                result.m_errMethodCall = SSResult.enmCallErr.errPaperLen;
                            } else {
                                MyLog.addLog("SSDevCtl",
                                        "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Normal_Jam_Err!!",
                                        false);
                                result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                            }
                        } else {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX100 -> Support Dual Scan -> Check Get HardWareStatus Responce -> Read_Len_Err!!",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errReadLen;
                        }
                    }
                } else if (m_targetDevice != null && m_targetDevice.getProductName() != null
                        && m_targetDevice.getProductName().contains("ix1300")) {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> IX1300 -> Duplicate Exist of Paper!", false);
                    if (!doGetHardwareStatus(false, result)) {
                        MyLog.addLog("SSDevCtl", " Dual Scan : Failed to doGetHardwareStatus!", false);
                        result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                    } else {
                        MyLog.addLog("SSDevCtl",
                                "Err -> Jam -> IX1300 -> Duplicate Exist of Paper -> Check Get HardWareStatus Responce!",
                                false);
                        // iX1300: paper handling 2 with bHE clear and bEXIT set gives
                        // errDuplicateExistOfPaper. Every other case stays a plain jam.
                        if (m_scanSettings.getPaperHandling() == 2 && !m_hardStatus.bHE && m_hardStatus.bEXIT) {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX1300 -> Check Get HardWareStatus Responce -> Duplicate Exist of Paper",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errDuplicateExistOfPaper;
                        } else {
                            MyLog.addLog("SSDevCtl",
                                    "Err -> Jam -> IX1300 -> Duplicate Exist of Paper -> Check Get HardWareStatus Responce -> Normal_Jam_Err!!",
                                    false);
                            result.m_errMethodCall = SSResult.enmCallErr.errScanningJam;
                        }
                    }
                } else {
                    MyLog.addLog("SSDevCtl", "Err -> Jam -> Normal_Jam_Err!!", false);
                }
            }
            // A battery stop sets the device's battery status to 3 and records
            // m_bFoundBtrErrInScan for later use.
            if (result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop) {
                MyLog.addLog("SSDevCtl", "Found high temputer or 0% in Scan!!!!", false);
                try {
                    if (result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop) {
                        MyLog.addLog("SSDevCtl",
                                "Found high temputer in Scan - > set status!!!!"
                                + m_targetDevice.getBatteryStatus(), false);
                        if (m_targetDevice != null) {
                            m_targetDevice.setBatteryStatus(3);
                        }
                    }
                } catch (Throwable e) {
                    MyLog.addLog("SSDevCtl", "Found high temputer in Scan - > Exception Occurred!!!! " + e, false);
                }
                m_bFoundBtrErrInScan = true;
            }
            // The scanner interface is closed only for error type 5, and only when the scan was
            // not interrupted.
            if (!ConnectionManager.scan_interrupt && getScanErrType(result) == 5) {
                doCloseScannerIF();
            }
            // The cancel uses its own result, so its error replaces the scan error only when that
            // error is a data-receiving error or a cancel.
            SSResult cancelResult = new SSResult();
            if (!doCancelRead(cancelResult, false)) {
                MyLog.addLog("SSDevCtl",
                        "Current Thread id :" + Thread.currentThread().getId()
                        + ";getPagesInSingleMode: DoCancelRead false." + ConnectionManager.scan_interrupt, false);
                Log.e("SSDevCtl", "Failed to cancel reading.");
                if (result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
                        || result.m_errMethodCall == SSResult.enmCallErr.errCancelRead) {
                    result.m_errMethodCall = cancelResult.m_errMethodCall;
                }
            }
            // This guarantees that a false return never carries errNone.
            if (result.m_errMethodCall == SSResult.enmCallErr.errNone) {
                result.m_errMethodCall = SSResult.enmCallErr.errAISockIOException;
            }
        }
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";getPagesInSingleMode Over",
                false);
        return bRet;
    }
}
