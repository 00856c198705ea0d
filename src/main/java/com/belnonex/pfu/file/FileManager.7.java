package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

// File types stored in the database: 1 = JPEG, 2 = PDF, 3 = ".ssjpgs" folder, 4 = other folder
public class FileManager 
{
	private static FileManager mInstance = null; 
	
	/**
	 * Reused by checkFolder when it rebuilds the list after a refresh.
	 */
	private static String m_strFilter = null;
	
	public static ArrayList<BaseFileInfo> mTempFileList = null;
	
	private ArrayList<BaseFileInfo> mFileList = null; 
	
	private static Context m_context = null;

	/**
	 * Shared by every instance. Each query and write is synchronized on it.
	 */
	private static SQLiteDatabase db = null;
	
	private static enum enmFileManagerErr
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

	/**
	 * Syncs the database with one folder's entries. When jpegFolder is null, the data path from
	 * the preferences is used. Returns false when there is no database or path, or when the folder
	 * has no entries.
	 */
	public boolean checkFolder(Context context, String jpegFolder, BaseFileInfo tempFolder, boolean refresh, boolean bFolderThumbExist, boolean bJPEGonly)
	{ 
		// addFolder2DB calls back into checkFolder on the same thread. Java monitors are
		// reentrant, so the nested call takes this lock again without blocking.
		synchronized (this) 
	    {
			if (db == null)
			{
				return false;
			}
			
			String path = jpegFolder;
			if (path == null)
			{
				PreferenceManager prefMan = PreferenceManager.getInstance(context);
				prefMan.loadPreferenceInfo(context);
				
				path = prefMan.getInfo().getDataPath();
			}
			
			if (path == null || path.equals(""))
			{
				return false;
			}
			
			File parentM = new File(path);
			File[] filelist = parentM.listFiles();
			
			// An empty or unreadable folder returns false, and the list is not rebuilt.
			if (filelist == null || filelist.length <= 0)
			{
				MyLog.d("FileManager", "Scansnap filelist = null");
				return false;
			}

			// sort by modification date
			Arrays.sort(filelist, new FileComparator(2));

    		for (int i=0; i<filelist.length; i++)
    		{
    			if (filelist[i].getName().startsWith("."))
    			{
    				continue;
    			}
    			// Decoding only the bounds reads the header without allocating pixels, so the JPEG
    			// test goes by content, not extension. A directory yields no MIME type and is
    			// skipped here.
    			if (bJPEGonly)
    			{
    				BitmapFactory.Options opts = new BitmapFactory.Options();
    		        opts.inJustDecodeBounds = true;

    		        BitmapFactory.decodeFile(filelist[i].getPath(), opts);
    		        if (opts.outMimeType == null || !opts.outMimeType.equals("image/jpeg"))
    		        {
    		        	continue;
    		        }
    			}
    			
    			BaseFileInfo fileInfo = null;
    			String filePathName = filelist[i].getAbsolutePath();
    			
    			// With refresh, only subfolders whose name ends in ".ssjpgs" (any case) are
    			// recorded. Empty subfolders are always skipped.
    			if (new File(filePathName).isDirectory() && !new File(filePathName).getName().equals(".temp"))
    			{
    				File singlefolder = new File(filePathName);
    				if (singlefolder.listFiles().length <= 0)
    				{
    					continue;
    				}
    				
					if (refresh)
					{
						if (singlefolder.getName().toLowerCase().endsWith(".ssjpgs"))
						{
							addFolder2DB(context, path, tempFolder, bFolderThumbExist, filePathName, true);
						}
					}
					
					bJPEGonly = false;
    			}
    			else
    			{
    				if (refresh)
    				{
            			Cursor c = null;
            			synchronized (db)
            			{
            				c = db.query(true, "file_info", new String[] { "file_name_fullpath",
                    				"file_name", "file_date", "file_size", "total_page", 
                    				"thumbnail_exist", "thumbnail_fullpath", "file_type", "file_encrypted" }, 
                    				"file_name_fullpath = ?", new String[] { filePathName } , null, null, null, null);
    					}
                        
                        if (c == null || c.getCount() <= 0)
                        {
                    		addFile(context, filePathName, false, bFolderThumbExist);
                        }
                        else
                        {
    						c.moveToFirst();
    						
    						Date scandate = new Date(c.getLong(2));
    						long scansize = c.getLong(3);
    						int filetype = c.getInt(7);
    						
    						File file = new File(filePathName);
    						Date realdate = new Date(file.lastModified());
    						
    						long realsize = 0;
    						boolean bchanged = false;
    						// Folder rows compare the summed size of their contents, and file rows
    						// compare the file length. Any other type is judged by modification
    						// time alone.
    						if (filetype == 3 || filetype == 4)
    						{
    							realsize = getTotalSize(filePathName);
    							if (realsize != scansize)
    							{
    								bchanged = true;
    							}
    						}
    						else if (filetype == 1 || filetype == 2)
    						{
    							realsize = file.length();
    							if (realsize != scansize)
    							{
    								bchanged = true;
    							}
    						}
    						
    						if (realdate.getTime() != scandate.getTime() || bchanged)
    						{
    							switch (filetype)
    							{
    							case 1:
    								fileInfo = new JpgFileInfo();
    								break;
    							case 2:
    								fileInfo = new PdfFileInfo();
    								break;
    							case 4:
    								fileInfo = new FolderFileInfo();
    								fileInfo.m_nFileType = 4;
    								break;
    							case 3:
    								fileInfo = new FolderFileInfo();
    								break;
    							default:
    								Log.e("FileManager", "File type unknown.");
    								MyLog.e("FileManager", "File type unknown.");
    		            			setError(enmFileManagerErr.errUnknownType);
    								break;
    							}
    							
    							// An unknown type leaves fileInfo null, so the row is left
    							// unchanged after the error is recorded.
    							if (fileInfo != null)
    							{
    								MyLog.d("FileManager", "CheckFolder---retrieveFromDB---begin");
    								// The thumbnail and stored time are refreshed only when the
    								// load succeeds. Otherwise the stored date still differs, and
    								// the next scan tries again.
    								if (fileInfo.retrieveFromDB(context, c, db, true, refresh))
    								{
                            			fileInfo.recreateThumb(context, true);
                            			
                            			fileInfo.updateModifyTimeToDB(db);
    								}
    							}
    						}
                        }
                        
                        if (c != null)
                        {
                        	c.close();
                        }
    				}
    				else
    				{
        				Cursor c = null;
        				synchronized (db)
        				{
        					c = db.query(true, "folder_info", new String[] { "files_in_folder_path",
        							"file_name", "file_date", "file_size", "total_page", 
        							"thumbnail_exist", "thumbnail_fullpath", "file_type", "file_encrypted", "folder_level" }, 
        							"file_name = ? and files_in_folder_path = ?", new String[] { filelist[i].getName(), path } , null, null, null, null);
        				}
        				
    					if (c == null || c.getCount() <= 0)
    					{
    						addFolderFile(context, filelist[i], tempFolder, path);
    					}
    					else
    					{
    						c.moveToFirst();
    						
    						Date scandate = new Date(c.getLong(2));
    						long scansize = c.getLong(3);
    						int filetype = c.getInt(7);
    						
    						File file = new File(filePathName);
    						Date realdate = new Date(file.lastModified());
    						
    						long realsize = 0;
    						boolean bchanged = false;
    						if (filetype == 1 || filetype == 2)
    						{
    							realsize = file.length();
    							if (realsize != scansize)
    							{
    								bchanged = true;
    							}
    						}
    						
    						if (realdate.getTime() != scandate.getTime() || bchanged)
    						{
    							switch (filetype)
    							{
    							case 1:
    								fileInfo = new JpgFileInfo();
    								break;
    							case 2:
    								fileInfo = new PdfFileInfo();
    								break;
    							default:
    								Log.e("FileManager", "File type unknown.");
    								MyLog.e("FileManager", "File type unknown.");
    		            			setError(enmFileManagerErr.errUnknownType);
    								break;
    							}
    							
    							if (fileInfo != null)
    							{
    								MyLog.d("FileManager", "CheckFolder---retrieveFromDB---begin");
    								if (fileInfo.retrieveFromDB(context, c, db, true, refresh))
    								{
                            			fileInfo.recreateThumb(context, true);
                            			
                            			fileInfo.updateModifyTimeToDB(db);
    								}
    							}
    						}
    					}
    					
    					if (c != null)
    					{
    						c.close();
    					}
    				}
    			}
    		}

    		// The list is rebuilt once, after the whole scan, and reuses the last filter.
    		if (refresh)
    		{
        		initWithFilter(context, m_strFilter, true, null);
    		}
    		
    		return true;
    		
		}
	}

	private void addFolder2DB(Context context, String strFolderPath, BaseFileInfo tempFolder, boolean bFolderThumbExist, String m_strFullPathName, boolean bSsjpgs)
	{
		if (m_strFullPathName == null)
        {
			MyLog.d("FileManager", "addFolder2DB---strFilePathName---null");
            return;
        }
        
        File file = new File(m_strFullPathName);
        
        BaseFileInfo folderInfo  = new FolderFileInfo();
        
        // Size and pages start at zero because updateFolder2DB adds to them.
        folderInfo.m_nTotalPages = 0;
        folderInfo.m_date = new Date(file.lastModified());
        folderInfo.m_lSize = 0;
		
        if (bSsjpgs)
        {
        	folderInfo.m_nFileType = 3;
        }
        else
        {
        	folderInfo.m_nFileType = 4;
        }

        folderInfo.m_strFullPathName  = m_strFullPathName;
        folderInfo.m_strName = file.getName();
        folderInfo.useGenerateNameWithoutExt();
        
        if (tempFolder != null)
        {
        	folderInfo.m_nFolderLevel = tempFolder.m_nFolderLevel + 1;
        }
        
        // The scan must finish before updateFolder2DB runs, because the totals are summed from the
        // folder_info rows this scan writes. Passing refresh as false keeps the nested scan from
        // rebuilding the file list.
        checkFolder(context, m_strFullPathName, folderInfo, false, bFolderThumbExist, bSsjpgs);
        
        updateFolder2DB(context, strFolderPath, folderInfo);
	}

	/**
	 * Sums the folder_info rows whose parent path is this folder. Pages is the row count, not the
	 * total_page column, and size is the sum of file_size. For example, three JPEGs of 100, 200
	 * and 300 bytes give 3 pages and 600 bytes.
	 */
	private void updateFolder2DB(Context context, String strFolderInfo, BaseFileInfo tempFolder)
	{
		if (tempFolder == null)
		{
			MyLog.d("FileManager", "updateFolder2DB---tempFolder---null");
			return;
		}
		
		Cursor c = null;
		synchronized (db)
		{
			c = db.query(true, "folder_info", new String[] {
					"files_in_folder_path", "file_name", "file_date", "file_size", "total_page",
					"thumbnail_exist", "thumbnail_fullpath", "file_type", "file_encrypted", "folder_level" }, "files_in_folder_path = ?",
					new String[] { tempFolder.m_strFullPathName }, null, null, null, null);
		}
		
		c.moveToFirst();
		while (c.isAfterLast() == false)
		{
			tempFolder.m_nTotalPages += 1;
			
			tempFolder.m_lSize += c.getLong(3);
			
			tempFolder.m_strFolderInfo = strFolderInfo;
			
			c.moveToNext();
		}
		
		// A folder record is written only when both totals are above zero, so a folder whose scan
		// stored no rows gets no record.
		if (tempFolder.m_lSize > 0 && tempFolder.m_nTotalPages > 0)
		{
			Cursor c2 = null;
			// A level 1 folder is matched in file_info by its full path. Deeper folders are
			// matched in folder_info by name and parent path.
			if (tempFolder.getFolderLevel() == 1)
			{
				synchronized(db)
				{
					c2 = db.query(true, "file_info", null, "file_name_fullpath = ?", 
								new String[] { tempFolder.m_strFullPathName }, null, null, null, null);
				}
			}
			else
			{
				synchronized(db)
				{
					c2 = db.query(true, "folder_info", null, "file_name = ? and files_in_folder_path = ?", 
								new String[] { tempFolder.m_strName, strFolderInfo }, null, null, null, null);
				}
			}
			
			// An existing row keeps its stored file_local_type. A new row has its local type
			// worked out first.
			if (c2.moveToFirst())
			{
				int colLocalType = c2.getColumnIndex("file_local_type");
				int m_nLocalType = c2.getInt(colLocalType);
				tempFolder.m_nLocalType = m_nLocalType;
				
				updateFolderWhenRefresh(context, tempFolder, tempFolder.m_strFullPathName);
			}
			else
			{
				isLocalFileLocalType(context, tempFolder);
				addFolderWhenRefresh(context, tempFolder, strFolderInfo);
			}
			if (c2 != null)
			{
				c2.close();
			}
		}
		
		if (c != null)
		{
			c.close();
		}
	}

	/**
	 * A null where clause deletes every machine_info row. Returns false when there is no database
	 * or anything is thrown.
	 */
	public boolean clearAllPassword()
	{
		if (db == null)
    	{
    		return false;
    	}
		
    	try
    	{
    		synchronized(db)
    		{
    			db.delete("machine_info", null, null);
    		}
    	}
        catch (Throwable e)
        {
        	Log.e("FileManager", "Failed to delete all password information in the database");
        	MyLog.e("FileManager", "Failed to delete all password information in the database.", e);
        	e.printStackTrace();
        	
        	return false;
        }
        
        return true;
	}

	/**
	 * Clears the in-memory connection info, then writes the same values to "environment_setting"
	 * so both agree. SharedPreferences treats putString with null as removing the key. Any
	 * exception is reported as false.
	 */
	public boolean clearLastConnectedIP()
	{
		try
		{
			// The scan button label is reset only when the no-scanner dialog is not needed.
			if (PreferenceManager.getInstance(m_context).getNeedShowNoScannerDialog() == false)
			{
				if (MainActivity.m_btnScan != null)
				{
					MainActivity.m_btnScan.setText(R.string.scanner_scan_button);
				}
			}
			
			PreferenceInfo info = PreferenceManager.getInstance(m_context).getInfo();
			
			info.setIPAddress(null);
			info.setHostName(null);
			info.setHostType(0);
			info.setScannerType(null);
			
			
			SharedPreferences pref = m_context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor=pref.edit();
				
				editor.putString("last_ip", info.getIPAddress());
				editor.putString("last_hostname", info.getHostName());
				editor.putInt("last_hosttype", info.getHostType());
				editor.putString("last_scanner_type", info.getScannerType());
				
				// commit writes synchronously before true is returned.
				editor.commit();
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		
		Log.e("FileManager", "Failed to save last IP preference info.");
		MyLog.e("FileManager", "Failed to save last IP preference info.");
		
		return false;
	}

	public boolean setAPPStartFirstTime()
	{
		try
		{
			PreferenceInfo info = PreferenceManager.getInstance(m_context).getInfo();
			
			info.setAppStartFirstTime(1);
			
			
			SharedPreferences pref = m_context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor=pref.edit();
				
				editor.putInt("app_start_first_time", info.getAppStartFirstTime());
				
				editor.commit();
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		
		Log.e("FileManager", "Failed to save last IP preference info.");
		MyLog.e("FileManager", "Failed to save app start first time ");
		
		return false;
	}

	public void setUsePromise(boolean bak)
	{
		PreferenceManager.getInstance(m_context).getInfo();
		
		
		SharedPreferences pref = m_context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor=pref.edit();
			
			editor.putBoolean("use_promise_accept", bak);
			
			editor.commit();
		}
	}
	
	/**
	 * Returns false when the key has never been written.
	 */
	public boolean getUsePromise()
	{
		PreferenceManager.getInstance(m_context).getInfo();
		
		SharedPreferences pref = m_context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
		
		return pref.getBoolean("use_promise_accept", false);
	}
	
	public boolean reSetPowerOffTime()
	{
		try
		{
			PreferenceInfo info = PreferenceManager.getInstance(m_context).getInfo();
			
			info.setPowerOffTime(2);
			
			SharedPreferences pref = m_context.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
			if (pref != null)
			{
				SharedPreferences.Editor editor=pref.edit();
				editor.putInt("ix100_power_off_time", info.getPowerOffTime());
				editor.commit();
				return true;
			}
		}
		catch (Exception ex)
		{
		}
		
		Log.e("FileManager", "Failed to save last IP preference info.");
		MyLog.e("FileManager", "Failed to save last IP preference info.");
		
		return false;
	}

	/**
	 * A null where clause blanks update_time on every machine_info row.
	 */
	public boolean resetUpdateTime()
	{
		if (db == null)
		{
			return false;
		}
		
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("update_time", "");
	
			synchronized(db)
			{
				db.update("machine_info", cv, null, null);
			}
			
			return true;
		}
		catch (Throwable e)
		{
			Log.e("FileManager", "Failed to delete firm update time in the database");
			MyLog.e("FileManager", "Failed to delete firm update time in the database.", e);
			e.printStackTrace();
	    	
			return false;
		}
	}
	
	/**
	 * Builds the preview name under the app files folder. It returns null when the path has no
	 * separator or ends in one.
	 */
	public static String getPreviewPathName(Context context, String path, int pageno, boolean isFolder)
	{
		if (path == null || path.equals(""))
		{
			return null;
		}
		
		int idx = path.lastIndexOf(File.separator);
		if (idx == -1)
		{
			return null;
		}
		
		String name = path.substring(idx+1);
		if (name == null || name.equals(""))
		{
			return null;
		}
		
		int iext = name.lastIndexOf(".");
		if (isFolder)
        {
			String strtemp = path.substring(0, path.lastIndexOf(File.separator));
			strtemp = strtemp.substring(strtemp.lastIndexOf(File.separator) + 1, strtemp.length());
			// Folder entries share one name built from the parent folder and ignore pageno. For
			// example, ".../book.ssjpgs/001.jpg" gives "book.ssjpgs_p_f.png".
			String ret = context.getFilesDir().getAbsolutePath() + File.separator + strtemp + "_p" + "_f" + ".png";
			return ret;
        }
		else
		{
			// Only the last extension is stripped, so "a.b.pdf" becomes "a.b".
			if (iext != -1)
			{
				name = name.substring(0, iext);
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(path, opts);
	        String ret = "";
	        // A JPEG by content gets a single name, such as "a_p.png". Other files get one name
	        // per page: page 3 gives "a_p_0003.png", and pages above 9999 get more digits.
	        if (opts.outMimeType != null && opts.outMimeType.equals("image/jpeg"))
	        {
	        	ret = context.getFilesDir().getAbsolutePath() + File.separator + name + "_p" + ".png";
	        }
	        else
	        {
	        	ret = context.getFilesDir().getAbsolutePath() + File.separator + name + "_p" + "_" +
					String.format("%04d", pageno) + ".png";
	        }
			return ret;
        }
	}

	/**
	 * ArrayList.clone is shallow. Adding to or removing from one list leaves the other unchanged,
	 * but both share the same BaseFileInfo objects. Does nothing before an instance exists.
	 */
	public static void cloneFileList()
	{
		if (mInstance != null)
		{	
			mInstance.mFileList = (ArrayList<BaseFileInfo>) mTempFileList.clone();
		}
	}

	/**
	 * Holds the same lock as checkFolder. Returns NOMODIFIED when neither time nor size differs,
	 * and NOEXIST when the file is gone.
	 */
	public synchronized BaseFileInfo.enmCheckFileResult checkFileAndModifiy(Context context, BaseFileInfo finfo, boolean bRecreateThumb)
	{
		MyLog.addLog("FileManager", "checkFileAndModifiy : begin", false);
		if(db == null  || finfo == null)
		{
			MyLog.addLog("FileManager", "checkFileAndModifiy : over db == null || fileInfo == null", false);
			return BaseFileInfo.enmCheckFileResult.OTHER_FAILED;
		}

		BaseFileInfo.enmCheckFileResult result = BaseFileInfo.enmCheckFileResult.NOMODIFIED;
		
		File file = new File(finfo.m_strFullPathName);
		if (file.exists())
		{
			MyLog.addLog("FileManager", "checkFileAndModifiy : file exist", false);
		}
		else
		{
			MyLog.addLog("FileManager", "checkFileAndModifiy :file not exist", false);

			return BaseFileInfo.enmCheckFileResult.NOEXIST;
		}

		Date realdate = new Date(file.lastModified());
		
		int filetype = finfo.getFileType();
		long scansize = finfo.getSize();
		long realsize = 0;
		boolean bchanged = false;
		if (filetype == 3 || filetype == 4)
		{
			realsize = getTotalSize(finfo.getFullPathName());
			// For folders, the summed size on disk is compared with the total held in the
			// database, not with the cached size.
			if (realsize != getDBTotalSize(finfo))
			{
				bchanged = true;
			}
		}
		else if (filetype == 1 || filetype == 2)
		{
			realsize = file.length();
			if (realsize != scansize)
			{
				bchanged = true;
			}
		}

		if (realdate.getTime() != finfo.m_date.getTime() || bchanged)
		{
			MyLog.addLog("FileManager", "checkFileAndModifiy : file was modified", false);
			finfo.m_bEncrypted = false;
			if (finfo.m_nFileType == 3 || finfo.m_nFileType == 4)
			{
				MyLog.addLog("FileManager", "checkFileAndModifiy : folder type", false);
				if (!checkAndUpdateFolder(finfo.m_strFullPathName))
				{
					MyLog.addLog("FileManager", "checkFileAndModifiy : folder type : update err", false);
					return BaseFileInfo.enmCheckFileResult.ERR_UPDATE;
				}
				// An emptied folder skips the thumbnail rebuild and the time update.
				if(finfo.m_nTotalPages <= 0)
				{
					MyLog.addLog("FileManager", "checkFileAndModifiy : folder update successfully , folder already is empty", false);
					return BaseFileInfo.enmCheckFileResult.SUC_UPDATE;
				}
				
			}
			else
			{
				if (finfo.m_nFileType == 1)
				{
					finfo.updateInfoInGallery(context);
				}
				finfo.m_lSize = file.length();
			}
	
			MyLog.addLog("FileManager", "checkFileAndModifiy : begin to recreate thumb", false);
			
			// SUC_UPDATE needs both the thumbnail rebuild and the time update to succeed. A failed
			// rebuild falls through and returns ERR_UPDATE.
			if (!finfo.recreateThumb(context, bRecreateThumb))
			{
				MyLog.addLog("FileManager", "checkFileAndModifiy : recreate thumb err", false);

				result = BaseFileInfo.enmCheckFileResult.ERR_UPDATE;
			}
			else
			{
				MyLog.addLog("FileManager", "checkFileAndModifiy : begin to update modify time", false);
				
				if (finfo.updateModifyTimeToDB(db))
				{
					MyLog.addLog("FileManager", "checkFileAndModifiy :update modify time successfully", false);
					return BaseFileInfo.enmCheckFileResult.SUC_UPDATE;
				}
				else
				{
					MyLog.addLog("FileManager", "checkFileAndModifiy :update modify time err", false);

					return BaseFileInfo.enmCheckFileResult.ERR_UPDATE;
				}
			}
		}

		return result;
	}

	/**
	 * PDFs and JPEGs are checked directly, and a ".ssjpgs" folder is judged by its first JPEG.
	 * Type 4, or a folder with no JPEG, gives false.
	 */
	public boolean checkFileEditable(BaseFileInfo finfo)
	{
		if (finfo == null)
		{
			MyLog.addLog("FileManager", "checkFileEditable : over , baseFileInfo is null", false);
			return false;
		}
		FileEdit fileEdit = new FileEdit();
		if (finfo.getFileType() == 2)
		{
			return fileEdit.checkPDFIsEnable(finfo.getFullPathName());
		}
		else if (finfo.getFileType() == 1)
		{
			return fileEdit.checkJPEGIsEnable(finfo.getFullPathName());
		}
		else if (finfo.getFileType() == 3)
		{
			String firstJpegPath = getFirstJPEGPath(finfo);
			if (firstJpegPath != null)
			{
				return fileEdit.checkJPEGIsEnable(firstJpegPath);
			}
		}
		return false;
	}

	/**
	 * Type 3 needs a name longer than seven characters that ends in ".ssjpgs" (any case).
	 * "a.ssjpgs" gives 3, while ".ssjpgs" alone gives 4.
	 */
	private static BaseFileInfo createFolderObject()
	{
		BaseFileInfo tempFolder = new FolderFileInfo();
		tempFolder.m_strName = SSDevCtl.m_strFolderPath.substring(SSDevCtl.m_strFolderPath.lastIndexOf(File.separator)+1);
		
		int iLength = tempFolder.m_strName.length();
		if (iLength > 7)
		{
			String exp = tempFolder.m_strName.substring(iLength-7, iLength);
			if (exp.toLowerCase().equals(".ssjpgs"))
			{
				tempFolder.m_nFileType = 3;
			}
			else
			{
				tempFolder.m_nFileType = 4;
			}
		}
		else
		{
			tempFolder.m_nFileType = 4;
		}
		
		tempFolder.useGenerateNameWithoutExt();
		tempFolder.m_strFullPathName = SSDevCtl.m_strFolderPath;
		tempFolder.m_date = new Date((new File(tempFolder.m_strFullPathName)).lastModified());
		tempFolder.setFileType();
		
		return tempFolder;
	}

	/**
	 * Returns only type 1 rows, ordered by file_row_id ascending. Each path is built from the
	 * folder path plus the stored name. Returns an empty list when there is no match.
	 */
	public ArrayList<String> getJpegFilePath(BaseFileInfo folderInfo)
	{
		ArrayList<String> pathList = new ArrayList<>();
		Cursor c = null;
		synchronized (db)
		{
			c = db.query(true, "folder_info", new String[] {
					"files_in_folder_path", "file_name", "file_date", "file_size", "total_page",
					"thumbnail_exist", "thumbnail_fullpath", "file_type", "folder_level", "file_encrypted" },
					"files_in_folder_path = ?", new String[] { folderInfo.getFullPathName() }, null, null, "file_row_id ASC", null);
		}
		
		if (c.getCount() > 0)
		{
			c.moveToFirst();
			while (c.isAfterLast() == false)
			{
				// only JPEG entries are collected
				if (c.getInt(7) == 1)
				{
					BaseFileInfo jpgInfo = new JpgFileInfo();
					jpgInfo.m_strFolderInfo = folderInfo.getFullPathName();
					jpgInfo.m_strName = c.getString(1);
					jpgInfo.m_strFullPathName = folderInfo.getFullPathName() + File.separator + jpgInfo.m_strName;
					jpgInfo.m_date = new Date(c.getLong(2));
					jpgInfo.m_lSize = c.getLong(3);
					jpgInfo.m_nTotalPages = c.getInt(4);
					jpgInfo.m_bThumbnailAvail = c.getInt(5) == 1;
					jpgInfo.m_strThumbnailPathName = c.getString(6);
					jpgInfo.m_nFileType = c.getInt(7);
					jpgInfo.m_nFolderLevel = c.getInt(8);
					jpgInfo.m_bEncrypted = c.getInt(9) == 1;
					pathList.add(jpgInfo.m_strFullPathName);
				}
				c.moveToNext();
			}
		}
		
		if (c != null)
		{
			c.close();
		}
		return pathList;
	}

}
