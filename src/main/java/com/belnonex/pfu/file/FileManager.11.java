package com.belnonex.pfu.file;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileManager {
    /**
     * Every method locks on this shared connection, so it must be assigned before any call.
     * Synchronizing on a null reference throws NullPointerException.
     */
    private static SQLiteDatabase db = null;

    /*
     * Result of checking whether a file exists locally or in the cloud list.
     */
    public enum enmCheckFileExistResult {
    	CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR,
    	CHECK_FILE_EXIST_RESULT_NOT_EXIST,
    	CHECK_FILE_EXIST_RESULT_EXIST
    }

    /*
     * Error codes of the FileManager class.
     */
    private enum enmFileManagerErr {
    	errNone,
    	errDBNull,
    	errOpenCursor,
    	errMoveCursor,
    	errFileNotExist,
    	errUnknownType, errInitFileInfo, errAddToDB, errClearDB, errRemoveFromList, errRename

    }

    /*
     * Reads the cloud records below the given folder into fFileList.
     * The root folder (or level 0) is read from "cloud_file_info", any other folder from "cloud_folder_info".
     */
    public boolean getCloudFilesFromDB(final ArrayList<BaseFileInfo> fFileList,BaseFileInfo FolderInfo) {
    	MyLog.addLog("FileManager","getCloudFilesFromDB begin", false);
        BaseFileInfo fileInfo = null;
        // The root is recognised either by its configured remote path or by level 0. Both read the
        // top-level table.
        if ((FolderInfo.getRemotePath() != null
                && FolderInfo.getRemotePath().equals(CloudPreferenceInfo.getInstance().getStrRemoteRootPath()))
                || FolderInfo.getFolderLevel() == 0) {
        	synchronized (db) {
				Cursor cursor =
						db.query("cloud_file_info", null, null, null, null, null,
								"file_row_id asc");
				// An empty result is a failure here. The method returns false with errMoveCursor,
				// and fFileList gets no new entries.
				if (!cursor.moveToFirst()) {
					Log.e("FileManager",
							"Failed to move to the last record of the cursor "
							+ "when getting cloud file info from db .");
					MyLog.e("FileManager","Failed to move to the last record of the cursor "
							+ "when getting cloud file info from db .");
					setError(enmFileManagerErr.errMoveCursor);
					cursor.close();
					return false;
				}
				while (!cursor.isAfterLast()) {
					fileInfo = retrieveFromCloudDB(cursor, "cloud_file_info");
					if (fileInfo != null) {
						// Children take the folder's remote path as their parent guid. delCloudDB
						// later uses that guid to pick the table to delete from.
						fileInfo.setFolderGuid(FolderInfo.getRemotePath());
						if(FolderInfo.getFullPathName() != null && !FolderInfo.getFullPathName().equals("")){
							fileInfo.setFolderPath(FolderInfo.getFullPathName());
						}
						if(FolderInfo.getName() != null && !FolderInfo.getName().equals("")){
							fileInfo.setStrFolderName(FolderInfo.getName());
						}
						// Children sit one level below the folder. Reading the root at level 0
						// yields level 1, the value that addToCloudDB and updateCloudDB treat as
						// top level.
						fileInfo.setFolderLevel(FolderInfo.getFolderLevel() + 1);
						if((fileInfo.getFileType() == 3
								|| fileInfo.getFileType() == 4)
								&& FolderInfo.getFullPathName() != null && fileInfo.getName() != null){
							// For example, folder path "/a" and child "b" give "/a/b". Only folder
							// types 3 and 4 get a full path.
							fileInfo.setStrFullPathName(FolderInfo.getFullPathName() + File.separator + fileInfo.getName());
						}
					}
                    // Rows of unknown type come back as null and are skipped, and reading
                    // continues with the next row.
                    if (fileInfo != null)
							fFileList.add(fileInfo);
                    fileInfo = null;
                    cursor.moveToNext();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
        	synchronized (db) {
				Cursor cursor =
						db.query("cloud_folder_info", null,
								"cloud_folder_guid = ? ",
								new String[] { FolderInfo.getRemotePath() }, null, null,
								"file_row_id asc");
				if (!cursor.moveToFirst()) {
					Log.e("FileManager",
							"Failed to move to the last record of the cursor when "
							+ "getting cloud file info from db .");
					MyLog.e("FileManager",
							"Failed to move to the last record of the cursor when "
							+ "getting cloud file info from db .");
					setError(enmFileManagerErr.errMoveCursor);
					cursor.close();
					return false;
				}
				while (!cursor.isAfterLast()) {
					fileInfo = retrieveFromCloudDB(cursor, "cloud_folder_info");
					if (fileInfo != null) {
						fileInfo.setFolderGuid(FolderInfo.getRemotePath());
						if(FolderInfo.getFullPathName() != null && !FolderInfo.getFullPathName().equals("")){
							fileInfo.setFolderPath(FolderInfo.getFullPathName());
						}
						if(FolderInfo.getName() != null && !FolderInfo.getName().equals("")){
							fileInfo.setStrFolderName(FolderInfo.getName());
						}
						fileInfo.setFolderLevel(FolderInfo.getFolderLevel() + 1);
						if((fileInfo.getFileType() == 3
								|| fileInfo.getFileType() == 4)
								&& FolderInfo.getFullPathName() != null && fileInfo.getName() != null){
							fileInfo.setStrFullPathName(FolderInfo.getFullPathName() + File.separator + fileInfo.getName());
						}
                    }
                    if (fileInfo != null)
							fFileList.add(fileInfo);
                    fileInfo = null;
                    cursor.moveToNext();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        MyLog.addLog("FileManager","getCloudFilesFromDB end return false", false);
        return true;
    }
    
    /*
     * Builds a file info object from the current cursor row of the given cloud table.
     * The two tables keep their columns in different positions.
     */
    public BaseFileInfo retrieveFromCloudDB(Cursor cursor, String tableName) {
        BaseFileInfo fileInfo = null;
        int nType = -1;
        if (tableName.equals("cloud_file_info")) {
        	synchronized (db) {
				if (cursor == null || cursor.getCount() < 1) {
					MyLog.addLog("FileManager","Failed to open the cursor when getting cloud file info from db .", false);
					setError(enmFileManagerErr.errOpenCursor);
					return null;
				}
				// Column positions here follow the layout of "cloud_file_info": 1 name, 2 type, 3
				// drive id, 4 modify date, 5 guid, 6 size. Reordering that table's columns breaks
				// this mapping.
				nType = cursor.getInt(2);
				switch (nType) {
				case 1:
					fileInfo = new JpgFileInfo();
					break;
				case 2:
					fileInfo = new PdfFileInfo();
					break;
				case 3:
					fileInfo = new FolderFileInfo();
					break;
				case 4:
					fileInfo = new FolderFileInfo();
					fileInfo.m_nFileType = 4;
					break;
				default:
					MyLog.addLog("FileManager","File type unknown.", false);
					setError(enmFileManagerErr.errUnknownType);
					return null;
				}
				fileInfo.setFileType(nType);
				fileInfo.setStrName(cursor.getString(1));
				fileInfo.setRemotePath(cursor.getString(5));
				fileInfo.setSize(cursor.getLong(6));
				fileInfo.setGoogleDriveID(cursor.getString(3));
				// Dates are stored as epoch milliseconds. A missing date was written as 0, which
				// reads back as the epoch itself.
				Date modifyDate = new Date(cursor.getLong(4));
				fileInfo.setCloudLastModifyDate(modifyDate);
				fileInfo.setDate(modifyDate);
				// Only type 3 folders get their sub file list loaded. Type 4 entries are left
				// without one.
				if (nType == 3) {
					getCloudFolderInfoFromDB(fileInfo);
				}
			}
		}
        else {
        	synchronized (db) {
				if (cursor == null || cursor.getCount() < 1) {
					MyLog.addLog("FileManager","Failed to open the cursor when getting cloud file info from db .", false);
					setError(enmFileManagerErr.errOpenCursor);
					return null;
				}
				// "cloud_folder_info" keeps its columns elsewhere: 1 name, 2 type, 4 guid, 5
				// modify date, 6 drive id, 7 size. Keep these indexes in step with that table, not
				// with the one above.
				nType = cursor.getInt(2);
				switch (nType) {
				case 1:
					fileInfo = new JpgFileInfo();
					break;
				case 2:
					fileInfo = new PdfFileInfo();
					break;
				case 3:
					fileInfo = new FolderFileInfo();
					break;
				case 4:
					fileInfo = new FolderFileInfo();
					fileInfo.m_nFileType = 4;
					break;
				default:
					MyLog.addLog("FileManager","File type unknown.", false);
					setError(enmFileManagerErr.errUnknownType);
					return null;
				}
				fileInfo.setFileType(nType);
				fileInfo.setStrName(cursor.getString(1));
				fileInfo.setRemotePath(cursor.getString(4));
				fileInfo.setSize(cursor.getLong(7));
				fileInfo.setGoogleDriveID(cursor.getString(6));
				Date modifyDate = new Date(cursor.getLong(5));
				fileInfo.setCloudLastModifyDate(modifyDate);
				fileInfo.setDate(modifyDate);
				if (nType == 3) {
					getCloudFolderInfoFromDB(fileInfo);
				}
			}
		}
        MyLog.addLog("FileManager","getCloudFilesFromDB end return true", false);
        return fileInfo;
    }
    
    /*
     * Removes the record of the given file, and for folders also the records of their contents.
     */
    public boolean delCloudDB(BaseFileInfo file) {
    	synchronized (db) {
			// Null or empty parent guid, the configured root, or level 1 all mean a top-level
			// entry. Such entries live in "cloud_file_info" and are matched by name, so every
			// top-level record with the same name is removed.
			if(file.getFolderGuid() == null
					|| file.getFolderGuid() != null && (file.getFolderGuid().equals("")
							|| file.getFolderGuid().equals(CloudPreferenceInfo.getInstance().getStrRemoteRootPath())
							|| file.getFolderLevel() == 1)){
				db.delete("cloud_file_info", "file_name = ? ",
						new String[] { file.getName() });

				if (file.getFileType() == 3
						|| file.getFileType() == 4) {
					// The LIKE pattern is the folder's remote path plus "%". It removes every
					// record whose parent guid starts with that text, so records nested deeper
					// under the folder go too.
					db.delete("cloud_folder_info", "cloud_folder_guid like ?",
							new String[] { file.getRemotePath() + "%" });
				}

			}else{
				db.delete("cloud_folder_info", "cloud_file_guid = ? ",
						new String[] { file.getRemotePath() });
				if (file.getFileType() == 3
						|| file.getFileType() == 4) {
					db.delete("cloud_folder_info", "cloud_folder_guid like ?",
							new String[] { file.getRemotePath() + "%" });
				}
			}
		}
        return true;
    }

    /*
     * Inserts the given file into the cloud tables; with isRecursive the sub files of a folder are inserted too.
     */
    public void addToCloudDB(BaseFileInfo fileInfo, boolean isRecursive) {
    	MyLog.addLog("FileManager","addToCloudDB begin", false);
    	ContentValues contVal = new ContentValues();
        
        // Level 1 marks a top-level entry, which goes to "cloud_file_info" without a parent guid
        // or folder name. Deeper entries go to "cloud_folder_info".
        if(fileInfo.getFolderLevel() == 1){
        	contVal.put("file_name", fileInfo.getName());
        	contVal.put("cloud_file_guid", fileInfo.getRemotePath());
        	contVal.put("file_type", fileInfo.getFileType());
        	if(fileInfo.getCloudLastModifyDate() != null){
        		MyLog.addLog("FileManager","addToCloudDB : File's CloudLastModifyDate is not null!!", false);
        		contVal.put("file_DB_Modify_Date", Long.valueOf(fileInfo.getCloudLastModifyDate().getTime()));
        	}
        	else{
        		MyLog.addLog("FileManager","addToCloudDB : File's CloudLastModifyDate is null!!", false);
        		// A missing cloud date is stored as 0 so the column always holds a number.
        		contVal.put("file_DB_Modify_Date", Integer.valueOf(0));
        	}
        	contVal.put("file_size", fileInfo.getSize());
        	contVal.put("cloud_googledrive_id", fileInfo.getGoogleDriveID());
        	synchronized (db) {
        		db.insert("cloud_file_info", null, contVal);
			}
        }
        else{
        	contVal.put("file_name", fileInfo.getName());
        	contVal.put("file_type", fileInfo.getFileType());
        	contVal.put("cloud_folder_guid", fileInfo.getFolderGuid());
        	contVal.put("cloud_file_guid", fileInfo.getRemotePath());
        	if(fileInfo.getCloudLastModifyDate() != null){
        		MyLog.addLog("FileManager","addToCloudDB : File's CloudLastModifyDate is not null", false);
        		contVal.put("file_DB_Modify_Date", Long.valueOf(fileInfo.getCloudLastModifyDate().getTime()));
        	}
        	else{
        		MyLog.addLog("FileManager","addToCloudDB : File's CloudLastModifyDate is null", false);
        		contVal.put("file_DB_Modify_Date", Integer.valueOf(0));
        	}
        	contVal.put("file_size", fileInfo.getSize());
        	contVal.put("cloud_googledrive_id", fileInfo.getGoogleDriveID());
            contVal.put("cloud_folder_name", fileInfo.getStrFolderName());
            
            synchronized (db) {
				db.insert("cloud_folder_info", null, contVal);
			}
        }
        
        // The recursion covers only one level. Each sub file is written as it stands, with its own
        // parent guid, and its sub files are not visited.
        if (isRecursive && (fileInfo.getFileType() == 3
				|| fileInfo.getFileType() == 4)
                && fileInfo.getSubFileList() != null) {
        	synchronized (db) {
				for (BaseFileInfo info : fileInfo.getSubFileList()) {
                    // The values object is reused, so clearing it keeps keys from the parent or
                    // the previous sub file out of this row.
                    contVal.clear();
                    contVal.put("file_name", info.getName());
                    contVal.put("file_type", info.getFileType());
                    contVal.put("cloud_folder_guid",info.getFolderGuid());
                    contVal.put("cloud_file_guid", info.getRemotePath());
                    if(info.getCloudLastModifyDate() != null){
                    	MyLog.addLog("FileManager","addToCloudDB : subFile's CloudLastModifyDate is not null", false);
                        contVal.put("file_DB_Modify_Date", Long.valueOf(info.getCloudLastModifyDate().getTime()));
                    }
                    else{
                    	MyLog.addLog("FileManager","addToCloudDB : subFile's CloudLastModifyDate is null", false);
                    	contVal.put("file_DB_Modify_Date", Integer.valueOf(0));
                    }
                    contVal.put("file_size", info.getSize());
                    contVal.put("cloud_googledrive_id", info.getGoogleDriveID());
                    contVal.put("cloud_folder_name", info.getStrFolderName());

                    db.insert("cloud_folder_info", null, contVal);
                }
			}
        }
        MyLog.addLog("FileManager","addToCloudDB end", false);
    }
    
    /*
     * Loads the sub files of the given folder from "cloud_folder_info" into its sub file list.
     */
    private boolean getCloudFolderInfoFromDB(BaseFileInfo fileInfo) {
        MyLog.addLog("FileManager","getCloudFolderInfoFromDB begin", false);
        // retrieveFromCloudDB calls this while it already holds the lock on db. Java monitors are
        // re-entrant, so this nested block does not block itself.
        synchronized (db) {
			final Cursor cursor =
					db.query("cloud_folder_info", null, "cloud_folder_guid = ?",
							new String[] { fileInfo.getRemotePath() }, null, null,
							"file_row_id asc");
			if (cursor != null) {
				final ArrayList<BaseFileInfo> arrFileList = new ArrayList<BaseFileInfo>();
				BaseFileInfo fileInfoTemp;
				while (cursor.moveToNext()) {
					// Each sub row becomes a JpgFileInfo whatever its stored file_type. Here
					// columns are found by name, not by position as in retrieveFromCloudDB.
					fileInfoTemp = new JpgFileInfo();
					fileInfoTemp.setFileType();
					final int nameColIdx = cursor.getColumnIndex("file_name");
					fileInfoTemp.setStrName(cursor.getString(nameColIdx));
					final int guidColIdx = cursor.getColumnIndex("cloud_file_guid");
					fileInfoTemp.setRemotePath(cursor.getString(guidColIdx));
					final int modColIdx = cursor.getColumnIndex("file_DB_Modify_Date");
					fileInfoTemp.setCloudLastModifyDate(new Date(cursor.getLong(modColIdx)));
					final int sizeColIdx = cursor.getColumnIndex("file_size");
					fileInfoTemp.setSize(cursor.getLong(sizeColIdx));
					final int googleDriverIdx = cursor.getColumnIndex("cloud_googledrive_id");
					fileInfoTemp.setGoogleDriveID(cursor.getString(googleDriverIdx));
					fileInfoTemp.setStrFolderName(fileInfo.getName());
					final int parentFdIdx = cursor.getColumnIndex("cloud_folder_guid");
					fileInfoTemp.setFolderGuid(cursor.getString(parentFdIdx));
					arrFileList.add(fileInfoTemp);
				}
				// The page number and the total page count are both the number of sub rows. For
				// example, 5 rows give 5 and 5.
				fileInfo.setCloudFolderPageNum(arrFileList.size());
				fileInfo.setTotalPage(arrFileList.size());
				fileInfo.setSubFileList(arrFileList);
				MyLog.addLog("FileManager","getCloudFolderInfoFromDB end return ture", false);
				if (cursor != null) {
					cursor.close();
				}
				return true;
			}
		}
        MyLog.addLog("FileManager","getCloudFolderInfoFromDB end return false", false);
        return false;
    }

    /*
     * Replaces the stored records of the given folder with the files in fFileList, in one transaction.
     */
    public void restoreCloudFileInfoToDB(ArrayList<BaseFileInfo> fFileList, BaseFileInfo FolderInfo) {
    	MyLog.addLog("FileManager","restoreCloudFileInfoToDB begin", false);
        synchronized (db) {
			db.beginTransaction();
			// Restoring the root wipes both tables. Any other folder only loses the records whose
			// parent guid starts with its remote path.
			if (FolderInfo.getRemotePath() != null
					&& FolderInfo.getRemotePath().equals(CloudPreferenceInfo.getInstance().getStrRemoteRootPath())) {
				db.delete("cloud_file_info", null, null); // clear database.
				db.delete("cloud_folder_info", null, null);
			} else {
				db.delete("cloud_folder_info", "cloud_folder_guid like ?",
						new String[] { FolderInfo.getRemotePath() + "%" });
			}

			for (BaseFileInfo file : fFileList) {
				// Each file takes the folder's name first, so addToCloudDB stores it as
				// cloud_folder_name.
				file.setStrFolderName(FolderInfo.getName());
				addToCloudDB(file, true);
			}
			// The deletes and inserts commit together only when this line is reached before
			// endTransaction.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
        MyLog.addLog("FileManager","restoreCloudFileInfoToDB end", false);
    }

	/*
     * Updates the stored record of the given file; with subFileUpdate the sub file records of a
     * top level folder are rewritten as well.
     */
    public void updateCloudDB(BaseFileInfo fileInfo, boolean subFileUpdate) {
        ContentValues contVal = new ContentValues();
        if(fileInfo.getFolderLevel() == 1){
        	synchronized (db) {
				contVal.put("file_size", fileInfo.getSize());
				// Without a date the key is left out, so the stored date stays unchanged.
				if(fileInfo.getCloudLastModifyDate() != null)
					contVal.put("file_DB_Modify_Date", Long.valueOf(fileInfo.getCloudLastModifyDate().getTime()));
				contVal.put("cloud_file_guid", fileInfo.getRemotePath());
				db.update("cloud_file_info", contVal, "file_name"
						+ " = ?", new String[] { fileInfo.getName() });
			}
        	if(fileInfo.getFileType() == 3 && subFileUpdate){
        		synchronized (db) {
					// Old sub records are found by folder name, but the new ones are written with
					// the folder's remote path as parent guid.
					db.delete("cloud_folder_info",
							"cloud_folder_name" + " = ?",
							new String[] { fileInfo.getName() });
					// With subFileUpdate set on a type 3 folder, m_SubFileList must not be null,
					// because iterating a null list throws.
					for(BaseFileInfo tmpInfo : fileInfo.m_SubFileList){
						ContentValues tmpVal = new ContentValues();
						tmpVal.put("file_name", tmpInfo.getName());
						tmpVal.put("file_type", tmpInfo.getFileType());
						tmpVal.put("cloud_folder_guid", fileInfo.getRemotePath());
						tmpVal.put("cloud_file_guid", tmpInfo.getRemotePath());
						if(tmpInfo.getCloudLastModifyDate() != null)
							tmpVal.put("file_DB_Modify_Date", Long.valueOf(tmpInfo.getCloudLastModifyDate().getTime()));
						tmpVal.put("file_size", tmpInfo.getSize());
						tmpVal.put("cloud_googledrive_id", tmpInfo.getGoogleDriveID());
						tmpVal.put("cloud_folder_name", fileInfo.getName());

						db.insert("cloud_folder_info", null, tmpVal);
					}
				}
        	}
        }
        else{
        	synchronized (db) {
				contVal.put("file_name", fileInfo.getName());
				if(fileInfo.getCloudLastModifyDate() != null)
					contVal.put("file_DB_Modify_Date", Long.valueOf(fileInfo.getCloudLastModifyDate().getTime()));
				contVal.put("file_size", fileInfo.getSize());
				contVal.put("cloud_googledrive_id", fileInfo.getGoogleDriveID());
				contVal.put("cloud_folder_name", fileInfo.getStrFolderName());
				// Non-top-level records are matched by guid, not by name.
				db.update("cloud_folder_info", contVal, "cloud_file_guid"
						+ " = ?", new String[] { fileInfo.getRemotePath() });
			}
        }
    }

    /*
     * Looks up the original name stored for the given file's cloud guid; isFolder selects the folder table.
     */
    public String getOriNameFromDB(boolean isFolder, BaseFileInfo fileInfo) {
    	MyLog.addLog("FileManager","getOriNameFromDB begin",false);
        if (!isFolder) {
            synchronized (db) {
				Cursor cursor =
						db.query("file_info", new String[] { "cloud_file_oriname" },
								"cloud_file_guid" + " = ?",
								new String[] { fileInfo.getRemotePath() }, null, null, null);
				if (cursor == null || cursor.getCount() == 0) {
					Log.i("FileManager", "error in get oriname from db !");
					MyLog.addLog("FileManager","error in get oriname from db ----------- cursor is null ",false);
					if (cursor != null) {
						cursor.close();
					}
					return null;
				}
				if (cursor.moveToNext()){
					MyLog.addLog("FileManager","getOriNameFromDB return cursor.moveToNext(_if",false);
					String oriName = cursor.getString(0);
					cursor.close();
					return oriName;
				}
					
				if (cursor != null) {
					cursor.close();
				}
			}
        } else {
        	synchronized (db) {
				Cursor cursor =
						db.query("folder_info",
								new String[] { "cloud_file_oriname" },
								"cloud_file_guid" + " = ?",
								new String[] { fileInfo.getRemotePath() }, null, null, null);
				if (cursor == null || cursor.getCount() == 0) {
					Log.i("FileManager", "error in get oriname from db !");
					MyLog.addLog("FileManager","error in get oriname from db ----------- cursor is null ",false);
					if (cursor != null) {
						cursor.close();
					}
					return null;
				}
				if (cursor.moveToNext()){
					MyLog.addLog("FileManager","getOriNameFromDB return cursor.moveToNext()_else",false);
					String oriName = cursor.getString(0);
					cursor.close();
					return oriName;
				}
					
				if (cursor != null) {
					cursor.close();
				}
			}
        }
        MyLog.addLog("FileManager","getOriNameFromDB end",false);
        return null;
    }

    /*
     * Returns a path that clashes neither with the cloud file list nor with a local file,
     * appending a numbered suffix to the name when needed.
     */
    public String getProperFilePath(String pathOri, boolean bDownLoad, ArrayList<BaseFileInfo> baseFileInfo) {
        String path = null;
        String name = null;
        String ext = "";
    	CloudPreferenceInfo pref = CloudPreferenceInfo.getInstance();
        if(pref == null){
        	return pathOri;
        }
        // Without preferences, with no cloud type, or with sync set to "Do not sync", the path is
        // returned unchanged.
        if (pref.getCloudType() == null || 
        		pref.getCloudType().equals("Do not sync")){
        	return pathOri;
        }
        if (pathOri == null || pathOri.equals("")) {
            return pathOri;
        }
        int posLastSeparator = pathOri.lastIndexOf("/");
        int posLastDot = pathOri.lastIndexOf(".");
        // A path without "/" is returned unchanged.
        if (posLastSeparator == -1) {
            return pathOri;
        }
        if (bDownLoad) {
            // For downloads the name keeps its extension and ext stays empty.
            name = new String(pathOri.substring(posLastSeparator + 1));
            path = new String(pathOri.substring(0, posLastSeparator));
        } else {
            name = new String(pathOri.substring(posLastSeparator + 1, posLastDot));
            ext = new String(pathOri.substring(posLastDot));
            path = new String(pathOri.substring(0, posLastSeparator));
        }
        // Only the unsuffixed name is checked, and only against the cloud list. If it is absent
        // there, the original path is returned even when a local file of that name exists.
        enmCheckFileExistResult result = checkFileCloudExist(name + ext,baseFileInfo);
        if (result == enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST) {
            boolean bFileExist = true;
            int index = 1;
            while (bFileExist) {
                String cloudName;
                if (bDownLoad) {
                	String suf = name.substring(name.lastIndexOf(File.separator) + 1,
	                        name.lastIndexOf("."));   // file name
	                //file subfix .ssjpgs
	                pathOri = path + File.separator
	                        + suf + String.format("_%03d", index)
	                        + ".ssjpgs"; 
	                cloudName = suf + String.format("_%04d", index);
                } else {
                    // Example: "/x/scan.pdf" becomes "/x/scan_001.pdf", then "/x/scan_002.pdf",
                    // and so on.
                    pathOri = path + File.separator
                            + name + String.format("_%03d", index)
                            + ext;
                    cloudName = name + String.format("_%03d", index)
                            + ext;
                }
                result = checkFileCloudExist(cloudName,baseFileInfo);
                if (result != enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST) {
                	// A candidate is taken only when it is free both in the cloud list and on the
                	// device. Any result other than EXIST, including a parameter error, counts as
                	// free.
                	result = checkFileLocalExist(pathOri);
            		if (result != enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST) {
            			break;
            		}
                }
                index ++;
            }
            MyLog.e("FileManager", "getProperFilePath : File exist !");
            return pathOri;
        } else {
            return pathOri;
        }

    }

    /*
     * Checks whether the file at the given path exists on the device.
     */
    private enmCheckFileExistResult checkFileLocalExist(final String pathOri) {
        if (pathOri == null || pathOri.equals("")) {
            MyLog.e("FileManager", "checkFileLocalExist : null ." + pathOri);
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
        }
        try {
            File file = new File(pathOri);
            if (file.exists()) {
                MyLog.e("FileManager", "checkFileLocalExist : File exist !");
                return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST;
            } else {
                return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_NOT_EXIST;
            }
        } catch (Throwable e) {
            MyLog.e("FileManager", "checkFileLocalExist : Failed to check file whether exists.", e);
            e.printStackTrace();
        }
        return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
    }
	
}
