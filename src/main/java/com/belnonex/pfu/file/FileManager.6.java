package com.belnonex.pfu.file;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

public class FileManager
{
	static private String m_strFilter = null;
	
	//temp file list , similar to current fragment
	static public ArrayList<BaseFileInfo> mTempFileList = null;
	// a duplicate of all element with search filter
	static public ArrayList<BaseFileInfo> mSearchFileList = null;
	
	static private SQLiteDatabase db = null;
	
	// array list for recording file information
	static public LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	//a array for scanner mode , list all the folder path 
	public ArrayList<String> m_receiveFileList;
	
	// record the file count
	private int m_nFileCnt = 0;
	
	private enum enmFileManagerErr
	{
		errNone,
		errDBNull,
		errOpenCursor,
		errMoveCursor,
		errFileNotExist,
		errUnknownType,
		errInitFileInfo,
		errAddToDB,
		errClearDB,
		errRemoveFromList,
		errRename
	};
	
	// only for ssjgps jpg flag
	private boolean  bModifyWhenRefresh = false ; 
	
	/**
	 * removes all .ssjpgs folders (type 3) and PDF files (type 2) from the file list
	 * 
	 */
	public static ArrayList<BaseFileInfo> getFolderJpgs() {
		// Matching entries are dropped through it.remove(), so the list can shrink while it is
		// walked without a ConcurrentModificationException. getFileList() is called again for the
		// result.
		if(FileManager.getFileList()!=null){
			Iterator<BaseFileInfo> it = FileManager.getFileList().iterator();
			while(it.hasNext()){
				BaseFileInfo file = it.next();
				if(file.getFileType()==3||file.getFileType()==2){
					it.remove();
				}
			}
			return FileManager.getFileList();
		}
		return null;
	}
	/**
	 * extract all the file in the folder  
	 * 
	 */
	public static ArrayList<BaseFileInfo> getJpgs(BaseFileInfo child){
		return child.getSubFileList();
	}
	
	/**
	 * method to get all the item of FileInfo list in the present fragment  
	 * 
	 */
	public synchronized ArrayList<BaseFileInfo> getList(){
		return mTempFileList;
	}
	
	/**
	 * method to get a certain FileInfo with given position in the list
	 * 
	 * @param position - the position of the FileInfo in the list
	 * @return FileInfo - the found FileInfo, or return null.
	 */
	public synchronized BaseFileInfo getItem(int position){
		if(mTempFileList == null){
			return null;
		}
		// Positions at or past the end of the list return null instead of throwing.
		if(position < mTempFileList.size()){
			return mTempFileList.get(position);
		}else{
			return null;
		}
	}
	
	/**
	 * method to get a certain FileInfo with given full path name with suffix 
	 * 
	 * @param filePath - the full path + name of the file which we want to get it's FileInfo
	 * @return FileInfo - the found FileInfo, or return null.
	 */
	public synchronized BaseFileInfo getItemForFilePath(String filePath){
		if(mTempFileList == null){
			return null;
		}
		for(int i = 0; i<mTempFileList.size(); i++){
			// Entries with no full path are skipped. Matching is an exact, case-sensitive string
			// compare, and the first match wins.
			if(mTempFileList.get(i).getFullPathName() != null){
				if(mTempFileList.get(i).getFullPathName().equals(filePath)){
					return mTempFileList.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * method to get the Creator information. 
	 * 
	 * @param context - context of this activity.
	 * @return String - creator info string.
	 */
	public String getCreatorInfo(Context context){
		MyLog.addLog("FileManager", "getCreatorInfo : begin", false);
		String creatorInfo = "PFU ScanSnap Connect Application " + getVersionName(context) + " for Android #";
		MyLog.addLog("FileManager", "getCreatorInfo : over" + creatorInfo, false);
		return creatorInfo;
	}
	
	public String getCreatorInfoForEScan(Context context){
		MyLog.addLog("FileManager", "getCreatorInfoForEScan : begin", false);
		String creatorInfo = "PFU ScanSnap Connect Application " + getVersionName(context)   +" Quality for e-Scan for Android #";
		MyLog.addLog("FileManager", "getCreatorInfoForEScan : over" + creatorInfo, false);
		return creatorInfo;
	}

	public ArrayList<String> getScanFileList( ConnectionManager mConnectionManager){
		// removeBlankPaperPath runs before the field is read, so whatever it changes in
		// m_receiveFileList is already in the returned list.
		removeBlankPaperPath(mConnectionManager);
		
		return m_receiveFileList;
	}

	/**
	 * 
	 * @return the last one or two scanned file paths, or null
	 */
	public ArrayList<String> getItemFromScanList( boolean DoubFace) {
		
		MyLog.addLog("FileManager", "getItemFromScanList : Begin", false);
		
		ArrayList<String>  returnlist = new ArrayList<String> ();
		String tempScan=null;
		// A null or empty list returns null in both modes.
		if( m_receiveFileList != null && m_receiveFileList.size() > 0){
			if( !DoubFace ){
				//get one item
				MyLog.addLog("FileManager", "getItemFromScanList : get one file", false);
				// In single mode only the newest entry is taken. For [a, b, c] the result is [c].
				tempScan = m_receiveFileList.get(m_receiveFileList.size()-1);
				returnlist.add(tempScan);
			}else{
				//get two item
				MyLog.addLog("FileManager", "getItemFromScanList : get two file", false);
				// In duplex mode the last two entries are returned oldest first. For [a, b, c] the
				// result is [b, c]. A single entry gives null.
				if(m_receiveFileList.size() > 1){
					tempScan = m_receiveFileList.get(m_receiveFileList.size()-2);
					returnlist.add(tempScan);
					returnlist.add(m_receiveFileList.get(m_receiveFileList.size()-1));
				}else{
					MyLog.addLog("FileManager", "getItemFromScanList : Over : m_receiveFileList.size() <= 1", false);
					return null;
				}
			}
		}else{
			MyLog.addLog("FileManager", "getItemFromScanList : Over : m_receiveFileList == null", false);
			return null;
		}
		MyLog.addLog("FileManager", "getItemFromScanList : Over ;the size of list is "+m_receiveFileList.size(), false);
		return returnlist;
	}

	
	
	
	/**
	 * method to update the folder info in the database when the folder has pages
     * 
     * @param context - context of the activity.
     * @param fileinfo - fileinfo of the folder
     * @param folderPath - scanfolder path
	 */
	private void updateFolderWhenRefresh(Context context, BaseFileInfo fileinfo, String folderPath){
		
		File scansnapFolder = new File(folderPath);
		
		//compare + modify + reparse
		if (fileinfo.m_nTotalPages != 0) {
			ContentValues values = new ContentValues();
			fileinfo.m_date = new Date(scansnapFolder.lastModified());
			
			// total_page is only written for local type 1. For other local types the stored count
			// is kept.
			if (fileinfo.getFileLocalType() == 1){
				values.put("total_page", fileinfo.m_nTotalPages);
			}
			values.put("file_size", fileinfo.m_lSize);
			values.put("file_date", fileinfo.m_date.getTime());
			// The stored thumbnail is marked absent on every update.
			values.put("thumbnail_exist", false);
			values.put("thumbnail_fullpath", fileinfo.m_strThumbnailPathName);
			
			synchronized (db) {
				// Level 1 rows live in file_info, keyed by full path and local type. Deeper rows
				// live in folder_info, keyed by name and parent folder path.
				if(fileinfo.getFolderLevel() == 1){
					//File Level is 1
					//file_name_fullpath = ? AND file_local_type = ?
					db.update("file_info", values, "file_name_fullpath = ? AND file_local_type = ? ", 
							new String[] { folderPath, fileinfo.getFileLocalType() + "" });
				}else{
					db.update("folder_info", values, "file_name= ? and files_in_folder_path = ? ", 
							new String[]{fileinfo.getName(), fileinfo.getFolderPath()});
				}
			}
		}
		
	}

	 /** 
	  * method to synchronize the jpg entries of a folder with the database when refreshing
	  * 
     * @param context - context of the activity.
     * @param fileinfo - fileinfo of the ssjpgs folder
     * @param ssjpgs - scanfolder path
	 */
	private void updateFolderInfoWhenRefresh(Context context, BaseFileInfo fileinfo, String ssjpgs) {// ssjpgs

		/* 1. New file list created in the file system
		 * 2. Get the cursors for the files avaialble in db 
		 * 3. Add newly available files to the database */
		File upssjpgs = new File(ssjpgs);			// get ssjpgs file
		
		File[] jpegFiles = upssjpgs.listFiles();			//ssjpgs files
		// listFiles() gives null when the path is not a directory or cannot be read. In that case
		// only a log line is written.
		if(jpegFiles != null){
			Arrays.sort(jpegFiles, new FileComparator(2));
			// An empty folder is removed, and its pages are taken off the running file count.
			if(jpegFiles.length <= 0){
				deleteFile(context, fileinfo);
				m_nFileCnt -= fileinfo.getTotalPages();
				doNotifyDataSetChanged();
				return;
			}
			Cursor cursor = null;				// the cursor is using to query the ssjpgs file (ssjpgsFlie)
			
			// check whether the files in ssjpgs folder are changed
			synchronized (db) {
				cursor = db.query(true, "folder_info", 
						new String[] {
							"files_in_folder_path",
							"file_name",
							"file_date", 
							"file_size", 
							"total_page", 
							"thumbnail_exist", 
							"thumbnail_fullpath",
							"file_type"}, 
							"files_in_folder_path = ?",
							new String[]{ssjpgs}, 
							null, null, null, null);//files_in_folder_path == ssjpgs
			}
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				
				//whether this file is existed
				while (!cursor.isAfterLast()) {
					// The file path is rebuilt from the stored parent path plus the stored name.
					File sssjpgsFile = new File(cursor.getString(0) + File.separator + cursor.getString(1));
					boolean exist = sssjpgsFile.exists();
					long dbModifyTime = cursor.getLong(2);
					long ssjgpModifyTime = sssjpgsFile.lastModified();
					//whether this file is the same before 
					boolean modify = dbModifyTime != ssjgpModifyTime;
					long dbSize = cursor.getLong(3);
					long ssjgpSize = sssjpgsFile.length();
					if(dbSize != ssjgpSize){
						modify |= true;
					}
					if (!exist || modify) {
						synchronized (db) {
							//file_name = ? and files_in_folder_path = ?
							db.delete("folder_info", "file_name = ? and files_in_folder_path = ?", 
									new String[]{cursor.getString(1), cursor.getString(0)});
							bModifyWhenRefresh = true;
						}
						fileinfo.m_nTotalPages--;
						fileinfo.m_lSize -= cursor.getLong(3);
						m_nFileCnt--;
					}
					cursor.moveToNext();
				}
			}
			
			if(cursor != null){
				cursor.close();
			}
			
			// Pages are recounted from zero below. The size is not reset: it still holds the
			// stored total minus the rows deleted above, so only newly added files add to it.
			fileinfo.m_nTotalPages = 0;
			// Every listed entry is subtracted first, and each accepted jpeg adds one back.
			// Example: 5 entries with 4 valid jpegs gives a net change of -1.
			m_nFileCnt -= jpegFiles.length;
			 
			for(int i = 0; i < jpegFiles.length; i++){
		
					String fileName = jpegFiles[i].getAbsolutePath();
					// Hidden files are never counted.
					if(jpegFiles[i].getName().startsWith(".")){
						continue;
					}
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Only the header is read, so no pixels are allocated. outMimeType stays null
					// for anything BitmapFactory cannot decode.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(jpegFiles[i].getAbsolutePath(), options);
					
					if(options.outMimeType == null){
						continue;
					} else{
						int position = fileName.lastIndexOf(".");
						
						// when position == -1 , means it has no "."
						if(position != -1){
							// A file must have a jpg or jpeg extension (any case) and also decode
							// as image/jpeg. "a.JPG" holding PNG data is skipped.
							String format = fileName.substring(position+1, fileName.length()).toLowerCase();
							if(format == null || 
									!(format.equals("jpg") || format.equals("jpeg"))){
								continue;
							}
							if(options.outMimeType == null 
									|| !options.outMimeType.equals("image/jpeg")){
								continue;
							}
	
							cursor = null;
							synchronized (db) {
								cursor = db.query(true, "folder_info", 
										new String[] {
										"files_in_folder_path",
										"file_name",
										"file_date", 
										"file_size", 
										"total_page", 
										"thumbnail_exist", 
										"thumbnail_fullpath",
										"file_type"}, 
										"file_name = ? and files_in_folder_path = ?", 
										new String[]{jpegFiles[i].getName() ,ssjpgs}, null, null, null, null);
							}
							// The row survived the first pass, so it still matches disk and only
							// the page is counted.
							if(cursor != null && cursor.getCount() > 0){
								//already in the database, just count the page
								fileinfo.m_nTotalPages++;
								m_nFileCnt++;
								continue;
							}
							//add folder info
							BaseFileInfo fileItem = new JpgFileInfo();
							fileItem.m_strFullPathName = jpegFiles[i].getAbsolutePath();
							fileItem.m_strName = jpegFiles[i].getName();
							fileItem.m_strFolderInfo = jpegFiles[i].getParent();
							fileItem.m_date = new Date(jpegFiles[i].lastModified());
							fileItem.m_nTotalPages = 1;
							fileItem.m_lSize = jpegFiles[i].length();
							fileItem.m_nFileType = 1;
							fileItem.m_nFolderLevel = 2;
							// If addToDB fails, the error is recorded, and the file counts toward
							// neither pages nor size.
							if(!fileItem.addToDB(db, true, ssjpgs)){
								setError(enmFileManagerErr.errAddToDB);
							}else{
								fileinfo.m_nTotalPages++;
								fileinfo.m_lSize += jpegFiles[i].length();
								m_nFileCnt++;
								bModifyWhenRefresh = true;
							}							
						}else{
							continue;
						}
					}
				}
			
			// With pages left, the folder is only rewritten and re-listed when something changed.
			// With none left, it is deleted.
			if(fileinfo.m_nTotalPages != 0){
				if(bModifyWhenRefresh){
					// The flag is cleared first, so the next folder starts unmodified.
					bModifyWhenRefresh = false;
					if(fileinfo.m_bThumbnailAvail&&fileinfo.m_strThumbnailPathName!=null){
						File thumbnail = new File(fileinfo.m_strThumbnailPathName);
						if(thumbnail.exists()){
							if (!thumbnail.delete()) {
								Log.w("FileManager", "Failed to delete thumnail file.");
								MyLog.e("FileManager", "Failed to delete thumnail file.");
							}
						}else{
							Log.w("FileManager", "Thumnail file does not exist.");
						}
						fileinfo.m_strThumbnailPathName = null;
						fileinfo.m_bThumbnailAvail = false;
					}
					
					// The preview lives in the app's files directory and is deleted so it no
					// longer reflects the old pages.
					String prevFullPathName = context.getFilesDir().getAbsolutePath() + File.separator + fileinfo.getPreviewName(1);
					if(null != prevFullPathName)
					{
						File file = new File(prevFullPathName);
						if(file.exists()){
							if (!(file.delete())) {
								Log.w("FileManager", "Failed to delete preview file.");
								MyLog.e("FileManager", "Failed to delete preview file.");
							}
						}else{
							Log.w("FileManager", "Preview file does not exist.");
						}
					}
					
					
					ContentValues values = new ContentValues();
					// The folder row takes the folder's own lastModified, not that of any page.
					fileinfo.m_date = new Date(upssjpgs.lastModified());
					values.put("total_page", fileinfo.m_nTotalPages);
					values.put("file_size", fileinfo.m_lSize);
					
					values.put("file_date", fileinfo.m_date.getTime());
					values.put("thumbnail_exist", false);
					values.put("thumbnail_fullpath", fileinfo.m_strThumbnailPathName);
					synchronized (db) {
						db.update("file_info", values, "file_name_fullpath = ? AND file_local_type = ? ", 
								new String[] { ssjpgs, fileinfo.getFileLocalType() + "" });
					}
					
					// Refreshed folders go to index 0 so they show first.
					if(FileManager.mSearchFileList!=null){
						FileManager.mSearchFileList.add(0, fileinfo);
					}
					mTempFileList.add(0, fileinfo);
					doNotifyDataSetChanged();
					
				}
			}else{
				deleteFile(context, fileinfo);
			}
			
		}else{//folder don not have scansnap jgpg file
			MyLog.d("FileManager", "updateFolderInfoWhenRefresh : Scansnap jpegFiles = null");
		}
		
	}
	
	/**
	 * method to add folder info when refresh list or folder.
	 * 
	 * @param context - context of the activity.
	 * @param fileinfo - fileinfo of the folder which to be refreshed.
	 * @param ssjpgs - scansnap folder path string.
	 */
	private void addFolderWhenRefresh(Context context, BaseFileInfo fileinfo, String ssjpgs){
		// Zero pages means nothing is stored or listed.
		int fileCount = fileinfo.m_nTotalPages;
		
		// folder without files is not added
		if(fileCount <= 0){
			return;
		}
		// add file to db
		boolean ret = fileinfo.addToDB(db, true, ssjpgs);
		if(!ret){
			return;
		}
		// With a parent path the folder is only written to the database. Only top-level folders,
		// with a null path, are put into the lists.
		if(ssjpgs == null){
			if(FileManager.mSearchFileList!=null){
				FileManager.mSearchFileList.add(0, fileinfo);
			}
			mTempFileList.add(0, fileinfo);
			doNotifyDataSetChanged();
			// notifyAll requires holding m_list's monitor. It wakes threads waiting on m_list for
			// the new head entry.
			synchronized(FileManager.m_list) {
				FileManager.m_list.addFirst(fileinfo);
				FileManager.m_list.notifyAll();
			}
		}
	}
	
	/**
	 * method to add folder info when refresh list or folder.
	 * 
	 * @param context - context of the activity.
	 * @param fileinfo - fileinfo of the folder which to be refreshed.
	 * @param jpegFiles - file list under the scans napfoler.
	 * @param ssjpgs - scansnap folder path string.
	 */
	private void addFolderInfoWhenRefresh(Context context, BaseFileInfo fileinfo, File[] jpegFiles, String ssjpgs) {// ssjpgs

		// jpegFiles must be non-null; checkFolder only calls this after checking that.
		Cursor cursor = null;				// the cursor is using to query the ssjpgs file (ssjpgsFlie)
		
		/* 1. New file list created in the file system
		 * 2. Get the cursors for the files avaialble in db 
		 * 3. Add newly available files to the database */
		for(int i = 0; i < jpegFiles.length; i++){
			//Add the file to the DB only if the path points to a file
			if(jpegFiles[i].getName().startsWith(".")){
				// Hidden files are never counted.
				continue;
			}
			String fileName = jpegFiles[i].getAbsolutePath();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(jpegFiles[i].getAbsolutePath(), options);
			
			if(options.outMimeType == null){
				continue;
			} else{
				int position = fileName.lastIndexOf(".");
				
				// when position == -1 , means it has no "."
				if(position != -1){
					String format = fileName.substring(position+1, fileName.length()).toLowerCase();
					if(format == null || 
							!(format.equals("jpg") || format.equals("jpeg"))){
						continue;
					}
					if(options.outMimeType == null 
							|| !options.outMimeType.equals("image/jpeg")){
						continue;
					}

					cursor = null;
					synchronized (db) {
						cursor = db.query(true, "folder_info", 
							new String[] {
							"files_in_folder_path",
							"file_name",
							"file_date",
							"file_size",
							"total_page",
							"thumbnail_exist",
							"thumbnail_fullpath",
							"file_type"}, 
							"file_name = ? and files_in_folder_path = ?",
							new String[]{jpegFiles[i].getName() ,ssjpgs},
							null, null, null, null);
					}
					// For a page already stored, both page and size are counted, because fileinfo
					// starts at zero here.
					if(cursor != null && cursor.getCount() > 0){
						//just add page and filesize to table
						fileinfo.m_nTotalPages++;
						fileinfo.m_lSize += jpegFiles[i].length();
						m_nFileCnt++;
						continue;
					}
					//add folder info
					BaseFileInfo fileItem = new JpgFileInfo();
					fileItem.m_strFullPathName = jpegFiles[i].getAbsolutePath();
					fileItem.m_strName = jpegFiles[i].getName();
					fileItem.m_strFolderInfo = jpegFiles[i].getParent();
					fileItem.m_date = new Date(jpegFiles[i].lastModified());
					fileItem.m_nTotalPages = 1;
					fileItem.m_lSize = jpegFiles[i].length();
					fileItem.m_nFileType = 1;
					fileItem.m_nFolderLevel = 2;
					if(!fileItem.addToDB(db, true, ssjpgs)){
						setError(enmFileManagerErr.errAddToDB);
					}else{
						fileinfo.m_nTotalPages++;
						fileinfo.m_lSize += jpegFiles[i].length();
						m_nFileCnt++;
					}
				}
			}
		}
		
		// The folder row is written only after its pages, so its page count and size are final
		// when stored.
		int fileCount = fileinfo.m_nTotalPages;
		
		// folder without files is not added
		if(fileCount <= 0){
			return;
		}
		// add folder to db
		boolean ret = fileinfo.addToDB(db, true, null);
		if(!ret){
			return;
		}
		if(FileManager.mSearchFileList!=null){
			FileManager.mSearchFileList.add(0, fileinfo);
		}
		mTempFileList.add(0, fileinfo);
		doNotifyDataSetChanged();
		synchronized(FileManager.m_list) {
			FileManager.m_list.addFirst(fileinfo);
			FileManager.m_list.notifyAll();
		}
	}
	
	
	/**
	 * method to check folder and refresh the list. 
	 * @param context - context of the activity.
	 * @param bThumbRebuild - passed on to addFile for newly found files.
	 * @return boolean - true: successful scan folders, false: not successful scan folders. 
	 */
	public boolean checkFolder(Context context, boolean bThumbRebuild){
		// One scan per FileManager at a time. db itself is locked separately around each query.
		synchronized(this)
		{	
			if(db != null){
						PreferenceManager prefManager = PreferenceManager.getInstance(context);
						prefManager.loadPreferenceInfo(context);
						
						
						String dataPath = prefManager.getInfo().getDataPath();
						// Returns false when no data path is set, when the database is null, or
						// when the folder cannot be listed.
						if(dataPath == null || dataPath.equals("")){
							return false;
						}
						File upFile = new File(dataPath);
						File[] fileList = upFile.listFiles();	//files of sspath
						if(fileList != null){
							Arrays.sort(fileList, new FileComparator(2)); 
							
							for(int i = 0; i < fileList.length; i++){
								
								//Add the file to the DB only if the path points to a file
								if(fileList[i].getName().startsWith(".")){
									continue;
								}
								String fileName = fileList[i].getAbsolutePath();
								
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								// Every subdirectory is treated as a scan folder. Plain files go
								// through the image/PDF branch below.
								boolean isScanfolder = new File(fileName).isDirectory() && !(new File(fileName).getName().equals(".temp"));
								
								Cursor cursor;
								BaseFileInfo fileinfo;
								if(isScanfolder){
									synchronized (db) {
										cursor =  db.query(true, "file_info", 
											new String[] {
											"file_name_fullpath",
											"file_name",
											"file_date", 
											"file_size", 
											"total_page", 
											"thumbnail_exist", 
											"thumbnail_fullpath",
											"file_type",
											"file_encrypted"}, 
											"file_name_fullpath = ?", 
											new String[]{fileName}, 
											null, null, null, null);
									}
									
									//if has scann folder, and not modify
									if(cursor != null && cursor.getCount() > 0){
									
										cursor.moveToFirst();
										// A folder row read fresh from the database starts
										// unmodified. An item already in mTempFileList has the
										// flag forced true, so its thumbnail, preview and row are
										// rewritten during the update.
										bModifyWhenRefresh = false;
										
										//get fileinfo form getList() list
										BaseFileInfo getItemForFilePath = getItemForFilePath(fileName);
										if(getItemForFilePath == null){
											fileinfo = new FolderFileInfo();
											
											fileinfo.m_nFileType = cursor.getInt(7);

											//for folder
											fileinfo.m_strFullPathName = cursor.getString(0);
											//get file name from DB
											fileinfo.m_strName = cursor.getString(1);
											
											fileinfo.m_date = new Date(cursor.getLong(2));
											
											//get size
											fileinfo.m_lSize = cursor.getLong(3);
											
											fileinfo.m_nTotalPages =cursor.getInt(4);
										
											updateFolderInfoWhenRefresh(context, fileinfo, fileName);
										}else{
											bModifyWhenRefresh = true;
											//transer parameter
											updateFolderInfoWhenRefresh(context, getItemForFilePath, fileName);
										}
										cursor.close();
									}else{
										File upssjpgs = new File(fileName);			// get ssjpgs file
										File[] jpegFiles = upssjpgs.listFiles();			//ssjpgs files 
										//if has scan folder and first add
										if(jpegFiles != null){
											Arrays.sort(jpegFiles, new FileComparator(2)); 

											if(jpegFiles.length > 0){
												
												//get folderitem
												fileinfo = new FolderFileInfo();
												fileinfo.m_nTotalPages = 0;
												fileinfo.m_date = new Date(upssjpgs.lastModified());
												fileinfo.m_lSize = 0;
												// folders named *.ssjpgs are type 3, other folders type 4
												int len = upssjpgs.getName().length();
												// The name must be longer than the 7-character
												// ".ssjpgs" suffix, matched in any case.
												// "scan.SSJPGS" gives type 3, "photos" gives type 4.
												if((len > 7)&& upssjpgs.getName().substring( len - 7  , len ).toLowerCase().equals(".ssjpgs") ){
													fileinfo.m_nFileType = 3;
												}else{
													fileinfo.m_nFileType = 4;
												}
												
												fileinfo.m_strFullPathName = fileName;
												fileinfo.m_strName = upssjpgs.getName();
												fileinfo.useGenerateNameWithoutExt();
												
												// Only non-empty folders get here. Its pages and the
												// folder row are added together.
												addFolderInfoWhenRefresh(context, fileinfo, jpegFiles, fileName);
											}
										}else{
											MyLog.d("FileManager", "Folder Scansnap jpegFiles = null");
										}
									}
								}else{
									BitmapFactory.decodeFile(fileName, options);
									
									// A file that does not decode as an image is accepted only if
									// MimeTypeMap maps its extension to application/pdf. "a.pdf"
									// passes, and "a.txt" or a name with no dot is skipped.
									if(options.outMimeType == null){
										int position = fileName.lastIndexOf(".");
										if(position == -1){
											continue;
										}
										String format = fileName.substring(position+1, fileName.length()).toLowerCase();
										String outMime =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);  
										if(null == outMime || !outMime.equalsIgnoreCase("application/pdf") ){
											continue;
										}
									}else{
										// A decodable image must be a jpeg both by extension and
										// by content. PNG files are skipped.
										int position = fileName.lastIndexOf(".");
										if(position == -1){
											continue;
										}
										String format = fileName.substring(position+1, fileName.length()).toLowerCase();
										if(format == null || 
												!(format.equals("jpg") || format.equals("jpeg"))){
											continue;
										}
										if(options.outMimeType == null 
												|| !options.outMimeType.equals("image/jpeg")){
											continue;
										}
									}
									
									synchronized (db) {
										cursor = db.query(true, "file_info", 
											new String[] {
											"file_name_fullpath",
											"file_name",
											"file_date", 
											"file_size", 
											"total_page", 
											"thumbnail_exist", 
											"thumbnail_fullpath",
											"file_type",
											"file_encrypted"}, 
											"file_name_fullpath = ?", 
											new String[]{fileName}, 
											null, null, null, null);
									}
									
									// With no stored row the file is added as new.
									if(cursor == null){
										addFile(context, fileName, false, bThumbRebuild);
									}else if(cursor.getCount() <= 0){
										addFile(context, fileName, false, bThumbRebuild);
										cursor.close();
									}else{
										cursor.moveToFirst();
										Date dbModifyTime = 
											new Date(cursor.getLong(2));
										long dbSize = cursor.getLong(3);
										int objType = cursor.getInt(7);
										
										
										File tmpFile = new File(fileName);	
										Date ssjgpModifyTime = new Date(tmpFile.lastModified());
										
										boolean modify = false;
										// Folder types compare the summed size of their contents,
										// and file types compare their own length. Any other type
										// compares only the date.
										if(objType == 3 || objType == 4){
											modify = getTotalSize(fileName) != dbSize;
										}else if(objType == 1 || objType == 2){
											modify = tmpFile.length() != dbSize;
										}
										// Either a date or a size difference marks the entry as
										// changed.
										if(ssjgpModifyTime.getTime() != dbModifyTime.getTime() || modify){
											switch(objType){
											case 3:
												fileinfo = new FolderFileInfo();
												break;
											case 2:
												fileinfo = new PdfFileInfo();
											
												break;
											case 1:
												fileinfo = new JpgFileInfo();
												
												break;
											// Type 4 shares the folder class but keeps its own
											// type number.
											case 4:
												fileinfo = new FolderFileInfo();
												fileinfo.m_nFileType = 4;
												break;
											// For an unknown type the error is recorded and the
											// stored row is left as it is.
											default:
												fileinfo = null;
												Log.e("FileManager", "File type unknown.");
												MyLog.e("FileManager", "File type unknown.");
												setError(enmFileManagerErr.errUnknownType);
											}
											if(fileinfo != null){
												MyLog.d("FileManager", "CheckFolder---retrieveFromDB---begin");
												boolean ret = fileinfo.retrieveFromDB(context, cursor, db, true, true);
												// The thumbnail and stored modify time are only
												// updated when the row was read back successfully.
												if(ret){
													fileinfo.recreateThumb(context, true);
													fileinfo.updateModifyTimeToDB(db);
												}
											}
										}
									}
									if(cursor != null){
										cursor.close();
									}
								}	
							}
							// The shown list is rebuilt with the current filter only after the
							// whole folder has been scanned.
							initWithFilter( context, m_strFilter,  true, null);
						}else{
							MyLog.d("FileManager", "Scansnap filelist = null");
							return false;
						}
					
				
			}else{
				return false;
			}
		}
		
		return true;
	}

}
