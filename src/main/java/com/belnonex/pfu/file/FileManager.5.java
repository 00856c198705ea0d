package com.belnonex.pfu.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shared state is static: the database handle, the file lists and the m_list queue are common to
 * every instance. Database calls are wrapped in synchronized (db), because static synchronized
 * methods lock the class and instance ones lock the instance, so they never exclude each other.
 */
public class FileManager {

	private static Context m_context = null;
	public static ArrayList<BaseFileInfo> mTempFileList = null;
	public static ArrayList<BaseFileInfo> mSearchFileList = null;
	private static SQLiteDatabase db = null;
	/**
	 * Queue of folders that still hold files after an auto move. Producers add under the list's
	 * own monitor and call notifyAll so a waiting consumer wakes.
	 */
	public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	public static boolean m_bIsAutoMoving = false;
	private int m_nFileCnt = 0;
	public boolean bAutoMoveFile = true;
	private boolean bIsInit = false;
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
	}
	public boolean failedDuringAutoMove = false;
	
	/**
	 * Returns false when db is null or newName is null or empty. For a folder, the rename and
	 * every folder_info row move to the new path. A failed gallery update for a jpg is only logged
	 * and still returns true.
	 */
	public synchronized static boolean renameFile(Context context, BaseFileInfo sel, String newName)
	{
		if (db == null || newName == null || newName.equals(""))
		{
			return false;
		}

		BaseFileInfo selected = sel;

		// Items without folder information have to be found in the file list.
		if (sel.m_strFolderInfo == null)
		{
			int index = mTempFileList.indexOf(sel);
			if (index < 0)
			{
				Log.e("FileManager", "Selected file doesn't exist in the list.");
				MyLog.e("FileManager", "Selected file doesn't exist in the list.");
				setError(enmFileManagerErr.errFileNotExist);	
				return false;
			}
			try
			{
				selected = mTempFileList.get(index);
			}
			catch (Throwable e)
			{
				Log.e("FileManager", "Selected file doesn't exist in the list.");
        MyLog.e("FileManager", "Selected file doesn't exist in the list.",e);
				setError(enmFileManagerErr.errFileNotExist);	
				return false;
			}
		}

		if (selected == null)
		{
			Log.e("FileManager", "Selected file doesn't exist in the list.");
			MyLog.e("FileManager", "Selected file doesn't exist in the list.");
			setError(enmFileManagerErr.errFileNotExist);
			return false;
		}

		// Captured before rename, because rename changes getFullPathName; the jpg gallery update
		// below needs the old path.
		String originalPath = selected.getFullPathName();
        // type 3: folder
        if (selected.getFileType() == 3)
        {
            // The old folder path is the key of the folder_info rows and must be read before
            // rename changes it.
            String oldFolderPath = selected.getFullPathName();
            if (!selected.rename(context, newName, db))
            {
                setError(enmFileManagerErr.errRename);
                return false;
            }
            
            String newFolderPath = selected.getFullPathName();
            
            ContentValues cv_folder = new ContentValues();
            cv_folder.put("files_in_folder_path", newFolderPath);            
            Cursor cursor = null;
            synchronized (db)
            {
                cursor =
                        db.query(true, "folder_info", new String[] {
                                "files_in_folder_path",
                                "file_name", "file_date",
                                "file_size", "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type"
                        } , "files_in_folder_path = ?",
                                new String[] {
                                    oldFolderPath
                                }
                                ,
                                null, null, "file_row_id ASC", null);
            }
            
            // Gallery entries are moved while the rows still hold the old path; the rows are
            // rewritten only after this loop.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    String filePathfullpath = cursor.getString(0) + File.separator + cursor.getString(1);
                    String filePathfullpath_Tmp = newFolderPath + File.separator + cursor.getString(1);
                    
                    updateInfoToGallery(context, filePathfullpath, filePathfullpath_Tmp,
                            cursor.getString(1));
                    cursor.moveToNext();
                }
            }
            
            try
            {
                if (cursor != null)
                {
                    cursor.close();
                    cursor = null;
                }
                
                synchronized (db)
                {
                    db.update("folder_info", cv_folder,
                            "files_in_folder_path = ?", new String[] {
                                oldFolderPath
                            });                
                }
                
            }
            catch (Exception e)
            {
            }
            
            CloudPreferenceInfo cpi = CloudPreferenceInfo.getInstance();
            String cloudType = null;
            if (cpi != null) {
                cloudType = cpi.getCloudType();
            }
            
            // Sub-file paths in memory are refreshed only while a cloud type other than "Do not
            // sync" is set.
            if (cloudType != null && !cloudType.equals("Do not sync")) {
                if (selected.m_SubFileList != null) {
                    Iterator<BaseFileInfo> iter = selected.m_SubFileList.iterator();
                    while (iter.hasNext()) {
                        BaseFileInfo file = iter.next();
                        file.setCloudFolderPath(selected.getFullPathName());
                        file.setFolderPath(selected.getFullPathName());
                        file.setStrFullPathName(selected.getFullPathName() + File.separator + file.getName());
                    }
                }
            }          
        }
        else
        {
            if (!selected.rename(context, newName, db))
            {
                setError(enmFileManagerErr.errRename);
                return false;
            }
        }
    selected.setStrOriName("");
		
		// type 1: jpg
		if (selected.getFileType() == 1)
		{
			boolean bResult = false;
			// With no separator in the new path the gallery update is skipped. For example,
			// "/d/a.jpg" renamed to "b" targets "/d/b.jpg" with display name "b.jpg".
			int index = selected.getFullPathName().lastIndexOf(File.separator);
			if (index != -1)
			{
				bResult = true;
			}

      if (bResult)
      {
				bResult = updateInfoToGallery(context, originalPath,
						selected.getFullPathName().substring(0, index)
												+ File.separator + newName + ".jpg",
						newName + ".jpg");
      }

			if (bResult == false)
			{
			  Log.e("FileManager", "Failed to register to gallery");
        MyLog.e("FileManager", "Failed to register to gallery");
			}
		}

		return true;
	}   
	
	/**
	 * Creates the temp folder if it is missing, otherwise deletes its direct children. Results of
	 * delete are not checked, so true only means no exception was thrown.
	 */
	public boolean clearTempFile(Context context) 
	{
	  MyLog.addLog("FileManager", "clearTempFile : Begin", false);
		String Save_Path = PreferenceManager.getInstance(context).getInfo()
				.getDataPath()
				+ File.separator
				+ ".temp"
				+ File.separator;
		File folder = new File(Save_Path);
		try {
			if (!folder.exists()) {
			  MyLog.addLog("FileManager", "clearTempFile : temp file not exist", false);
				folder.mkdirs();
			}
			  else {
	      MyLog.addLog("FileManager", "clearTempFile : temp file exist : clear", false);
			   File[] children =  folder.listFiles();
		     if (children != null && children.length > 0) {
		       for (File file : children) {
		         file.delete();
		       }
		     }
		  }
		} 
		  catch (Exception e)  {
		  MyLog.addLog("FileManager", "clearTempFile : Failed to clear files in the temp folder" + e, false);
      return false;
    }
		  MyLog.addLog("FileManager", "clearTempFile : Over", false);

		return true;
	}
	
	public synchronized boolean clearCacheFile(Context context) 
	{
		String Save_Path = m_context.getCacheDir().toString() + File.separator + "Temp/";
		File folder = new File(Save_Path);
		if (!folder.exists())			
		{
			return true;
		}
		try {
			File[] folderList = folder.listFiles();
			for (File f : folderList) {
				File[] files = f.listFiles();
				for (File file : files) {
					file.delete();
				}
				f.delete();
			}
			folder.delete();
		} catch (Exception e) {
			Log.i("debug", "Failed to deleted files in the cache ");
			return false;
		}

		return true;		
	}
	
	/**
	 * Copies the file into a fresh folder named after the current second and returns its expected
	 * path, or null on any failure.
	 */
	public String getCachePath(Context context, BaseFileInfo bfInfo) {
		Environment.getExternalStorageDirectory().toString();
		String dirString = null;
		Date date = null;
		// 時間
		SimpleDateFormat sdf1 = null;
		try {
			date = new Date();
			sdf1 = new SimpleDateFormat("yyyyMMdd-HHmmss");
			dirString = sdf1.format(date);
		} catch (Throwable e) {
			Log.i("debug", "Failed to formate the time");
			return null;
		}

		String OUTPUT_FILE_PASS = m_context.getCacheDir().toString() + File.separator + "Temp/" + dirString;
		File outputDir = new File(OUTPUT_FILE_PASS);

		if(!outputDir.exists())
		{
			try {
				outputDir.mkdirs();
			} catch (Exception e) {
				Log.i("debug", "Failed to create new folder in the cache", e);
				return null;
			}
		}
		else
		{
			// Two calls in the same second would share a folder, so a counter suffix is added.
			// Base ".../Temp/X" becomes ".../Temp/X(2)", then ".../Temp/X(3)", up to the first
			// name not taken.
			String STRING_FORMAT = "(%d)";
			String basePath = new String(OUTPUT_FILE_PASS);
			int nCount = 2;
			do
			{
				OUTPUT_FILE_PASS = basePath + String.format(STRING_FORMAT, nCount);
		
				try
				{
					outputDir = new File(OUTPUT_FILE_PASS);
					if(!outputDir.exists())
					{
						outputDir.mkdirs();
						break;
					}
					nCount++;
				}
				catch(Throwable th)
				{
					Log.e("Service", "Failed to check result folder whether exists.");
					th.printStackTrace();
					return null;
				}
			}while(true);
		}
		String cachePath = OUTPUT_FILE_PASS + File.separator + bfInfo.getName();
		if (!copyFile(bfInfo.getFullPathName(), OUTPUT_FILE_PASS, 3))
		{
			Log.i("debug", "copy file failure when send file");
			return null;
		}

		return cachePath;
	}
	
	/**
	 * Type 3 moves every file recorded in folder_info under strFilePath, and strName is
	 * overwritten per row. Other types move the single file. A folder move returns false when some
	 * files could not be moved and the folder was queued again.
	 */
	public boolean moveFileTo(Context context, String strFilePath, String strMoveTo,
			int nFileType, String strName) {
      MyLog.addLog("FileManager", "moveFileTo( )  begin", false);
		if (strMoveTo == null || strMoveTo.equals("") || strFilePath == null
				|| strFilePath.equals("")) {
		  MyLog.addLog("FileManager", "moveFileTo( )  over ..strMoveTo == null || strFilePath == null", false);
			return false;
		}
		int index = strFilePath.lastIndexOf(File.separator);
		if (index == -1) {
			return false;

		}

		File file = null;
		File oldFile = null;
		String strNewFile = null;
		long totalSize = 0;

		switch (nFileType) {
		case 3: { // folder
			String strDocID=null;
			ContentValues cv = null;
			Cursor cursor = null;
			// query database
      synchronized (db)
      {
          strDocID = strFilePath;
          cursor =
                  db.query(true, "folder_info", new String[] {
                          "files_in_folder_path",
                          "file_name", "file_date",
                          "file_size", "total_page",
                          "thumbnail_exist",
                          "thumbnail_fullpath",
                          "file_type"
                  } ,
                          "files_in_folder_path = ?",
                          new String[] {
                            strDocID
                          }
                          ,
                          null, null, "file_row_id ASC", null);
         
      }
             
      //根据，strDocID ，找到相对应的BaseFileInfo 
         BaseFileInfo baseInfo=getItemForFilePath(strFilePath);
			int nCount = 0;
			MyLog.addLog("FileManager", "moveFileTo( )..cursor.getCount() is " + cursor.getCount(), false);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				m_bIsAutoMoving = true;
				MyLog.addLog("FileManager", "moveFileTo( )..enter while(!cursor.isAfterLast() && bAutoMoveFile)", false);
					
				// bAutoMoveFile can be cleared to stop between files. The loop then exits early,
				// so the finishing block below is skipped and m_bIsAutoMoving stays true.
				while (!cursor.isAfterLast() && bAutoMoveFile == true) {
				  MyLog.addLog("FileManager", "moveFileto( ) file is "+new File(cursor.getString(0) + File.separator + cursor.getString(1)).exists(), false);
				  // A recorded file that no longer exists loses its folder_info row and marks
				  // failedDuringAutoMove.
				  if (new File(cursor.getString(0) + File.separator + cursor.getString(1)).exists() == false)
				  {
				    synchronized (db)
			      {
                db.delete("folder_info", "files_in_folder_path = ? and file_name = ?", new String[]{strFilePath, cursor.getString(1)});
				        failedDuringAutoMove = true;
			      }
				    cursor.moveToNext();
				  }
          else
          {
            BaseFileInfo fileinfo = new JpgFileInfo();
            fileinfo.m_strFolderInfo = cursor.getString(0);
            fileinfo.m_strName = cursor.getString(1);
            fileinfo.m_date = new Date(cursor.getLong(2));
            fileinfo.m_lSize = cursor.getLong(3);
            fileinfo.m_strFullPathName = cursor.getString(0) + File.separator + cursor.getString(1);
            fileinfo.m_nFileType = cursor.getInt(7);
            strName = cursor.getString(1);
            strNewFile = strMoveTo + File.separator + strName;
            oldFile = new File(strFilePath + File.separator + strName);
            file = new File(strNewFile);
            try {
              // An existing target is deleted together with its gallery entry, so the moved file
              // replaces it.
              if (file.exists()) {
                file.delete();
                boolean bResult = deleteFromGallery(context, strNewFile, fileinfo);
                if (bResult == false) {
                  Log.e("debug", "Failed to register to gallery");
                  MyLog.e("debug", "Failed to register to gallery");
                }
              }
    
              // nCount and totalSize add up only the files that stay behind, through a failed
              // rename or a failed clear.
              if (!oldFile.renameTo(file)) {
                totalSize += fileinfo.m_lSize;
                nCount++;
                cursor.moveToNext();
              } else {
                if (fileinfo.getFileType() == 1)
                {
                  updateInfoToGallery(context, fileinfo.m_strFolderInfo
                      + File.separator + fileinfo.m_strName, strNewFile, fileinfo.m_strName);
                }
                MyLog.d("FileManager", "moveFileTo====>clear=====>" +fileinfo.m_strName + " 1");
                if (fileinfo.clear(ServiceBindActivity.curContext, db, true, true) == false) { 
                  totalSize += fileinfo.m_lSize;
                  nCount++;
                }
                else 
                  m_nFileCnt--;
                cursor.moveToNext();
              }
              
            } catch (Exception e) {
              MyLog.addLog("FileManager", "moveFileTo( )  catch exception is  "+ e, false);
              try {
                if (file.exists()) {
                  file.delete();
                  boolean bResult = deleteFromGallery(context, strNewFile, fileinfo);
                  if (bResult == false) {
                    Log.e("debug", "Failed to register to gallery");
                    MyLog.e("debug", "Failed to register to gallery");
                  }
                }
              } catch (Exception ex) {
                Log.i("debug", "Failed to delete file rename failture");
              }
              cursor.moveToNext();
            }
          
          }
					// Reached only when every row was visited. The stored auto-moving flag is
					// written false here only.
					if (cursor.isAfterLast()) {
						m_bIsAutoMoving = false;
						SharedPreferences sp = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("folder is auto moving", m_bIsAutoMoving);
						editor.commit();
						// Some files remained. The folder record takes the remaining size and
						// count, the folder goes to the head of m_list for another pass, and the
						// method returns false.
						if (nCount != 0) {
							cv = new ContentValues();
							cv.put("file_size", totalSize);
							cv.put("total_page", nCount);
							cv.put("thumbnail_exist", false);
							try
							{
								synchronized (m_list) {
					        m_list.addFirst(baseInfo);
					        m_list.notifyAll();
				        }
							}
              catch (Exception e)
              {
              }
							synchronized (db)
							{
					      db.update("file_info", cv,
					      "file_name_fullpath = ?"
						        , new String[] { baseInfo
								        .getFullPathName() });
							}
							
							if (cursor != null) {
								cursor.close();
								cursor = null;
							}
							return false;
						}

            MyLog.d("FileManager", "moveFileTo====>clear=====>" +baseInfo.m_strName + " 2");
						// The emptied folder record is removed only in "Do not sync" mode.
						if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
              if (baseInfo.clear(ServiceBindActivity.curContext, db, true, true))
              {
                if (mSearchFileList != null)
                  mSearchFileList.remove(baseInfo);
                mTempFileList.remove(baseInfo);
              } 
            }
					}
				}
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
			} 
      else {
        MyLog.addLog("FileManager", "moveFileto( ) cursor.getCount() is  <= 0", false);
        // A folder with no recorded files is deleted outright.
        deleteFile(ServiceBindActivity.curContext, baseInfo);
      }
		
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			return true;
		}
			
		default:
			strName = strFilePath.substring(index + 1, strFilePath.length());
			strNewFile = strMoveTo + File.separator + strName;
			oldFile = new File(strFilePath);
			file = new File(strNewFile);

			boolean bMoveResult = false;
			SharedPreferences sp = ServiceBindActivity.curContext.getSharedPreferences(
					"scanner_setting", Context.MODE_PRIVATE);
			Long lStartTime = 0L;
			lStartTime = sp.getLong("add_first_file_in_folder_time", 0L);
			// A free name is chosen only when a start time is stored. Otherwise an existing target
			// keeps its name. "scan.pdf" becomes "scan_001.pdf", then "scan_002.pdf".
			if (file.exists() && lStartTime > 0)
			{
				int nFormat = 1;
				String strTempName1 = strName.substring(0, strName
																.lastIndexOf("."));
				String strTempName2 = strName.substring(strName.lastIndexOf("."),
						strName.length());
				while (file.exists()) {
					strNewFile = strMoveTo
									+ File.separator
									+ strTempName1
									+ String.format(
											"_%03d", nFormat++)
									+ strTempName2;
					file = new File(strNewFile);
				}
			}

			try {
				bMoveResult = oldFile.renameTo(file);
			} catch (Exception e) {
				Log.i("debug", "Failed to rename file while move file");
				try {
					if (lStartTime == 0 && file.exists())
					{
						file.delete();
					}
				} catch (Exception e1) {
					Log.i("debug", "Failed to delete file rename failture");
				}
                return false;
			}

			if (!bMoveResult) {
				return false;
			}

			if (nFileType == 1) {
				boolean bResult = updateInfoToGallery(context, strFilePath,
						strNewFile, strName);
				if (bResult == false) {
				  Log.e("FileManager", "Failed to register to gallery");
				  MyLog.e("FileManager", "Failed to register to gallery");
				}
			}

		}
		return true;
	}
	/**
	 * Moves a MediaStore image row from the old path to the new one. The name must contain a dot;
	 * the title is the name up to its last dot, so "b.jpg" gives "b". Returns true even when no
	 * row matched, because the update count is ignored. DATE_TAKEN is the target file's
	 * lastModified, 0 if the file is absent.
	 */
	public static boolean updateInfoToGallery(Context context, String strOriFullPathName,
			String strTarFullPathName, String strName) {
		if (strOriFullPathName == null || strTarFullPathName == null
				|| strName == null) {
			return false;
		}
		ContentResolver cr = context.getContentResolver();

		int index = strName.lastIndexOf(".");
		if (index == -1) {
			return false;
		}
		try {
			String strTitle = strName.substring(0, index);

      ContentValues values = new ContentValues();

      values.put(MediaStore.Images.Media.DATE_TAKEN, new File(strTarFullPathName).lastModified());
      values.put(MediaStore.Images.Media.DATA, strTarFullPathName);
      values.put(MediaStore.Images.Media.TITLE, strTitle);
      values.put(MediaStore.Images.Media.DISPLAY_NAME, strName);
      cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
              MediaStore.Images.Media.DATA + " = ?", new String[] { strOriFullPathName });
		} catch (Exception e) {
			Log.e("debug", "Failed to update info to gallery");
			MyLog.e("debug", "Failed to update info to gallery");
		      MyLog.addLog("debug", "Failed to update info to gallery", false);
			return false;
		}
		return true;
	}
	
  /**
   * True means external storage is not usable: no SD card flag, not mounted, or a root path that
   * is empty or missing. False means it is mounted and present.
   */
  public boolean checkMount()
  {
    String state = Environment.getExternalStorageState();
    if (!ConnectionManager.m_bSDCardExists)
      return true;
    if(state.equals(Environment.MEDIA_MOUNTED)){
      String extPathStr = Environment.getExternalStorageDirectory().getAbsolutePath();
      if (extPathStr == null || extPathStr.equals("") || !(new File(extPathStr).exists()))
        return true;
      return false;
    }
    return true;
  }
  
	/**
	 * Copies in 4096-byte chunks, checking MoveFileActivity.m_bCopyPause before each write. A
	 * pause returns false. Only type 4 deletes the partial file. Type 3 empties and removes
	 * strMoveTo and clears the flag. For other types the partial file stays and the flag stays
	 * set.
	 */
	public boolean copyFile(String strFilePath, String strMoveTo, int nFileType) {
		if (strMoveTo == null || strMoveTo.equals("") || strFilePath == null
				|| strFilePath.equals("")) 
		{
			return false;
		}
    
		String strFileName = null;
		String strNewFile = null;
		
		int index = strFilePath.lastIndexOf(File.separator);
		if (index == -1) {
			return false;
		}
		// The name keeps its leading separator. "/a/scan.jpg" copied to "/dst" gives
		// "/dst//scan.jpg", and a free name would be "/dst//scan_001.jpg".
		strFileName = strFilePath.substring(index, strFilePath.length());
		strNewFile = strMoveTo + File.separator + strFileName;
		
		File oldFile = new File(strFilePath);
		if (!oldFile.exists()) {
			Log.e("FileManager", "File to rename does not exist.");
			return false;
		}

		File file = new File(strNewFile);
		CarrySettingControl carrysetcontrol = CarrySettingControl.getInstance(m_context);
		SharedPreferences sp = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
		Long lStartTime = 0l;
		lStartTime = sp.getLong("add_first_file_in_folder_time", 0l);
		// Choose a free name when called from an external app or when a start time is stored
		if (file.exists() && (carrysetcontrol.isExternalAppCall() || lStartTime > 0)) {
			String strTemp1 = strFileName.substring(0, strFileName
									.lastIndexOf("."));
			String strTemp2 = strFileName.substring(strFileName
					.lastIndexOf("."), strFileName.length());
			int nIndex = 1;
			while (file.exists()) {
				strNewFile = strMoveTo
								+ File.separator
								+ strTemp1
								+ String.format("_%03d",
										nIndex++) + strTemp2;
				file = new File(strNewFile);
			}
		}
    FileInputStream fin = null;
    FileOutputStream fout = null;
    try
    {
      fin = new FileInputStream(oldFile);
      fout = new FileOutputStream(file);
      byte[] buf = new byte[4096];
      int length = 0;
      // read returns -1 at end of file, which ends the loop.
      while((length = fin.read(buf)) > 0)
      {
    	  if(MoveFileActivity.m_bCopyPause)
    		  break;
        fout.write(buf, 0, length);
      }
      fin.close();
      fout.close();
      if(MoveFileActivity.m_bCopyPause)
      {
    	  if(4 == nFileType)
    		  file.delete();
    	  else if(3 == nFileType)
    	  {
    		  File folder = new File(strMoveTo);
    		  if(folder.exists())
    		  {
    			  File[] files = folder.listFiles();
    			  for (File f : files) {
    				  if(f.exists())
    				  {
    					  f.delete();
    				  }    					
    			  }
    			  folder.delete();
    		  }
    		  MoveFileActivity.m_bCopyPause = false;
    	  }
    	  return false;
      }  
         
    }
    catch(Throwable th)
    {
      Log.i("debug", "Failed to receive file");
      th.printStackTrace();
      try
      {
        if(fin != null)
          fin.close();
        if(fout != null)
          fout.close();
        if(file.exists())
          file.delete();
        			      
      }
      catch(Exception e){
        Log.i("debug", "Failed to delete the error file");
      }
    	return false;
    }        
		return true;
	}
	
	/**
	 * Requires the SD card flag, mounted storage, an open db and a successful initWithFilter
	 * reload of mTempFileList. Folders and type 4 go through deleteFile, the rest through clear.
	 * The first failure returns false, leaving earlier deletions done, both tables intact and
	 * bIsInit still true.
	 */
	public synchronized boolean deleteAllFile(Context context) 
	{		
		if (!ConnectionManager.m_bSDCardExists || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			return false;
		}
		if (db == null)
		{
			return false;
		}
		if (!initWithFilter(context, null, false, null)) {
			return false;
		}
		
		BaseFileInfo item = null;
		Iterator<BaseFileInfo> it = mTempFileList.iterator();
		bIsInit = true;
		while (it.hasNext()) 
		{
			item = it.next();
			if (item == null) 
			{
				continue;
			}
			if((item.getFileType() == 3) || (item.getFileType() == 4))
			{
				if(!deleteFile(context, item))
				{
					setError(enmFileManagerErr.errClearDB);
					return false;
				}
			}
			else
			{
				MyLog.d("FileManager", "deleteAllFile====>clear=====>" +item.m_strName);
				if (item.clear(context, db, false, false) == false) 
				{
					setError(enmFileManagerErr.errClearDB);
					return false;
				}
			}			
		}
		bIsInit = false;
		// Tables are wiped only after every item was removed, so a partial failure keeps the
		// records of what is left.
		try {
      synchronized (db)
      {
          db.delete("file_info", null, null);
          db.delete("folder_info", null, null);
      }
		} catch (Throwable e) {
			Log.e("FileManager",
					"Failed to delete files information in the database.");
      MyLog.e("FileManager",
          "Failed to delete files information in the database.",e);
			e.printStackTrace();
			return false;
		}
		
		mTempFileList.clear();
		m_nFileCnt = 0;
		return true;
	}
	
	
	/**
	 * Counts all folder_info rows plus the file_info rows whose file_type is not 3, so 5 folder
	 * entries and 7 other files give 12. Returns -1 when db is null or the count fails before the
	 * folder total is read.
	 */
	public synchronized int getCountInDB() {
		int result = -1;
		if (db == null) {
			return -1;
		}

		try {
			Cursor c;
			synchronized (db)
			{
					c = db.query(true, "file_info",
							new String[] { "file_name_fullpath",
									"file_name",
									"file_date",
									"file_size",
									"total_page",
									"thumbnail_exist",
									"thumbnail_fullpath",
									"file_type",
									"file_encrypted" }, "file_type != ?", new String[] { "3" }, null, null,
							"file_row_id DESC", null);
				result = (int) DatabaseUtils.queryNumEntries(db,
						"folder_info");
			if (c != null) {
				result += c.getCount();
			}
			}
			if (c != null) {
				c.close();
				c = null;
			}
		} catch (Throwable th) {
			Log.e("FileManager",
					"Failed to get the files count from the database.");
			MyLog.e("FileManager",
					"Failed to get the files count from the database.",th);
			th.printStackTrace();
		}
	      MyLog.addLog("FileManager", "getCountInDB() : the number of file in DB is :" + result, false);
		
		return result;
	}
	
}
