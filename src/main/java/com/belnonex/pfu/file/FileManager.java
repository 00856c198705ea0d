package com.belnonex.pfu.file;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.ScanSnapConnectApplication.DataMigrationActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The lists and DB handle are static, so all instances share them. Synchronized methods lock only
 * the instance.
 *
 * Shared state is static: the database handle, the file lists and the m_list queue are common to
 * every instance. Database calls are wrapped in synchronized (db), because static synchronized
 * methods lock the class and instance ones lock the instance, so they never exclude each other.
 *
 * File types stored in the database: 1 = JPEG, 2 = PDF, 3 = ".ssjpgs" folder, 4 = other folder
 *
 * Manages scanned files and their database records.
 *
 * Moves or deletes saved scan files recorded in the file_info table, keeping the shared item list
 * and the scanner_setting preferences in step.
 *
 * ローカルファイルの閲覧/操作処理を行うクラス
 */
public class FileManager {
	private static final String Tag = "FileManager";
	/**
	 * Starts null. deleteScanPage and deleteMultiFile read it instead of their context argument.
	 */
	private static Context m_context = null;
	private static volatile enmFileManagerErr m_err = enmFileManagerErr.errNone;
	/**
	 * Reused by checkFolder when it rebuilds the list after a refresh.
	 */
	private static String m_strFilter = null;
	public static final String APP_VERSION = "2.5.7";
	public static final String OS_TYPE = " for Android #";
	public static final String E_SCAN_MODE = " Quality for e-Scan";

	/**
	 * Point to the main list, which contains all displayed items on the screen.
	 *
	 * temp file list , similar to current fragment
	 */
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
	
	/**
	 * Codes passed to setError when a delete step fails.
	 *
	 * Error codes of the FileManager class.
	 *
	 * FileManager error codes.
	 */
	private enum enmFileManagerErr {
        errNone,  // No Err
        errDBNull, // DB is null
        errOpenCursor, // Open cursor failed.
        errMoveCursor, //Move cursor failed
        errFileNotExist,  // The file isn't exist
        errUnknownType, // Unknown type.
        errInitFileInfo, // Failed to get Initial file info
        errAddToDB, // Failed to add record into DB
        errClearDB, // Failed to delete record from DB
        errRemoveFromList, // Failed to remove item from list
        errRename, // Rename failed
    }

	private static FileManager mInstance = null;
	/**
	 * Shared by every instance. Each query and write is synchronized on it.
	 *
	 * All queries and updates here lock on this handle.
	 *
	 * Shared by all instances, and every access locks on this object, so it must be set before any
	 * method that touches the database runs.
	 *
	 * Every method locks on this shared connection, so it must be assigned before any call.
	 * Synchronizing on a null reference throws NullPointerException.
	 *
	 * SQLite database.
	 */
	private static SQLiteDatabase db = null;
	private static BaseFileInfo m_fileInfo = null;
	private static volatile boolean m_bCreateThumbLoop = false;
	private static Thread m_threadCreateThumb = null;
	/**
	 * Also serves as the monitor that deleteFile notifies after a partial folder delete.
	 *
	 * Queue of folders that still hold files after an auto move. Producers add under the list's
	 * own monitor and call notifyAll so a waiting consumer wakes.
	 *
	 * array list for recording file information
	 *
	 * Shared item list. Writers lock on the list itself and call notifyAll so waiting threads
	 * wake.
	 */
	public static LinkedList<BaseFileInfo> m_list = new LinkedList<BaseFileInfo>();
	public static Object m_fileManagerWaitObj = new Object();
	public static Boolean m_bAdding = false;
	/**
	 * Lock shared by all addFile4S2500 threads across instances.
	 */
	public static Object m_syncObj4addFile4S2500 = new Object();
	public static BaseFileInfo m_curfileInfo = null;
	public static boolean m_isExternal = false;
	/**
	 * Destination folder of the current folder move; cleared whenever a folder move fails.
	 */
	private static String m_strFolderPathName = null;
	/**
	 * Mirrors the "folder is auto moving" preference.
	 */
	public static boolean m_bIsAutoMoving = false;
	public static boolean m_bShowCreateThumbnailErr = true;
	public static boolean m_bMoveSucDlgShow = false;
	/**
	 * Raised from API 30 when a local file could not be deleted after a move or delete. The
	 * screens then show the move or delete failure dialog and set it back to false.
	 */
	public static volatile boolean m_bLocalFileDelFail = false;
	/**
	 * Files whose local delete failed in the current batch. It is compared with the number of
	 * selected files to choose the failure text, and reset together with m_bLocalFileDelFail.
	 */
	public static volatile int m_nMultiDeleteFailCount = 0;
	/**
	 * True while EditActivity moves the selected items into a picked folder (API 30 and later).
	 */
	public static boolean m_bMultiMove = false;
	/**
	 * Target of a move into a folder picked with the system picker (API 30 and later). Callers set
	 * it to the picked tree, to a same-named entry in it, or to the sub-folder a ".ssjpgs" folder
	 * moves into, and then call moveFileTo with the tree's URI.
	 */
	public static DocumentFile documentFile = null;
	
	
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
    /**
     * Point to the search list.
     *
     * a duplicate of all element with search filter
     */
    public static ArrayList<BaseFileInfo> mSearchFileList = null;
    public static ArrayList<BaseFileInfo> mCloudFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mCloudFolderFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mCloudFileOnlyList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mLocalFileOnlyList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mBothFileList = new ArrayList<BaseFileInfo>();
    public static ArrayList<BaseFileInfo> mTraceList = new ArrayList<BaseFileInfo>();
	private DBManager dbManager = null;
	/**
	 * Counts entries added by this instance, including folder entries and later pages of a folder.
	 *
	 * Lowered once per file or page deleted through this manager.
	 *
	 * record the file count
	 */
	private int m_nFileCnt = 0;
	/**
	 * Polled by the scan loops; setting it false ends them early.
	 *
	 * Cleared from outside to stop moveFileToExternalApp before its next file.
	 */
	public boolean bAutoMoveFile = true;
	private boolean bIsInit = false;
	/**
	 * Only ever set to true in this class; nothing here resets it.
	 *
	 * Set by any failed file in moveFileToExternalApp and never cleared there. While set, it also
	 * keeps the source folder from being removed.
	 */
	public boolean failedDuringAutoMove = false;
	
	CloudAPIManager m_cloudApiManager = null;
	
	public static BaseFileInfo m_tempInfo; 


	// only for ssjgps jpg flag
	private boolean bModifyWhenRefresh = false;
	//a array for scanner mode , list all the folder path 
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
	
	public void deleteScanFile( ConnectionManager conn, int type , boolean bCheckFile)
	{
		MyLog.addLog("debug","FileManager : deleteScanFile --> Begin", false);
		// An empty list returns before any deletion, preference change or UI refresh.
		if (m_receiveFileList.size() <= 0)
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Over :" 
					+"m_receiveFileList is null", false);
			return;
		}

		ScanSnapSettings settbBean = ScanSnapSettings.getInstance();
		
		CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_context);
		// type 5 removes the last received page, type 6 the last two, and type 7 all pages. Any
		// other value deletes nothing but still runs the preference reset and the notification
		// below.
		if( type == 5 )
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Delete One", false);
			deleteScanPage(conn.getApplicationContext(), 
					m_receiveFileList.get(m_receiveFileList.size() - 1), m_receiveFileList.size() -1 );

			m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));

			// With all pages saved together, deleting the last page also removes the containing
			// folder entry, which is taken from mTempFileList index 0. For an external app call,
			// the folder path is checked instead.
			if(bCheckFile && m_receiveFileList.size() == 0 && settbBean.isJPEGSaveTogether())
			{
				if(carrySettingControl.isExternalAppCall())
				{
					jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
				}
				else
				{
					FolderFileInfo folderFileInfo = new FolderFileInfo();
					deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));	
				}
			}
		}
		else if ( type == 6 ) 
		{
			MyLog.addLog("debug","FileManager : deleteScanFile() --> Delete Two" , false);

			// With fewer than two paths nothing is deleted, but execution still reaches the
			// preference reset below.
			if (m_receiveFileList.size() >= 2)
			{	
				// Deletes indexes size-2 and size-1, passing each page's position to
				// deleteScanPage.
				for (int ii = (m_receiveFileList.size() - 2); ii < m_receiveFileList.size(); ii ++)
				{
					deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(ii), ii );
				}	
				m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));
				m_receiveFileList.remove(m_receiveFileList.get(m_receiveFileList.size() - 1));
				if(bCheckFile && m_receiveFileList.size() == 0 && settbBean.isJPEGSaveTogether())
				{
					if(carrySettingControl.isExternalAppCall())
					{
						jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
					}
					else
					{
						FolderFileInfo folderFileInfo = new FolderFileInfo();
						deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));
					}
				}
			}
		}
		else if ( type == 7 )
		{
			MyLog.addLog("debug","FileManager : deleteScanFile --> Delete All", false);
			int nIndex = 0;
			if(settbBean.isJPEGSaveTogether())
			{
				if(carrySettingControl.isExternalAppCall())
				{
					for (nIndex = 0; nIndex < m_receiveFileList.size(); nIndex ++)
					{
						deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(nIndex), nIndex);
					}	
					jedgeFolderIsEmpty(SSDevCtl.m_strFolderPath);
				}
				else
				{
					FolderFileInfo folderFileInfo = new FolderFileInfo();
					deleteFile( conn ,(FolderFileInfo)mTempFileList.get(0));
				}
			}
			else
			{
				for (nIndex = 0; nIndex < m_receiveFileList.size(); nIndex ++)
				{
					deleteScanPage(conn.getApplicationContext(), m_receiveFileList.get(nIndex), nIndex);
				}	
			}
			m_receiveFileList.clear();
		}
		
		// Once the received list is empty, "add_first_file_in_folder_time" is reset to 0. This is
		// skipped for external app calls.
		if( bCheckFile && m_receiveFileList.size() == 0 && !carrySettingControl.isExternalAppCall())
		{
			SharedPreferences sharedPref = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			sharedPrefEditor.putLong("add_first_file_in_folder_time", 0);
			sharedPrefEditor.commit();
		}
		
		doNotifyDataSetChanged();
		
		MyLog.addLog("debug","FileManager : deleteScanFile --> Over", false);
	}
	
	/**
	 * Paths are recorded only when m_receiveFileList has been assigned; otherwise the call does
	 * nothing.
	 */
	public void addPathToList( String path )
	{
		if( m_receiveFileList != null  )
		{
			MyLog.addLog("debug","FileManager : addPathToList is :" + path , false);
			m_receiveFileList.add( path );
		}
	}
	
	public void clearPathFromList( )
	{
		if( m_receiveFileList != null  )
		{
			MyLog.addLog("debug","FileManager : clearPathFromList is clear" , false);
			m_receiveFileList.clear();
		}
	}
	
	public void removeNotExistPaperPath(ConnectionManager conn)
	{
		MyLog.addLog("debug","FileManager : removeNotExistPaperPath Begin" + m_receiveFileList , false);
		try
		{
			if (m_receiveFileList == null || m_receiveFileList.size() <= 0)
			{
				MyLog.addLog("debug","FileManager : removeNotExistPaperPath over : return" , false);
				return;
			}
			
			int nSize = m_receiveFileList.size();
			MyLog.addLog("debug","FileManager : removeNotExistPaperPath the list size is :" + nSize , false);
			
			// Walks back from the tail and checks at most two entries. nSize drops on every step,
			// removed or not.
			int nIndex = 0;
			
			// Only the last two received paths are checked
			while( nSize > 0 && nIndex < 2 )
			{
				File file = new File(m_receiveFileList.get( nSize - 1));
				if (!file.exists())
				{
					MyLog.addLog("debug","FileManager : removeNotExistPaperPath the path to delete is :" 
							+ file.getAbsolutePath(), false);
					m_receiveFileList.remove(m_receiveFileList.get(nSize - 1));
				}
				nSize --;
				nIndex ++;
			}
		}
		catch (Throwable e)
		{
			MyLog.addLog("debug","FileManager : removeNotExistPaperPath err occurred" + e, false);
		}
		
		MyLog.addLog("debug","FileManager : removeNotExistPaperPath Over" , false);
	}
	
	public void removeBlankPaperPath(ConnectionManager conn)
	{
		MyLog.addLog("FileManager","removeBlankPaperPath Begin" + m_receiveFileList , false);
		try
		{
			if (m_receiveFileList == null || m_receiveFileList.size() <= 0)
			{
				MyLog.addLog("FileManager","removeNotExistPaperPath over : return" , false);
				return;
			}
			
			int nSize = m_receiveFileList.size();
			MyLog.addLog("FileManager","removeBlankPaperPath the list size is :" + nSize , false);
			
			int nIndex = 0;
			
			// Only the last two received paths are checked
			while( nSize > 0 && nIndex < 2 )
			{
				// Null entries are kept, and entries with an empty path are removed. At most the
				// last two entries are examined.
				if(m_receiveFileList.get(nSize - 1) != null)
				{
					if(m_receiveFileList.get(nSize - 1).equals(""))
					{
						MyLog.addLog("FileManager", "remove Blank Paper Path once" , false);
						m_receiveFileList.remove(m_receiveFileList.get(nSize - 1));					
					}
				}
				nSize --;
				nIndex ++;
			}
		}
		catch (Throwable e)
		{
			MyLog.addLog("FileManager","removeBlankPaperPath err occurred" + e, false);
		}
		
		MyLog.addLog("FileManager","removeBlankPaperPath Over" , false);
	}
	
	public void printScanSettingsToLog()
	{
		MyLog.addLog("debug", "Print Scan Settings Begin", false);
		
		ScanSnapSettings tb = ScanSnapSettings.getInstance();
		MyLog.addLog("FileManager", "Format is " + tb.getScanFileType() , false);
		MyLog.addLog("FileManager", "SaveTogether is " + tb.isJPEGSaveTogether(), false);
		MyLog.addLog("FileManager", "ScanningSide is " + tb.getFaceToRead(), false);
		MyLog.addLog("FileManager", "ColorMode is " + tb.getColorMode(), false);
		MyLog.addLog("FileManager", "ScanMode is " + tb.getQuality(), false);
		MyLog.addLog("FileManager", "FeedSetting is " + tb.getFeedSetting(), false);
		MyLog.addLog("FileManager", "BlankPageSkip is " + tb.isDelWhitePage(), false);
		MyLog.addLog("FileManager", "ReduceBleedThtou is " + tb.isBleedThroughReduction(), false);
		MyLog.addLog("FileManager", "FileNameFormat is " + tb.getFileNameType(), false);
		MyLog.addLog("FileManager", "PaperSize is " + tb.getPaperSize(), false);
		MyLog.addLog("FileManager", "MultiFeedControl is " + tb.isMultiFeed(), false);
		MyLog.addLog("FileManager", "Compression is " + tb.getFileCompression(), false);
		MyLog.addLog("FileManager", "OutPath is " + tb.getFileSavePath() , false);
		MyLog.addLog("FileManager", "SaveNameDirectInput is " + tb.getFileNameMain(), false);
		MyLog.addLog("FileManager", "Concentration is " + tb.getBinaryDensity(), false);
		
		MyLog.addLog("debug", "Print Scan Settings Over", false);
	}
	
/*================================================================================================
 * 
 * 	@breif Thread process
 * 
 =================================================================================================*/

	/**
	 * The loop flag is set before the thread starts so the loop does not exit at once. Returns
	 * false only if creating or starting the thread throws. A second call starts another consumer
	 * and replaces the stored reference.
	 */
	public static boolean startCreateThumb()
	{
		m_bCreateThumbLoop = true;
		
		try
		{
			m_threadCreateThumb = new Thread(null, new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						CreateThumbLoop();
					}
					catch (Throwable e)
					{
						Log.e("Service", "Unknown error in the startCreateThumb thread.", e);
						MyLog.e("Service", "Unknown error in the startCreateThumb thread.", e);
						e.printStackTrace();
					}						
				}					
			}, "Create Thumb");
			m_threadCreateThumb.start();
			return true;
		}
		catch (Throwable e)
		{
			Log.e("Service", "Failed to start create thumb thread.", e);
			MyLog.e("Service", "Failed to start create thumb thread.", e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Consumer loop for m_list. It always takes the newest entry (getLast) and leaves it in the
	 * list while it works, so a later success or failure step removes it. Type 4 entries are
	 * dropped without parsing.
	 */
	private static void CreateThumbLoop()
	{
		while (m_bCreateThumbLoop)
		{
			m_curfileInfo = null;
			synchronized (m_list)
			{
				// The flag is checked again after every wake-up, so the notifyAll in
				// stopCreateThumb ends the loop while the list is empty. An interrupt is only
				// logged and the wait repeats.
				while (m_list.size() == 0)
				{
					try {
						m_list.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						MyLog.e("FileManager", "error occured while creating thumbloop.", e);
					}
					if (!m_bCreateThumbLoop)
						return;
				}
				m_curfileInfo = m_list.getLast();
				if(m_curfileInfo.getFileType() == 4)
				{
					m_list.removeLast();
					continue;
				}
			}
			// Pause thumbnail creation while a screen that uses the file list is busy
			if (ServiceBindActivity.curContext != null)
			{
				if(ServiceBindActivity.curContext.getClass().equals(PreviewActivity.class))
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) && MainActivity.m_bShowPasswordDlg )
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(PreviewActivity.m_isEditView)//edit view
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(MainActivity.m_bItemClicking)
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
				else if(ServiceBindActivity.curContext.getClass().equals(ScannerReadingProActivity.class)
						&& ActivityTask.getInstance().isExitClassInstance(PreviewActivity.class))
				{
					synchronized (m_fileManagerWaitObj)
					{
						try {
							m_fileManagerWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
			}
			MyLog.addLog("FileManager", "CreateThumbLoop create begin. File=" + m_curfileInfo.getFullPathName(), false);
			m_bAdding = true;
			doShowCreateThumbPross(m_bAdding);
			
			// If parsing fails, the thumbnail is not attempted. The error path removes the last
			// list entry and hides the progress indicator.
			boolean bRes = m_curfileInfo.onParseFile( m_context );			
			if (!bRes)
			{
				doCreatThumbErrProcess(BaseFileInfo.enmCreateResult.OTHER_FAILED);
				doShowCreateThumbPross(false);
				continue;
			}
			
			BaseFileInfo.enmCreateResult res = m_curfileInfo.onCreateThumbnailAndPreview( m_context );
		
			if ( res != BaseFileInfo.enmCreateResult.SUCCESS )
			{
				doCreatThumbErrProcess(res);
				doShowCreateThumbPross(false);
				continue;
			}
			
			// The DB row is written before the list entry is removed, so the UI refresh below sees
			// the stored thumbnail.
			m_curfileInfo.updateThumbInfoToDB( db );
			synchronized (m_list) 
			{
				// New files may have been appended while this one was processed, so the last entry
				// is no longer this object. In that case it is matched by m_strName against
				// mTempFileList, and the UI list slot is replaced with the processed object.
				if(m_curfileInfo != null && m_curfileInfo.equals(m_list.getLast()))
					m_list.removeLast();
				else
				{
					for(int i=0; i<mTempFileList.size(); i++)
					{	
						if(m_curfileInfo.m_strName != null)
						{
							if(m_curfileInfo.m_strName.equals(mTempFileList.get(i).m_strName))
							{
								if(m_list.remove(mTempFileList.get(i)))
									Log.e("debug","Failed to remove the obj from list");
								try
								{
									mTempFileList.set(i, m_curfileInfo);
								}
								catch(Exception e)
								{
									Log.e("debug", "Failed to reset the current obj into the UI list");
								}
							}
						}
					}
				}
			}
			
			doNotifyDataSetChanged();
			
			m_bAdding = false;
			doShowCreateThumbPross(m_bAdding);
			
			MyLog.addLog("FileManager", "CreateThumbLoop create over.", false);
			// Handshake with item clicks on the main screen: wake threads waiting on
			// m_mainWaitObj, then block until m_previewWaitObj is notified before taking the next
			// file.
			if(ServiceBindActivity.curContext != null)
			{
				if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) 
					&& MainActivity.m_bItemClicking)
				{
					synchronized (MainActivity.m_mainWaitObj) {
						MainActivity.m_mainWaitObj.notifyAll();
					}
					synchronized (PreviewActivity.m_previewWaitObj) {
						try {
							PreviewActivity.m_previewWaitObj.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
							MyLog.e("FileManager", "error occured while creating thumbloop.", e);
						}
					}
				}
			}
		}
	}	

	/**
	 * The flag is changed under the m_list lock and notifyAll is called, so a consumer waiting for
	 * an empty list wakes and returns. Returns false if the thread was never started.
	 */
	public static boolean stopCreateThumb()
	{
		synchronized (m_list)
		{
			m_bCreateThumbLoop = false;
			m_list.notifyAll();
		}
				
		if (m_threadCreateThumb == null)
			return false;
		
		try
		{
			// A PDF parse in progress is asked to stop so join returns sooner. m_bStopParsing
			// makes doCreatThumbErrProcess skip its list removal and DB update once, then reset
			// the flag.
			if( m_curfileInfo != null && m_curfileInfo.getClass().equals(PdfFileInfo.class))
			{
				try
				{
					MainActivity.m_bStopParsing = true;
					PdfFileInfo.stopParsing();
				}
				catch(RuntimeException e)
				{
					e.printStackTrace();
					MyLog.e("FileManager", "error occured when parsing the pdf info.", e);
				}
			}
			// Blocks the caller until the loop exits. If the thread is parked on
			// m_fileManagerWaitObj or m_previewWaitObj, this waits until that object is notified.
			m_threadCreateThumb.join();
			m_threadCreateThumb = null; 
			return true;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			MyLog.e("FileManager", "error occured while creating thumbloop.", e);
			m_threadCreateThumb = null;
			return false;
		}
	}
	
	/**
	 * The Handler was created when the class loaded, so refreshes run on that thread's looper. An
	 * exception in notifiyData is only logged.
	 */
	protected static void doNotifyDataSetChanged()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					MainActivity.notifiyData();
				} catch (Throwable e) {
					MyLog.addLog("FileManager", "error occured when notify data changed.", false);
					MyLog.e("FileManager", "error occured when notify data changed.", e);
					e.printStackTrace();
				}
			}						
		};
		handler.post(r);
	}
	
	/**
	 * Acts only while MainActivity is the current screen. A hide request is ignored during a
	 * search, so the indicator stays up.
	 */
	protected static void doShowCreateThumbPross(boolean bShow)
	{
		
		if(ServiceBindActivity.curContext == null)
			return;
		if(!ServiceBindActivity.curContext.getClass().equals(MainActivity.class))
			return;
		if(!bShow && MainActivity.m_bSearching)
			return;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					((MainActivity)ServiceBindActivity.curContext).setCreateThumbProgressVisibility(bShow);
					if(EditActivity.m_editContext != null)
					{
						((EditActivity)EditActivity.m_editContext).showProgressBar(bShow);
					}
				} catch (Throwable e) {
					MyLog.e("FileManager", "error occured when show ThumbPross.", e);
					e.printStackTrace();
				}
			}						
		};
		handler1.post(r);
	}
	
	/**
	 * The toast is shown for 5000 on the same class-load looper. Nothing is shown if no screen is
	 * current.
	 */
	protected static void doNotifyCreateError()
	{
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if(ServiceBindActivity.curContext != null)
						MyToast.showMyToast(ServiceBindActivity.curContext, 
							ServiceBindActivity.curContext.getResources().getString(R.string.err_msg_create_thumbnail_failed), 5000);
				} catch (Throwable e) {
					MyLog.e("FileManager", "error occured when show create thumbnail error msg.", e);
					e.printStackTrace();
				}
			}						
		};
		handlerCreateErrorMsg.post(r);
	}
	
	/**
	 * Failure path for the current file. Unless a stop is in progress, the last list entry is
	 * removed and the file is stored with m_bThumbnailAvail set, so it is not queued again as
	 * pending.
	 */
	private static void doCreatThumbErrProcess(BaseFileInfo.enmCreateResult res)
	{
		if (!MainActivity.m_bStopParsing)
		{
			setError(enmFileManagerErr.errInitFileInfo);
			synchronized (m_list)
			{
				m_list.removeLast();
			}
			
			m_curfileInfo.m_bThumbnailAvail = true;
			m_curfileInfo.updateThumbInfoToDB( db );
		}
		else
			MainActivity.m_bStopParsing = false;
		doNotifyDataSetChanged();
		
		// The toast appears only for the first THUMBNAIL_FAILED. The flag is cleared here and not
		// set again in this class.
		if (m_bShowCreateThumbnailErr)
		{
			if(res == BaseFileInfo.enmCreateResult.THUMBNAIL_FAILED)
			{
				m_bShowCreateThumbnailErr = false;
				doNotifyCreateError();
			}
		}
		m_bAdding = false;
		// Same main-screen handshake as after a successful create, so a click waiting on this file
		// is released on failure too.
		if(ServiceBindActivity.curContext != null)
		{
			if(ServiceBindActivity.curContext.getClass().equals(MainActivity.class) && MainActivity.m_bItemClicking)
			{
				synchronized (MainActivity.m_mainWaitObj) {
					MainActivity.m_mainWaitObj.notifyAll();
				}
				synchronized (PreviewActivity.m_previewWaitObj) {
					try {
						PreviewActivity.m_previewWaitObj.wait();
					} catch (InterruptedException e) {
						MyLog.e("FileManager", "error occured while preview obi waiting.", e);
						e.printStackTrace();
					}
				}
			}
		}
	}

    /**
     * Delete the selected scan page, both the JPEG file and its information in the DB.
     *
     * @param context   : Context for DB access
     * @param strPagePath   : the full path of the deleted page
     * @param nToatalPage : the current page count, used to refresh the folder information.
     * @return boolean  : if the delete process is successful or not.
     */
    public synchronized boolean deleteScanPage (Context context, String strPagePath,
            int nToatalPage) {
        MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Begin", false);
        
        if (strPagePath == null || strPagePath.equals("")) {
            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Over : strPagePath is null", false);
            return false;
        }

        ScanSnapSettings ss = ScanSnapSettings.getInstance();

        // For an external app call only the file itself is deleted; no DB record or list is
        // touched. True is returned even when the file did not exist.
        if (CarrySettingControl.getInstance(m_context).isExternalAppCall()) { 
        	try {
	            File fle = new File(strPagePath);
	            // Short-circuit order matters: the gallery entry is removed only if the file
	            // existed, was deleted, and the scan file type is 0.
	            if (fle.exists() && fle.delete() && ss.getScanFileType() == 0) { // JPG type
	                try {
	                    context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                            "_data = ?",
	                            new String[] {
	                                    strPagePath
	                            });
	                } catch (Exception e) {
	                    Log.e("debug", "Failed to delete info from gallery");
	                    MyLog.addLog("debug", "Failed to delete info from gallery", false);
	                    return false;
	                }
	            }
	            return true;
        	} catch (Exception e) {
	        	 MyLog.addLog("FileManager", "FileManager : deleteScanPage --> catch err " + e, false);
	             return false;
			}
        }

        // When the 'db' is null, the following operations make NULL pointer.
        if (db == null) {
            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Over : db is null", false);
            return false;
        }
        
        // Save together, delete the selected JPEG page.
        if (ss.isJPEGSaveTogether() && (ss.getScanFileType() == 0)) {
            // Current file
            JpgFileInfo info = new JpgFileInfo();
            info.m_strFullPathName = strPagePath;
            // For "/a/b/p.jpg", lastIndex is 4, so the name is "p.jpg" and the folder is "/a/b".
            int lastIndex = info.m_strFullPathName.lastIndexOf(File.separator);
            info.m_strName = info.m_strFullPathName.substring(lastIndex + 1);
            info.m_nFileType = 1;
            // The size is read before clear() removes the file, because length() gives 0 for a
            // missing file. The folder size refresh needs the real value.
            Long jpegFileSize = (new File(info.m_strFullPathName)).length();
            info.m_strFolderInfo = info.m_strFullPathName.substring(0 , lastIndex );

            MyLog.d("FileManager", "deleteScanPage====>clear=====>" + info.m_strName + " 1");

            // clear() runs before the folder refresh, so the refresh sees the page already gone.
            // mTempFileList must be non-empty, because the refresh takes its first entry.
            if (!info.clear(context, db, true, true)) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }
            // Updates the information for the folder after deletion.
            refreshFolderInfo(mTempFileList.get(0), jpegFileSize, context, nToatalPage + 1, false);

        } else { 
            // Locate the corresponding fileInfo in the mainlist.
            BaseFileInfo fileInfo = getItemForFilePath(strPagePath);

            // A null result means the page is not in the main list. Then it is treated as a plain
            // file in the temp folder.
            if (fileInfo != null) {
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the main list : Begin", false);
                MyLog.d("FileManager", "deleteScanPage====>clear=====>" + fileInfo.m_strName + " 2");
                
                if (!fileInfo.clear(context, db, true, false)) {
                    setError(enmFileManagerErr.errClearDB);
                    return false;
                }
                // Removes the selected item from FileList.
                if (mSearchFileList != null) {
                    mSearchFileList.remove(fileInfo);
                }
                // The DB record is already cleared when this removal runs. A failure here still
                // returns false, with the record gone.
                if (!mTempFileList.remove(fileInfo)) {
                    setError(enmFileManagerErr.errRemoveFromList);
                    return false;
                }
                m_nFileCnt--; // the source of the total file count.
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the main list : Over", false);
                return true;
            }

            MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the Temp folder : Begin", false);
            File fle = new File(strPagePath);
            // If the file is absent, control falls through to the final false return.
            if (fle.exists()) {
                try {
                    fle.delete();
                } catch (Exception e) {
                    MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Failed to delete the page in PDF mode!", false);
                    Log.e("FileManager", "Failed to delete the page in PDF mode!");
                    return false;
                }
                MyLog.addLog("FileManager", "FileManager : deleteScanPage --> Delete JPEG in the Temp folder : Over", false);
                return true;
            }
        }

        MyLog.addLog("debug", "FileManager : deleteScanPage --> Over", false);
        return false;
    }

    /**
     * Deletes a file or a folder from the DB and the main list. When the selected item
     * should stay in the main list (sync mode), it is marked for deletion instead.
     */
    public synchronized boolean deleteFile(Context context , BaseFileInfo fileInfo) {
        boolean bRet = true;
        String strFullPathName;
        
        // The checks run in this order: SD card flag, mount state, DB, item. A failure in the
        // first three returns false without recording an error.
        if (!ConnectionManager.m_bSDCardExists) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) { // Sdcard not mounted
            return false;
        }
        if (db == null) {
            return false;
        }
        if (fileInfo == null) {
            Log.e("FileManager", "Selected file doesn't exist in the list.");
            MyLog.e("FileManager", "Selected file doesn't exist in the list.");
            setError(enmFileManagerErr.errFileNotExist);
            return false;
        }

        // File types 3 and 4 are folders.
        if ((fileInfo.getFileType() == 3)
                || (fileInfo.getFileType() == 4)) {
            strFullPathName = fileInfo.getFullPathName ();
            Cursor cursor = null;
            // Type 3 matches only rows whose folder path equals this folder. Type 4 also matches
            // every path under it: for "/x/F" the LIKE pattern is "/x/F/%", so "/x/F/sub" matches
            // but "/x/F2" does not.
            if (fileInfo.getFileType() == 3) {
                // Queries lock db so they are serialized with the other DB blocks here that lock
                // the same object.
                synchronized (db) {
                    cursor = db.query(true, "folder_info",
                            new String[] {
                                "files_in_folder_path",
                                "file_name", "file_date", "file_size",
                                "total_page", "thumbnail_exist",
                                "thumbnail_fullpath", "file_type" },
                            "files_in_folder_path = ?",
                            new String[] {
                                strFullPathName
                            }, null, null,
                            "file_row_id ASC", null);
                }
            } else {
                synchronized (db) {
                    cursor = db.query(true, "folder_info",
                            new String[] {
                                "files_in_folder_path",
                                "file_name", "file_date", "file_size",
                                "total_page", "thumbnail_exist",
                                "thumbnail_fullpath", "file_type" },
                            "files_in_folder_path = ?"
                                    + " or files_in_folder_path like ? ",
                            new String[] {
                                    strFullPathName,
                                    strFullPathName + File.separator + "%"
                            }, null, null,
                            "file_row_id ASC", null);
                }
            }

            if (cursor.getCount() > 0) { // this folder has children, delete them first.
                cursor.moveToFirst();
                long delFailedSize = 0;
                int delFailedNum = 0;
                boolean bHasFailedItem = false;
                while (!cursor.isAfterLast()) {
                    BaseFileInfo newFileInfo = new JpgFileInfo();
                    newFileInfo.m_strName = cursor.getString(1);
                    // The child path is built from the parent's full path plus the stored name,
                    // not from the files_in_folder_path column.
                    newFileInfo.m_strFullPathName = fileInfo.getFullPathName()
                            + File.separator + newFileInfo.m_strName;
                    newFileInfo.m_strFolderInfo = cursor.getString(0);
                    // file_date is stored as epoch milliseconds.
                    newFileInfo.m_date = new Date(cursor.getLong(2));
                    newFileInfo.m_lSize = cursor.getLong(3);
                    newFileInfo.m_nTotalPages = cursor.getInt(4);
                    // Only the value 1 means a thumbnail exists; any other value reads as false.
                    newFileInfo.m_bThumbnailAvail = (cursor.getInt(5)) == 1;
                    newFileInfo.m_strThumbnailPathName = cursor.getString(6);
                    newFileInfo.m_nFileType = cursor.getInt(7);

                    MyLog.d("FileManager", "deleteFile====>clear=====>" + newFileInfo.m_strName + " 1");
                    
                    boolean bOpRes = newFileInfo.clear(context, db, true, true);
                    
                    if (!bOpRes) {
                        bHasFailedItem = true;
                        delFailedSize += newFileInfo.m_lSize;
                        delFailedNum++;
                    } else { // delete page count.
                        // m_nFileCnt drops only for children that were cleared.
                        m_nFileCnt--;
                    }

                    cursor.moveToNext();
                    // The root folder is handled inside the loop, right after the last row is
                    // consumed.
                    if (cursor.isAfterLast()) {
                        
                        if (!bHasFailedItem) { // No Failed operations, the root folder can be removed. 
                            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 2");
                            if (fileInfo.getFolderLevel() == 1) {
                                bOpRes = fileInfo.clear(context, db, true, false);
                            } else {
                                bOpRes = fileInfo.clear(context, db, true, true);
                            }
                            if (!bOpRes) {
                                setError(enmFileManagerErr.errClearDB);
                                if (cursor != null) {
                                    cursor.close();
                                }
                                return false;
                            }
                            
                            // While bIsInit is true, the DB records are cleared but neither list
                            // is changed.
                            if (!bIsInit) {
                                // If m_bNeedDelInList is true, the item is removed from both
                                // lists. If it is false, the item stays and is marked with sync
                                // action 2 instead. If it is true but the item is not in the main
                                // list, neither happens.
                                if (mTempFileList.contains(fileInfo) && MainActivity.m_bNeedDelInList) {
                                    // Removes the selected item from FileList.
                                    if (mSearchFileList != null) {
                                        mSearchFileList.remove(fileInfo);
                                    }
                                    if (!mTempFileList.remove(fileInfo)) {
                                        setError(enmFileManagerErr.errRemoveFromList);
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        return false;
                                    }
                                } else if (!MainActivity.m_bNeedDelInList) { // for sync.
                                    fileInfo.setSyncAction(2);
                                    fileInfo.setThumbnailAvail(false);
                                    if (fileInfo.m_SubFileList != null) {
                                        // ArrayList.clone is shallow: later changes to
                                        // m_SubFileList do not alter m_syncList, but the elements
                                        // are shared.
                                        fileInfo.m_syncList = (ArrayList<BaseFileInfo>) fileInfo.m_SubFileList
                                                .clone();
                                    }
                                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                                }
                            }
                        } else {

                            // Some children could not be cleared, so the folder is kept and false
                            // is returned. On an update result, the folder count and size are set
                            // from the failed children, and threads waiting on m_list are woken.
                            BaseFileInfo.enmCheckFileResult resCheck = checkFileAndModifiy(
                                    context, fileInfo, false);
                            if (resCheck == BaseFileInfo.enmCheckFileResult.SUC_UPDATE
                                    || resCheck == BaseFileInfo.enmCheckFileResult.ERR_UPDATE) {

                                updateRemainFolderInfo(fileInfo,
                                        delFailedNum, delFailedSize);
                                
                                // notifyAll needs the monitor of m_list, so it must be called
                                // inside this block.
                                synchronized (m_list) {
                                    m_list.notifyAll();
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            return false;
                        }
                    }
                }

            } else { // folder is empty yet.
                // A folder with no rows is cleared directly, using the same level 1 vs deeper
                // split as above.
                MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 3");
                if (fileInfo.getFolderLevel() == 1) {
                    bRet = fileInfo.clear(context, db, true, false);
                } else {
                    bRet = fileInfo.clear(context, db, true, true);
                }
                if (!bRet) {
                    setError(enmFileManagerErr.errClearDB);
                    if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                }

                if (mTempFileList.contains(fileInfo) && MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return false;
                    }
                } else if (!MainActivity.m_bNeedDelInList) { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    if (fileInfo.m_SubFileList != null) {
                        fileInfo.m_syncList = (ArrayList<BaseFileInfo>) fileInfo.m_SubFileList
                                .clone();
                    }
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

        } else if (fileInfo.getFolderPath() != null) {
            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 4");
            if (fileInfo.getFolderLevel() == 1) {
                bRet = fileInfo.clear(context, db, true, false);
            } else {
                bRet = fileInfo.clear(context, db, true, true);
            }
            if (!bRet) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }

            if (mTempFileList.contains(fileInfo)) {
                if (MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        return false;
                    }
                } else { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

            // The count drops even when the item is not in the main list.
            m_nFileCnt--;
        } else {
            MyLog.d("FileManager", "deleteFile====>clear=====>" + fileInfo.m_strName + " 5");
            bRet = fileInfo.clear(context, db, true, false);
            if (!bRet) {
                setError(enmFileManagerErr.errClearDB);
                return false;
            }

            if (mTempFileList.contains(fileInfo)) {
                if (MainActivity.m_bNeedDelInList) {
                    // Removes the selected item from FileList.
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(fileInfo);
                    }
                    if (!mTempFileList.remove(fileInfo)) {
                        setError(enmFileManagerErr.errRemoveFromList);
                        return false;
                    }
                } else { // for sync.
                    fileInfo.setSyncAction(2);
                    fileInfo.setThumbnailAvail(false);
                    fileInfo.setDate(fileInfo.getCloudLastModifyDate());
                }
            }

            m_nFileCnt--;
        }
        // The flag goes back to true after every call that reaches the end. A caller wanting
        // sync-mode marking must set it false before each call. The early returns leave it as it
        // was.
        MainActivity.m_bNeedDelInList = true;
        return bRet;
    }

    /**
     * Deletes a JPG file from a folder, updating the DB records without removing it
     * from the folder's sub file list.
     * @return boolean, always false
     */
    public boolean deleteJPGInFolderFromDB(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        MyLog.addLog("FileManager", "deleteJPGInFolder begin", false);
        
        String jpgPath = sourceJPG.getCloudFolderPath() + File.separator + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        // The folder date changes only when the file was present on storage.
        if (fileJPGInSD.exists()) {
            fileJPGInSD.delete();
            desFolder.setDate(new Date());
        }

        synchronized (db) {
            db.delete("folder_info",
                            "file_name = ? and files_in_folder_path = ?",
                            new String[] {
                                    sourceJPG.getName(),
                                    desFolder.getFullPathName(),
                            });
        }

        // The page count and size drop even if no folder_info row matched the delete.
        desFolder.m_nCloudFolderPageNum--;
        desFolder.setSize(desFolder.getSize() - sourceJPG.getSize());
        // The folder record is written back. total_page is the sub list size minus one, e.g. 6
        // entries store 5. This method does not remove sourceJPG from the list.
        ContentValues cv = new ContentValues();
        cv.put("file_date", desFolder.getDate().getTime());
        cv.put("file_size", desFolder.getSize());
        cv.put("cloud_folder_jpg_num", desFolder.m_nCloudFolderPageNum);
        // The default 1 thumbnail page is not counted 
        cv.put("total_page", desFolder.m_SubFileList.size() - 1); 
        
        synchronized (db) {
            db.update("file_info", cv, "file_name_fullpath = ?",
                        new String[] {
                            desFolder.m_strFullPathName
                        });
        }

        MyLog.addLog("FileManager", "deleteJPGInFolder end", false);
        return false;
    }

    /**
     * Deletes a JPG file from a folder and removes it from the folder's sub file list.
     * 
     * @return boolean, always false
     */
    public boolean deleteJPGInFolder(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        MyLog.addLog("FileManager", "deleteJPGInFolder begin", false);

        String jpgPath = sourceJPG.getCloudFolderPath() + File.separator + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        if (fileJPGInSD.exists()) {
            fileJPGInSD.delete();
            desFolder.setDate(new Date());
        }

        synchronized (db) {
            db.delete("folder_info",
                            "file_name = ? and files_in_folder_path = ?",
                            new String[] { sourceJPG.getName(), desFolder.getFullPathName() });
        }

        // Unlike deleteJPGInFolderFromDB, the entry leaves the sub list here, and total_page is
        // not rewritten.
        desFolder.m_SubFileList.remove(sourceJPG);

        desFolder.m_nCloudFolderPageNum--;
        desFolder.setSize(desFolder.getSize() - sourceJPG.getSize());
        ContentValues cv = new ContentValues();
        cv.put("file_date", desFolder.getDate().getTime());
        cv.put("file_size", desFolder.getSize());
        cv.put("cloud_folder_jpg_num", desFolder.m_nCloudFolderPageNum);

        synchronized (db) {
            db.update("file_info", cv, "file_name_fullpath = ?",
                        new String[] { desFolder.m_strFullPathName });
        }

        MyLog.addLog("FileManager", "deleteJPGInFolder end", false);
        return false;
    }

    /**
     * Adds a JPG file to a folder when the file exists on the storage.
     */
    public void addJPGInFolder(BaseFileInfo sourceJPG, BaseFileInfo desFolder) {
        Integer zero = 0;
        MyLog.addLog("FileManager", "addJPGInFolder begin", false);
        // The path is built from the folder's full path, while the delete methods use the JPG's
        // cloud folder path.
        String jpgPath = desFolder.getFullPathName() + File.separator
                + sourceJPG.getName();
        File fileJPGInSD = new File(jpgPath);
        // If the file is missing, nothing is added to the list or the DB.
        if (fileJPGInSD.exists()) {
            desFolder.m_SubFileList.add(sourceJPG);

            // These setters must run before the values are built, since the values read the cloud
            // folder path and date back from sourceJPG.
            sourceJPG.setStrFullPathName(jpgPath);
            sourceJPG.setDate(new Date(fileJPGInSD.lastModified()));
            sourceJPG.setCloudFolderPath(desFolder.getFullPathName());
            synchronized (db) {
                ContentValues cv = new ContentValues();
                cv.put("file_name", sourceJPG.getName());
                cv.put("file_size", sourceJPG.getSize());
                cv.put("files_in_folder_path", sourceJPG
                        .getCloudFolderPath());
                // A child row sits one level below its folder, e.g. folder level 1 gives 2.
                cv.put("folder_level",
                        desFolder.getFolderLevel() + 1);
                cv.put("file_date", sourceJPG.getDate().getTime());
                // getCloudLastModifyDate() must be non-null here, or getTime() throws.
                cv.put("file_DB_Modify_Date", sourceJPG
                        .getCloudLastModifyDate().getTime());
                cv.put("cloud_file_guid", sourceJPG.getRemotePath());
                cv.put("cloud_googledrive_id", sourceJPG
                        .getGoogleDriveID());
                cv.put("total_page", zero);
                cv.put("thumbnail_exist", zero);
                cv.put("thumbnail_fullpath", "");
                cv.put("file_type", 1);
                cv.put("cloud_is_uploaded", 1);
                cv.put("cloud_is_local_edit", zero);
                cv.put("cloud_file_oriname", "");
                cv.put("cloud_folder_jpg_num", zero);

                db.insert("folder_info", null, cv);
            }

        }

        MyLog.addLog("FileManager", "addJPGInFolder ends", false);

    }

    public boolean deleteMultiFile(Context context, Map<String, BaseFileInfo> map,
            boolean isCloudMode) {
        MyLog.addLog("FileManager", "deleteMultiFile begin", false);

        boolean isSuc = true;
        boolean isCloudSuc = true;

        for (BaseFileInfo sync_FileInfo : map.values()) {
            // With no cloud sync, every item is deleted locally only, and the sync state is left
            // alone.
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                // local delete
                if (!deleteFile(m_context, sync_FileInfo)) {
                    isSuc = false;
                }
                
                sync_FileInfo.setCheck(false);
                continue;
            }

            // A true result ends the whole loop, not just this item. Later entries are never
            // processed, but they are still removed from the map below.
            if (m_cloudApiManager.checkSyncFile(sync_FileInfo, 5)) {

                sync_FileInfo.setCheck(false);

                break;
            }
    
            // Local type 1 items are forced to action 1 for this pass, then reset to 0 below.
            if (sync_FileInfo.getFileLocalType() ==1) {
                sync_FileInfo.setSyncAction(1);
            }
            int nSyncAction = sync_FileInfo.getSyncAction();
            // The status is saved here and restored after the switch, whatever the outcome.
            sync_FileInfo.setPreSyncStatus(sync_FileInfo.getSyncStatus());
            switch (nSyncAction) {
            case 1:
                // True makes deleteFile take the item out of the lists rather than mark it.
                MainActivity.m_bNeedDelInList = true;
                if (deleteFile(m_context, sync_FileInfo)) {
                    if (CloudAPIManager.m_synclist != null
                            && CloudAPIManager.m_synclist.size() > 0) {
                        CloudAPIManager.m_synclist.remove(sync_FileInfo);
                    }
                } else {
                    isSuc = false;
                }
                if (sync_FileInfo.getFileLocalType() == 1) {
                    sync_FileInfo.setSyncAction(0);
                }
                break;
            case 2:
                // sync delete
                if (sync_FileInfo.getFileType() == 4) {
                    // Folders are marked rather than removed, so they stay listed. In cloud mode
                    // they leave the lists only after the cloud delete succeeds.
                    if (!isCloudMode) {
                        MainActivity.m_bNeedDelInList = false;
                        if (!deleteFile(m_context, sync_FileInfo)) {

                            isSuc = false;

                        }
                    } else {
                        MainActivity.m_bNeedDelInList = false;

                        if (!deleteFile(m_context, sync_FileInfo)) {

                            isSuc = false;

                        } else {
                            // The cloud delete is tried only after the local delete succeeded.
                            if (m_cloudApiManager
                                    .deleteCloudFile(sync_FileInfo)) {
                                if (mTempFileList != null
                                        && mTempFileList.size() > 0) {
                                    // Removes the selected item from FileList.
                                    if (mSearchFileList != null) {
                                        mSearchFileList
                                                .remove(sync_FileInfo);
                                    }
                                    mTempFileList.remove(sync_FileInfo);
                                }
                                if (CloudAPIManager.m_synclist != null
                                        && CloudAPIManager.m_synclist
                                                .size() > 0) {
                                    CloudAPIManager.m_synclist
                                            .remove(sync_FileInfo);
                                }

                            } else {
                                isCloudSuc = false;
                            }

                        }

                    }
                } else if (isCloudMode) {
                    if (!m_cloudApiManager.deleteCloudFile(sync_FileInfo)) {
                        isCloudSuc = false;
                    } else {
                        if (mTempFileList != null
                                && mTempFileList.size() > 0) {
                            // Removes the selected item from FileList.
                            if (mSearchFileList != null) {
                                mSearchFileList.remove(sync_FileInfo);
                            }
                            mTempFileList.remove(sync_FileInfo);
                        }
                        if (CloudAPIManager.m_synclist != null
                                && CloudAPIManager.m_synclist.size() > 0) {
                            CloudAPIManager.m_synclist.remove(sync_FileInfo);

                        }

                    }
                }
                break;
            case 0:
            case 5:
            case 6:
            case 7:
                if (!isCloudMode) {
                    // local delete
                    MainActivity.m_bNeedDelInList = false;
                    if (!deleteFile(m_context, sync_FileInfo)) {

                        isSuc = false;

                    }
                } else {
                    // cloud delete
                    MainActivity.m_bNeedDelInList = false;
                    if (!deleteFile(m_context, sync_FileInfo)) {

                        isSuc = false;

                    } else {
                        if (m_cloudApiManager
                                .deleteCloudFile(sync_FileInfo)) {
                            if (mTempFileList != null
                                    && mTempFileList.size() > 0) {
                                // Removes the selected item from FileList.
                                if (mSearchFileList != null) {
                                    mSearchFileList.remove(sync_FileInfo);
                                }
                                mTempFileList.remove(sync_FileInfo);
                            }
                            if (CloudAPIManager.m_synclist != null
                                    && CloudAPIManager.m_synclist
                                            .size() > 0) {
                                CloudAPIManager.m_synclist
                                        .remove(sync_FileInfo);
                            }

                        } else {
                            isCloudSuc = false;
                        }

                    }
                }
                break;
            default:
                break;

            }
            sync_FileInfo.setCheck(false);
            sync_FileInfo.setSyncStatus(sync_FileInfo.getPreSyncStatus());
            sync_FileInfo.setPreSyncStatus(0);

            // Action 2 is still pending after the call, as in sync-mode deletes. Its status is
            // reset, and a missing or non-positive cloud date is refilled from the DB.
            if (sync_FileInfo.getSyncAction() == 2) {
                sync_FileInfo.setSyncStatus(0);
                if (sync_FileInfo.getCloudLastModifyDate() == null
                        || sync_FileInfo.getCloudLastModifyDate().getTime() <= 0) {
                    sync_FileInfo
                            .setCloudLastModifyDate(getCloudModifyDateFromDB(sync_FileInfo));
                }
            }
            if (sync_FileInfo.isEncrypted()) {
                sync_FileInfo.setEncrypted(false);
            }

        }
        // The map is emptied whatever the outcome, including after the early break.
        map.clear();
        MainActivity.m_bNeedDelInList = true;
        MyLog.addLog("FileManager", "deleteMultiFile end", false);
        // False if any local or any cloud deletion failed.
        return isSuc & isCloudSuc;

    }

    /**
     * Delete the file from the main list and the DB.
     * 
     * @param nIndex, the index of the item in the main list.
     */
    public synchronized boolean deleteFile(Context context, int nIndex) {
        // nIndex must be a valid index of the main list, or get() throws.
        BaseFileInfo info = mTempFileList.get(nIndex);

        return deleteFile(context, info);
    }

    public boolean deleteFromGallery(Context context, String strFolderPath, BaseFileInfo info) {
        if (info == null) {
            return false;
        }
        // True is returned for any non-null info, whatever the gallery delete did.
        info.deleteFromGallery(context, strFolderPath);
        return true;
    }
	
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
		// From API 30 the target is a folder picked with the system picker, passed as its
		// content:// tree URI, and files can only be written into it through the ContentResolver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && strMoveTo.startsWith("content://")) {
			return moveFileToDocument(context, strFilePath, strMoveTo, nFileType);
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
	 * The API 30 part of moveFileTo: strMoveTo is the content:// URI of a folder picked with the
	 * system picker. A file cannot be renamed into such a folder, so it is copied through the
	 * ContentResolver and the local file is deleted afterwards. A ".ssjpgs" folder (type 3) goes
	 * page by page into documentFile, the sub-folder the caller has chosen or created, and, as in
	 * moveFileTo, a folder whose pages were not all moved stays with the rest and false is
	 * returned. Any other file goes into the picked folder itself. A local file that cannot be
	 * deleted leaves the move done and raises m_bLocalFileDelFail.
	 */
	private boolean moveFileToDocument(Context context, String strFilePath, String strMoveTo,
			int nFileType) {
		if (nFileType == 3) {
			if (documentFile == null || !documentFile.isDirectory()) {
				return false;
			}
			Cursor cursor = null;
			synchronized (db) {
				cursor = db.query(true, "folder_info", new String[] {
						"files_in_folder_path", "file_name", "file_date", "file_size", "file_type" },
						"files_in_folder_path = ?", new String[] { strFilePath },
						null, null, "file_row_id ASC", null);
			}
			BaseFileInfo baseInfo = getItemForFilePath(strFilePath);
			if (cursor.getCount() <= 0) {
				cursor.close();
				// A folder with no recorded files is deleted outright.
				deleteFile(ServiceBindActivity.curContext, baseInfo);
				return true;
			}
			int nCount = 0;
			long totalSize = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String strName = cursor.getString(1);
				File oldFile = new File(strFilePath + File.separator + strName);
				if (!oldFile.exists()) {
					// A recorded page that no longer exists loses its folder_info row.
					synchronized (db) {
						db.delete("folder_info", "files_in_folder_path = ? and file_name = ?",
								new String[] { strFilePath, strName });
					}
				} else if (!copyFileToDocument(context, oldFile, documentFile, strName)) {
					totalSize += cursor.getLong(3);
					nCount++;
				} else {
					BaseFileInfo fileinfo = new JpgFileInfo();
					fileinfo.m_strFolderInfo = cursor.getString(0);
					fileinfo.m_strName = strName;
					fileinfo.m_date = new Date(cursor.getLong(2));
					fileinfo.m_lSize = cursor.getLong(3);
					fileinfo.m_strFullPathName = oldFile.getPath();
					fileinfo.m_nFileType = cursor.getInt(4);
					// clear deletes the local page and its row. A failed delete raises
					// m_bLocalFileDelFail and counts in m_nMultiDeleteFailCount.
					if (fileinfo.clear(ServiceBindActivity.curContext, db, true, true)) {
						m_nFileCnt--;
					} else {
						totalSize += fileinfo.m_lSize;
						nCount++;
					}
				}
				cursor.moveToNext();
			}
			cursor.close();

			if (nCount != 0) {
				// The folder record keeps the remaining size and count, and the folder goes to the
				// head of m_list so its thumbnail is made again.
				ContentValues cv = new ContentValues();
				cv.put("file_size", totalSize);
				cv.put("total_page", nCount);
				cv.put("thumbnail_exist", false);
				synchronized (m_list) {
					m_list.addFirst(baseInfo);
					m_list.notifyAll();
				}
				synchronized (db) {
					db.update("file_info", cv, "file_name_fullpath = ?",
							new String[] { baseInfo.getFullPathName() });
				}
				return false;
			}
			// The emptied folder record is removed only in "Do not sync" mode.
			if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
				if (baseInfo.clear(ServiceBindActivity.curContext, db, true, true)) {
					if (mSearchFileList != null)
						mSearchFileList.remove(baseInfo);
					mTempFileList.remove(baseInfo);
				}
			}
			return true;
		}

		File oldFile = new File(strFilePath);
		DocumentFile dirFile = DocumentFile.fromTreeUri(context, Uri.parse(strMoveTo));
		if (dirFile == null || !oldFile.exists()
				|| !copyFileToDocument(context, oldFile, dirFile, oldFile.getName())) {
			return false;
		}
		// The copy is in place, so the move counts as done even when the local file stays.
		if (!oldFile.delete()) {
			Log.w("FileManager", "Failed to delete the moved file");
			m_bLocalFileDelFail = true;
		}
		return true;
	}

	/**
	 * Copies a local file into the folder dirFile through the ContentResolver, replacing a file of
	 * the same name there. A copy that fails part way is deleted again.
	 */
	private boolean copyFileToDocument(Context context, File srcFile, DocumentFile dirFile,
			String strName) {
		DocumentFile existFile = dirFile.findFile(strName);
		if (existFile != null) {
			existFile.delete();
		}
		String strMimeType = null;
		int index = strName.lastIndexOf(".");
		if (index != -1) {
			strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					strName.substring(index + 1).toLowerCase());
		}
		if (strMimeType == null) {
			strMimeType = "application/octet-stream";
		}
		DocumentFile newFile = dirFile.createFile(strMimeType, strName);
		if (newFile == null) {
			return false;
		}
		try (InputStream fin = new FileInputStream(srcFile);
				OutputStream fout = context.getContentResolver().openOutputStream(newFile.getUri())) {
			copyStream(fin, fout);
		} catch (Throwable th) {
			Log.i("debug", "Failed to copy the file into the picked folder");
			th.printStackTrace();
			newFile.delete();
			return false;
		}
		return true;
	}

	/**
	 * Writes everything fin holds to fout, COPY_BLOCK_SIZE bytes at a time.
	 */
	private static void copyStream(InputStream fin, OutputStream fout) throws IOException {
		byte[] buf = new byte[COPY_BLOCK_SIZE];
		int length = 0;
		while ((length = fin.read(buf)) > 0) {
			fout.write(buf, 0, length);
		}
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
			
			info.setPowerOffTime(PreferenceInfo.DEFAULT_IX100_POWER_OFF_TIME);
			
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

    public String getFirstJPEGPath(final BaseFileInfo baseFileInfo)
    {
        MyLog.addLog("FileManager", "getFirstJPEGPath : begin", false);

        // Returns the folder path joined with the file name of the row with the smallest
        // file_row_id. Returns null when the folder is null, the folder has no rows, or that name
        // is empty.
        Cursor cur = null;
        String strPath = null;
        if (null == baseFileInfo)
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , baseFileInfo is null", false);
            return strPath;
        }
        // db is a shared static, and only the query runs under its lock. It must be non-null
        // before any call, since synchronizing on null throws NullPointerException.
        synchronized (db) {
            cur = db.query(true,
                    "folder_info",
                    new String[] {
                            "files_in_folder_path",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type"
                    }, "files_in_folder_path = ?",
                    new String[] {
                        baseFileInfo.getFullPathName()
                    }, null, null, "file_row_id ASC", null);
        }

        if (cur == null)
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , cur is null", false);
            return strPath;
        }
        if (cur.moveToFirst())
        {
            String strTemp = cur.getString(1);
            if (strTemp != null && !strTemp.equals("")) {
                strPath = baseFileInfo.getFullPathName()
                        + File.separator + strTemp;
            } else {
                MyLog.addLog("FileManager", "getFirstJPEGPath : over , name from count is null", false);
            }
        }
        else
        {
            MyLog.addLog("FileManager", "getFirstJPEGPath : over , failed to move first to cur", false);
        }
        cur.close();
        MyLog.addLog("FileManager", "getFirstJPEGPath over , path is " + strPath, false);

        return strPath;
    }

    /**
     * Get image information in the folder.
     *
     * @param folderInfo the folder information
     * @return file information list
     */
    public ArrayList<BaseFileInfo> getFilesInFolder(final BaseFileInfo folderInfo)
    {

        Cursor c = null;
        synchronized (db) {
            c = db.query(true,
                    "folder_info",
                    new String[] {
                            "files_in_folder_path",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type"
                    }, "files_in_folder_path = ?",
                    new String[] {
                        folderInfo.getFullPathName()
            }, null, null, "file_row_id ASC", null);
        }

        BaseFileInfo baseFileInfo = null;
        // The list stays null, not empty, when the folder has no rows, so callers must check for
        // null.
        ArrayList<BaseFileInfo> lst = null;
        if (c.getCount() > 0)
        {
            lst = new ArrayList<BaseFileInfo>();
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                // Every row becomes a JpgFileInfo whatever its file_type; the type column is only
                // copied.
                baseFileInfo = new JpgFileInfo();
                baseFileInfo.m_strName = c.getString(1);
                String fileName = baseFileInfo.m_strName;
                baseFileInfo.m_strFullPathName = folderInfo.getFullPathName() + File.separator + fileName;
                baseFileInfo.m_date = new Date(c.getLong(2));
                baseFileInfo.m_lSize = c.getLong(3);
                baseFileInfo.m_nTotalPages = c.getInt(4);
                // thumbnail_exist is stored as an int, and only 1 counts as true.
                baseFileInfo.m_bThumbnailAvail = c.getInt(5) == 1;
                baseFileInfo.m_strThumbnailPathName = c.getString(6);
                baseFileInfo.m_nFileType = c.getInt(7);
                lst.add(baseFileInfo);
                c.moveToNext();
            }
        }
        if (c != null) {
            c.close();
            c = null;
        }
        return lst;
    }

    /**
     * Get name of the first file in specified folder.
     * Can specify if need filter the file with need_delete flag.
     *
     * @param strFolderPath the folder path to be queried
     * @param bNeedFilterDeletedFile if need filter the files with deleted flag
     */
    public static String getFirstFileName(final String strFolderPath, boolean bNeedFilterDeletedFile)
    {
        Cursor cursor = null;
        String strTarFileName = null;

        // The filtered query orders by file_name and the unfiltered one by file_row_id, so the two
        // modes can return different first files for the same folder.
        if (bNeedFilterDeletedFile) {
            synchronized (db) {
                // The explicit "is null" test is needed because in SQL a NULL file_need_delete
                // compared with != gives NULL, not true, so rows never flagged would otherwise be
                // dropped along with the rows flagged "1".
                cursor = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type",
                                "file_need_delete"
                        }, "files_in_folder_path = ?" +
                                " AND (" + "file_need_delete" + " is null OR " +
                                "file_need_delete" + " != ?) ",
                        new String[] {
                                strFolderPath,
                                "1"
                        }, null, null, "file_name ASC", null);
            }
        } else {
            synchronized (db) {
                cursor = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type"
                        }, "files_in_folder_path = ?",
                        new String[] {
                            strFolderPath
                        }, null, null, "file_row_id ASC", null);
            }
        }

       if (cursor.getCount() > 0)
       {
           cursor.moveToFirst();
           if (cursor.getCount() > 0)
           {
               cursor.moveToFirst();
               strTarFileName = cursor.getString(1);
           }
       }

       if (cursor != null) {
           cursor.close();
           cursor = null;
       }

       // Null when no row matches.
       return strTarFileName;
    }

    /**
     * Refresh folder's size and pages when deleting page.
     *
     */
    public void refreshFolderInfo(BaseFileInfo folderFileInfo, Long lSize, Context context,
            int nPageCount, boolean bIsAlreadyRefreshedSize) {
        MyLog.addLog("FileManager", "refreshFolderInfo Begin", false);
        // lSize is a boxed Long, so a null value throws NullPointerException on unboxing here. A
        // zero or negative size, or a null folder, leaves everything untouched.
        if (lSize <= 0 || folderFileInfo == null) {
            MyLog.addLog("FileManager", "refreshFolderInfo : file size is 0 , or folder info is null", false);
            return;
        }

        File destinationFile = new File(folderFileInfo.getFullPathName());
        Date date = new Date(destinationFile.lastModified());
        // When the caller has not already adjusted the totals, one page and lSize bytes are taken
        // off. For example, 5 pages of 1000 bytes minus a 200 byte page gives 4 pages and 800
        // bytes.
        if (!bIsAlreadyRefreshedSize) {
            folderFileInfo.m_nTotalPages = folderFileInfo.getTotalPages() - 1;
            folderFileInfo.m_lSize = folderFileInfo.getSize() - lSize;
        }

        ContentValues folderValues = new ContentValues();
        folderValues.put("total_page", folderFileInfo.m_nTotalPages);
        folderValues.put("file_size", folderFileInfo.m_lSize);

        // Only when nPageCount is 1 are the folder's thumbnail and its first preview file under
        // the app files directory deleted. A failed or missing delete is only logged.
        if (nPageCount != 1)
        {
            folderFileInfo.m_date = date;
            folderValues.put("file_date", folderFileInfo.m_date.getTime());
            synchronized (db) {
                db.update("file_info", folderValues,
                        "file_name_fullpath = ? AND " +
                                "file_local_type = ? ",
                        new String[] {
                                folderFileInfo.getFullPathName(),  ""+ folderFileInfo.getFileLocalType()
                        });
            }
        }
        else
        {
            // Delete the thumbnail of the folder
            if (folderFileInfo.m_bThumbnailAvail && folderFileInfo.m_strThumbnailPathName != null)
            {
                File file = new File(folderFileInfo.m_strThumbnailPathName);
                if (file.exists())
                {
                    if (!file.delete()) {
                        Log.w("FileManager", "Failed to delete thumnail file.");
                        MyLog.e("FileManager", "Failed to delete thumnail file.");
                    }
                }
                else
                {
                    Log.w("FileManager", "Thumnail file does not exist.");
                }
                // The thumbnail fields are cleared even when the file could not be deleted or was
                // already gone.
                folderFileInfo.m_strThumbnailPathName = null;
                folderFileInfo.m_bThumbnailAvail = false;
            }

            String strPreviewFileName = context.getFilesDir().getAbsolutePath() + File.separator + folderFileInfo.getPreviewName(1);
            if (strPreviewFileName != null)
            {
                File previewFile = new File(strPreviewFileName);
                if (previewFile.exists())
                {
                    if (!previewFile.delete()) {
                        Log.w("FileManager", "Failed to delete preview file.");
                        MyLog.e("FileManager", "Failed to delete preview file.");
                    }
                }
                else
                {
                    Log.w("FileManager", "Preview file does not exist.");
                }
            }

            // The folder date is read again here, after the thumbnail and preview deletions,
            // instead of reusing the value read at the start.
            File file = new File(folderFileInfo.getFullPathName());
            folderFileInfo.m_date = new Date(file.lastModified());
            folderValues.put("file_date", folderFileInfo.m_date.getTime());

            synchronized (db) {
                db.update("file_info", folderValues,
                        "file_name_fullpath = ? AND " +
                                "file_local_type = ? ",
                        new String[] {
                                folderFileInfo.getFullPathName(), "" + folderFileInfo.getFileLocalType()
                        });
            }
        }
        doNotifyDataSetChanged();
        MyLog.addLog("FileManager", "refreshFolderInfo Over", false);
    }

    /**
     * Get the size of a folder.
     *
     * @param strDestinationPath the folder path
     * @return the total size of the existing files in the folder.
     */
    public static long getTotalSize(String strDestinationPath)
    {

       // Sizes come from the files on disk, not from the stored file_size column, so rows whose
       // file is missing add nothing.
       long totalSize = 0;
       String strFileFullName = null;
       MyLog.addLog("FileManager", "getTotalSize : Begin", false);

       if (strDestinationPath == null || strDestinationPath.equals(""))
       {
           MyLog.addLog("FileManager", "getTotalSize : Over . the parameter err " + strDestinationPath, false);
           return totalSize;
       }

       try
       {
           Cursor c = null;
           synchronized (db) {
               c = db.query(true,
                       "folder_info",
                       new String[] {
                               "files_in_folder_path",
                               "file_name",
                               "file_date",
                               "file_size",
                               "total_page",
                               "thumbnail_exist",
                               "thumbnail_fullpath",
                               "file_type"
                       }, "files_in_folder_path = ?",
                       new String[] {
                           strDestinationPath
               }, null, null, "file_row_id ASC", null);
           }

           if (c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   while (!c.isAfterLast())
                   {
                       strFileFullName = strDestinationPath + File.separator + c.getString(1);
                       File file = new File(strFileFullName);
                       if (file.exists())
                           totalSize = totalSize + file.length();
                       c.moveToNext();
                   }
               }
           }

           if (c != null)
           {
               c.close();
               c = null;
           }
       }
       catch (Exception e)
       {
           // An exception is logged, and the sum gathered up to that point is returned.
           MyLog.addLog("FileManager", "getTotalSize : catch exception " + e, false);
       }

       MyLog.addLog("FileManager", "getTotalSize : Over . The size is " + totalSize, false);
       return totalSize;
    }

    /**
     * Get whole folder size from folder file
     */
    private long getDBTotalSize(BaseFileInfo folderFileInfo)
    {
        // Unlike getTotalSize, this sums the stored file_size of rows not flagged for deletion. As
        // a side effect it sets the folder's date from its file_info row.
        long totalSize = 0;
        long totalDate = 0;
        Cursor c = null;

        MyLog.addLog("FileManager", "getDBTotalSize : Begin", false);

        if (folderFileInfo == null)
        {
            MyLog.addLog("FileManager", "getDBTotalSize : Over . the parameter err " + folderFileInfo, false);
            return totalSize;
        }

        try
        {
           synchronized (db) {
               // Rows whose file_need_delete is null are kept; only rows flagged "1" are left out
               // of the sum.
               c = db.query(true,
                       "folder_info",
                       new String[] {
                               "files_in_folder_path",
                               "file_name",
                               "file_date",
                               "file_size",
                               "total_page",
                               "thumbnail_exist",
                               "thumbnail_fullpath",
                               "file_type",
                               "file_need_delete"
                       }, "files_in_folder_path = ?" +
                       " AND (" + "file_need_delete" + " is null OR " +
                           "file_need_delete" + " != ?) ",
               new String[] {
                   folderFileInfo.getFullPathName(),
                   "1"
                }, null, null, "file_row_id ASC", null);
           }
           if (c != null && c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   while (!c.isAfterLast())
                   {
                       totalSize = totalSize + c.getLong(3);
                       c.moveToNext();
                   }
               }
           }
           if (c != null)
           {
               c.close();
               c = null;
           }
           // Restore folder date
           synchronized (db) {
               c = db.query(true, "file_info",
                       new String[] {
                           "file_date"
                       }, "file_name_fullpath = ?",
                       new String[] {
                           folderFileInfo.getFullPathName()
                       }, null, null, null, null);
           }
           if (c != null && c.getCount() > 0)
           {
               if (c.moveToFirst())
               {
                   totalDate = c.getLong(0);
               }
           }

           // With no file_info row the date becomes 0, the epoch.
           folderFileInfo.setDate(new Date(totalDate));
           if (c != null)
           {
               c.close();
               c = null;
           }
       }
       catch (Exception e)
       {
           MyLog.addLog("FileManager", "getDBTotalSize : catch exception " + e.toString(), false);
       }

        MyLog.addLog("FileManager", "getDBTotalSize : Over . The size is " + totalSize, false);
        return totalSize;
    }


    public boolean checkAndUpdateFolder(String strFullPath)
    {
        // Reconciles the folder's rows with the files on disk, refreshing changed entries and
        // dropping missing ones. Returns false if deleting the folder fails or anything is thrown.
        Cursor cur = null;
        boolean bResult = true;

        try
        {
            BaseFileInfo folderNow = null;
            // folderNow comes from the preview selection when a cloud type is set, and from the
            // path lookup otherwise. The code below dereferences it, so a null here ends in the
            // Throwable catch and a false result.
            if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
            {
                folderNow = PreviewActivity.m_fileInfoSel;
            }
            else
            {
                folderNow = getItemForFilePath(strFullPath);
            }
            synchronized (db) {
                cur = db.query(true,
                        "folder_info",
                        new String[] {
                                "files_in_folder_path",
                                "file_name",
                                "file_date",
                                "file_size",
                                "total_page",
                                "thumbnail_exist",
                                "thumbnail_fullpath",
                                "file_type",
                                "file_need_delete",
                                "file_local_type"
                        }, "files_in_folder_path = ?",
                        new String[] {
                                strFullPath
                        }, null, null, "file_row_id ASC", null);
            }

            int nPageCount = 0;
            long lFileSize = 0;
            if (cur.getCount() > 0)
            {
                cur.moveToFirst();
                while (!cur.isAfterLast())
                {
                    String strFileName = cur.getString(1);
                    long lFileLastModifiedTime = cur.getLong(2);
                    long lFileSizeJPG = cur.getLong(3);
                    String filePath = strFullPath + File.separator + strFileName;

                    File file = new File(filePath);
                    if (file.exists())
                    {
                        nPageCount++;
                        // Column 9 is file_local_type. With a cloud type set, folderNow's totals
                        // are written only for files passing this test. The page total takes the
                        // count of every existing file so far, while the size sums only the files
                        // that pass.
                        if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) ||
                                cur.getInt(9) == 1)
                        {
                            folderNow.m_nTotalPages = nPageCount;
                            lFileSize = lFileSize + file.length();
                            folderNow.m_lSize = lFileSize;
                        }

                        // A row is refreshed in the gallery and the table only when its stored
                        // date or size differs from the file on disk.
                        if (lFileLastModifiedTime == file.lastModified() && lFileSizeJPG == file.length())
                        {
                            // Do nothing
                        }
                        else
                        {
                            BaseFileInfo fileInfo = getPreviewFile(filePath, strFullPath);
                            fileInfo.updateInfoInGallery(m_context);

                            ContentValues jpgValues = new ContentValues(); // JPG
                            jpgValues.put("file_size", file.length());
                            jpgValues.put("file_date", file.lastModified());
                            synchronized (db) {
                                db.update("folder_info",
                                        jpgValues,
                                        "files_in_folder_path = ? and " +
                                                "file_name = ?"
                                        ,
                                        new String[] {
                                                strFullPath,
                                                strFileName
                                        });
                            }
                        }
                        cur.moveToNext();
                    }
                    else
                    {
                        // Delete the information of this deleted file.

                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                        {
                            // Column 8 is file_need_delete. A row flagged 1 is kept although its
                            // file is gone; any other row for a missing file is removed from the
                            // table.
                            if (cur.getInt(8) == 1)
                            {
                                // if needed to delete this file , do nothing
                            }
                            else
                            {
                                synchronized (db) {
                                    db.delete("folder_info",
                                            "files_in_folder_path = ? and " +
                                                    "file_name = ?",
                                            new String[] {strFullPath, strFileName});
                                }
                            }
                        }
                        else
                        {
                            BaseFileInfo fileInfo = getPreviewFile(filePath, strFullPath);
                            fileInfo.deleteFromGallery(m_context, filePath);
                            synchronized (db) {
                                db.delete("folder_info",
                                        "files_in_folder_path = ? and " +
                                                "file_name = ?",
                                        new String[] {strFullPath, strFileName});
                            }

                        }
                        cur.moveToNext();
                    }

                    // The folder summary runs once, on the pass that moves the cursor past its
                    // last row. Both branches above advance the cursor, so this check has to come
                    // after them.
                    if (cur.isAfterLast())
                    {
                        // When syncing with a cloud service and this entry is local,
                        // only update the folder date (and size and pages if it is not to be deleted).
                        // Otherwise update or delete this entry.
                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) &&
                                folderNow.getFileLocalType() == 0)
                        {
                            File folderFile = new File(strFullPath);
                            ContentValues folderValues = new ContentValues(); // folder
                            folderValues.put("file_date",
                                    folderFile.lastModified());

                            if (folderNow.getIsNeedDelete() != 1)
                            {
                                long size = 0;
                                // Size and page count are rebuilt from m_SubFileList rather than
                                // from the rows read above, and only when the folder is not marked
                                // for deletion. The date is written either way.
                                for (BaseFileInfo sub : folderNow.m_SubFileList)
                                {
                                    size += sub.getSize();
                                }
                                folderNow.setSize(size);
                                folderNow.setTotalPage(folderNow.m_SubFileList.size());

                                folderValues.put("file_size",
                                        folderNow.getSize());
                                folderValues.put("total_page",
                                        folderNow.getTotalPages());
                            }

                            synchronized (db) {
                                db.update("file_info",
                                        folderValues,
                                        "file_name_fullpath = ?",
                                        new String[] {
                                                strFullPath
                                        });
                            }
                        }
                        else
                        {
                            // With no existing pages left, the whole folder entry is deleted. A
                            // failure only makes the method return false.
                            if (nPageCount > 0)
                            {
                                ContentValues folderValues = new ContentValues(); // folder
                                folderValues.put("total_page",
                                        folderNow.m_nTotalPages);
                                folderValues.put("file_size", folderNow.m_lSize);
                                synchronized (db) {
                                    db.update("file_info",
                                            folderValues,
                                            "file_name_fullpath = ? AND " +
                                                    "file_local_type = ? ",
                                            new String[] {
                                                    strFullPath, "" + folderNow.getFileLocalType()
                                            });
                                }
                            }
                            else
                            {
                                if (!deleteFile(ServiceBindActivity.curContext, folderNow))
                                {
                                    MyLog.addLog("FileManager", "checkAndUpdateFolder : err when  deleteFile folder", false);
                                    bResult = false;
                                }
                            }
                        }
                        doNotifyDataSetChanged();
                    }
                }
            }
            else
            {
                // When the folder has no rows and a cloud type is set, nothing changes unless the
                // folder's local type is 1. With no cloud type, the folder entry is always
                // deleted.
                if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()) &&
                        folderNow.getFileLocalType() != 1)
                {
                    // Do nothing
                }
                else
                {
                    boolean bRet = deleteFile(ServiceBindActivity.curContext, getItemForFilePath(strFullPath));
                    if (!bRet)
                    {
                        MyLog.addLog("FileManager", "checkAndUpdateFolder : err when  deleteFile getItemForFilePath(strFullPath)", false);
                        bResult = false;
                    }
                    doNotifyDataSetChanged();
                }
            }
            if (cur != null)
            {
                cur.close();
                cur = null;
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including errors from the file and gallery calls, makes the result
            // false.
            MyLog.addLog("FileManager", "checkAndUpdateFolder : catch exception " + e, false);
            bResult = false;
        }

        return bResult;
    }

    /**
     * Update the date of the folder in the database when its modified time has changed.
     *
     * @param strFullPath the folder path
     */
    public void updateFolderTime(String strFullPath)
    {
        MyLog.addLog("FileManager", "updateFolderTime : Begin", false);
        Cursor cur = null;
        synchronized (db) {
            MyLog.addLog("FileManager", "updateFolderTime : synchronized (db)", false);
            cur = db.query(true,
                    "file_info",
                    new String[] {
                            "file_name_fullpath",
                            "file_name",
                            "file_date",
                            "file_size",
                            "total_page",
                            "thumbnail_exist",
                            "thumbnail_fullpath",
                            "file_type",
                            "file_encrypted"
                    }, "file_name_fullpath = ?",
                    new String[] {
                        strFullPath
                    }, null, null, null, null);
        }

        // Only a folder with a file_info row is checked. The stored date is compared with the
        // folder's last-modified time, and written back with a refresh only when they differ.
        if (cur.getCount() > 0)
        {
            MyLog.addLog("FileManager", "updateFolderTime : cursor.getCount()" + cur.getCount(), false);
            new FolderFileInfo();
            BaseFileInfo folderInfo = getItemForFilePath(strFullPath);
            MyLog.addLog("FileManager", "updateFolderTime : baseFileInfo" + folderInfo, false);
            File file = new File(folderInfo.getFullPathName());
            Date date = new Date(file.lastModified());
            MyLog.addLog("FileManager", "updateFolderTime : baseFileInfo" + folderInfo, false);
            if (folderInfo.m_date.getTime() != date.getTime())
            {
                MyLog.addLog("FileManager", "updateFolderTime : getTime" + date.getTime(), false);
                folderInfo.m_date = date;
                ContentValues folderValues = new ContentValues();
                folderValues.put("file_date", folderInfo.m_date.getTime());
                MyLog.addLog("FileManager", "updateFolderTime : 1", false);
                synchronized (db) {
                    db.update("file_info", folderValues,
                            "file_name_fullpath = ? AND " +
                                    "file_local_type = ? ",
                            new String[] {
                                    folderInfo.getFullPathName(), "" + folderInfo.getFileLocalType()
                            });
                }
                MyLog.addLog("FileManager", "updateFolderTime : 2", false);
                doNotifyDataSetChanged();
            }
        }
        if (cur != null)
        {
            cur.close();
            cur = null;
        }
        MyLog.addLog("FileManager", "updateFolderTime : Over", false);
    }

    /**
     * Remove the preview pages whose files no longer exist in the source folder.
     *
     * @param strFolderPath the source folder path
     * @return true if there are still pages to preview.
     */
    public boolean judgeSrcFolderChange(String strFolderPath)
    {
        if (PreviewActivity.m_jpglist != null && PreviewActivity.m_jpglist.size() > 0)
        {
            // Missing pages are pruned only when no cloud type is set. Otherwise the list is only
            // checked for being non-empty.
            if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
            {
                for (int i = 0; i < PreviewActivity.m_jpglist.size(); i++)
                {
                    if (!new File(PreviewActivity.m_jpglist.get(i)).exists())
                    {
                        // Strips the folder path and one separator: "/sd/scan" with
                        // "/sd/scan/p1.jpg" gives "p1.jpg". Every list entry must therefore start
                        // with strFolderPath followed by a separator.
                        String strFileName = PreviewActivity.m_jpglist.get(i)
                                .substring(strFolderPath.length() + 1, PreviewActivity.m_jpglist.get(i).length());
                        BaseFileInfo folderInfo = getItemForFilePath(strFolderPath);
                        Cursor cur = null;
                        synchronized (db) {
                            cur = db.query(true,
                                    "folder_info",
                                    new String[] {
                                            "files_in_folder_path",
                                            "file_name",
                                            "file_date",
                                            "file_size",
                                            "total_page",
                                            "thumbnail_exist",
                                            "thumbnail_fullpath",
                                            "file_type"
                                    }, "file_name = ? and files_in_folder_path = ?",
                                    new String[] {
                                            strFileName, strFolderPath
                                    }, null, null, "file_row_id ASC", null);
                        }
                        // The stored size is read before the row is deleted below, because it can
                        // no longer be read afterwards.
                        if (cur != null && cur.getCount() > 0)
                        {
                            cur.moveToFirst();
                            folderInfo.m_lSize -= cur.getLong(3);
                            cur.close();
                        }
                        if (cur != null)
                        {
                            cur.close();
                        }
                        synchronized (db) {
                            db.delete("folder_info",
                                    "files_in_folder_path = ? and " +
                                            "file_name = ?",
                                    new String[] {strFolderPath, strFileName});
                        }
                        // The page count drops by one even when no row was found for the file.
                        folderInfo.m_nTotalPages = folderInfo.getTotalPages() - 1;
                        ContentValues folderValues = new ContentValues();
                        folderValues.put("file_size", folderInfo.m_lSize);
                        folderValues.put("total_page", folderInfo.m_nTotalPages);
                        synchronized (db) {
                            db.update("file_info", folderValues,
                                    "file_name_fullpath = ?",
                                    new String[] {
                                            strFolderPath
                                    });
                        }
                        PreviewActivity.m_jpglist.remove(i);
                        // Stepping back after the remove makes the next pass look at the entry
                        // that moved into index i.
                        i--;
                    }
                }
            }
            if (PreviewActivity.m_jpglist.size() > 0)
            {
                if (PreviewActivity.m_nPageNo >= PreviewActivity.m_jpglist.size())
                {
                    PreviewActivity.m_nPageNo = PreviewActivity.m_jpglist.size();
                }
                return true;
            }
        }
        return false;
    }

    private boolean createFileBeforeMoveFolder(BaseFileInfo fileInfoSel)
    {
        // Returns false when the source is gone or the save path or name is empty. Returns true
        // when auto moving is flagged, when a folder was created, or when the chosen path already
        // exists.
        File checkExist = new File(fileInfoSel.getFullPathName());
        if (checkExist.exists() == false)
        {
            return false;
        }

        // if the folder is being moved automatically, return true directly.
        SharedPreferences isAutoMoving = ServiceBindActivity.curContext.getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
        // This public static flag is refreshed from preferences on every call, so other readers
        // see the value from the latest call.
        m_bIsAutoMoving = isAutoMoving.getBoolean("folder is auto moving", false);
        if (m_bIsAutoMoving == true)
        {
            return true;
        }

        if ((ScanSnapSettings.getInstance().getFileSavePath() == null)
                || (ScanSnapSettings.getInstance().getFileSavePath().equals(""))
                || (null == fileInfoSel.getName()) || (fileInfoSel.getName().equals("")))
        {
            return false;
        }

        // scan the save path, ensure: the file name in this path is unique.
        String fullPathName = ScanSnapSettings.getInstance().getFileSavePath() + File.separator + fileInfoSel.getName();
        File CheckFile = new File(fullPathName);

        int i = 1;
        boolean bFCreate = false;
        while (CheckFile.exists() == true)
        {

            // Suffixes start at _001 and count up: with "scan" and "scan_001" taken, "scan_002" is
            // chosen. Past 999 the pattern widens, so 1000 gives "_1000".
            DecimalFormat decimalFormat = new DecimalFormat("_000");
            String strTemp = decimalFormat.format(i);
            fullPathName = ScanSnapSettings.getInstance().getFileSavePath() + File.separator + fileInfoSel.getName() + strTemp;

            try
            {
                bFCreate = new File(fullPathName).exists();
            }
            catch (Throwable e)
            {
                Log.e("Service", "Failed to check result file whether exists.");
                return false;
            }

            if (!bFCreate)
            {
                break;
            }
            i++;
        }

        CheckFile = new File(fullPathName);
        if (CheckFile.exists() == true)
        {
            return true;
        }

        // mkdirs also creates any missing parent folders. m_strFolderPathName holds the created
        // folder, or null when creation fails.
        if (false == CheckFile.mkdirs())
        { // create a directory with same name as the sc file
            m_strFolderPathName = null;
            return false;
        }
        else
        {
            m_strFolderPathName = fullPathName;
        }

        return true;
    }

    private String createFolderInExternalApp(String strOutPath, String strOriginalPath) {
        MyLog.addLog("FileManager", "createFolderInExternalApp : Begin", false);
        if (strOutPath == null || strOutPath.equals("")) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , strOutPath is null", false);
            return null;
        }
        if (strOriginalPath == null || strOriginalPath.equals("")) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , strOriginalPath is null", false);
            return null;
        }
        String strWritePath = null;

        // Trailing separators are stripped first so the last segment is the folder name;
        // "/a/b/Scan/" gives "Scan".
        strOriginalPath = trimString(strOriginalPath, File.separator);
        int nFirst = strOriginalPath == null ? -1 : strOriginalPath.lastIndexOf(File.separator);

        // A path with no separator yields null rather than a folder.
        if (nFirst == -1) {
            MyLog.addLog("FileManager", "createFolderInExternalApp : Over , can not find / in strOriginalPath", false);
            return null;
        }

        try {
            String strFolderName = strOriginalPath.substring(nFirst + 1);
            MyLog.addLog("FileManager", "createFolderInExternalApp : JPPEG folder name is " + strFolderName, false);

            int i = 1;
            strWritePath = strOutPath + File.separator + strFolderName;
            File f = new File(strWritePath);
            MyLog.addLog("FileManager", "createFolderInExternalApp : JPPEG folder path is " + strWritePath, false);
            // Append a numeric suffix until an unused folder name is found
            while (f.exists()) {
                // Suffixes start at _001 and grow by one. If out/Scan and out/Scan_001 both exist,
                // out/Scan_002 is returned. Past 999 the suffix gets a fourth digit.
                strWritePath = strOutPath + File.separator + strFolderName + String.format("_%03d", i);
                if (!new File(strWritePath).exists()) {
                    break;
                }
                i++;
            }

            File writeFile = new File(strWritePath);
            if (!writeFile.exists()) {
                writeFile.mkdirs();
            }
        } catch (Throwable e) {
            Log.e("FileManager", "createFolderInExternalApp : Failed to check result file whether exists.");
            // Any exception while probing or creating returns null, as do null or empty inputs.
            return null;
        }
        MyLog.addLog("FileManager", "createFolderInExternalApp : Over " + strWritePath, false);
        return strWritePath;
    }

    private String trimString(String strOriginal, String strNeededToTrim) {
        MyLog.addLog("FileManager",
                "trimString : Begin ,original string is "
                        + strOriginal,
                false);
        MyLog.addLog("FileManager",
                "trimString : Begin ,the character need to delete is "
                        + strNeededToTrim,
                false);

        // Null in either argument gives null, which createFolderInExternalApp treats like a path
        // with no separator.
        if (null == strOriginal || null == strNeededToTrim) {
            MyLog.addLog("FileManager", "trimString Over , parameter is null", false);
            return null;
        }

        // Removes one character per match, so it suits a one-character suffix such as
        // File.separator; "a//" becomes "a".
        while (strOriginal.endsWith(strNeededToTrim)) {
            strOriginal = strOriginal.substring(0, strOriginal.length() - 1);
        }

        MyLog.addLog("FileManager", "trimString Over , successfully " + strOriginal, false);
        return strOriginal;
    }

    public void selectFileToDelete(Long file_save_time) {

        String orderBy = "file_row_id ASC";
        Cursor cursor = null;
        // db must be opened before this runs; synchronizing on a null field throws
        // NullPointerException.
        synchronized (db) {
            // Column order matters: index 0 is the full path, 2 the date and 7 the file type, as
            // read below. The lock covers only the query; the cursor is read outside it.
            cursor = db.query(true, "file_info", new String[] {
                    "file_name_fullpath", "file_name", "file_date", "file_size", "total_page", "thumbnail_exist",
                    "thumbnail_fullpath", "file_type", "file_encrypted"
            },
                    null, null,
                    null,
                    null, orderBy, null);
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // bAutoMoveFile is checked before each row, so clearing it from another thread stops
            // the scan after the row in progress.
            while (!cursor.isAfterLast() && bAutoMoveFile) {
                BaseFileInfo info = getItemForFilePath(cursor.getString(0));
                // Only rows saved at or after file_save_time are handled; the two are compared as
                // raw long values.
                if (cursor.getLong(2) >= file_save_time) {

                    // The item may not be registered yet; wait briefly and look it up again
                    if (cursor.getInt(7) == 2 && info == null) {
                        try {
                            Thread.sleep(100);
                            info = getItemForFilePath(cursor.getString(0));
                        } catch (Exception e) {
                        }
                    }
                    deleteFile(ServiceBindActivity.curContext, info);
                }

                cursor.moveToNext();
                // Same end-of-scan reset as in selectFileToMove; clearing bAutoMoveFile before the
                // last row skips it.
                if (cursor.isAfterLast() && bAutoMoveFile) {
                    SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                            "scanner_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("add_first_file_in_folder_time", 0);
                    editor.putInt("scan_file_pose_back", 5);
                    editor.commit();
                    doNotifyDataSetChanged();
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void selectFileToMove(Long file_save_time) {

        String orderBy = "file_row_id ASC";
        Cursor cursor = null;

        synchronized (db) {
            // Same columns and order as in selectFileToDelete; indexes 0, 2 and 7 are read below.
            cursor = db.query(true, "file_info", new String[] {
                    "file_name_fullpath", "file_name", "file_date", "file_size", "total_page", "thumbnail_exist",
                    "thumbnail_fullpath", "file_type", "file_encrypted"
            },
                    null, null,
                    null,
                    null, orderBy, null);
        }

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast() && bAutoMoveFile) {
                BaseFileInfo info = getItemForFilePath(cursor.getString(0));
                if (cursor.getLong(2) >= file_save_time) {

                    // The item may not be registered yet; wait briefly and look it up again
                    if (cursor.getInt(7) == 2 && info == null) {
                        try {
                            Thread.sleep(100);
                            info = getItemForFilePath(cursor.getString(0));
                        } catch (Exception e) {
                        }
                    }

                    // Type 3 entries have their pages listed in folder_info under their full path.
                    // Every other type is moved as a single file.
                    if (info != null && info.getFileType() == 3) {
                        if (!createFileBeforeMoveFolder(info)) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            if (m_strFolderPathName != null)
                                m_strFolderPathName = null;
                            // The in-memory flag and the "folder is auto moving" preference are
                            // kept equal; each change is written straight through.
                            if (m_bIsAutoMoving) {
                                m_bIsAutoMoving = false;
                                SharedPreferences settings = ServiceBindActivity.curContext
                                        .getSharedPreferences("scanner_setting", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean("folder is auto moving", m_bIsAutoMoving);
                                editor.commit();
                            }
                            // There is no break here: the scan goes on to the next row after a
                            // folder fails to prepare.
                            failedDuringAutoMove = true;
                        } else {
                            if (m_strFolderPathName != null && !new File(m_strFolderPathName).exists()) {
                                // Destination folder is gone: restore the folder entry with its current totals
                                Cursor folder_cursor = null;
                                synchronized (db) {
                                    folder_cursor = db.query(true, "folder_info",
                                            new String[] {
                                                    "files_in_folder_path", "file_name", "file_date",
                                                    "file_size", "total_page", "thumbnail_exist", "thumbnail_fullpath",
                                                    "file_type"
                                            },
                                            "files_in_folder_path = ?", new String[] {
                                                info.getFullPathName()
                                            },
                                            null, null, "file_row_id ASC", null);
                                }
                                long iNewFolderSize = 0;
                                if (folder_cursor != null && folder_cursor.getCount() > 0) {
                                    folder_cursor.moveToFirst();
                                    while (!folder_cursor.isAfterLast()) {
                                        iNewFolderSize += folder_cursor.getLong(3);
                                        folder_cursor.moveToNext();
                                        // All the work happens on the last row, after every page
                                        // size has been summed. With no rows the entry is left
                                        // untouched.
                                        if (folder_cursor.isAfterLast()) {
                                            m_strFolderPathName = null;
                                            failedDuringAutoMove = true;
                                            m_bIsAutoMoving = false;
                                            SharedPreferences settings = ServiceBindActivity.curContext
                                                    .getSharedPreferences("scanner_setting",
                                                            Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.putBoolean("folder is auto moving",
                                                    m_bIsAutoMoving);
                                            editor.commit();

                                            ContentValues args = new ContentValues();
                                            info.m_lSize = iNewFolderSize;
                                            // The page count is the number of folder_info rows,
                                            // and the size is their sum. For example, pages of
                                            // 100, 200 and 300 bytes give 3 pages and 600 bytes.
                                            info.m_nTotalPages = folder_cursor.getCount();
                                            info.m_bThumbnailAvail = false;
                                            File fileItem = new File(info.getFullPathName());
                                            info.m_date = new Date(fileItem.lastModified());
                                            args.put("file_size", info.m_lSize);
                                            args.put("total_page", info.m_nTotalPages);
                                            args.put("thumbnail_exist", info.m_bThumbnailAvail);
                                            args.put("file_date", info.m_date.getTime());
                                            synchronized (db) {
                                                db.update("file_info", args, "file_name_fullpath = ?",
                                                        new String[] {
                                                            info.getFullPathName()
                                                        });
                                            }
                                            synchronized (m_list) {
                                                // Puts the restored folder back at the head of the
                                                // shared list and wakes any thread waiting on it.
                                                m_list.addFirst(info);
                                                m_list.notifyAll();
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (folder_cursor != null) {
                                    folder_cursor.close();
                                }
                            } else {
                                String file_path = cursor.getString(0);
                                int file_type = cursor.getInt(7);
                                // moveFileTo is tried first. Only if it fails is free space
                                // checked and the folder copied page by page.
                                if (moveFileTo(ServiceBindActivity.curContext, file_path, m_strFolderPathName,
                                        file_type, info.getName())) {
                                    if (cursor.getInt(7) != 3) {
                                        deleteFile(ServiceBindActivity.curContext, info);
                                    } else {
                                        SSDevCtl.m_strFolderPath = null;
                                    }
                                } else {
                                    // Stays 0 when the save path is unset or StatFs rejects it, so
                                    // any folder with a non-zero size is then reported as disk
                                    // full.
                                    long availableSize = 0;
                                    try {
                                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")) {
                                            StatFs sf = new StatFs(ScanSnapSettings.getInstance().getFileSavePath());
                                            // Both factors are cast to long before multiplying so
                                            // large volumes don't overflow int. For example,
                                            // 2,000,000 free blocks of 4096 bytes are
                                            // 8,192,000,000 bytes, well past Integer.MAX_VALUE.
                                            availableSize = (long) sf.getAvailableBlocks()
                                                    * (long) sf.getBlockSize();
                                        }
                                    } catch (IllegalArgumentException e) {
                                        Log.e("debug", "Failed to get the free space on the SD card.", e);
                                        e.printStackTrace();
                                    }
                                    if (availableSize < info.getSize()) {
                                        MyToast.showMyToast(ServiceBindActivity.curContext, ServiceBindActivity.curContext
                                                .getResources().getString(R.string.move_file_disk_full), 5000);
                                        // Leaves the whole row loop, so the end-of-scan preference
                                        // reset below is skipped for this run.
                                        break;
                                    }
                                    // Copy the folder's pages one by one, tracking the ones that failed
                                    Cursor folder_cursor;
                                    synchronized (db) {
                                        folder_cursor = db.query(true, "folder_info",
                                                new String[] {
                                                        "files_in_folder_path", "file_name", "file_date", "file_size",
                                                        "total_page", "thumbnail_exist", "thumbnail_fullpath",
                                                        "file_type"
                                                },
                                                "files_in_folder_path = ?", new String[] {
                                                    info.getFullPathName()
                                                },
                                                null,
                                                null, "file_row_id ASC", null);

                                    }
                                    if (folder_cursor.getCount() > 0) {
                                        folder_cursor.moveToFirst();
                                        long totalSizeUnsuccess = 0;
                                        int countUnsuccess = 0;
                                        // Clearing bAutoMoveFile mid-folder stops before the last
                                        // page, so the auto-moving flag and the folder entry are
                                        // left as they were.
                                        while (!folder_cursor.isAfterLast() && bAutoMoveFile) {
                                            BaseFileInfo info_in_folder = new JpgFileInfo();
                                            // Each page is rebuilt from its folder_info row as a
                                            // one-page type 1 item so deleteFile can remove it.
                                            info_in_folder.m_strFullPathName = folder_cursor.getString(0)
                                                    + File.separator + folder_cursor.getString(1);
                                            info_in_folder.m_strFolderInfo = folder_cursor.getString(0);
                                            info_in_folder.m_strName = folder_cursor.getString(1);
                                            info_in_folder.m_nFileType = 1;
                                            info_in_folder.m_nTotalPages = 1;
                                            info_in_folder.m_lSize = folder_cursor.getLong(3);
                                            info_in_folder.m_date = new Date(folder_cursor.getLong(2));
                                            if (!copyFile(info_in_folder.m_strFullPathName, m_strFolderPathName,
                                                    4)) {
                                                totalSizeUnsuccess += folder_cursor.getLong(3);
                                                countUnsuccess++;
                                            } else if (folder_cursor.getInt(7) == 1) {
                                                String strSourcePath = folder_cursor.getString(0) + File.separator
                                                        + folder_cursor.getString(1);
                                                updateInfoToGallery(ServiceBindActivity.curContext, strSourcePath,
                                                        m_strFolderPathName,
                                                        folder_cursor.getString(1));
                                                deleteFile(ServiceBindActivity.curContext, info_in_folder);
                                            }
                                            folder_cursor.moveToNext();
                                            if (folder_cursor.isAfterLast()) {
                                                m_bIsAutoMoving = false;
                                                SharedPreferences settings = ServiceBindActivity.curContext
                                                        .getSharedPreferences("scanner_setting",
                                                                Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = settings.edit();
                                                editor.putBoolean("folder is auto moving",
                                                        m_bIsAutoMoving);
                                                editor.commit();
                                                // Success is judged by the bytes that failed to
                                                // copy. For example, failed pages of 300 and 500
                                                // bytes give 800, so the folder entry stays.
                                                if (totalSizeUnsuccess == 0) {
                                                    deleteFile(ServiceBindActivity.curContext, info);
                                                } else {
                                                    failedDuringAutoMove = true;
                                                    updateRemainFolderInfo(info, countUnsuccess, totalSizeUnsuccess);
                                                    // Ends only the page loop; the row loop goes on with
                                                    // the next entry. The folder entry is kept and
                                                    // updated to cover just the pages that failed.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (folder_cursor != null) {
                                        folder_cursor.close();
                                    }
                                }
                            }
                        }
                    } else {
                        // A configured save path that no longer exists ends the whole scan, after
                        // resetting the same preferences as the normal end of scan.
                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")
                                && !new File(ScanSnapSettings.getInstance().getFileSavePath())
                                        .exists()) {
                            failedDuringAutoMove = true;
                            m_bIsAutoMoving = false;
                            SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                                    "scanner_setting", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("folder is auto moving", m_bIsAutoMoving);
                            editor.putLong("add_first_file_in_folder_time", 0);
                            editor.putInt("scan_file_pose_back", 5);
                            editor.commit();
                            doNotifyDataSetChanged();
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                MyLog.addLog("debug", "Thread sleep occured error:" + e, false);
                            }
                            break;
                        }
                        if (ScanSnapSettings.getInstance().getFileSavePath() != null
                                && !ScanSnapSettings.getInstance().getFileSavePath().equals("")
                                && new File(ScanSnapSettings.getInstance().getFileSavePath()).exists()) {
                            // Rows whose item still can't be found are skipped and stay in the
                            // table.
                            if (info != null) {
                                if (moveFileTo(ServiceBindActivity.curContext, cursor.getString(0),
                                        ScanSnapSettings.getInstance().getFileSavePath(),
                                        cursor.getInt(7), info.getName())) {
                                    deleteFile(ServiceBindActivity.curContext, info);
                                    SSDevCtl.m_strFolderPath = null;
                                } else {
                                    // When the move fails, a copy followed by deleting the source
                                    // is tried instead.
                                    if (!copyFile(info.getFullPathName(),
                                            ScanSnapSettings.getInstance().getFileSavePath(), 4)) {
                                        failedDuringAutoMove = true;
                                    } else {
                                        // Only types 1, 2 and 3 have their source deleted after
                                        // the copy; other types are copied and kept. Type 1 is
                                        // also re-registered in the gallery under its new full
                                        // path.
                                        if (info.getFileType() == 1
                                                || info.getFileType() == 2) {
                                            if (info.getFileType() == 1) {
                                                updateInfoToGallery(ServiceBindActivity.curContext,
                                                        info.getFullPathName(),
                                                        ScanSnapSettings.getInstance().getFileSavePath() + File.separator
                                                                + info.getName(),
                                                        info.getName());
                                            }
                                            deleteFile(ServiceBindActivity.curContext, info);
                                        } else if (info.getFileType() == 3) {
                                            deleteFile(ServiceBindActivity.curContext, info);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.moveToNext();
                // Runs only if the scan reached the last row with auto move still enabled.
                // Stopping early or breaking out leaves add_first_file_in_folder_time and
                // scan_file_pose_back as they were.
                if (cursor.isAfterLast() && bAutoMoveFile) {
                    SharedPreferences settings = ServiceBindActivity.curContext.getSharedPreferences(
                            "scanner_setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("add_first_file_in_folder_time", 0);
                    editor.putInt("scan_file_pose_back", 5);
                    editor.commit();
                    doNotifyDataSetChanged();
                    break;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Checks the configured save path and creates it when missing, so calling it can leave a new
     * empty folder behind. Returns false for an unset path, a failed mkdirs, or a path that is a
     * regular file.
     */
    public boolean checkOutPathAvailable() {
        MyLog.addLog("FileManager", "checkOutPath : Begin ", false);

        String strPath = ScanSnapSettings.getInstance().getFileSavePath();

        if (strPath == null || strPath.equals("")) {
            MyLog.addLog("FileManager", "checkOutPath : Over , Path move to is null", false);
            return false;
        }

        File folder = new File(strPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                MyLog.addLog("FileManager", "checkOutPath : Over , Path is not exist , and failed to create" + strPath, false);
                return false;
            }
        } else {
            if (!folder.isDirectory()) {
                MyLog.addLog("FileManager", "checkOutPath : Over , Path is exist but not directory " + strPath, false);
                return false;
            }
        }
        MyLog.addLog("FileManager", "checkOutPath : Over true", false);
        return true;
    }

    /**
     * A move is needed only when files were received, the save path is usable, and it isn't the
     * app's data folder.
     */
    public boolean bNeedMoveFiles(ArrayList<String> receivedPath) {

        MyLog.addLog("FileManager", "bNeedMoveFiles : Begin " + receivedPath, false);

        if (receivedPath == null || receivedPath.size() <= 0) {
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Receive files is null", false);
            return false;
        }

        if (!checkOutPathAvailable()) {
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Out path is not available", false);
            return false;
        }

        String strPath = ScanSnapSettings.getInstance().getFileSavePath();

        if (strPath == null || strPath.equals("")) {
            return false;
        }

        File folder_move_to = new File(strPath);

        PreferenceInfo settingInfo = PreferenceInfo.getInstance();
        String dataPath = settingInfo.getDataPath();
        File folder_scansnap = new File(dataPath);

        // No move is needed when the destination is the app's own data folder
        try {
            // Paths are compared canonically and ignoring case, so "/sdcard/Scan" and
            // "/sdcard/scan" count as the same folder.
            if (folder_move_to.getCanonicalPath() != null &&
                    folder_move_to.getCanonicalPath().equalsIgnoreCase(folder_scansnap.getCanonicalPath())) {
                MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Out path is ScanSnap", false);
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.addLog("FileManager", "bNeedMoveFiles : Over , Failed to check destation is ScanSnap " + e, false);
            return false;
        }
        MyLog.addLog("FileManager", "bNeedMoveFiles : Over ", false);
        return true;
    }
    /**
     * Moves each path into the configured save path and returns the destination paths that were
     * written. Any per-file failure sets failedDuringAutoMove, and the loop continues with the
     * next file. A null or empty list, or an unset save path, returns an empty list.
     */
    public ArrayList<String> moveFileToExternalApp(ArrayList<String> paths){
        MyLog.addLog("FileManager", "moveFileToExternalApp : Begin " + paths,false);
        ArrayList<String> retList = new ArrayList<String>();
        if(paths != null && paths.size() >0){
            //保存場所再指定。
            String strPath = ScanSnapSettings.getInstance().getFileSavePath();
            if(strPath == null || strPath.equals("")){
                MyLog.addLog("FileManager", "moveFileToExternalApp : path move to is null",false);
                return retList;
            }

            PreferenceInfo preInfo = PreferenceInfo.getInstance();
            // On a case-insensitive match with the app's own data path, nothing is moved and the
            // caller's list itself is returned.
            if(strPath != null && strPath.equalsIgnoreCase(preInfo.getDataPath())){
                MyLog.addLog("FileManager", "moveFileToExternalApp : path is Scansnap",false);
                return paths;
            }
            //pdfの場合
            int fileType = 0;
            if(ScanSnapSettings.getInstance().getScanFileType() == 2){
                fileType = 2;
            }else{
                //jpegの場合
                if(ScanSnapSettings.getInstance().isJPEGSaveTogether()){
                    fileType = 3;
                }else{
                    fileType = 1;
                }
            }

            MyLog.addLog("FileManager", "moveFileToExternalApp : file type is "+fileType,false);

            // For type 3 the files go into a subfolder built by createFolderInExternalApp from the
            // save path and SSDevCtl.m_strFolderPath. A null result aborts before any file is
            // moved.
            if(fileType == 3){
                strPath = createFolderInExternalApp(strPath,SSDevCtl.m_strFolderPath + File.separator);
                if(strPath == null){
                    MyLog.addLog("FileManager", "moveFileToExternalApp : Folder type folder path is null",false);
                    return retList;
                }
            }

            int i = 0;
            for(i=0; i< paths.size(); i++){
                // Checked before each file, so clearing bAutoMoveFile stops the move between files
                // and returns only the destinations moved so far.
                if(!bAutoMoveFile){
                    //自動移動を強制停止
                    MyLog.addLog("FileManager", "moveFileToExternalApp : stop unexception during moving ",false);
                    return retList;
                }

                String str = paths.get(i);
                // The file name is whatever follows the last separator. A path without one is
                // counted as a failure and skipped.
                int pos = str.lastIndexOf(File.separator);
                if(pos == -1){
                    failedDuringAutoMove = true;
                    MyLog.addLog("FileManager", "moveFileToExternalApp : failed to get pos at " + str,false);
                    continue;
                }
                String fileName = str.substring(pos + 1, str.length());

                String dest = strPath + File.separator + fileName;
                File srcFile = new File(str);
                if(!srcFile.exists()){
                    failedDuringAutoMove = true;
                    MyLog.addLog("FileManager", "moveFileToExternalApp : srcFile is not exist " + str,false);
                    continue;
                }

                File desFile = new File(dest);
                if(desFile.exists()){
                    // Name collisions get a three-digit counter before the extension. If
                    // "scan.jpg" exists, "scan_001.jpg" is tried, then "scan_002.jpg", until a
                    // free name is found. A name without a dot cannot take a counter and is
                    // counted as a failure.
                    int posi = fileName.lastIndexOf(".");
                    if(posi == -1){
                        failedDuringAutoMove = true;
                        MyLog.addLog("FileManager", "moveFileToExternalApp : failed to get posi at " + str,false);
                        continue;
                    }
                    String name = fileName.substring(0, posi);
                    String extension = fileName.substring(posi, fileName.length());
                    int j = 1;
                    while(desFile.exists()){
                        dest = strPath + File.separator + name + String.format("_%03d", j) + extension;
                        desFile = new File(dest);
                        j++;
                    }
                }

                // renameTo cannot cross file systems. When it fails, the file is copied into the
                // target folder and the source is deleted only after the copy succeeded, so a
                // failed copy leaves the source in place.
                boolean ret = srcFile.renameTo(desFile);
                if(!ret){
                    ret = copyFile(str, strPath, 4);
                    if(ret){
                        if(srcFile.exists()){
                            srcFile.delete();
                        }
                    }
                }

                if(ret){
                    MyLog.addLog("FileManager", "moveFileToExternalApp : RenameTo successfully " + str,false);
                    retList.add(dest);
                    // Type 2 moves are not reported to the gallery.
                    if(fileType != 2){
                        updateInfoToGallery(m_context, str, dest, fileName);
                    }
                    //フォルダが空かを調べる
                    if(i == paths.size() -1 && !failedDuringAutoMove){
                        if(fileType == 3){
                            if(SSDevCtl.m_strFolderPath != null){
                                File tmpFile = new File(SSDevCtl.m_strFolderPath);
                                if(tmpFile.exists()){
                                    MyLog.addLog("FileManager", "moveFileToExternalApp : Folder empty delete!" + str,false);
                                    tmpFile.delete();
                                }
                            }
                        }
                    }
                }else{
                    MyLog.addLog("FileManager", "moveFileToExternalApp : Failed to renameTo " + str,false);
                    failedDuringAutoMove = true;
                    continue;
                }
            }
        }else{
            MyLog.addLog("FileManager", "moveFileToExternalApp : receive file list is null or empty",false);
            return retList;
        }
        MyLog.addLog("FileManager", "moveFileToExternalApp : Over " + retList,false);
        return retList;
    }
    /**
     * Writes the new size and page count both to the object and to its file_info row, matched by
     * full path and local type.
     */
    public void updateRemainFolderInfo(BaseFileInfo info, int Num, long remainSize){
        info.m_lSize = remainSize;
        info.m_nTotalPages = Num;
        ContentValues updateValues = new ContentValues();
        updateValues.put("file_size", info.m_lSize);
        updateValues.put("total_page", info.m_nTotalPages);
        String filePathName = info.getFullPathName();
        synchronized (db)
        {
            db.update("file_info", updateValues, "file_name_fullpath" + " = ? AND " +
                    "file_local_type" + " = ? ",
                    new String[] {
                    filePathName, info.getFileLocalType()+""});
        }
    }
    /**
     * Reserves and creates a folder for a JPEG scan set, named from the file name setting plus
     * ".ssjpgs". strFolderPath is prefixed as is, so it must end with a separator. Returns null
     * for null arguments, an unknown name type, or any error while probing names.
     */
    public static String createFolderToSaveJpeg(String strFolderPath, ScanSnapSettings sSettings,
            ConnectionManager conManager){
	    boolean bFolderCreated = false;
	    //擬似的にフォルダを作成、名前重複を判断する。
	    String strFolderPara = null;
	    if(strFolderPath == null || sSettings == null){
	        return null;
	    }else{
	        // count the text info and generate folder name text info
            int nFileNameType = sSettings.getFileNameType();
            String strName = null;
            // Types 0 to 2 are timestamps: 0 uses a format string from resources, 1 uses
            // "yyyy-MM-dd-HH-mm-ss" and 2 uses "yyyyMMddHHmmss". Type 3 uses the user's name text,
            // falling back to a resource default when it is empty.
            if(nFileNameType == 0
                    || nFileNameType == 1
                    || nFileNameType == 2){
                String strFormat = null;
                int nImage = 0;
                if(sSettings.getFileNameType() == 0){
                    nImage = R.string.scanner_file_name_long_format;
                }else if(sSettings.getFileNameType() == 1){
                    strFormat = "yyyy-MM-dd-HH-mm-ss";
                }else{
                    strFormat = "yyyyMMddHHmmss";
                }

                SimpleDateFormat sdf = null;
                if (strFormat != null) {
                    sdf = new SimpleDateFormat(strFormat);
                }else if (nImage != 0) {
                    sdf = new SimpleDateFormat(
                            conManager.getResources().getString(nImage));
                }
                Date dtNow = new Date(System.currentTimeMillis());
                if (sdf != null) {
                    strName = sdf.format(dtNow);
                }
            }else if(nFileNameType == 3){
                if(sSettings.getFileNameMain() != null
                        && !sSettings.getFileNameMain().equals("")){
                    strName = sSettings.getFileNameMain();
                }else{
                    //"ファイル名先頭部保存"を選択した場合にデフォルト値を挿入
                    strName = conManager.getResources().getString(R.string.scanner_file_name_edit_empty);
                }
            }else{
                return null;
            }

            int j = 0;
            // Candidates are name.ssjpgs, then name_001.ssjpgs, name_002.ssjpgs and so on. A
            // candidate is taken when it is absent on disk and no entry with that name is listed
            // under the first element of mTraceList. The list check is skipped when the cloud type
            // is "Do not sync".
            while(true){
                if(j == 0){
                    strFolderPara = strFolderPath + strName;
                }else{
                    strFolderPara = strFolderPath + strName + String.format("_%03d", j);
                }
                strFolderPara += ".ssjpgs";

                boolean bExistInDB = false;
                try {
                    File f = new File(strFolderPara);
                    if(f.exists() == false){
                        //jedge the drive is not none
                        String strCloudType = CloudPreferenceInfo.getInstance().getCloudType();
                        if("Do not sync".equals(strCloudType)){
                            break;
                        }

                        //get folder name
                        String fileName;
                        if(j == 0){
                            fileName = strName + ".ssjpgs";
                        }else{
                            fileName = strName + String.format("_%03d", j) + ".ssjpgs";
                        }
                        // Only the first trace entry's children are searched, by exact name. A
                        // missing or empty trace list lets the disk check alone decide.
                        if(mTraceList != null && mTraceList.size() > 0 && mTraceList.get(0) != null
                                && mTraceList.get(0).m_SubFileList != null){
                            Iterator<BaseFileInfo> iter = mTraceList.get(0).m_SubFileList.iterator();
                            BaseFileInfo tmpChildDelInfo = null;
                            while(iter.hasNext()){
                                tmpChildDelInfo = iter.next();
                                if(tmpChildDelInfo != null && tmpChildDelInfo.getName() != null
                                        && fileName.equals(tmpChildDelInfo.getName())){
                                    bExistInDB = true;
                                    break;
                                }
                            }
                        }
                        if(bExistInDB == false){
                            break;
                        }
                    }
                } catch (Throwable e) {
                    Log.e("Service", "Failed to check result file whether exists.");
                    return null;
                }
                j++;
            }
            File dir = new File(strFolderPara);
            //本当にフォルダが作成できるかを判断する。
            bFolderCreated = dir.mkdirs();
            if(bFolderCreated){
                strFolderPara = checkPointInFolder(strFolderPara);
            } else {
                strFolderPara = checkEmptyInFolderName(strFolderPath, strFolderPara);
            }
	    }
	    return strFolderPara;
    }

    /**
     * Strips trailing dots and spaces in any mix, so "scan . ." becomes "scan", and tries to
     * create that folder. Further attempts append _001, _002 and so on to the unstripped name.
     * Returns the first candidate that did not exist and could be created.
     */
    private static String checkEmptyInFolderName(String strFolderPath, String strFolderPara) {
        //フォルダ名称の最後に「 」が指定されたのでその除去
        {
            String folderName = strFolderPara;
            while(true)
            {
                boolean bEnd = true;
                //「.」削除ケース
                if(folderName.endsWith(".")){
                    folderName = folderName.substring(0, folderName.length() - 1);
                    bEnd = false;
                }

                //「 」削除ケース
                if(folderName.endsWith(" ")){
                    folderName = folderName.substring(0, folderName.length() - 1);
                    bEnd = false;
                }

                if(bEnd){
                    break;
                }
            }

            int j = 0;
            while(true){
                if(j != 0){
                    folderName = strFolderPara + String.format("_%03d", j);
                }
                File file = new File(folderName);
                if(!file.exists() && file.mkdirs()){
                    strFolderPara = folderName;
                    break;
                }
                j++;
            }
        }
        return strFolderPara;
    }
    protected static String checkPointInFolder(String strFolderPara) {
        File dirOriginal = new File(strFolderPara);
        //フォルダ名称の最後に「.」が指定された場合。フォルダ名称の合法性を保証するためその「.」は除去する
        boolean bEndPoint = strFolderPara.endsWith("."); 
        while(bEndPoint){
            String folderName = strFolderPara.substring(0, strFolderPara.length() - 1); 
            File dir = new File(folderName);
            // A trailing dot is dropped only when the shorter path exists and has the same
            // modification time as the created folder. That match is taken as the sign that both
            // names resolve to the same directory; otherwise the name is returned as created.
            if(dir.exists() && dirOriginal.lastModified() == dir.lastModified()){
                strFolderPara = folderName;
                bEndPoint = strFolderPara.endsWith(".");
            }else{
                break;
            }
        }
        return strFolderPara;
    }
    /**
     * Works in two modes. For an external app call, it deletes the directory if it holds no
     * entries and returns true whenever the path names an existing directory, false otherwise.
     * Otherwise the database decides: when folder_info lists no files under the path, the folder's
     * file_info row, the directory on disk and its list entries are removed and true is returned.
     * False means the folder still has files.
     */
    public boolean jedgeFolderIsEmpty(String filePathName){
        if(CarrySettingControl.getInstance(m_context).isExternalAppCall()){
            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , Begin to judge " + filePathName,false);
            if(filePathName != null && !filePathName.equals("")){
                try {
                    File tmpFolder = new File(filePathName);
                    if(tmpFolder != null && tmpFolder.exists() && tmpFolder.isDirectory()){
                        File[] tmpFileList = tmpFolder.listFiles();
                        // listFiles returns null on an I/O error. That case is treated as not
                        // empty and the folder is kept.
                        if(tmpFileList != null && tmpFileList.length <= 0){
                            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : folder empty , delete",false);
                            tmpFolder.delete();
                        }else{
                            MyLog.addLog("FileManager", "jedgeFolderIsEmpty : folder is not empty "+tmpFileList,false);
                        }
                    }else{
                        MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , folder is not exist or is not folder",false);
                        return false;
                    }
                } catch (Exception e) {
                    MyLog.addLog("FileManager", "jedgeFolderIsEmpty : external app called , failed to delete empty folder "+e,false);
                }
            }else{
                return false;
            }
            return true;
        }
        Cursor cursor;
        synchronized (db)
        {
             cursor=db.query(true,
                    "folder_info",
                    new String[] { "files_in_folder_path", "file_name", 
                            "file_date", "file_size", 
                            "total_page", "thumbnail_exist", 
                            "thumbnail_fullpath", "file_type" }, 
                            "files_in_folder_path" + " = ?", 
                            new String[] {filePathName}, null, null, "file_row_id" + " ASC", null);
        }
        if(cursor.getCount() <= 0){
            Cursor csFileInfo;
            synchronized (db)
            {
                csFileInfo = db.query(true,
                        "file_info",
                        new String[] { "file_name_fullpath", "file_name", 
                                "file_date", "file_size", 
                                "total_page", "thumbnail_exist", 
                                "thumbnail_fullpath", "file_type" }, 
                                "file_name_fullpath" + " = ?", 
                                new String[] {filePathName}, null, null, "file_row_id" + " ASC", null);
            }
            if(csFileInfo.getCount() > 0){
                try {
                    synchronized (db) {
                            db.delete("file_info",
                                    "file_name_fullpath" + " = ?",
                                    new String[] { filePathName });
                    }
                    }catch (Exception e) {
                        Log.e("debug", "Failed to delte the empty folder info from the db:" + filePathName);
                        MyLog.addLog("debug", "Failed to delte the empty folder info from the db:" + filePathName,false);
                    }
            }
            try {
                File file = new File(filePathName);
                if (file.exists()) {
                    file.delete();
                }
                BaseFileInfo info = getItemForFilePath(filePathName);
                if (info != null) {
                    if (mSearchFileList != null) {
                        mSearchFileList.remove(info);
                    }
                    mTempFileList.remove(info);
                }

                // With a non-default save path, the first-file timestamp is reset to 0 once the
                // folder is gone.
                if(!ScanSnapSettings.getInstance().isFileSavePathIsDefault()) {
                    SharedPreferences prefs = ServiceBindActivity.curContext
                        .getSharedPreferences("scanner_setting", 0);
                    SharedPreferences.Editor edit =  prefs.edit();
                    edit.putLong("add_first_file_in_folder_time", 0);
                    edit.commit();
                }
            } catch (Exception e) {
                Log.e("debug", "Failed to delte the empty folder:" + filePathName);
                MyLog.addLog("debug", "Failed to delte the empty folder:" + filePathName,false);
            }
            if(csFileInfo != null){
                csFileInfo.close();
            }
            if(cursor != null){
                cursor.close();
            }
            return true;
        }

        if(cursor != null){
            cursor.close();
        }
        return false;
    }
    /**
     * Builds a one-page JPEG entry straight from the file on disk without touching the database.
     * File.length and lastModified return 0 for a missing file. Folder level 2 marks a preview
     * entry.
     */
    public BaseFileInfo getPreviewFile(String strFilePath, String strFolderInfo){
        JpgFileInfo info = null;
        File file = new File(strFilePath);
        info = new JpgFileInfo();
        info.m_nFileType = 1;
        info.m_nTotalPages = 1;
        info.m_strFolderInfo = strFolderInfo;
        info.m_bThumbnailAvail = false;
        info.m_strFullPathName = strFilePath;
        info.m_lSize = file.length();
        info.m_date = new Date(file.lastModified());
        info.m_strName = file.getName();
        //preview
        info.m_nFolderLevel = 2;
        return info;
    }
    /**
     * Copies every file recorded under the folder to desPath. Returns true when the folder had no
     * rows or when nothing failed to copy; in both cases the folder entry is deleted. Otherwise
     * the folder's size and page count are set to what failed to copy, and false is returned.
     */
    public boolean extraSDMoveFolder(BaseFileInfo folder, String desPath){
        long freeSpaceOnExtraSD;
        try {
            if(ScanSnapSettings.getInstance().getFileSavePath() != null
                    && !ScanSnapSettings.getInstance().getFileSavePath().equals("")) {
                   StatFs stat = new StatFs(ScanSnapSettings.getInstance().getFileSavePath());
                   // Both factors are widened to long before multiplying. 1,000,000 blocks of 4096
                   // bytes give 4,096,000,000 bytes, which is beyond the int range.
                   freeSpaceOnExtraSD = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            }else{
                freeSpaceOnExtraSD = 0;
            }
        } catch (IllegalArgumentException e) {
            Log.e("debug", "Failed to get the free space on the SD card.", e);
            e.printStackTrace();
            freeSpaceOnExtraSD = 0;
        }

        // An unset save path or a StatFs failure leaves the free space at 0, so any folder with a
        // nonzero size is refused with a toast and nothing is copied.
        if(freeSpaceOnExtraSD < folder.getSize()) {
            Resources r = ServiceBindActivity.curContext.getResources();
            MyToast.showMyToast(ServiceBindActivity.curContext, r.getString(R.string.move_file_disk_full)
                    , 5 * 1000);
            return false;
        }

        Cursor cursor;
        synchronized (db) {
            cursor=db.query(true,
                "folder_info",
                new String[] { "files_in_folder_path", "file_name",
                        "file_date", "file_size",
                        "total_page", "thumbnail_exist",
                        "thumbnail_fullpath", "file_type" },
                        "files_in_folder_path" + " = ?",
                        new String[] {folder.getFullPathName()}, null, null, "file_row_id" + " ASC", null);
        }
        if(cursor.getCount() > 0){
            cursor.moveToFirst();
            long remianSize = 0;
            int remainNum = 0;
            while(!cursor.isAfterLast()) {
                BaseFileInfo info = new JpgFileInfo();
                info.m_strFullPathName = cursor.getString(0) + File.separator + cursor.getString(1);
                info.m_strFolderInfo = cursor.getString(0);
                info.m_strName = cursor.getString(1);
                info.m_nFileType = 1;
                info.m_nTotalPages = 1;
                info.m_lSize = cursor.getLong(3);
                info.m_date = new Date(cursor.getLong(2));
                if(copyFile(info.m_strFullPathName,desPath, 4)){
                    // Only type 1 rows are reported to the gallery and deleted after copying.
                    // Other rows that copy are left in place and are not counted as remaining.
                    if(cursor.getInt(7)==1){
                        //MEDIA STORE UPDATE
                        updateInfoToGallery(ServiceBindActivity.curContext, cursor.getString(0) + File.separator + cursor.getString(1),
                                desPath + File.separator+ info.m_strName, cursor.getString(1));
                        //DELETE
                        deleteFile(ServiceBindActivity.curContext, info);
                    }
                }else{
                    remianSize = remianSize + cursor.getLong(3);
                    remainNum ++;
                }

                cursor.moveToNext();
                if(cursor.isAfterLast()){
                    if(remianSize == 0){
                        deleteFile(ServiceBindActivity.curContext, folder);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return true;
                    }else{
                        //UPDATE INFO
                        updateRemainFolderInfo(folder,remainNum, remianSize);
                        if (cursor != null) {
                            cursor.close();
                        }
                        return false;
                    }
                }
            }
        }else{
            deleteFile(ServiceBindActivity.curContext, folder);
        }

        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

	public void updateDBLocalEdit(String strName, BaseFileInfo fileInfo, int bLocalEdit) {
        MyLog.addLog("FileManager", "updateDBLocalEdit begin", false);
        fileInfo.updateLocalEditToDB(db, bLocalEdit, strName);
        MyLog.addLog("FileManager", "updateDBLocalEdit end", false);
	}
	public void updateDBOriName(String strName, BaseFileInfo fileInfo, String strOriName) {
        MyLog.addLog("FileManager", "updateDBOriName begin", false);
        fileInfo.updateOriNameToDB(db, strOriName, strName);
        MyLog.addLog("FileManager", "updateDBOriName end", false);
	}
    /**
     * Rebuilds folderInfo's child list from folder_info. With no database the existing list is
     * left untouched. Rows of type 3 or 4, and rows of unknown type, are skipped.
     */
    public void setFolderSubListFromDB(BaseFileInfo folderInfo) {
        MyLog.addLog("FileManager", "setFolderSubListFromDB begin", false);

        ArrayList<BaseFileInfo> subList = null;

        if (db == null) {
            MyLog.addLog("FileManager", "setFolderSubListFromDB end", false);
            return;
        }

        Cursor cursor;
        synchronized (db) {
            cursor = db.query("folder_info", 
                    new String[] { "files_in_folder_path", "file_name", 
                    "file_date", "file_size", 
                    "thumbnail_exist", "file_type", 
                    "file_DB_Modify_Date", "cloud_is_uploaded",
                    "cloud_is_local_edit", "cloud_file_oriname",
                    "cloud_file_guid", "cloud_googledrive_id",
                    "cloud_folder_jpg_num", "folder_level",
                    "file_encrypted", "file_need_delete"},
                    "files_in_folder_path" + "= ?",
                    new String[] { folderInfo.getFullPathName() }, null, null, null);
        }
        if (cursor != null) {
            subList = new ArrayList<BaseFileInfo>();

            while (cursor.moveToNext()) {
                int nType = cursor.getInt(cursor.getColumnIndex("file_type"));
                BaseFileInfo info = null;
                switch (nType) {
                    case 1:
                        info = new JpgFileInfo();
                        break;

                    case 3:
                        // folder entries are not added to the list
                        info = new FolderFileInfo();
                        continue;

                    case 2:
                        info = new PdfFileInfo();
                        break;
                        
                    case 4:
                        // zip entries are not added to the list
                        info = new FolderFileInfo();
                        info.m_nFileType = 4;
                        continue;
                }
                if (info == null) {
                    continue;
                }
                info.setFolderPath(cursor.getString(0));
                info.setCloudFolderPath(cursor.getString(0));
                info.setStrName(cursor.getString(1));
                info.setDate(new Date(cursor.getLong(2)));
                info.setSize(cursor.getLong(3));
                info.setFileType(cursor.getInt(5));
                if (cursor.getInt(4) == 1) {
                    info.setThumbnailAvail(true);
                }else{
                    info.setThumbnailAvail(false);
                }
                info.setCloudLastModifyDate(new Date(cursor.getLong(6)));
                if (cursor.getInt(7) == 1) {
                    info.setIsUploaded(true);
                }else{
                    info.setIsUploaded(false);
                }
                if (cursor.getInt(8) == 1) {
                    info.setIsLocalEdit(true);
                }else{
                    info.setIsLocalEdit(false);
                }
                info.setStrOriName(cursor.getString(9));
                info.setRemotePath(cursor.getString(10));
                info.setGoogleDriveID(cursor.getString(11));
                info.setCloudFolderPageNum(cursor.getInt(12));
                info.setFolderLevel(cursor.getInt(13));
                if (cursor.getInt(14) == 1) {
                    info.setEncrypted(true);
                }else{
                    info.setEncrypted(false);
                }
                info.setIsNeedDelete(cursor.getInt(15));

                info.setStrFolderName(folderInfo.getName());
                info.setStrFullPathName(info.m_strCloudFolderInfo + File.separator + info.m_strName);

                File file = new File(info.m_strCloudFolderInfo + File.separator + info.getName());
                if (file.isDirectory() || file.exists()) {

                }else {
                    // A row whose file is gone from disk and is not marked for delete is dropped
                    // from folder_info. The parent's cloud_folder_jpg_num then goes down by one,
                    // both in memory and in its file_info row. Rows marked for delete stay listed
                    // even without a file.
                    if (info.getIsNeedDelete() == 0) {
                        Log.i("CloudAPIManager", "Need delete Cloud file : " + info.getName() + ", " + info.getFolderPath() + ", " + info.getIsNeedDelete());
                        synchronized (db) {
                            db.delete("folder_info",
                                    "files_in_folder_path" + " = ? and " + "file_name" + " = ?",
                                    new String[]{info.m_strCloudFolderInfo, info.m_strName});
                        }
                        ContentValues values = new ContentValues();
                        folderInfo.m_nCloudFolderPageNum = folderInfo.m_nCloudFolderPageNum - 1;
                        values.put("cloud_folder_jpg_num",
                                folderInfo.m_nCloudFolderPageNum);
                        synchronized (db) {
                            db.update("file_info", values,
                                    "file_name_fullpath" + " = ? AND " +
                                            "file_local_type" + " = ? ",
                                    new String[]{
                                            folderInfo.m_strFullPathName, folderInfo.getFileLocalType() + ""});
                        }
                        continue;
                   }
                }
                if (info.getFileType() == 3 || info.getFileType() == 4) {
                    setFolderSubListFromDB(info);
                }

                subList.add(info);
            }
            cursor.close();
        }
        folderInfo.setSubFileList(subList);
        MyLog.addLog("FileManager", "setFolderSubListFromDB end", false);
    }

    /**
     * Returns the first cloud_file_info row with exactly this name, or null when there is none.
     * The query and the conversion run under the db lock.
     */
    public BaseFileInfo getSingleCloudFileFromDB(String fileName) {
        BaseFileInfo info = null;
        synchronized (db) {
            Cursor cursor = db.query("cloud_file_info", null,
                    "file_name" + " = ? ", new String[] { fileName }, null, null, null);
            if (cursor.moveToNext()) {
                info = retrieveFromCloudDB(cursor, "cloud_file_info");
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        }

        return info;
    }

    /*
     * Result of checking whether a file exists locally or in the cloud list.
     */
    public enum enmCheckFileExistResult {
    	CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR,
    	CHECK_FILE_EXIST_RESULT_NOT_EXIST,
    	CHECK_FILE_EXIST_RESULT_EXIST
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

    /*
     * ファイルがネット上にあるか判断する
     *
     * @param filePath ファイル名
     * @param cloudFileList クラウド上のファイル一覧
     */
    private enmCheckFileExistResult checkFileCloudExist(String filePath, ArrayList<BaseFileInfo> cloudFileList) {
        // An empty name is a parameter error, but an empty or null list just means not found.
        if (null == filePath || filePath.equals("")) {
            MyLog.e("FileManager", "checkFileLocalExist : null ." + filePath);
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
        }
        if (null == cloudFileList || 0 >= cloudFileList.size()) {
            MyLog.e("FileManager", "checkFileLocalExist : cloudFileList null ." + cloudFileList);
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_NOT_EXIST;
        }

        try {
            for(int i=0;i<cloudFileList.size();i++){
                BaseFileInfo item = cloudFileList.get(i);
                if(item != null ){
                    String strName = item.getName();
                    // Match is exact and case-sensitive against the item name only; null items and
                    // names are skipped.
                    if(strName != null && strName.equals(filePath)){
                        MyLog.e("FileManager", "checkFileLocalExist : File exist !");
                        return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_EXIST;
                    }
                }
            }

        } catch (Throwable e) {
            MyLog.e("FileManager", "checkFileLocalExist : Failed to check file whether exists.", e);
            e.printStackTrace();
            return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_PARAMETTER_ERR;
        }

        return enmCheckFileExistResult.CHECK_FILE_EXIST_RESULT_NOT_EXIST;
    }

    //判断是否需要转换特殊字符
    public boolean bNeedEscape(CloudAPI newApi, String szFolderName) {
        if (null == newApi) {
            return false;
        }

        if (null == szFolderName || szFolderName.equals("")) {
            return false;
        }
        // Only SugarSync needs escaping; every other API returns false. "\n\r" matches only that
        // two-character sequence, not a lone newline.
        if (newApi instanceof SugarSyncApi) {
            if (szFolderName.contains("&") || szFolderName.contains("<")
                    || szFolderName.contains(">") || szFolderName.contains("!")
                    || szFolderName.contains("\\") || szFolderName.contains("'")
                    || szFolderName.contains("\n\r") || szFolderName.contains(" ")
                    || szFolderName.contains("!")) {
                return true;
            }
        }
        return false;
    }

    //转换特殊字符
    public String doEscapeCharater(CloudAPI newApi, String szFolderName) {

        if (null == newApi) {
            return szFolderName;
        }
        if (null == szFolderName || szFolderName.equals("")) {
            return szFolderName;
        }
        String escapedName = szFolderName;
        try {
            // Every later replacement inserts an "&", so "&" has to be replaced before them;
            // otherwise "<" would end up as "&amplt" instead of "&lt". Example: "a<b" becomes
            // "a&ltb".
            if (newApi instanceof SugarSyncApi) {
                // change "&" to "&amp" firstly
                escapedName = escapedName.replace("&", "&amp");
                escapedName = escapedName.replace("<", "&lt");
                escapedName = escapedName.replace(">", "&gt");
                escapedName = escapedName.replace("\\", "&quot");
                escapedName = escapedName.replace("'", "&#39");
                escapedName = escapedName.replace("\n\r", "&#10");
                escapedName = escapedName.replace(" ", "&#032");
                escapedName = escapedName.replace("!", "&#033");
            }
        } catch (Exception e) {
            MyLog.addLog("FileManager", "doEscapeCharater : Failed to escape " + e, false);
            return szFolderName;
        }

        return escapedName;
    }

    public void updateCloudTableAfterRename(BaseFileInfo fileinfo, boolean isTraverCloudRoot) {
        MyLog.addLog("FileManager", "updateCloudTableAfterRename begin ", false);
        // Synchronizing on a null db throws NullPointerException, so db must be set before any
        // database method here runs.
        synchronized (db) {
            Cursor cursor = null;
            // The old name is the lookup key, because the stored rows still hold it; getName()
            // already holds the new one.
            String srcName = fileinfo.getStrOriName();
            // Top-level items (no parent guid, the remote root as parent, or level 1) live in
            // cloud_file_info keyed by name only; deeper items live in cloud_folder_info keyed by
            // name plus parent guid.
            if (null == fileinfo.getFolderGuid() || fileinfo.getFolderGuid().equals("")
                    || fileinfo.getFolderGuid().equals(CloudPreferenceInfo.getInstance()
                    .getStrRemoteRootPath())
                    || fileinfo.getFolderLevel() == 1) {
                String cloud_sql = "file_name = ?";
                String[] cloud_query_args = new String[]{
                        srcName
                };
                cursor = db.query("cloud_file_info", null, cloud_sql, cloud_query_args, null,
                        null, null);

                // The query only checks that a row exists; the update is skipped otherwise.
                if (null != cursor && 0 != cursor.getCount()) {
                    ContentValues values = new ContentValues();
                    // 开始更新
                    values.put("file_name", fileinfo.getName());
                    // The date is written only when present, so a null date keeps the stored one.
                    if (fileinfo.getCloudLastModifyDate() != null)
                        values.put("file_DB_Modify_Date",
                                fileinfo.getCloudLastModifyDate().getTime());
                    values.put("cloud_file_guid", fileinfo.getRemotePath());
                    db.update("cloud_file_info", values, "file_name = ? ", new String[] {
                            srcName
                    });
                }

                if (cursor != null) {
                    cursor.close();
                }
            } else {
                String cloud_sql = "file_name = ? and cloud_folder_guid = ?";
                ContentValues folderValues = new ContentValues();
                // 开始更新
                folderValues.put("file_name", fileinfo.getName());
                if (fileinfo.getCloudLastModifyDate() != null)
                    folderValues.put("file_DB_Modify_Date",
                            fileinfo.getCloudLastModifyDate().getTime());
                folderValues.put("cloud_file_guid", fileinfo.getRemotePath());
                db.update("cloud_folder_info", folderValues, cloud_sql, new String[] {
                        srcName, fileinfo.getFolderGuid()
                });
            }

            // For types 3 and 4 the rows that name this item as their folder (old name and its
            // remote path) are renamed too, so they keep pointing at it.
            if (fileinfo.getFileType() == 3
                    || fileinfo.getFileType() == 4) {
                ContentValues folderValues = new ContentValues();
                // 开始更新
                folderValues.put("cloud_folder_name", fileinfo.getName());
                db.update("cloud_folder_info", folderValues,
                        "cloud_folder_name = ? and cloud_folder_guid = ?", new String[] {
                                srcName, fileinfo.getRemotePath()
                        });
            }
        }

        MyLog.addLog("FileManager", "updateCloudTableAfterRename end ", false);
    }

    public void updateFolderPageNum(BaseFileInfo fileinfo) {
        MyLog.addLog("FileManager", "updateFolderPageNum begin  ", false);

        synchronized (db) {
            ContentValues values = new ContentValues();
            // 开始更新
            values.put("cloud_folder_jpg_num", fileinfo.getCloudFolderPageNum());
            // Rows are keyed by name and local type, so one name with different local types
            // updates separate rows.
            db.update("file_info", values, "file_name = ? AND file_local_type = ? ", new String[] {
                    fileinfo.getName(), fileinfo.getFileLocalType() + ""
            });
        }
        MyLog.addLog("FileManager", "updateFolderPageNum end  ", false);
    }

    public void updateJpgInFolder(BaseFileInfo fileinfo) {
        synchronized (db) {
            ContentValues values = new ContentValues();
            values.put("file_date", fileinfo.getDate().getTime());
            values.put("file_size", fileinfo.getSize());
            // Unlike other methods, this assumes getDate() and getCloudLastModifyDate() are
            // non-null.
            long date = fileinfo.getCloudLastModifyDate().getTime();
            // A stored date of 0 falls back to this session's cloud modify date when one exists.
            if (0 == date && fileinfo.getCloudModifyDateThisTime() != null) {
                date = fileinfo.getCloudModifyDateThisTime().getTime();
            }
            values.put("folder_level", fileinfo.getFolderLevel());
            values.put("file_DB_Modify_Date", date);
            // Writing the cloud state clears the local-edit flag.
            values.put("cloud_is_local_edit", 0);

            values.put("cloud_file_guid", fileinfo.getRemotePath());
            values.put("cloud_googledrive_id", fileinfo.getGoogleDriveID());

            db.update("folder_info", values, "file_name = ? and files_in_folder_path = ?",
                    new String[] {
                            fileinfo.getName(), fileinfo.getCloudFolderPath()
                    });
        }
    }

    public static boolean createFolder(String dirName) {
        if (null == dirName || dirName.equals("")) {
            return false;
        }
        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }

        String basePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (dirName.startsWith(basePath)) {
            // Makes the path relative to external storage; the +1 drops the separator. Example:
            // base "/S" and "/S/A/B" give "A/B".
            dirName = dirName.substring(basePath.length() + 1, dirName.length());
        }
        String[] dirTree = dirName.split("/");
        int dirTreeLen = dirTree.length;
        // Every segment is created under basePath one level at a time. A path outside external
        // storage is also built beneath it, and a leading "/" gives an empty first segment that
        // resolves to basePath itself.
        for (int i = 0; i < dirTreeLen; i++) {
            File temp = new File(basePath, dirTree[i]);
            basePath = temp.getAbsolutePath();
            // Fails when a segment exists as a plain file, since mkdir cannot create a directory
            // there.
            if ((!temp.exists() || !temp.isDirectory()) && !temp.mkdir()) {
                return false;
            }
        }
        return true;
    }

    // find item by remote path
    public BaseFileInfo getItemByGUID(String path) {
        // path must be non-null when the list has items, since equals is called on it.
        if (mFileList == null || mFileList.size() == 0) {
            return null;
        }

        for (BaseFileInfo item : mFileList) {
            if (path.equals(item.getRemotePath())) {
                return item;
            }
        }

        return null;
    }

    public final static BaseFileInfo getPreFolder() {
        synchronized (mTraceList) {
            if (mTraceList == null || mTraceList.size() == 0) {
                return null;
            }

            // The last entry is the most recently added folder.
            return mTraceList.get(mTraceList.size() - 1);
        }
    }

    public static void clearNormalFolder() {
        if (db == null) {
            return;
        }

        // Preferences are reloaded first so the data path is current.
        PreferenceManager pm = PreferenceManager.getInstance(m_context);
        pm.loadPreferenceInfo(m_context);
        PreferenceInfo cfg = pm.getInfo();

        String dataPath = cfg.getDataPath();
        if (dataPath == null || dataPath.equals("")) {
            return;
        }
        File dir = new File(dataPath);
        File[] fileList = dir.listFiles();
        if (fileList != null && fileList.length > 0) {
            Arrays.sort(fileList, new FileComparator(2));
            for (int i = 0; i < fileList.length; i++) {
                String fileName = fileList[i].getName();
                // Hidden names are skipped.
                if (fileName.startsWith(".")) {
                    continue;
                }

                String path = fileList[i].getAbsolutePath();

                File file = new File(path);

                // Only plain folders are cleared; ".temp" and ".ssjpgs" folders are left alone.
                if(file.isDirectory() && !file.getName().equals(".temp") && !file.getName().endsWith(".ssjpgs"))
                {
                    synchronized (db) {
                        Cursor cursor = db.query("folder_info", null, "files_in_folder_path = ?",
                                new String[] {
                                    path
                         }, null, null, null, null);
                        // Removes the rows for this folder and, via the LIKE pattern, every row
                        // whose path lies beneath it.
                        if (cursor != null && cursor.moveToFirst() && cursor.getCount() != 0) {
                            db.delete(
                                    "folder_info",
                                    "files_in_folder_path = ? or files_in_folder_path like ?",
                                    new String[] {
                                            path, path + File.separator + "%"
                                    });
                        }

                        // The folder's own file_info row is removed whether or not folder_info had
                        // rows.
                        db.delete("file_info", "file_name_fullpath = ?", new String[] {
                            path
                        });

                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                    // Files are deleted outside the lock; a failure is only logged and the rows
                    // stay deleted.
                    try {
                        FileManager.deleteAllSubFile(path);
                    } catch (Exception e) {
                        MyLog.d("FileManager", "Failed to delete local files.");
                    }
                }

            }

        } else {
            MyLog.d("FileManager", "Scansnap filelist = null");
            return;
        }

    }

    public static void deleteAllSubFile(String path)
    {
        if(null == path || path.equals(""))
        {
            return;
        }
        final File file = new File(path);
        // listFiles() returns null when path is not a directory, so path must name an existing
        // directory.
        File[] childFile = file.listFiles();
        for (final File f : childFile)
        {
            if(null == f)
            {
                continue;
            }

            // Only non-empty subdirectories are recursed into; empty ones and files are removed by
            // the delete below.
            if (f.isDirectory() && f.listFiles().length > 0)
            {
                deleteAllSubFile(f.getAbsolutePath());
            }
            f.delete();
        }

        // The directory itself is deleted last, since File.delete fails while it still has
        // children.
        file.delete();
    }


    /**
     * 确认本地文件类型
     *
     * @param context
     *            上下文句柄 info 文件夹信息
     */
    private void isLocalFileLocalType(Context context, BaseFileInfo info) {
        if (null == context || null == info) {
            MyLog.d("FileManager", "isLocalFileLocalType: failed to set file_local_type.");
            return;
        }

        // Local type is set to 1 only when a cloud type other than "Do not sync" is chosen;
        // otherwise the info is left unchanged.
        if (!("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))) {
            info.setFileLocalType(1);
        }
    }

    public static void clearEmptyFolderInDB() {
        synchronized (db) {
            Cursor fileCursor = db.query("file_info",
                    new String[] {
                            "file_name", "file_name_fullpath"
                    }, "file_type = ?", new String[] {
                        "3"
                    }, null, null, null);
            if ((!fileCursor.moveToFirst())
                    || fileCursor.getCount() == 0) {
                if (fileCursor != null) {
                    fileCursor.close();
                    fileCursor = null;
                }
                return;
            }

            while (!fileCursor.isAfterLast()) {
                String path = fileCursor.getString(fileCursor.getColumnIndex("file_name_fullpath"));

                Cursor folderCursor = db.query("folder_info", null,
                        "files_in_folder_path = ? and file_type = ?", new String[] {
                                path, "1"
                        }, null, null, null);
                // A folder with no type-1 pages left loses its file_info row; otherwise its size,
                // date and page count are rebuilt from those pages.
                if (folderCursor.getCount() <= 0) {
                    db.delete("file_info", "file_name_fullpath = ?", new String[] {
                            path
                    });
                } else {
                    int pageNum = folderCursor.getCount();
                    // Starts at the current time so the loop keeps the earliest file_date; the
                    // thumbnail comes from that earliest page. A page dated in the future never
                    // wins, so with only such pages no thumbnail is written.
                    long fileModifyData = (new Date()).getTime();
                    String thumbnail_fullpath = null;
                    long folderSize = 0;

                    folderCursor.moveToFirst();

                    while (!folderCursor.isAfterLast()) {
                        long tempTime = folderCursor.getLong(folderCursor
                                .getColumnIndex("file_date"));
                        // Strict comparison, so on equal dates the first row read keeps the
                        // thumbnail.
                        if (fileModifyData > tempTime) {
                            fileModifyData = tempTime;
                            thumbnail_fullpath = folderCursor.getString(folderCursor
                                    .getColumnIndex("thumbnail_fullpath"));
                        }
                        folderSize += folderCursor.getLong(folderCursor.getColumnIndex("file_size"));
                        folderCursor.moveToNext();
                    }

                    if (pageNum > 0) {
                        ContentValues updateValues = new ContentValues();

                        updateValues.put("file_size", folderSize);
                        updateValues.put("file_date", fileModifyData);
                        updateValues.put("total_page", pageNum);

                        // The thumbnail columns are written only when a page had one, so an old
                        // thumbnail otherwise stays.
                        if (thumbnail_fullpath != null && !thumbnail_fullpath.equals("")) {
                            updateValues.put("thumbnail_exist", true);
                            updateValues.put("thumbnail_fullpath", thumbnail_fullpath);
                        }

                        db.update("file_info", updateValues, "file_name_fullpath = ?",
                                new String[] {
                                    path
                                });
                    }
                }

                if (folderCursor != null) {
                    folderCursor.close();
                    folderCursor = null;
                }
                fileCursor.moveToNext();
            }

            if (fileCursor != null) {
                fileCursor.close();
                fileCursor = null;
            }

            // Runs after every type-3 folder is handled: drops folder_info rows of type 2 or 3 and
            // rows deeper than level 2. Example: a level-3 row is removed whatever its type.
            db.delete("folder_info", "file_type = ?  or file_type = ?  or folder_level > ?",
                    new String[] {
                            "3", "2",
                            "2"
                    });
        }
    }


    /**
     * Despite the name, returns true as soon as one recorded entry under the folder exists on
     * disk, and false when none does or the folder has no rows.
     */
    public static boolean checkEmptyFolder(BaseFileInfo fileInfo) {

        if (fileInfo == null || fileInfo.getFullPathName() == null) {
            return false;
        }

        synchronized (db) {
            Cursor cursor = db.query("folder_info", new String[] {
                    "files_in_folder_path", "file_name"
            }, "files_in_folder_path = ? ", new String[] {
                fileInfo.getFullPathName()
            }, null, null, null);

            if (null == cursor) {
                return false;
            }
            if (cursor.getCount() < 1) {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
                return false;
            } else {
                if (!cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    return false;
                }
            }
            while (!cursor.isAfterLast()) {
                String fileName = cursor.getString(cursor.getColumnIndex("files_in_folder_path"))
                        + File.separator + cursor.getString(cursor.getColumnIndex("file_name"));
                if (fileName != null) {

                    File pageFile = new File(fileName);
                    if (pageFile.exists()) {
                        if (cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                        return true;
                    } else if (!pageFile.isDirectory()) {
                        String files_in_folder_path = cursor.getString(cursor
                                .getColumnIndex("files_in_folder_path"));
                        String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                        db.delete("folder_info",
                                "files_in_folder_path = ? and file_name = ?",
                                new String[] {
                                        files_in_folder_path, file_name
                                });
                    }
                }

                cursor.moveToNext();
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return false;

    }

    public static void sortFileList() {
        final int orderType = PreferenceInfo.getInstance().getOrderType();
        // Sorts the shared mTempFileList in place, so it must be non-null. Unknown order types
        // compare everything equal, and because Collections.sort is stable the input order is
        // kept.
        Collections.sort(mTempFileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                if (orderType == 0) {
                    // Order type 0: type-4 entries go after all others and sort by name ignoring
                    // case; the rest sort newest first by getSortTime.
                    if (arg0.getFileType() == 4 &&
                            arg1.getFileType() != 4) {
                        return 1;
                    }else if (arg0.getFileType() != 4 &&
                            arg1.getFileType() == 4) {
                        return -1;
                    }else if (arg0.getFileType() == 4 &&
                            arg1.getFileType() == 4) {
                        int result = arg0.getName().
                                toUpperCase().compareTo(arg1.getName().toUpperCase());
                        if (result > 0) {
                            return 1;
                        } else if (result < 0) {
                            return -1;
                        }
                    }else if(arg0.getFileType() != 4 &&
                            arg1.getFileType() != 4){
                        long t1 = getSortTime(arg0);
                        long t2 = getSortTime(arg1);
                        if (t1 > t2) {
                            return -1;
                        } else if (t1 == t2) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }

                } else if (orderType == 1) {
                    int result;
                    String arg0Name = arg0.getName();
                    String arg1Name = arg1.getName();
                    // Order type 1 compares type-3 names without their extension; such names must
                    // contain ".", since lastIndexOf returns -1 and substring then throws.
                    if (arg0.getFileType() == 3) {
                        arg0Name = arg0Name.substring(0, arg0Name.lastIndexOf("."));
                    }
                    if (arg1.getFileType() == 3) {
                        arg1Name = arg1Name.substring(0, arg1Name.lastIndexOf("."));
                    }
                    result = arg0Name.toUpperCase().compareTo(arg1Name.toUpperCase());
                    if (result > 0) {
                        return 1;
                    } else if (result < 0) {
                        return -1;
                    }
                }
                return 0;
            }
        });
    }

    public void sortSubfileList(ArrayList<BaseFileInfo> subfileList){
        Collections.sort(subfileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                int result = arg0.getName().toUpperCase()
                        .compareTo(arg1.getName().toUpperCase());
                if (result > 0) {
                    return 1;
                } else if (result < 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public void sortUploadList(LinkedList<BaseFileInfo> mUploadFileList) {
        Collections.sort(mUploadFileList, new Comparator<BaseFileInfo>() {
            @Override
            public int compare(BaseFileInfo arg0, BaseFileInfo arg1) {
                // Reversed comparison puts the newest date first; getDate() must be non-null for
                // every entry.
                int result = arg0.getDate().compareTo(arg1.getDate());
                if (result > 0) {
                    return -1;
                } else if (result < 0) {
                    return 1;
                }
                return 0;
            }
        });
    }

    /**
     * Sync action 1 or a missing or zero cloud date uses the local date; otherwise this session's
     * cloud date is preferred over the stored one. Returns 0 when no date exists, which sorts such
     * items last.
     */
    private static long getSortTime(BaseFileInfo fileInfo) {
        long sortTime = 0;
        if (fileInfo.getSyncAction() != 1
                && fileInfo.getCloudLastModifyDate() != null
                && fileInfo.getCloudLastModifyDate().getTime() > 0) {
            if (fileInfo.getCloudModifyDateThisTime() != null
                    && fileInfo.getCloudModifyDateThisTime().getTime() > 0) {
                sortTime = fileInfo.getCloudModifyDateThisTime().getTime();
            } else {
                sortTime = fileInfo.getCloudLastModifyDate().getTime();
            }
        } else if (fileInfo.getDate() != null) {
            sortTime = fileInfo.getDate().getTime();
        }
        return sortTime;
    }

    public static void updateFileLocalType(BaseFileInfo fileInfo, boolean forceChange,
            int fileLocalType) {
        ContentValues values = new ContentValues();
        values.put("file_local_type", fileLocalType);
        // forceChange sets the type on every row of both tables and ignores fileInfo, which may
        // then be null.
        if (forceChange) {
            synchronized (db) {
                db.update("file_info", values, null, null);
                db.update("folder_info", values, null, null);
            }
        } else {
            if (null == fileInfo) {
                return;
            }

            // Level-1 items are keyed by full path in file_info; deeper items by name and parent
            // path in folder_info.
            if (fileInfo.getFolderLevel() == 1) {
                synchronized (db) {
                    db.update("file_info", values, "file_name_fullpath = ?", new String[] {
                            fileInfo.getFullPathName()
                    });

                    // For type-3 items the rows stored inside the folder get the same value.
                    if (fileInfo.getFileType() == 3) {
                        db.update("folder_info", values, "files_in_folder_path = ? ",
                                new String[] {
                                    fileInfo.getFullPathName()
                                });

                    }
                }

            } else {
                synchronized (db) {
                    db.update("folder_info", values,
                            "file_name= ? and files_in_folder_path = ? ", new String[] {
                                    fileInfo.getName(), fileInfo.getFolderPath()
                            });

                    if (fileInfo.getFileType() == 3) {
                        db.update("folder_info", values, "files_in_folder_path = ? ",
                                new String[] {
                                    fileInfo.getFullPathName()
                                });
                    }
                }
            }
        }
    }

    public static void updateNeedDownload(BaseFileInfo fileInfo, int needDownload) {
        ContentValues values = new ContentValues();
        values.put("file_need_download", needDownload);
        if (null == fileInfo) {
            return;
        }

        if (fileInfo.getFolderLevel() == 1) {
            synchronized (db) {
                db.update("file_info", values, "file_name_fullpath = ?", new String[] {
                        fileInfo.getFullPathName()
                });

                if (fileInfo.getFileType() == 3) {
                    db.update("folder_info", values, "files_in_folder_path = ? ", new String[] {
                            fileInfo.getFullPathName()
                    });
                }

            }
        } else {
            synchronized (db) {
                db.update("folder_info", values, "file_name= ? and files_in_folder_path = ? ",
                        new String[] {
                                fileInfo.getName(), fileInfo.getFolderPath()
                        });

                if (fileInfo.getFileType() == 3) {
                    db.update("folder_info", values, "files_in_folder_path = ? ", new String[] {
                        fileInfo.getFullPathName()
                    });
                }
            }
        }
    }

    public static void updateNeedDelete(BaseFileInfo fileInfo, int needDelete) {
        ContentValues values = new ContentValues();
        values.put("file_need_delete", needDelete);
        if (null == fileInfo) {
            return;
        }

        // Unlike the two methods above, the rows inside a type-3 item are not updated here.
        if (fileInfo.getFolderLevel() == 1) {
            synchronized (db) {
                db.update("file_info", values, "file_name_fullpath = ?",
                        new String[] {
                                fileInfo.getFullPathName()
                        });
            }
        } else {
            synchronized (db) {
                db.update("folder_info", values, "file_name= ? and files_in_folder_path = ? ",
                        new String[] {
                                fileInfo.getName(), fileInfo.getFolderPath()
                        });
            }

        }
    }

    public void deleteEmptyDir() {
        PreferenceManager pm = PreferenceManager.getInstance(m_context);
        String scanSnapPath = pm.getInfo().getDataPath();
        File scanSnapDir = new File(scanSnapPath);
        File[] scanSnaps = scanSnapDir.listFiles();
        // Empty child folders are removed only when the data path contains ".ssjpgs"; otherwise
        // the data folder itself is deleted, which File.delete does only when it is empty.
        if (scanSnapPath.contains(".ssjpgs")) {
            for (File scanSnap : scanSnaps) {
                if (scanSnap.isDirectory() && scanSnap.list().length == 0) {
                    scanSnap.delete();
                }
            }
        } else {
            scanSnapDir.delete();
        }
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

	/**
	 * Data migration, API 30 and later: the files listed in file_info that are saved under the old
	 * folder, "<external storage>/ScanSnap", are copied into the data path,
	 * "<external storage>/Documents/ScanSnap", and their records are pointed there. The work list is
	 * kept in old_file_info, with the pages of ".ssjpgs" folders in old_folder_info, so an
	 * interrupted migration goes on with the files it has not reached yet. Normal folders (type 4)
	 * are not listed, as in HomeDataMigrationActivity.copyFileToZip.
	 */
	private static final String DATA_MIGRATION_LOG_NO_ACCESS = "/SSCA_datamigration_noaccess.txt";
	private static final String DATA_MIGRATION_LOG_SERIALIZE = "/SSCA_datamigration_serialize.txt";
	private static final String DATA_MIGRATION_LOG_NO_FILE = "/SSCA_datamigration_nofile.txt";

	/**
	 * Called at start on API 30 and later while the data migration has not been done. Returns true
	 * when files under the old folder wait to be moved, which DataMigrationActivity then offers.
	 * Otherwise MainActivity.DATA_MIGRATION_NOT_NEED is sent, so the migration is marked as done,
	 * and false is returned.
	 */
	public boolean copyDBFileInfo(Handler handler) {
		MyLog.addLog(Tag, "copyDBFileInfo( )  begin", false);
		if (createDataMigrationTable() > 0) {
			return true;
		}
		clearDataMigrationTable();
		sendDataMigrationMSG(handler, MainActivity.DATA_MIGRATION_NOT_NEED, 0);
		MyLog.addLog(Tag, "copyDBFileInfo( )  data migration is not needed.", false);
		return false;
	}

	/**
	 * Runs on a worker thread and reports to DataMigrationActivity through handler, with msg.obj
	 * one of its DATA_MIGRATION_* strings: COPY_START (msg.what = number of entries), then
	 * UPDATE_PROGRESS (msg.what = entries done), and at the end COMPLETED, or COMPLETED_HAVE_ERROR
	 * when one of the three logs lists an entry. NO_DATA is sent when nothing is to be moved and
	 * SPACE_NOT_ENOUGH when the data path lacks room. When the application goes to the background
	 * the copy stops with COMPLETED_NO_MSG, and the migration stays not completed.
	 * The logs, in the data path, list with a leading "・": in SSCA_datamigration_nofile.txt the
	 * recorded files that were missing and in SSCA_datamigration_noaccess.txt those that could not
	 * be read or copied, both relative to the old folder; in SSCA_datamigration_serialize.txt the
	 * new names, relative to the data path, of files that met a file of the same name there and
	 * got a "_001" style number. Each source file is deleted after its copy when the user chose
	 * to delete the data.
	 */
	public void copyFileToDocuments(Handler handler) {
		MyLog.addLog(Tag, "copyFileToDocuments( )  begin", false);
		PreferenceInfo prefInfo = PreferenceInfo.getInstance();
		String strDataPath = prefInfo.getDataPath();
		String strOldRoot = getDataMigrationOldRoot();
		Cursor cursor = null;
		try {
			// A migration that starts afresh drops the logs of an earlier one. One that goes on
			// after an interruption adds to them.
			if (!prefInfo.getDataMigrationNotCompleted()) {
				new File(strDataPath + DATA_MIGRATION_LOG_NO_ACCESS).delete();
				new File(strDataPath + DATA_MIGRATION_LOG_SERIALIZE).delete();
				new File(strDataPath + DATA_MIGRATION_LOG_NO_FILE).delete();
			}

			int nTotal = createDataMigrationTable();
			if (nTotal <= 0) {
				MyLog.addLog(Tag, "copyFileToDocuments( )  DATA_MIGRATION_NO_DATA", false);
				sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_NO_DATA, 0);
				return;
			}

			long lSpace = 0;
			synchronized (db) {
				cursor = db.query(BaseFileInfo.TABLE_TEMP_FILEINFO, new String[] { "file_size" },
						null, null, null, null, null);
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						lSpace += cursor.getLong(0);
						cursor.moveToNext();
					}
				}
				cursor.close();
				cursor = null;
			}
			DataMigrationActivity.m_lDataCount = nTotal;
			DataMigrationActivity.m_lDataSpace = lSpace;

			long lAvailable = 0;
			try {
				StatFs stat = new StatFs(strDataPath);
				lAvailable = (long)stat.getAvailableBlocks() * stat.getBlockSize();
			} catch (IllegalArgumentException e) {
				Log.e(Tag, "Failed to get the free space of the data path.", e);
			}
			if (lSpace >= lAvailable) {
				MyLog.addLog(Tag, "copyFileToDocuments( )  DATA_MIGRATION_SPACE_NOT_ENOUGH=" + lSpace, false);
				sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_SPACE_NOT_ENOUGH, 0);
				return;
			}

			sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_COPY_START, nTotal);

			synchronized (db) {
				cursor = db.query(BaseFileInfo.TABLE_TEMP_FILEINFO, new String[] {
						"file_name_fullpath", "file_type" }, null, null, null, null, "file_row_id ASC");
			}
			int nProgress = 0;
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if (DataMigrationActivity.isAppBackground) {
						cursor.close();
						MyLog.addLog(Tag, "copyFileToDocuments( )  data migration is background.", false);
						sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_COMPLETED_NO_MSG, 0);
						return;
					}
					String strOldPath = cursor.getString(0);
					int nFileType = cursor.getInt(1);
					String strRelPath = strOldPath.substring(strOldRoot.length());
					File oldFile = new File(strOldPath);
					MyLog.addLog(Tag, "copyFileToDocuments( )  copy start." + strOldPath, false);

					if (!oldFile.exists()) {
						addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_NO_FILE, strRelPath);
					} else if (!oldFile.canRead()) {
						addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_NO_ACCESS, strRelPath);
					} else {
						File newFile = getDataMigrationTarget(strDataPath + strRelPath);
						String strNewPath = newFile.getPath();
						if (!strNewPath.equals(strDataPath + strRelPath)) {
							addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_SERIALIZE,
									strNewPath.substring(strDataPath.length()));
						}
						newFile.getParentFile().mkdirs();

						boolean bCopied = true;
						if (nFileType == 3) {
							bCopied = newFile.mkdir();
							Cursor pageCursor = null;
							synchronized (db) {
								pageCursor = db.query(BaseFileInfo.TABLE_TEMP_FOLDERINFO,
										new String[] { "file_name" }, "files_in_folder_path = ?",
										new String[] { strOldPath }, null, null, "file_row_id ASC");
							}
							if (bCopied && pageCursor.moveToFirst()) {
								while (!pageCursor.isAfterLast()) {
									String strPageName = pageCursor.getString(0);
									File oldPage = new File(oldFile, strPageName);
									if (!oldPage.exists()) {
										addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_NO_FILE,
												strRelPath + File.separator + strPageName);
									} else if (!copyDataMigrationFile(oldPage, new File(newFile, strPageName))) {
										addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_NO_ACCESS,
												strRelPath + File.separator + strPageName);
									} else if (prefInfo.getDataMigrationIsDelete()) {
										oldPage.delete();
									}
									pageCursor.moveToNext();
								}
							}
							pageCursor.close();
						} else {
							bCopied = copyDataMigrationFile(oldFile, newFile);
						}

						if (!bCopied) {
							addDataMigrationLog(strDataPath + DATA_MIGRATION_LOG_NO_ACCESS, strRelPath);
						} else {
							// The records now point to the copy.
							synchronized (db) {
								ContentValues cv = new ContentValues();
								cv.put("file_name_fullpath", strNewPath);
								cv.put("file_name", newFile.getName());
								db.update("file_info", cv, "file_name_fullpath = ?",
										new String[] { strOldPath });
								if (nFileType == 3) {
									ContentValues cvFolder = new ContentValues();
									cvFolder.put("files_in_folder_path", strNewPath);
									db.update("folder_info", cvFolder, "files_in_folder_path = ?",
											new String[] { strOldPath });
								}
							}
							// A folder is deleted only once it is empty.
							if (prefInfo.getDataMigrationIsDelete()) {
								oldFile.delete();
							}
						}
					}

					// The entry is done, whatever its result.
					synchronized (db) {
						db.delete(BaseFileInfo.TABLE_TEMP_FILEINFO, "file_name_fullpath = ?",
								new String[] { strOldPath });
						db.delete(BaseFileInfo.TABLE_TEMP_FOLDERINFO, "files_in_folder_path = ?",
								new String[] { strOldPath });
					}
					nProgress++;
					sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_UPDATE_PROGRESS, nProgress);
					cursor.moveToNext();
				}
			}
			cursor.close();
			cursor = null;
		} catch (SQLiteException e) {
			e.printStackTrace();
			MyLog.addLog(Tag, "copyFileToDocuments( )  failed: " + e, false);
			if (cursor != null) {
				cursor.close();
			}
			sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_COMPLETED_NO_MSG, 0);
			return;
		}

		if (isHaveError(DATA_MIGRATION_LOG_NO_ACCESS) || isHaveError(DATA_MIGRATION_LOG_SERIALIZE)
				|| isHaveError(DATA_MIGRATION_LOG_NO_FILE)) {
			MyLog.addLog(Tag, "copyFileToDocuments( )  DATA_MIGRATION_COMPLETED_HAVE_ERROR", false);
			sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_COMPLETED_HAVE_ERROR, 0);
		} else {
			MyLog.addLog(Tag, "copyFileToDocuments( )  DATA_MIGRATION_COMPLETED", false);
			sendDataMigrationMSG(handler, DataMigrationActivity.DATA_MIGRATION_COMPLETED, 0);
		}
	}

	/**
	 * Drops the data migration tables, after the migration has ended, been declined or found
	 * nothing to move.
	 */
	public void clearDataMigrationTable() {
		synchronized (db) {
			db.execSQL("DROP TABLE IF EXISTS " + BaseFileInfo.TABLE_TEMP_FILEINFO);
			db.execSQL("DROP TABLE IF EXISTS " + BaseFileInfo.TABLE_TEMP_FOLDERINFO);
		}
	}

	/**
	 * True when the data migration log strLogName (a name starting with "/") in the data path
	 * lists at least one entry, that is a line starting with "・".
	 */
	public static boolean isHaveError(String strLogName) {
		File file = new File(PreferenceInfo.getInstance().getDataPath() + strLogName);
		if (!file.exists()) {
			return false;
		}
		boolean bHaveError = false;
		BufferedReader br = null;
		try {
			// Read with the platform charset, as DataMigrationActivity.getLogList does.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String data = null;
			while ((data = br.readLine()) != null) {
				if (data.startsWith("・")) {
					bHaveError = true;
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bHaveError;
	}

	/**
	 * Copies the document behind uri, picked for import, to newName in the file save path, which
	 * the caller has made. The picked document stays where it is. When the copy fails for lack of
	 * space, EnvironmentActivity.m_IsOutOfMemoryError is raised so the import stops with the
	 * disk full message.
	 */
	public boolean moveFileToSavePath(Uri uri, String newName) {
		File file = new File(ScanSnapSettings.getInstance().getFileSavePath() + File.separator + newName);
		try (InputStream fin = m_context.getContentResolver().openInputStream(uri);
				OutputStream fout = new FileOutputStream(file)) {
			copyStream(fin, fout);
		} catch (Throwable th) {
			Log.i("debug", "Failed to copy the picked file to the save path");
			th.printStackTrace();
			if (file.getParentFile().getUsableSpace() < COPY_BLOCK_SIZE) {
				EnvironmentActivity.m_IsOutOfMemoryError = true;
			}
			file.delete();
			return false;
		}
		return true;
	}

	/**
	 * Fills the data migration tables when old_file_info does not exist yet and returns the number
	 * of its entries. The rows are matched with substr on the old folder, so "_" and "%" in the
	 * path are taken literally.
	 */
	private static int createDataMigrationTable() {
		String strOldRoot = getDataMigrationOldRoot() + File.separator;
		int nCount = 0;
		synchronized (db) {
			Cursor cursor = db.query("sqlite_master", new String[] { "name" }, "type = ? AND name = ?",
					new String[] { "table", BaseFileInfo.TABLE_TEMP_FILEINFO }, null, null, null);
			boolean bExist = cursor.getCount() > 0;
			cursor.close();
			if (!bExist) {
				db.beginTransaction();
				try {
					db.execSQL("CREATE TABLE " + BaseFileInfo.TABLE_TEMP_FILEINFO
							+ " AS SELECT * FROM file_info WHERE 0");
					db.execSQL("CREATE TABLE " + BaseFileInfo.TABLE_TEMP_FOLDERINFO
							+ " AS SELECT * FROM folder_info WHERE 0");
					db.execSQL("INSERT INTO " + BaseFileInfo.TABLE_TEMP_FILEINFO
							+ " SELECT * FROM file_info WHERE substr(file_name_fullpath, 1, ?) = ?"
							+ " AND file_type <> ?", new Object[] { strOldRoot.length(), strOldRoot,
							FILE_TYPE_FOLDER_NORMAL });
					db.execSQL("INSERT INTO " + BaseFileInfo.TABLE_TEMP_FOLDERINFO
							+ " SELECT * FROM folder_info WHERE files_in_folder_path IN"
							+ " (SELECT file_name_fullpath FROM " + BaseFileInfo.TABLE_TEMP_FILEINFO
							+ " WHERE file_type = ?)", new Object[] { FILE_TYPE_FOLDER });
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			cursor = db.query(BaseFileInfo.TABLE_TEMP_FILEINFO, new String[] { "file_row_id" },
					null, null, null, null, null);
			nCount = cursor.getCount();
			cursor.close();
		}
		return nCount;
	}

	/**
	 * The folder files were saved in before API 30.
	 */
	private static String getDataMigrationOldRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ScanSnap";
	}

	/**
	 * strPath itself when nothing is there, otherwise the first free name with _001, _002 and so on
	 * before the extension: "scan.pdf" becomes "scan_001.pdf", "a.ssjpgs" "a_001.ssjpgs".
	 */
	private static File getDataMigrationTarget(String strPath) {
		File file = new File(strPath);
		int index = strPath.lastIndexOf(".");
		if (index <= strPath.lastIndexOf(File.separator)) {
			index = strPath.length();
		}
		int nFormat = 1;
		while (file.exists()) {
			file = new File(strPath.substring(0, index) + String.format("_%03d", nFormat++)
					+ strPath.substring(index));
		}
		return file;
	}

	/**
	 * Copies srcFile to dstFile. A copy that fails part way is deleted again.
	 */
	private static boolean copyDataMigrationFile(File srcFile, File dstFile) {
		try (InputStream fin = new FileInputStream(srcFile);
				OutputStream fout = new FileOutputStream(dstFile)) {
			copyStream(fin, fout);
		} catch (Throwable th) {
			Log.i("debug", "Failed to copy file for the data migration");
			th.printStackTrace();
			dstFile.delete();
			return false;
		}
		return true;
	}

	/**
	 * Adds "・" + strEntry as a line to the log file strLogPath.
	 */
	private static void addDataMigrationLog(String strLogPath, String strEntry) {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(strLogPath, true);
			fout.write(("・" + strEntry + "\n").getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void sendDataMigrationMSG(Handler handler, String strMessage, int nWhat) {
		Message message = Message.obtain();
		message.obj = strMessage;
		message.what = nWhat;
		handler.sendMessage(message);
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
