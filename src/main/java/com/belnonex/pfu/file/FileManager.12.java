package com.belnonex.pfu.file;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public class FileManager {
    private static Context m_context;
    public static ArrayList<BaseFileInfo> mTempFileList = null;
    public static ArrayList<BaseFileInfo> mTraceList = new ArrayList<>();
    private ArrayList<BaseFileInfo> mFileList = null;
    private static SQLiteDatabase db = null;

    public enum enmCheckFileExistResult {
        CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR, // 参数错误。
        CHECK_FILE_EXIST_RESULT_NOT_EXIST,      // 不存在。
        CHECK_FILE_EXIST_RESULT_EXIST,          // 存在。
    }

    /*
     * ファイルがネット上にあるか判断する
     *
     * @param filePath ファイル名
     * @param cloudFileList クラウド上のファイル一覧
     */
    private enmCheckFileExistResult checkFileCloudExist(String filePath, ArrayList<BaseFileInfo> cloudFileList) {
        // An empty name is a parameter error, but an empty or null list just means not found.
        if (null == filePath || filePath.equals("")) {
            MyLog.e("FileManager", "checkFileLocalExist : null ." + filePath);
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
        }
        if (null == cloudFileList || 0 >= cloudFileList.size()) {
            MyLog.e("FileManager", "checkFileLocalExist : cloudFileList null ." + cloudFileList);
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_NOT_EXIST;
        }

        try {
            for(int i=0;i<cloudFileList.size();i++){
                BaseFileInfo item = cloudFileList.get(i);
                if(item != null ){
                    String strName = item.getName();
                    // Match is exact and case-sensitive against the item name only; null items and
                    // names are skipped.
                    if(strName != null && strName.equals(filePath)){
                        MyLog.e("FileManager", "checkFileLocalExist : File exist !");
                        return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST;
                    }
                }
            }

        } catch (Throwable e) {
            MyLog.e("FileManager", "checkFileLocalExist : Failed to check file whether exists.", e);
            e.printStackTrace();
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
        }

        return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_NOT_EXIST;
    }

    //判断是否需要转换特殊字符
    public boolean bNeedEscape(CloudAPI newApi, String szFolderName) {
        if (null == newApi) {
            return false;
        }

        if (null == szFolderName || szFolderName.equals("")) {
            return false;
        }
        // Only SugarSync needs escaping; every other API returns false. "\n\r" matches only that
        // two-character sequence, not a lone newline.
        if (newApi instanceof SugarSyncApi) {
            if (szFolderName.contains("&") || szFolderName.contains("<")
                    || szFolderName.contains(">") || szFolderName.contains("!")
                    || szFolderName.contains("\\") || szFolderName.contains("'")
                    || szFolderName.contains("\n\r") || szFolderName.contains(" ")
                    || szFolderName.contains("!")) {
                return true;
            }
        }
        return false;
    }

    //转换特殊字符
    public String doEscapeCharater(CloudAPI newApi, String szFolderName) {

        if (null == newApi) {
            return szFolderName;
        }
        if (null == szFolderName || szFolderName.equals("")) {
            return szFolderName;
        }
        String escapedName = szFolderName;
        try {
            // Every later replacement inserts an "&", so "&" has to be replaced before them;
            // otherwise "<" would end up as "&amplt" instead of "&lt". Example: "a<b" becomes
            // "a&ltb".
            if (newApi instanceof SugarSyncApi) {
                // change "&" to "&amp" firstly
                escapedName = escapedName.replace("&", "&amp");
                escapedName = escapedName.replace("<", "&lt");
                escapedName = escapedName.replace(">", "&gt");
                escapedName = escapedName.replace("\\", "&quot");
                escapedName = escapedName.replace("'", "&#39");
                escapedName = escapedName.replace("\n\r", "&#10");
                escapedName = escapedName.replace(" ", "&#032");
                escapedName = escapedName.replace("!", "&#033");
            }
        } catch (Exception e) {
            MyLog.addLog("FileManager", "doEscapeCharater : Failed to escape " + e, false);
            return szFolderName;
        }

        return escapedName;
    }

    public void updateCloudTableAfterRename(BaseFileInfo fileinfo, boolean isTraverCloudRoot) {
        MyLog.addLog("FileManager", "updateCloudTableAfterRename begin ", false);
        // Synchronizing on a null db throws NullPointerException, so db must be set before any
        // database method here runs.
        synchronized (db) {
            Cursor cursor = null;
            // The old name is the lookup key, because the stored rows still hold it; getName()
            // already holds the new one.
            String srcName = fileinfo.getStrOriName();
            // Top-level items (no parent guid, the remote root as parent, or level 1) live in
            // cloud_file_info keyed by name only; deeper items live in cloud_folder_info keyed by
            // name plus parent guid.
            if (null == fileinfo.getFolderGuid() || fileinfo.getFolderGuid().equals("")
                    || fileinfo.getFolderGuid().equals(CloudPreferenceInfo.getInstance()
                    .getStrRemoteRootPath())
                    || fileinfo.getFolderLevel() == 1) {
                String cloud_sql = "file_name = ?";
                String[] cloud_query_args = new String[]{
                        srcName
                };
                cursor = db.query("cloud_file_info", null, cloud_sql, cloud_query_args, null,
                        null, null);

                // The query only checks that a row exists; the update is skipped otherwise.
                if (null != cursor && 0 != cursor.getCount()) {
                    ContentValues values = new ContentValues();
                    // 开始更新
                    values.put("file_name", fileinfo.getName());
                    // The date is written only when present, so a null date keeps the stored one.
                    if (fileinfo.getCloudLastModifyDate() != null)
                        values.put("file_DB_Modify_Date",
                                fileinfo.getCloudLastModifyDate().getTime());
                    values.put("cloud_file_guid", fileinfo.getRemotePath());
                    db.update("cloud_file_info", values, "file_name = ? ", new String[] {
                            srcName
                    });
                }

                if (cursor != null) {
                    cursor.close();
                }
            } else {
                String cloud_sql = "file_name = ? and cloud_folder_guid = ?";
                ContentValues folderValues = new ContentValues();
                // 开始更新
                folderValues.put("file_name", fileinfo.getName());
                if (fileinfo.getCloudLastModifyDate() != null)
                    folderValues.put("file_DB_Modify_Date",
                            fileinfo.getCloudLastModifyDate().getTime());
                folderValues.put("cloud_file_guid", fileinfo.getRemotePath());
                db.update("cloud_folder_info", folderValues, cloud_sql, new String[] {
                        srcName, fileinfo.getFolderGuid()
                });
            }

            // For types 3 and 4 the rows that name this item as their folder (old name and its
            // remote path) are renamed too, so they keep pointing at it.
            if (fileinfo.getFileType() == 3
                    || fileinfo.getFileType() == 4) {
                ContentValues folderValues = new ContentValues();
                // 开始更新
                folderValues.put("cloud_folder_name", fileinfo.getName());
                db.update("cloud_folder_info", folderValues,
                        "cloud_folder_name = ? and cloud_folder_guid = ?", new String[] {
                                srcName, fileinfo.getRemotePath()
                        });
            }
        }

        MyLog.addLog("FileManager", "updateCloudTableAfterRename end ", false);
    }

    public void updateFolderPageNum(BaseFileInfo fileinfo) {
        MyLog.addLog("FileManager", "updateFolderPageNum begin  ", false);

        synchronized (db) {
            ContentValues values = new ContentValues();
            // 开始更新
            values.put("cloud_folder_jpg_num", fileinfo.getCloudFolderPageNum());
            // Rows are keyed by name and local type, so one name with different local types
            // updates separate rows.
            db.update("file_info", values, "file_name = ? AND file_local_type = ? ", new String[] {
                    fileinfo.getName(), fileinfo.getFileLocalType() + ""
            });
        }
        MyLog.addLog("FileManager", "updateFolderPageNum end  ", false);
    }

    public void updateJpgInFolder(BaseFileInfo fileinfo) {
        synchronized (db) {
            ContentValues values = new ContentValues();
            values.put("file_date", fileinfo.getDate().getTime());
            values.put("file_size", fileinfo.getSize());
            // Unlike other methods, this assumes getDate() and getCloudLastModifyDate() are
            // non-null.
            long date = fileinfo.getCloudLastModifyDate().getTime();
            // A stored date of 0 falls back to this session's cloud modify date when one exists.
            if (0 == date && fileinfo.getCloudModifyDateThisTime() != null) {
                date = fileinfo.getCloudModifyDateThisTime().getTime();
            }
            values.put("folder_level", fileinfo.getFolderLevel());
            values.put("file_DB_Modify_Date", date);
            // Writing the cloud state clears the local-edit flag.
            values.put("cloud_is_local_edit", 0);

            values.put("cloud_file_guid", fileinfo.getRemotePath());
            values.put("cloud_googledrive_id", fileinfo.getGoogleDriveID());

            db.update("folder_info", values, "file_name = ? and files_in_folder_path = ?",
                    new String[] {
                            fileinfo.getName(), fileinfo.getCloudFolderPath()
                    });
        }
    }

    public static boolean createFolder(String dirName) {
        if (null == dirName || dirName.equals("")) {
            return false;
        }
        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }

        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (dirName.startsWith(basePath)) {
            // Makes the path relative to external storage; the +1 drops the separator. Example:
            // base "/S" and "/S/A/B" give "A/B".
            dirName = dirName.substring(basePath.length() + 1, dirName.length());
        }
        String[] dirTree = dirName.split("/");
        int dirTreeLen = dirTree.length;
        // Every segment is created under basePath one level at a time. A path outside external
        // storage is also built beneath it, and a leading "/" gives an empty first segment that
        // resolves to basePath itself.
        for (int i = 0; i < dirTreeLen; i++) {
            File temp = new File(basePath, dirTree[i]);
            basePath = temp.getAbsolutePath();
            // Fails when a segment exists as a plain file, since mkdir cannot create a directory
            // there.
            if ((!temp.exists() || !temp.isDirectory()) && !temp.mkdir()) {
                return false;
            }
        }
        return true;
    }

    // find item by remote path
    public BaseFileInfo getItemByGUID(String path) {
        // path must be non-null when the list has items, since equals is called on it.
        if (mFileList == null || mFileList.size() == 0) {
            return null;
        }

        for (BaseFileInfo item : mFileList) {
            if (path.equals(item.getRemotePath())) {
                return item;
            }
        }

        return null;
    }

    public final static BaseFileInfo getPreFolder() {
        synchronized (mTraceList) {
            if (mTraceList == null || mTraceList.size() == 0) {
                return null;
            }

            // The last entry is the most recently added folder.
            return mTraceList.get(mTraceList.size() - 1);
        }
    }

    public static void clearNormalFolder() {
        if (db == null) {
            return;
        }

        // Preferences are reloaded first so the data path is current.
        PreferenceManager pm = PreferenceManager.getInstance(m_context);
        pm.loadPreferenceInfo(m_context);
        PreferenceInfo cfg = pm.getInfo();

        String dataPath = cfg.getDataPath();
        if (dataPath == null || dataPath.equals("")) {
            return;
        }
        File dir = new File(dataPath);
        File[] fileList = dir.listFiles();
        if (fileList != null && fileList.length > 0) {
            Arrays.sort(fileList, new FileComparator(2));
            for (int i = 0; i < fileList.length; i++) {
                String fileName = fileList[i].getName();
                // Hidden names are skipped.
                if (fileName.startsWith(".")) {
                    continue;
                }

                String path = fileList[i].getAbsolutePath();

                File file = new File(path);

                // Only plain folders are cleared; ".temp" and ".ssjpgs" folders are left alone.
                if(file.isDirectory() && !file.getName().equals(".temp") && !file.getName().endsWith(".ssjpgs"))
                {
                    synchronized (db) {
                        Cursor cursor = db.query("folder_info", null, "files_in_folder_path = ?",
                                new String[] {
                                    path
                         }, null, null, null, null);
                        // Removes the rows for this folder and, via the LIKE pattern, every row
                        // whose path lies beneath it.
                        if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0) {
                            db.delete(
                                    "folder_info",
                                    "files_in_folder_path = ? or files_in_folder_path like ?",
                                    new String[] {
                                            path, path + File.separator + "%"
                                    });
                        }

                        // The folder's own file_info row is removed whether or not folder_info had
                        // rows.
                        db.delete("file_info", "file_name_fullpath = ?", new String[] {
                            path
                        });

                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                    // Files are deleted outside the lock; a failure is only logged and the rows
                    // stay deleted.
                    try {
                        FileManager.deleteAllSubFile(path);
                    } catch (Exception e) {
                        MyLog.d("FileManager", "Failed to delete local files.");
                    }
                }

            }

        } else {
            MyLog.d("FileManager", "Scansnap filelist = null");
            return;
        }

    }

    public static void deleteAllSubFile(String path)
    {
        if(null == path || path.equals(""))
        {
            return;
        }
        final File file = new File(path);
        // listFiles() returns null when path is not a directory, so path must name an existing
        // directory.
        File[] childFile = file.listFiles();
        for (final File f : childFile)
        {
            if(null == f)
            {
                continue;
            }

            // Only non-empty subdirectories are recursed into; empty ones and files are removed by
            // the delete below.
            if (f.isDirectory() && f.listFiles().length > 0)
            {
                deleteAllSubFile(f.getAbsolutePath());
            }
            f.delete();
        }

        // The directory itself is deleted last, since File.delete fails while it still has
        // children.
        file.delete();
    }


    /**
     * 确认本地文件类型
     *
     * @param context
     *            上下文句柄 info 文件夹信息
     */
    private void isLocalFileLocalType(Context context, BaseFileInfo info) {
        if (null == context || null == info) {
            MyLog.d("FileManager", "isLocalFileLocalType: failed to set file_local_type.");
            return;
        }

        // Local type is set to 1 only when a cloud type other than "Do not sync" is chosen;
        // otherwise the info is left unchanged.
        if (!("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))) {
            info.setFileLocalType(1);
        }
    }

    public static void clearEmptyFolderInDB() {
        synchronized (db) {
            Cursor fileCursor = db.query("file_info",
                    new String[] {
                            "file_name", "file_name_fullpath"
                    }, "file_type = ?", new String[] {
                        "3"
                    }, null, null, null);
            if ((!fileCursor.moveToFirst())
                    || fileCursor.getCount() == 0) {
                if (fileCursor != null) {
                    fileCursor.close();
                    fileCursor = null;
                }
                return;
            }

            while (!fileCursor.isAfterLast()) {
                String path = fileCursor.getString(fileCursor.getColumnIndex("file_name_fullpath"));

                Cursor folderCursor = db.query("folder_info", null,
                        "files_in_folder_path = ? and file_type = ?", new String[] {
                                path, "1"
                        }, null, null, null);
                // A folder with no type-1 pages left loses its file_info row; otherwise its size,
                // date and page count are rebuilt from those pages.
                if (folderCursor.getCount() <= 0) {
                    db.delete("file_info", "file_name_fullpath = ?", new String[] {
                            path
                    });
                } else {
                    int pageNum = folderCursor.getCount();
                    // Starts at the current time so the loop keeps the earliest file_date; the
                    // thumbnail comes from that earliest page. A page dated in the future never
                    // wins, so with only such pages no thumbnail is written.
                    long fileModifyData = (new Date()).getTime();
                    String thumbnail_fullpath = null;
                    long folderSize = 0;

                    folderCursor.moveToFirst();

                    while (!folderCursor.isAfterLast()) {
                        long tempTime = folderCursor.getLong(folderCursor
                                .getColumnIndex("file_date"));
                        // Strict comparison, so on equal dates the first row read keeps the
                        // thumbnail.
                        if (fileModifyData > tempTime) {
                            fileModifyData = tempTime;
                            thumbnail_fullpath = folderCursor.getString(folderCursor
                                    .getColumnIndex("thumbnail_fullpath"));
                        }
                        folderSize += folderCursor.getLong(folderCursor.getColumnIndex("file_size"));
                        folderCursor.moveToNext();
                    }

                    if (pageNum > 0) {
                        ContentValues updateValues = new ContentValues();

                        updateValues.put("file_size", folderSize);
                        updateValues.put("file_date", fileModifyData);
                        updateValues.put("total_page", pageNum);

                        // The thumbnail columns are written only when a page had one, so an old
                        // thumbnail otherwise stays.
                        if (thumbnail_fullpath != null && !thumbnail_fullpath.equals("")) {
                            updateValues.put("thumbnail_exist", true);
                            updateValues.put("thumbnail_fullpath", thumbnail_fullpath);
                        }

                        db.update("file_info", updateValues, "file_name_fullpath = ?",
                                new String[] {
                                    path
                                });
                    }
                }

                if (folderCursor != null) {
                    folderCursor.close();
                    folderCursor = null;
                }
                fileCursor.moveToNext();
            }

            if (fileCursor != null) {
                fileCursor.close();
                fileCursor = null;
            }

            // Runs after every type-3 folder is handled: drops folder_info rows of type 2 or 3 and
            // rows deeper than level 2. Example: a level-3 row is removed whatever its type.
            db.delete("folder_info", "file_type = ?  or file_type = ?  or folder_level > ?",
                    new String[] {
                            "3", "2",
                            "2"
                    });
        }
    }


    /**
     * Despite the name, returns true as soon as one recorded entry under the folder exists on
     * disk, and false when none does or the folder has no rows.
     */
    public static boolean checkEmptyFolder(BaseFileInfo fileInfo) {

        if (fileInfo == null || fileInfo.getFullPathName() == null) {
            return false;
        }

        synchronized (db) {
            Cursor cursor = db.query("folder_info", new String[] {
                    "files_in_folder_path", "file_name"
            }, "files_in_folder_path = ? ", new String[] {
                fileInfo.getFullPathName()
            }, null, null, null);

            if (null == cursor) {
                return false;
            }
            if (cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                return false;
            } else {
                if (!cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    return false;
                }
            }
            while (!cursor.isAfterLast()) {
                String fileName = cursor.getString(cursor.getColumnIndex("files_in_folder_path"))
                        + File.separator + cursor.getString(cursor.getColumnIndex("file_name"));
                if (fileName != null) {

                    File pageFile = new File(fileName);
                    if (pageFile.exists()) {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                        return true;
                    } else if (!pageFile.isDirectory()) {
                        String files_in_folder_path = cursor.getString(cursor
                                .getColumnIndex("files_in_folder_path"));
                        String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                        db.delete("folder_info",
                                "files_in_folder_path = ? and file_name = ?",
                                new String[] {
                                        files_in_folder_path, file_name
                                });
                    }
                }

                cursor.moveToNext();
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;

    }

    public static void sortFileList() {
        final int orderType = PreferenceInfo.getInstance().getOrderType();
        // Sorts the shared mTempFileList in place, so it must be non-null. Unknown order types
        // compare everything equal, and because Collections.sort is stable the input order is
        // kept.
        Collections.sort(mTempFileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                if (orderType == 0) {
                    // Order type 0: type-4 entries go after all others and sort by name ignoring
                    // case; the rest sort newest first by getSortTime.
                    if (arg0.getFileType() == 4 &&
                            arg1.getFileType() != 4) {
                        return 1;
                    }else if (arg0.getFileType() != 4 &&
                            arg1.getFileType() == 4) {
                        return -1;
                    }else if (arg0.getFileType() == 4 &&
                            arg1.getFileType() == 4) {
                        int result = arg0.getName().
                                toUpperCase().compareTo(arg1.getName().toUpperCase());
                        if (result > 0) {
                            return 1;
                        } else if (result < 0) {
                            return -1;
                        }
                    }else if(arg0.getFileType() != 4 &&
                            arg1.getFileType() != 4){
                        long t1 = getSortTime(arg0);
                        long t2 = getSortTime(arg1);
                        if (t1 > t2) {
                            return -1;
                        } else if (t1 == t2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }

                } else if (orderType == 1) {
                    int result;
                    String arg0Name = arg0.getName();
                    String arg1Name = arg1.getName();
                    // Order type 1 compares type-3 names without their extension; such names must
                    // contain ".", since lastIndexOf returns -1 and substring then throws.
                    if (arg0.getFileType() == 3) {
                        arg0Name = arg0Name.substring(0, arg0Name.lastIndexOf("."));
                    }
                    if (arg1.getFileType() == 3) {
                        arg1Name = arg1Name.substring(0, arg1Name.lastIndexOf("."));
                    }
                    result = arg0Name.toUpperCase().compareTo(arg1Name.toUpperCase());
                    if (result > 0) {
                        return 1;
                    } else if (result < 0) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    public void sortSubfileList(ArrayList<BaseFileInfo> subfileList){
        Collections.sort(subfileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                int result = arg0.getName().toUpperCase()
                        .compareTo(arg1.getName().toUpperCase());
                if (result > 0) {
                    return 1;
                } else if (result < 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public void sortUploadList(LinkedList<BaseFileInfo> mUploadFileList) {
        Collections.sort(mUploadFileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                // Reversed comparison puts the newest date first; getDate() must be non-null for
                // every entry.
                int result = arg0.getDate().compareTo(arg1.getDate());
                if (result > 0) {
                    return -1;
                } else if (result < 0) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Sync action 1 or a missing or zero cloud date uses the local date; otherwise this session's
     * cloud date is preferred over the stored one. Returns 0 when no date exists, which sorts such
     * items last.
     */
    private static long getSortTime(BaseFileInfo fileInfo) {
        long sortTime = 0;
        if (fileInfo.getSyncAction() != 1
                && fileInfo.getCloudLastModifyDate() != null
                && fileInfo.getCloudLastModifyDate().getTime() > 0) {
            if (fileInfo.getCloudModifyDateThisTime() != null
                    && fileInfo.getCloudModifyDateThisTime().getTime() > 0) {
                sortTime = fileInfo.getCloudModifyDateThisTime().getTime();
            } else {
                sortTime = fileInfo.getCloudLastModifyDate().getTime();
            }
        } else if (fileInfo.getDate() != null) {
            sortTime = fileInfo.getDate().getTime();
        }
        return sortTime;
    }

    public static void updateFileLocalType(BaseFileInfo fileInfo, boolean forceChange,
            int fileLocalType) {
        ContentValues values = new ContentValues();
        values.put("file_local_type", fileLocalType);
        // forceChange sets the type on every row of both tables and ignores fileInfo, which may
        // then be null.
        if (forceChange) {
            synchronized (db) {
                db.update("file_info", values, null, null);
                db.update("folder_info", values, null, null);
            }
        } else {
            if (null == fileInfo) {
                return;
            }

            // Level-1 items are keyed by full path in file_info; deeper items by name and parent
            // path in folder_info.
            if (fileInfo.getFolderLevel() == 1) {
                synchronized (db) {
                    db.update("file_info", values, "file_name_fullpath = ?", new String[] {
                            fileInfo.getFullPathName()
                    });

                    // For type-3 items the rows stored inside the folder get the same value.
                    if (fileInfo.getFileType() == 3) {
                        db.update("folder_info", values, "files_in_folder_path = ? ",
                                new String[] {
                                    fileInfo.getFullPathName()
                                });

                    }
                }

            } else {
                synchronized (db) {
                    db.update("folder_info", values,
                            "file_name= ? and files_in_folder_path = ? ", new String[] {
                                    fileInfo.getName(), fileInfo.getFolderPath()
                            });

                    if (fileInfo.getFileType() == 3) {
                        db.update("folder_info", values, "files_in_folder_path = ? ",
                                new String[] {
                                    fileInfo.getFullPathName()
                                });
                    }
                }
            }
        }
    }

    public static void updateNeedDownload(BaseFileInfo fileInfo, int needDownload) {
        ContentValues values = new ContentValues();
        values.put("file_need_download", needDownload);
        if (null == fileInfo) {
            return;
        }

        if (fileInfo.getFolderLevel() == 1) {
            synchronized (db) {
                db.update("file_info", values, "file_name_fullpath = ?", new String[] {
                        fileInfo.getFullPathName()
                });

                if (fileInfo.getFileType() == 3) {
                    db.update("folder_info", values, "files_in_folder_path = ? ", new String[] {
                            fileInfo.getFullPathName()
                    });
                }

            }
        } else {
            synchronized (db) {
                db.update("folder_info", values, "file_name= ? and files_in_folder_path = ? ",
                        new String[] {
                                fileInfo.getName(), fileInfo.getFolderPath()
                        });

                if (fileInfo.getFileType() == 3) {
                    db.update("folder_info", values, "files_in_folder_path = ? ", new String[] {
                        fileInfo.getFullPathName()
                    });
                }
            }
        }
    }

    public static void updateNeedDelete(BaseFileInfo fileInfo, int needDelete) {
        ContentValues values = new ContentValues();
        values.put("file_need_delete", needDelete);
        if (null == fileInfo) {
            return;
        }

        // Unlike the two methods above, the rows inside a type-3 item are not updated here.
        if (fileInfo.getFolderLevel() == 1) {
            synchronized (db) {
                db.update("file_info", values, "file_name_fullpath = ?",
                        new String[] {
                                fileInfo.getFullPathName()
                        });
            }
        } else {
            synchronized (db) {
                db.update("folder_info", values, "file_name= ? and files_in_folder_path = ? ",
                        new String[] {
                                fileInfo.getName(), fileInfo.getFolderPath()
                        });
            }

        }
    }

    public void deleteEmptyDir() {
        PreferenceManager pm = PreferenceManager.getInstance(m_context);
        String scanSnapPath = pm.getInfo().getDataPath();
        File scanSnapDir = new File(scanSnapPath);
        File[] scanSnaps = scanSnapDir.listFiles();
        // Empty child folders are removed only when the data path contains ".ssjpgs"; otherwise
        // the data folder itself is deleted, which File.delete does only when it is empty.
        if (scanSnapPath.contains(".ssjpgs")) {
            for (File scanSnap : scanSnaps) {
                if (scanSnap.isDirectory() && scanSnap.list().length == 0) {
                    scanSnap.delete();
                }
            }
        } else {
            scanSnapDir.delete();
        }
    }
}
