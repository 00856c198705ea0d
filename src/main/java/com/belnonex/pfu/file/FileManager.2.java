package com.belnonex.pfu.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class FileManager {
	
	public static ArrayList<BaseFileInfo> mTempFileList = null;
	public static ArrayList<BaseFileInfo> mSearchFileList = null;
	public static ArrayList<BaseFileInfo> mTraceList = new ArrayList<BaseFileInfo>();
	private static SQLiteDatabase db = null;
	private static BaseFileInfo m_fileInfo = null;
	public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	/**
	 * Lock shared by all addFile4S2500 threads across instances.
	 */
	public static Object m_syncObj4addFile4S2500 = new Object();
	/**
	 * Counts entries added by this instance, including folder entries and later pages of a folder.
	 */
	private int m_nFileCnt = 0;	
	CloudAPIManager m_cloudApiManager = null;

	private enum enmFileManagerErr {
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
	
	/**
	 * Detects the type, saves the entry to the database and puts it at the head of the display
	 * lists and m_list. Returns false when db or the path is null, or when the type is unsupported
	 * or init or the DB insert fails.
	 */
	public synchronized boolean addFile(Context context, String strFilePathName,
			boolean isNewScan, boolean isFromWatcher) {

		if (db == null) {
			return false;
		}

		if (strFilePathName == null) {
			Log.e("FileManager", "strFilePathName is null.");
			MyLog.e("FileManager", "strFilePathName is null.");
			return false;
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		// With inJustDecodeBounds only the header is read; no pixels are decoded. outMimeType
		// stays null when the file is not a decodable image.
		BitmapFactory.decodeFile(strFilePathName, opt);

		if (opt.outMimeType == null) { // 如果不知道图片类型,判断一下扩展名

			int nPos = strFilePathName.lastIndexOf(".");
			if (nPos == -1) {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

			// For example, "/sdcard/a/scan.PDF" gives "PDF", which is lowercased to "pdf" before
			// the lookup. Only application/pdf is accepted on this path.
			String strExt = strFilePathName.substring(nPos + 1,
					strFilePathName.length());

			MimeTypeMap mimeType = MimeTypeMap.getSingleton();
			strExt = strExt.toLowerCase();
			String strMimeType = mimeType.getMimeTypeFromExtension(strExt);

			if (strMimeType == null) {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

			if (strMimeType.equalsIgnoreCase("application/pdf")) {
				m_fileInfo = new PdfFileInfo();
			} else {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

		} else {
			// Decodable images other than JPEG are rejected.
			if (opt.outMimeType != null && opt.outMimeType.equals("image/jpeg")) {
				m_fileInfo = new JpgFileInfo();
			} else {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}
		}

		boolean bRet = m_fileInfo.initFromFile(context, strFilePathName, isNewScan, null, false);
		if (!bRet) {
			setError(enmFileManagerErr.errInitFileInfo);
			return false;
		}
		
		// Only type-1 entries are registered with the gallery, and a failure is logged but does
		// not stop the add.
		if (m_fileInfo.getFileType() == 1){
		if (!m_fileInfo.registerToGallery(context,isNewScan)) {
			Log.e("FileManager", "Failed to register to gallery");
			MyLog.e("FileManager", "Failed to register to gallery");
			}
		}
		
		if (isNewScan){
			// Cloud type is compared against the literal "Do not sync", so the sync fields are
			// left untouched in that case.
			if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
				//nothing to do
			}else{
				if (CloudPreferenceInfo.getInstance().getAutoUploadAfterScan()){
					m_fileInfo.setSyncAction(1);//for add Action
					m_fileInfo.setSyncStatus(1);//for operating status
					m_fileInfo.setFileLocalType(0);
				}else{
					m_fileInfo.setSyncAction(0);//normal status 
					m_fileInfo.setSyncStatus(0);//for normal status
					m_fileInfo.setFileLocalType(1);//for local only
				}
				
				if (strFilePathName == null || strFilePathName.equals("")){
				} else {
					// The path must contain File.separator. For example, "/sdcard/ScanSnap/a.jpg"
					// gives the folder "/sdcard/ScanSnap".
					String folderPath = strFilePathName.substring(0, strFilePathName.lastIndexOf(File.separator));
					m_fileInfo.setFolderPath(folderPath);
					m_fileInfo.setCloudFolderPath(folderPath);
				}
			}
		}else{	
			isLocalFileLocalType(context,m_fileInfo);	
			if (strFilePathName == null || strFilePathName.equals("")){
			} else {
				String folderPath = strFilePathName.substring(0, strFilePathName.lastIndexOf(File.separator));
				m_fileInfo.setFolderPath(folderPath);
				m_fileInfo.setCloudFolderPath(folderPath);
			}
		}	

		if (!m_fileInfo.addToDB(db, false, null)) {
			setError(enmFileManagerErr.errAddToDB);
			return false;
		}
		
		// New entries go to index 0 of the top-level lists when sync is off or the trace is at
		// most one level deep. Otherwise they go into the sub-list of the first trace entry.
		// mTempFileList must be non-null here, while mSearchFileList may be null.
		if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || mTraceList.size() <= 1){
			if (FileManager.mSearchFileList != null) {
				FileManager.mSearchFileList.add(0, m_fileInfo);
			}
			FileManager.mTempFileList.add(0, m_fileInfo);
		}else{
			mTraceList.get(0).m_SubFileList.add(0, m_fileInfo);
		}
		
		m_nFileCnt++;
		// m_list is shared with other threads and is guarded by its own monitor, not by this
		// object.
		synchronized (m_list) {
		FileManager.m_list.addFirst(m_fileInfo);
		}
		
		// upload right away unless the file came from the watcher
		if (!isFromWatcher&&m_fileInfo.getFileLocalType() == 0){
			m_cloudApiManager.addFileInfo(m_fileInfo, 1, 1);
		}
		
		return true;		
	}

	
	/**
	 * Adds a file found inside a folder to the database only; the in-memory lists and m_list are
	 * not touched. Names starting with "." are skipped and return false.
	 */
	public synchronized boolean addFolderFile(Context context, File f,
			BaseFileInfo parent, String strDirectoryPath) {

		if (db == null) {
			return false;
		}

		if (strDirectoryPath == null) {
			Log.e("FileManager", "strDiretoryPath is null.");
			MyLog.e("FileManager", "strDiretoryPath is null.");
			return false;
		}

		String fn = f.getName();

		if (fn.startsWith("."))
			return false;

		String strFilePathName = f.getAbsolutePath();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(strFilePathName, opt);

		if (opt.outMimeType == null) { // 如果不知道图片类型,判断一下扩展名

			int nPos = strFilePathName.lastIndexOf(".");
			if (nPos == -1) {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

			String strExt = strFilePathName.substring(nPos + 1,
					strFilePathName.length());

			MimeTypeMap mimeType = MimeTypeMap.getSingleton();
			strExt = strExt.toLowerCase();
			String strMimeType = mimeType.getMimeTypeFromExtension(strExt);

			if (strMimeType == null) {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

			if (strMimeType.equalsIgnoreCase("application/pdf")) {
				m_fileInfo = new PdfFileInfo();
			} else {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}

		} else {
			if (opt.outMimeType != null && opt.outMimeType.equals("image/jpeg")) {
				m_fileInfo = new JpgFileInfo();
			} else {
				Log.e("FileManager", "File type unknown.");
				MyLog.e("FileManager", "File type unknown.");
				setError(enmFileManagerErr.errUnknownType);
				return false;
			}
		}
		
		// For example, "/x/Scan.ssjpgs" gives ".ssjpgs", which marks a saved-together JPEG folder.
		int nPos = strDirectoryPath.lastIndexOf('.');
		
		String strDstMimeType = "";
		if (nPos != -1) {
			strDstMimeType = strDirectoryPath.substring(nPos);
		} else {
			strDstMimeType = "";
		}

		strDstMimeType = strDstMimeType.toLowerCase();

		if (strDstMimeType.equals(".ssjpgs")){
			isLocalFileLocalType(context,m_fileInfo);
		}
		boolean bRet = m_fileInfo.initFromFile(context, strFilePathName, false, null, false);
		if (!bRet) {
			setError(enmFileManagerErr.errInitFileInfo);
			return false;
		}

		// parent must be non-null; the child sits one level below it.
		m_fileInfo.m_nFolderLevel = parent.m_nFolderLevel + 1;

		if (!m_fileInfo.addToDB(db, true, strDirectoryPath)) {
			setError(enmFileManagerErr.errAddToDB);
			return false;
		}

		m_nFileCnt++;
		return true;
	}
	/**
	 * The method-level lock only covers starting the thread, and the call returns at once. The
	 * real work runs later under m_syncObj4addFile4S2500, and results reach callers through
	 * dialogs, m_list and client messages.
	 */
	public synchronized void addFile4S2500(final String strFilePathName, final ConnectionManager conManager, final int pageId, final Date date) {
		new Thread(){
			public void run() {
				try {
					// Serializes every S2500 page across threads so pages are handled in arrival
					// order. Page 1 creates the folder entry that later pages of the same scan
					// look up and update, so dropping this lock lets page 2 run before the entry
					// exists.
					synchronized(m_syncObj4addFile4S2500) {
					MyLog.addLog("FileManager","addFile4S2500 begin , thread id is "+currentThread().getId(),false);
					if (strFilePathName == null) {
						Log.e("FileManager", "strFilePathName is null.");
						MyLog.e("FileManager", "strFilePathName is null.");
						String message = String.format(conManager.getString(R.string.file_add_to_db_failed), "");
						conManager.doShowServiceDialog(message);
						return;
					}

					if (db == null) {
						String message = String.format(conManager.getString(R.string.file_add_to_db_failed), strFilePathName);
						conManager.doShowServiceDialog(message);
						return;
					}

					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;

					BitmapFactory.decodeFile(strFilePathName, opt);

					if (opt.outMimeType == null) { // 如果不知道图片类型,判断一下扩展名

						int nPos = strFilePathName.lastIndexOf(".");
						if (nPos == -1) {
							Log.e("FileManager", "File type unknown.");
							MyLog.e("FileManager", "File type unknown.");
							setError(enmFileManagerErr.errUnknownType);
							return;
						}

						String strExt = strFilePathName.substring(nPos + 1,
								strFilePathName.length());

						MimeTypeMap mimeType = MimeTypeMap.getSingleton();
						strExt = strExt.toLowerCase();
						String strMimeType = mimeType.getMimeTypeFromExtension(strExt);

						if (strMimeType == null) {
							Log.e("FileManager", "File type unknown.");
							MyLog.e("FileManager", "File type unknown.");
							setError(enmFileManagerErr.errUnknownType);
							return;
						}

						if (strMimeType.equalsIgnoreCase("application/pdf")) {
							m_fileInfo = new PdfFileInfo();
						} else {
							Log.e("FileManager", "File type unknown.");
							MyLog.e("FileManager", "File type unknown.");
							setError(enmFileManagerErr.errUnknownType);
							return;
						}

					} else {
						if (opt.outMimeType != null && opt.outMimeType.equals("image/jpeg")) {
							m_fileInfo = new JpgFileInfo();
						} else {
							Log.e("FileManager", "File type unknown.");
							MyLog.e("FileManager", "File type unknown.");
							setError(enmFileManagerErr.errUnknownType);
							return;
						}
					}
					
					boolean bRet = m_fileInfo.initFromFile(conManager.getApplicationContext(), strFilePathName, true, date,true);
					if (!bRet) {
						setError(enmFileManagerErr.errInitFileInfo);
						String message = String.format(conManager.getString(R.string.file_add_to_db_failed), strFilePathName);
						conManager.doShowServiceDialog(message);
						return;
					}
						// With no sync target, the local type is still set to 0 here, and the
						// folder paths are left unset.
						if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
							m_fileInfo.setFileLocalType(0);
						} else {
							if (CloudPreferenceInfo.getInstance().getAutoUploadAfterScan()) {
								m_fileInfo.setFileLocalType(0);
							} else {
								m_fileInfo.setFileLocalType(1);//for local only
							}

							if (strFilePathName == null || strFilePathName.equals("")) {
							} else {
								String folderPath = strFilePathName.substring(0, strFilePathName.lastIndexOf(File.separator));
								m_fileInfo.setFolderPath(folderPath);
								m_fileInfo.setCloudFolderPath(folderPath);
							}
						}
					// With JPEG-save-together and scan file type 0, pages are stored under
					// SSDevCtl.m_strFolderPath, one level deeper than their own level.
					if (ScanSnapSettings.getInstance().isJPEGSaveTogether() && ScanSnapSettings.getInstance().getScanFileType() == 0) {
						m_fileInfo.setFolderLevel(m_fileInfo.getFolderLevel() + 1);
						if (!m_fileInfo.addToDB(db, true, SSDevCtl.m_strFolderPath)) {
							setError(enmFileManagerErr.errAddToDB);
							String message = String.format(conManager.getString(R.string.file_add_to_db_failed), strFilePathName);
							conManager.doShowServiceDialog(message);
							return;
						}
						if (m_fileInfo.getFileType() == 1){
							if (!m_fileInfo.registerToGallery(conManager, true)) {
								Log.e("FileManager", "Failed to register to gallery");
								MyLog.e("FileManager", "Failed to register to gallery");
							}
							}
						
						// a new folder entry is needed unless the first list entry is already this scan's folder
						boolean isTrue = pageId == 1 &&
								(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
										|| mTraceList.size() <= 1 ?
									(mTempFileList.size() == 0
											|| mTempFileList.get(0).getFullPathName()==null
											|| !mTempFileList.get(0).getFullPathName().equals(SSDevCtl.m_strFolderPath)
											|| mTempFileList.get(0).getSyncAction() == 2):
									(mTraceList.get(0).m_SubFileList.size() == 0 
											|| mTraceList.get(0).m_SubFileList.get(0).getFullPathName()==null
											|| !mTraceList.get(0).m_SubFileList.get(0).getFullPathName().equals(SSDevCtl.m_strFolderPath)
											|| mTraceList.get(0).m_SubFileList.get(0).getSyncAction() == 2)
								);

						// isTrue already requires pageId == 1. A new folder entry is made when the
						// head entry is missing, has no path, has a different path, or has sync
						// action 2.
						if (pageId==1 && (isTrue)){
							new FolderFileInfo();
							BaseFileInfo folder = createFolderObject();
							folder.m_lSize = m_fileInfo.getSize();
							folder.m_nTotalPages = 1;
							// The folder starts with the first page's size, one page and the first
							// page's local type.
							folder.setFileLocalType(m_fileInfo.getFileLocalType());
				
							// If saving or listing the folder fails, the error is only logged, and
							// the folder is still counted and queued in m_list.
							try{
								
								folder.addToDB(db, true, null);

								if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || mTraceList.size() <= 1){
									if (FileManager.mSearchFileList != null) {
										FileManager.mSearchFileList.add(0, folder);
									}
									FileManager.mTempFileList.add(0, folder);
								}else{
									mTraceList.get(0).m_SubFileList.add(0, folder);
								}
							} catch (Exception e) { 
								MyLog.e("FileManager", "catche err while add the first page"+e);
							} 
							m_nFileCnt++;
							
							synchronized (m_list) {
							m_list.addFirst(folder);
							// Wakes any thread waiting on m_list for new entries.
							m_list.notifyAll();
							}
							
							Message msg = Message.obtain(null, 206);
							conManager.sendMsgToClients(msg);
						}else{
							
							new FolderFileInfo();
							// Strips the file name and its separator from the full path. For
							// example, "/d/Scan/p2.jpg" minus "p2.jpg" (6 chars) and 1 more gives
							// "/d/Scan".
							String folderPath = m_fileInfo.getFullPathName().substring(0, m_fileInfo.getFullPathName().length()-m_fileInfo.getName().length()-1);

							BaseFileInfo control;
							if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") && mTraceList.size() > 1){
								if (mTraceList.get(0).m_SubFileList.size() == 0 
										|| mTraceList.get(0).m_SubFileList.get(0).getFullPathName()==null
										|| !mTraceList.get(0).m_SubFileList.get(0).getFullPathName().equals(folderPath)){
									//if can not find this folder's control, then sleep and find again
									try {
										// Gives page 1's thread one 100 ms pause to insert the
										// folder entry, then uses the list head whether or not it
										// now matches folderPath.
										Thread.sleep(100);					
									} catch (Exception e) { 
										Log.e("debug", "second file lock the db ealier than first one");
									}  
								}
								control = mTraceList.get(0).m_SubFileList.get(0);
								// The folder's size is the running sum of its pages, for example
								// 300000 + 120000 = 420000 after page 2.
								control.m_lSize= mTraceList.get(0).m_SubFileList.get(0).getSize() + m_fileInfo.getSize();
							}else{
								if (mTempFileList.size() == 0
								|| mTempFileList.get(0).getFullPathName()==null
								|| !mTempFileList.get(0).getFullPathName().equals(folderPath)){
									//if can not find this folder's control, then sleep and find again
									try {
										Thread.sleep(100);					
									} catch (Exception e) { 
										Log.e("debug", "second file lock the db ealier than first one");
									}  
								}
								control = mTempFileList.get(0);
								control.m_lSize= mTempFileList.get(0).getSize() + m_fileInfo.getSize();
							}

							// The page count is taken from pageId rather than counted, so pages
							// must arrive in order.
							control.m_nTotalPages = pageId;
							
							File f = new File(folderPath);
							// The folder date follows the directory's last-modified time, which
							// changes as each page is written.
							control.m_date = new Date(f.lastModified());

							// Reaching here with page 1 means a matching folder entry was already
							// at the head, so it is queued instead of a new one.
							if (pageId ==1){
								synchronized (m_list) {
								m_list.addFirst(control);
								m_list.notifyAll();
								}
							}
							
							ContentValues cv = new ContentValues();
							cv.put("file_size", Long.valueOf(control.m_lSize));
							cv.put("total_page", Integer.valueOf(control.m_nTotalPages));
							cv.put("file_date", Long.valueOf(control.m_date.getTime()));
							
							// The same db object is used as a lock around the update. The row is
							// matched by the folder's full path.
							synchronized (db) {
							db.update("file_info", cv, "file_name_fullpath = ?", new String[]{control.getFullPathName()});
							}

							m_nFileCnt++;
							doNotifyDataSetChanged();
						}
				}else{
							if (!m_fileInfo.addToDB(db, false, null)) {
								setError(enmFileManagerErr.errAddToDB);
								String message = String.format(conManager.getString(R.string.file_add_to_db_failed), strFilePathName);
								conManager.doShowServiceDialog(message);
								return;
							}
							
							if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || mTraceList.size() <= 1){
								if (FileManager.mSearchFileList != null) {
									FileManager.mSearchFileList.add(0, m_fileInfo);
								}
								FileManager.mTempFileList.add(0, m_fileInfo);
							}else{
								mTraceList.get(0).m_SubFileList.add(0, m_fileInfo);
							}
							
							m_nFileCnt++;	
							
							// Auto-upload here needs the default save path, a sync target,
							// auto-upload after scan, and file type 2.
							if (ScanSnapSettings.getInstance().isFileSavePathIsDefault()){
								if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
										&& CloudPreferenceInfo.getInstance().getAutoUploadAfterScan()	
										&& m_fileInfo.getFileType() == 2){
									m_cloudApiManager.addFileInfo(m_fileInfo, 1, 1);
								}
							}
							
							doNotifyDataSetChanged();
							
							// Gallery registration happens inside the m_list lock, before the
							// entry is published and waiters are woken.
							synchronized (m_list) {
							if (m_fileInfo.getFileType() == 1){
								if (!m_fileInfo.registerToGallery(conManager,true)) {
									Log.e("FileManager", "Failed to register to gallery");
									MyLog.e("FileManager", "Failed to register to gallery");
								}
								}
							m_list.addFirst(m_fileInfo);
							m_list.notifyAll();
							}
					}

					MyLog.addLog("FileManager","addFile4S2500 end",false);
					}
				} catch(Throwable e) {
					e.printStackTrace();
					MyLog.addLog("FileManager","An error occurred during the execution of the thread \uff1a "+e,false);
				}
			}		
		}.start();
	}
	
	/**
	 * Registers a JPEG with the gallery without touching the database or the lists. Only files
	 * whose header decodes as image/jpeg are handled; there is no extension fallback.
	 */
	public void registerToGallery(String strFilePathName, final ConnectionManager conManager, Date date) {
	
		MyLog.addLog("FileManager","registerToGallery : Begin "+strFilePathName,false);
		if (strFilePathName == null || strFilePathName.equals("")) {
			MyLog.addLog("FileManager","registerToGallery : Over , file path is null "+strFilePathName,false);
			return;
		}
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(strFilePathName, opt);

		BaseFileInfo info;
		// Files that are not decodable images are skipped without a log line.
		if (opt.outMimeType == null) {
				return;
		} else {
			if (opt.outMimeType != null && opt.outMimeType.equals("image/jpeg")) {
				info = new JpgFileInfo();
			} else {
				MyLog.addLog("FileManager","registerToGallery : Over , File type unknown.",false);
				return;
			}
		}
		
		boolean bRet = info.initFromFile(conManager.getApplicationContext(), strFilePathName, true, date, true);
		if (!bRet) {
			MyLog.addLog("FileManager","registerToGallery : Over , File info initilalize err.",false);
			return;
		}
		info.registerToGallery(conManager,true);
		MyLog.addLog("FileManager","registerToGallery : Over",false);
	}
	
}
