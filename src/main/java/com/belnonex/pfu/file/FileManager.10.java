package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * ローカルファイルの閲覧/操作処理を行うクラス
 *
 */
public class FileManager {

    /**
     * Shared by all instances, and every access locks on this object, so it must be set before any
     * method that touches the database runs.
     */
    private static SQLiteDatabase db = null;
    private static Context m_context = null;
    /**
     * Cleared from outside to stop moveFileToExternalApp before its next file.
     */
    public boolean bAutoMoveFile = true;
    /**
     * Set by any failed file in moveFileToExternalApp and never cleared there. While set, it also
     * keeps the source folder from being removed.
     */
    public boolean failedDuringAutoMove = false;

    public static ArrayList<BaseFileInfo> mTempFileList = null;
    public static ArrayList<BaseFileInfo> mSearchFileList = null;
    public static ArrayList<BaseFileInfo> mTraceList = new ArrayList<BaseFileInfo>();
    /**
     * Moves each path into the configured save path and returns the destination paths that were
     * written. Any per-file failure sets failedDuringAutoMove, and the loop continues with the
     * next file. A null or empty list, or an unset save path, returns an empty list.
     */
    public ArrayList<String> moveFileToExternalApp(ArrayList<String> paths){
        MyLog.addLog("FileManager", "moveFileToExternalApp : Begin " + paths,false);
        ArrayList<String> retList = new ArrayList<String>();
        if(paths != null && paths.size() >0){
            //保存場所再指定。
            String strPath = ScanSnapSettings.getInstance().getFileSavePath();
            if(strPath == null || strPath.equals("")){
                MyLog.addLog("FileManager", "moveFileToExternalApp : path move to is null",false);
                return retList;
            }

            PreferenceInfo preInfo = PreferenceInfo.getInstance();
            // On a case-insensitive match with the app's own data path, nothing is moved and the
            // caller's list itself is returned.
            if(strPath != null && strPath.equalsIgnoreCase(preInfo.getDataPath())){
                MyLog.addLog("FileManager", "moveFileToExternalApp : path is Scansnap",false);
                return paths;
            }
            //pdfの場合
            int fileType = 0;
            if(ScanSnapSettings.getInstance().getScanFileType() == 2){
                fileType = 2;
            }else{
                //jpegの場合
                if(ScanSnapSettings.getInstance().isJPEGSaveTogether()){
                    fileType = 3;
                }else{
                    fileType = 1;
                }
            }

            MyLog.addLog("FileManager", "moveFileToExternalApp : file type is "+fileType,false);

            // For type 3 the files go into a subfolder built by createFolderInExternalApp from the
            // save path and SSDevCtl.m_strFolderPath. A null result aborts before any file is
            // moved.
            if(fileType == 3){
                strPath = createFolderInExternalApp(strPath,SSDevCtl.m_strFolderPath + File.separator);
                if(strPath == null){
                    MyLog.addLog("FileManager", "moveFileToExternalApp : Folder type folder path is null",false);
                    return retList;
                }
            }

            int i = 0;
            for(i=0; i< paths.size(); i++){
                // Checked before each file, so clearing bAutoMoveFile stops the move between files
                // and returns only the destinations moved so far.
                if(!bAutoMoveFile){
                    //自動移動を強制停止
                    MyLog.addLog("FileManager", "moveFileToExternalApp : stop unexception during moving ",false);
                    return retList;
                }

                String str = paths.get(i);
                // The file name is whatever follows the last separator. A path without one is
                // counted as a failure and skipped.
                int pos = str.lastIndexOf(File.separator);
                if(pos == -1){
                    failedDuringAutoMove = true;
                    MyLog.addLog("FileManager", "moveFileToExternalApp : failed to get pos at " + str,false);
                    continue;
                }
                String fileName = str.substring(pos + 1, str.length());

                String dest = strPath + File.separator + fileName;
                File srcFile = new File(str);
                if(!srcFile.exists()){
                    failedDuringAutoMove = true;
                    MyLog.addLog("FileManager", "moveFileToExternalApp : srcFile is not exist " + str,false);
                    continue;
                }

                File desFile = new File(dest);
                if(desFile.exists()){
                    // Name collisions get a three-digit counter before the extension. If
                    // "scan.jpg" exists, "scan_001.jpg" is tried, then "scan_002.jpg", until a
                    // free name is found. A name without a dot cannot take a counter and is
                    // counted as a failure.
                    int posi = fileName.lastIndexOf(".");
                    if(posi == -1){
                        failedDuringAutoMove = true;
                        MyLog.addLog("FileManager", "moveFileToExternalApp : failed to get posi at " + str,false);
                        continue;
                    }
                    String name = fileName.substring(0, posi);
                    String extension = fileName.substring(posi, fileName.length());
                    int j = 1;
                    while(desFile.exists()){
                        dest = strPath + File.separator + name + String.format("_%03d", j) + extension;
                        desFile = new File(dest);
                        j++;
                    }
                }

                // renameTo cannot cross file systems. When it fails, the file is copied into the
                // target folder and the source is deleted only after the copy succeeded, so a
                // failed copy leaves the source in place.
                boolean ret = srcFile.renameTo(desFile);
                if(!ret){
                    ret = copyFile(str, strPath, 4);
                    if(ret){
                        if(srcFile.exists()){
                            srcFile.delete();
                        }
                    }
                }

                if(ret){
                    MyLog.addLog("FileManager", "moveFileToExternalApp : RenameTo successfully " + str,false);
                    retList.add(dest);
                    // Type 2 moves are not reported to the gallery.
                    if(fileType != 2){
                        updateInfoToGallery(m_context, str, dest, fileName);
                    }
                    //フォルダが空かを調べる
                    if(i == paths.size() -1 && !failedDuringAutoMove){
                        if(fileType == 3){
                            if(SSDevCtl.m_strFolderPath != null){
                                File tmpFile = new File(SSDevCtl.m_strFolderPath);
                                if(tmpFile.exists()){
                                    MyLog.addLog("FileManager", "moveFileToExternalApp : Folder empty delete!" + str,false);
                                    tmpFile.delete();
                                }
                            }
                        }
                    }
                }else{
                    MyLog.addLog("FileManager", "moveFileToExternalApp : Failed to renameTo " + str,false);
                    failedDuringAutoMove = true;
                    continue;
                }
            }
        }else{
            MyLog.addLog("FileManager", "moveFileToExternalApp : receive file list is null or empty",false);
            return retList;
        }
        MyLog.addLog("FileManager", "moveFileToExternalApp : Over " + retList,false);
        return retList;
    }
    /**
     * Writes the new size and page count both to the object and to its file_info row, matched by
     * full path and local type.
     */
    public void updateRemainFolderInfo(BaseFileInfo info, int Num, long remainSize){
        info.m_lSize = remainSize;
        info.m_nTotalPages = Num;
        ContentValues updateValues = new ContentValues();
        updateValues.put("file_size", info.m_lSize);
        updateValues.put("total_page", info.m_nTotalPages);
        String filePathName = info.getFullPathName();
        synchronized (db)
        {
            db.update("file_info", updateValues, "file_name_fullpath" + " = ? AND " +
                    "file_local_type" + " = ? ",
                    new String[] {
                    filePathName, info.getFileLocalType()+""});
        }
    }
    /**
     * Reserves and creates a folder for a JPEG scan set, named from the file name setting plus
     * ".ssjpgs". strFolderPath is prefixed as is, so it must end with a separator. Returns null
     * for null arguments, an unknown name type, or any error while probing names.
     */
    public static String createFolderToSaveJpeg(String strFolderPath, ScanSnapSettings sSettings,
            ConnectionManager conManager){
	    boolean bFolderCreated = false;
	    //擬似的にフォルダを作成、名前重複を判断する。
	    String strFolderPara = null;
	    if(strFolderPath == null || sSettings == null){
	        return null;
	    }else{
	        // count the text info and generate folder name text info
            int nFileNameType = sSettings.getFileNameType();
            String strName = null;
            // Types 0 to 2 are timestamps: 0 uses a format string from resources, 1 uses
            // "yyyy-MM-dd-HH-mm-ss" and 2 uses "yyyyMMddHHmmss". Type 3 uses the user's name text,
            // falling back to a resource default when it is empty.
            if(nFileNameType == 0
                    || nFileNameType == 1
                    || nFileNameType == 2){
                String strFormat = null;
                int nImage = 0;
                if(sSettings.getFileNameType() == 0){
                    nImage = R.string.scanner_file_name_long_format;
                }else if(sSettings.getFileNameType() == 1){
                    strFormat = "yyyy-MM-dd-HH-mm-ss";
                }else{
                    strFormat = "yyyyMMddHHmmss";
                }

                SimpleDateFormat sdf = null;
                if (strFormat != null) {
                    sdf = new SimpleDateFormat(strFormat);
                }else if (nImage != 0) {
                    sdf = new SimpleDateFormat(
                            conManager.getResources().getString(nImage));
                }
                Date dtNow = new Date(System.currentTimeMillis());
                if (sdf != null) {
                    strName = sdf.format(dtNow);
                }
            }else if(nFileNameType == 3){
                if(sSettings.getFileNameMain() != null
                        && !sSettings.getFileNameMain().equals("")){
                    strName = sSettings.getFileNameMain();
                }else{
                    //"ファイル名先頭部保存"を選択した場合にデフォルト値を挿入
                    strName = conManager.getResources().getString(R.string.scanner_file_name_edit_empty);
                }
            }else{
                return null;
            }

            int j = 0;
            // Candidates are name.ssjpgs, then name_001.ssjpgs, name_002.ssjpgs and so on. A
            // candidate is taken when it is absent on disk and no entry with that name is listed
            // under the first element of mTraceList. The list check is skipped when the cloud type
            // is "Do not sync".
            while(true){
                if(j == 0){
                    strFolderPara = strFolderPath + strName;
                }else{
                    strFolderPara = strFolderPath + strName + String.format("_%03d", j);
                }
                strFolderPara += ".ssjpgs";

                boolean bExistInDB = false;
                try {
                    File f = new File(strFolderPara);
                    if(f.exists() == false){
                        //jedge the drive is not none
                        String strCloudType = CloudPreferenceInfo.getInstance().getCloudType();
                        if("Do not sync".equals(strCloudType)){
                            break;
                        }

                        //get folder name
                        String fileName;
                        if(j == 0){
                            fileName = strName + ".ssjpgs";
                        }else{
                            fileName = strName + String.format("_%03d", j) + ".ssjpgs";
                        }
                        // Only the first trace entry's children are searched, by exact name. A
                        // missing or empty trace list lets the disk check alone decide.
                        if(mTraceList != null && mTraceList.size() > 0 && mTraceList.get(0) != null
                                && mTraceList.get(0).m_SubFileList != null){
                            Iterator<BaseFileInfo> iter = mTraceList.get(0).m_SubFileList.iterator();
                            BaseFileInfo tmpChildDelInfo = null;
                            while(iter.hasNext()){
                                tmpChildDelInfo = iter.next();
                                if(tmpChildDelInfo != null && tmpChildDelInfo.getName() != null
                                        && fileName.equals(tmpChildDelInfo.getName())){
                                    bExistInDB = true;
                                    break;
                                }
                            }
                        }
                        if(bExistInDB == false){
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Log.e("Service", "Failed to check result file whether exists.");
                    return null;
                }
                j++;
            }
            File dir = new File(strFolderPara);
            //本当にフォルダが作成できるかを判断する。
            bFolderCreated = dir.mkdirs();
            if(bFolderCreated){
                strFolderPara = checkPointInFolder(strFolderPara);
            } else {
                strFolderPara = checkEmptyInFolderName(strFolderPath, strFolderPara);
            }
	    }
	    return strFolderPara;
    }

    /**
     * Strips trailing dots and spaces in any mix, so "scan . ." becomes "scan", and tries to
     * create that folder. Further attempts append _001, _002 and so on to the unstripped name.
     * Returns the first candidate that did not exist and could be created.
     */
    private static String checkEmptyInFolderName(String strFolderPath, String strFolderPara) {
        //フォルダ名称の最後に「 」が指定されたのでその除去
        {
            String folderName = strFolderPara;
            while(true)
            {
                boolean bEnd = true;
                //「.」削除ケース
                if(folderName.endsWith(".")){
                    folderName = folderName.substring(0, folderName.length() - 1);
                    bEnd = false;
                }

                //「 」削除ケース
                if(folderName.endsWith(" ")){
                    folderName = folderName.substring(0, folderName.length() - 1);
                    bEnd = false;
                }

                if(bEnd){
                    break;
                }
            }

            int j = 0;
            while(true){
                if(j != 0){
                    folderName = strFolderPara + String.format("_%03d", j);
                }
                File file = new File(folderName);
                if(!file.exists() && file.mkdirs()){
                    strFolderPara = folderName;
                    break;
                }
                j++;
            }
        }
        return strFolderPara;
    }
    protected static String checkPointInFolder(String strFolderPara) {
        File dirOriginal = new File(strFolderPara);
        //フォルダ名称の最後に「.」が指定された場合。フォルダ名称の合法性を保証するためその「.」は除去する
        boolean bEndPoint = strFolderPara.endsWith("."); 
        while(bEndPoint){
            String folderName = strFolderPara.substring(0, strFolderPara.length() - 1); 
            File dir = new File(folderName);
            // A trailing dot is dropped only when the shorter path exists and has the same
            // modification time as the created folder. That match is taken as the sign that both
            // names resolve to the same directory; otherwise the name is returned as created.
            if(dir.exists() && dirOriginal.lastModified() == dir.lastModified()){
                strFolderPara = folderName;
                bEndPoint = strFolderPara.endsWith(".");
            }else{
                break;
            }
        }
        return strFolderPara;
    }
    /**
     * Works in two modes. For an external app call, it deletes the directory if it holds no
     * entries and returns true whenever the path names an existing directory, false otherwise.
     * Otherwise the database decides: when folder_info lists no files under the path, the folder's
     * file_info row, the directory on disk and its list entries are removed and true is returned.
     * False means the folder still has files.
     */
    public boolean jedgeFolderIsEmpty(String filePathName){
        if(CarrySettingControl.getInstance(m_context).isExternalAppCall()){
            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , Begin to judge " + filePathName,false);
            if(filePathName != null && !filePathName.equals("")){
                try {
                    File tmpFolder = new File(filePathName);
                    if(tmpFolder != null && tmpFolder.exists() && tmpFolder.isDirectory()){
                        File[] tmpFileList = tmpFolder.listFiles();
                        // listFiles returns null on an I/O error. That case is treated as not
                        // empty and the folder is kept.
                        if(tmpFileList != null && tmpFileList.length <= 0){
                            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : folder empty , delete",false);
                            tmpFolder.delete();
                        }else{
                            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : folder is not empty "+tmpFileList,false);
                        }
                    }else{
                        MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , folder is not exist or is not folder",false);
                        return false;
                    }
                } catch (Exception e) {
                    MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , failed to delete empty folder "+e,false);
                }
            }else{
                return false;
            }
            return true;
        }
        Cursor cursor;
        synchronized (db)
        {
             cursor=db.query(true,
                    "folder_info",
                    new String[] { "files_in_folder_path", "file_name", 
                            "file_date", "file_size", 
                            "total_page", "thumbnail_exist", 
                            "thumbnail_fullpath", "file_type" }, 
                            "files_in_folder_path" + " = ?", 
                            new String[] {filePathName}, null, null, "file_row_id" + " ASC", null);
        }
        if(cursor.getCount() <= 0){
            Cursor csFileInfo;
            synchronized (db)
            {
                csFileInfo = db.query(true,
                        "file_info",
                        new String[] { "file_name_fullpath", "file_name", 
                                "file_date", "file_size", 
                                "total_page", "thumbnail_exist", 
                                "thumbnail_fullpath", "file_type" }, 
                                "file_name_fullpath" + " = ?", 
                                new String[] {filePathName}, null, null, "file_row_id" + " ASC", null);
            }
            if(csFileInfo.getCount() > 0){
                try {
                    synchronized (db) {
                            db.delete("file_info",
                                    "file_name_fullpath" + " = ?",
                                    new String[] { filePathName });
                    }
                    }catch (Exception e) {
                        Log.e("debug", "Failed to delte the empty folder info from the db:" + filePathName);
                        MyLog.addLog("debug", "Failed to delte the empty folder info from the db:" + filePathName,false);
                    }
            }
            try {
                File file = new File(filePathName);
                if (file.exists()) {
                    file.delete();
                }
                BaseFileInfo info = getItemForFilePath(filePathName);
                if (info != null) {
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(info);
                    }
                    mTempFileList.remove(info);
                }

                // With a non-default save path, the first-file timestamp is reset to 0 once the
                // folder is gone.
                if(!ScanSnapSettings.getInstance().isFileSavePathIsDefault()) {
                    SharedPreferences prefs = ServiceBindActivity.curContext
                        .getSharedPreferences("scanner_setting", 0);
                    SharedPreferences.Editor edit =  prefs.edit();
                    edit.putLong("add_first_file_in_folder_time", 0);
                    edit.commit();
                }
            } catch (Exception e) {
                Log.e("debug", "Failed to delte the empty folder:" + filePathName);
                MyLog.addLog("debug", "Failed to delte the empty folder:" + filePathName,false);
            }
            if(csFileInfo != null){
                csFileInfo.close();
            }
            if(cursor != null){
                cursor.close();
            }
            return true;
        }

        if(cursor != null){
            cursor.close();
        }
        return false;
    }
    /**
     * Builds a one-page JPEG entry straight from the file on disk without touching the database.
     * File.length and lastModified return 0 for a missing file. Folder level 2 marks a preview
     * entry.
     */
    public BaseFileInfo getPreviewFile(String strFilePath, String strFolderInfo){
        JpgFileInfo info = null;
        File file = new File(strFilePath);
        info = new JpgFileInfo();
        info.m_nFileType = 1;
        info.m_nTotalPages = 1;
        info.m_strFolderInfo = strFolderInfo;
        info.m_bThumbnailAvail = false;
        info.m_strFullPathName = strFilePath;
        info.m_lSize = file.length();
        info.m_date = new Date(file.lastModified());
        info.m_strName = file.getName();
        //preview
        info.m_nFolderLevel = 2;
        return info;
    }
    /**
     * Copies every file recorded under the folder to desPath. Returns true when the folder had no
     * rows or when nothing failed to copy; in both cases the folder entry is deleted. Otherwise
     * the folder's size and page count are set to what failed to copy, and false is returned.
     */
    public boolean extraSDMoveFolder(BaseFileInfo folder, String desPath){
        long freeSpaceOnExtraSD;
        try {
            if(ScanSnapSettings.getInstance().getFileSavePath() != null
                    && !ScanSnapSettings.getInstance().getFileSavePath().equals("")) {
                   StatFs stat = new StatFs(ScanSnapSettings.getInstance().getFileSavePath());
                   // Both factors are widened to long before multiplying. 1,000,000 blocks of 4096
                   // bytes give 4,096,000,000 bytes, which is beyond the int range.
                   freeSpaceOnExtraSD = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            }else{
                freeSpaceOnExtraSD = 0;
            }
        } catch (IllegalArgumentException e) {
            Log.e("debug", "Failed to get the free space on the SD card.", e);
            e.printStackTrace();
            freeSpaceOnExtraSD = 0;
        }

        // An unset save path or a StatFs failure leaves the free space at 0, so any folder with a
        // nonzero size is refused with a toast and nothing is copied.
        if(freeSpaceOnExtraSD < folder.getSize()) {
            Resources r = ServiceBindActivity.curContext.getResources();
            MyToast.showMyToast(ServiceBindActivity.curContext, r.getString(R.string.move_file_disk_full)
                    , 5 * 1000);
            return false;
        }

        Cursor cursor;
        synchronized (db) {
            cursor=db.query(true,
                "folder_info",
                new String[] { "files_in_folder_path", "file_name",
                        "file_date", "file_size",
                        "total_page", "thumbnail_exist",
                        "thumbnail_fullpath", "file_type" },
                        "files_in_folder_path" + " = ?",
                        new String[] {folder.getFullPathName()}, null, null, "file_row_id" + " ASC", null);
        }
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            long remianSize = 0;
            int remainNum = 0;
            while(!cursor.isAfterLast()) {
                BaseFileInfo info = new JpgFileInfo();
                info.m_strFullPathName = cursor.getString(0) + File.separator + cursor.getString(1);
                info.m_strFolderInfo = cursor.getString(0);
                info.m_strName = cursor.getString(1);
                info.m_nFileType = 1;
                info.m_nTotalPages = 1;
                info.m_lSize = cursor.getLong(3);
                info.m_date = new Date(cursor.getLong(2));
                if(copyFile(info.m_strFullPathName,desPath, 4)){
                    // Only type 1 rows are reported to the gallery and deleted after copying.
                    // Other rows that copy are left in place and are not counted as remaining.
                    if(cursor.getInt(7)==1){
                        //MEDIA STORE UPDATE
                        updateInfoToGallery(ServiceBindActivity.curContext, cursor.getString(0) + File.separator + cursor.getString(1),
                                desPath + File.separator+ info.m_strName, cursor.getString(1));
                        //DELETE
                        deleteFile(ServiceBindActivity.curContext, info);
                    }
                }else{
                    remianSize = remianSize + cursor.getLong(3);
                    remainNum ++;
                }

                cursor.moveToNext();
                if(cursor.isAfterLast()){
                    if(remianSize == 0){
                        deleteFile(ServiceBindActivity.curContext, folder);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return true;
                    }else{
                        //UPDATE INFO
                        updateRemainFolderInfo(folder,remainNum, remianSize);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return false;
                    }
                }
            }
        }else{
            deleteFile(ServiceBindActivity.curContext, folder);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

	public void updateDBLocalEdit(String strName, BaseFileInfo fileInfo, int bLocalEdit) {
        MyLog.addLog("FileManager", "updateDBLocalEdit begin", false);
        fileInfo.updateLocalEditToDB(db, bLocalEdit, strName);
        MyLog.addLog("FileManager", "updateDBLocalEdit end", false);
	}
	public void updateDBOriName(String strName, BaseFileInfo fileInfo, String strOriName) {
        MyLog.addLog("FileManager", "updateDBOriName begin", false);
        fileInfo.updateOriNameToDB(db, strOriName, strName);
        MyLog.addLog("FileManager", "updateDBOriName end", false);
	}
    /**
     * Rebuilds folderInfo's child list from folder_info. With no database the existing list is
     * left untouched. Rows of type 3 or 4, and rows of unknown type, are skipped.
     */
    public void setFolderSubListFromDB(BaseFileInfo folderInfo) {
        MyLog.addLog("FileManager", "setFolderSubListFromDB begin", false);

        ArrayList<BaseFileInfo> subList = null;

        if (db == null) {
            MyLog.addLog("FileManager", "setFolderSubListFromDB end", false);
            return;
        }

        Cursor cursor;
        synchronized (db) {
            cursor = db.query("folder_info", 
                    new String[] { "files_in_folder_path", "file_name", 
                    "file_date", "file_size", 
                    "thumbnail_exist", "file_type", 
                    "file_DB_Modify_Date", "cloud_is_uploaded",
                    "cloud_is_local_edit", "cloud_file_oriname",
                    "cloud_file_guid", "cloud_googledrive_id",
                    "cloud_folder_jpg_num", "folder_level",
                    "file_encrypted", "file_need_delete"},
                    "files_in_folder_path" + "= ?",
                    new String[] { folderInfo.getFullPathName() }, null, null, null);
        }
        if (cursor != null) {
            subList = new ArrayList<BaseFileInfo>();

            while (cursor.moveToNext()) {
                int nType = cursor.getInt(cursor.getColumnIndex("file_type"));
                BaseFileInfo info = null;
                switch (nType) {
                    case 1:
                        info = new JpgFileInfo();
                        break;

                    case 3:
                        // folder entries are not added to the list
                        info = new FolderFileInfo();
                        continue;

                    case 2:
                        info = new PdfFileInfo();
                        break;
                        
                    case 4:
                        // zip entries are not added to the list
                        info = new FolderFileInfo();
                        info.m_nFileType = 4;
                        continue;
                }
                if (info == null) {
                    continue;
                }
                info.setFolderPath(cursor.getString(0));
                info.setCloudFolderPath(cursor.getString(0));
                info.setStrName(cursor.getString(1));
                info.setDate(new Date(cursor.getLong(2)));
                info.setSize(cursor.getLong(3));
                info.setFileType(cursor.getInt(5));
                if (cursor.getInt(4) == 1) {
                    info.setThumbnailAvail(true);
                }else{
                    info.setThumbnailAvail(false);
                }
                info.setCloudLastModifyDate(new Date(cursor.getLong(6)));
                if (cursor.getInt(7) == 1) {
                    info.setIsUploaded(true);
                }else{
                    info.setIsUploaded(false);
                }
                if (cursor.getInt(8) == 1) {
                    info.setIsLocalEdit(true);
                }else{
                    info.setIsLocalEdit(false);
                }
                info.setStrOriName(cursor.getString(9));
                info.setRemotePath(cursor.getString(10));
                info.setGoogleDriveID(cursor.getString(11));
                info.setCloudFolderPageNum(cursor.getInt(12));
                info.setFolderLevel(cursor.getInt(13));
                if (cursor.getInt(14) == 1) {
                    info.setEncrypted(true);
                }else{
                    info.setEncrypted(false);
                }
                info.setIsNeedDelete(cursor.getInt(15));

                info.setStrFolderName(folderInfo.getName());
                info.setStrFullPathName(info.m_strCloudFolderInfo + File.separator + info.m_strName);

                File file = new File(info.m_strCloudFolderInfo + File.separator + info.getName());
                if (file.isDirectory() || file.exists()) {

                }else {
                    // A row whose file is gone from disk and is not marked for delete is dropped
                    // from folder_info. The parent's cloud_folder_jpg_num then goes down by one,
                    // both in memory and in its file_info row. Rows marked for delete stay listed
                    // even without a file.
                    if (info.getIsNeedDelete() == 0) {
                        Log.i("CloudAPIManager", "Need delete Cloud file : " + info.getName() + ", " + info.getFolderPath() + ", " + info.getIsNeedDelete());
                        synchronized (db) {
                            db.delete("folder_info",
                                    "files_in_folder_path" + " = ? and " + "file_name" + " = ?",
                                    new String[]{info.m_strCloudFolderInfo, info.m_strName});
                        }
                        ContentValues values = new ContentValues();
                        folderInfo.m_nCloudFolderPageNum = folderInfo.m_nCloudFolderPageNum - 1;
                        values.put("cloud_folder_jpg_num",
                                folderInfo.m_nCloudFolderPageNum);
                        synchronized (db) {
                            db.update("file_info", values,
                                    "file_name_fullpath" + " = ? AND " +
                                            "file_local_type" + " = ? ",
                                    new String[]{
                                            folderInfo.m_strFullPathName, folderInfo.getFileLocalType() + ""});
                        }
                        continue;
                   }
                }
                if (info.getFileType() == 3 || info.getFileType() == 4) {
                    setFolderSubListFromDB(info);
                }

                subList.add(info);
            }
            cursor.close();
        }
        folderInfo.setSubFileList(subList);
        MyLog.addLog("FileManager", "setFolderSubListFromDB end", false);
    }

    /**
     * Returns the first cloud_file_info row with exactly this name, or null when there is none.
     * The query and the conversion run under the db lock.
     */
    public BaseFileInfo getSingleCloudFileFromDB(String fileName) {
        BaseFileInfo info = null;
        synchronized (db) {
            Cursor cursor = db.query("cloud_file_info", null,
                    "file_name" + " = ? ", new String[] { fileName }, null, null, null);
            if (cursor.moveToNext()) {
                info = retrieveFromCloudDB(cursor, "cloud_file_info");
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        }

        return info;
    }
}
