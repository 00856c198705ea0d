package com.belnonex.pfu.file;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class FileManager {

	/**
	 * SQLite database.
	 */
	private static SQLiteDatabase db = null;

	/**
	 * FileManager error codes.
	 */
	private static enum enmFileManagerErr {
		errNone, errDBNull, errOpenCursor, errMoveCursor,  errFileNotExist, errUnknownType, errInitFileInfo, errAddToDB, errClearDB, errRemoveFromList, errRename,
	}

	/**
	 * Lists the JPG files of a folder from the database.
	 * 
	 * @param bi
	 *            BaseFileInfo FolderInfo.
	 * @return ArrayList<BaseFileInfo>  JpgFileInfo list of the folder, without the ones marked for deletion.
	 */
	public ArrayList<BaseFileInfo> getLocalJpgs(BaseFileInfo bi) {

		ArrayList<BaseFileInfo> BaseFileInfoList = new ArrayList<BaseFileInfo>();

		// A null folder gives an empty list and no query is run.
		if (bi == null) {
			return BaseFileInfoList;
		}
		String where = "files_in_folder_path = ?";

		String[] selectionArgs = new String[1];
		selectionArgs[0] = bi.getFullPathName();
		Cursor c = null;

		// The query runs under the lock of the shared static database object, which every method
		// here locks on.
		synchronized (db) {
			c = db.query(true, "folder_info", new String[] {
				"files_in_folder_path",
				"file_name",
				"file_date",
				"file_size", 
				"total_page",
				"thumbnail_exist",
				"thumbnail_fullpath",
				"file_type",
				"file_local_type",
				"file_DB_Modify_Date",
				"cloud_file_guid",
				"folder_level",
				"cloud_is_uploaded",
				"file_need_delete",
				"cloud_googledrive_id",
				"cloud_is_local_edit" }, where, selectionArgs, null, null,
					"file_row_id ASC", null);
		}
		
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				
				while (!c.isAfterLast()) {
					// file_type 1 is a JPG file
					if (c.getInt(7) == 1) {
						BaseFileInfo fi = new JpgFileInfo();
						fi.m_strFolderInfo = bi.getFullPathName();
						// Indexes 0 to 7 follow the order of the column array above, so reordering
						// that array changes what these reads return. The later columns are looked
						// up by name.
						fi.m_strName = c.getString(1);
						// The folder path is joined with the name, so "/a/b" and "x.jpg" give
						// "/a/b/x.jpg".
						fi.m_strFullPathName = bi.getFullPathName() + File.separator + fi.m_strName;
						fi.m_date = new Date(c.getLong(2));
						fi.m_lSize = c.getLong(3);
						fi.m_nTotalPages = c.getInt(4);
						fi.m_bThumbnailAvail = c.getInt(5) == 1;
						fi.m_strThumbnailPathName = c.getString(6);
						fi.m_nFileType = c.getInt(7);
						fi.m_dateCloudLastModifyDate = new Date(c.getLong(c.getColumnIndex("file_DB_Modify_Date")));
						fi.m_nLocalType = c.getInt(c.getColumnIndex("file_local_type"));
						fi.m_strRemotePath = c.getString(c.getColumnIndex("cloud_file_guid"));
						fi.m_nFolderLevel = c.getInt(c.getColumnIndex("folder_level"));
						fi.m_bIsUpLoaded = c.getInt(c.getColumnIndex("cloud_is_uploaded")) == 1;
						fi.m_strGoogleDriveID = c.getString(c.getColumnIndex("cloud_googledrive_id"));
						fi.m_bIsLocalEdit = c.getInt(c.getColumnIndex("cloud_is_local_edit")) == 1;
						fi.m_nNeedDelete = c.getInt(c.getColumnIndex("file_need_delete"));
						// Rows whose file_need_delete is not 0 are left out of the result.
						if (fi.m_nNeedDelete == 0) {
							BaseFileInfoList.add(fi);
						}
					}
					c.moveToNext();
				}
			} 
		}
		if(c!=null){
			c.close();
		}
		return BaseFileInfoList;
	}

	/**
	 * Stores the size and page count of a JPG file in the database.
	 * 
	 * @param fi
	 *            JpgFileInfo JPG file information.
	 */
	public void putJpgsInfoToDB(BaseFileInfo fi, long fileSize, int totalPage) {
		ContentValues cv = new ContentValues();

		cv.put("file_size", fileSize);
		cv.put("total_page", totalPage);

		synchronized (db) {
			// Only rows with file_local_type 0 are updated. A path with no such row is left
			// unchanged.
			db.update("file_info", cv,
					"file_name_fullpath = ? and file_local_type = ?",
					new String[] { fi.m_strFullPathName,
							"0" });
		}
	}

	/**
	 * Reads the size and page count of a file from the database.
	 * 
	 * @param fi
	 *            JpgFileInfo JPG file information.
	 */
	public void getCloudFileInfoFromDB(BaseFileInfo fi) {
		String where = "file_name_fullpath = ?";
		Cursor c = null;
		// Acquire the lock of db
		synchronized (db) {
			c = db.query(true, "file_info", new String[] { "file_size",
					"total_page" }, where,
					new String[] { fi.getFullPathName() }, null, null,
					"file_row_id ASC", null);
		}

		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				// If several rows match, each overwrites the last, so the values from the highest
				// file_row_id are kept.
				while (!c.isAfterLast()) {
					fi.m_lSize = c.getLong(c.getColumnIndex("file_size"));
					fi.m_nTotalPages = c.getInt(c.getColumnIndex("total_page"));
					c.moveToNext();
				}
			}
		}
		
		if(c!=null){
			c.close();
		}
	}
	
	/**
	 * <strong>Add the folder information into db</strong>
	 */
	public void addFolderInfoToDB(BaseFileInfo folderInfo, boolean is_add_db) {
        
		// A null sub list is logged and nothing is written to the database.
		if(folderInfo.m_SubFileList == null) {
		    Log.e("FileManager", "addFolderInfoToDB :" + "SubFileList is null");
		    MyLog.e("FileManager", "addFolderInfoToDB :" + "SubFileList is null");
		    return;
		}
		// The page count is the number of entries in the sub list. For three files of 100, 200 and
		// 300 bytes, the size is 600 and the page count is 3.
		int totalPage = folderInfo.m_SubFileList.size();
		long totalSize = 0;
		
		for(BaseFileInfo bf : folderInfo.m_SubFileList) {
		    totalSize += bf.getSize();
		}
		folderInfo.setSize(totalSize);
		folderInfo.setTotalPage(totalPage);
		
		Cursor c;
		synchronized (db) {
			// A record counts as present only when both the path and the local type match.
			c = db.query("file_info",
					new String[] { "file_name_fullpath", "file_name",
							"file_size", "total_page", "file_local_type" },
					"file_name_fullpath = ? AND file_local_type = ? ",
					new String[] { folderInfo.getFullPathName(),
							"" + (folderInfo).getFileLocalType() }, null, null,
					null);
		}
		// An existing record is rewritten only when its size or page count differs. A new record
		// is added only when is_add_db is true.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			if (totalSize != c.getLong(2)
					|| totalPage != c.getInt(3)) {
				folderInfo.updateCloudInfoToDB(db, false);
			}
		} else if (is_add_db) {
			folderInfo.addToDB(db, true, folderInfo.getFullPathName());
		}
		
		if(c!=null){
			c.close();
		}

	}

	/**
	 * Checks whether file_info holds any record.
	 * 
	 * @return boolean TRUE if a record exists, FALSE otherwise.
	 */	
	public boolean isExsitFileInfo() {
		boolean bExsit = false;
		synchronized (db) {
			Cursor c = db.query("file_info", null, null, null, null,
					null, null, null);
			if (c != null) {
				if (c.getCount() > 0) {
					bExsit = true;
				} else {
					bExsit = false;
				}
			} else {
				bExsit = false;
			}
			if(c!=null){
				c.close();
			}
		}
		return bExsit;
	
	}
	// for cloud
	/**
	 * Reads the cloud MODIFY DATE of the file from the DB.
	 */
	public Date getCloudModifyDateFromDB(BaseFileInfo fi) {
		return fi.getCloudModifyDateFromDB(db, fi.getRemotePath());
	}

	/**
	 * Checks a full path.
	 * 
	 * @param strFullPath
	 *            full path to check.
	 * @return boolean TRUE if the path is not empty and at most 255 bytes long, FALSE otherwise.
	 */
	public boolean checkFilePath(String strFullPath) {

		if (strFullPath == null || strFullPath.equals("")) {
			return false;
		}
		
		// getBytes uses the platform default charset, so the limit counts bytes, not characters.
		// With UTF-8, 100 characters of 3 bytes each make 300 bytes and fail.
		if (strFullPath.getBytes().length > 255)
			return false;

		return true;
	}
	
	public static enum enmCheckFileExistResult {
		CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR,
		CHECK_FILE_EXIST_RESULT_NOT_EXIST,
		CHECK_FILE_EXIST_RESULT_EXIST,
	}
	
	/**
	 * Returns -1 when the database is not open or when either query throws.
	 */
	public static int getLocalFilesCount() {
	    
	    if(db == null) {
	        return -1;
	    }
	    
	    int count = -1;
	    
	    try{
            synchronized (db) {
                // file_type 1 and 2 are the JPG and PDF files
                Cursor cursor = db.query(true, "file_info",
                        new String[] { "file_name" },
                        "file_type = ? or file_type = ?",
                        new String[] {"1", "2"}, null, null,
                        "file_row_id DESC", null);
                
                // The total is every folder_info row plus the file_info rows of type 1 or 2. The
                // distinct query on file_name counts each repeated name once.
                count = (int)DatabaseUtils.queryNumEntries(db, "folder_info");
                
                if(cursor != null) {
                    count += cursor.getCount();
                }
                
                if(cursor!=null)
                    cursor.close();
            }   
        }catch(Throwable e){
            Log.e("FileManager", "Failed to get the files count from the database.");
            MyLog.e("FileManager", "Failed to get the files count from the database.", e);
            e.printStackTrace();
        }
	    MyLog.addLog("FileManager", "getLocalFilesCount() : the number of file in DB is :" + count, false);
	    return count;
	}
	
	public Date getFolderTimeFromDB(String strFileGuid) {
		// Returns null for a null or empty guid, for no matching folder row, or when the query
		// throws SQLiteException.
		if(strFileGuid ==null||strFileGuid.equals("")||db == null){
			MyLog.e("FileManager","getFolderTimeFromDB : Over . strFileGuid is "+strFileGuid);
			return null;
		}
		synchronized (db) {
			Date sreDate = null;
			try {
				// file_type 3 is a folder
				Cursor cursor = db.query(
						"cloud_file_info",
						new String[] { "file_DB_Modify_Date" },
						"cloud_file_guid = ? and file_type = ?",
						new String[] { strFileGuid,
								"3" },
						null, null, null);
				if (cursor != null && cursor.getCount() != 0) {
					// When several rows match, the first row returned is used. No order is
					// requested.
					cursor.moveToFirst();
					sreDate = new Date(cursor.getLong(0));
				}
				
				if(cursor!=null){
					cursor.close();
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			
			return sreDate;
		}
	}
	
	
	/**
	 * Gets the version name of the application.
	 * 
	 * @param context
	 * @return the package version name, or the version string resource if the package is not found
	 */
	public static String getVersionName(Context context) {
		
		// Acquire the package manager in android
		
		PackageManager pm = context.getPackageManager();
		
		// Get the original version form the xml
		String strResultVersion = context.getResources().getString(R.string.version);
		
		try {
			strResultVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}

		return strResultVersion;
	}

	public static class FileComparator implements Comparator<File> {

		public final static int TYPE_MODIFIED_DATE_DOWN = 1;
		public final static int TYPE_MODIFIED_DATE_UP = 2;
		public final static int TYPE_SIZE_DOWN = 3;
		public final static int TYPE_SIZE_UP = 4;
		public final static int TYPE_SIZE_NAME = 5;
		private int mType = -1;
		
		public FileComparator(int type) {
			
			// Whether the input type is already correct
			mType = (type < 0 || type > TYPE_SIZE_NAME) ? TYPE_SIZE_NAME : type;
			
		}

		@Override
		public int compare(File objL, File objR) {

			int iRet;
			long lJudge1 = 0L;
			long lJudge2 = 0L;

			switch (mType) {
			
			// Set the identified data for the last modified time
			case TYPE_MODIFIED_DATE_DOWN:
				
				lJudge1 = objL.lastModified();
				lJudge2 = objR.lastModified();
				
				break;
			case TYPE_MODIFIED_DATE_UP:
				
				lJudge1 = objR.lastModified();
				lJudge2 = objL.lastModified();
				
				break;
			// Set the identified data for the size	
			case TYPE_SIZE_DOWN:
				
				lJudge1 = objL.length();
				lJudge2 = objR.length();
				
				break;
			case TYPE_SIZE_UP:
				
				lJudge1 = objR.length();
				lJudge2 = objL.length();
				
				break;
			case TYPE_SIZE_NAME:
				
				// Compare the names as localized strings
				return Collator.getInstance().compare(objL.getName(), objR.getName());
			}

			// Larger values come first
			if (lJudge1 == lJudge2) {
				iRet = 0;
			} else if (lJudge1 >= lJudge2) {
				iRet = -1;
			} else {
				iRet = 1;
			}

			return iRet;
		}
	}
}
