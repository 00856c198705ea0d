package com.belnonex.pfu.net;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.SSResult.enmCallErr;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Controls one scan session: the connection to the scanner interface, choice of output file names,
 * and writing the PDF footer.
 */
public class SSDevCtl {
    /**
     * Static, so it is shared by all instances. In save-together mode it holds the path whose base
     * name the image files reuse.
     */
    static public String m_strFolderPath;
    private Socket m_ScannerIFSocket = null;
    private InputStream m_ScannerIFInput = null;
    private OutputStream m_ScannerIFOutput = null;
    public ScanSnapSettings m_scanSettings = null;
    private String m_strDir = null;
    private byte[] m_readFileBytes = null;
    private byte[] m_PDFHeadFooterByte = null;
    private String m_strFileToSave = null;
    public String pdfFile = null;
    static public ConnectionManager m_ConManager;
    /**
     * Numbering counter for getProperFilePath. It is never reset in the shown code, so each call
     * starts from the last number used. It is only incremented after a taken candidate, so the
     * next call retries the number that was last free.
     */
    private int saveImage = 1;


    public boolean doStartPaper(SSResult result, boolean bSaveAfterOpen) {
        result.clear();
        boolean bResult = true;

        // do/while(false) lets break skip to the single return.
        do {
            // First, open the connection to the scanner's interface if it is needed.
            if (m_ScannerIFInput == null
                    || m_ScannerIFOutput == null
                    || m_ScannerIFSocket == null) {

                bResult = doConnectScannerIF(result);
                if (!bResult) {
                    break;
                }
            }

            bResult = startPaper(result);

            // Close the connection to the scanner's interface if requested.
            if (bSaveAfterOpen) {
                doCloseScannerIF();
            }

        } while (false);

        return bResult;
    }

    /**
     * get ScanSnap Connect's File PathName
     */
    private String getProperFilePath(String strFolderPath, ScanSnapSettings scanSettings, int curPage) {
        String strFileName = null;
        String strFilePath = null;
        File fileCheck = null;
        Date datCurrent = null;
        SimpleDateFormat dateFormat = null;
        int iStringResourceID = 0;
        String strDateFormat = null;

        if (null == strFolderPath || null == scanSettings) {
            return null;
        }

        String strExtention = null;
        // Color mode 3 is saved as TIFF and every other mode as JPEG. The PDF name below strips
        // exactly this extension.
        if (scanSettings.getColorMode() == 3) {
            strExtention = ".tif";
        } else {
            strExtention = ".jpg";
        }

        if (m_scanSettings.isJPEGSaveTogether()
                && m_scanSettings.getScanFileType() == 0) {
            // In this mode strFolderPath holds a file path, not a folder. The new name is its base
            // name with the image extension, so ".../scan.pdf" gives "scan.jpg". That name is
            // joined with a separator below.
            String fileName = strFolderPath;
            strFileName = fileName.substring(
                    fileName.lastIndexOf(File.separator) + 1, fileName
                            .lastIndexOf("."))
                    + strExtention;
        } else {
            // Types 1 and 4–9 use fixed date patterns. Type 0 takes its pattern from a string
            // resource, and type 2 falls to "yyyyMMddHHmmss". Unknown types return null.
            switch (scanSettings.getFileNameType()) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {

                    if (scanSettings.getFileNameType() == 0) {
                        iStringResourceID = R.string.scanner_file_name_long_format;
                    } else if (scanSettings.getFileNameType() == 1) {
                        strDateFormat = "yyyy-MM-dd-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 4) {
                        strDateFormat = "MM_dd_yyyy_HH_mm_ss";
                    } else if (scanSettings.getFileNameType() == 5) {
                        strDateFormat = "MM-dd-yyyy-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 6) {
                        strDateFormat = "MMddyyyyHHmmss";
                    } else if (scanSettings.getFileNameType() == 7) {
                        strDateFormat = "dd_MM_yyyy_HH_mm_ss";
                    } else if (scanSettings.getFileNameType() == 8) {
                        strDateFormat = "dd-MM-yyyy-HH-mm-ss";
                    } else if (scanSettings.getFileNameType() == 9) {
                        strDateFormat = "ddMMyyyyHHmmss";
                    } else {
                        strDateFormat = "yyyyMMddHHmmss";
                    }


                    if (strDateFormat != null) {
                        dateFormat = new SimpleDateFormat(strDateFormat);
                    } else if (iStringResourceID != 0) {
                        dateFormat = new SimpleDateFormat(m_ConManager.getResources()
                                .getString(iStringResourceID));
                    } else {
                        dateFormat = null;
                    }
                    datCurrent = new Date(System.currentTimeMillis());
                    if (dateFormat != null) {
                        strFileName = dateFormat.format(datCurrent) + strExtention;
                    } else {
                        strFileName = null;
                    }
                    break;
                }
                case 3: {
                    if (scanSettings.getFileNameMain() == null
                            || scanSettings.getFileNameMain().equals("")) {
                        strFileName = m_ConManager.getResources().getString(
                                R.string.scanner_file_name_edit_empty)
                                + strExtention;
                    } else {
                        strFileName = scanSettings.getFileNameMain() + strExtention;
                    }
                    break;
                }
                default: {
                    return null;
                }
            }
        }

        // The path is built before the null check below. A null name would yield a path ending in
        // "null", but it is never returned.
        if (m_scanSettings.isJPEGSaveTogether()
                && m_scanSettings.getScanFileType() == 0) {
            strFilePath = strFolderPath + File.separator + strFileName;
        } else {
            // Here the name is appended directly, so strFolderPath must already end with a
            // separator.
            strFilePath = strFolderPath + strFileName;
        }

        if (strFileName == null) {
            Log.e("SSDevCtl", "strFileName == null");
            return null;
        }

        // The PDF name is chosen only once, while pdfFile is still null. Later pages reuse it, so
        // pdfFile must be reset before a new PDF is started.
        if (pdfFile == null
                && scanSettings.getScanFileType() == 2) {
            // The folder path must contain ".temp" plus a separator, or indexOf gives -1 and
            // substring throws. The index is taken from strFilePath but applied to strFolderPath,
            // which is valid because strFilePath starts with strFolderPath. The PDF goes in the
            // directory that holds ".temp". For example, "/root/.temp/" gives "/root/".
            String pdfDir = strFolderPath.substring(0, strFilePath
                    .indexOf(".temp" + File.separator));
            String pdfFileName = null;
            if (scanSettings.getColorMode() != 3) {
                pdfFileName = strFileName.substring(0, strFileName
                        .lastIndexOf(".jpg"))
                        + ".pdf";
            } else {
                pdfFileName = strFileName.substring(0, strFileName
                        .lastIndexOf(".tif"))
                        + ".pdf";
            }
            pdfFile = pdfDir + pdfFileName;
            boolean hasPdfExist = false;
            int i = 1;
            if (!"Do not sync".equals(CloudPreferenceInfo
                    .getInstance().getCloudType())) {
                String checkName = pdfFileName;
                do {
                    hasPdfExist = new File(pdfFile).exists();

                    if (!hasPdfExist) {
                        if (FileManager.mTraceList != null
                                && FileManager.mTraceList.size() > 0
                                && FileManager.mTraceList.get(0) != null
                                && FileManager.mTraceList.get(0).m_SubFileList != null) {
                            for (BaseFileInfo value : FileManager.mTraceList.get(0).m_SubFileList) {
                                if (value != null && value.getName() != null) {
                                    if (checkName.equals(value.getName())) {
                                        hasPdfExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (hasPdfExist) {
                        // Suffixes are always built from the unsuffixed name, so they never pile
                        // up. For example, "scan.pdf" becomes "scan_001.pdf", then "scan_002.pdf".
                        // With cloud sync on, a name also counts as taken when it appears in the
                        // first entry of FileManager.mTraceList.
                        checkName = pdfFileName.substring(0, pdfFileName
                                .lastIndexOf(".pdf"))
                                + String.format("_%03d", i)
                                + ".pdf";
                        pdfFile = pdfDir + checkName;
                        i++;
                    }
                } while (hasPdfExist);
            } else {
                while (new File(pdfFile).exists()) {
                    pdfFile = pdfDir + pdfFileName.substring(0, pdfFileName
                            .lastIndexOf(".pdf"))
                            + String.format("_%03d", i) + ".pdf";
                    i++;
                }
            }
            Log.e("SSDevCtl", "PDF = " + pdfFile);
            m_ConManager.setPDFPath(pdfFile);
        }

        // This is the quick return for names that are free on disk. Type 3 (the user's own name)
        // and save-together mode always go through the numbering loop below, so they are also
        // checked against the cloud list.
        try {
            if (!scanSettings.isJPEGSaveTogether()
                    && !new File(strFilePath).exists()
                    && scanSettings.getFileNameType() != 3) {
                return strFilePath;
            }
        } catch (Throwable e) {
            Log.e("SSDevCtl", "Failed to check result file whether exists.");
            return null;
        }

        String nameWithoutExt = "";
        String extension = "";
        String tempPathname = "";
        int index = strFileName.lastIndexOf(".");
        if (index == -1) {
            nameWithoutExt = new String(strFileName);
        } else {
            nameWithoutExt = new String(strFileName.substring(0, index));
            extension = new String(strFileName.substring(index));
        }
        // There is no upper bound. The loop ends only when a free name is found, or returns null
        // if the existence check throws.
        while (true) {
            if (index == -1) {
                tempPathname = strFolderPath + File.separator + nameWithoutExt
                        + String.format("_%03d", saveImage);
                strFileName = nameWithoutExt
                        + String.format("_%03d", saveImage);
            } else {
                // In save-together mode the number is always appended, with four digits. For
                // example, saveImage 1 gives "scan_0001.jpg".
                if (scanSettings.isJPEGSaveTogether()
                        && scanSettings.getScanFileType() == 0) {
                    tempPathname = strFolderPath + File.separator
                            + nameWithoutExt
                            + String.format("_%04d", saveImage) + extension;
                } else {
                    // The first candidate is the bare name. Later candidates use saveImage - 1.
                    // For example, saveImage 3 gives "name_002.jpg".
                    if (saveImage == 1) {
                        tempPathname = strFolderPath + File.separator
                                + nameWithoutExt + extension;
                        strFileName = nameWithoutExt + extension;
                    } else {
                        tempPathname = strFolderPath
                                + File.separator
                                + nameWithoutExt
                                + String.format("_%03d", saveImage - 1)
                                + extension;
                        strFileName = nameWithoutExt
                                + String.format("_%03d", saveImage - 1)
                                + extension;
                    }
                }
            }
            fileCheck = new File(tempPathname);
            try {
                boolean hasItemExist = false;
                if (!fileCheck.exists()) {
                    // A missing local file is enough in save-together mode or when sync is off.
                    // Otherwise the name must also be absent from the cloud list in mTraceList.
                    if ((scanSettings.isJPEGSaveTogether()
                            && scanSettings.getScanFileType() == 0)
                            || "Do not sync".equals(CloudPreferenceInfo
                            .getInstance().getCloudType())) {
                        return tempPathname;
                    } else {

                        if (FileManager.mTraceList != null
                                && FileManager.mTraceList.size() > 0
                                && FileManager.mTraceList.get(0) != null
                                && FileManager.mTraceList.get(0).m_SubFileList != null) {
                            for (BaseFileInfo value : FileManager.mTraceList.get(0).m_SubFileList) {
                                if (value != null && value.getName() != null) {
                                    if (strFileName.equals(value.getName())) {
                                        hasItemExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!hasItemExist) {
                            return tempPathname;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("Service", "Failed to check result file whether exists.");
                return null;
            }
            saveImage++;
        }
    }

    /**
     * get File Handle
     */
    private boolean getFileOutput(ScanSnapSettings scanSettings,
                                  SSResult result, int iPageIndex, int iCurrentPage,
                                  SSFileToSave fileToSave) {
        boolean bContinue = true;
        long lFreeSpace = 0;

        MyLog.addLog("SSDevCtl", "Current Thread id :"
                + Thread.currentThread().getId() + ";getFileOutput Begin",
                false);

        do {
            if (fileToSave == null) {
                result.m_errMethodCall = enmCallErr.errParamCheckFailed;
                bContinue = false;
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : fileToSave is null",
                        false);
                break;
            }
            // Cleared first so that a failure further down leaves no fields from an earlier call.
            fileToSave.clear();
            // Save-together mode names the file from the static m_strFolderPath. Otherwise
            // m_strDir is used, and JPEG output (type 0) is passed again through FileManager
            // against the cloud file list.
            if (m_scanSettings.isJPEGSaveTogether()
                    && m_scanSettings.getScanFileType() == 0) {
                m_strFileToSave = getProperFilePath(m_strFolderPath, scanSettings,
                        iCurrentPage);
            } else {
                m_strFileToSave = getProperFilePath(m_strDir, scanSettings,
                        iCurrentPage);
                if (m_scanSettings.getScanFileType() == 0) {
                    m_strFileToSave = FileManager.getInstance(m_ConManager).getProperFilePath(m_strFileToSave, false, FileManager.mCloudFileList);
                }
            }
            if (m_strFileToSave == null) {
                result.m_errMethodCall = enmCallErr.errScanningGetPathNameFailed;
                bContinue = false;
                Log
                        .w("SSDevCtl", "Failed to get the pathname of the file to save.");
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to get the "
                        + "pathname of the file to save.", false);
                break;
            }

            fileToSave.file = new File(m_strFileToSave);
            if (fileToSave.file == null) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToOpenFileToSave;
                bContinue = false;
                Log.e("SSDevCtl", "Failed to create the file stream to save the data.");
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to create the "
                        + "file stream to save the data.", false);
                break;
            }

            try {
                // The stream is opened, which creates or truncates the file, before free space is
                // checked. If that check fails, fileToSave still holds an open stream and the file
                // exists on disk.
                fileToSave.fileStream = new FileOutputStream(fileToSave.file);
            } catch (Throwable e) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToOpenFileToSave;
                bContinue = false;
                Log.e("SSDevCtl",
                        "Failed to create the file stream to save the data.", e);

                MyLog
                        .e("SSDevCtl",
                                "getFileOutput: Failed to create "
                                        + "the file stream to save the data.", e);
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to create the "
                        + "file stream to save the data.", false);
                break;
            }

            boolean sdCardExist = Environment.getExternalStorageState()
                    .equals(Environment.MEDIA_MOUNTED);
            File fileFolder = null;
            try {
                StatFs stat;
                // Free space is measured on the root save path when external storage is mounted,
                // and on the app's files directory otherwise. It is not measured on the target
                // file's own directory.
                if (sdCardExist) {
                    fileFolder = new File(PreferenceManager.getRootSavePath());
                    stat = new StatFs(fileFolder.getPath());
                } else {
                    fileFolder = m_ConManager.getFilesDir();
                    stat = new StatFs(fileFolder.getPath());
                }
                long blockSize = stat.getBlockSize();

                long availableBlocks = stat.getAvailableBlocks();
                // Both factors are long, so the product does not overflow int. For example, 4096 ×
                // 1,000,000 blocks is 4,096,000,000 bytes.
                lFreeSpace = blockSize * availableBlocks;
            } catch (IllegalArgumentException e) {
                result.m_errMethodCall = enmCallErr.errScanningFailedToGetFreeSpace;
                bContinue = false;
                Log
                        .e("SSDevCtl",
                                "File scanning: Failed to get the free space on the SD card.");
                MyLog.e("SSDevCtl", "getFileOutput: Failed to get the free space on "
                        + "the SD card.", e);
                MyLog.addLog("SSDevCtl", "Current Thread id :"
                        + Thread.currentThread().getId()
                        + ";getFileOutput Over  Err : Failed to get the "
                        + "free space on the SD card.", false);
                break;
            }

            // The check uses pending image data if there is any, otherwise the pending PDF
            // header/footer. With neither buffer, no check is made.
            if (m_readFileBytes != null) {
                if ((long) lFreeSpace < (m_readFileBytes.length - 2)) {
                    result.m_errMethodCall = enmCallErr.errScanningFailedFreeSpaceNotEnough;
                    bContinue = false;
                    Log
                            .w("SSDevCtl",
                                    "File scanning: The free space on the SD card is not sufficient.");
                    MyLog
                            .addLog(
                                    "SSDevCtl",
                                    "Current Thread id :"
                                            + Thread.currentThread().getId()
                                            + ";getFileOutput Over  Err : The "
                                            + "free space on the SD card is not sufficient.",
                                    false);
                    break;
                }
            } else if (m_PDFHeadFooterByte != null) {
                if ((long) lFreeSpace < (m_PDFHeadFooterByte.length - 2)) {
                    result.m_errMethodCall = enmCallErr.errScanningFailedFreeSpaceNotEnough;
                    bContinue = false;
                    Log
                            .w("SSDevCtl",
                                    "File scanning: The free space on the SD card is not sufficient.");
                    MyLog
                            .addLog(
                                    "SSDevCtl",
                                    "Current Thread id :"
                                            + Thread.currentThread().getId()
                                            + ";getFileOutput Over  Err : The "
                                            + "free space on the SD card is not sufficient.",
                                    false);
                    break;
                }
            }
        } while (false);

        if (bContinue) {
            MyLog.addLog("SSDevCtl", "Current Thread id :"
                    + Thread.currentThread().getId() + ";getFileOutput Over",
                    false);
        }
        return bContinue;
    }

    private boolean savePDFFileFooter(FileOutputStream fileToWrite,
                                      SSResult result) {
        boolean bContinue = true;
        MyLog.addLog("SSDevCtl", "in multi mode ,savePDFFileFooter begin.",
                false);
        result.clear();
        // A failure here returns false with the error already recorded in result by PDFEndFile.
        if (!PDFEndFile(result)) {
            return false;
        }
        // If PDFEndFile leaves no footer bytes, nothing is written and true is still returned. The
        // stream is not closed here; the caller owns it.
        if (m_PDFHeadFooterByte != null) {
            MyLog.addLog("SSDevCtl",
                    "in multi mode ,write PDF file footer to file begin.",
                    false);
            try {
                fileToWrite.write(m_PDFHeadFooterByte);
                // Cleared after the write so the footer is not written twice. Otherwise
                // getFileOutput would still count it in its free-space check.
                m_PDFHeadFooterByte = null;
            } catch (IOException e) {
                Log.e("SSDevCtl", "Failed to write to the file stream to save the data.", e);
                MyLog.e("SSDevCtl", "getPagesInSingleMode: Failed to write to the file stream to save the data.", e);
                result.m_errMethodCall = enmCallErr.errScanningFileDataWriting;
                return false;
            }
            MyLog.addLog("SSDevCtl",
                    "in multi mode ,write PDF file footer to file end.",
                    false);
        }
        MyLog.addLog("SSDevCtl", "in multi mode ,savePDFFileFooter end.",
                false);
        return bContinue;
    }
}
