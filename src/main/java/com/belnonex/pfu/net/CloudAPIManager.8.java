package com.belnonex.pfu.net;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.DiskChecker;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.LinkedList;

/**
 * This service holds static state that every DownLoadRunnable reads and writes.
 */
public class CloudAPIManager extends Service
{

    // Downloads a single preview file from the current cloud service, stores it,
    // and reports success, cancellation or errors by broadcast.
    private class DownLoadRunnable
        implements Runnable
    {

        public void run()
        {
        	try
        	{
            MyLog.addLog("CloudAPIManager", "syncWithCloud download ", false);
            // These flags are static and shared, and they are reset at the start of every run. A
            // cancelFlag set before this point is discarded.
            bDownloadFinished = false;
            cancelFlag = false;
            bDownloadSuccess = false;
            m_bNotifyNetWork = true;
            if(!DiskChecker.isStroageAvi(baseFileInfo.getSize()))
            {
                setSingleStatusSyncFailed(baseFileInfo, false);
                intent = new Intent();
                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.store.notavialiable");
                m_Cxt.sendBroadcast(intent);
                MyLog.addLog("CloudAPIManager", "CloudException end wiht false &&DiskChecker.isStroageAvi()==false", false);
                return;
            }
            // The check uses the ".tmp" name because that is the longer path written during
            // download.
            if(!m_fileManager.checkFilePath((new StringBuilder()).append(baseFileInfo.getName()).append(".tmp").toString()))
            {
                bDownloadFinished = true;
                setSingleStatusSyncFailed(baseFileInfo, false);
                handlePreviewError(com.belnonex.pfu.cloudapi.CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                intent = new Intent();
                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err");
                m_Cxt.sendBroadcast(intent);
                return;
            }
            // Status 2 is set before the UI update broadcast so the UI sees the item as in
            // progress.
            baseFileInfo.setSyncStatus(2);
            intent = new Intent();
            intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui");
            m_Cxt.sendBroadcast(intent);
            	try
            	{
	                PreferenceManager preferenceManager = PreferenceManager.getInstance(ServiceBindActivity.curContext);
	                PreferenceInfo info = preferenceManager.getInfo();
	                String DataPath = new String(info.getDataPath());
	                getProperFilePath(baseFileInfo, DataPath);
	                baseFileInfo.setStrFullPathName((new StringBuilder()).append(baseFileInfo.getFolderPath()).append(File.separator).append(baseFileInfo.getName()).toString());
	                BaseFileInfo file_temp;
	                // The download call is made only when isWIFIOnlyNetwork returns true.
	                // Otherwise a network type other than 2 throws NETWORK_ERROR, and type 2
	                // reports NETWORK_ERROR_3G4G_AVAIL and continues to the status check without
	                // downloading.
	                if(!isWIFIOnlyNetwork(m_Cxt))
	                {
	                    if(getNetworkType(m_Cxt) != 2)
	                        throw new CloudException(com.belnonex.pfu.cloudapi.CloudException.CloudError.NETWORK_ERROR);
	                    handlePreviewError(com.belnonex.pfu.cloudapi.CloudException.CloudError.NETWORK_ERROR_3G4G_AVAIL);
	                } else
	                {
	                    m_currentCloudAPI.downloadPreviewFile(baseFileInfo);
	                }
	                // The parent is looked up by folder path. Only a type-3 parent gets its folder
	                // info refreshed.
	                file_temp = m_fileManager.getItemForFilePath(baseFileInfo.getFolderPath());
	                if(file_temp != null && file_temp.getFileType() == 3)
	                    m_currentCloudAPI.setFolderInfo(file_temp);
	                // A sync status of 6 or a set cancelFlag sends the run down the cancel branch
	                // below, even when the download call itself returned normally.
	                if(baseFileInfo.getSyncStatus() != 6 && !cancelFlag)
	                {
	                    m_bNotifyNetWork = true;
	                    baseFileInfo.setIsUploaded(true);
	                    if(file_temp != null)
	                        file_temp.setIsUploaded(true);
	                    // Sync action 2 means the file gets a new database row; any other action
	                    // updates the existing row.
	                    if(baseFileInfo.getSyncAction() == 2)
	                        addToDBAfterDownload(baseFileInfo);
	                    else
	                        updateDBAfterDownload(baseFileInfo);
	                    notifyUIAfterSync(baseFileInfo);
	                    if(file_temp != null)
	                    {
	                        if(file_temp.m_SubFileList != null)
	                        {
	                            // When this file is the parent's first sub-file, the parent takes
	                            // its name and its thumbnail is rebuilt with true. Other sub-files
	                            // rebuild it with false.
	                            if(file_temp.m_SubFileList.get(0) == baseFileInfo)
	                            {
	                                file_temp.setStrNameWithoutExt(file_temp.getName());
	                                file_temp.recreateThumb(m_Cxt, true);
	                            } else
	                            {
	                                file_temp.recreateThumb(m_Cxt, false);
	                            }
	                            file_temp.setSyncAction(0);
	                            file_temp.setSyncStatus(3);
	                        }
	                    } else
	                    {
	                        baseFileInfo.recreateThumb(m_Cxt, true);
	                    }
	                    // notifyAll needs the monitor of FileManager.m_list; without the
	                    // synchronized block it throws IllegalMonitorStateException.
	                    synchronized(FileManager.m_list)
	                    {
	                        FileManager.m_list.notifyAll();
	                    }
	                    checkKeyGuardMode();
	                    intent = new Intent();
	                    intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.succ");
	                    m_Cxt.sendBroadcast(intent);
	                    // The finished flag is set only after the success broadcast.
	                    bDownloadFinished = true;
	                } else
	                {
	                    // cancelFlag is cleared here so that the next run does not start as
	                    // cancelled.
	                    cancelFlag = false;
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    if(baseFileInfo.getSyncAction() == 2 && (new File(baseFileInfo.getFullPathName())).exists())
	                    {
	                        MyLog.addLog("CloudAPIManager", (new StringBuilder()).append("\u30af\u30e9\u30a6\u30c9\u306E\u307F\u30D5\u30A1\u30A4\u30EB\u3067\u540C\u671F\u4E2D\u6B62\u306E\u5834\u5408\u3001\u3082\u3057\u30D5\u30A1\u30A4\u30EB\u3092\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u6210\u529F\u3059\u308C\u3070\u3001\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u3057\u305F\u30D5\u30A1\u30A4\u30EB\u3092\u524A\u9664\u3059\u308B! FullPathName\uFF1A").append(baseFileInfo.getFullPathName()).toString(), false);
	                        // m_bNeedDelInList is turned off only for the duration of the delete
	                        // and set back to true afterwards.
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, baseFileInfo);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                    // A parent with sync action 2 is removed as a whole when this file is its
	                    // first sub-file.
	                    if(file_temp != null && file_temp.getSyncAction() == 2 && file_temp.m_SubFileList != null && file_temp.m_SubFileList.size() > 0 && file_temp.m_SubFileList.get(0) == baseFileInfo)
	                    {
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, file_temp);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                    checkKeyGuardMode();
	                    baseFileInfo.setProgress(0);
	                    m_Cxt.sendBroadcast(intent);
	                    intent = new Intent();
	                    intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel");
	                    m_Cxt.sendBroadcast(intent);
	                    bDownloadFinished = true;
	                }
            	}
	            catch(CloudException exp)
	            {
	            	MyLog.e("CloudAPIManager", "syncWithCloud CloudException ", exp);
	                bDownloadFinished = true;
	                // This runs before the cancel check, so on every error the parent is deleted
	                // if its action is 2 and this file is its first sub-file.
	                BaseFileInfo file_temp2 = m_fileManager.getItemForFilePath(baseFileInfo.getFolderPath());
	                if(file_temp2!=null && file_temp2.getSyncAction() == 2 && file_temp2.m_SubFileList!=null && file_temp2.m_SubFileList.size()>0 && file_temp2.m_SubFileList.get(0)==baseFileInfo)
	                {
	                	MainActivity.m_bNeedDelInList = false;
	                    m_fileManager.deleteFile(m_Cxt,file_temp2);
	                    MainActivity.m_bNeedDelInList = true;
	                }
	                // A cancel is detected either by the shared flag or by a USER_STOP error. It
	                // returns early, so the err broadcast below is not sent.
	                if (cancelFlag || exp.getErrorCode()==CloudError.USER_STOP)
	                {
	                	if (baseFileInfo.getFullPathName() != null && baseFileInfo.getSyncAction() == 2 && (new File(baseFileInfo.getFullPathName())).exists())
	                    {
	                        MyLog.addLog("CloudAPIManager", (new StringBuilder()).append("\u30af\u30e9\u30a6\u30c9\u306E\u307F\u30D5\u30A1\u30A4\u30EB\u3067\u540C\u671F\u4E2D\u6B62\u306E\u5834\u5408\u3001\u3082\u3057\u30D5\u30A1\u30A4\u30EB\u3092\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u6210\u529F\u3059\u308C\u3070\u3001\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u3057\u305F\u30D5\u30A1\u30A4\u30EB\u3092\u524A\u9664\u3059\u308B! FullPathName\uFF1A").append(baseFileInfo.getFullPathName()).toString(), false);
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, baseFileInfo);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                    cancelFlag = false;
	                    checkKeyGuardMode();
	                    Intent intent2 = new Intent();
	                    intent2.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel");
	                    m_Cxt.sendBroadcast(intent2);
	                    return;
	                }
	                checkKeyGuardMode();
	                switch(exp.getErrorCode())
	                {
	                case CLOUD_AUTHENTICATION_ERROR:
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                	handlePreviewError(exp.getErrorCode());
	                    break;

	                case INTERNAL_ERROR:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.error_during_download), new Object[0]);
	                    previewHandler.sendEmptyMessage(0);
	                    break;

	                case NETWORK_ERROR:
                    	// In Wi-Fi-only mode a network error is reported as SERVER_BUSY. The error
                    	// is shown only while m_bNotifyNetWork is true, and the flag is then
                    	// cleared; otherwise the current intent is broadcast again.
                    	if(isWIFIOnlyNetwork(m_Cxt)){
                    		 exp = new CloudException(CloudError.SERVER_BUSY);
	                    	 setSingleStatusSyncFailed(baseFileInfo, false);
		                     if(m_bNotifyNetWork){
		                    	 handlePreviewError(exp.getErrorCode());
		                         m_bNotifyNetWork = false;
		                     }else{
		                    	 m_Cxt.sendBroadcast(intent);
		                     }
                    	}else{
                    		 setSingleStatusSyncFailed(baseFileInfo, false);
 	                         if(getNetworkType(m_Cxt)==2)
 	                        	 handlePreviewError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
 	                         else
 	                        	handlePreviewError(exp.getErrorCode());
                    	}
	                    break;

	                case SERVER_BUSY:
	                	if(isWIFIOnlyNetwork(m_Cxt)){
		                     setSingleStatusSyncFailed(baseFileInfo, false);
		                     if(m_bNotifyNetWork){
		                                 handlePreviewError(exp.getErrorCode());
		                                 m_bNotifyNetWork = false;
		                     }else{
		                           m_Cxt.sendBroadcast(intent);
		                     }
	                	}else{
	                		 // Outside Wi-Fi-only mode a busy server is reported as NETWORK_ERROR,
	                		 // or as NETWORK_ERROR_3G4G_AVAIL when the network type is 2.
	                		 exp = new CloudException(CloudError.NETWORK_ERROR);
	                		 setSingleStatusSyncFailed(baseFileInfo, false);
	                         if(getNetworkType(m_Cxt)==2)
	                        	 handlePreviewError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
	                         else
	                        	 handlePreviewError(exp.getErrorCode());
	                	}
	                    break;

	                case CLOUD_DATA_NOT_EXIST:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    // The item is taken out of the shared sync list because its cloud data no
	                    // longer exists.
	                    m_synclist.remove(baseFileInfo);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), new Object[] {
	                        baseFileInfo.getName()
	                    });
	                    handlePreviewError(exp.getErrorCode());
	                    break;

	                case CLOUD_DATA_READ_ERROR:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.error_during_download), new Object[0]);
	                    previewHandler.sendEmptyMessage(0);
	                    break;

	                case FILE_WRITE_ERROR:
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                	handlePreviewError(exp.getErrorCode());
	                	// falls through

	                default:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    handlePreviewError(exp.getErrorCode());
	                    break;
	                }
	                intent = new Intent();
	                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err");
	                m_Cxt.sendBroadcast(intent);
	                if(baseFileInfo.getFileType() == 3)
	                {
	                	// exp may have been replaced in the switch above. A SERVER_BUSY outside
	                	// Wi-Fi-only mode counts as NETWORK_ERROR here, and a NETWORK_ERROR in
	                	// Wi-Fi-only mode does not.
	                	if(exp.getErrorCode()!= CloudError.NETWORK_ERROR)
	                	{
		                	// Files already fetched for a type-3 item are deleted when its sync
		                	// action is 2 and kept, by adding them to the database and the
		                	// sub-file list, when it is 7. The success list is emptied either way.
		                	if(baseFileInfo.m_syncSuccList!=null && !baseFileInfo.m_syncSuccList.isEmpty())
		                	{
		                		if(baseFileInfo.getSyncAction()==2)
		                		{
			                		for(BaseFileInfo file_temp : baseFileInfo.m_syncSuccList)
			                		{
			                			 new File(file_temp.getFullPathName()).delete();
			                		}
		                		}
		                		else if(baseFileInfo.getSyncAction()==7)
		                		{
			                		for(BaseFileInfo tmpFileInfo : baseFileInfo.m_syncSuccList){
			                			tmpFileInfo.addToDB(db, false,tmpFileInfo.getCloudFolderPath());
			                			if(!baseFileInfo.m_SubFileList.contains(tmpFileInfo))
			                				baseFileInfo.m_SubFileList.add(tmpFileInfo);
			                		}
		                		}
		                		baseFileInfo.m_syncSuccList.clear();
		                	}
	                	}
	                	else if(exp.getErrorCode() == CloudError.NETWORK_ERROR)
	                	{
	                		// After a network error the success list is kept, so progress is reset
	                		// only when nothing was fetched yet.
	                		if(baseFileInfo.m_syncSuccList==null || baseFileInfo.m_syncSuccList.isEmpty())
		                	{
	                			 baseFileInfo.setProgress(0);
		                	}
	                	}
	                }
	            }
        	}
        	catch(Throwable e)
        	{
        		e.printStackTrace();
        		MyLog.e("CloudAPIManager", "An error occurred during the execution of the thread \uFF1A ", e);
        	}
        }

		/**
		 * intent starts as an empty Intent, so the re-broadcasts in the error paths never use
		 * null.
		 */
		public DownLoadRunnable(BaseFileInfo baseFileInfo)
        {
            super();
            this.baseFileInfo = baseFileInfo;
            intent = new Intent();
        }

		private BaseFileInfo baseFileInfo;
        private Intent intent;
    }

	/**
	 * This is a static list shared across instances; a file is removed when its cloud data is
	 * gone.
	 */
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();
	private static SQLiteDatabase db = null;
    private static FileManager m_fileManager = null;
	private static Context m_Cxt = null;
    /**
     * This flag is set from outside to stop a download. The runnable clears it at the start of a
     * run and after handling a cancel.
     */
    public static boolean cancelFlag = false;
    private static CloudAPI m_currentCloudAPI = null;
    private boolean m_bNotifyNetWork = true;
    private String errorMsg = null;

	/**
	 * This stays true while no download is running. A run sets it to false at its start.
	 */
	public static boolean bDownloadFinished = true;
	public static boolean bDownloadSuccess = false;
 }
