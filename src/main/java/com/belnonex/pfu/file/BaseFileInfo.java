/*
 * Keeps one file or folder entry in step between disk and SQLite, with top-level entries (folder
 * level 1) in file_info and deeper ones in folder_info. An instance is filled from a path by
 * initFromFile or from a cursor by retrieveFromDB and retrieveFolderFromDB, then stored by addToDB
 * and kept current by rename, clear and the update methods. Rows are found by full path plus local
 * type in file_info and by name plus folder path in folder_info, so those fields must hold the
 * stored key values before any update runs. The retrieve methods queue entries lacking a thumbnail
 * on the shared FileManager.m_list and wake threads waiting on it.
 */
package com.belnonex.pfu.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images.Media;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * The hooks setFileType, onParseFile, onClear, onAddToDB, onRename and onCreateThumbnailAndPreview
 * have default bodies here that a subclass can override; initFromFile, clear, addToDB and rename
 * call several of them at fixed points, so an override changes those flows. Every database write
 * below is made inside synchronized(db), and other writers must lock the same object for that to
 * serialize anything.
 */
public abstract class BaseFileInfo implements Serializable {
	
	private static final String Tag = "BaseFileInfo";
	/**
	 * Buffer length for the stream copy that rename falls back to whenever File.renameTo returns
	 * false, used alike for the main file, the thumbnail and the preview.
	 */
	public static final int COPY_BLOCK_SIZE = 4096;

	// database operations for file information
	public static final String TABLE_NAME = "file_info";
	/**
	 * The same column names are used in file_info and folder_info. folder_info rows add
	 * files_in_folder_path and folder_level and are keyed by file_name plus files_in_folder_path,
	 * while file_info rows are keyed by file_name_fullpath plus file_local_type.
	 */
	public static final String COLUMN_NAME = "file_name";
	public static final String COLUMN_DATE = "file_date";
	public static final String COLUMN_SIZE = "file_size";
	public static final String COLUMN_TOTAL_PAGE = "total_page";
	public static final String COLUMN_THUMBNAIL_EXIST  = "thumbnail_exist";
	public static final String COLUMN_THUMBNAIL_FULLPATH = "thumbnail_fullpath";
	public static final String COLUMN_TYPE = "file_type";
	public static final String COLUMN_NAME_FULLPATH = "file_name_fullpath";
	public static final String COLUMN_ISENCRYPTED = "file_encrypted";

	/**
	 * The cloud tables are only read here, by getCloudModifyDateFromDB and getCloudFileSizeFromDB;
	 * the cloud columns that follow are also stored on file_info and folder_info rows by addToDB
	 * and the update methods.
	 */
	public static final String TABLE_CLOUD_FILEINFO = "cloud_file_info";
	public static final String COLUMN_CLOUD_FILE_GUID = "cloud_file_guid";
	public static final String COLUMN_CLOUD_FOLDER_JPG_NUM = "cloud_folder_jpg_num";
	public static final String COLUMN_IS_UPLOADED = "cloud_is_uploaded";
	public static final String COLUMN_IS_LOCALEDIT = "cloud_is_local_edit";
	public static final String COLUMN_MODIFICATION_DATE = "file_DB_Modify_Date";
	public static final String COLUMN_FILE_ORINAME = "cloud_file_oriname";
	public static final String COLUMN_CLOUD_GD_ID = "cloud_googledrive_id";


	public static final String TABLE_TEMP_FILEINFO = "old_file_info";
  /**
   * folder_info stores entries whose folder level is above 1; files_in_folder_path holds the
   * directory that contains the entry, so the full path of a row is that path, the separator and
   * file_name.
   */
  public static final String TABLE_FOLDER_NAME = "folder_info";
  public static final String COLUMN_FOLDER_PATH = "files_in_folder_path";
  public static final String COLUMN_CLOUD_FOLDER_NAME = "cloud_folder_name";
  public static final String COLUMN_FOLDER_LEVEL = "folder_level";
  public static final String COLUMN_CLOUD_FOLDER_GUID = "cloud_folder_guid";
  public static final String COLUMN_LOCAL_TYPE = "file_local_type";
  public static final String COLUMN_NEED_DOWNLOAD = "file_need_download";
  public static final String COLUMN_NEED_DELETE = "file_need_delete";
  public static final String COLUMN_ROW_ID = "file_row_id";
  	
  	public static final String TABLE_CLOUD_FOLDERINFO = "cloud_folder_info";
  	public static final String TABLE_TEMP_FOLDERINFO = "old_folder_info";
  
  	/**
  	 * Result type of onCreateThumbnailAndPreview; the base implementation returns OTHER_FAILED, so
  	 * a subclass that does not override it reports failure.
  	 */
  	public static enum enmCreateResult {
		SUCCESS,
		THUMBNAIL_FAILED,
		OTHER_FAILED,
	};

	public static enum enmCheckFileResult {
		NOEXIST,
		NOMODIFIED,
		SUC_UPDATE,
		ERR_UPDATE,
		OTHER_FAILED,
	};
	
	 private boolean isOriNameSet = false;
	 public boolean isOriNameSet() {
		return isOriNameSet;
	 }
	 public void setOriNameSet(boolean isOriNameSet) {
	   this.isOriNameSet = isOriNameSet;
	 }
	
	/**
	 * Second half of the file_info key. It is bound as a string, so local type 2 is matched as
	 * "2"; if it differs from the stored value, the updates and deletes keyed by path and local
	 * type change no rows.
	 */
	protected int m_nLocalType = 0;
	/**
	 * Stored in file_need_download and file_need_delete as written and read back from the cursor
	 * by both retrieve methods; getNeedDelete reads the stored value straight from the table
	 * instead of from this field.
	 */
	protected int m_nNeedDownload = 0;
	protected int m_nNeedDelete = 0;
	 
	public long getCloudFileSize() {
		return cloudFileSize;
	}
	public void setCloudFileSize(long cloudFileSize) {
		this.cloudFileSize = cloudFileSize;
	}
	public String getCloudFileName() {
		return m_strCloudFileName;
	}
	public void setCloudFileName(String strCloudFileName) {
		this.m_strCloudFileName = strCloudFileName;
	}
	
	

	public ArrayList<BaseFileInfo> getSyncSuccList() {
		return m_syncSuccList;
	}
	public void setM_syncSuccList(ArrayList<BaseFileInfo> m_syncSuccList) {
		this.m_syncSuccList = m_syncSuccList;
	}


	//folder relation
  protected int m_nFolderLevel = 1;
  protected String m_strFolderGuid = null;
  
  /**
   * File name including its extension, as kept in file_name. Thumbnail and preview names come from
   * m_strNameWithoutExt, which generateNameWithoutExt derives from this field and which setStrName
   * does not refresh.
   */
  protected String m_strName = null;
  protected String m_strNameWithoutExt = null;
  /**
   * Absolute path on disk. It is both the file to act on and, in file_info, the key together with
   * m_nLocalType, so rename and clear keep the old value until their database work is done.
   */
  protected String m_strFullPathName = null;
  /**
   * Modification time, stored as milliseconds in file_date. addToDB, updateCloudInfoToDB,
   * updateFolderToDB and updateOriNameToDB call getTime on it without a null check, so it must be
   * set before they run.
   */
  protected Date m_date = null;
  protected long m_lSize = 0;
  protected int m_nTotalPages = 0;
  /**
   * Thumbnail flag and path are written together to thumbnail_exist (1 or 0) and
   * thumbnail_fullpath; the path can be null while the flag is false.
   */
  protected boolean m_bThumbnailAvail = false;
  protected String m_strThumbnailPathName = null;
  
  protected int m_nFileType = 0;
  protected boolean m_bEncrypted = false;
  /**
   * Last known cloud modification time. updateDBRemotePath, the existing-row branches of addToDB
   * and updateCloudInfoToDB (when the this-time date is null) call getTime on it without a null
   * check, so it must be set before they run; other writers store 0 when it is null.
   */
  protected Date m_dateCloudLastModifyDate = null;
  protected boolean m_bIsUpLoaded = false;
  protected boolean m_bIsLocalEdit = false;
  protected int m_nSyncAction = 0;
  protected int m_nSyncStatus = 0;
  protected int m_nPreSyncStatus = 0;

  /**
   * When non-empty, this name is used in place of m_strName to find the folder_info row in
   * updateThumbToDB and rename, and updateOriNameToDB matches folder_info rows by it.
   */
  protected String m_strOriName = "";
  protected String m_strRemotePath = "";
  /**
   * Old remote prefix used by rename: when the cloud type is "Dropbox", child cloud_file_guid
   * values and sub-entry remote paths have each occurrence of it replaced by m_strRemotePath.
   */
  protected String m_strOriDropboxRemotePath = "";
  protected String m_strFolderName = "";
  /**
   * Preferred over m_dateCloudLastModifyDate by updateCloudInfoToDB whenever it is non-null.
   */
  protected Date m_dateCloudModifyDateThisTime = null;
  protected int m_nCloudFolderPageNum = 0;
  protected int m_nCloudFolderPageNumThisTime = 0;
  /**
   * Child entries. updateCloudInfoToDB uses the list size as the page count for type 3, so the
   * list must be non-null there; rename rewrites the children's remote paths when the cloud type
   * is "Dropbox".
   */
  public ArrayList<BaseFileInfo> m_SubFileList = null;
  public ArrayList<BaseFileInfo> m_syncList = null;
  
  public long cloudFileSize = 0;
  public String m_strCloudFileName = "";
  public ArrayList<BaseFileInfo> m_syncSuccList = null;
  public ArrayList<BaseFileInfo> m_renameList = null;
  
 
  private boolean m_checked;
	public boolean isChecked() {
		return m_checked;
	}
	
	public void setCheck(boolean ischecked){
		m_checked = ischecked;
	}
	
	/**
	 * Level 1 selects file_info for the row and any higher level selects folder_info in
	 * updateThumbToDB, updateThumbInfoToDB, addToDB and rename. updateModifyTimeToDB,
	 * getNeedDelete and getCloudFileSizeFromDB test for exactly 1 instead, so a level of 0 or
	 * below goes to folder_info there but to file_info in the others.
	 */
	public void setFolderLevel( int nLevel) {
	  m_nFolderLevel = nLevel;
	}
	
	public void setFolderGuid(String strGuid) {
	  m_strFolderGuid = strGuid;
	}
 
  
  /**
   * Written to cloud_googledrive_id by addToDB with sync on, by updateCloudInfoToDB when non-null,
   * by updateFolderToDB, and by updateRemotePathToDB when the cloud type is "GoogleDrive".
   */
  protected String m_strGoogleDriveID = "";
  
  protected int m_nProgress = 0;
  /**
   * Directory holding this entry and the second key part of folder_info rows. retrieveFromDB,
   * retrieveFolderFromDB, addToDB and rename set it; updateIsUploadedToDB falls back to the parent
   * of the full path when it is empty.
   */
  protected String m_strFolderInfo = null;
  /**
   * Folder path used instead of m_strFolderInfo to find folder_info rows in addToDB's existence
   * check, updateCloudModifyTimeToDB, updateLocalEditToDB and updateRemotePathToDB.
   */
  protected String m_strCloudFolderInfo = null;
  
  
  protected void useGenerateNameWithoutExt()
  {
	  generateNameWithoutExt();
  }
  
  public int getPreSyncStatus() {
	return m_nPreSyncStatus;
  }
  
  public void setPreSyncStatus(int preSyncStatus) {
	this.m_nPreSyncStatus = preSyncStatus;
  }
  
  public String getFolderPath(){
	  return m_strFolderInfo;
  }
  
  public void setFolderPath(String folderPath) {
	  this.m_strFolderInfo = folderPath;
  }
  
  public String getCloudFolderPath() {
	  return m_strCloudFolderInfo;
  }
  
  public void setCloudFolderPath(String strCloudFolderInfo)
  {
	  this.m_strCloudFolderInfo = strCloudFolderInfo;
  }
  
  /**
   * Strips the text after the last dot, so "scan.pdf" gives "scan" and "a.b.jpg" gives "a.b"; a
   * name with no dot is kept whole. Types 3 and 4 keep the whole name, so "Box.2" stays "Box.2". A
   * null or empty name leaves the previous derived value untouched.
   */
  public void generateNameWithoutExt(){
   if (m_strName != null &&  !m_strName.equals("") ){
    int nPos = m_strName.lastIndexOf(".");
    if(m_nFileType == 3 || m_nFileType == 4)
    {
     m_strNameWithoutExt = m_strName;
    }
    else
    {
     if (nPos == -1) {
      m_strNameWithoutExt = m_strName;
     }
     else {
      m_strNameWithoutExt = m_strName.substring(0, nPos);
     }
    }
   }
  }
  
	/**
	 * All fields start at their defaults; most database methods return false or do nothing while
	 * the full path is null, so initFromFile, a retrieve method or setStrFullPathName must run
	 * first.
	 */
	public BaseFileInfo() {
	}
	
	/**
	 * The suffix is chosen by type: 2 gives "_t_p.png", 3 gives "_t_f.png", every other type
	 * "_t_j.png", so "scan" of type 2 becomes "scan_t_p.png". rename builds the same suffixes
	 * itself, so a change here must be mirrored there. Returns null when the base name is null or
	 * empty.
	 */
	public String getThumbnailName(){
		if (m_strNameWithoutExt != null && !m_strNameWithoutExt.equals("") ){
			if(m_nFileType == 2)
				return m_strNameWithoutExt + "_t_p.png";
			else if(m_nFileType == 3)
				return m_strNameWithoutExt + "_t_f.png";
	    else
	        return m_strNameWithoutExt + "_t_j.png";
	  
		}
		return null;
	}
	/**
	 * Type 2 adds the page as four zero-padded digits, so page 1 of "scan" is "scan_p_0001.png"
	 * and page 12 is "scan_p_0012.png"; type 3 ignores the page and gives "_p_f.png", all others
	 * "_p.png". clear, rename, recreateThumb and clearThumbnailAndPreview all look for page 1
	 * under the app files directory.
	 */
	public String getPreviewName(int nPage){
		if (m_strNameWithoutExt != null && !m_strNameWithoutExt.equals("") ){
			if(m_nFileType == 2) {
		    return m_strNameWithoutExt + "_p_" + String.format("%04d", nPage) +".png";}
		  else if(m_nFileType == 3)
	    	  return m_strNameWithoutExt + "_p_f.png";
        else
            return m_strNameWithoutExt + "_p.png";
		}
		return null;
	}
	
	/**
	 * Default hook that reports success without reading anything.
	 */
	public boolean onParseFile(Context context){
		return true;
	}
	
	/**
	 * Hook run by initFromFile after name, path, date, size and page count are set, so an override
	 * can rely on them; the base version leaves m_nFileType unchanged.
	 */
	protected void setFileType(){
	}
	
	/**
	 * Fills the fields from a file on disk and returns true, or returns false when the file is
	 * missing, has length 0 or any Throwable is raised. It does not touch the database; addToDB is
	 * the step that stores the result.
	 */
	protected boolean initFromFile(Context context, String strPathName, boolean bKeepLastModify, Date dateModify, boolean bJPEGSaveTogether){
		 
		try{
		 File file = new File(strPathName);
		 
		 if (file.exists() && file.length() > 0){
		  m_strName = file.getName();
		  generateNameWithoutExt();
		  m_strFullPathName = file.getAbsolutePath();
		  if(bKeepLastModify)
		  {
			 // The caller's dateModify is used only when bKeepLastModify and bJPEGSaveTogether are
			 // both true, the settings singleton has JPEG save-together on and its scan file type
			 // is 0; every other combination takes the file's lastModified time.
			 if(bJPEGSaveTogether && ScanSnapSettings.getInstance().isJPEGSaveTogether()
						  && ScanSnapSettings.getInstance().getScanFileType() == 0)
		     {
				 
				 m_date = dateModify;
		     }
			 else
			 {
			     m_date =  new Date(file.lastModified());
			 }
		  }
		  else
		  {
		      m_date =  new Date(file.lastModified());
		  }
		  
		  m_lSize = file.length();
		  // The page count starts at 1 before the setFileType hook runs.
		  m_nTotalPages = 1;
		  
		  setFileType();
		  
		  return true;
		 }
		 else
		 {
			 Log.e(Tag, "file does not exist");
			 return false;
		 }
		}catch(Throwable t){
		 Log.e(Tag, "Creation fialed.", t);
		 MyLog.e(Tag,  "Creation fialed.", t);
		 t.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Reads one cursor row by position: 0 path, 1 name, 2 date, 3 size, 4 pages, 5 thumbnail flag,
	 * 6 thumbnail path, 7 type, 8 encrypted, with later columns depending on the query. Returns
	 * true when the entry exists on disk and was loaded, false when the path is missing,
	 * checkMount reports true or reading fails. A missing entry is purged through clear, so this
	 * call can delete rows, thumbnails and previews.
	 */
	protected boolean retrieveFromDB(Context context, Cursor c , SQLiteDatabase db , boolean bCheckThumbnail, boolean isClear){
		
		if (c == null || db == null){
			return false;
		}
		 String strCloudType = null;
		// The cloud type is read once up front; a null singleton leaves it null, which later
		// selects the non-cloud column layout.
		CloudPreferenceInfo cloudInfo = CloudPreferenceInfo.getInstance();
		if (cloudInfo != null) {
			strCloudType = cloudInfo.getCloudType();
		}

		try{
			m_strFullPathName = c.getString(0);
			
			File file = new File(m_strFullPathName);
			
			FileManager fileMgr = FileManager.getInstance(context);
			// When checkMount returns true nothing is read from the cursor and the fields keep
			// their previous values.
			boolean mounted = fileMgr.checkMount();
			if(mounted)
			{
				return false;
			}
				
			// The path in column 0 is gone from disk. Type 3 drops the folder_info rows whose
			// folder path equals it; type 4 drops every row whose folder path starts with the path
			// plus the separator, so "/d/A" removes "/d/A/x" and "/d/A/x/y" but not "/d/AB".
			if (!file.exists()) {
				Log.v("debug", "The file is not exist " + m_strFullPathName );
				if(c.getInt(7) == 3)
				{
					synchronized(db)
					{
						db.delete(TABLE_FOLDER_NAME, 
			             BaseFileInfo.COLUMN_FOLDER_PATH + " = ? ", 
			             new String[]{m_strFullPathName});
					}
				}
				else if(c.getInt(7) == 4)
				{
					synchronized(db)
					{
						db.delete(TABLE_FOLDER_NAME, 
		                         BaseFileInfo.COLUMN_FOLDER_PATH + " like ? ", 
		                         new String[]{m_strFullPathName + File.separator + "%"});
					}
				}
				MyLog.d(Tag, "retrieveFromDB====>clear=====>"+file.getName());
				// getColumnIndex returns -1 when the cursor lacks file_local_type, and the local
				// type then stays as it was. clear deletes the file_info row by path and local
				// type, so this value decides which row goes.
				int nLocalTypeIndex = c.getColumnIndex(COLUMN_LOCAL_TYPE);
				if (nLocalTypeIndex >= 0)
					m_nLocalType = c.getInt(nLocalTypeIndex);
				m_nFileType = c.getInt(7);
				m_strName = c.getString(1);
				generateNameWithoutExt();
				m_bThumbnailAvail = (c.getInt(5) == 1) ? true : false;
				m_strThumbnailPathName = (c.getString(6));
				// bRecordOnly true makes clear delete the row as well, and isFolder false sends
				// that delete to file_info; false is returned even when the cleanup succeeds.
				clear(context,db,true, false);
				return false;
			}
			m_strName = c.getString(1);
			generateNameWithoutExt();
			m_date = new Date(c.getLong(2));
			m_lSize = c.getLong(3);
			m_nTotalPages = c.getInt(4);
			m_bThumbnailAvail = (c.getInt(5) == 1) ? true : false;
			m_strThumbnailPathName = (c.getString(6));
			m_nFileType = c.getInt(7);
			m_bEncrypted = (c.getInt(8) == 1) ? true : false;
			// Unless isClear is set, a type other than 3 treats column 0 as the containing
			// directory: "/d/App" with name "scan.pdf" gives m_strFolderInfo "/d/App" and full
			// path "/d/App/scan.pdf". Column 9 is read as the folder level only in this case.
			if(!isClear)
			{
			    if(m_nFileType != 3)
					{
					    m_strFolderInfo = m_strFullPathName;
	            m_strFullPathName = c.getString(0) 
	                                    + File.separator 
	                                    + m_strName;
					}
			m_nFolderLevel = c.getInt(9);
			}
			
			// With bCheckThumbnail, a stored flag of 1 is kept only if the stored path is non-null
			// and the file exists; otherwise the flag is cleared, and the entry then goes to the
			// thumbnail queue below.
			if (bCheckThumbnail){
				if (m_bThumbnailAvail){
					if (m_strThumbnailPathName == null){
						m_bThumbnailAvail = false;
					}
					else{
						File fileCloneThumbnail = new File(m_strThumbnailPathName);
						if (!fileCloneThumbnail.exists()){
							m_bThumbnailAvail = false;
							m_strThumbnailPathName = null;
						}
					}
				}
			}

			// The cloud layout applies only when a cloud type other than "Do not sync" is set, the
			// cloud manager reports a login for the stored token and the cursor has more than 15
			// columns. It has the cloud date at 9, uploaded and local-edit flags at 10 and 11,
			// original name, remote path, page count and drive id at 12 to 15, and local type,
			// need-download and need-delete at 16 to 18; the other layout has those last three at
			// 9 to 11.
			if (strCloudType != null && !strCloudType.equals("Do not sync")
					&& MainActivity.m_camManager.isLogin(CloudPreferenceInfo.getInstance().getCloudToken())
					&& (c.getColumnCount() > 15)) {

					m_dateCloudLastModifyDate = new Date (c.getLong(9));

					m_bIsUpLoaded = (c.getInt(10) == 1) ? true : false;
					m_bIsLocalEdit = (c.getInt(11) == 1) ? true : false;
					m_strOriName = c.getString(12);
					m_strRemotePath = c.getString(13);
					m_nCloudFolderPageNum = c.getInt(14);
					m_strGoogleDriveID = c.getString(15);
					m_nLocalType = c.getInt(16);
					m_nNeedDownload = c.getInt(17);
					m_nNeedDelete = c.getInt(18);
			}
			else {
				m_nLocalType = c.getInt(9);
				m_nNeedDownload = c.getInt(10);
				m_nNeedDelete = c.getInt(11);
			}
			// Without a thumbnail the entry is queued on the shared FileManager.m_list while
			// holding its monitor, and notifyAll wakes threads waiting on that list. An empty list
			// simply gets this entry at the head.
			if(!m_bThumbnailAvail){
				synchronized (FileManager.m_list) 
		        {	
		        	if(FileManager.m_list.size() == 0)
		        	{
		        		FileManager.m_list.addFirst(this);
			        	FileManager.m_list.notifyAll();
			        	return true;
		        	}
		        	
		        	// If an entry with the same absolute path is already queued, that entry is
		        	// stored in FileManager.m_tempInfo and this object is not added, so the path
		        	// does not get a second queue entry here.
		        	Iterator<BaseFileInfo> iterator = FileManager.m_list.iterator();
		        	while(iterator.hasNext())
		        	{
		        		BaseFileInfo temp = iterator.next();
		        		// The comparison uses the full path as rebuilt above.
		        		if(new File(m_strFullPathName).getAbsolutePath().equals(temp.getFullPathName())){
		        			FileManager.m_tempInfo = temp;
		        			MyLog.d("BaseFileInfo", FileManager.m_tempInfo.m_strFullPathName);
		        			FileManager.m_list.notifyAll();
		        			return true;
		        		}
		        	}
		        	
		        	// No match: addFirst puts this entry at the head, ahead of the entries queued
		        	// earlier.
		        	FileManager.m_list.addFirst(this);
		        	FileManager.m_list.notifyAll();
		        	
		         }//end for synchronized
			}//end for if
			
			return true;
		}
		catch(Throwable t){
			Log.e(Tag, "Failed to get value from db cursor.", t);
			MyLog.e(Tag,  "Failed to get value from db cursor.", t);
			t.printStackTrace();
		}
		
		
		return false;
	}
	
	/**
	 * Counterpart of retrieveFromDB for folder_info rows: the full path joins column 0, the
	 * containing folder, with the name in column 1, the folder level always comes from 9, and
	 * every later column sits one place after its retrieveFromDB position. Returns true only when
	 * the entry exists on disk and loads; a missing entry is removed through clear and false is
	 * returned.
	 */
	protected boolean retrieveFolderFromDB(Context context, Cursor c , SQLiteDatabase db , boolean bCheckThumbnail){
		
		if (c == null || db == null){
			return false;
		}
		 String strCloudType = null;
		CloudPreferenceInfo cloudInfo = CloudPreferenceInfo.getInstance();
		if (cloudInfo != null) {
			strCloudType = cloudInfo.getCloudType();
		}

		try{
			m_strFullPathName = c.getString(0) + File.separator + c.getString(1);
			
			File file = new File(m_strFullPathName);
			
			FileManager fileMgr = FileManager.getInstance(context);
			boolean mounted = fileMgr.checkMount();
			// Same mount check as retrieveFromDB: a true result returns false before any field is
			// read.
			if(mounted)
			{
				return false;
			}
				
			if (!file.exists()) {
				Log.v("debug", "The file is not exist " + m_strFullPathName );
				// The entry is missing on disk. Every folder_info row whose folder path is this
				// full path or lies under it is removed before the record itself is cleared.
				if(c.getInt(7) == 3 || c.getInt(7) == 4)
				{
					synchronized(db)
					{
						db.delete(TABLE_FOLDER_NAME, 
		                         BaseFileInfo.COLUMN_FOLDER_PATH + " = ? OR " + BaseFileInfo.COLUMN_FOLDER_PATH + " like ? ", 
		                         new String[]{m_strFullPathName, m_strFullPathName + File.separator + "%"});
					}
				}
				MyLog.d(Tag, "retrieveFolderFromDB====>clear=====>"+file.getName());
				m_nFileType = c.getInt(7);
				m_strName = c.getString(1);
				generateNameWithoutExt();
				m_bThumbnailAvail = (c.getInt(5) == 1) ? true : false;
				m_strThumbnailPathName = (c.getString(6));
				// clear deletes the folder_info row by m_strName and m_strFolderInfo, so both are
				// loaded from the cursor before the call, and isFolder true steers that delete to
				// folder_info.
				m_strFolderInfo = c.getString(0);
				m_nFolderLevel = c.getInt(9);
				clear(context,db,true, true);
				return false;
			}
			m_strName = c.getString(1);
			generateNameWithoutExt();
			m_date = new Date(c.getLong(2));
			m_lSize = c.getLong(3);
			m_nTotalPages = c.getInt(4);
			m_bThumbnailAvail = (c.getInt(5) == 1) ? true : false;
			m_strThumbnailPathName = (c.getString(6));
			m_nFileType = c.getInt(7);
			m_bEncrypted = (c.getInt(8) == 1) ? true : false;

			m_nFolderLevel = c.getInt(9);

			if (bCheckThumbnail){
				if (m_bThumbnailAvail){
					if (m_strThumbnailPathName == null){
						m_bThumbnailAvail = false;
					}
					else{
						File fileCloneThumbnail = new File(m_strThumbnailPathName);
						if (!fileCloneThumbnail.exists()){
							m_bThumbnailAvail = false;
							m_strThumbnailPathName = null;
						}
					}
				}
			}

			// There is no column count check here: when the cloud type is set, is not "Do not
			// sync" and the token is logged in, columns 10 to 19 are read, so the query must
			// supply all 20; otherwise local type, need-download and need-delete come from 10 to
			// 12.
			if (strCloudType != null && !strCloudType.equals("Do not sync")
					&& MainActivity.m_camManager.isLogin(CloudPreferenceInfo.getInstance().getCloudToken())) {

					m_dateCloudLastModifyDate = new Date (c.getLong(10));

					m_bIsUpLoaded = (c.getInt(11) == 1) ? true : false;
					m_bIsLocalEdit = (c.getInt(12) == 1) ? true : false;
					m_strOriName = c.getString(13);
					m_strRemotePath = c.getString(14);
					m_nCloudFolderPageNum = c.getInt(15);
					m_strGoogleDriveID = c.getString(16);
					m_nLocalType = c.getInt(17);
					m_nNeedDownload = c.getInt(18);
					m_nNeedDelete = c.getInt(19);
			}
			else {
				m_nLocalType = c.getInt(10);
				m_nNeedDownload = c.getInt(11);
				m_nNeedDelete = c.getInt(12);
			}
			// Same queueing as in retrieveFromDB, matched on the joined path built above.
			if(!m_bThumbnailAvail){
				synchronized (FileManager.m_list) 
		        {	
		        	if(FileManager.m_list.size() == 0)
		        	{
		        		FileManager.m_list.addFirst(this);
			        	FileManager.m_list.notifyAll();
			        	return true;
		        	}
		        	
		        	Iterator<BaseFileInfo> iterator = FileManager.m_list.iterator();
		        	while(iterator.hasNext())
		        	{
		        		BaseFileInfo temp = iterator.next();
		        		if(file.getAbsolutePath().equals(temp.getFullPathName())){
		        			FileManager.m_tempInfo = temp;
		        			MyLog.d("BaseFileInfo", FileManager.m_tempInfo.m_strFullPathName);
		        			FileManager.m_list.notifyAll();
		        			return true;
		        		}
		        	}
		        	
		        	FileManager.m_list.addFirst(this);
		        	FileManager.m_list.notifyAll();
		        	
		         }//end for synchronized
			}//end for if
			
			return true;
		}
		catch(Throwable t){
			Log.e(Tag, "Failed to get value from db cursor.", t);
			MyLog.e(Tag,  "Failed to get value from db cursor.", t);
			t.printStackTrace();
		}
		
		
		return false;
	}
	
	/**
	 * Writes only the thumbnail flag and path. Above folder level 1 the folder_info row is found
	 * by the original name when one is set, else m_strName, plus m_strFolderInfo; level 1 uses
	 * file_info by full path and local type. rename calls it before m_strName changes, so it still
	 * hits the old row. Returns false on a null path, null db or SQLiteException.
	 */
	private boolean updateThumbToDB(SQLiteDatabase db){
		if (m_strFullPathName== null || db== null){
			return false;
		}
		
		try{
			
			ContentValues newValues = new ContentValues();
			
			if (m_bThumbnailAvail){
				newValues.put(COLUMN_THUMBNAIL_EXIST, 1);
			}
			else{
				newValues.put(COLUMN_THUMBNAIL_EXIST, 0);
			}
			newValues.put(COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);

			if (m_nFolderLevel > 1) {
				String strWhere = "file_name = ? and files_in_folder_path = ?";
				String strWhereArgs[];

				if (m_strOriName == null || m_strOriName.equals("")) {
					strWhereArgs = new String[2];
					strWhereArgs[0] = m_strName;
					strWhereArgs[1] = m_strFolderInfo;
				} else {
					strWhereArgs = new String[2];
					strWhereArgs[0] = m_strOriName;
					strWhereArgs[1] = m_strFolderInfo;
				}
				synchronized (db) {
					db.update(TABLE_FOLDER_NAME,
							newValues, strWhere,
							strWhereArgs);
				}
			}
			else {
				synchronized(db)
				{
					db.update(TABLE_NAME, 
	                     newValues, 
	                     COLUMN_NAME_FULLPATH + " = ? AND " + COLUMN_LOCAL_TYPE + " = ? ",                    		 	 
	                     new String[]{m_strFullPathName, "" + m_nLocalType});
				}
	   		}
			return true;
		}
		catch(SQLiteException e){
			Log.e(Tag, "Failed update thumbnails record to the database");
			MyLog.e(Tag, "Failed update thumbnails record to the database.", e);
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Writes the thumbnail flag and path, the page count and the encrypted flag. Unlike
	 * updateThumbToDB, the folder_info branch always matches on m_strName, never on the original
	 * name, and any Throwable is caught and turned into false.
	 */
	public boolean updateThumbInfoToDB(SQLiteDatabase db){
		if (m_strFullPathName== null || db== null){
			return false;
		}
		
		try{
			
			ContentValues newValues = new ContentValues();
			
			if (m_bThumbnailAvail){
				newValues.put(COLUMN_THUMBNAIL_EXIST, 1);
			}
			else{
				newValues.put(COLUMN_THUMBNAIL_EXIST, 0);
			}
			newValues.put(COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);
			newValues.put(COLUMN_TOTAL_PAGE, m_nTotalPages);
			
			if (m_bEncrypted){
				newValues.put(COLUMN_ISENCRYPTED, 1);
			}
			else{
				newValues.put(COLUMN_ISENCRYPTED, 0);
			}

			if (m_nFolderLevel > 1) {
				synchronized (db) {
					db.update(TABLE_FOLDER_NAME,
							newValues,
	                    	COLUMN_NAME + " = ? and " + COLUMN_FOLDER_PATH + " = ?",
							new String[]{m_strName, m_strFolderInfo});
				}
			}
			else {
				synchronized(db)
				{
					db.update(TABLE_NAME, 
	                     newValues, 
	                     COLUMN_NAME_FULLPATH + " = ? AND " + COLUMN_LOCAL_TYPE + " = ? ",                    		 	 
	                     new String[]{ m_strFullPathName, "" + m_nLocalType});
				}
			}
			return true;
		}
		catch(Throwable e){
			Log.e(Tag, "Failed update thumbnails record to the database");
			MyLog.e(Tag, "Failed update thumbnails record to the database.", e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Marks the entry as synced: uploaded 1, local edit 0, original name cleared, cloud_file_guid
	 * set to the remote path, plus date, size, page counts and the drive id when non-null. The
	 * modification date is the this-time date if set, else the last cloud date. Nothing is
	 * returned, so callers cannot see whether a row changed.
	 */
	public void updateCloudInfoToDB(SQLiteDatabase db, boolean bLocal){
		if (m_strFullPathName== null || db== null){
			return;
		}

		ContentValues newValues = new ContentValues();
		if(m_dateCloudModifyDateThisTime != null)
		{
			newValues.put(COLUMN_MODIFICATION_DATE, m_dateCloudModifyDateThisTime.getTime());
		}
		else
		{
			newValues.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
		}
		
		newValues.put(COLUMN_IS_UPLOADED, 1);
		newValues.put(COLUMN_IS_LOCALEDIT, 0);
		newValues.put(COLUMN_FILE_ORINAME, "");
		newValues.put(COLUMN_CLOUD_FILE_GUID, m_strRemotePath);
		newValues.put(COLUMN_DATE, m_date.getTime());
		newValues.put(COLUMN_SIZE, m_lSize);
		// Type 3 takes its page count from the child list, so 5 children give 5 for both
		// cloud_folder_jpg_num and total_page, and the field is updated to match; other types
		// store 0 as the jpg count and the current page number as total pages.
		if (m_nFileType == 3) {
			m_nCloudFolderPageNum = m_SubFileList.size();
			newValues.put(COLUMN_CLOUD_FOLDER_JPG_NUM, m_nCloudFolderPageNum);
			newValues.put(COLUMN_TOTAL_PAGE, m_nCloudFolderPageNum);
		}
		else {
			newValues.put(COLUMN_CLOUD_FOLDER_JPG_NUM, 0);
			newValues.put(COLUMN_TOTAL_PAGE, m_nCloudFolderPageNum);
		}

		if (m_strGoogleDriveID != null) {
			newValues.put(COLUMN_CLOUD_GD_ID, m_strGoogleDriveID);
		}
		// bLocal targets the folder_info row by name and m_strFolderInfo. The containing directory
		// must exist, or the method returns before writing anything.
		if (bLocal) {
			// Values for the parent folder record in the file table.
			ContentValues parentValues = new ContentValues();
			File file = new File(m_strFolderInfo);
			if (!file.exists()) {
				Log.e(Tag, "file does not exist");
				return;
			}
					
			parentValues.put(COLUMN_DATE, file.lastModified());

			if(m_dateCloudModifyDateThisTime != null)
			{
				parentValues.put(COLUMN_MODIFICATION_DATE, m_dateCloudModifyDateThisTime.getTime());
			}
			else
			{
				parentValues.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
			}

			parentValues.put(COLUMN_IS_UPLOADED, m_bIsUpLoaded);

			synchronized (db) {
				db.update(TABLE_FOLDER_NAME,
						newValues,
						COLUMN_NAME + " = ? and " + COLUMN_FOLDER_PATH + " = ?",
						new String[]{m_strName, m_strFolderInfo});
			}

			// The parent directory's file_info row is refreshed with its lastModified time,
			// modification date and uploaded flag only at folder level 2 and when the directory
			// name ends in ".ssjpgs" in any letter case, such as "Batch.SSJPGS".
			if (m_nFolderLevel == 2
					&& file.getName()
							   .toLowerCase()
							   .endsWith(".ssjpgs")) {

				synchronized (db) {
					db.update(TABLE_NAME,
							parentValues,
	                    	COLUMN_NAME_FULLPATH + " = ?",
							new String[]{m_strFolderInfo});
				}
	   		}
		}
		else {
			synchronized(db)
			{
				// Outside bLocal the file_info row is matched by full path alone, so rows for that
				// path with any local type receive the values.
				db.update(TABLE_NAME, 
						newValues, 
						COLUMN_NAME_FULLPATH + " = ?",                    		 	 
						new String[]{ m_strFullPathName});
			}
		}
	}

	/**
	 * Stores the entry and returns onAddToDB's result. With cloud sync on it first looks for an
	 * existing row; finding one refreshes some columns and returns false without inserting, so
	 * false means either already present or a failure. With "Do not sync" no lookup runs before
	 * the insert. A null path or db returns false at once.
	 */
	public boolean addToDB(SQLiteDatabase db, boolean isFolder, String strFolder){
		if (m_strFullPathName == null || db == null)
			return false;
		
		CloudPreferenceInfo cloudInfo = CloudPreferenceInfo.getInstance();

		// The existence check runs only with sync on; a null cloudInfo skips it as well.
		if (cloudInfo != null && !cloudInfo.getCloudType().equals("Do not sync")) {

			Cursor c = null;

			// The folder check needs m_strCloudFolderInfo; when it is null no lookup runs and a
			// folder entry goes straight to the insert.
			if (isFolder) {
				if(m_strCloudFolderInfo != null)
				{
					synchronized (db) {
						c = db.query(
								TABLE_FOLDER_NAME,
								null,
								"file_name = ? and files_in_folder_path = ?",
								new String[]{m_strName, m_strCloudFolderInfo},
								null,
								null,
								null);
					}
					// Existing folder_info row: only its modification date is refreshed, from
					// m_dateCloudLastModifyDate, and the cursor is closed before returning false.
					if (c != null && c.getCount() != 0) {
						ContentValues values = new ContentValues();
	                     values.put(COLUMN_MODIFICATION_DATE,
	                    		 m_dateCloudLastModifyDate.getTime());          
	                     synchronized(db)
	                     {
	                    	 db.update(TABLE_FOLDER_NAME, 
	        	                     values, 
	        	                     "file_name = ? and files_in_folder_path = ?",          		 	 
	        	                     new String[]{ m_strName, m_strCloudFolderInfo});
	                     }

						if (c != null) {
							c.close();
						}

						return false;
					}

					if (c != null) {
						c.close();
					}
				}
			}
			else {
				synchronized(db)
				{
		            c = db.query(TABLE_NAME, null, "file_name_fullpath = ? AND " + COLUMN_LOCAL_TYPE + " = ? "  ,                    		 	 
		            		 new String[]{ m_strFullPathName, "" + m_nLocalType }, null, null,null);
				}
				
		         // Existing file_info row for this path and local type: date, size, page counts
		         // and modification date are rewritten and false is returned, leaving thumbnail,
		         // type and flags as stored.
		         if (c != null && c.getCount() != 0){
		         //Update date and size.
	                 ContentValues values = new ContentValues();
	                 values.put(COLUMN_DATE,  m_date.getTime());   
	                 values.put(COLUMN_SIZE, m_lSize);
	     			values.put(COLUMN_TOTAL_PAGE, m_nTotalPages);
				values.put(COLUMN_CLOUD_FOLDER_JPG_NUM, m_nCloudFolderPageNum);
	     			values.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
	            
	                 synchronized(db)
	                 {
	                	 db.update(TABLE_NAME, 
		                     values, 
		                     "file_name_fullpath = ? AND " + COLUMN_LOCAL_TYPE + " = ? ",
		                     new String[]{ m_strFullPathName, "" + m_nLocalType });
	                 }
		         
		             if (c != null){
		                 c.close();
		             }
		         
		             return false;
		       }

		         if (c != null){
		             c.close();
		         }
			}
		}
		
		try{
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME, m_strName);
			values.put(COLUMN_DATE, m_date.getTime());
			values.put(COLUMN_SIZE, m_lSize);
			values.put(COLUMN_TOTAL_PAGE, m_nTotalPages);
			
			if (m_bThumbnailAvail){
				values.put(COLUMN_THUMBNAIL_EXIST, 1);
			}
			else{
				values.put(COLUMN_THUMBNAIL_EXIST, 0);
			}

			values.put(COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);
			values.put(COLUMN_TYPE, m_nFileType);
			values.put(COLUMN_LOCAL_TYPE, m_nLocalType);
			values.put(COLUMN_NEED_DOWNLOAD, m_nNeedDownload);
			values.put(COLUMN_NEED_DELETE, m_nNeedDelete);

			// Cloud columns go into the new row only with sync on; a null cloud date is stored as
			// 0.
			if (null != cloudInfo && !cloudInfo.getCloudType().equals("Do not sync")) {
				if (m_dateCloudLastModifyDate != null) {
					values.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
				}
				else {
					values.put(COLUMN_MODIFICATION_DATE, 0);
				}

				if (m_bIsUpLoaded) {
					values.put(COLUMN_IS_UPLOADED, 1);
				}
				else {
					values.put(COLUMN_IS_UPLOADED, 0);
				}

				if (m_bIsLocalEdit) {
					values.put(COLUMN_IS_LOCALEDIT, 1);
				}
				else {
					values.put(COLUMN_IS_LOCALEDIT, 0);
				}

				if (m_bEncrypted) {
					values.put(COLUMN_ISENCRYPTED, 1);
				}
				else {
					values.put(COLUMN_ISENCRYPTED, 0);
				}

				values.put(COLUMN_FILE_ORINAME, m_strOriName);
				values.put(COLUMN_CLOUD_FILE_GUID, m_strRemotePath);
				values.put(COLUMN_CLOUD_FOLDER_JPG_NUM, m_nCloudFolderPageNum);
				values.put(COLUMN_CLOUD_GD_ID, m_strGoogleDriveID);
			}

			// Folder inserts split by type: types 3 and 4 above level 1, and every other type, go
			// to folder_info with strFolder as the folder path plus the level; types 3 and 4 at
			// level 1 go to file_info with encrypted 0.
			if (isFolder) {
				if (m_nFileType == 3 || m_nFileType == 4) {
					if (m_nFolderLevel > 1) {
						m_strFolderInfo = strFolder;

						values.put(COLUMN_FOLDER_PATH, strFolder);
						values.put(COLUMN_FOLDER_LEVEL, m_nFolderLevel);

						synchronized (db) {
							db.insert(TABLE_FOLDER_NAME, null, values);
						}
					}
					else {
						values.put(COLUMN_ISENCRYPTED, 0);
						values.put(COLUMN_NAME_FULLPATH, m_strFullPathName);
						synchronized (db) {
							// A type 4 entry first deletes any file_info row with the same full
							// path, whatever its local type, so the insert replaces it rather than
							// adding a second row.
							if(m_nFileType == 4)
								db.delete(TABLE_NAME,
										  COLUMN_NAME_FULLPATH + " = ?",
										  new String[]{m_strFullPathName});

							db.insert(TABLE_NAME, null, values);
						}
					}
				}
				else {
					// strFolder also becomes m_strFolderInfo, which later updates and clear use as
					// the folder_info key.
					m_strFolderInfo = strFolder;

					values.put(COLUMN_FOLDER_PATH, strFolder);
					values.put(COLUMN_FOLDER_LEVEL, m_nFolderLevel);

					synchronized (db) {
						if(m_nFileType == 4) {
							db.delete(TABLE_FOLDER_NAME,
									COLUMN_NAME + " = ? and " + COLUMN_FOLDER_PATH + " = ?",
									new String[]{m_strName, m_strFolderInfo});
						}

						db.insert(TABLE_FOLDER_NAME, null, values);
					}

					// After the child insert, the containing directory's stats are gathered; if
					// that directory no longer exists the method returns false even though the
					// folder_info row was already inserted.
					ContentValues newValues = new ContentValues();

					File file = new File(m_strFolderInfo);
					if (!file.exists()) {
						Log.e(Tag, "file does not exist");
						return false;
					}

					newValues.put(COLUMN_DATE, file.lastModified());

					if(m_dateCloudLastModifyDate != null) {
						newValues.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
					}
					else {
						newValues.put(COLUMN_MODIFICATION_DATE, 0);
					}

					if (m_bThumbnailAvail) {
						newValues.put(COLUMN_THUMBNAIL_EXIST, 1);
					}
					else {
						newValues.put(COLUMN_THUMBNAIL_EXIST, 0);
					}

					newValues.put(COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);
					newValues.put(COLUMN_IS_UPLOADED, m_bIsUpLoaded);

					// As in updateCloudInfoToDB, the parent's file_info row, matched by its path
					// and this entry's local type, is refreshed only at level 2 with a ".ssjpgs"
					// directory name.
					if (m_nFolderLevel == 2
							&& file.getName()
									   .toLowerCase()
									   .endsWith(".ssjpgs")) {

						synchronized (db) {
							db.update(TABLE_NAME, newValues, "file_name_fullpath = ? AND file_local_type = ? ",
									new String[]{m_strFolderInfo, "" + m_nLocalType});
						}
					}
				}
			}
			else {
				// Plain files are inserted into file_info with their encrypted flag and full path.
				if (m_bEncrypted) {
					values.put(COLUMN_ISENCRYPTED, 1);
				}
				else {
					values.put(COLUMN_ISENCRYPTED, 0);
				}

				values.put(COLUMN_NAME_FULLPATH, m_strFullPathName);

				synchronized(db)
				{
					db.insert(TABLE_NAME, null, values);
				}
			}
	   	}
		catch (Exception e){
			Log.e(Tag, "Failed add record to the database");
			MyLog.e(Tag,  "Failed add record to the database.", e);
			e.printStackTrace();
	   	  return false;
		}

		// Reached only after the insert succeeded, so the subclass hook runs with the row in
		// place.
		return onAddToDB(db);
	}

	/**
	 * Removes the entry in a fixed order: onClear hook, thumbnail file, page-1 preview, the main
	 * file, the database row when bRecordOnly is true, then the gallery entry for type 1. A failed
	 * step stops the rest, so an entry that fails part way keeps its row. Returns true only when
	 * the full path was set and no blocking failure occurred.
	 */
	protected boolean clear(Context context, SQLiteDatabase db,  boolean bRecordOnly, boolean isFolder){
		if (db == null){
			return false;
		}
		
		// An override of onClear can veto the whole clear by returning false before anything is
		// deleted.
		if (!onClear(context, db)){
			return false;
		}
		
		//Delete thumbnails.
		if (m_bThumbnailAvail && m_strThumbnailPathName != null){
			File fileThumbnail = new File(m_strThumbnailPathName);
			if (fileThumbnail.exists()){
				// Failing to delete the thumbnail stops the clear with the main file and the row
				// untouched.
				if (!fileThumbnail.delete()){
					Log.w(Tag, "Failed to delete thumnail file.");
					MyLog.e(Tag,  "Failed to delete thumnail file.");
					return false;
				}
			}
			else{
				Log.w(Tag, "Thumnail file does not exist.");
			}
			
			m_strThumbnailPathName = null;
			m_bThumbnailAvail = false;
			// The row is told the thumbnail is gone right away, so it stays accurate even if a
			// later step returns false.
			updateThumbToDB(db);
		}
		
		//Delete preview JPEG.
		String strPreviewJPEGPathName = context.getFilesDir().getAbsolutePath() + File.separator + getPreviewName(1);
		if (strPreviewJPEGPathName!= null){
			File filePreview = new File(strPreviewJPEGPathName);
			if (filePreview.exists()){
				if (!filePreview.delete()){
					Log.w(Tag, "Failed to delete preview file.");
					MyLog.e(Tag,  "Failed to delete preview file.");
					return false;
				}
			}
			else{
				Log.w(Tag, "Preview file does not exist.");
			}
		}
		
		//Delete pdf or jpeg file.
		if (m_strFullPathName != null){
			File fileMain = new File(m_strFullPathName);
			
			if (fileMain.exists()){
				// Types 3 and 4 are listed as directories and deleted only when empty; a non-empty
				// one is left on disk and clearing carries on to the row.
				if(m_nFileType == 3 || m_nFileType == 4)
				{
					if(fileMain.listFiles().length <= 0)
					{
						if (!fileMain.delete()){
						     // On API level 30 and later a failed delete only sets
						     // FileManager.m_bLocalFileDelFail and clearing continues, so the row
						     // is removed while the file remains. Below 30 the thumbnail is queued
						     // for recreation, waiting threads are woken and false is returned
						     // with the row kept.
						     int nbuild = Build.VERSION.SDK_INT;
						     if(nbuild >= 30)
						     {
						        FileManager.m_bLocalFileDelFail = true;
						     }
						     else
						     {
						          Log.e("aaa", "basefileinfo...clear()...folder delete failed");
		  						Log.w(Tag, "Failed to delete file from disk");
		  						MyLog.e(Tag,  "Failed to delete file from disk.");
		  						
		  						recreateThumb(context,true);
		  						
		  						synchronized (FileManager.m_list) 
		  				        {				
		  				        	FileManager.m_list.notifyAll();
		  				        }
		  						return false;
						     }
						}
					}
				}
				else
				{
				     if (!fileMain.delete()){
						  int nbuild = Build.VERSION.SDK_INT;
						  // Same API split as for directories, with the shared
						  // FileManager.m_nMultiDeleteFailCount also incremented on each such
						  // failure at level 30 and later.
						  if(nbuild >= 30)
              {
						       FileManager.m_nMultiDeleteFailCount++;
						       FileManager.m_bLocalFileDelFail = true;
              }
						  else
						  {
  						    Log.e("aaa", "basefileinfo...clear()...folder delete failed");
      						Log.w(Tag, "Failed to delete file from disk");
      						MyLog.e(Tag,  "Failed to delete file from disk.");
      						
      						recreateThumb(context,true);
      						
      						synchronized (FileManager.m_list) 
      				        {				
      				        	FileManager.m_list.notifyAll();
      				        }
      						return false;
						  }
					 }
				}
			}
			else{
				Log.w(Tag, "File does not exist");
			}
			
			// bRecordOnly true deletes the row: folder_info by name and m_strFolderInfo when
			// isFolder, else file_info by full path and local type. A SQLiteException here returns
			// false after the files are already gone.
			if (bRecordOnly){
		    try
		    {
		      synchronized(db)
		      {
		        MyLog.addLog("debug", "Lock 1" + db + "; thread id is :" + Thread.currentThread().getId() 
		                 + "; current object is :" + this, false );
		        if(isFolder) {
		              db.delete(TABLE_FOLDER_NAME, 
                              "file_name = ? and files_in_folder_path = ?", 
                              new String[]{m_strName, m_strFolderInfo});
		        } else {
		        	  db.delete(TABLE_NAME, 
			            		 COLUMN_NAME_FULLPATH + " = ? AND " + COLUMN_LOCAL_TYPE + " = ? ",                    		 	 
			            		 new String[]{ m_strFullPathName, "" + m_nLocalType});
		        }
		      }
	    	} catch(SQLiteException e){
	    		Log.e(Tag, "Failed to delete the record from the database.");
	    		MyLog.e(Tag,  "Failed to delete the record from the database.", e);
	    		e.printStackTrace();
	    		return false;
	    	}
			}
			// Type 1 entries are also removed from the media store by path, which
			// deleteFromGallery skips on API 30 and later.
			if(m_nFileType == 1) {
			      // the file is also registered in the gallery
				deleteFromGallery(context, m_strFullPathName);
			}
			
			// When MainActivity.m_bNeedDelInList is set, the path, base name, size, pages and type
			// are reset, so most database methods return early on later calls with this object.
			if(MainActivity.m_bNeedDelInList)
			{ 
			    m_strFullPathName = null;
	      m_strNameWithoutExt = null;
	      m_lSize = 0;
	      m_nTotalPages = 0;
	      m_nFileType = 0;
			}
			
			return true;
		}
		else{
			// A null full path skips the main file and row deletion, queues the thumbnail for
			// recreation, wakes waiting threads and returns false.
			Log.w(Tag, "Pathname is not specified.");
			MyLog.e(Tag,  "Pathname is not specified.");
	    recreateThumb(context,true);
	    synchronized (FileManager.m_list) 
	    {       
	      FileManager.m_list.notifyAll();
	    }
			return false;
		}
	}
	
	protected boolean onClear(Context context, SQLiteDatabase db){
		// Nothing to do. Each subclass will override this function to clear something itself.
		return true;
	}
	
	protected boolean onAddToDB(SQLiteDatabase db){
		//Nothing to do, each subclass will override this function.
		return true;
	}
	
	/**
	 * Adds or updates a media store image row for this file below API level 30, and returns true
	 * on 30 and later without doing anything. isNew inserts; otherwise rows whose _data equals the
	 * full path are updated. Any exception is logged and gives false.
	 */
	protected boolean registerToGallery(Context context, boolean isNew){
	    int nbuild = Build.VERSION.SDK_INT;
      if(nbuild >= 30)
          return true;
    
    try {
     ContentResolver cr = context.getContentResolver();
     ContentValues values = new ContentValues();    
     values.put(Media.MIME_TYPE,"image/jpeg");  
     values.put(Media.DATA, m_strFullPathName);  
     int nPos = m_strName.lastIndexOf(".");
     // The title is the name before the last dot, so "scan.jpg" gives "scan"; with no dot
     // substring(0, -1) throws and the catch returns false.
     values.put(Media.TITLE, m_strName.substring(0, nPos));  
     values.put(Media.DISPLAY_NAME, m_strName); 
     // DATE_ADDED is stored in whole seconds. For example, 1234567 becomes 1234.
     values.put(Media.DATE_ADDED,m_date.getTime()/1000);
     values.put(Media.DATE_TAKEN, m_date.getTime());
     
     if(!isNew)
     {
      cr.update(Media.EXTERNAL_CONTENT_URI, values, "_data=?" ,new String[]{getFullPathName() });
     } else {
      cr.insert(Media.EXTERNAL_CONTENT_URI, values);
     }
     return true;
    }
    catch(Exception e){
     Log.e("debug", "Failed to register info to Gallery");  
     MyLog.e("debug",  "Failed to register info to Gallery");
     MyLog.addLog("debug",  "Failed to register info to Gallery",false);
    }
    
    return false;
	}
	
	/**
	 * Below API level 30, deletes media store rows whose _data equals sPath; errors are only
	 * logged, so callers never learn of a failure.
	 */
	protected void deleteFromGallery(Context context, String sPath)
	{
	  int nbuild = Build.VERSION.SDK_INT;
    if(nbuild >= 30)
        return;
    
    try {
     ContentResolver cr = context.getContentResolver();    
     cr.delete(Media.EXTERNAL_CONTENT_URI,"_data=?" ,new String[]{sPath });
    }
    catch(Exception e){
     Log.e("debug", "Failed to delete info from gallery");  
     MyLog.e("debug",  "Failed to delete info from gallery");
     MyLog.addLog("debug",  "Failed to delete info from gallery",false);
    }
    
	}
	
	/**
	 * Below API level 30, finds the media store row for the full path, changes its _data to the
	 * path plus "/garbagedata", deletes it by _id, then broadcasts a media scanner request for the
	 * real file. Nothing happens when no row matches, and errors are only logged.
	 */
	public void updateInfoInGallery(Context context)
	{
     int nbuild = Build.VERSION.SDK_INT;
    if(nbuild >= 30)
        return;
	  
	  MyLog.addLog("BaseFileInfo", "recreateThumbInGallery : Begin", false);
	    try
	     {
	      ContentResolver cr = context.getContentResolver();
	      Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, null,"_data=?" ,new String[]{m_strFullPathName }, null); 
	      if ( null != c && c.getCount() > 0)
	      {
	        c.moveToFirst();
	        // The _id is captured before the row's _data is changed, because the delete that
	        // follows selects by _id rather than by path.
	        int nColumnIndex = c.getColumnIndex(Media._ID);
	        String strImageId = c.getString(nColumnIndex);
	        MyLog.addLog("BaseFileInfo", "recreateThumbInGallery : image id is " + strImageId, false);
	        c.close();
	        ContentValues values = new ContentValues();
	        values.put(Media.DATA, m_strFullPathName +"/garbagedata");
	        cr.update(Media.EXTERNAL_CONTENT_URI, values, "_data=?" ,new String[]{m_strFullPathName });
	        cr.delete(Media.EXTERNAL_CONTENT_URI,"_id=?" ,new String[]{strImageId });
	        
	        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", 
	                          Uri.fromFile(new File(m_strFullPathName)))); 
	      }
	      
	      if(null != c) {
	        c.close();
	      }
	     } catch(Exception e)
	     {
	      MyLog.addLog("BaseFileInfo", "recreateThumbInGallery  Over : catch err " + e, false);
	      Log.e("debug", "recreateThumbInGallery : catch err " + e);  
	     }
	    MyLog.addLog("BaseFileInfo", "recreateThumbInGallery : Over", false);
	}

	public enmCreateResult onCreateThumbnailAndPreview(Context context){
		return enmCreateResult.OTHER_FAILED;
	}
	
	protected boolean onRename(Context context,String strName, SQLiteDatabase db){
		return true;
	}
	
	/**
	 * Renames the entry to strName, given without extension, inside its current directory: move or
	 * copy the main file, move the thumbnail, update rows, run onRename, update fields, move the
	 * preview. Returns false if strName or the path is null, the path has no separator, the source
	 * is missing, the target exists, the main copy fails or the row update throws; preview trouble
	 * still returns true.
	 */
	protected boolean rename(Context context,String strName, SQLiteDatabase db){
		
		if (strName== null || m_strFullPathName== null){
			return false;
		}
		
		String strBaseDir = context.getFilesDir().getAbsolutePath();
		String strOldPreviewJPEG = strBaseDir + File.separator + getPreviewName(1);
		
		String strNameWithoutExt = strName;
		String strNewName = strName;
		
		// The extension is everything from the last dot of the full path and is kept unless the
		// type is 4: renaming "/d/scan.pdf" to "report" gives "report.pdf", while a type 4 entry
		// gets "report" exactly.
		int nPos = m_strFullPathName.lastIndexOf(".");
		if (nPos != -1){
			String strExt = m_strFullPathName.substring(nPos, m_strFullPathName.length());
			
			if(m_nFileType != 4)
			{
			  strNewName += strExt;
			}
		}
		
		String strNewPathName = null;
		String strOldPathName = m_strFullPathName;
		
		nPos = m_strFullPathName.lastIndexOf(File.separator);
		if(nPos == -1){
			return false;
		}
		// m_strFolderInfo is reset to the parent of the current path, such as "/d" for
		// "/d/scan.pdf", and the new path is built beside the old one.
		m_strFolderInfo = m_strFullPathName.substring(0, nPos);
		strNewPathName = m_strFolderInfo + File.separator + strNewName;
		
		File fileOld = new File(strOldPathName);
		if (!fileOld.exists()){
			Log.e(Tag, "File to rename does not exist.");
			return false;
		}
		
		File fileNew = new File(strNewPathName);
		if (fileNew.exists()){
			Log.e(Tag, "Failed to rename to an already exist file.");
			return false;
		}
		
		//Rename pdf or jpeg file.
		boolean bcopy = false;
		FileInputStream inStreamFileCopy = null;
		FileOutputStream outStreamCopy = null;
		
		try
		{
			// renameTo can fail, for instance across mount points; the fallback copies in
			// 4096-byte blocks and sets bcopy so the original is deleted only after the copy
			// completes.
			if (!fileOld.renameTo(fileNew)){
				// The file could not be moved, so copy it instead.
				inStreamFileCopy = new FileInputStream(fileOld);
				outStreamCopy = new FileOutputStream(fileNew);
		        byte[] buffer = new byte[COPY_BLOCK_SIZE];
		                
		        while (true){
		        	int nReaded = inStreamFileCopy.read(buffer);
		        	if (nReaded <= 0){
		        		break;
		        	}
		                
		        	outStreamCopy.write(buffer, 0, nReaded);
		        } 
		                
		        inStreamFileCopy.close();
		        outStreamCopy.close();
				
		        bcopy = true;
			}
			else
			{
				// After a successful move of a type 3 or 4 entry, FileManager.checkPointInFolder
				// may return a different path; when it does, that path and its last segment become
				// the new path and name.
				if(m_nFileType==3 || m_nFileType==4)
				{
					FileManager.getInstance(context);
					String checkPath = FileManager.checkPointInFolder(strNewPathName);
					if(checkPath != null && strNewPathName != null&& !strNewPathName.equals(checkPath))
					{
						strNewPathName = checkPath;
						strNameWithoutExt = checkPath.substring(checkPath.lastIndexOf(File.separator)+1);
						strNewName = strNameWithoutExt;
					}
				}
			}
		}
		catch(Throwable t){
			Log.e(Tag, "Failed to rename the file.");
			MyLog.e(Tag,  "Failed to rename the file.", t);
			
			try{
				if (inStreamFileCopy != null){
					inStreamFileCopy.close();
				}
				
				if (outStreamCopy != null){
					outStreamCopy.close();
				}
				
				// A failed copy closes both streams and deletes the partial target, leaving the
				// original in place.
				fileNew.delete();
			}
			catch(Throwable e){
				MyLog.e(Tag,  "Failed to delete the file.", e);
			}
			return false;
		}
		
		// The original is removed only after the copy succeeded; a failed delete is logged and the
		// rename still goes on.
		if (bcopy){
			try{
				fileOld.delete();
			}
			catch(Throwable t){
				Log.e(Tag, "Failed to rename the file (delete copy).");
				MyLog.e(Tag,  "Failed to rename the file (delete copy).", t);
				t.printStackTrace();
			}
		}
		
		//Rename thumbnail.
		if (m_bThumbnailAvail && m_strThumbnailPathName != null && !new File(m_strThumbnailPathName).exists()){
			// A flag pointing at a missing file is cleared and written to the row before any move
			// is attempted.
			m_bThumbnailAvail = false;
			m_strThumbnailPathName = null;
			updateThumbToDB(db);
		}
		if (m_bThumbnailAvail && m_strThumbnailPathName != null){
			File fileOldThumbnail = new File(m_strThumbnailPathName);
			if (!fileOldThumbnail.exists()){
				return false;
			}

			// The new thumbnail name uses the same type suffixes as getThumbnailName but the new
			// base name, since m_strNameWithoutExt still holds the old one here; "report" of type
			// 2 becomes "report_t_p.png" in the files directory.
			String strNewThumbnail;
			if (m_nFileType==2){
				strNewThumbnail = strNameWithoutExt + "_t_p.png";
			}
			else if(m_nFileType==3) {
				strNewThumbnail = strNameWithoutExt + "_t_f.png";
			}
			else{
				strNewThumbnail = strNameWithoutExt + "_t_j.png";
			}
			
			m_strThumbnailPathName = strBaseDir + File.separator + strNewThumbnail;
			File fileNewThumbnail = new File(m_strThumbnailPathName);
			// Any file already at the target name is removed first so the move or copy does not
			// clash with it.
			if (fileNewThumbnail.exists()){
				fileNewThumbnail.delete();
			}
			
			try {
				inStreamFileCopy = null;
				outStreamCopy = null;

				if (!fileOldThumbnail.renameTo(fileNewThumbnail)) {
					inStreamFileCopy = new FileInputStream(fileOldThumbnail);
					outStreamCopy = new FileOutputStream(fileNewThumbnail);
					byte[] buffer = new byte[COPY_BLOCK_SIZE];

					while (true) {
						int nReaded = inStreamFileCopy.read(buffer);
						if (nReaded <= 0) {
							break;
						}

						outStreamCopy.write(buffer, 0, nReaded);
					}

					inStreamFileCopy.close();
					outStreamCopy.close();

					bcopy = true;
				}
			}
			catch(Throwable t){
				Log.e(Tag, "Failed to rename the thumbnail.");
				MyLog.e(Tag,  "Failed to rename the thumbnail.", t);
				
				try{
					if (inStreamFileCopy != null){
						inStreamFileCopy.close();
					}
					
					if (outStreamCopy != null){
						outStreamCopy.close();
					}
					
					fileNewThumbnail.delete();
				}
				catch(Throwable e){
					Log.e(Tag, "Failed to close the stream.");
					MyLog.e(Tag,  "Failed to close the stream.", e);
				}
				// A failed thumbnail move drops the thumbnail instead of failing the rename.
				m_bThumbnailAvail = false;
				m_strThumbnailPathName = null;
			}
			
			// Runs while m_strName and m_strFullPathName still hold the old values, so it updates
			// the row that the name update below has not yet touched.
			updateThumbToDB(db);
			
			if (bcopy){
				try{
					fileOldThumbnail.delete();
					bcopy = false;
				}
				catch(Throwable t){
					Log.e(Tag, "Failed to delete the file (delete copy).");
					MyLog.e(Tag,  "Failed to delete the file (delete copy).", t);
				}
			}
		}
		
		
		//Update the database.
		try{
			ContentValues values = new ContentValues();
			
			// Folder-level entries: the folder_info row, found by the original name or m_strName
			// plus m_strFolderInfo, gets the new file_name and modification date, and with cloud
			// type "Dropbox" also the current remote path as its guid.
			if (m_nFolderLevel > 1) {
				values.put(COLUMN_NAME, strNewName);
				if (m_dateCloudLastModifyDate != null) {
					values.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
				}
				else {
					values.put(COLUMN_MODIFICATION_DATE, 0);
				}
				if (CloudPreferenceInfo.getInstance().getCloudType().equals("Dropbox")) {
					values.put(COLUMN_CLOUD_FILE_GUID, m_strRemotePath);
				}
				
				String strOriName = (m_strOriName == null || m_strOriName.equals("")) ? m_strName : m_strOriName;
				synchronized (db) {
					db.update(TABLE_FOLDER_NAME,
							values,
							"file_name = ? and files_in_folder_path = ?",
							new String[]{strOriName, m_strFolderInfo});
				}
				
				// Types 3 and 4 also move their children's rows. Each row whose folder path is the
				// old folder or lies below it gets the old prefix swapped for the new path by
				// length: old "/d/A", new "/d/B" turns "/d/A/x/y" into "/d/B/x/y". With "Dropbox",
				// child guids get the old remote prefix replaced, or "" when the remote path is
				// null or the guid empty.
				if (m_nFileType == 3 || m_nFileType == 4) {
					synchronized (db) {
						String strOldFolder = m_strFolderInfo + File.separator + strOriName;
						Cursor c = db.query(TABLE_FOLDER_NAME,
								new String[]{COLUMN_FOLDER_PATH, COLUMN_NAME, COLUMN_CLOUD_FILE_GUID},
								COLUMN_FOLDER_PATH + " = ? OR " + COLUMN_FOLDER_PATH + " like ?",
								new String[]{strOldFolder, strOldFolder + File.separator + "%"},
								null, null, null);
						while (c.moveToNext()) {
							ContentValues subValues = new ContentValues();
							if (c.getString(0) != null) {
								subValues.put(COLUMN_FOLDER_PATH, strNewPathName + c.getString(0).substring(strOldFolder.length()));
								if (CloudPreferenceInfo.getInstance().getCloudType().equals("Dropbox")) {
									String strGuid = c.getString(2);
									if (m_strRemotePath == null) {
										subValues.put(COLUMN_CLOUD_FILE_GUID, "");
									}
									else if (strGuid != null && !strGuid.equals("")) {
										subValues.put(COLUMN_CLOUD_FILE_GUID,
												strGuid.replace(m_strOriDropboxRemotePath, m_strRemotePath));
									}
									else {
										subValues.put(COLUMN_CLOUD_FILE_GUID, "");
									}
								}
								// Each child is matched by its old folder path and name, so rows
								// are rewritten one at a time while the cursor walks them.
								db.update(TABLE_FOLDER_NAME,
										subValues,
										COLUMN_FOLDER_PATH + " = ? and " + COLUMN_NAME + " = ? ",
										new String[]{c.getString(0), c.getString(1)});
							}
						}
						if (c != null) {
							c.close();
						}
					}
					
					// In-memory children follow the rows: their non-empty remote paths get the
					// same prefix replacement.
					if (CloudPreferenceInfo.getInstance().getCloudType().equals("Dropbox") && m_SubFileList != null) {
						for (BaseFileInfo subInfo : m_SubFileList) {
							if (subInfo != null && subInfo.getRemotePath() != null
									&& !subInfo.getRemotePath().equals("")) {
								subInfo.setRemotePath(subInfo.getRemotePath()
										.replace(m_strOriDropboxRemotePath, m_strRemotePath));
							}
						}
					}
				}
				// FileManager.doNotifyDataSetChanged runs after the folder-level row updates; the
				// level-1 branch does not call it.
				FileManager.doNotifyDataSetChanged();
			}
			else {
				// Level-1 entries: the file_info row found by the old full path and local type
				// gets the new path and name.
				ContentValues renameValues = new ContentValues();
				renameValues.put(COLUMN_NAME_FULLPATH, strNewPathName);
				renameValues.put(COLUMN_NAME, strNewName);
				if (m_dateCloudLastModifyDate != null) {
					values.put(COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
				}
				else {
					values.put(COLUMN_MODIFICATION_DATE, 0);
				}
				
				synchronized (db) {
					db.update(TABLE_NAME,
							renameValues,
							COLUMN_NAME_FULLPATH + " = ? AND " + COLUMN_LOCAL_TYPE + " = ? ",
							new String[]{m_strFullPathName, "" + m_nLocalType});
				}
				
				// Children of a level-1 type 3 or 4 entry are rewritten with String.replace of the
				// old full path, which swaps every occurrence: "/d/A/x" becomes "/d/B/x" when
				// "/d/A" becomes "/d/B".
				if (m_nFileType == 3 || m_nFileType == 4) {
					synchronized (db) {
						Cursor c = db.query(TABLE_FOLDER_NAME,
								new String[]{COLUMN_FOLDER_PATH, COLUMN_NAME, COLUMN_CLOUD_FILE_GUID},
								COLUMN_FOLDER_PATH + " = ? OR " + COLUMN_FOLDER_PATH + " like ?",
								new String[]{m_strFullPathName, m_strFullPathName + File.separator + "%"},
								null, null, null);
						while (c.moveToNext()) {
							ContentValues subValues = new ContentValues();
							String strSubFolder = c.getString(0);
							if (strSubFolder != null) {
								subValues.put(COLUMN_FOLDER_PATH, strSubFolder.replace(m_strFullPathName, strNewPathName));
								if (CloudPreferenceInfo.getInstance().getCloudType().equals("Dropbox")) {
									String strGuid = c.getString(2);
									if (m_strRemotePath == null) {
										subValues.put(COLUMN_CLOUD_FILE_GUID, "");
									}
									else if (strGuid != null && !strGuid.equals("")) {
										subValues.put(COLUMN_CLOUD_FILE_GUID,
												strGuid.replace(m_strOriDropboxRemotePath, m_strRemotePath));
									}
									else {
										subValues.put(COLUMN_CLOUD_FILE_GUID, "");
									}
								}
								db.update(TABLE_FOLDER_NAME,
										subValues,
										COLUMN_FOLDER_PATH + " = ? and " + COLUMN_NAME + " = ? ",
										new String[]{c.getString(0), c.getString(1)});
							}
						}
						if (c != null) {
							c.close();
						}
						
						if (CloudPreferenceInfo.getInstance().getCloudType().equals("Dropbox") && m_SubFileList != null) {
							for (BaseFileInfo subInfo : m_SubFileList) {
								if (subInfo != null && subInfo.getRemotePath() != null
										&& !subInfo.getRemotePath().equals("")) {
									subInfo.setRemotePath(subInfo.getRemotePath()
											.replace(m_strOriDropboxRemotePath, m_strRemotePath));
								}
							}
						}
					}
				}
			}
		}
		catch(SQLiteException e){
			Log.e(Tag, "Failed to update rename file information to the DB.");
			MyLog.e(Tag,  "Failed to update rename file information to the DB.", e);
			e.printStackTrace();
			
			// If the database update fails, the main file is moved back, or the copy is deleted
			// when the file was copied and the original is still present, and false is returned.
			try{
				if(!bcopy || !fileOld.exists())
				{
					fileNew.renameTo(fileOld);
				}
				else
				{
					fileNew.delete();
				}
			}
			catch(Throwable t){
				MyLog.e(Tag,  "Failed to delete the file.", t);
			}
			return false;
		}
		
		// The hook gets the new name without extension, its result is ignored, and it runs before
		// the fields change, so it can still read the old name and path.
		onRename(context, strNameWithoutExt, db);
		
		// Fields switch to the new name only now, so getPreviewName below yields the new preview
		// name while strOldPreviewJPEG was taken at the start.
		m_strFullPathName = strNewPathName;
		m_strName = strNewName;
		generateNameWithoutExt();
		
		//Rename the preview.
		String strNewPreviewJPEG = strBaseDir + File.separator + getPreviewName(1);
		
		File fileOldPreview = new File(strOldPreviewJPEG);
		// No preview means nothing to move, and the rename counts as done.
		if (!fileOldPreview.exists()){
			return true;
		}
		File fileNewPreview = new File(strNewPreviewJPEG);
		if (fileNewPreview.exists()){
			fileNewPreview.delete();
		}
		
		try {
			if (!fileOldPreview.renameTo(fileNewPreview)){
				inStreamFileCopy = new FileInputStream (fileOldPreview);
				outStreamCopy = new FileOutputStream(fileNewPreview);
				byte[] buffer = new byte[COPY_BLOCK_SIZE];
				
				while (true){
					int nReaded = inStreamFileCopy.read(buffer);
					if (nReaded <= 0){
						break;
					}
					
					outStreamCopy.write(buffer, 0, nReaded);
				}
				
				inStreamFileCopy.close();
				outStreamCopy.close();
				
				bcopy = true;
			}
		}
		catch(Throwable t){
			Log.w(Tag, "Failed to rename the preview file.");
			MyLog.e(Tag,  "Failed to rename the preview file.", t);
			t.printStackTrace();
			
			try{
				if (inStreamFileCopy != null){
					inStreamFileCopy.close();
				}
				
				if (outStreamCopy != null){
					outStreamCopy.close();
				}
				
				fileNewPreview.delete();
			}
			catch(Throwable e){
				Log.w(Tag, "Failed to rename the preview file (delete copy).");
				MyLog.e(Tag,  "Failed to rename the preview file (delete copy).", e);
				t.printStackTrace();
			}
			// A failed preview move removes the partial copy but still reports success, since the
			// file and rows are already renamed.
			return true;
		}
		
		if (bcopy){
			try{
				fileOldPreview.delete();
			}
			catch(Throwable t){
				Log.e(Tag, "Failed to delete the file (delete copy).");
				MyLog.e(Tag,  "Failed to delete the file (delete copy).", t);
			}
		}
		
		return true;
	}
	
	//get methods.
	public String getName(){
		return m_strName;
	}
	
	public String getFullPathName(){
		return m_strFullPathName;
	}
	
	public Date getDate(){
		return m_date;
	}
	
	public long getSize(){
		return m_lSize;
	}
	
	public int getTotalPages(){
		return m_nTotalPages;
	}
	public void setTotalPage(int nPage) {
		m_nTotalPages = nPage;
	}
	
	public boolean isThumbnailAvail(){
		return m_bThumbnailAvail;
	}
	
	public int getIsNeedDownload(){
		return m_nNeedDownload;
	}
		  	
	public void setIsNeedDownload(int need){
		m_nNeedDownload = need;
	}
	
	public int getIsNeedDelete(){
		return m_nNeedDelete;
	}
		  	
	public void setIsNeedDelete(int need){
		m_nNeedDelete = need;
	}
	
	public int getFileLocalType(){
		return m_nLocalType;
	}

	public String getThumbnailPathName(){
		return m_strThumbnailPathName;
	}

	public int getFileType(){
		return m_nFileType;
	}
	
	public boolean isEncrypted(){
		return m_bEncrypted;
	}
	
	/**
	 * Sets only the name; m_strNameWithoutExt is not rederived, so generateNameWithoutExt must be
	 * called afterwards for thumbnail and preview names to follow.
	 */
	public void setStrName(String strName) {
		m_strName = strName;
	}
	
	public String getStrNameWithoutExt() {
		return m_strNameWithoutExt;
	}
	
	public void setStrNameWithoutExt(String strNameWithoutExt) {
		m_strNameWithoutExt = strNameWithoutExt;
	}
	
	public void setStrFullPathName(String strFullPathName) {
		m_strFullPathName  = strFullPathName;
	}
	
	public void setDate(Date date) {
		m_date =  date;
	}
	
	public void setSize(long size) {
		m_lSize = size;
	}
	
	
	public void setThumbnailAvail(boolean bThumbnail) {
		m_bThumbnailAvail = bThumbnail;
	}
	
	public void setFileLocalType(int fileType) {
		m_nLocalType = fileType;
	}

	public void setThumbnailPathName(String strPathName) {
		m_strThumbnailPathName = strPathName;
	}
	
	/**
	 * Overload that sets the type directly, distinct from the protected no-argument hook that
	 * initFromFile calls.
	 */
	public void setFileType(int nType) {
		m_nFileType = nType;
	}
	
	public void setEncrypted(boolean bEncrypted) {
		m_bEncrypted = bEncrypted;
	}
	
	
  public Date getCloudLastModifyDate() {
    return m_dateCloudLastModifyDate;
  }
  
  public void setCloudLastModifyDate(Date date) {
    m_dateCloudLastModifyDate = date;
  }
  
  public Date getCloudModifyDateThisTime() {
	    return m_dateCloudModifyDateThisTime;
	  }
	  
	public void setCloudModifyDateThisTime(Date date) {
	    m_dateCloudModifyDateThisTime = date;
	  }
	  
	public boolean isUploaded() {
	    return m_bIsUpLoaded;
	  }
	  
	public void setIsUploaded(boolean bUploaded) {
	    m_bIsUpLoaded = bUploaded;
	  }
	
	 public boolean isLocalEdit() {
		    return m_bIsLocalEdit;
		  }
		  
		  public void setIsLocalEdit(boolean isLocalEdit) {
		    m_bIsLocalEdit = isLocalEdit;
		  }
		  
		  public int getSyncAction() {
			  return m_nSyncAction;
		  }
		  
		  public void setSyncAction(int syncAction) {
			  m_nSyncAction = syncAction;
		  }
		  
		  public int getSyncStatus() {
			  return m_nSyncStatus;
		  }
		  
		  public void setSyncStatus(int syncStatus) {
			  m_nSyncStatus = syncStatus;
		  }
		  
		  public String getStrOriName() {
		    return m_strOriName;
		  }
		  
		  public void setStrOriName(String oriName) {
		    m_strOriName = oriName;
		  }
		  
		  public String getRemotePath() {
		    return m_strRemotePath;
		  }
		  
		  public void setRemotePath(String remotePath) {
		    m_strRemotePath = remotePath;
		  }
		  
		  public String getOriDropboxRemotePath() {
			    return m_strOriDropboxRemotePath;
			  }
			  
		  public void setOriDropboxRemotePath(String remotePath) {
			    m_strOriDropboxRemotePath = remotePath;
			  }
		  
		  public String getStrFolderName() {
		    return m_strFolderName;
		  }
		  
		  public void setStrFolderName(String folderName) {
		    m_strFolderName = folderName;
		  }
		  
		  public void setCloudFolderPageNum(int folderPageNum) {
		    m_nCloudFolderPageNum = folderPageNum;
		  }
		  
		  public int getCloudFolderPageNum() {
		    return m_nCloudFolderPageNum;
		  }
	    
	    public void setCloudFolderPageNumThisTime(int folderPageNum) {
	      m_nCloudFolderPageNumThisTime = folderPageNum;
	    }
	    
	    public int getCloudFolderPageNumThisTime() {
	      return m_nCloudFolderPageNumThisTime;
	    }

		public int getProgress() {
			return m_nProgress;
		}
		
		public void setProgress(int progress) {
			m_nProgress  = progress;
		}
	
		public ArrayList<BaseFileInfo> getSubFileList() {
			return m_SubFileList;
		}
		
		public void setSubFileList(ArrayList<BaseFileInfo> list) {
			m_SubFileList  = list;
		}

	public String getGoogleDriveID() {
		return m_strGoogleDriveID;
	}
	public void setGoogleDriveID(String strGoogleDriveID) {
		this.m_strGoogleDriveID = strGoogleDriveID;
	}


	public int getFolderLevel() {
	  return m_nFolderLevel;
	}
	
	public String getFolderGuid() {
	  return m_strFolderGuid;
	}	
	
	/**
	 * Clears the thumbnail and page-1 preview so they can be rebuilt, and queues this entry on
	 * FileManager.m_list through thumbModifiy. bModify false returns true without changes. No
	 * database row is changed; false means a file delete failed or an exception was raised.
	 */
	public boolean recreateThumb(Context context, boolean bModify)
    {
      
      MyLog.addLog("BaseFileInfo", "recreateThumb : begin " + bModify, false);
      if(!bModify)
      {
        MyLog.addLog("BaseFileInfo", "recreateThumb : first page was not edited , don't need to recreate!", false);
        return true;
      }
      
      try{
         //Delete exist thumbnail.
         if (m_bThumbnailAvail && m_strThumbnailPathName != null && !m_strThumbnailPathName.equals("") ){
           File fileOldThumb = new File(m_strThumbnailPathName);
           MyLog.addLog("BaseFileInfo", "recreateThumb :  preview file is " + m_strThumbnailPathName, false);
             if (fileOldThumb.exists()){
               MyLog.addLog("BaseFileInfo", "recreateThumb :  thumb file exist", false);
                 // A failed thumbnail delete returns false before the entry is queued and before
                 // the preview is touched.
                 if (!fileOldThumb.delete()){
                   MyLog.addLog("BaseFileInfo", "recreateThumb : Failed to delete thumbnail file", false);
                     return false;
                 }
                 
                 MyLog.addLog("BaseFileInfo", "recreateThumb :  thumb file was deleted successfully ", false);
             }
             else
             {
                MyLog.addLog("BaseFileInfo", "recreateThumb :  thumb file is not exist", false);
             }
           
           m_strThumbnailPathName = null;
         }
         else
         {
           m_bThumbnailAvail = false;
         }
         
         // Queued before the flag is cleared; thumbModifiy does not call notifyAll, and clear
         // calls it itself right after this method.
         thumbModifiy(context);
         m_bThumbnailAvail = false;
         
         //Delete preview file.
        String strFullPathName = context.getFilesDir().getAbsolutePath() + File.separator + getPreviewName(1);
           File fileOldPreview = new File(strFullPathName);
           MyLog.addLog("BaseFileInfo", "recreateThumb :  preview file is " + strFullPathName, false);
           if (fileOldPreview.exists()){
             MyLog.addLog("BaseFileInfo", "recreateThumb :  preview file exist ", false);
               if (!fileOldPreview.delete()){
                 MyLog.addLog("BaseFileInfo", "recreateThumb : Failed to delete preview file", false);
                   return false;
               }
               MyLog.addLog("BaseFileInfo", "recreateThumb :  preview file was deleted successfully ", false);
         }
         else
         {
            MyLog.addLog("BaseFileInfo", "recreateThumb :  preview file is not exist", false);
         }
         
      }
      catch(Exception e){
            Log.e("BaseFileInfo", "Failed to recreate thumbnail");
            MyLog.addLog("BaseFileInfo", "recreateThumb : Failed to recreate thumbnail", false);
            e.printStackTrace();
            return false;
        }
        
        return true;
    }//End recreateThumb method
	
	/**
	 * Rereads size and modification time from disk, using FileManager.getTotalSize for
	 * directories, and writes them with the thumbnail state and page count; the encrypted flag is
	 * written as 0. Level 1 goes to file_info by path and local type, any other level to
	 * folder_info by m_strFolderInfo and name. m_date is replaced only after the write.
	 */
	public boolean updateModifyTimeToDB(SQLiteDatabase db){
    if (m_strFullPathName== null || db== null){
      MyLog.e("BaseFileInfo", "updateModifyTimeToDB : Over . m_strFullPathName is " + m_strFullPathName);
      return false;
    }
    try{
      ContentValues newValues = new ContentValues();
      File file = new File(m_strFullPathName);
      
      if (file.isDirectory())
            m_lSize = FileManager.getTotalSize(m_strFullPathName);
      else 
            m_lSize = file.length();
      
      Date date = new Date(file.lastModified());
      newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_DATE, date.getTime());
      
	  if (m_bThumbnailAvail){
	    newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_EXIST, 1);
	  }
	  else{
	    newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_EXIST, 0);
	  }
	  newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);
	  
      newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_SIZE, m_lSize);
      newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_ISENCRYPTED, 0);
      newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_TOTAL_PAGE, m_nTotalPages);
      
      if(m_nFolderLevel == 1) {
	        synchronized(db)
	        {
	          db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
	                   newValues, 
	                   com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
	                   new String[]{ m_strFullPathName, "" + m_nLocalType});
	        }
      }
      else {
	        synchronized(db)
	        {
	         db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                     newValues, 
                     com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ?", 
                     new String[]{m_strFolderInfo, m_strName});
	        }
      }
      m_date = date;
      return true;
    }
    catch(SQLiteException e){
        Log.e("BaseFileInfo", "Failed update thumbnails record to the database");
        MyLog.e("BaseFileInfo", "updateModifyTimeToDB :Failed update thumbnails record to the database.", e);
        e.printStackTrace();
    }
    return false;
  }
	
	/**
	 * Stores lCloudlastModifyTime in the table named by strTable: file_info by path and local
	 * type, or folder_info by name and m_strCloudFolderInfo. Any other table name writes nothing
	 * and still returns true.
	 */
	public boolean updateCloudModifyTimeToDB(SQLiteDatabase db, long lCloudlastModifyTime, String strTable){
	    if (m_strFullPathName== null || db== null){
	      MyLog.e("BaseFileInfo", "updateCloudModifyTimeToDB : Over . m_strFullPathName is " + m_strFullPathName);
	      return false;
	    }
	    try{
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_MODIFICATION_DATE, lCloudlastModifyTime);
        
        synchronized(db)
        {
          if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
          {
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                       newValues, 
                       com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                       new String[]{ m_strFullPathName, "" + m_nLocalType});
          }
          else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
          {
            db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                    newValues, 
                    com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
                    new String[]{ m_strName, m_strCloudFolderInfo});
          }
          return true;
        }
	    }
	    catch(SQLiteException e){
	        Log.e("BaseFileInfo", "Failed update m_dateCloudLastModifyDate record to the database");
	        MyLog.e("BaseFileInfo", "updateCloudModifyTimeToDB :Failed update thumbnails record to the database.", e);
	        e.printStackTrace();
	    } 
	    return false;
	}
	
 /**
  * strToken is the old cloud_file_guid: every file_info row holding it gets the current remote
  * path and the last cloud modify date, which must be non-null. folder_info is not touched.
  */
 public boolean updateDBRemotePath(String strToken, SQLiteDatabase db){
    if (strToken== null || db== null){
      MyLog.e("BaseFileInfo", "updateColdRemotePath : Over . oldRemotePath is " + strToken);
      return false;
    }
    try{
      ContentValues newValues = new ContentValues();
      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID, getRemotePath());
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_MODIFICATION_DATE, getCloudLastModifyDate().getTime());
        
        synchronized(db)
        {
          db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                   newValues, 
                   com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID + " = ?",                           
                   new String[]{strToken});
          return true;
        }
    }
    catch(SQLiteException e){
        Log.e("BaseFileInfo", "Failed update oldRemotePath record to the database");
        MyLog.e("BaseFileInfo", "oldRemotePath :Failed update thumbnails record to the database.", e);
        e.printStackTrace();
    } 
    return false;
}

/**
 * Moves folder_info rows from strPath to the current folder path: each row whose folder path
 * starts with strPath has every occurrence of strPath replaced, so "/d/A/x" becomes "/d/B/x" when
 * the folder path is "/d/B". With a null folder path the rows are rewritten unchanged. The whole
 * loop runs under the db lock.
 */
public boolean updateDBFolderFiles(String strPath, SQLiteDatabase db){
  if (strPath== null || db== null){
    MyLog.e("BaseFileInfo", "updateColdRemotePath : Over . oldRemotePath is " );
    return false;
  }
  try{
    Cursor c = null;
    synchronized(db)
    {
       c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
	     			        	 		    new String[]{ 
	     							        com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH},
	     							        com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " like ?",
	     							        new String[]{strPath + "%"},
										           null, null, null);
       
     
       while (c.moveToNext()) {
           ContentValues values = new ContentValues();

           String sFileFolder = c.getString(0);
          
           if(getFolderPath() != null)
           {
             sFileFolder = sFileFolder.replace(strPath, getFolderPath());
               
           }   
           values.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH, sFileFolder);
           db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                     values, 
                     com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                 
                     new String[]{ c.getString(0)});
       }
       
       if(c != null)
        c.close();
      
      return true;
    }
  }
  catch(SQLiteException e){
      Log.e("BaseFileInfo", "Failed update oldRemotePath record to the database");
      MyLog.e("BaseFileInfo", "oldRemotePath :Failed update thumbnails record to the database.", e);
      e.printStackTrace();
  } 
  return false;
}

	/**
	 * Writes nJpgNum to cloud_folder_jpg_num on the file_info row for this path and local type,
	 * leaving m_nCloudFolderPageNum unchanged.
	 */
	public boolean updateFolderJpgNumToDB(SQLiteDatabase db, int nJpgNum){
	    if (m_strFullPathName== null || db== null){
	      MyLog.e("BaseFileInfo", "updatFolderJpgNumToDB : Over . m_strFullPathName is " + m_strFullPathName);
	      return false;
	    }
	    try{
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FOLDER_JPG_NUM, nJpgNum);
        
        synchronized(db)
        {
          db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                   newValues, 
                   com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                   new String[]{ m_strFullPathName, "" + m_nLocalType});
          return true;
        }
	    }
	    catch(SQLiteException e){
	        Log.e("BaseFileInfo", "Failed update m_nCloudFolderPageNum record to the database");
	        MyLog.e("BaseFileInfo", "updatFolderJpgNumToDB :Failed update thumbnails record to the database.", e);
	        e.printStackTrace();
	    } 
	    return false;
	}
	
	/**
	 * Writes date, size, pages, thumbnail state, modification date (0 when null), remote path and
	 * drive id to the file_info row for this path and local type, whatever the folder level;
	 * folder_info is never touched.
	 */
	public boolean updateFolderToDB(SQLiteDatabase db){
	    if (m_strFullPathName== null || db== null){
	      MyLog.e("BaseFileInfo", "updateFolderToDB : Over . m_strFullPathName is " + m_strFullPathName);
	      return false;
	    }
	    try{
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_DATE, m_date.getTime());  
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_SIZE, m_lSize);  
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_TOTAL_PAGE, m_nTotalPages);
        
        if (m_bThumbnailAvail){
    	    newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_EXIST, 1);
    	  }
    	  else{
    	    newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_EXIST, 0);
    	  }
    	  newValues.put(BaseFileInfo.COLUMN_THUMBNAIL_FULLPATH, m_strThumbnailPathName);
        
        if(m_dateCloudLastModifyDate != null){
            newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_MODIFICATION_DATE, m_dateCloudLastModifyDate.getTime());
        }
        else {
        	newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_MODIFICATION_DATE, 0);
        }

        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID, m_strRemotePath);
        newValues.put(COLUMN_CLOUD_GD_ID, m_strGoogleDriveID);
        
        synchronized(db)
        {
          db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                   newValues, 
                   com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                   new String[]{ m_strFullPathName, "" + m_nLocalType});
          return true;
        }
	    }
	    catch(SQLiteException e){
	        Log.e("BaseFileInfo", "Failed update m_nCloudFolderPageNum record to the database");
	        MyLog.e("BaseFileInfo", "updateFolderToDB :Failed update thumbnails record to the database.", e);
	        e.printStackTrace();
	    } 
	    return false;
	}
	
  /**
   * Sets cloud_is_local_edit in file_info by path and local type, or in folder_info by name and
   * m_strCloudFolderInfo. The null checks apply only when strTable is file_info, and any other
   * table name returns true without writing.
   */
  public boolean updateLocalEditToDB(SQLiteDatabase db, int nIsLocalEdit, String strTable){
    if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
    {
        if(m_strFullPathName== null || db== null)
        {
          MyLog.e("BaseFileInfo", "updatLocalEditToDB : Over . m_strFullPathName is " + m_strFullPathName);
          return false;
        }
    }
    
    try{
      ContentValues newValues = new ContentValues();
      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_IS_LOCALEDIT, nIsLocalEdit);
        
        synchronized(db)
        {
            if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
            {
               db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                       newValues, 
                       com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                       new String[]{ m_strFullPathName, "" + m_nLocalType});              
            }
            else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
            {
                 db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                         newValues, 
                         com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
                         new String[]{ m_strName, m_strCloudFolderInfo});
            }

          return true;
        }
    }
    catch(SQLiteException e){
        Log.e("BaseFileInfo", "Failed update m_bIsLocalEdit record to the database");
        MyLog.e("BaseFileInfo", "updatLocalEditToDB :Failed update thumbnails record to the database.", e);
        e.printStackTrace();
        
    }       
    return false;
  }
  
  /**
   * Writes strGUID as cloud_file_guid, plus the drive id when the cloud type is "GoogleDrive". For
   * folder_info the folder path is m_strCloudFolderInfo, or when that is empty the parent of the
   * full path, so "/d/A/scan.pdf" gives "/d/A". Returns true for any table name once the db and
   * path checks pass.
   */
  public boolean updateRemotePathToDB(SQLiteDatabase db, String strGUID, String strTable)
  {
    if (db == null)
    {
        MyLog.e("BaseFileInfo", "updateRemotePathToDB . db is null" );         
        return false;
    }
    
    if (m_strFullPathName== null || m_strFullPathName.equals(""))
    {
        MyLog.e("BaseFileInfo", "updateRemotePathToDB . m_strFullPathName is " + m_strFullPathName);         
        return false;
    }
    
    try{
      ContentValues newValues = new ContentValues();
      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID, strGUID);
        if(CloudPreferenceInfo.getInstance().getCloudType().equals("GoogleDrive")) {
          newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_GD_ID, m_strGoogleDriveID);
        }
        
        synchronized(db)
        {
          if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
          {
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                       newValues, 
                       com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                       new String[]{ m_strFullPathName, "" + m_nLocalType});
          }
          else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
          {
        	  String strCloudFolderInfo = m_strCloudFolderInfo;
        	  if((strCloudFolderInfo == null || strCloudFolderInfo.equals(""))
        			  && m_strFullPathName.indexOf(File.separator) != -1)
        	  {
        		  strCloudFolderInfo = m_strFullPathName.substring(0, m_strFullPathName.lastIndexOf(File.separator));
        	  }
          db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                    newValues, 
                    com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                           
                    new String[]{m_strName, strCloudFolderInfo});
          }
          return true;
        }
    }
    catch(SQLiteException e){
        Log.e("BaseFileInfo", "Failed update m_strCloudGUID record to the database");
        MyLog.e("BaseFileInfo", "updatCloudGUIDToDB :Failed update thumbnails record to the database.", e);
        e.printStackTrace();
    } 
    return false;
  }
  
  /**
   * In file_info the row is matched by full path and by its date column equal to m_date in
   * milliseconds, so m_date must be set. In folder_info it is matched by the original name held before this call, plus
   * m_strFolderInfo.
   */
  public boolean updateOriNameToDB(SQLiteDatabase db, String strOriName, String strTable)
  {
    // Only the file_info case requires a full path; the folder_info case needs just the db.
    if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
    {
        if(m_strFullPathName== null || db== null)
        {
          MyLog.e("BaseFileInfo", "updatLocalEditToDB : Over . m_strFullPathName is " + m_strFullPathName);
          return false;
        }
    }
    else
    {
        if(db == null)
        {
          MyLog.e("BaseFileInfo", "updatLocalEditToDB : Over . m_strFullPathName is " + m_strFullPathName);
          return false;
      }
    }
    
    try{
      ContentValues newValues = new ContentValues();
      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_FILE_ORINAME, strOriName);
        
        synchronized(db)
        {
          if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
          {
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                       newValues, 
                       com.belnonex.pfu.file.BaseFileInfo.COLUMN_DATE + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ?",
                       new String[]{ String.valueOf(m_date.getTime()), m_strFullPathName});
          }
          else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
          {
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
              newValues, 
              com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
              new String[]{m_strOriName, m_strFolderInfo});
          }
          return true;
        }
    }
    catch(SQLiteException e){
        Log.e("BaseFileInfo", "Failed update m_strOriName record to the database");
        MyLog.e("BaseFileInfo", "updatLocalEditToDB :Failed update thumbnails record to the database.", e);
        e.printStackTrace();
    }       
    return false;
  }
	
	/**
	 * First refreshes date, size and thumbnail state from disk through updateModifyTimeToDB,
	 * ignoring its result, then sets cloud_is_uploaded. For folder_info the folder path is
	 * m_strFolderInfo, or the parent of the full path when that is empty.
	 */
	public boolean updateIsUploadedToDB(SQLiteDatabase db, int nIsUploaded, String strTable){
	    if (m_strFullPathName== null || db== null){
	      MyLog.e("BaseFileInfo", "updateIsUploadedToDB : Over . m_strFullPathName is " + m_strFullPathName);
	      return false;
	    }
	    
	    try{
	      updateModifyTimeToDB(db);
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_IS_UPLOADED, nIsUploaded);
        
        synchronized(db)
        {
            if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
            {
                db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                         newValues, 
                         com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                         new String[]{m_strFullPathName, "" + m_nLocalType});
            }
            else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
            {
            	String strCloudFolderInfo;
              if (m_strFolderInfo == null || m_strFolderInfo.equals(""))
                    strCloudFolderInfo = m_strFullPathName.substring(0, m_strFullPathName.lastIndexOf(File.separator));
              else
                    strCloudFolderInfo = m_strFolderInfo;
                
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                    newValues, 
                    com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
                    new String[]{m_strName, strCloudFolderInfo}); 
            }
          return true;
        }
	    }
	    catch(SQLiteException e){
	        Log.e("BaseFileInfo", "Failed update nIsUploaded record to the database");
	        MyLog.e("BaseFileInfo", "updateIsUploadedToDB :Failed update thumbnails record to the database.", e);
	        e.printStackTrace();
	    } 
	      
	    return false;
	}
	
	/**
	 * Sets file_local_type. The file_info match uses the full path alone, so every row for that
	 * path takes the new type. m_nLocalType itself is not changed, so later path-and-type lookups
	 * still use the old value until setFileLocalType is called.
	 */
	public boolean updateLocalOnly(SQLiteDatabase db, int nFileLocalType, String strTable){
	    if (m_strFullPathName== null || db== null){
	      MyLog.e("BaseFileInfo", "updateIsUploadedToDB : Over . m_strFullPathName is " + m_strFullPathName);
	      return false;
	    }
	    
	    try{
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE, nFileLocalType);
        
        synchronized(db)
        {
            if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME))
            {
                db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                         newValues, 
                         com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ?",                           
                         new String[]{ m_strFullPathName});
            }
            else if (strTable.equals(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME))
            {
              db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                            newValues, 
                            com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
                            new String[]{m_strName, m_strFolderInfo});
            }
          return true;
        }
	    }
	    catch(SQLiteException e){
	        Log.e("BaseFileInfo", "Failed update nIsUploaded record to the database");
	        MyLog.e("BaseFileInfo", "updateIsUploadedToDB :Failed update thumbnails record to the database.", e);
	        e.printStackTrace();
	    } 
	      
	    return false;
	}
	
	/**
	 * Returns the modification date of the first cloud_file_info row with this guid, or null when
	 * nothing matches, an argument is null or the query fails.
	 */
	public Date getCloudModifyDateFromDB(SQLiteDatabase db, String strFileGuid) {
	    if (strFileGuid== null || db== null){
	      MyLog.e("BaseFileInfo", "getCloudModifyDateFromDB : Over . strFileGuid is " + m_strFullPathName);
	      return null;
	    }
	    Date date = null;
	    try
	    {
	      Cursor c = null;
	      synchronized(db)
	      {
	        c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_CLOUD_FILEINFO, new String[]{com.belnonex.pfu.file.BaseFileInfo.COLUMN_MODIFICATION_DATE}, 
	                com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID + " = ? ", new String[]{strFileGuid},
	                null, null, null);
	        if (c != null && c.getCount() != 0)
	        {
	          c.moveToFirst();
	          date = new Date(c.getLong(0));
	        }
	        if (c != null){
	          c.close();
	        }
	      }
	    } catch (SQLiteException e) {
	      e.printStackTrace();
	    }
	    return date;
	  }
	
	/**
	 * Reads file_need_delete from file_info by path when the level is 1, else from folder_info by
	 * name and m_strFolderInfo. Returns 0 when db is null, no row matches or the query fails, so 0
	 * cannot be told apart from a missing row.
	 */
	public int getNeedDelete(SQLiteDatabase db){
	    int nNeedDelete = 0;
	    if ( db== null){
		      MyLog.e("BaseFileInfo", "getNeedDelete : Over . m_strFullPathName is " + m_strFullPathName);
		      return 0;
		    }
	    try
	    {
	      Cursor c = null;
	      synchronized(db)
	      {
	    	  
	    	if (m_nFolderLevel == 1) {  
		        c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
		              new String[]{com.belnonex.pfu.file.BaseFileInfo.COLUMN_NEED_DELETE}, 
		              com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? ",      
		              new String[]{ m_strFullPathName},
		              null, null, null);
	    	} 
	    	else {
	    		c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
	    	            new String[]{com.belnonex.pfu.file.BaseFileInfo.COLUMN_NEED_DELETE}, 
	    	            	 
	    	              com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME + "." + com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + "=? and " +
	    	              com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME + "." + com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + "=?",      
	    	              new String[]{ m_strName, m_strFolderInfo},
	    	              null, null, null);
	    	}
	        if (c != null && c.getCount() != 0)
	        {
	          c.moveToFirst();
	          nNeedDelete = c.getInt(0);
	        }
	        if (c != null){
	          c.close();
	        }
	      }
	    } catch (SQLiteException e) {
	      e.printStackTrace();
	    }
	    return nNeedDelete;
	  }
	
	/**
	 * Looks up the stored cloud size: level 1 uses cloud_file_info by remote path, other levels
	 * cloud_folder_info by name and remote path. Returns 0 when db is null, nothing matches or the
	 * query fails.
	 */
	public long getCloudFileSizeFromDB(SQLiteDatabase db) {
	    long lFileSize = 0;
	    if ( db== null) {
	      MyLog.e("BaseFileInfo", "getCloudFileSize : Over . m_strFullPathName is " + m_strFullPathName);
	      return 0;
	    }
	    try
	    {
	      Cursor c = null;
	      synchronized(db)
	      {
	        if (m_nFolderLevel == 1) {	      
		    	c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_CLOUD_FILEINFO, new String[]{com.belnonex.pfu.file.BaseFileInfo.COLUMN_SIZE}, 
		                com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID + " = ? ", new String[]{m_strRemotePath},
		                null, null, null);
		    } 
		    else {
		        c = db.query(com.belnonex.pfu.file.BaseFileInfo.TABLE_CLOUD_FOLDERINFO, new String[]{com.belnonex.pfu.file.BaseFileInfo.COLUMN_SIZE}, 
		                com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME + " = ? and " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_CLOUD_FILE_GUID + " = ?", new String[]{m_strName, m_strRemotePath},
		                null, null, null);
		    }
	        
	        if (c != null && c.getCount() != 0)
	        {
	          c.moveToFirst();
	          lFileSize = c.getLong(0);
	          Log.i("CloudAPIManager", "Download File Size : " + lFileSize);
	        }
	        if (c != null){
	          c.close();
	        }
	      }
	    } catch (SQLiteException e) {
	      e.printStackTrace();
	    }
	    return lFileSize;
	  }
  
  /**
   * Sets cloud_is_local_edit on the file_info row and, for type 3, on every folder_info row whose
   * folder path equals this full path, which are the rows stored directly in it. db must be
   * non-null.
   */
  public boolean updateLocalEditToDB2(SQLiteDatabase db, int nIsLocalEdit){
	    try{
	      ContentValues newValues = new ContentValues();
	      
        newValues.put(com.belnonex.pfu.file.BaseFileInfo.COLUMN_IS_LOCALEDIT, nIsLocalEdit);
        
        synchronized(db)
        {
            db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_NAME, 
                    newValues, 
                    com.belnonex.pfu.file.BaseFileInfo.COLUMN_NAME_FULLPATH + " = ? AND " + com.belnonex.pfu.file.BaseFileInfo.COLUMN_LOCAL_TYPE + " = ? ",                           
                     new String[]{ m_strFullPathName, "" + m_nLocalType});
            if (m_nFileType == 3)
            {
                db.update(com.belnonex.pfu.file.BaseFileInfo.TABLE_FOLDER_NAME, 
                    newValues, 
        		            com.belnonex.pfu.file.BaseFileInfo.COLUMN_FOLDER_PATH + " = ?",                          
        		            new String[]{m_strFullPathName});  
            }

          return true;
        }
	    }
	    catch(SQLiteException e){
	        e.printStackTrace();
	        
	    }       
	    return false;
	  }
	
	/**
	 * Deletes the thumbnail and page-1 preview found by their derived names in the files
	 * directory, not by the stored thumbnail path. Failures are only logged, and fields and rows
	 * are left as they are.
	 */
	protected void clearThumbnailAndPreview(Context context){
	    
	        String strBaseDir = context.getFilesDir().getAbsolutePath();
	        String strPathName = strBaseDir + File.separator + getThumbnailName();
	        if (strPathName!= null){
	            File fileThumbnail = new File(strPathName);
	            if (fileThumbnail.exists()){
	                if (!fileThumbnail.delete()){
	                    Log.w(Tag, "Failed to delete thumnail file.");
	                    MyLog.e(Tag,  "Failed to delete thumnail file.");
	                    
	                }
	            }
	            else{
	                Log.w(Tag, "Thumnail file does not exist.");
	            }
	        }
	        
	        //Delete preview JPEG.
	        String strPreviewPathName = strBaseDir + File.separator + getPreviewName(1);
	        if (strPreviewPathName != null){
	            File filePreview = new File(strPreviewPathName);
	            if (filePreview.exists()){
	                if (!filePreview.delete()){
	                    Log.w(Tag, "Failed to delete preview file.");
	                    MyLog.e(Tag,  "Failed to delete preview file.");
	                }
	            }
	            else{
	                Log.w(Tag, "Preview file does not exist.");
	            }
	        }
	    }
  
  /**
   * Appends this entry at the tail of FileManager.m_list under its lock without notifyAll, unlike
   * the retrieve methods, which add at the head and notify.
   */
  public void thumbModifiy(Context context){
    
    synchronized (FileManager.m_list) {  
      FileManager.m_list.add(this);                
    }
    
  }
  
}
