package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Moves or deletes saved scan files recorded in the file_info table, keeping the shared item list
 * and the scanner_setting preferences in step.
 */
public class FileManager {
    /**
     * Shared item list. Writers lock on the list itself and call notifyAll so waiting threads
     * wake.
     */
    public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
    /**
     * All queries and updates here lock on this handle.
     */
    private static SQLiteDatabase db = null;
    /**
     * Destination folder of the current folder move; cleared whenever a folder move fails.
     */
    private static String m_strFolderPathName = null;
    /**
     * Mirrors the "folder is auto moving" preference.
     */
    public static boolean m_bIsAutoMoving = false;
    /**
     * Polled by the scan loops; setting it false ends them early.
     */
    public boolean bAutoMoveFile = true;
    /**
     * Only ever set to true in this class; nothing here resets it.
     */
    public boolean failedDuringAutoMove = false;

    private String createFolderInExternalApp(String strOutPath, String strOriginalPath) {
        MyLog.addLog("FileManager", "createFolderInExternalApp : Begin", false);
        if (strOutPath == null || strOutPath.equals("")) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , strOutPath is null", false);
            return null;
        }
        if (strOriginalPath == null || strOriginalPath.equals("")) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , strOriginalPath is null", false);
            return null;
        }
        String strWritePath = null;

        // Trailing separators are stripped first so the last segment is the folder name;
        // "/a/b/Scan/" gives "Scan".
        strOriginalPath = trimString(strOriginalPath, File.separator);
        int nFirst = strOriginalPath == null ? -1 : strOriginalPath.lastIndexOf(File.separator);

        // A path with no separator yields null rather than a folder.
        if (nFirst == -1) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , can not find / in strOriginalPath", false);
            return null;
        }

        try {
            String strFolderName = strOriginalPath.substring(nFirst + 1);
            MyLog.addLog("FileManager", "createFolderInExternalApp : JPPEG folder name is " + strFolderName, false);

            int i = 1;
            strWritePath = strOutPath + File.separator + strFolderName;
            File f = new File(strWritePath);
            MyLog.addLog("FileManager", "createFolderInExternalApp : JPPEG folder path is " + strWritePath, false);
            // Append a numeric suffix until an unused folder name is found
            while (f.exists()) {
                // Suffixes start at _001 and grow by one. If out/Scan and out/Scan_001 both exist,
                // out/Scan_002 is returned. Past 999 the suffix gets a fourth digit.
                strWritePath = strOutPath + File.separator + strFolderName + String.format("_%03d", i);
                if (!new File(strWritePath).exists()) {
                    break;
                }
                i++;
            }

            File writeFile = new File(strWritePath);
            if (!writeFile.exists()) {
                writeFile.mkdirs();
            }
        } catch (Throwable e) {
            Log.e("FileManager", "createFolderInExternalApp : Failed to check result file whether exists.");
            // Any exception while probing or creating returns null, as do null or empty inputs.
            return null;
        }
        MyLog.addLog("FileManager", "createFolderInExternalApp : Over " + strWritePath, false);
        return strWritePath;
    }

    private String trimString(String strOriginal, String strNeededToTrim) {
        MyLog.addLog("FileManager",
                "trimString : Begin ,original string is "
                        + strOriginal,
                false);
        MyLog.addLog("FileManager",
                "trimString : Begin ,the character need to delete is "
                        + strNeededToTrim,
                false);

        // Null in either argument gives null, which createFolderInExternalApp treats like a path
        // with no separator.
        if (null == strOriginal || null == strNeededToTrim) {
            MyLog.addLog("FileManager", "trimString Over , parameter is null", false);
            return null;
        }

        // Removes one character per match, so it suits a one-character suffix such as
        // File.separator; "a//" becomes "a".
        while (strOriginal.endsWith(strNeededToTrim)) {
            strOriginal = strOriginal.substring(0, strOriginal.length() - 1);
        }

        MyLog.addLog("FileManager", "trimString Over , successfully " + strOriginal, false);
        return strOriginal;
    }

    public void selectFileToDelete(Long file_save_time) {

        String orderBy = "file_row_id ASC";
        Cursor cursor = null;
        // db must be opened before this runs; synchronizing on a null field throws
        // NullPointerException.
        synchronized (db) {
            // Column order matters: index 0 is the full path, 2 the date and 7 the file type, as
            // read below. The lock covers only the query; the cursor is read outside it.
            cursor = db.query(true, "file_info", new String[] {
                    "file_name_fullpath", "file_name", "file_date", "file_size", "total_page", "thumbnail_exist",
                    "thumbnail_fullpath", "file_type", "file_encrypted"
            },
                    null, null,
                    null,
                    null, orderBy, null);
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // bAutoMoveFile is checked before each row, so clearing it from another thread stops
            // the scan after the row in progress.
            while (!cursor.isAfterLast() && bAutoMoveFile) {
                BaseFileInfo info = getItemForFilePath(cursor.getString(0));
                // Only rows saved at or after file_save_time are handled; the two are compared as
                // raw long values.
                if (cursor.getLong(2) >= file_save_time) {

                    // The item may not be registered yet; wait briefly and look it up again
                    if (cursor.getInt(7) == 2 && info == null) {
                        try {
                            Thread.sleep(100);
                            info = getItemForFilePath(cursor.getString(0));
                        } catch (Exception e) {
                        }
                    }
                    deleteFile(ServiceBindActivity.curContext, info);
                }

                cursor.moveToNext();
                // Same end-of-scan reset as in selectFileToMove; clearing bAutoMoveFile before the
                // last row skips it.
                if (cursor.isAfterLast() && bAutoMoveFile) {
                    SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                            "scanner_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("add_first_file_in_folder_time", 0);
                    editor.putInt("scan_file_pose_back", 5);
                    editor.commit();
                    doNotifyDataSetChanged();
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void selectFileToMove(Long file_save_time) {

        String orderBy = "file_row_id ASC";
        Cursor cursor = null;

        synchronized (db) {
            // Same columns and order as in selectFileToDelete; indexes 0, 2 and 7 are read below.
            cursor = db.query(true, "file_info", new String[] {
                    "file_name_fullpath", "file_name", "file_date", "file_size", "total_page", "thumbnail_exist",
                    "thumbnail_fullpath", "file_type", "file_encrypted"
            },
                    null, null,
                    null,
                    null, orderBy, null);
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && bAutoMoveFile) {
                BaseFileInfo info = getItemForFilePath(cursor.getString(0));
                if (cursor.getLong(2) >= file_save_time) {

                    // The item may not be registered yet; wait briefly and look it up again
                    if (cursor.getInt(7) == 2 && info == null) {
                        try {
                            Thread.sleep(100);
                            info = getItemForFilePath(cursor.getString(0));
                        } catch (Exception e) {
                        }
                    }

                    // Type 3 entries have their pages listed in folder_info under their full path.
                    // Every other type is moved as a single file.
                    if (info != null && info.getFileType() == 3) {
                        if (!createFileBeforeMoveFolder(info)) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            if (m_strFolderPathName != null)
                                m_strFolderPathName = null;
                            // The in-memory flag and the "folder is auto moving" preference are
                            // kept equal; each change is written straight through.
                            if (m_bIsAutoMoving) {
                                m_bIsAutoMoving = false;
                                SharedPreferences settings = ServiceBindActivity.curContext
                                        .getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("folder is auto moving", m_bIsAutoMoving);
                                editor.commit();
                            }
                            // There is no break here: the scan goes on to the next row after a
                            // folder fails to prepare.
                            failedDuringAutoMove = true;
                        } else {
                            if (m_strFolderPathName != null && !new File(m_strFolderPathName).exists()) {
                                // Destination folder is gone: restore the folder entry with its current totals
                                Cursor folder_cursor = null;
                                synchronized (db) {
                                    folder_cursor = db.query(true, "folder_info",
                                            new String[] {
                                                    "files_in_folder_path", "file_name", "file_date",
                                                    "file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath",
                                                    "file_type"
                                            },
                                            "files_in_folder_path = ?", new String[] {
                                                info.getFullPathName()
                                            },
                                            null, null, "file_row_id ASC", null);
                                }
                                long iNewFolderSize = 0;
                                if (folder_cursor != null && folder_cursor.getCount() > 0) {
                                    folder_cursor.moveToFirst();
                                    while (!folder_cursor.isAfterLast()) {
                                        iNewFolderSize += folder_cursor.getLong(3);
                                        folder_cursor.moveToNext();
                                        // All the work happens on the last row, after every page
                                        // size has been summed. With no rows the entry is left
                                        // untouched.
                                        if (folder_cursor.isAfterLast()) {
                                            m_strFolderPathName = null;
                                            failedDuringAutoMove = true;
                                            m_bIsAutoMoving = false;
                                            SharedPreferences settings = ServiceBindActivity.curContext
                                                    .getSharedPreferences("scanner_setting",
                                                            Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("folder is auto moving",
                                                    m_bIsAutoMoving);
                                            editor.commit();

                                            ContentValues args = new ContentValues();
                                            info.m_lSize = iNewFolderSize;
                                            // The page count is the number of folder_info rows,
                                            // and the size is their sum. For example, pages of
                                            // 100, 200 and 300 bytes give 3 pages and 600 bytes.
                                            info.m_nTotalPages = folder_cursor.getCount();
                                            info.m_bThumbnailAvail = false;
                                            File fileItem = new File(info.getFullPathName());
                                            info.m_date = new Date(fileItem.lastModified());
                                            args.put("file_size", info.m_lSize);
                                            args.put("total_page", info.m_nTotalPages);
                                            args.put("thumbnail_exist", info.m_bThumbnailAvail);
                                            args.put("file_date", info.m_date.getTime());
                                            synchronized (db) {
                                                db.update("file_info", args, "file_name_fullpath = ?",
                                                        new String[] {
                                                            info.getFullPathName()
                                                        });
                                            }
                                            synchronized (m_list) {
                                                // Puts the restored folder back at the head of the
                                                // shared list and wakes any thread waiting on it.
                                                m_list.addFirst(info);
                                                m_list.notifyAll();
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (folder_cursor != null) {
                                    folder_cursor.close();
                                }
                            } else {
                                String file_path = cursor.getString(0);
                                int file_type = cursor.getInt(7);
                                // moveFileTo is tried first. Only if it fails is free space
                                // checked and the folder copied page by page.
                                if (moveFileTo(ServiceBindActivity.curContext, file_path, m_strFolderPathName,
                                        file_type, info.getName())) {
                                    if (cursor.getInt(7) != 3) {
                                        deleteFile(ServiceBindActivity.curContext, info);
                                    } else {
                                        SSDevCtl.m_strFolderPath = null;
                                    }
                                } else {
                                    // Stays 0 when the save path is unset or StatFs rejects it, so
                                    // any folder with a non-zero size is then reported as disk
                                    // full.
                                    long availableSize = 0;
                                    try {
                                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")) {
                                            StatFs sf = new StatFs(ScanSnapSettings.getInstance().getFileSavePath());
                                            // Both factors are cast to long before multiplying so
                                            // large volumes don't overflow int. For example,
                                            // 2,000,000 free blocks of 4096 bytes are
                                            // 8,192,000,000 bytes, well past Integer.MAX_VALUE.
                                            availableSize = (long) sf.getAvailableBlocks()
                                                    * (long) sf.getBlockSize();
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Log.e("debug", "Failed to get the free space on the SD card.", e);
                                        e.printStackTrace();
                                    }
                                    if (availableSize < info.getSize()) {
                                        MyToast.showMyToast(ServiceBindActivity.curContext, ServiceBindActivity.curContext
                                                .getResources().getString(R.string.move_file_disk_full), 5000);
                                        // Leaves the whole row loop, so the end-of-scan preference
                                        // reset below is skipped for this run.
                                        break;
                                    }
                                    // Copy the folder's pages one by one, tracking the ones that failed
                                    Cursor folder_cursor;
                                    synchronized (db) {
                                        folder_cursor = db.query(true, "folder_info",
                                                new String[] {
                                                        "files_in_folder_path", "file_name", "file_date", "file_size",
                                                        "total_page", "thumbnail_exist", "thumbnail_fullpath",
                                                        "file_type"
                                                },
                                                "files_in_folder_path = ?", new String[] {
                                                    info.getFullPathName()
                                                },
                                                null,
                                                null, "file_row_id ASC", null);

                                    }
                                    if (folder_cursor.getCount() > 0) {
                                        folder_cursor.moveToFirst();
                                        long totalSizeUnsuccess = 0;
                                        int countUnsuccess = 0;
                                        // Clearing bAutoMoveFile mid-folder stops before the last
                                        // page, so the auto-moving flag and the folder entry are
                                        // left as they were.
                                        while (!folder_cursor.isAfterLast() && bAutoMoveFile) {
                                            BaseFileInfo info_in_folder = new JpgFileInfo();
                                            // Each page is rebuilt from its folder_info row as a
                                            // one-page type 1 item so deleteFile can remove it.
                                            info_in_folder.m_strFullPathName = folder_cursor.getString(0)
                                                    + File.separator + folder_cursor.getString(1);
                                            info_in_folder.m_strFolderInfo = folder_cursor.getString(0);
                                            info_in_folder.m_strName = folder_cursor.getString(1);
                                            info_in_folder.m_nFileType = 1;
                                            info_in_folder.m_nTotalPages = 1;
                                            info_in_folder.m_lSize = folder_cursor.getLong(3);
                                            info_in_folder.m_date = new Date(folder_cursor.getLong(2));
                                            if (!copyFile(info_in_folder.m_strFullPathName, m_strFolderPathName,
                                                    4)) {
                                                totalSizeUnsuccess += folder_cursor.getLong(3);
                                                countUnsuccess++;
                                            } else if (folder_cursor.getInt(7) == 1) {
                                                String strSourcePath = folder_cursor.getString(0) + File.separator
                                                        + folder_cursor.getString(1);
                                                updateInfoToGallery(ServiceBindActivity.curContext, strSourcePath,
                                                        m_strFolderPathName,
                                                        folder_cursor.getString(1));
                                                deleteFile(ServiceBindActivity.curContext, info_in_folder);
                                            }
                                            folder_cursor.moveToNext();
                                            if (folder_cursor.isAfterLast()) {
                                                m_bIsAutoMoving = false;
                                                SharedPreferences settings = ServiceBindActivity.curContext
                                                        .getSharedPreferences("scanner_setting",
                                                                Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putBoolean("folder is auto moving",
                                                        m_bIsAutoMoving);
                                                editor.commit();
                                                // Success is judged by the bytes that failed to
                                                // copy. For example, failed pages of 300 and 500
                                                // bytes give 800, so the folder entry stays.
                                                if (totalSizeUnsuccess == 0) {
                                                    deleteFile(ServiceBindActivity.curContext, info);
                                                } else {
                                                    failedDuringAutoMove = true;
                                                    updateRemainFolderInfo(info, countUnsuccess, totalSizeUnsuccess);
                                                    // Ends only the page loop; the row loop goes on with
                                                    // the next entry. The folder entry is kept and
                                                    // updated to cover just the pages that failed.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (folder_cursor != null) {
                                        folder_cursor.close();
                                    }
                                }
                            }
                        }
                    } else {
                        // A configured save path that no longer exists ends the whole scan, after
                        // resetting the same preferences as the normal end of scan.
                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")
                                && !new File(ScanSnapSettings.getInstance().getFileSavePath())
                                        .exists()) {
                            failedDuringAutoMove = true;
                            m_bIsAutoMoving = false;
                            SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                                    "scanner_setting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("folder is auto moving", m_bIsAutoMoving);
                            editor.putLong("add_first_file_in_folder_time", 0);
                            editor.putInt("scan_file_pose_back", 5);
                            editor.commit();
                            doNotifyDataSetChanged();
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                MyLog.addLog("debug", "Thread sleep occured error:" + e, false);
                            }
                            break;
                        }
                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")
                                && new File(ScanSnapSettings.getInstance().getFileSavePath()).exists()) {
                            // Rows whose item still can't be found are skipped and stay in the
                            // table.
                            if (info != null) {
                                if (moveFileTo(ServiceBindActivity.curContext, cursor.getString(0),
                                        ScanSnapSettings.getInstance().getFileSavePath(),
                                        cursor.getInt(7), info.getName())) {
                                    deleteFile(ServiceBindActivity.curContext, info);
                                    SSDevCtl.m_strFolderPath = null;
                                } else {
                                    // When the move fails, a copy followed by deleting the source
                                    // is tried instead.
                                    if (!copyFile(info.getFullPathName(),
                                            ScanSnapSettings.getInstance().getFileSavePath(), 4)) {
                                        failedDuringAutoMove = true;
                                    } else {
                                        // Only types 1, 2 and 3 have their source deleted after
                                        // the copy; other types are copied and kept. Type 1 is
                                        // also re-registered in the gallery under its new full
                                        // path.
                                        if (info.getFileType() == 1
                                                || info.getFileType() == 2) {
                                            if (info.getFileType() == 1) {
                                                updateInfoToGallery(ServiceBindActivity.curContext,
                                                        info.getFullPathName(),
                                                        ScanSnapSettings.getInstance().getFileSavePath() + File.separator
                                                                + info.getName(),
                                                        info.getName());
                                            }
                                            deleteFile(ServiceBindActivity.curContext, info);
                                        } else if (info.getFileType() == 3) {
                                            deleteFile(ServiceBindActivity.curContext, info);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.moveToNext();
                // Runs only if the scan reached the last row with auto move still enabled.
                // Stopping early or breaking out leaves add_first_file_in_folder_time and
                // scan_file_pose_back as they were.
                if (cursor.isAfterLast() && bAutoMoveFile) {
                    SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                            "scanner_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("add_first_file_in_folder_time", 0);
                    editor.putInt("scan_file_pose_back", 5);
                    editor.commit();
                    doNotifyDataSetChanged();
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Checks the configured save path and creates it when missing, so calling it can leave a new
     * empty folder behind. Returns false for an unset path, a failed mkdirs, or a path that is a
     * regular file.
     */
    public boolean checkOutPathAvailable() {
        MyLog.addLog("FileManager", "checkOutPath : Begin ", false);

        String strPath = ScanSnapSettings.getInstance().getFileSavePath();

        if (strPath == null || strPath.equals("")) {
            MyLog.addLog("FileManager", "checkOutPath : Over , Path move to is null", false);
            return false;
        }

        File folder = new File(strPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                MyLog.addLog("FileManager", "checkOutPath : Over , Path is not exist , and failed to create" + strPath, false);
                return false;
            }
        } else {
            if (!folder.isDirectory()) {
                MyLog.addLog("FileManager", "checkOutPath : Over , Path is exist but not directory " + strPath, false);
                return false;
            }
        }
        MyLog.addLog("FileManager", "checkOutPath : Over true", false);
        return true;
    }

    /**
     * A move is needed only when files were received, the save path is usable, and it isn't the
     * app's data folder.
     */
    public boolean bNeedMoveFiles(ArrayList<String> receivedPath) {

        MyLog.addLog("FileManager", "bNeedMoveFiles : Begin " + receivedPath, false);

        if (receivedPath == null || receivedPath.size() <= 0) {
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Receive files is null", false);
            return false;
        }

        if (!checkOutPathAvailable()) {
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Out path is not available", false);
            return false;
        }

        String strPath = ScanSnapSettings.getInstance().getFileSavePath();

        if (strPath == null || strPath.equals("")) {
            return false;
        }

        File folder_move_to = new File(strPath);

        PreferenceInfo settingInfo = PreferenceInfo.getInstance();
        String dataPath = settingInfo.getDataPath();
        File folder_scansnap = new File(dataPath);

        // No move is needed when the destination is the app's own data folder
        try {
            // Paths are compared canonically and ignoring case, so "/sdcard/Scan" and
            // "/sdcard/scan" count as the same folder.
            if (folder_move_to.getCanonicalPath() != null &&
                    folder_move_to.getCanonicalPath().equalsIgnoreCase(folder_scansnap.getCanonicalPath())) {
                MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Out path is ScanSnap", false);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Failed to check destation is ScanSnap " + e, false);
            return false;
        }
        MyLog.addLog("FileManager", "bNeedMoveFiles : Over ", false);
        return true;
    }

}
