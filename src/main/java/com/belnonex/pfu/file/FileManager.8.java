package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/** Manages scanned files and their database records. */
public class FileManager
{
    private static Context m_context = null;

    private static String m_strFolderPathName = null;

    private static SQLiteDatabase db = null;

    public static boolean m_bIsAutoMoving = false;

    public String getFirstJPEGPath(final BaseFileInfo baseFileInfo)
    {
        MyLog.addLog("FileManager", "getFirstJPEGPath : begin", false);

        // Returns the folder path joined with the file name of the row with the smallest
        // file_row_id. Returns null when the folder is null, the folder has no rows, or that name
        // is empty.
        Cursor cur = null;
        String strPath = null;
        if (null == baseFileInfo)
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , baseFileInfo is null", false);
            return strPath;
        }
        // db is a shared static, and only the query runs under its lock. It must be non-null
        // before any call, since synchronizing on null throws NullPointerException.
        synchronized (db) {
            cur = db.query(true,
                    "folder_info",
                    new String[] {
                            "files_in_folder_path",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type"
                    }, "files_in_folder_path = ?",
                    new String[] {
                        baseFileInfo.getFullPathName()
                    }, null, null, "file_row_id ASC", null);
        }

        if (cur == null)
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , cur is null", false);
            return strPath;
        }
        if (cur.moveToFirst())
        {
            String strTemp = cur.getString(1);
            if (strTemp != null && !strTemp.equals("")) {
                strPath = baseFileInfo.getFullPathName()
                        + File.separator + strTemp;
            } else {
                MyLog.addLog("FileManager", "getFirstJPEGPath : over , name from count is null", false);
            }
        }
        else
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , failed to move first to cur", false);
        }
        cur.close();
        MyLog.addLog("FileManager", "getFirstJPEGPath over , path is " + strPath, false);

        return strPath;
    }

    /**
     * Get image information in the folder.
     *
     * @param folderInfo the folder information
     * @return file information list
     */
    public ArrayList<BaseFileInfo> getFilesInFolder(final BaseFileInfo folderInfo)
    {

        Cursor c = null;
        synchronized (db) {
            c = db.query(true,
                    "folder_info",
                    new String[] {
                            "files_in_folder_path",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type"
                    }, "files_in_folder_path = ?",
                    new String[] {
                        folderInfo.getFullPathName()
            }, null, null, "file_row_id ASC", null);
        }

        BaseFileInfo baseFileInfo = null;
        // The list stays null, not empty, when the folder has no rows, so callers must check for
        // null.
        ArrayList<BaseFileInfo> lst = null;
        if (c.getCount() > 0)
        {
            lst = new ArrayList<BaseFileInfo>();
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                // Every row becomes a JpgFileInfo whatever its file_type; the type column is only
                // copied.
                baseFileInfo = new JpgFileInfo();
                baseFileInfo.m_strName = c.getString(1);
                String fileName = baseFileInfo.m_strName;
                baseFileInfo.m_strFullPathName = folderInfo.getFullPathName() + File.separator + fileName;
                baseFileInfo.m_date = new Date(c.getLong(2));
                baseFileInfo.m_lSize = c.getLong(3);
                baseFileInfo.m_nTotalPages = c.getInt(4);
                // thumbnail_exist is stored as an int, and only 1 counts as true.
                baseFileInfo.m_bThumbnailAvail = c.getInt(5) == 1;
                baseFileInfo.m_strThumbnailPathName = c.getString(6);
                baseFileInfo.m_nFileType = c.getInt(7);
                lst.add(baseFileInfo);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return lst;
    }

    /**
     * Get name of the first file in specified folder.
     * Can specify if need filter the file with need_delete flag.
     *
     * @param strFolderPath the folder path to be queried
     * @param bNeedFilterDeletedFile if need filter the files with deleted flag
     */
    public static String getFirstFileName(final String strFolderPath, boolean bNeedFilterDeletedFile)
    {
        Cursor cursor = null;
        String strTarFileName = null;

        // The filtered query orders by file_name and the unfiltered one by file_row_id, so the two
        // modes can return different first files for the same folder.
        if (bNeedFilterDeletedFile) {
            synchronized (db) {
                // The explicit "is null" test is needed because in SQL a NULL file_need_delete
                // compared with != gives NULL, not true, so rows never flagged would otherwise be
                // dropped along with the rows flagged "1".
                cursor = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type",
                                "file_need_delete"
                        }, "files_in_folder_path = ?" +
                                " AND (" + "file_need_delete" + " is null OR " +
                                "file_need_delete" + " != ?) ",
                        new String[] {
                                strFolderPath,
                                "1"
                        }, null, null, "file_name ASC", null);
            }
        } else {
            synchronized (db) {
                cursor = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type"
                        }, "files_in_folder_path = ?",
                        new String[] {
                            strFolderPath
                        }, null, null, "file_row_id ASC", null);
            }
        }

       if (cursor.getCount() > 0)
       {
           cursor.moveToFirst();
           if (cursor.getCount() > 0)
           {
               cursor.moveToFirst();
               strTarFileName = cursor.getString(1);
           }
       }

       if (cursor != null) {
           cursor.close();
           cursor = null;
       }

       // Null when no row matches.
       return strTarFileName;
    }

    /**
     * Refresh folder's size and pages when deleting page.
     *
     */
    public void refreshFolderInfo(BaseFileInfo folderFileInfo, Long lSize, Context context,
            int nPageCount, boolean bIsAlreadyRefreshedSize) {
        MyLog.addLog("FileManager", "refreshFolderInfo Begin", false);
        // lSize is a boxed Long, so a null value throws NullPointerException on unboxing here. A
        // zero or negative size, or a null folder, leaves everything untouched.
        if (lSize <= 0 || folderFileInfo == null) {
            MyLog.addLog("FileManager", "refreshFolderInfo : file size is 0 , or folder info is null", false);
            return;
        }

        File destinationFile = new File(folderFileInfo.getFullPathName());
        Date date = new Date(destinationFile.lastModified());
        // When the caller has not already adjusted the totals, one page and lSize bytes are taken
        // off. For example, 5 pages of 1000 bytes minus a 200 byte page gives 4 pages and 800
        // bytes.
        if (!bIsAlreadyRefreshedSize) {
            folderFileInfo.m_nTotalPages = folderFileInfo.getTotalPages() - 1;
            folderFileInfo.m_lSize = folderFileInfo.getSize() - lSize;
        }

        ContentValues folderValues = new ContentValues();
        folderValues.put("total_page", folderFileInfo.m_nTotalPages);
        folderValues.put("file_size", folderFileInfo.m_lSize);

        // Only when nPageCount is 1 are the folder's thumbnail and its first preview file under
        // the app files directory deleted. A failed or missing delete is only logged.
        if (nPageCount != 1)
        {
            folderFileInfo.m_date = date;
            folderValues.put("file_date", folderFileInfo.m_date.getTime());
            synchronized (db) {
                db.update("file_info", folderValues,
                        "file_name_fullpath = ? AND " +
                                "file_local_type = ? ",
                        new String[] {
                                folderFileInfo.getFullPathName(),  ""+ folderFileInfo.getFileLocalType()
                        });
            }
        }
        else
        {
            // Delete the thumbnail of the folder
            if (folderFileInfo.m_bThumbnailAvail && folderFileInfo.m_strThumbnailPathName != null)
            {
                File file = new File(folderFileInfo.m_strThumbnailPathName);
                if (file.exists())
                {
                    if (!file.delete()) {
                        Log.w("FileManager", "Failed to delete thumnail file.");
                        MyLog.e("FileManager", "Failed to delete thumnail file.");
                    }
                }
                else
                {
                    Log.w("FileManager", "Thumnail file does not exist.");
                }
                // The thumbnail fields are cleared even when the file could not be deleted or was
                // already gone.
                folderFileInfo.m_strThumbnailPathName = null;
                folderFileInfo.m_bThumbnailAvail = false;
            }

            String strPreviewFileName = context.getFilesDir().getAbsolutePath() + File.separator + folderFileInfo.getPreviewName(1);
            if (strPreviewFileName != null)
            {
                File previewFile = new File(strPreviewFileName);
                if (previewFile.exists())
                {
                    if (!previewFile.delete()) {
                        Log.w("FileManager", "Failed to delete preview file.");
                        MyLog.e("FileManager", "Failed to delete preview file.");
                    }
                }
                else
                {
                    Log.w("FileManager", "Preview file does not exist.");
                }
            }

            // The folder date is read again here, after the thumbnail and preview deletions,
            // instead of reusing the value read at the start.
            File file = new File(folderFileInfo.getFullPathName());
            folderFileInfo.m_date = new Date(file.lastModified());
            folderValues.put("file_date", folderFileInfo.m_date.getTime());

            synchronized (db) {
                db.update("file_info", folderValues,
                        "file_name_fullpath = ? AND " +
                                "file_local_type = ? ",
                        new String[] {
                                folderFileInfo.getFullPathName(), "" + folderFileInfo.getFileLocalType()
                        });
            }
        }
        doNotifyDataSetChanged();
        MyLog.addLog("FileManager", "refreshFolderInfo Over", false);
    }

    /**
     * Get the size of a folder.
     *
     * @param strDestinationPath the folder path
     * @return the total size of the existing files in the folder.
     */
    public static long getTotalSize(String strDestinationPath)
    {

       // Sizes come from the files on disk, not from the stored file_size column, so rows whose
       // file is missing add nothing.
       long totalSize = 0;
       String strFileFullName = null;
       MyLog.addLog("FileManager", "getTotalSize : Begin", false);

       if (strDestinationPath == null || strDestinationPath.equals(""))
       {
           MyLog.addLog("FileManager", "getTotalSize : Over . the parameter err " + strDestinationPath, false);
           return totalSize;
       }

       try
       {
           Cursor c = null;
           synchronized (db) {
               c = db.query(true,
                       "folder_info",
                       new String[] {
                               "files_in_folder_path",
                               "file_name",
                               "file_date",
                               "file_size",
                               "total_page",
                               "thumbnail_exist",
                               "thumbnail_fullpath",
                               "file_type"
                       }, "files_in_folder_path = ?",
                       new String[] {
                           strDestinationPath
               }, null, null, "file_row_id ASC", null);
           }

           if (c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   while (!c.isAfterLast())
                   {
                       strFileFullName = strDestinationPath + File.separator + c.getString(1);
                       File file = new File(strFileFullName);
                       if (file.exists())
                           totalSize = totalSize + file.length();
                       c.moveToNext();
                   }
               }
           }

           if (c != null)
           {
               c.close();
               c = null;
           }
       }
       catch (Exception e)
       {
           // An exception is logged, and the sum gathered up to that point is returned.
           MyLog.addLog("FileManager", "getTotalSize : catch exception " + e, false);
       }

       MyLog.addLog("FileManager", "getTotalSize : Over . The size is " + totalSize, false);
       return totalSize;
    }

    /**
     * Get whole folder size from folder file
     */
    private long getDBTotalSize(BaseFileInfo folderFileInfo)
    {
        // Unlike getTotalSize, this sums the stored file_size of rows not flagged for deletion. As
        // a side effect it sets the folder's date from its file_info row.
        long totalSize = 0;
        long totalDate = 0;
        Cursor c = null;

        MyLog.addLog("FileManager", "getDBTotalSize : Begin", false);

        if (folderFileInfo == null)
        {
            MyLog.addLog("FileManager", "getDBTotalSize : Over . the parameter err " + folderFileInfo, false);
            return totalSize;
        }

        try
        {
           synchronized (db) {
               // Rows whose file_need_delete is null are kept; only rows flagged "1" are left out
               // of the sum.
               c = db.query(true,
                       "folder_info",
                       new String[] {
                               "files_in_folder_path",
                               "file_name",
                               "file_date",
                               "file_size",
                               "total_page",
                               "thumbnail_exist",
                               "thumbnail_fullpath",
                               "file_type",
                               "file_need_delete"
                       }, "files_in_folder_path = ?" +
                       " AND (" + "file_need_delete" + " is null OR " +
                           "file_need_delete" + " != ?) ",
               new String[] {
                   folderFileInfo.getFullPathName(),
                   "1"
                }, null, null, "file_row_id ASC", null);
           }
           if (c != null && c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   while (!c.isAfterLast())
                   {
                       totalSize = totalSize + c.getLong(3);
                       c.moveToNext();
                   }
               }
           }
           if (c != null)
           {
               c.close();
               c = null;
           }
           // Restore folder date
           synchronized (db) {
               c = db.query(true, "file_info",
                       new String[] {
                           "file_date"
                       }, "file_name_fullpath = ?",
                       new String[] {
                           folderFileInfo.getFullPathName()
                       }, null, null, null, null);
           }
           if (c != null && c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   totalDate = c.getLong(0);
               }
           }

           // With no file_info row the date becomes 0, the epoch.
           folderFileInfo.setDate(new Date(totalDate));
           if (c != null)
           {
               c.close();
               c = null;
           }
       }
       catch (Exception e)
       {
           MyLog.addLog("FileManager", "getDBTotalSize : catch exception " + e.toString(), false);
       }

        MyLog.addLog("FileManager", "getDBTotalSize : Over . The size is " + totalSize, false);
        return totalSize;
    }


    public boolean checkAndUpdateFolder(String strFullPath)
    {
        // Reconciles the folder's rows with the files on disk, refreshing changed entries and
        // dropping missing ones. Returns false if deleting the folder fails or anything is thrown.
        Cursor cur = null;
        boolean bResult = true;

        try
        {
            BaseFileInfo folderNow = null;
            // folderNow comes from the preview selection when a cloud type is set, and from the
            // path lookup otherwise. The code below dereferences it, so a null here ends in the
            // Throwable catch and a false result.
            if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
            {
                folderNow = PreviewActivity.m_fileInfoSel;
            }
            else
            {
                folderNow = getItemForFilePath(strFullPath);
            }
            synchronized (db) {
                cur = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type",
                                "file_need_delete",
                                "file_local_type"
                        }, "files_in_folder_path = ?",
                        new String[] {
                                strFullPath
                        }, null, null, "file_row_id ASC", null);
            }

            int nPageCount = 0;
            long lFileSize = 0;
            if (cur.getCount() > 0)
            {
                cur.moveToFirst();
                while (!cur.isAfterLast())
                {
                    String strFileName = cur.getString(1);
                    long lFileLastModifiedTime = cur.getLong(2);
                    long lFileSizeJPG = cur.getLong(3);
                    String filePath = strFullPath + File.separator + strFileName;

                    File file = new File(filePath);
                    if (file.exists())
                    {
                        nPageCount++;
                        // Column 9 is file_local_type. With a cloud type set, folderNow's totals
                        // are written only for files passing this test. The page total takes the
                        // count of every existing file so far, while the size sums only the files
                        // that pass.
                        if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) ||
                                cur.getInt(9) == 1)
                        {
                            folderNow.m_nTotalPages = nPageCount;
                            lFileSize = lFileSize + file.length();
                            folderNow.m_lSize = lFileSize;
                        }

                        // A row is refreshed in the gallery and the table only when its stored
                        // date or size differs from the file on disk.
                        if (lFileLastModifiedTime == file.lastModified() && lFileSizeJPG == file.length())
                        {
                            // Do nothing
                        }
                        else
                        {
                            BaseFileInfo fileInfo = getPreviewFile(filePath, strFullPath);
                            fileInfo.updateInfoInGallery(m_context);

                            ContentValues jpgValues = new ContentValues(); // JPG
                            jpgValues.put("file_size", file.length());
                            jpgValues.put("file_date", file.lastModified());
                            synchronized (db) {
                                db.update("folder_info",
                                        jpgValues,
                                        "files_in_folder_path = ? and " +
                                                "file_name = ?"
                                        ,
                                        new String[] {
                                                strFullPath,
                                                strFileName
                                        });
                            }
                        }
                        cur.moveToNext();
                    }
                    else
                    {
                        // Delete the information of this deleted file.

                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                        {
                            // Column 8 is file_need_delete. A row flagged 1 is kept although its
                            // file is gone; any other row for a missing file is removed from the
                            // table.
                            if (cur.getInt(8) == 1)
                            {
                                // if needed to delete this file , do nothing
                            }
                            else
                            {
                                synchronized (db) {
                                    db.delete("folder_info",
                                            "files_in_folder_path = ? and " +
                                                    "file_name = ?",
                                            new String[] {strFullPath, strFileName});
                                }
                            }
                        }
                        else
                        {
                            BaseFileInfo fileInfo = getPreviewFile(filePath, strFullPath);
                            fileInfo.deleteFromGallery(m_context, filePath);
                            synchronized (db) {
                                db.delete("folder_info",
                                        "files_in_folder_path = ? and " +
                                                "file_name = ?",
                                        new String[] {strFullPath, strFileName});
                            }

                        }
                        cur.moveToNext();
                    }

                    // The folder summary runs once, on the pass that moves the cursor past its
                    // last row. Both branches above advance the cursor, so this check has to come
                    // after them.
                    if (cur.isAfterLast())
                    {
                        // When syncing with a cloud service and this entry is local,
                        // only update the folder date (and size and pages if it is not to be deleted).
                        // Otherwise update or delete this entry.
                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) &&
                                folderNow.getFileLocalType() == 0)
                        {
                            File folderFile = new File(strFullPath);
                            ContentValues folderValues = new ContentValues(); // folder
                            folderValues.put("file_date",
                                    folderFile.lastModified());

                            if (folderNow.getIsNeedDelete() != 1)
                            {
                                long size = 0;
                                // Size and page count are rebuilt from m_SubFileList rather than
                                // from the rows read above, and only when the folder is not marked
                                // for deletion. The date is written either way.
                                for (BaseFileInfo sub : folderNow.m_SubFileList)
                                {
                                    size += sub.getSize();
                                }
                                folderNow.setSize(size);
                                folderNow.setTotalPage(folderNow.m_SubFileList.size());

                                folderValues.put("file_size",
                                        folderNow.getSize());
                                folderValues.put("total_page",
                                        folderNow.getTotalPages());
                            }

                            synchronized (db) {
                                db.update("file_info",
                                        folderValues,
                                        "file_name_fullpath = ?",
                                        new String[] {
                                                strFullPath
                                        });
                            }
                        }
                        else
                        {
                            // With no existing pages left, the whole folder entry is deleted. A
                            // failure only makes the method return false.
                            if (nPageCount > 0)
                            {
                                ContentValues folderValues = new ContentValues(); // folder
                                folderValues.put("total_page",
                                        folderNow.m_nTotalPages);
                                folderValues.put("file_size", folderNow.m_lSize);
                                synchronized (db) {
                                    db.update("file_info",
                                            folderValues,
                                            "file_name_fullpath = ? AND " +
                                                    "file_local_type = ? ",
                                            new String[] {
                                                    strFullPath, "" + folderNow.getFileLocalType()
                                            });
                                }
                            }
                            else
                            {
                                if (!deleteFile(ServiceBindActivity.curContext, folderNow))
                                {
                                    MyLog.addLog("FileManager", "checkAndUpdateFolder : err when  deleteFile folder", false);
                                    bResult = false;
                                }
                            }
                        }
                        doNotifyDataSetChanged();
                    }
                }
            }
            else
            {
                // When the folder has no rows and a cloud type is set, nothing changes unless the
                // folder's local type is 1. With no cloud type, the folder entry is always
                // deleted.
                if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) &&
                        folderNow.getFileLocalType() != 1)
                {
                    // Do nothing
                }
                else
                {
                    boolean bRet = deleteFile(ServiceBindActivity.curContext, getItemForFilePath(strFullPath));
                    if (!bRet)
                    {
                        MyLog.addLog("FileManager", "checkAndUpdateFolder : err when  deleteFile getItemForFilePath(strFullPath)", false);
                        bResult = false;
                    }
                    doNotifyDataSetChanged();
                }
            }
            if (cur != null)
            {
                cur.close();
                cur = null;
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including errors from the file and gallery calls, makes the result
            // false.
            MyLog.addLog("FileManager", "checkAndUpdateFolder : catch exception " + e, false);
            bResult = false;
        }

        return bResult;
    }

    /**
     * Update the date of the folder in the database when its modified time has changed.
     *
     * @param strFullPath the folder path
     */
    public void updateFolderTime(String strFullPath)
    {
        MyLog.addLog("FileManager", "updateFolderTime : Begin", false);
        Cursor cur = null;
        synchronized (db) {
            MyLog.addLog("FileManager", "updateFolderTime : synchronized (db)", false);
            cur = db.query(true,
                    "file_info",
                    new String[] {
                            "file_name_fullpath",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type",
                            "file_encrypted"
                    }, "file_name_fullpath = ?",
                    new String[] {
                        strFullPath
                    }, null, null, null, null);
        }

        // Only a folder with a file_info row is checked. The stored date is compared with the
        // folder's last-modified time, and written back with a refresh only when they differ.
        if (cur.getCount() > 0)
        {
            MyLog.addLog("FileManager", "updateFolderTime : cursor.getCount()" + cur.getCount(), false);
            new FolderFileInfo();
            BaseFileInfo folderInfo = getItemForFilePath(strFullPath);
            MyLog.addLog("FileManager", "updateFolderTime : baseFileInfo" + folderInfo, false);
            File file = new File(folderInfo.getFullPathName());
            Date date = new Date(file.lastModified());
            MyLog.addLog("FileManager", "updateFolderTime : baseFileInfo" + folderInfo, false);
            if (folderInfo.m_date.getTime() != date.getTime())
            {
                MyLog.addLog("FileManager", "updateFolderTime : getTime" + date.getTime(), false);
                folderInfo.m_date = date;
                ContentValues folderValues = new ContentValues();
                folderValues.put("file_date", folderInfo.m_date.getTime());
                MyLog.addLog("FileManager", "updateFolderTime : 1", false);
                synchronized (db) {
                    db.update("file_info", folderValues,
                            "file_name_fullpath = ? AND " +
                                    "file_local_type = ? ",
                            new String[] {
                                    folderInfo.getFullPathName(), "" + folderInfo.getFileLocalType()
                            });
                }
                MyLog.addLog("FileManager", "updateFolderTime : 2", false);
                doNotifyDataSetChanged();
            }
        }
        if (cur != null)
        {
            cur.close();
            cur = null;
        }
        MyLog.addLog("FileManager", "updateFolderTime : Over", false);
    }

    /**
     * Remove the preview pages whose files no longer exist in the source folder.
     *
     * @param strFolderPath the source folder path
     * @return true if there are still pages to preview.
     */
    public boolean judgeSrcFolderChange(String strFolderPath)
    {
        if (PreviewActivity.m_jpglist != null && PreviewActivity.m_jpglist.size() > 0)
        {
            // Missing pages are pruned only when no cloud type is set. Otherwise the list is only
            // checked for being non-empty.
            if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
            {
                for (int i = 0; i < PreviewActivity.m_jpglist.size(); i++)
                {
                    if (!new File(PreviewActivity.m_jpglist.get(i)).exists())
                    {
                        // Strips the folder path and one separator: "/sd/scan" with
                        // "/sd/scan/p1.jpg" gives "p1.jpg". Every list entry must therefore start
                        // with strFolderPath followed by a separator.
                        String strFileName = PreviewActivity.m_jpglist.get(i)
                                .substring(strFolderPath.length() + 1, PreviewActivity.m_jpglist.get(i).length());
                        BaseFileInfo folderInfo = getItemForFilePath(strFolderPath);
                        Cursor cur = null;
                        synchronized (db) {
                            cur = db.query(true,
                                    "folder_info",
                                    new String[] {
                                            "files_in_folder_path",
                                            "file_name",
                                            "file_date",
                                            "file_size",
                                            "total_page",
                                            "thumbnail_exist",
                                            "thumbnail_fullpath",
                                            "file_type"
                                    }, "file_name = ? and files_in_folder_path = ?",
                                    new String[] {
                                            strFileName, strFolderPath
                                    }, null, null, "file_row_id ASC", null);
                        }
                        // The stored size is read before the row is deleted below, because it can
                        // no longer be read afterwards.
                        if (cur != null && cur.getCount() > 0)
                        {
                            cur.moveToFirst();
                            folderInfo.m_lSize -= cur.getLong(3);
                            cur.close();
                        }
                        if (cur != null)
                        {
                            cur.close();
                        }
                        synchronized (db) {
                            db.delete("folder_info",
                                    "files_in_folder_path = ? and " +
                                            "file_name = ?",
                                    new String[] {strFolderPath, strFileName});
                        }
                        // The page count drops by one even when no row was found for the file.
                        folderInfo.m_nTotalPages = folderInfo.getTotalPages() - 1;
                        ContentValues folderValues = new ContentValues();
                        folderValues.put("file_size", folderInfo.m_lSize);
                        folderValues.put("total_page", folderInfo.m_nTotalPages);
                        synchronized (db) {
                            db.update("file_info", folderValues,
                                    "file_name_fullpath = ?",
                                    new String[] {
                                            strFolderPath
                                    });
                        }
                        PreviewActivity.m_jpglist.remove(i);
                        // Stepping back after the remove makes the next pass look at the entry
                        // that moved into index i.
                        i--;
                    }
                }
            }
            if (PreviewActivity.m_jpglist.size() > 0)
            {
                if (PreviewActivity.m_nPageNo >= PreviewActivity.m_jpglist.size())
                {
                    PreviewActivity.m_nPageNo = PreviewActivity.m_jpglist.size();
                }
                return true;
            }
        }
        return false;
    }

    private boolean createFileBeforeMoveFolder(BaseFileInfo fileInfoSel)
    {
        // Returns false when the source is gone or the save path or name is empty. Returns true
        // when auto moving is flagged, when a folder was created, or when the chosen path already
        // exists.
        File checkExist = new File(fileInfoSel.getFullPathName());
        if (checkExist.exists() == false)
        {
            return false;
        }

        // if the folder is being moved automatically, return true directly.
        SharedPreferences isAutoMoving = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
        // This public static flag is refreshed from preferences on every call, so other readers
        // see the value from the latest call.
        m_bIsAutoMoving = isAutoMoving.getBoolean("folder is auto moving", false);
        if (m_bIsAutoMoving == true)
        {
            return true;
        }

        if ((ScanSnapSettings.getInstance().getFileSavePath() == null)
                || (ScanSnapSettings.getInstance().getFileSavePath().equals(""))
                || (null == fileInfoSel.getName()) || (fileInfoSel.getName().equals("")))
        {
            return false;
        }

        // scan the save path, ensure: the file name in this path is unique.
        String fullPathName = ScanSnapSettings.getInstance().getFileSavePath() + File.separator + fileInfoSel.getName();
        File CheckFile = new File(fullPathName);

        int i = 1;
        boolean bFCreate = false;
        while (CheckFile.exists() == true)
        {

            // Suffixes start at _001 and count up: with "scan" and "scan_001" taken, "scan_002" is
            // chosen. Past 999 the pattern widens, so 1000 gives "_1000".
            DecimalFormat decimalFormat = new DecimalFormat("_000");
            String strTemp = decimalFormat.format(i);
            fullPathName = ScanSnapSettings.getInstance().getFileSavePath() + File.separator + fileInfoSel.getName() + strTemp;

            try
            {
                bFCreate = new File(fullPathName).exists();
            }
            catch (Throwable e)
            {
                Log.e("Service", "Failed to check result file whether exists.");
                return false;
            }

            if (!bFCreate)
            {
                break;
            }
            i++;
        }

        CheckFile = new File(fullPathName);
        if (CheckFile.exists() == true)
        {
            return true;
        }

        // mkdirs also creates any missing parent folders. m_strFolderPathName holds the created
        // folder, or null when creation fails.
        if (false == CheckFile.mkdirs())
        { // create a directory with same name as the sc file
            m_strFolderPathName = null;
            return false;
        }
        else
        {
            m_strFolderPathName = fullPathName;
        }

        return true;
    }
}
