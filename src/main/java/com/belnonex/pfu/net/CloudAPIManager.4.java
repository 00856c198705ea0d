package com.belnonex.pfu.net;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * file sync service
 * 
 */

public class CloudAPIManager extends Service {
    /**
     * Static, so every instance shares it. isSyncFile scans it, and removeSyncItems drops entries
     * from it.
     */
    public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();// set the sync list
    private static CloudAPI m_currentCloudAPI = null;
    private static SQLiteDatabase db = null; /* Instance of database */
    private static FileManager m_fileManager = null;
    private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
    private static Context m_Cxt = null;
    /**
     * 2147483648 is 2^31, one more than Integer.MAX_VALUE, so it needs the long suffix.
     */
    private static long MAX_DOWNLOAD_SIZE = 2147483648L;
    private int i = 0;
    private String errorMsg = null;

    /**
     * Returns the sub files that are not in the sync list of the given file.
     * 
     * @param FileInfo
     * @return the sub files without a match, or null if there are no sub files
     */
    private ArrayList<BaseFileInfo> getUploadSuccessFiles(BaseFileInfo FileInfo) {
        // No sub list returns null. No unmatched sub files returns an empty list.
        if (FileInfo.m_SubFileList == null) {
            return null;
        }
        // m_syncList is used without a null check and must be non-null once sub files exist.
        ArrayList<BaseFileInfo> UploadSuccessList = FileInfo.m_syncList;
        ArrayList<BaseFileInfo> UnWantedList = new ArrayList<BaseFileInfo>();
        for (BaseFileInfo fileInfoNow : FileInfo.m_SubFileList) {
            boolean FindFlag = false;
            if (UploadSuccessList.size() > 0) {
                for (int i = 0; i < UploadSuccessList.size(); i++) {
                    // A match needs both the same type and an exactly equal, case-sensitive name.
                    if (fileInfoNow.getFileType() == UploadSuccessList.get(i).getFileType()
                            && fileInfoNow.getName().equals(UploadSuccessList.get(i).getName())) {
                        FindFlag = true;
                        break;
                    }
                }
            }
            if (FindFlag == false) {
                UnWantedList.add(fileInfoNow);
            }
        }
        return UnWantedList;
    }

    /**
     * Deletes the cloud files of the folder that are not recorded in the database.
     * 
     * @param FileInfo
     */
    private void delCloudUnwantedJpg(BaseFileInfo FileInfo) {
        MyLog.addLog("CloudAPIManager", "delCloudUnwantedJpg begin", false);
        // The lookup is by name, and its result is used below without a null check.
        BaseFileInfo CloudFile = m_fileManager.getSingleCloudFileFromDB(FileInfo.getName());
        ArrayList<BaseFileInfo> CloudFileList = new ArrayList<BaseFileInfo>();
        try {
            ArrayList<BaseFileInfo> AllCloudFileList = new ArrayList<BaseFileInfo>();
            getCloudFileInfo(CloudFileList, AllCloudFileList, CloudFile);
            ArrayList<BaseFileInfo> UnWantedList = compareCloudFile(CloudFileList, CloudFile.m_SubFileList);
            if (UnWantedList != null && UnWantedList.size() > 0) {
                Iterator<BaseFileInfo> it = UnWantedList.iterator();
                while (it.hasNext()) {
                    BaseFileInfo item = it.next();
                    // Deletion stops at the first failure. FileInfo is then set to action 5 and
                    // status 0, and the remaining items are not tried.
                    boolean result = deleteCloudFile(item);
                    if (result == false) {
                        FileInfo.setSyncAction(5);
                        FileInfo.setSyncStatus(0);
                        break;
                    } else {
                        it.remove();
                    }
                }
            }
        } catch (CloudException e) {
            Log.e("CloudAPIManager", "get CloudFileInfo Failde!! ", e);
            MyLog.e("CloudAPIManager", "get CloudFileInfo Failde!! ", e);
        }
        MyLog.addLog("CloudAPIManager", "delCloudUnwantedJpg end", false);
    }

    /**
     * Returns the cloud files that have no entry with the same remote path and type in the database list.
     * 
     * @param CloudFileList
     * @param DBFileList
     * @return the cloud files to delete, or null if the cloud list is empty
     */
    private ArrayList<BaseFileInfo> compareCloudFile(ArrayList<BaseFileInfo> CloudFileList, ArrayList<BaseFileInfo> DBFileList) {
        // Returns null for a missing or empty cloud list. When every cloud file matches, it
        // returns an empty list instead, so callers must handle both results.
        if (CloudFileList == null || CloudFileList.size() <= 0) {
            return null;
        }
        Iterator<BaseFileInfo> it = CloudFileList.iterator();
        ArrayList<BaseFileInfo> UnWantedList = new ArrayList<BaseFileInfo>();
        while (it.hasNext()) {
            BaseFileInfo infoCloudfile = it.next();
            boolean isLocal = false;
            // DBFileList is read without a null check, so it must be non-null whenever the cloud
            // list has entries.
            for (BaseFileInfo infoDB : DBFileList) {
                // A cloud entry with a null remote path never matches, so it always ends up in the
                // delete list.
                if (infoCloudfile.getRemotePath() != null && infoCloudfile.getRemotePath().equals(infoDB.getRemotePath())
                        && infoCloudfile.getFileType() == infoDB.getFileType())
                {
                    Log.i("CloudAPIManager", "Cloud File is exist！" + infoCloudfile.getRemotePath());
                    isLocal = true;
                    break;
                }
            }
            if (isLocal == false) {
                Log.i("CloudAPIManager", "Need delete cloud unwant file path : " + infoCloudfile.getRemotePath());
                UnWantedList.add(infoCloudfile);
            }
        }
        return UnWantedList;
    }

    /**
     * Renames the file until no local file with the same name exists, then renames it in the cloud.
     * 
     * @param FileInfo
     * @throws CloudException
     */
    private void setFileNewName(BaseFileInfo FileInfo) throws CloudException {
        String strName;
        String strTmpName;
        String strPostfix;
        // split the file name into base name and extension
        if (FileInfo.getFileType() != 3) {
            // For types other than 3 the name must contain a dot. Without one, lastIndexOf returns
            // -1 and substring throws StringIndexOutOfBoundsException. "scan.pdf" splits into
            // "scan" and ".pdf".
            strName = FileInfo.getName().substring(0, FileInfo.getName().lastIndexOf("."));
            strPostfix = FileInfo.getName().substring(FileInfo.getName().lastIndexOf("."), FileInfo.getName().length());
        } else {
            strName = FileInfo.getName();
            strPostfix = "";
        }
        // get local path
        PreferenceInfo prefInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
        String strFilePath = new String(prefInfo.getDataPath());
        strTmpName = getProperFilePath(FileInfo, strFilePath);
        File FFile = null;
        // A null or empty path skips the loop. i then stays 1, so nothing is renamed locally or in
        // the cloud.
        if (strTmpName == null || strTmpName.equals("")) {
            FFile = null;
        } else {
            FFile = new File(strTmpName);
        }
        int i = 1;
        while (FFile != null && FFile.exists()) {
            // "00" is put in front of the counter and is not padded, so the names tried are
            // "scan001.pdf", "scan002.pdf" … "scan009.pdf", then "scan0010.pdf".
            String strNewName = strName + "00" + i + strPostfix;
            // The new name is set on FileInfo before getProperFilePath runs, so each pass checks
            // the candidate name and not the old one.
            FileInfo.setStrName(strNewName);
            strTmpName = getProperFilePath(FileInfo, strFilePath);
            FFile = new File(strTmpName);
            i++;
        }
        // i != 1 only when at least one new name was taken. If renameCloudFile throws, FileInfo
        // keeps the new name but its full path is not updated.
        if (i != 1) {
            m_currentCloudAPI.renameCloudFile(FileInfo);
            FileInfo.setStrFullPathName(strFilePath + File.separator + FileInfo.getName());
        }
    }

    /**
     * Checks whether the file, or for a folder any file inside it, is being synced.
     * 
     * @param sFileInfo
     * @return true if a matching sync item is in progress
     */
    public boolean isSyncFile(BaseFileInfo sFileInfo) {
        if (sFileInfo == null) {
            return false;
        }
        if (m_synclist != null && m_synclist.size() > 0) {
            for (BaseFileInfo fileInfo : m_synclist) {
                // Only items with action 1, 6, 2 or 7 and status 2 count as being synced.
                if (fileInfo.getSyncAction() == 1
                        || fileInfo.getSyncAction() == 6
                        || fileInfo.getSyncAction() == 2
                        || fileInfo.getSyncAction() == 7)
                {
                    if (sFileInfo.getFileType() == 4) {
                        // contains() matches the folder path anywhere in the item path, not only
                        // as a prefix. The trailing separator stops "/a/b" from matching
                        // "/a/bc/x".
                        if (fileInfo.getFullPathName().contains(sFileInfo.getFullPathName() + File.separator)
                                && fileInfo.getSyncStatus() == 2) {
                            return true;
                        }
                    } else {
                        if (fileInfo.getFullPathName().equals(sFileInfo.getFullPathName())
                                && fileInfo.getSyncStatus() == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * remove the error sync item and cancel sync item
     */
    private void removeSyncItems(int type) {
        MyLog.addLog("CloudAPIManager", "removeSyncItems begin", false);
        Iterator<BaseFileInfo> it = m_synclist.iterator();
        while (it.hasNext()) {
            BaseFileInfo item = it.next();
            int mode = item.getSyncAction();
            // items of actions 2 and 7 are kept for type 1, items of actions 1 and 6 for type 2
            if (mode == 2 || mode == 7) {
                if (type == 1) {
                    continue;
                }
            } else if (mode == 1 || mode == 6) {
                if (type == 2) {
                    continue;
                }
            }
            if (type == 2) {// cancel sync
                item.setSyncStatus(0);
                item.setProgress(0);
            }
            if (type == 1) {
                setStatusSyncFailed(item, false);
            }
            // Removing through the iterator avoids ConcurrentModificationException while the loop
            // walks m_synclist.
            it.remove();
        }
        MyLog.addLog("CloudAPIManager", "removeSyncItems end", false);
    }

    /**
     * Adds the downloaded file, or the downloaded folder and its pages, to the database.
     * 
     * @param newlyCloudFile
     */
    private void addToDBAfterDownload(BaseFileInfo newlyCloudFile) {
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload begin", false);
        if (newlyCloudFile.getFileType() == 3) {
            // The folder date becomes the latest sub file date. With no sub files it stays 0, so
            // the folder is dated at the epoch.
            long maxFileDate = 0;
            for (int i = 0; i < newlyCloudFile.getSubFileList().size(); i++) {
                getFileInfo(newlyCloudFile.getSubFileList().get(i));
                newlyCloudFile.getSubFileList().get(i).addToDB(db, true, newlyCloudFile.getFullPathName());
                if (newlyCloudFile.getSubFileList().get(i).getDate().getTime() > maxFileDate) {
                    maxFileDate = newlyCloudFile.getSubFileList().get(i).getDate().getTime();
                }
            }
            newlyCloudFile.setDate(new Date(maxFileDate));
            newlyCloudFile.setCloudFolderPageNum(newlyCloudFile.m_SubFileList.size());
            newlyCloudFile.setFileLocalType(0);
            // The folder is stored as being inside another folder only when it has a folder GUID.
            newlyCloudFile.addToDB(db, newlyCloudFile.getFolderGuid() == null ? false : true, null);
        } else if (newlyCloudFile.getFileType() == 1
                || newlyCloudFile.getFileType() == 2) {
            getFileInfo(newlyCloudFile);
            // Folder level 1 is the top level. Anything deeper is added under its folder path, and
            // the parent folder date is taken from the directory's last-modified time on disk.
            boolean isInFolder = newlyCloudFile.getFolderLevel() > 1;

            if (isInFolder) {
                BaseFileInfo parentFolder = m_fileManager.getItemForFilePath(newlyCloudFile.getFolderPath());
                if ((parentFolder != null) && (parentFolder.getFileType() == 3)
                        && (newlyCloudFile.getFolderPath() != null))
                {
                    File ExistFile = new File(newlyCloudFile.getFolderPath());
                    if (ExistFile.exists()) {
                        parentFolder.setDate(new Date(ExistFile.lastModified()));
                    }
                }
            }
            newlyCloudFile.addToDB(db, isInFolder, newlyCloudFile.getFolderPath());
        }
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload end", false);
    }

    /**
     * update the file after downlpad
     * 
     * @param DownloadSubFile
     */
    private void updateDBAfterDownload(BaseFileInfo DownloadSubFile) {
        MyLog.addLog("CloudAPIManager", "updateDBAfterDownload begin", false);
        if (DownloadSubFile.getFileType() == 3) {
            BaseFileInfo FolderDB = m_fileManager.getSingleCloudFileFromDB(DownloadSubFile.getName());
            ArrayList<BaseFileInfo> deleteList = new ArrayList<BaseFileInfo>();
            ArrayList<BaseFileInfo> addList = new ArrayList<BaseFileInfo>();
            ArrayList<BaseFileInfo> repeatList = new ArrayList<BaseFileInfo>();
            // FolderDB must be non-null. Its sub files are compared with the downloaded ones to
            // fill the delete, repeat and add lists.
            classifyList(DownloadSubFile.m_SubFileList, FolderDB.m_SubFileList, deleteList, repeatList, addList, false);
            for (BaseFileInfo fileInfo : deleteList) {
                m_fileManager.deleteJPGInFolder(fileInfo, DownloadSubFile);
            }
            for (BaseFileInfo fileInfo : addList) {
                long filesize = 0;
                String str = null;
                // When a sub file has no full path, the path is built from the folder path and the
                // name. File.length() returns 0 for a file that does not exist.
                if (fileInfo.getFullPathName() != null && !fileInfo.getFullPathName().equals("")) {
                    str = fileInfo.getFullPathName();
                } else {
                    str = DownloadSubFile.getFullPathName() + File.separator + fileInfo.getName();
                }
                File file = new File(str);
                filesize = file.length();
                fileInfo.setSize(filesize);
                m_fileManager.addJPGInFolder(fileInfo, DownloadSubFile);
            }
            for (BaseFileInfo fileInfo : repeatList) {
                long filesize = 0;
                String str = null;
                if (fileInfo.getFullPathName() != null && !fileInfo.getFullPathName().equals("")) {
                    str = fileInfo.getFullPathName();
                } else {
                    str = DownloadSubFile.getFullPathName() + File.separator + fileInfo.getName();
                }
                File file = new File(str);
                filesize = file.length();
                fileInfo.setSize(filesize);
                // The size is copied to the entry with the same name in the downloaded list, so
                // the folder total below includes it.
                for (BaseFileInfo fileInfoTemp : DownloadSubFile.m_SubFileList) {
                    if (fileInfo.getName().equals(fileInfoTemp.getName())) {
                        fileInfoTemp.setSize(fileInfo.getSize());
                        break;
                    }
                }
                m_fileManager.updateJpgInFolder(fileInfo);
            }
            int size = 0;
            for (BaseFileInfo item : DownloadSubFile.m_SubFileList) {
                size = (int) (size + item.getSize());
            }
            DownloadSubFile.setSize(size);
            File FolderFile = new File(DownloadSubFile.getFullPathName());
            DownloadSubFile.setDate(new Date(FolderFile.lastModified()));
            // The total page count comes from the downloaded sub files, while the cloud page count
            // comes from the database entry.
            DownloadSubFile.setTotalPage(DownloadSubFile.m_SubFileList.size());
            DownloadSubFile.setCloudFolderPageNum(FolderDB.m_SubFileList.size());
        } else {
            File DownloadFile = new File(DownloadSubFile.getFullPathName());
            DownloadSubFile.setDate(new Date(DownloadFile.lastModified()));
            DownloadSubFile.setSize(DownloadFile.length());
        }
        // Level 1 is the top level. Deeper files refresh their parent folder date from disk before
        // the database update.
        boolean isInFolder = DownloadSubFile.getFolderLevel() == 1 ? false : true;
        if (DownloadSubFile.getFolderLevel() != 1) {
            BaseFileInfo parentFolder = m_fileManager.getItemForFilePath(DownloadSubFile.getFolderPath());
            if ((parentFolder != null) && (parentFolder.getFileType() == 3)
                    && (DownloadSubFile.getFolderPath() != null))
            {
                File ExistFile = new File(DownloadSubFile.getFolderPath());
                if (ExistFile.exists()) {
                    parentFolder.setDate(new Date(ExistFile.lastModified()));
                }
            }
        }
        DownloadSubFile.updateCloudInfoToDB(db, isInFolder);
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload end", isInFolder);
    }

    /**
     * notify information the sync is success and information please refresh UI
     * 
     * @param SyncFileInfo
     */
    private void notifyUIAfterSync(BaseFileInfo SyncFileInfo) {
        // The same intent is broadcast twice. The first carries progress 100; the second, after
        // the 500 ms pause, carries the final state: action 0, status 3, progress 0.
        Intent i = new Intent();
        i.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
        SyncFileInfo.setProgress(100);
        m_Cxt.sendBroadcast(i);
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            MyLog.e("CloudAPIManager", "notifyUIAfterSync", e);
            e.printStackTrace();
        }
        SyncFileInfo.setSyncAction(0);
        SyncFileInfo.setSyncStatus(3);
        SyncFileInfo.setProgress(0);
        m_Cxt.sendBroadcast(i);
        // MainActivity.mTitleHhandler is a static field and must be set before any sync finishes.
        MainActivity.mTitleHhandler.sendEmptyMessage(1002);
        MyLog.addLog("CloudAPIManager", "notifyUIAfterDownload end", false);
    }

    /**
     * Maps the error to errorMsg, then posts message 1 for the three errors tested below and
     * message 0 for every other error. Errors with no case here leave errorMsg as the previous
     * call set it.
     */
    private void handleError(CloudException.CloudError errno) {
        MyLog.addLog("CloudAPIManager", "handleError begin", false);
        switch (errno) {

            case CLOUD_DATA_READ_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case EXCEEDED_MAX_SIZE:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_cloud_disk_lower);
                break;
            case MAX_VALUE:
                // only Dropbox has a size shown in the message
                long iMaxDownLoadSize = 0;
                // getCloudType() must be non-null, because equals is called on it. For Dropbox the
                // size is 180; for every other cloud it is 0.
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    iMaxDownLoadSize = 180;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMaxDownLoadSize);
                break;
            case MAX_UPLOAD_SIZE:
                // 2048 applies to every cloud except OneDrive, which uses 100.
                long iMax = 2048;
                if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
                    iMax = 100;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMax);
                break;

            case NETWORK_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case NETWORK_ERROR_3G4G_AVAIL:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_3g4g_available);
                break;
            case SERVER_BUSY:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case INTERNAL_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case CLOUD_AUTHENTICATION_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case IIIEGAL_FILE_NAME:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_failed);
                break;
            case FILE_NAME_CLOUD_EXIST:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_cloud_exist);
                break;
            case CLOUD_UNAVAILABLE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case GET_CLOUD_NORMAL_FOLDER_FILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_getcloudfile_error);
                break;
            case CLOUD_FILE_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_authority);
                break;
            case CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_space_or_no_authority);
                break;
            case MAX_DOWNLOAD_SIZE:
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_download_size_over),
                        2048);
                break;
            case LOGIN_FAILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_login_failed);
                break;
            case FILE_NAME_OR_PATH_TOO_LONG:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_too_long);
                break;
            case FILE_WRITE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.no_save_directory);
                break;
            case CLOUD_FILE_RENAME_ILLEGAL_LETTER:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_rename_file_illegal_letter);
                break;
            case CLOUD_FILE_OVER_10000:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_over_10000);
                break;
            default:
                break;
        }
        if (errno == CloudException.CloudError.NETWORK_ERROR_3G4G_AVAIL
                || errno == CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY
                || errno == CloudException.CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY)
        {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(0);
        }
        MyLog.addLog("CloudAPIManager", "handleError end", false);
    }

    /**
     * Same error-to-message mapping as handleError, but the result goes to previewHandler. A case
     * added to one switch must also be added to the other, or the two paths show different text
     * for the same error.
     */
    private void handlePreviewError(CloudException.CloudError errno) {
        MyLog.addLog("CloudAPIManager", "handleError begin", false);
        switch (errno) {

            case CLOUD_DATA_READ_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case EXCEEDED_MAX_SIZE:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_cloud_disk_lower);
                break;
            case MAX_VALUE:
                // only Dropbox has a size shown in the message
                long iMaxDownLoadSize = 0;
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    iMaxDownLoadSize = 180;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMaxDownLoadSize);
                break;
            case MAX_UPLOAD_SIZE:
                long iMax = 2048;
                if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
                    iMax = 100;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMax);
                break;

            case NETWORK_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case NETWORK_ERROR_3G4G_AVAIL:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_3g4g_available);
                break;
            case SERVER_BUSY:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case INTERNAL_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case CLOUD_AUTHENTICATION_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case IIIEGAL_FILE_NAME:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_failed);
                break;
            case FILE_NAME_CLOUD_EXIST:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_cloud_exist);
                break;
            case CLOUD_UNAVAILABLE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case GET_CLOUD_NORMAL_FOLDER_FILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_getcloudfile_error);
                break;
            case CLOUD_FILE_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_authority);
                break;
            case CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_space_or_no_authority);
                break;
            case MAX_DOWNLOAD_SIZE:
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_download_size_over),
                        2048);
                break;
            case LOGIN_FAILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_login_failed);
                break;
            case FILE_NAME_OR_PATH_TOO_LONG:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_too_long);
                break;
            case FILE_WRITE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.no_save_directory);
                break;
            case CLOUD_FILE_RENAME_ILLEGAL_LETTER:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_rename_file_illegal_letter);
                break;
            case CLOUD_FILE_OVER_10000:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_over_10000);
                break;
            default:
                break;
        }
        if (errno == CloudException.CloudError.NETWORK_ERROR_3G4G_AVAIL
                || errno == CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY
                || errno == CloudException.CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY)
        {
            previewHandler.sendEmptyMessage(1);
        } else {
            previewHandler.sendEmptyMessage(0);
        }
        MyLog.addLog("CloudAPIManager", "handleError end", false);
    }

}
