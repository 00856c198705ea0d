package com.belnonex.pfu.file;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class FileManager {
	private static final String Tag = "FileManager";
	private static Context m_context = null;
	private static volatile enmFileManagerErr m_err = enmFileManagerErr.errNone;
	private static String m_strFilter = null;
	public static final String APP_VERSION = "2.5.7";
	public static final String OS_TYPE = " for Android #";
	public static final String E_SCAN_MODE = " Quality for e-Scan";

	public static ArrayList<BaseFileInfo> mTempFileList = null;

	public final static int BACK_NORMAL = 5;
	public final static int BACK_DELETE = 6;
	public final static int BACK_MOVE = 7;

	/**
	 * Mail file cache folder.
	 */
	public static final String MAIL_FILE_CACHE_FOLDER = "Android/data/";
	/**
	 * Mail file cache temp sub folder.
	 */
	public static final String MAIL_FILE_CACHE_FOLDER_TEMP = "Temp/";
	

	public final static int OPERATION_SHARE = 0;
	public final static int OPERATION_MAIL = 1;
	public final static int OPERATION_EDIT = 2;
	public final static int OPERATION_MOVE = 3;
	public final static int OPERATION_RENAME = 4;

	/**
	 * SCAN_DELETE_*, OPERATION_DELETE/CLICK/LONGCLICK and BACK_* all reuse 5 to 7, so a value from
	 * one set must only be compared within that set.
	 */
	public final static int SCAN_DELETE_ONE = 5;
	public final static int SCAN_DELETE_TWO = 6;
	public final static int SCAN_DELETE_ALL = 7;
	
	public final static int OPERATION_DELETE = 5;
	public final static int OPERATION_CLICK = 6;
	public final static int OPERATION_LONGCLICK = 7;
	
	public final static String FILE_HEAD = "PFU ScanSnap Connect Application ";
	public final static String TYPE_FOLDER_EXT = ".ssjpgs";
	public final static String TEMP_FILDER = ".temp";

	public final static int COPY_SEND	= 3;
	public final static int COPY_MOVE	= 4;

	public static final String MIME_TYPE_PDF = "application/pdf";
	public static final String MIME_TYPE_JPG = "image/jpeg";
	public static final String CLOUD_FOLDER_NAME = "ScanSnap";
	public static final String SCAN_FILE_POSE_BACK_APP = "scan_file_pose_back";
	
	public final static int FILE_TYPE_UNKNOWN = 0;
	public final static int FILE_TYPE_JPG = 1;
	public final static int FILE_TYPE_PDF = 2;
	public final static int FILE_TYPE_FOLDER = 3;
	public final static int FILE_TYPE_FOLDER_NORMAL = 4;
	public final static int FILE_TYPE_TIFF = 6;
	
	private static final int COPY_BLOCK_SIZE = 4096;

	/**
	 * FILE_LOCAL_ONLY, FILE_NEED_DOWNLOAD and FILE_NEED_DELETE are all 1, so a bare 1 says nothing
	 * without knowing which field it came from.
	 */
	public final static int FILE_LOCAL_UPLOAD = 0;
	public final static int FILE_LOCAL_ONLY = 1;
	public final static int FILE_NEED_DOWNLOAD = 1;
	public final static int FILE_NEEDNOT_DOWNLOAD = 0;
	public final static int FILE_NEED_DELETE = 1;
	public final static int FILE_NEEDNOT_DELETE = 0;
	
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
		errRename;
	};

	private static FileManager mInstance = null;
	private static SQLiteDatabase db = null;
	private static BaseFileInfo m_fileInfo = null;
	private static volatile boolean m_bCreateThumbLoop = false;
	private static Thread m_threadCreateThumb = null;
	public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	public static Object m_fileManagerWaitObj = new Object();
	public static Boolean m_bAdding = false;
	public static Object m_syncObj4addFile4S2500 = new Object();
	public static BaseFileInfo m_curfileInfo = null;
	public static boolean m_isExternal = false;
	private static String m_strFolderPathName = null;
	public static boolean m_bIsAutoMoving = false;
	public static boolean m_bShowCreateThumbnailErr = true;
	public static boolean m_bMoveSucDlgShow = false;
	
	
	/**
	 * These three values share no bits.
	 */
	public static int CLOUD_LOCAL_BOTH = 0x01 ;
	public static int CLOUD_ONLY = 0x10 ;
	public static int LOCAL_ONLY = 0x100 ;
	
	/**
	 * new Handler() binds to the Looper of the thread that initialises this class, so that thread
	 * must have one.
	 */
	private static Handler handler = new Handler();
	private static Handler handler1 = new Handler();
	private static Handler handlerCreateErrorMsg = new Handler();
	public static final String ADD_FIRST_FILE_TIME = "add_first_file_in_folder_time" ; 
	public static final String FOLDRE_IS_AUTO_MOVING = "folder is auto moving" ;
	private ArrayList<BaseFileInfo> mFileList = null;
	public static final int MAX_FILES = 1000;
    public static ArrayList<BaseFileInfo> mBackFileList = null;
    public static ArrayList<BaseFileInfo> mSearchFileList = null;
    public static ArrayList<BaseFileInfo> mCloudFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mCloudFolderFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mCloudFileOnlyList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mLocalFileOnlyList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mBothFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mTraceList = new ArrayList<BaseFileInfo>();
	private DBManager dbManager = null;
	private int m_nFileCnt = 0;
	public boolean bAutoMoveFile = true;
	private boolean bIsInit = false;
	public boolean failedDuringAutoMove = false;
	
	CloudAPIManager m_cloudApiManager = null;
	
	public static BaseFileInfo m_tempInfo; 


	private boolean bModifyWhenRefresh = false;
	public ArrayList<String> m_receiveFileList;
	
	private FileManager(Context context)
	{

		mFileList = new ArrayList<BaseFileInfo>();
		mTempFileList = new ArrayList<BaseFileInfo>();
		m_receiveFileList = new ArrayList<String>();
		dbManager = DBManager.getInstance(context);
	    m_cloudApiManager = CloudAPIManager.getInstance(context);
		// On either failure the error is recorded and db stays null. After that, initWithFilter
		// returns false without replacing the list.
		if (null == dbManager) 
		{
			Log.e(Tag, "Failed to get the dbManager.");
			MyLog.e(Tag, "Failed to get the dbManager.");
			setError(enmFileManagerErr.errDBNull);
		}
		else 
		{
			db = dbManager.openDatabase();
			if (null == db) 
			{
				Log.e(Tag, "Failed to open DB.");
				MyLog.e(Tag, "Failed to open DB.");
				setError(enmFileManagerErr.errDBNull);
			}
		}
	}

	/**
	 * The instance is created lazily, without locking. Only the first caller's context is stored;
	 * contexts passed later are ignored.
	 */
	public static FileManager getInstance(Context context) {
		if (null == mInstance) {
			m_context = context;
			mInstance = new FileManager(context);
		}
		return mInstance;
	}

	 /**
	   *
	   * load the temp file list from the DB with filter
	   * @param context
	   * @param strFilter
	   * @param isDel
	   * @param baseInfo folder to list, or null for the top level
	   * @return true is success, otherwise false
	   */
	public boolean initWithFilter(Context context, String strFilter, boolean isDel, BaseFileInfo baseInfo)
	{
		synchronized(this)
		{
			Cursor cursor = null;
			if (db != null) 
			{	
				// Each call replaces the list with a new object, so callers still holding the old
				// list keep its earlier contents.
				mTempFileList = new ArrayList<BaseFileInfo>();
				m_strFilter = strFilter;
				CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
				String cloudType = null;
				if(cloudPreferenceInfo != null)
				{
					cloudType = cloudPreferenceInfo.getCloudType();
				}
				if (null == strFilter || strFilter.equals(""))
				{
					
					CloudPreferenceInfo cloudInfo = CloudPreferenceInfo.getInstance();
					String strUserKey = null;
					if(cloudInfo != null)
					{
						strUserKey = cloudInfo.getCloudToken();
					}
					if(baseInfo == null || baseInfo.getFolderLevel() == 0)
					{
						// No filter for tag
						if(cloudType != null && !cloudType.equals("Do not sync") && MainActivity.m_camManager.isLogin(strUserKey))
						{
							// Queries and row retrieval lock on db so they do not interleave with
							// other code locking the same handle.
							synchronized(db)
							{
								
								// Distinct rows, with the highest file_row_id first.
								cursor = db.query(true, "file_info", 
										new String[]{"file_name_fullpath", "file_name", "file_date", 
										"file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath", "file_type",
										"file_encrypted","file_DB_Modify_Date","cloud_is_uploaded",
										"cloud_is_local_edit","cloud_file_oriname","cloud_file_guid","cloud_folder_jpg_num","cloud_googledrive_id",  "file_local_type"
										, "file_need_download", "file_need_delete"
										}, 
										null, null, null, null, "file_row_id DESC", null);
							}
						}				
						else
						{
							synchronized(db)
							{
								cursor = db.query(true, "file_info", 
										new String[]{"file_name_fullpath", "file_name", "file_date", 
										"file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath", "file_type",
										"file_encrypted",  "file_local_type", "file_need_download", "file_need_delete"
										}, 
										null, null, null, null, "file_row_id DESC", null);
							}
						}
					}
					else
					{
						String folderPathName = baseInfo.getFullPathName();
						if(folderPathName == null ||folderPathName.equals(""))
						{
							// This is the fallback when the folder has no full path: folder path,
							// separator, then name. The result is compared with
							// files_in_folder_path.
							folderPathName = baseInfo.getFolderPath() + File.separator + baseInfo.getName();
						}

						// The longer projection with cloud columns is used only when a cloud type
						// other than "Do not sync" is set and isLogin accepts the stored token.
						if(cloudType != null && !cloudType.equals("Do not sync") && MainActivity.m_camManager.isLogin(strUserKey))
						{
							synchronized(db)
							{	
								
								cursor = db.query(true, "folder_info",
										new String[]{"files_in_folder_path", "file_name",
										"file_date", "file_size", "total_page",
										"thumbnail_exist", "thumbnail_fullpath", "file_type","file_encrypted",
										"folder_level", "file_DB_Modify_Date", "cloud_is_uploaded",
										"cloud_is_local_edit","cloud_file_oriname","cloud_file_guid", "cloud_folder_jpg_num", "cloud_googledrive_id", 
										"file_local_type" , "file_need_download",
										"file_need_delete"
										},  
										"files_in_folder_path = ?",
										new String[]{folderPathName}, null, null, "file_row_id DESC", null);
							}
						}
						else
						{
							synchronized(db)
							{	
								
								cursor = db.query(true, "folder_info",
										new String[]{"files_in_folder_path", "file_name",
										"file_date", "file_size", "total_page",
										"thumbnail_exist", "thumbnail_fullpath", "file_type","file_encrypted",
										"folder_level",
										"file_local_type" , "file_need_download",									"file_need_delete"
										},  
										"files_in_folder_path = ?",
										new String[]{folderPathName}, null, null, "file_row_id DESC", null);
							}
						}
					}

				}
				else 
				{
					//如果search的字符包括了代表模糊查找的特殊字符，就要转义
					String tempFilter = strFilter.replace("_","/_").replace("%", "/%");
					CloudPreferenceInfo cloudInfo = CloudPreferenceInfo.getInstance();
					String strUserKey = null;
					if(cloudInfo != null)
					{
						strUserKey = cloudInfo.getCloudToken();
					}
					if(baseInfo == null || baseInfo.getFolderLevel() == 0)
					{
						if(cloudType != null && !cloudType.equals("Do not sync") && MainActivity.m_camManager.isLogin(strUserKey))
						{
							synchronized(db)
							{
								
								// The '/' escape built above makes a '_' or '%' in the user's text
								// match literally. For example, the filter "a_b" becomes the
								// pattern "%a/_b%", which finds any name containing "a_b".
								cursor = db.query(true, "file_info", 
										new String[]{"file_name_fullpath", "file_name", "file_date", 
										"file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath", "file_type",
										"file_encrypted","file_DB_Modify_Date","cloud_is_uploaded",
										"cloud_is_local_edit","cloud_file_oriname","cloud_file_guid",
										"cloud_folder_jpg_num", "cloud_googledrive_id", "file_local_type",
										"file_need_download", "file_need_delete"
										
										}, 
										"file_name like ? escape '/'", new String[]{"%"+tempFilter+"%"}, null, null, "file_row_id DESC", null);
							}
						}
						else
						{
							synchronized(db)
							{
								
								cursor = db.query(true, "file_info", 
										new String[]{"file_name_fullpath", "file_name", "file_date", 
										"file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath", "file_type",
										"file_encrypted", "file_local_type", "file_need_download", "file_need_delete"
										}, 
										"file_name like ? escape '/'", new String[]{"%"+tempFilter+"%"}, null, null, "file_row_id DESC", null);
							}
						}
					}
					else
					{
						String folderPathName = baseInfo.getFullPathName();
						if(folderPathName == null ||folderPathName.equals(""))
						{
							folderPathName = baseInfo.getFolderPath() + File.separator + baseInfo.getName();
						}

						if(cloudType != null && !cloudType.equals("Do not sync") && MainActivity.m_camManager.isLogin(strUserKey))
						{
							synchronized(db)
							{	
								
								cursor = db.query(true, "folder_info",
										new String[]{"files_in_folder_path", "file_name",
										"file_date", "file_size", "total_page",
										"thumbnail_exist", "thumbnail_fullpath", "file_type","file_encrypted",
										"folder_level", "file_DB_Modify_Date", "cloud_is_uploaded",
										"cloud_is_local_edit","cloud_file_oriname","cloud_file_guid",
										"cloud_folder_jpg_num", "cloud_googledrive_id",
										"file_local_type","file_need_download", "file_need_delete"
										},  
										"files_in_folder_path = ?" + " and " + "file_name" + " like ? escape '/'",
										new String[]{folderPathName, "%"+tempFilter+"%"}, null, null, "file_row_id DESC", null);
							}
						}
						else {
							synchronized(db)
							{	
								
								cursor = db.query(true, "folder_info",
										new String[]{"files_in_folder_path", "file_name",
										"file_date", "file_size", "total_page",
										"thumbnail_exist", "thumbnail_fullpath", "file_type","file_encrypted",
										"folder_level", 
										"file_local_type","file_need_download",
										"file_need_delete"
										},  
										"files_in_folder_path = ?" + " and " + "file_name" + " like ? escape '/'",
										new String[]{folderPathName, "%"+tempFilter+"%"}, null, null, "file_row_id DESC", null);
							}
						}
					}
				}
				if (cursor != null) 
				{
					int fileType = 0;
					if (cursor.getCount() > 0)
					{
						// A non-empty cursor that cannot reach its first row is treated as a
						// failed load. The cursor is closed before returning.
						if (cursor.moveToFirst() == false) 
						{
							Log.e(Tag, "Failed to move to the last record of the cursor.");
							MyLog.e(Tag, "Failed to move to the last record of the cursor.");
							setError(enmFileManagerErr.errMoveCursor);
							if (cursor != null) 
							{
								cursor.close();
							}
							return false;
						}
						while (!cursor.isAfterLast())
						{
							BaseFileInfo fileInfo = null;
							// If checkMount() reports true partway through, the cursor is closed
							// and the load ends with false. mTempFileList then holds only the rows
							// read so far.
							if (checkMount() == true)
							{
								Log.e("debug", "initWithFilter check mount ;");
								if (null != cursor)
								{
									cursor.close();
								}
								return false;
							}
							// Column 7 is file_type in all four projections, so the type can be
							// read before knowing which of the queries ran.
							fileType = cursor.getInt(7);
							switch (fileType) 
							{
							case FILE_TYPE_JPG:
								fileInfo = new JpgFileInfo();
								break;
							case FILE_TYPE_PDF:
								fileInfo = new PdfFileInfo();
								break;
							case FILE_TYPE_FOLDER:
								fileInfo = new FolderFileInfo();
								break;
							case FILE_TYPE_FOLDER_NORMAL:
								fileInfo = new FolderFileInfo();
								// Both folder types share FolderFileInfo, so the normal kind is
								// marked here after construction.
								fileInfo.m_nFileType = FILE_TYPE_FOLDER_NORMAL;
								break;
							// A row of an unknown type is skipped. The error is recorded and the
							// loop goes on with the next row.
							default:
								Log.e(Tag, "File type unknown.");
								MyLog.e(Tag, "File type unknown.");
								setError(enmFileManagerErr.errUnknownType);
								break;
							}
							if (fileInfo != null) 
							{
								// TO retrieve file info from DB
								MyLog.d(Tag, "initWithFilter---retrieveFromDB---begin");
								synchronized(db) 
								{
									if(baseInfo == null || baseInfo.getFolderLevel() == 0)
									{
										if (fileInfo.retrieveFromDB(context, cursor, db, isDel, true)) 
										{
											// When the retrieve call leaves a replacement object
											// in m_tempInfo, that object is used instead. The
											// field is then cleared so the next row cannot pick it
											// up.
											if(m_tempInfo != null)
											{
												fileInfo = m_tempInfo;
												m_tempInfo = null;
												if(cloudType != null && !cloudType.equals("Do not sync"))
												{
													// Indexes 9 to 18 follow the order of the cloud
													// columns in the top-level file_info projection.
													// Adding or reordering a column there shifts every
													// index below.
													fileInfo.m_dateCloudLastModifyDate = new Date(cursor.getLong(9));
													fileInfo.m_bIsUpLoaded = cursor.getInt(10) == 1 ? true:false;
													fileInfo.m_bIsLocalEdit = cursor.getInt(11) == 1 ? true:false;
													fileInfo.m_strOriName = cursor.getString(12);
													fileInfo.m_strRemotePath = cursor.getString(13);
													fileInfo.m_nCloudFolderPageNum = cursor.getInt(14);
													fileInfo.m_strGoogleDriveID = cursor.getString(15);
													fileInfo.m_nLocalType = cursor.getInt(16);
													fileInfo.m_nNeedDownload = cursor.getInt(17);
													fileInfo.m_nNeedDelete = cursor.getInt(18);
												}
											}

											// Entries already in the edit list have the newly
											// built object stored under their path and are marked
											// checked, so the checked state carries over to the
											// reloaded object.
											if(fileInfo != null && isExsitEditList(fileInfo.getFullPathName()))
											{
												MainActivity.m_edit_list.put(fileInfo.getFullPathName(), fileInfo);
												fileInfo.setCheck(true);
											}
											if(fileInfo != null && fileInfo.getFileType() != FILE_TYPE_FOLDER)
											{
												if(m_strFilter != null && !m_strFilter.equals(""))
												{
													// This is a second, case-insensitive check on the
													// name after the SQL LIKE. Rows that fail it are not
													// added.
													if(fileInfo.getName().toUpperCase().contains(m_strFilter.toUpperCase()))
													{
														mTempFileList.add(fileInfo);
													}
												}
												else
												{
													mTempFileList.add(fileInfo);
												}

											}
											else
											{
												if(m_strFilter != null && !m_strFilter.equals(""))
												{
													// Folder names carry an extension, so only the part
													// before the last '.' is matched, ignoring case.
													if(fileInfo != null && fileInfo.getName().toUpperCase().substring(0, fileInfo.getName().lastIndexOf(".")).contains(m_strFilter.toUpperCase()))
													{
														mTempFileList.add(fileInfo);
													}
												}
												else 
												{
													mTempFileList.add(fileInfo);
												}
											}
										}
									}
									else
									{
										if(fileInfo.retrieveFolderFromDB(context, cursor, db, isDel))
										{
											// Same hand-over through m_tempInfo as in the
											// top-level branch, cleared after each use.
											if(m_tempInfo != null)
											{
												fileInfo =m_tempInfo;
												m_tempInfo = null;
												if(cloudType != null && !cloudType.equals("Do not sync"))
												{
													// The folder_info projection has folder_level at
													// index 9, so each cloud column sits one place later
													// than in the file_info branch (10 to 19 instead of
													// 9 to 18).
													fileInfo.m_dateCloudLastModifyDate = new Date(cursor.getLong(10));
													fileInfo.m_bIsUpLoaded = cursor.getInt(11) == 1 ? true:false;
													fileInfo.m_bIsLocalEdit = cursor.getInt(12) == 1 ? true:false;
													fileInfo.m_strOriName = cursor.getString(13);
													fileInfo.m_strRemotePath = cursor.getString(14);
													fileInfo.m_nCloudFolderPageNum = cursor.getInt(15);
													fileInfo.m_strGoogleDriveID = cursor.getString(16);
													fileInfo.m_nLocalType = cursor.getInt(17);
													fileInfo.m_nNeedDownload = cursor.getInt(18);
													fileInfo.m_nNeedDelete = cursor.getInt(19);
												}
											}
											if(fileInfo != null && isExsitEditList(fileInfo.getFullPathName()))
											{
												MainActivity.m_edit_list.put(fileInfo.getFullPathName(), fileInfo);
												fileInfo.setCheck(true);
											}
											mTempFileList.add(fileInfo);
										}
									}
									
								}
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
					if (m_strFilter != null && !m_strFilter.equals(""))
					{
						//如果search的字符包括了代表模糊查找的特殊字符，就要转义
						String tempFilter = m_strFilter.replace("_","/_").replace("%", "/%");
						// Walking from the end lets remove(i) run without shifting entries not yet
						// visited.
						for (int i = mTempFileList.size() - 1; i > 0; i--)
						{
							if (mTempFileList.get(i).getFileType() == FILE_TYPE_FOLDER) {
								BaseFileInfo tempInfo = mTempFileList.get(i);
								if(tempInfo != null && tempInfo.getStrNameWithoutExt() != null && !tempInfo.getStrNameWithoutExt().contains(tempFilter) )
									mTempFileList.remove(i);
							}
						}
					}
					else
					{
						// Only an unfiltered load recounts. A plain file adds one and a folder
						// adds its total pages, so two PDFs and a folder of 5 pages give 7. A
						// filtered load leaves the previous count unchanged.
						m_nFileCnt = 0;
						for (int i=0; i< mTempFileList.size(); i++) 
						{
							if ((mTempFileList.get(i).getFileType() != FILE_TYPE_FOLDER)
									&& (mTempFileList.get(i).getFileType() != FILE_TYPE_FOLDER_NORMAL)) 
							{
								m_nFileCnt++;
							}
							else
							{
								m_nFileCnt += mTempFileList.get(i).getTotalPages();
							}
						}						
					}
					return true;
				}
				else
				{
					Log.e(Tag, "Failed to open the cursor.");
					MyLog.e(Tag, "Failed to open the cursor.");
					setError(enmFileManagerErr.errOpenCursor);
				}
			}
			
		}
		return false;
	}
	
	  /**
	   *
	   * load the temp file list from the search results with filter
	   * @param context
	   * @param strFilter
	   * @param isDel
	   * @param baseInfo
	   * @return true is success, otherwise false
	   */
	public synchronized boolean initWithFilterForSearch(Context context, String strFilter, boolean isDel, BaseFileInfo baseInfo)
	{
		// Filters the in-memory search results instead of querying the database.
		mTempFileList = new ArrayList<BaseFileInfo>();
		m_strFilter = strFilter;
		CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
		String cloudType = null;
		if(cloudPreferenceInfo != null)
		{
			cloudType = cloudPreferenceInfo.getCloudType();
		}
		
		if(mSearchFileList != null)
		{
			for(int i = 0; i < mSearchFileList.size(); i++)
			{
				if(mSearchFileList.get(i).getFileType() != FILE_TYPE_FOLDER)
				{
					// strFilter must be non-null whenever mSearchFileList is set. An empty filter
					// keeps every entry, since every string contains "".
					if(mSearchFileList.get(i).getName().toLowerCase().contains(strFilter.toLowerCase()))
					{
						mTempFileList.add(mSearchFileList.get(i));	
					}
				}
				else
				{
					if(mSearchFileList.get(i).getName().toLowerCase().substring(0, mSearchFileList.get(i).getName().lastIndexOf(".")).contains(strFilter.toLowerCase()))
					{
						mTempFileList.add(mSearchFileList.get(i));	
					}
				}

			}
		}
		if (null == strFilter || strFilter.equals(""))
		{
			
		}
		else {
			//如果search的字符包括了代表模糊查找的特殊字符，就要转义
			String tempFilter = strFilter.replace("_","/_").replace("%", "/%");
			// Walking from the end lets remove(i) run without shifting entries not yet visited.
			for (int i = mTempFileList.size() - 1; i > 0; i--)
			{
				if (mTempFileList.get(i).getFileType() == FILE_TYPE_FOLDER) {
					BaseFileInfo tempInfo = mTempFileList.get(i);
					if(tempInfo != null && tempInfo.getStrNameWithoutExt() != null && !tempInfo.getStrNameWithoutExt().contains(tempFilter) )
						mTempFileList.remove(i);
				}
			}
		}
		if(strFilter == null || strFilter.equals(""))
		{
			// As in initWithFilter, a plain file counts one and a folder counts its total pages,
			// and the count is redone only without a filter.
			m_nFileCnt = 0;
			for (int i=0; i< mTempFileList.size(); i++)
			{
				if ((mTempFileList.get(i).getFileType() != FILE_TYPE_FOLDER)
						&& (mTempFileList.get(i).getFileType() != FILE_TYPE_FOLDER_NORMAL)) 
				{
					m_nFileCnt++;
				}
				else
				{
					m_nFileCnt += mTempFileList.get(i).getTotalPages();
				}
			}		
		}
		return true;
	}
	
	/**
	 * Membership is by full path name, the key used in MainActivity.m_edit_list.
	 */
	public boolean isExsitEditList(String strFullName)
	{
		if(MainActivity.m_edit_list.containsKey(strFullName))
			return true;
		else
			return false;
	}
	
	//================================================Error================================================//
	private static void setError(enmFileManagerErr err) {
		// Only the latest error is kept; each call overwrites the one before.
		m_err = err;
	}

	/**
	 * getInstance must have been called first, since mInstance is null until then.
	 */
	public static ArrayList<BaseFileInfo> getFileList()
	{
		return mInstance.mFileList;
	}
}
