package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * The lists and DB handle are static, so all instances share them. Synchronized methods lock only
 * the instance.
 */
public class FileManager {

    /**
     * Starts null. deleteScanPage and deleteMultiFile read it instead of their context argument.
     */
    private static Context m_context = null;

    // Point to the main list, which contains all displayed items on the screen.
    public static ArrayList<BaseFileInfo> mTempFileList = null;

    // Point to the search list.
    public static ArrayList<BaseFileInfo> mSearchFileList = null;

    private static SQLiteDatabase db = null;

    /**
     * Also serves as the monitor that deleteFile notifies after a partial folder delete.
     */
    public static LinkedList<BaseFileInfo> m_list = new LinkedList<>();

    /**
     * Lowered once per file or page deleted through this manager.
     */
    private int m_nFileCnt = 0;
    private boolean bIsInit = false;
    CloudAPIManager m_cloudApiManager = null;

    /**
     * Codes passed to setError when a delete step fails.
     */
    private enum enmFileManagerErr {
        errNone,  // No Err
        errDBNull, // DB is null
        errOpenCursor, // Open cursor failed.
        errMoveCursor, //Move cursor failed
        errFileNotExist,  // The file isn't exist
        errUnknownType, // Unknown type.
        errInitFileInfo, // Failed to get Initial file info
        errAddToDB, // Failed to add record into DB
        errClearDB, // Failed to delete record from DB
        errRemoveFromList, // Failed to remove item from list
        errRename, // Rename failed
    }

    /**
     * Delete the selected scan page, both the JPEG file and its information in the DB.
     *
     * @param context   : Context for DB access
     * @param strPagePath   : the full path of the deleted page
     * @param nToatalPage : the current page count, used to refresh the folder information.
     * @return boolean  : if the delete process is successful or not.
     */
    public synchronized boolean deleteScanPage (Context context, String strPagePath,
            int nToatalPage) {
        MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Begin", false);
        
        if (strPagePath == null || strPagePath.equals("")) {
            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Over : strPagePath is null", false);
            return false;
        }

        ScanSnapSettings ss = ScanSnapSettings.getInstance();

        // For an external app call only the file itself is deleted; no DB record or list is
        // touched. True is returned even when the file did not exist.
        if (CarrySettingControl.getInstance(m_context).isExternalAppCall()) { 
        	try {
	            File fle = new File(strPagePath);
	            // Short-circuit order matters: the gallery entry is removed only if the file
	            // existed, was deleted, and the scan file type is 0.
	            if (fle.exists() && fle.delete() && ss.getScanFileType() == 0) { // JPG type
	                try {
	                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                            "_data = ?",
	                            new String[] {
	                                    strPagePath
	                            });
	                } catch (Exception e) {
	                    Log.e("debug", "Failed to delete info from gallery");
	                    MyLog.addLog("debug", "Failed to delete info from gallery", false);
	                    return false;
	                }
	            }
	            return true;
        	} catch (Exception e) {
	        	 MyLog.addLog("FileManager", "FileManager : deleteScanPage --> catch err " + e, false);
	             return false;
			}
        }

        // When the 'db' is null, the following operations make NULL pointer.
        if (db == null) {
            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Over : db is null", false);
            return false;
        }
        
        // Save together, delete the selected JPEG page.
        if (ss.isJPEGSaveTogether() && (ss.getScanFileType() == 0)) {
            // Current file
            JpgFileInfo info = new JpgFileInfo();
            info.m_strFullPathName = strPagePath;
            // For "/a/b/p.jpg", lastIndex is 4, so the name is "p.jpg" and the folder is "/a/b".
            int lastIndex = info.m_strFullPathName.lastIndexOf(File.separator);
            info.m_strName = info.m_strFullPathName.substring(lastIndex + 1);
            info.m_nFileType = 1;
            // The size is read before clear() removes the file, because length() gives 0 for a
            // missing file. The folder size refresh needs the real value.
            Long jpegFileSize = (new File(info.m_strFullPathName)).length();
            info.m_strFolderInfo = info.m_strFullPathName.substring(0 , lastIndex );

            MyLog.d("FileManager", "deleteScanPage====>clear=====>" + info.m_strName + " 1");

            // clear() runs before the folder refresh, so the refresh sees the page already gone.
            // mTempFileList must be non-empty, because the refresh takes its first entry.
            if (!info.clear(context, db, true, true)) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }
            // Updates the information for the folder after deletion.
            refreshFolderInfo(mTempFileList.get(0), jpegFileSize, context, nToatalPage + 1, false);

        } else { 
            // Locate the corresponding fileInfo in the mainlist.
            BaseFileInfo fileInfo = getItemForFilePath(strPagePath);

            // A null result means the page is not in the main list. Then it is treated as a plain
            // file in the temp folder.
            if (fileInfo != null) {
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the main list : Begin", false);
                MyLog.d("FileManager", "deleteScanPage====>clear=====>" + fileInfo.m_strName + " 2");
                
                if (!fileInfo.clear(context, db, true, false)) {
                    setError(enmFileManagerErr.errClearDB);
                    return false;
                }
                // Removes the selected item from FileList.
                if (mSearchFileList != null) {
                    mSearchFileList.remove(fileInfo);
                }
                // The DB record is already cleared when this removal runs. A failure here still
                // returns false, with the record gone.
                if (!mTempFileList.remove(fileInfo)) {
                    setError(enmFileManagerErr.errRemoveFromList);
                    return false;
                }
                m_nFileCnt--; // the source of the total file count.
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the main list : Over", false);
                return true;
            }

            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the Temp folder : Begin", false);
            File fle = new File(strPagePath);
            // If the file is absent, control falls through to the final false return.
            if (fle.exists()) {
                try {
                    fle.delete();
                } catch (Exception e) {
                    MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Failed to delete the page in PDF mode!", false);
                    Log.e("FileManager", "Failed to delete the page in PDF mode!");
                    return false;
                }
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the Temp folder : Over", false);
                return true;
            }
        }

        MyLog.addLog("debug", "FileManager : deleteScanPage --> Over", false);
        return false;
    }

    /**
     * Deletes a file or a folder from the DB and the main list. When the selected item
     * should stay in the main list (sync mode), it is marked for deletion instead.
     */
    public synchronized boolean deleteFile(Context context , BaseFileInfo fileInfo) {
        boolean bRet = true;
        String strFullPathName;
        
        // The checks run in this order: SD card flag, mount state, DB, item. A failure in the
        // first three returns false without recording an error.
        if (!ConnectionManager.m_bSDCardExists) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) { // Sdcard not mounted
            return false;
        }
        if (db == null) {
            return false;
        }
        if (fileInfo == null) {
            Log.e("FileManager", "Selected file doesn't exist in the list.");
            MyLog.e("FileManager", "Selected file doesn't exist in the list.");
            setError(enmFileManagerErr.errFileNotExist);
            return false;
        }

        // File types 3 and 4 are folders.
        if ((fileInfo.getFileType() == 3)
                || (fileInfo.getFileType() == 4)) {
            strFullPathName = fileInfo.getFullPathName ();
            Cursor cursor = null;
            // Type 3 matches only rows whose folder path equals this folder. Type 4 also matches
            // every path under it: for "/x/F" the LIKE pattern is "/x/F/%", so "/x/F/sub" matches
            // but "/x/F2" does not.
            if (fileInfo.getFileType() == 3) {
                // Queries lock db so they are serialized with the other DB blocks here that lock
                // the same object.
                synchronized (db) {
                    cursor = db.query(true, "folder_info",
                            new String[] {
                                "files_in_folder_path",
                                "file_name", "file_date", "file_size",
                                "total_page", "thumbnail_exist",
                                "thumbnail_fullpath", "file_type" },
                            "files_in_folder_path = ?",
                            new String[] {
                                strFullPathName
                            }, null, null,
                            "file_row_id ASC", null);
                }
            } else {
                synchronized (db) {
                    cursor = db.query(true, "folder_info",
                            new String[] {
                                "files_in_folder_path",
                                "file_name", "file_date", "file_size",
                                "total_page", "thumbnail_exist",
                                "thumbnail_fullpath", "file_type" },
                            "files_in_folder_path = ?"
                                    + " or files_in_folder_path like ? ",
                            new String[] {
                                    strFullPathName,
                                    strFullPathName + File.separator + "%"
                            }, null, null,
                            "file_row_id ASC", null);
                }
            }

            if (cursor.getCount() > 0) { // this folder has children, delete them first.
                cursor.moveToFirst();
                long delFailedSize = 0;
                int delFailedNum = 0;
                boolean bHasFailedItem = false;
                while (!cursor.isAfterLast()) {
                    BaseFileInfo newFileInfo = new JpgFileInfo();
                    newFileInfo.m_strName = cursor.getString(1);
                    // The child path is built from the parent's full path plus the stored name,
                    // not from the files_in_folder_path column.
                    newFileInfo.m_strFullPathName = fileInfo.getFullPathName()
                            + File.separator + newFileInfo.m_strName;
                    newFileInfo.m_strFolderInfo = cursor.getString(0);
                    // file_date is stored as epoch milliseconds.
                    newFileInfo.m_date = new Date(cursor.getLong(2));
                    newFileInfo.m_lSize = cursor.getLong(3);
                    newFileInfo.m_nTotalPages = cursor.getInt(4);
                    // Only the value 1 means a thumbnail exists; any other value reads as false.
                    newFileInfo.m_bThumbnailAvail = (cursor.getInt(5)) == 1;
                    newFileInfo.m_strThumbnailPathName = cursor.getString(6);
                    newFileInfo.m_nFileType = cursor.getInt(7);

                    MyLog.d("FileManager", "deleteFile====>clear=====>" + newFileInfo.m_strName + " 1");
                    
                    boolean bOpRes = newFileInfo.clear(context, db, true, true);
                    
                    if (!bOpRes) {
                        bHasFailedItem = true;
                        delFailedSize += newFileInfo.m_lSize;
                        delFailedNum++;
                    } else { // delete page count.
                        // m_nFileCnt drops only for children that were cleared.
                        m_nFileCnt--;
                    }

                    cursor.moveToNext();
                    // The root folder is handled inside the loop, right after the last row is
                    // consumed.
                    if (cursor.isAfterLast()) {
                        
                        if (!bHasFailedItem) { // No Failed operations, the root folder can be removed. 
                            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 2");
                            if (fileInfo.getFolderLevel() == 1) {
                                bOpRes = fileInfo.clear(context, db, true, false);
                            } else {
                                bOpRes = fileInfo.clear(context, db, true, true);
                            }
                            if (!bOpRes) {
                                setError(enmFileManagerErr.errClearDB);
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return false;
                            }
                            
                            // While bIsInit is true, the DB records are cleared but neither list
                            // is changed.
                            if (!bIsInit) {
                                // If m_bNeedDelInList is true, the item is removed from both
                                // lists. If it is false, the item stays and is marked with sync
                                // action 2 instead. If it is true but the item is not in the main
                                // list, neither happens.
                                if (mTempFileList.contains(fileInfo) && MainActivity.m_bNeedDelInList) {
                                    // Removes the selected item from FileList.
                                    if (mSearchFileList != null) {
                                        mSearchFileList.remove(fileInfo);
                                    }
                                    if (!mTempFileList.remove(fileInfo)) {
                                        setError(enmFileManagerErr.errRemoveFromList);
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        return false;
                                    }
                                } else if (!MainActivity.m_bNeedDelInList) { // for sync.
                                    fileInfo.setSyncAction(2);
                                    fileInfo.setThumbnailAvail(false);
                                    if (fileInfo.m_SubFileList != null) {
                                        // ArrayList.clone is shallow: later changes to
                                        // m_SubFileList do not alter m_syncList, but the elements
                                        // are shared.
                                        fileInfo.m_syncList = (ArrayList<BaseFileInfo>) fileInfo.m_SubFileList
                                                .clone();
                                    }
                                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                                }
                            }
                        } else {

                            // Some children could not be cleared, so the folder is kept and false
                            // is returned. On an update result, the folder count and size are set
                            // from the failed children, and threads waiting on m_list are woken.
                            BaseFileInfo.enmCheckFileResult resCheck = checkFileAndModifiy(
                                    context, fileInfo, false);
                            if (resCheck == BaseFileInfo.enmCheckFileResult.SUC_UPDATE
                                    || resCheck == BaseFileInfo.enmCheckFileResult.ERR_UPDATE) {

                                updateRemainFolderInfo(fileInfo,
                                        delFailedNum, delFailedSize);
                                
                                // notifyAll needs the monitor of m_list, so it must be called
                                // inside this block.
                                synchronized (m_list) {
                                    m_list.notifyAll();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                    }
                }

            } else { // folder is empty yet.
                // A folder with no rows is cleared directly, using the same level 1 vs deeper
                // split as above.
                MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 3");
                if (fileInfo.getFolderLevel() == 1) {
                    bRet = fileInfo.clear(context, db, true, false);
                } else {
                    bRet = fileInfo.clear(context, db, true, true);
                }
                if (!bRet) {
                    setError(enmFileManagerErr.errClearDB);
                    if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                }

                if (mTempFileList.contains(fileInfo) && MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return false;
                    }
                } else if (!MainActivity.m_bNeedDelInList) { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    if (fileInfo.m_SubFileList != null) {
                        fileInfo.m_syncList = (ArrayList<BaseFileInfo>) fileInfo.m_SubFileList
                                .clone();
                    }
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

        } else if (fileInfo.getFolderPath() != null) {
            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 4");
            if (fileInfo.getFolderLevel() == 1) {
                bRet = fileInfo.clear(context, db, true, false);
            } else {
                bRet = fileInfo.clear(context, db, true, true);
            }
            if (!bRet) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }

            if (mTempFileList.contains(fileInfo)) {
                if (MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        return false;
                    }
                } else { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

            // The count drops even when the item is not in the main list.
            m_nFileCnt--;
        } else {
            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 5");
            bRet = fileInfo.clear(context, db, true, false);
            if (!bRet) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }

            if (mTempFileList.contains(fileInfo)) {
                if (MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        return false;
                    }
                } else { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

            m_nFileCnt--;
        }
        // The flag goes back to true after every call that reaches the end. A caller wanting
        // sync-mode marking must set it false before each call. The early returns leave it as it
        // was.
        MainActivity.m_bNeedDelInList = true;
        return bRet;
    }

    /**
     * Deletes a JPG file from a folder, updating the DB records without removing it
     * from the folder's sub file list.
     * @return boolean, always false
     */
    public boolean deleteJPGInFolderFromDB(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        MyLog.addLog("FileManager", "deleteJPGInFolder begin", false);
        
        String jpgPath = sourceJPG.getCloudFolderPath() + File.separator + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        // The folder date changes only when the file was present on storage.
        if (fileJPGInSD.exists()) {
            fileJPGInSD.delete();
            desFolder.setDate(new Date());
        }

        synchronized (db) {
            db.delete("folder_info",
                            "file_name = ? and files_in_folder_path = ?",
                            new String[] {
                                    sourceJPG.getName(),
                                    desFolder.getFullPathName(),
                            });
        }

        // The page count and size drop even if no folder_info row matched the delete.
        desFolder.m_nCloudFolderPageNum--;
        desFolder.setSize(desFolder.getSize() - sourceJPG.getSize());
        // The folder record is written back. total_page is the sub list size minus one, e.g. 6
        // entries store 5. This method does not remove sourceJPG from the list.
        ContentValues cv = new ContentValues();
        cv.put("file_date", desFolder.getDate().getTime());
        cv.put("file_size", desFolder.getSize());
        cv.put("cloud_folder_jpg_num", desFolder.m_nCloudFolderPageNum);
        // The default 1 thumbnail page is not counted 
        cv.put("total_page", desFolder.m_SubFileList.size() - 1); 
        
        synchronized (db) {
            db.update("file_info", cv, "file_name_fullpath = ?",
                        new String[] {
                            desFolder.m_strFullPathName
                        });
        }

        MyLog.addLog("FileManager", "deleteJPGInFolder end", false);
        return false;
    }

    /**
     * Deletes a JPG file from a folder and removes it from the folder's sub file list.
     * 
     * @return boolean, always false
     */
    public boolean deleteJPGInFolder(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        MyLog.addLog("FileManager", "deleteJPGInFolder begin", false);

        String jpgPath = sourceJPG.getCloudFolderPath() + File.separator + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        if (fileJPGInSD.exists()) {
            fileJPGInSD.delete();
            desFolder.setDate(new Date());
        }

        synchronized (db) {
            db.delete("folder_info",
                            "file_name = ? and files_in_folder_path = ?",
                            new String[] { sourceJPG.getName(), desFolder.getFullPathName() });
        }

        // Unlike deleteJPGInFolderFromDB, the entry leaves the sub list here, and total_page is
        // not rewritten.
        desFolder.m_SubFileList.remove(sourceJPG);

        desFolder.m_nCloudFolderPageNum--;
        desFolder.setSize(desFolder.getSize() - sourceJPG.getSize());
        ContentValues cv = new ContentValues();
        cv.put("file_date", desFolder.getDate().getTime());
        cv.put("file_size", desFolder.getSize());
        cv.put("cloud_folder_jpg_num", desFolder.m_nCloudFolderPageNum);

        synchronized (db) {
            db.update("file_info", cv, "file_name_fullpath = ?",
                        new String[] { desFolder.m_strFullPathName });
        }

        MyLog.addLog("FileManager", "deleteJPGInFolder end", false);
        return false;
    }

    /**
     * Adds a JPG file to a folder when the file exists on the storage.
     */
    public void addJPGInFolder(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        Integer zero = 0;
        MyLog.addLog("FileManager", "addJPGInFolder begin", false);
        // The path is built from the folder's full path, while the delete methods use the JPG's
        // cloud folder path.
        String jpgPath = desFolder.getFullPathName() + File.separator
                + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        // If the file is missing, nothing is added to the list or the DB.
        if (fileJPGInSD.exists()) {
            desFolder.m_SubFileList.add(sourceJPG);

            // These setters must run before the values are built, since the values read the cloud
            // folder path and date back from sourceJPG.
            sourceJPG.setStrFullPathName(jpgPath);
            sourceJPG.setDate(new Date(fileJPGInSD.lastModified()));
            sourceJPG.setCloudFolderPath(desFolder.getFullPathName());
            synchronized (db) {
                ContentValues cv = new ContentValues();
                cv.put("file_name", sourceJPG.getName());
                cv.put("file_size", sourceJPG.getSize());
                cv.put("files_in_folder_path", sourceJPG
                        .getCloudFolderPath());
                // A child row sits one level below its folder, e.g. folder level 1 gives 2.
                cv.put("folder_level",
                        desFolder.getFolderLevel() + 1);
                cv.put("file_date", sourceJPG.getDate().getTime());
                // getCloudLastModifyDate() must be non-null here, or getTime() throws.
                cv.put("file_DB_Modify_Date", sourceJPG
                        .getCloudLastModifyDate().getTime());
                cv.put("cloud_file_guid", sourceJPG.getRemotePath());
                cv.put("cloud_googledrive_id", sourceJPG
                        .getGoogleDriveID());
                cv.put("total_page", zero);
                cv.put("thumbnail_exist", zero);
                cv.put("thumbnail_fullpath", "");
                cv.put("file_type", 1);
                cv.put("cloud_is_uploaded", 1);
                cv.put("cloud_is_local_edit", zero);
                cv.put("cloud_file_oriname", "");
                cv.put("cloud_folder_jpg_num", zero);

                db.insert("folder_info", null, cv);
            }

        }

        MyLog.addLog("FileManager", "addJPGInFolder ends", false);

    }

    public boolean deleteMultiFile(Context context, Map<String, BaseFileInfo> map,
            boolean isCloudMode) {
        MyLog.addLog("FileManager", "deleteMultiFile begin", false);

        boolean isSuc = true;
        boolean isCloudSuc = true;

        for (BaseFileInfo sync_FileInfo : map.values()) {
            // With no cloud sync, every item is deleted locally only, and the sync state is left
            // alone.
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                // local delete
                if (!deleteFile(m_context, sync_FileInfo)) {
                    isSuc = false;
                }
                
                sync_FileInfo.setCheck(false);
                continue;
            }

            // A true result ends the whole loop, not just this item. Later entries are never
            // processed, but they are still removed from the map below.
            if (m_cloudApiManager.checkSyncFile(sync_FileInfo, 5)) {

                sync_FileInfo.setCheck(false);

                break;
            }
    
            // Local type 1 items are forced to action 1 for this pass, then reset to 0 below.
            if (sync_FileInfo.getFileLocalType() ==1) {
                sync_FileInfo.setSyncAction(1);
            }
            int nSyncAction = sync_FileInfo.getSyncAction();
            // The status is saved here and restored after the switch, whatever the outcome.
            sync_FileInfo.setPreSyncStatus(sync_FileInfo.getSyncStatus());
            switch (nSyncAction) {
            case 1:
                // True makes deleteFile take the item out of the lists rather than mark it.
                MainActivity.m_bNeedDelInList = true;
                if (deleteFile(m_context, sync_FileInfo)) {
                    if (CloudAPIManager.m_synclist != null
                            && CloudAPIManager.m_synclist.size() > 0) {
                        CloudAPIManager.m_synclist.remove(sync_FileInfo);
                    }
                } else {
                    isSuc = false;
                }
                if (sync_FileInfo.getFileLocalType() == 1) {
                    sync_FileInfo.setSyncAction(0);
                }
                break;
            case 2:
                // sync delete
                if (sync_FileInfo.getFileType() == 4) {
                    // Folders are marked rather than removed, so they stay listed. In cloud mode
                    // they leave the lists only after the cloud delete succeeds.
                    if (!isCloudMode) {
                        MainActivity.m_bNeedDelInList = false;
                        if (!deleteFile(m_context, sync_FileInfo)) {

                            isSuc = false;

                        }
                    } else {
                        MainActivity.m_bNeedDelInList = false;

                        if (!deleteFile(m_context, sync_FileInfo)) {

                            isSuc = false;

                        } else {
                            // The cloud delete is tried only after the local delete succeeded.
                            if (m_cloudApiManager
                                    .deleteCloudFile(sync_FileInfo)) {
                                if (mTempFileList != null
                                        && mTempFileList.size() > 0) {
                                    // Removes the selected item from FileList.
                                    if (mSearchFileList != null) {
                                        mSearchFileList
                                                .remove(sync_FileInfo);
                                    }
                                    mTempFileList.remove(sync_FileInfo);
                                }
                                if (CloudAPIManager.m_synclist != null
                                        && CloudAPIManager.m_synclist
                                                .size() > 0) {
                                    CloudAPIManager.m_synclist
                                            .remove(sync_FileInfo);
                                }

                            } else {
                                isCloudSuc = false;
                            }

                        }

                    }
                } else if (isCloudMode) {
                    if (!m_cloudApiManager.deleteCloudFile(sync_FileInfo)) {
                        isCloudSuc = false;
                    } else {
                        if (mTempFileList != null
                                && mTempFileList.size() > 0) {
                            // Removes the selected item from FileList.
                            if (mSearchFileList != null) {
                                mSearchFileList.remove(sync_FileInfo);
                            }
                            mTempFileList.remove(sync_FileInfo);
                        }
                        if (CloudAPIManager.m_synclist != null
                                && CloudAPIManager.m_synclist.size() > 0) {
                            CloudAPIManager.m_synclist.remove(sync_FileInfo);

                        }

                    }
                }
                break;
            case 0:
            case 5:
            case 6:
            case 7:
                if (!isCloudMode) {
                    // local delete
                    MainActivity.m_bNeedDelInList = false;
                    if (!deleteFile(m_context, sync_FileInfo)) {

                        isSuc = false;

                    }
                } else {
                    // cloud delete
                    MainActivity.m_bNeedDelInList = false;
                    if (!deleteFile(m_context, sync_FileInfo)) {

                        isSuc = false;

                    } else {
                        if (m_cloudApiManager
                                .deleteCloudFile(sync_FileInfo)) {
                            if (mTempFileList != null
                                    && mTempFileList.size() > 0) {
                                // Removes the selected item from FileList.
                                if (mSearchFileList != null) {
                                    mSearchFileList.remove(sync_FileInfo);
                                }
                                mTempFileList.remove(sync_FileInfo);
                            }
                            if (CloudAPIManager.m_synclist != null
                                    && CloudAPIManager.m_synclist
                                            .size() > 0) {
                                CloudAPIManager.m_synclist
                                        .remove(sync_FileInfo);
                            }

                        } else {
                            isCloudSuc = false;
                        }

                    }
                }
                break;
            default:
                break;

            }
            sync_FileInfo.setCheck(false);
            sync_FileInfo.setSyncStatus(sync_FileInfo.getPreSyncStatus());
            sync_FileInfo.setPreSyncStatus(0);

            // Action 2 is still pending after the call, as in sync-mode deletes. Its status is
            // reset, and a missing or non-positive cloud date is refilled from the DB.
            if (sync_FileInfo.getSyncAction() == 2) {
                sync_FileInfo.setSyncStatus(0);
                if (sync_FileInfo.getCloudLastModifyDate() == null
                        || sync_FileInfo.getCloudLastModifyDate().getTime() <= 0) {
                    sync_FileInfo
                            .setCloudLastModifyDate(getCloudModifyDateFromDB(sync_FileInfo));
                }
            }
            if (sync_FileInfo.isEncrypted()) {
                sync_FileInfo.setEncrypted(false);
            }

        }
        // The map is emptied whatever the outcome, including after the early break.
        map.clear();
        MainActivity.m_bNeedDelInList = true;
        MyLog.addLog("FileManager", "deleteMultiFile end", false);
        // False if any local or any cloud deletion failed.
        return isSuc & isCloudSuc;

    }

    /**
     * Delete the file from the main list and the DB.
     * 
     * @param nIndex, the index of the item in the main list.
     */
    public synchronized boolean deleteFile(Context context, int nIndex) {
        // nIndex must be a valid index of the main list, or get() throws.
        BaseFileInfo info = mTempFileList.get(nIndex);

        return deleteFile(context, info);
    }

    public boolean deleteFromGallery(Context context, String strFolderPath, BaseFileInfo info) {
        if (info == null) {
            return false;
        }
        // True is returned for any non-null info, whatever the gallery delete did.
        info.deleteFromGallery(context, strFolderPath);
        return true;
    }
}
