package com.belnonex.pfu.net;
import android.app.Service;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Most state is static, so every instance shares the queues, the database handle and the chosen
 * cloud API.
 */
public class CloudAPIManager extends Service {

    private static CloudAPI m_renameAPI = null;
    private static CloudAPI m_deleteAPI = null;

    private static CloudAPI m_currentCloudAPI = null;

    public static ArrayList<String> m_CloudOnlyFileName = new ArrayList<String>();
    public static volatile boolean m_bSyncLoop = false;
    
    private int i = 0;

    public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();
    private static LinkedList<BaseFileInfo> m_DelRenameList = new LinkedList<BaseFileInfo>();
    private ArrayList<BaseFileInfo> waitRenameList = new ArrayList<BaseFileInfo>();

    private static Context m_Cxt = null;
    private static SQLiteDatabase db = null;
    private static FileManager m_fileManager = null;
    private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
    private boolean m_bNotifyNetWork = true;
    
    private static ConnectionManager m_cM = null;

    private String errorMsg = null;

    /**
     * True for a connected 3G/4G or Wi-Fi network. Other mobile types, disconnection, and Wi-Fi to
     * a host in DRC mode give false.
     */
    public static boolean isNetworkAvailable(Context cxt) {

    	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Begin", false);

        // 1. Connect Status Check (ON/OFF)
        OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);
        if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
        	return false;
        }

        MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Network Connected!!", false);

        // 2. Network Type Check (Mobile/WiFi)
        if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Mobile", false);
			// 3G/4G counts as available here whatever the phone-network sync preference says;
			// isWIFIOnlyNetwork applies that preference.
			if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
					|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {
				MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> 3G/4G", false);
				MyLog.addLog("CloudAPIManager", "isNetworkAvailable end with SyncWithPhoneNetWork", false);
				return true;
			}
        }
        else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI", false);
        	// On Wi-Fi, the only refusal is a connected host whose product name contains "ix100"
        	// and which reports Wi-Fi mode 1.
        	if (ConnectionManager.m_bConnected && m_cM != null) {
        		MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> Connected", false);
				HostInfo curInfo = m_cM.getHostInfoToConnect();
				if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
					MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> IX100 Connected", false);
					// Wi-Fi mode 1: DRC mode
					if (curInfo.getDeviceWifiMode() == 1) {
						MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> IX100 -> DRC Mode", false);
						return false;
					}
				}
        	} 
        	
        	return true;
        }

        // Reached for mobile types other than 3G/4G and for network types that are neither mobile
        // nor Wi-Fi.
        MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
        return false;
    }

    public static boolean isWIFIOnlyNetwork(Context cxt) {
    	// 1. Connect Status Check (ON/OFF)
    	 OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);

         if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
         	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
         	return false;
         } else {
        	    // 2. Network Type Check (Mobile/WiFi)
        	     if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
        	        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Mobile", false);
        				if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
        						|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {

        					// Unlike isNetworkAvailable, a 3G/4G connection counts only when the
        					// phone-network sync preference is 1.
        					if (CloudPreferenceInfo.getInstance().getSyncWithPhoneNetWork() == 1) {
        						return true;
        					} 
        				}
        	        }
        	        else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){ //WiFi connected

        	        	if (ConnectionManager.m_bConnected && m_cM != null) {
        					HostInfo curInfo = m_cM.getHostInfoToConnect();
        					if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
        						// Wi-Fi mode 1: DRC mode
        						if (curInfo.getDeviceWifiMode() == 1) {
        							return false;
        						}
        					}
        				}
        	        	return true;
        	        } 
        }
         MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
		return false;
    }

    // return 0 : NetWork is invalid
    // return 1 : NetWork is WiFi
    // return 2 : NetWork is 3G/4G 
    public static int getNetworkType(Context cxt){
    	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Begin", false);
    	// 1. Connect Status Check (ON/OFF)
    	 OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);

         if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
          	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> Not Network Available !!", false);
          	return 0;
         }
         MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Network Connected!!", false);
         // 2. Network Type Check (Mobile/WiFi)
         if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
         	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Mobile", false);
 			if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
 					|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {
 					MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> 3G/4G", false);
 					MyLog.addLog("CloudAPIManager", "networkTypeCheck end with SyncWithPhoneNetWork", false);
 					return 2;
 			}
         }
		 else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){
	        	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI", false);
	        	if (ConnectionManager.m_bConnected && m_cM != null) {
	        		MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> Connected", false);
					HostInfo curInfo = m_cM.getHostInfoToConnect();
					if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
						MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> IX100 Connected", false);
						// Wi-Fi mode 1: DRC mode
						if (curInfo.getDeviceWifiMode() == 1) {
							MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> IX100 -> DRC Mode", false);
							// DRC mode reports 0, as if there were no network, rather than 1.
							return 0;
						}
					}
	        	}
	        	return 1;
         }
         MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> Not Network Available !!", false);
		 return 0;
    }

    /**
     * Picks a path in stiDir not already taken on disk or in m_CloudOnlyFileName. Returns null if
     * stiDir is null or a file check throws.
     */
    private static String getProperFilePath(BaseFileInfo finfo, String stiDir) {
    	
    	MyLog.addLog("CloudAPIManager", "getProperFilePath begin", false);
        String strResult = null, strTmp = null;
        String strName = null;
        String strExt = null;

        if (stiDir == null) {
        	MyLog.addLog("CloudAPIManager", "getProperFilePath end wiht stiDir==null", false);
            return null;
        }

        strTmp = stiDir + File.separator + finfo.getName();

        try {
            int i = 0;
            boolean bNameExist = false;

            File file = new File(strTmp);
            if (!file.exists()) {
            	// m_CloudOnlyFileName entries are compared as whole paths, so they must be built
            	// the same way as stiDir plus separator plus name.
            	for (i = 0; i < m_CloudOnlyFileName.size(); i++) {
	                if (strTmp.equals(m_CloudOnlyFileName.get(i))) {
	                    bNameExist = true;
	                    break;
	                }
	            }
            }
            else {
            	bNameExist = true;
            }
            
            if (bNameExist == false) {
            	
            	strResult = strTmp;
            	MyLog.addLog("CloudAPIManager", "getProperFilePath end wiht bNameExist==false", false);
            	
                return strResult;
            }
                
        } catch (Throwable e) {
            Log.e("Service", "Failed to check result file whether exists.");
            
            MyLog.e("CloudAPIManager", "Failed to check result file whether exists.", e);
            
            e.printStackTrace();
            
            MyLog.addLog("CloudAPIManager", "getProperFilePath end", false);
            return null;
        }
        
        // Splits at the last dot, so "a.tar.gz" becomes "a.tar_001.gz". For ".hidden" the stem is
        // empty and the result is "_001.hidden".
        int indexName = finfo.getName().lastIndexOf(".");
        if (indexName == -1) {
            strName = new String(finfo.getName());

        } else {
            strName = new String(finfo.getName().substring(0, indexName));
            strExt = new String(finfo.getName().substring(indexName));
        }

        // Append "_001", "_002", ... until a free name is found
        for (int i = 1;; i++) {
            boolean bNameExist = false;
            if (indexName == -1) {
                // The loop has no upper bound, and past 999 the suffix simply widens. For example,
                // "scan.pdf" gives "scan_001.pdf", then "scan_002.pdf", and later "scan_1000.pdf".
                strTmp = stiDir + File.separator + strName + String.format("_%03d", i);
            } else {
                strTmp = stiDir + File.separator + strName + String.format("_%03d", i) + strExt;
            }
            try {
            	int j = 0;
                File file = new File(strTmp);
                if (!file.exists()) {
                	for (j = 0; j < m_CloudOnlyFileName.size(); j++) {
    	                if (strTmp.equals(m_CloudOnlyFileName.get(j))) {
    	                    bNameExist = true;
    	                    break;
    	                }
    	            }
                }
                else {
                	bNameExist = true;
                }
                
            } catch (Throwable e) {
                Log.e("Service", "Failed to check result file whether exists.");
                MyLog.e("CloudAPIManager", "getProperFilePath Failed to check result file whether exists.", e);
                e.printStackTrace();
                MyLog.addLog("CloudAPIManager", "getProperFilePath end with null", false);
                return null;
            }
            if (bNameExist == false) {
                strResult = strTmp;
                break;
            }
        }
        
        MyLog.addLog("CloudAPIManager", "getProperFilePath end with strResult", false);

        return strResult;
    }
    
    /**
     * Returns false for a missing or zero-length file. Otherwise it fills name, stem, absolute
     * path and size from disk.
     */
    public boolean getFileInfo(BaseFileInfo fileinfo) {
    	
    	MyLog.addLog("CloudAPIManager", "getFileInfo begin", false);
    	
        File file = new File(fileinfo.getFullPathName());
        if ((file.exists() == false) || (file.length() <= 0)) {
            MyLog.addLog("CloudAPIManager", "getFileInfo  file does not exist", false);
            return false;
        }
        fileinfo.setStrName(file.getName());
        generateNameWithoutExt(fileinfo);
        fileinfo.setStrFullPathName(file.getAbsolutePath());
        // File type 3: folder
        if(fileinfo.getFileType() != 3) {
        	// Folders (type 3) keep their existing date; only other types take the file's
        	// last-modified time.
        	fileinfo.setDate(new Date(file.lastModified()));
        }

        fileinfo.setSize(file.length());
        
        MyLog.addLog("CloudAPIManager", "getFileInfo end", false);

        return true;
    }

    private void generateNameWithoutExt(BaseFileInfo fileinfo) {
    	
    	MyLog.addLog("CloudAPIManager", "generateNameWithoutExt begin", false);
    	
        if (fileinfo.getName() == null || fileinfo.getName().equals("")) {
            MyLog.addLog("CloudAPIManager", "generateNameWithoutExt end wiht fileinfo==null", false);
            
            return;
        }
        int index = fileinfo.getName().lastIndexOf(".");
        // File type 3: folder
        if (fileinfo.getFileType() == 3) {
        	// A folder's name is its stem even when it contains a dot.
        	fileinfo.setStrNameWithoutExt(fileinfo.getName());
        } else if (index == -1) {
            fileinfo.setStrNameWithoutExt(fileinfo.getName());
        } else {
            fileinfo.setStrNameWithoutExt(fileinfo.getName().substring(0, index));
        }
        
        MyLog.addLog("CloudAPIManager", "generateNameWithoutExt end", false);
    }

    // Returns 1 on success, 2 on failure, 3 when the rename is queued until the network is back
    public int renameCloudFile(BaseFileInfo fileinfo, boolean bFile) {
    	
    	// Removes the entry from mCloudFileList before calling the server. Top-level items and
    	// non-missing failures add it back; nested items and missing data leave it out.
    	MyLog.addLog("CloudAPIManager", "renameCloudFile begin", false);
    	
    	if (isNetworkAvailable(m_Cxt)) {

            try {

                FileManager.mCloudFileList.remove(fileinfo);
                if (m_cloudPreferenceInfo.getCloudType().equals("Sugarsync")) {
                	
                	
                    // A new API instance is created for each call with this cloud type, instead of
                    // using m_currentCloudAPI.
                    m_renameAPI = new SugarSyncApi(m_Cxt);
                    m_renameAPI.renameCloudFile(fileinfo);
                    m_renameAPI = null;
                } else {
                	
                	m_currentCloudAPI.renameCloudFile(fileinfo);
                }

                // Only items at folder level 1 or below go back into mCloudFileList. Nested items
                // update folder_info, top-level ones update file_info.
                if (fileinfo.getFolderLevel() > 1) {
                    m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
                    if( fileinfo.getCloudLastModifyDate() != null ){
                    	fileinfo.updateCloudModifyTimeToDB(db, fileinfo.getCloudLastModifyDate().getTime(), "folder_info");
                    }
                    fileinfo.updateOriNameToDB(db, null, "folder_info");
                } else {
                	m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
                	 FileManager.mCloudFileList.add(fileinfo);
                     if( fileinfo.getCloudLastModifyDate() != null ){
                    	 fileinfo.updateCloudModifyTimeToDB(db, fileinfo.getCloudLastModifyDate().getTime(), "file_info");
                     }
                     fileinfo.updateOriNameToDB(db, null, "file_info");
                }
                MyLog.addLog("CloudAPIManager", "renameCloudFile successed", false);
                return 1;
            } catch (CloudException e) {
                MyLog.e("CloudAPIManager", "renameCloudFile CloudException ", e);
                // The server no longer has the item, so the local name reverts to the original
                // name and the item stays out of mCloudFileList.
                if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // resource does not exist on server
                	errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileinfo.getStrOriName());
                	handleError(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
                    if( fileinfo.getSyncAction() == 2 ){
                	    fileinfo.setStrName(fileinfo.getStrOriName());
                	    fileinfo.setStrOriName("");
                	}
                    else if( fileinfo.isUploaded() ){
		                    // An uploaded item that was not a pending rename (sync action 2) has
		                    // its sync action and status reset to 0.
		                    fileinfo.setSyncAction(0);
		                    fileinfo.setSyncStatus(0);
					        fileinfo.setStrName(fileinfo.getStrOriName());
					        fileinfo.setStrOriName("");                		
                	} else {
                	    fileinfo.setStrName(fileinfo.getStrOriName());
                	    fileinfo.setStrOriName("");
                	}
                	// cloud data already deleted, remove from mCloudFileList
                	FileManager.mCloudFileList.remove(fileinfo);
                    MyLog.addLog("CloudAPIManager", "renameCloudFile failed DataNotExist", false);
                } else {
                	// Any other cloud error puts the entry back into the list and reverts the
                	// local name.
                	FileManager.mCloudFileList.add(fileinfo);
                	fileinfo.setStrName(fileinfo.getStrOriName());
                	fileinfo.setStrOriName("");
                	handleError(e.getErrorCode());
                	MyLog.addLog("CloudAPIManager", "renameCloudFile CloudException " + e, false);
                }
                return 2;
            }
        } else {

            // Offline: the rename is recorded locally and queued, and the method returns 3.
            String orgName = m_fileManager.getOriNameFromDB(bFile,fileinfo);
            if (bFile) {
            	if ((orgName != null) && (!orgName.equals(""))) {
            		// If the stored original name equals the current name, the rename cancels out
            		// and the original name is cleared.
            		if (orgName.equals(fileinfo.getName()) ) {
            			fileinfo.setStrOriName("");
            			 fileinfo.updateOriNameToDB(db, "", "folder_info");
            		}
            	}
            	else {
            		if ((fileinfo.getStrOriName() != null) && (!fileinfo.getStrOriName().equals(""))) {
            			fileinfo.updateOriNameToDB(db, fileinfo.getStrOriName(), "folder_info");
            		}
            	}
            	// For bFile true, the item is queued under its parent's m_renameList. The parent
            	// enters waitRenameList at most once.
            	BaseFileInfo parent = m_fileManager.getItemForFilePath(fileinfo.getCloudFolderPath());
                if ( parent.m_renameList == null) {
                	parent.m_renameList = new ArrayList<BaseFileInfo>();
                }
                parent.m_renameList.add(fileinfo);
                
                if ( waitRenameList.contains(parent) == false ) {
                    waitRenameList.add(parent);
                }
            }
            else {
            	if ((orgName != null) && (!orgName.equals(""))) {
            		if (orgName.equals(fileinfo.getName()) ) {
            			 fileinfo.setStrOriName("");
            			 fileinfo.updateOriNameToDB(db, "", "file_info");
            		}
            		else {
            			// Keeps the first original name from the database across repeated offline
            			// renames, so the eventual server rename starts from the name the server
            			// still has.
            			fileinfo.setStrOriName(orgName);
            		}
            	}
            	else {
            		if ((fileinfo.getStrOriName() != null) && (!fileinfo.getStrOriName().equals(""))) {
            			fileinfo.updateOriNameToDB(db, fileinfo.getStrOriName(), "file_info");
            		}
            	}
            	m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
            	// File type 3: folder
            	if( fileinfo.getFileType() == 3 ){
            		 // For a folder, its files in the database are updated using the folder path
            		 // plus the original name.
            		 fileinfo.updateDBFolderFiles(fileinfo.getFolderPath() + fileinfo.getStrOriName(), db);
                }
                waitRenameList.add(fileinfo);
            }
            MyLog.addLog("CloudAPIManager", "renameCloudFile wait", false);
        }
        return 3;
    }

    /**
     * Returns true when the server reports the data missing, and never returns false. Other cloud
     * errors are rethrown. The database row is removed only after a successful server delete.
     */
    public boolean deleteJPGInCloudFile(BaseFileInfo fileinfo) throws CloudException {
        boolean bResult = true;

        try {
            m_currentCloudAPI.delete(fileinfo);
            m_fileManager.delCloudDB(fileinfo);

        } catch (CloudException e) {

            if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // cloud data not exist
                bResult = true;

                Log.i("CloudAPIManager", "deleteJPGInCloudFile Exception : " + e);
            } else {

                throw e;
            }

        }
        return bResult;
    }

    /**
     * Returns true when the item was deleted or was already missing on the server. Returns false
     * on other cloud errors or when no network is available; in those cases the previous sync
     * status is restored.
     */
    public boolean deleteCloudFile(BaseFileInfo fileinfo) {
       
        
        if (isNetworkAvailable(m_Cxt)) {

            try {
            	
            	MyLog.addLog("CloudAPIManager", "deleteCloudFile begin", false);

                if (m_cloudPreferenceInfo.getCloudType().equals("Sugarsync")) {
                    m_deleteAPI = new SugarSyncApi(m_Cxt);
                    m_deleteAPI.delete(fileinfo);
                    m_deleteAPI = null;
                } else {
                	
                	m_currentCloudAPI.delete(fileinfo);
                }

                // log for delete cloud file
                String delPath = null;
                // The log entry is the cloud type, a tab, then a path. For other cloud types the
                // folder comes from the item or from the last mTraceList entry, as in
                // "<type>\tInvoices/scan.pdf".
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    delPath = m_cloudPreferenceInfo.getCloudType() + "\t" + fileinfo.getRemotePath();
                } else {
                	delPath = fileinfo.getStrFolderName();
                	if(( delPath == null || delPath.equals(""))&& (FileManager.mTraceList != null && FileManager.mTraceList.size()> 0) ){
                		delPath = FileManager.mTraceList.get(FileManager.mTraceList.size()-1).getName();
                	}
                    delPath = m_cloudPreferenceInfo.getCloudType() + "\t" + delPath + "/" + fileinfo.getName();
                }
                MyLog.addDelCloudFileLog("deleteCloudFile",delPath, true);

                FileManager.mCloudFileList.remove(fileinfo);
                MyLog.addLog("CloudAPIManager", "deleteCloudFile end with true", false);

                m_fileManager.delCloudDB(fileinfo);
                return true;
            }

            catch (CloudException e) {
            	// Restores the status saved before the delete started, then clears the saved
            	// value.
            	fileinfo.setSyncStatus(fileinfo.getPreSyncStatus());
            	fileinfo.setPreSyncStatus(0);
                MyLog.e("CloudAPIManager", "deleteCloudFile CloudException", e);

                if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // resource does not exist
                    // When the item is already missing on the server, it is removed from the
                    // search and temp lists only. mCloudFileList and the database are left as they
                    // are.
                    if( FileManager.mSearchFileList != null){
                	    FileManager.mSearchFileList.remove(fileinfo);
                    }
                    FileManager.mTempFileList.remove(fileinfo);
                    return true;

                } else {
                    handleError(e.getErrorCode());
                    MyLog.addLog("CloudAPIManager", "deleteCloudFile end with false", false);
                }
                return false;
            }

        } else {
        	fileinfo.setSyncStatus(fileinfo.getPreSyncStatus());
        	fileinfo.setPreSyncStatus(0);
            handleError(CloudException.CloudError.NETWORK_ERROR);
            return false;
        }

    }

    /**
     * Marks every item with status 2 (syncing) as stopped and clears both queues. m_bSyncLoop is
     * set back to true afterwards, but m_bNotifyNetWork stays false.
     */
    public void stopSyncLoop() {
    	
    	MyLog.addLog("CloudAPIManager", "stopSyncLoop begin", false);
    	
        m_bSyncLoop = false;
        m_bNotifyNetWork = false;

        // Sync status 2: syncing, 6: sync stopped
        for (BaseFileInfo fileinfo : m_synclist) {	
            if (fileinfo.getSyncStatus() == 2) {
            	// The status and progress are changed under the item's lock so the pair changes
            	// together for code that synchronizes on the same item.
            	synchronized (fileinfo) {
            		fileinfo.setProgress(0);
                    fileinfo.setSyncStatus(6);						
				}
            	// stopSync is called once for each syncing item, not once in total.
            	m_currentCloudAPI.stopSync();
            }
        }

        m_synclist.clear();
        m_DelRenameList.clear();
        // Re-enabled only after both lists are empty, so the loop resumes with nothing queued.
        m_bSyncLoop = true;
        
        MyLog.addLog("CloudAPIManager", "stopSyncLoop end", false);
    }

    /**
     * True while either the sync queue or the delete/rename queue holds anything.
     */
    public boolean isSyncDelRename() {
    	
    	MyLog.addLog("CloudAPIManager", "isSyncDelRename begin", false);
    	
        if (m_DelRenameList.size() == 0 && m_synclist.size() == 0) {
        	MyLog.addLog("CloudAPIManager", "isSyncDelRename end with false", false);
            return false;
        } else {
        	
        	MyLog.addLog("CloudAPIManager", "isSyncDelRename end with true", false);
        	
            return true;
        }
    }

}
