package com.belnonex.pfu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Opens the database and holds one process-wide SQLiteDatabase in static fields. The schema is at
 * DB_VERSION 5, and onCreate and onUpgrade must both produce the same layout.
 */
public class DBManager extends SQLiteOpenHelper{
	
	/** Log tag */
	private static final String TAG = "DBManager";
	
	/** Database name */
	public static final String DB_NAME = "scansnapmanager_db";
	
	/** Database version */
	public static final int DB_VERSION = 5;
	
	/** Instance of DBManager class */
	private static DBManager mInstance = null;
	
	/** Instance of sqlite database */
	private static SQLiteDatabase db = null;
	
	/** Instance of PreferenceManager */
	private static PreferenceManager prefMng = null;
	
	/**
	 * Returns instance of DBManager class
	 */
	public static DBManager getInstance(Context context) {
		// Lazy singleton with no locking. Once an instance exists, the context passed to later
		// calls is ignored until closeDatabase clears it.
		if (mInstance == null) {
			mInstance = new DBManager(context);
			// onUpgrade reads prefMng. SQLiteOpenHelper does not open the file in its constructor,
			// so prefMng is assigned before any upgrade can run from openDatabase.
			prefMng = PreferenceManager.getInstance(context);
		}
		return mInstance;
	}
	
	/**
	 * Constructor. hidden
	 */
	private DBManager(Context context) {
		// The application context is used so the long-lived singleton does not keep an Activity
		// alive.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	
	
	/**
	 * Creates database and tables
	 * @throws android.database.sqlite.SQLiteException
	 */
	@Override
	public void onCreate(SQLiteDatabase database) throws SQLiteException {
		try {
			// Builds the version 5 schema in one go. Each table's column order here must match the
			// positional INSERT ... SELECT lists in onUpgrade, or copied values land in the wrong
			// columns.
			database.execSQL("CREATE TABLE machine_info ("
				+ "mac_address TEXT PRIMARY KEY,"
				/* last login time to machine, T.B.D. */
				+ "update_time TEXT,"
				/* login password, T.B.D. */
				+ "password BLOB"
				+ ");");
		// file_info has 20 columns. file_row_id is an INTEGER PRIMARY KEY, so it aliases the rowid
		// and a NULL insert gets the next id. Under SQLite's type-name rules, LONG gets NUMERIC
		// affinity, so whole numbers are stored as integers.
		database.execSQL("CREATE TABLE file_info ("
				+ "file_row_id INTEGER PRIMARY KEY,"
				
			    /* fullpath of file name on SDcard */
				+ "file_name_fullpath TEXT,"
				/* name of file*/
				+ "file_name TEXT,"
				/* modify date of this file*/
				+ "file_date LONG,"
				/* size of this file*/
				+ "file_size LONG,"
				/* total page of this file*/
				+ "total_page INTEGER,"
				/* is there a thumbnail? 0 -> not exist. 1-> exist*/
				+ "thumbnail_exist INTEGER,"
				/* fullpath of thumbnail*/
				+ "thumbnail_fullpath TEXT,"
				/* file type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
				+ "file_type INTEGER,"
				/* is this file encrypted or not? 0-> no, 1->pdf, 2->jpg, 3->pdf&jpg both*/
				+ "file_encrypted INTEGER,"
				/* DB record modify date*/
				+ "file_DB_Modify_Date LONG,"
				/* is this file uploaded to cloud? 0-> yet, 1->yes, 2->not original file*/
				+ "cloud_is_uploaded INTEGER,"
				/* is BE copy editted? 0->no, 1->yes*/
				+ "cloud_is_local_edit INTEGER,"
				/* File original name on BE. Maybe app needs to check the conflict of each file name and update this TEXT as there's search function. If File has no cloud_file_oriname, then it is new File.*/
				+ "cloud_file_oriname TEXT,"
				/* File guid on BE. If File has no cloud_file_guid, then it is new File.*/
				+ "cloud_file_guid TEXT,"
				/* number of jpg images in this File. For PDF or external files, this should be 1 */
				+ "cloud_folder_jpg_num INTEGER,"
				/* GoogleDrive file id*/
				+ "cloud_googledrive_id TEXT,"
				/* type of file: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
				+ "file_local_type INTEGER,"
				/* if a file has this value =1 when doing 2 way sync with Google drive, it will be downloaded from Google drive*/
				+ "file_need_download INTEGER,"
				/* if a file has this value =1 when doing 2 way sync with Google drive, it will be deleted in DB and local path*/
				+ "file_need_delete INTEGER"
				+ ");");
		// folder_info has 21 columns, one more than file_info (folder_level is fourth). Its key is
		// also named file_row_id.
		database.execSQL("CREATE TABLE folder_info ("
				+ "file_row_id INTEGER PRIMARY KEY,"
				
			    /* fullpath of this folder */
				+ "files_in_folder_path TEXT,"
				/* the Files names in this folder. Divide with ":"*/
				+ "file_name TEXT,"
				/* the depth of this folder. Root folder is 0, the first subfolder of root is 1...*/
				+ "folder_level INTEGER,"
				/* maybe can use max date of Files in this folder*/
				+ "file_date LONG,"
				/* templery 0*/
				+ "file_size LONG,"
				/* total page of this folder*/
				+ "total_page INTEGER,"
				/* is there a thumbnail? 0 -> not exist. 1-> exist*/
				+ "thumbnail_exist INTEGER,"
				
				/* fullpath of thumbnail*/
				+ "thumbnail_fullpath TEXT,"
				/* folder type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
				+ "file_type INTEGER,"
				
				/* maybe templery 0*/
				+ "file_encrypted INTEGER,"
				/* DB record modify date*/
				+ "file_DB_Modify_Date LONG,"
				/* is all the File in this folder uploaded to cloud? 0-> yet, 1->yes*/
				+ "cloud_is_uploaded INTEGER,"
				/* is any file of BE File copy is editted? 0->no, 1->yes*/
				+ "cloud_is_local_edit INTEGER,"
				/* folder original name on BE.*/
				+ "cloud_file_oriname TEXT,"
				/* folder guid on BE.*/
				+ "cloud_file_guid TEXT,"
				/* number of File. Always 0 for now*/
				+ "cloud_folder_jpg_num INTEGER,"
				/* GoogleDrive folder id*/
				+ "cloud_googledrive_id TEXT,"
				/* type of folder: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
				+ "file_local_type INTEGER,"
				+ "file_need_download INTEGER,"
				+ "file_need_delete INTEGER"
				+ ");");
		// Must stay identical to the cloud_file_info created in onUpgrade for databases older than
		// version 5.
		database.execSQL("CREATE TABLE cloud_file_info ("
				+ "file_row_id INTEGER PRIMARY KEY,"
				
			    /* name of file on BE*/
				+ "file_name TEXT,"
				/* type of file on BE*/
				+ "file_type INTEGER,"
				/* id of file in Google Drive*/
				+ "cloud_googledrive_id TEXT,"
				/* last modify date of BE file in DB*/
				+ "file_DB_Modify_Date LONG,"
				/* file GUID of BE*/
				+ "cloud_file_guid TEXT,"
				
				/* total size of file on BE*/
				+ "file_size LONG"
				+ ");");
		// Must stay identical to the cloud_folder_info created in onUpgrade for databases older
		// than version 5.
		database.execSQL("CREATE TABLE cloud_folder_info ("
				+ "file_row_id INTEGER PRIMARY KEY,"
				
			    /* name of folder on BE*/
				+ "file_name TEXT,"
				/* type of folder on BE*/
				+ "file_type INTEGER,"
				/* folder GUID of BE*/
				+ "cloud_folder_guid TEXT,"
				
				/* file GUID of thumbnail file*/
				+ "cloud_file_guid TEXT,"
				/* last modify date of BE folder in DB*/
				+ "file_DB_Modify_Date LONG,"
				/* id of folder in Google Drive*/
				+ "cloud_googledrive_id TEXT,"
				/* total size of folder on BE*/
				+ "file_size LONG,"
				/* name of folder only on BE*/
				+ "cloud_folder_name TEXT"
				+ ");");

	} catch (SQLiteException e) {
		// The exception is logged twice and rethrown. SQLiteOpenHelper then does not record the
		// version, so the next open calls onCreate again.
		Log.e(TAG, "Database creation failed.", e);
		MyLog.e(TAG, "Database creation failed.", e);
		e.printStackTrace();
		throw e;
	}
	}
	
	/**
	 * Upgrade database when version changes
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		try {
			// Every schema step below runs in this one transaction. The catch at the end rethrows
			// the exception, so setTransactionSuccessful is skipped and none of these steps is
			// committed.
			database.beginTransaction();
			// Rebuilt instead of ALTER TABLE ADD COLUMN, because update_time must sit between
			// mac_address and password. ADD COLUMN only appends at the end.
			if (oldVersion < 4) {
				// Recreate machine_info with the new column update_time.
				database.execSQL("ALTER TABLE machine_info RENAME TO temp_machine_info");

				database.execSQL("CREATE TABLE machine_info ("
						+ "mac_address TEXT PRIMARY KEY,"
						/* last login time to machine, T.B.D. */
						+ "update_time TEXT,"
						/* login password, T.B.D. */
						+ "password BLOB"
						+ ");");
				// The select list is positional: mac_address, then NULL for update_time, then
				// password.
				database.execSQL("INSERT INTO machine_info SELECT "
						+ "mac_address ,"
						+ " NULL," /* This is new column */
						+ "password "
						+ "FROM temp_machine_info");
				// The temp table must be dropped, or a later upgrade that renames to
				// temp_machine_info would fail on the name.
				database.execSQL("DROP TABLE temp_machine_info");
			}

			// The cloud tables only exist from version 5, so they are created for any older
			// database.
			if(oldVersion < 5) {
				//add new tables cloud_file_info and cloud_folder_info
				database.execSQL("CREATE TABLE cloud_file_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						
					    /* name of file on BE*/
						+ "file_name TEXT,"
						/* type of file on BE*/
						+ "file_type INTEGER,"
						/* id of file in Google Drive*/
						+ "cloud_googledrive_id TEXT,"
						/* last modify date of BE file in DB*/
						+ "file_DB_Modify_Date LONG,"
						/* file GUID of BE*/
						+ "cloud_file_guid TEXT,"
						
						/* total size of file on BE*/
						+ "file_size LONG"
						+ ");");
				database.execSQL("CREATE TABLE cloud_folder_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						
					    /* name of folder on BE*/
						+ "file_name TEXT,"
						/* type of folder on BE*/
						+ "file_type INTEGER,"
						/* folder GUID of BE*/
						+ "cloud_folder_guid TEXT,"
						
						/* file GUID of thumbnail file*/
						+ "cloud_file_guid TEXT,"
						/* last modify date of BE folder in DB*/
						+ "file_DB_Modify_Date LONG,"
						/* id of folder in Google Drive*/
						+ "cloud_googledrive_id TEXT,"
						/* total size of folder on BE*/
						+ "file_size LONG,"
						/* name of folder only on BE*/
						+ "cloud_folder_name TEXT"
						+ ");");
			}else{
				// Reached only when oldVersion is 5 or above, where the cloud tables already
				// exist. Only a log entry is written.
				MyLog.addLog(TAG, "oldVersion is below 5 : " + oldVersion, false);
			}
			
			// Exactly one branch runs per old version from 1 to 4. Each one brings file_info and
			// folder_info to the version 5 layout in a single step. An oldVersion of 5 or above
			// runs none of them.
			if(oldVersion == 1) {
				// Recreate file_info with the new columns, keeping the old data without row IDs.
				database.execSQL("ALTER TABLE file_info RENAME TO temp_file_info");

				database.execSQL("CREATE TABLE file_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of file name on SDcard */
						+ "file_name_fullpath TEXT,"
						/* name of file*/
						+ "file_name TEXT,"	
						/* modify date of this file*/
						+ "file_date LONG,"
						/* size of this file*/
						+ "file_size LONG,"
						/* total page of this file*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* file type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* is this file encrypted or not? 0-> no, 1->pdf, 2->jpg, 3->pdf&jpg both*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is this file uploaded to cloud? 0-> yet, 1->yes, 2->not original file*/
						+ "cloud_is_uploaded INTEGER,"
						/* is BE copy editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* File original name on BE. Maybe app needs to check the conflict of each file name and update this TEXT as there's search function. If file has no cloud_file_oriname, then it is new file.*/
						+ "cloud_file_oriname TEXT,"
						/* File guid on BE. If File has no cloud_file_guid, then it is new file.*/
						+ "cloud_file_guid TEXT,"
						/* number of jpg images in this file. For PDF or external files, this should be 1 */
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive file id*/
						+ "cloud_googledrive_id TEXT,"
						/* type of file: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be downloaded from Google drive*/
						+ "file_need_download INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be deleted in DB and local path*/
						+ "file_need_delete INTEGER"
						+ ");");

				// NULL in the key column lets SQLite assign fresh ids. With ORDER BY file_date
				// ASC, rows dated 300, 100 and 200 get ids 1, 2 and 3 in the order 100, 200, 300.
				// Cloud columns start as NULL, and the last three columns start as 0.
				database.execSQL("INSERT INTO file_info SELECT "
						+ " NULL," /* row ID */
						+ "file_name_fullpath ,"
						+ "file_name ,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type ,"
						+ "file_encrypted ,"
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_file_info ORDER BY file_date ASC");

				// Version 1 had no folder_info, so it is created empty below rather than copied.
				database.execSQL("DROP TABLE temp_file_info");

				// Create folder_info table.
				database.execSQL("CREATE TABLE folder_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of this folder */
						+ "files_in_folder_path TEXT,"
						/* the Files names in this folder. Divide with ":"*/
						+ "file_name TEXT,"
						/* the depth of this folder. Root folder is 0, the first subfolder of root is 1...*/
						+ "folder_level INTEGER,"
						/* maybe can use max date of Files in this folder*/
						+ "file_date LONG,"
						/* templery 0*/
						+ "file_size LONG,"
						/* total page of this folder*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* folder type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* maybe templery 0*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is all the File in this folder uploaded to cloud? 0-> yet, 1->yes*/
						+ "cloud_is_uploaded INTEGER,"
						/* is any file of BE File copy is editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* folder original name on BE.*/
						+ "cloud_file_oriname TEXT,"
						/* folder guid on BE.*/
						+ "cloud_file_guid TEXT,"
						/* number of File. Always 0 for now*/
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive folder id*/
						+ "cloud_googledrive_id TEXT,"
						/* type of folder: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						+ "file_need_download INTEGER,"
						+ "file_need_delete INTEGER"
						+ ");");

			} else if(oldVersion == 2) {
				// Recreate file_info with the new columns, keeping the old data without row IDs.
				database.execSQL("ALTER TABLE file_info RENAME TO temp_file_info");

				database.execSQL("CREATE TABLE file_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of file name on SDcard */
						+ "file_name_fullpath TEXT,"
						/* name of file*/
						+ "file_name TEXT,"	
						/* modify date of this file*/
						+ "file_date LONG,"
						/* size of this file*/
						+ "file_size LONG,"
						/* total page of this file*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* file type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* is this file encrypted or not? 0-> no, 1->pdf, 2->jpg, 3->pdf&jpg both*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is this file uploaded to cloud? 0-> yet, 1->yes, 2->not original file*/
						+ "cloud_is_uploaded INTEGER,"
						/* is BE copy editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* File original name on BE. Maybe app needs to check the conflict of each file name and update this TEXT as there's search function. If file has no cloud_file_oriname, then it is new file.*/
						+ "cloud_file_oriname TEXT,"
						/* File guid on BE. If File has no cloud_file_guid, then it is new file.*/
						+ "cloud_file_guid TEXT,"
						/* number of jpg images in this file. For PDF or external files, this should be 1 */
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive file id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of file: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be downloaded from Google drive*/
						+ "file_need_download INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be deleted in DB and local path*/
						+ "file_need_delete INTEGER"
						+ ");");

				// Same copy as for version 1: fresh ids in file_date order, NULL cloud columns,
				// and zeros in the last three columns.
				database.execSQL("INSERT INTO file_info SELECT "
						+ " NULL," /* row ID */
						+ "file_name_fullpath ,"
						+ "file_name ,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type ,"
						+ "file_encrypted ,"
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_file_info ORDER BY file_date ASC");

				// Unlike the version 1 path, folder_info already exists here and is rebuilt with
				// its rows kept.
				database.execSQL("DROP TABLE temp_file_info");

				// Recreate folder_info with the new columns, keeping the old data without row IDs.
				database.execSQL("ALTER TABLE folder_info RENAME TO temp_folder_info");

				database.execSQL("CREATE TABLE folder_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of this folder */
						+ "files_in_folder_path TEXT,"
						/* the Files names in this folder. Divide with ":"*/
						+ "file_name TEXT,"
						/* the depth of this folder. Root folder is 0, the first subfolder of root is 1...*/
						+ "folder_level INTEGER,"
						/* maybe can use max date of Files in this folder*/
						+ "file_date LONG,"
						/* templery 0*/
						+ "file_size LONG,"
						/* total page of this folder*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* folder type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* maybe templery 0*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is all the File in this folder uploaded to cloud? 0-> yet, 1->yes*/
						+ "cloud_is_uploaded INTEGER,"
						/* is any file of BE File copy is editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* folder original name on BE.*/
						+ "cloud_file_oriname TEXT,"
						/* folder guid on BE.*/
						+ "cloud_file_guid TEXT,"
						/* number of File. Always 0 for now*/
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive folder id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of folder: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						+ "file_need_download INTEGER,"
						+ "file_need_delete INTEGER"
						+ ");");

				// The NULL after file_name fills folder_level. The NULL after file_type fills
				// file_encrypted. Old values of these two columns are not carried over, and row
				// ids are reassigned in file_date order.
				database.execSQL("INSERT INTO folder_info SELECT "
						+ " NULL," /* row ID */
						+ "files_in_folder_path ,"
						+ "file_name , NULL,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type , NULL," /* file_encrypted */
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_folder_info ORDER BY file_date ASC");

				// The temp table must be gone before a later run reuses the same name.
				database.execSQL("DROP TABLE temp_folder_info");
			} else if(oldVersion == 3) {
				// Recreate file_info with the new columns, keeping the old data.
				database.execSQL("ALTER TABLE file_info RENAME TO temp_file_info");

				database.execSQL("CREATE TABLE file_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of file name on SDcard */
						+ "file_name_fullpath TEXT,"
						/* name of file*/
						+ "file_name TEXT,"	
						/* modify date of this file*/
						+ "file_date LONG,"
						/* size of this file*/
						+ "file_size LONG,"
						/* total page of this file*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* file type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* is this file encrypted or not? 0-> no, 1->pdf, 2->jpg, 3->pdf&jpg both*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is this file uploaded to cloud? 0-> yet, 1->yes, 2->not original file*/
						+ "cloud_is_uploaded INTEGER,"
						/* is BE copy editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* File original name on BE. Maybe app needs to check the conflict of each file name and update this TEXT as there's search function. If file has no cloud_file_oriname, then it is new file.*/
						+ "cloud_file_oriname TEXT,"
						/* File guid on BE. If File has no cloud_file_guid, then it is new file.*/
						+ "cloud_file_guid TEXT,"
						/* number of jpg images in this file. For PDF or external files, this should be 1 */
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive file id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of file: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be downloaded from Google drive*/
						+ "file_need_download INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be deleted in DB and local path*/
						+ "file_need_delete INTEGER"
						+ ");");

				// Existing file_row_id values are copied, so ids stay the same and the ORDER BY
				// does not change them.
				database.execSQL("INSERT INTO file_info SELECT "
						+ "file_row_id ,"
						+ "file_name_fullpath ,"
						+ "file_name ,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type ,"
						+ "file_encrypted ,"
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_file_info ORDER BY file_date ASC");

				// Dropped before folder_info is renamed so each temp name is free when it is next
				// used.
				database.execSQL("DROP TABLE temp_file_info");

				// Recreate folder_info with the new columns, keeping the old data.
				database.execSQL("ALTER TABLE folder_info RENAME TO temp_folder_info");

				database.execSQL("CREATE TABLE folder_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of this folder */
						+ "files_in_folder_path TEXT,"
						/* the Files names in this folder. Divide with ":"*/
						+ "file_name TEXT,"
						/* the depth of this folder. Root folder is 0, the first subfolder of root is 1...*/
						+ "folder_level INTEGER,"
						/* maybe can use max date of Files in this folder*/
						+ "file_date LONG,"
						/* templery 0*/
						+ "file_size LONG,"
						/* total page of this folder*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* folder type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* maybe templery 0*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is all the File in this folder uploaded to cloud? 0-> yet, 1->yes*/
						+ "cloud_is_uploaded INTEGER,"
						/* is any file of BE File copy is editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* folder original name on BE.*/
						+ "cloud_file_oriname TEXT,"
						/* folder guid on BE.*/
						+ "cloud_file_guid TEXT,"
						/* number of File. Always 0 for now*/
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive folder id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of folder: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						+ "file_need_download INTEGER,"
						+ "file_need_delete INTEGER"
						+ ");");

				// Ids are kept here. folder_level and file_encrypted are still reset to NULL.
				database.execSQL("INSERT INTO folder_info SELECT "
						+ "file_row_id ,"
						+ "files_in_folder_path ,"
						+ "file_name , NULL,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type , NULL," /* file_encrypted */
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_folder_info ORDER BY file_date ASC");

				// Ends the version 3 path with both tables in the version 5 layout.
				database.execSQL("DROP TABLE temp_folder_info");
			} else if(oldVersion == 4) {
				// Recreate file_info with the new columns, keeping the old data.
				database.execSQL("ALTER TABLE file_info RENAME TO temp_file_info");

				database.execSQL("CREATE TABLE file_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of file name on SDcard */
						+ "file_name_fullpath TEXT,"
						/* name of file*/
						+ "file_name TEXT,"	
						/* modify date of this file*/
						+ "file_date LONG,"
						/* size of this file*/
						+ "file_size LONG,"
						/* total page of this file*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* file type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* is this file encrypted or not? 0-> no, 1->pdf, 2->jpg, 3->pdf&jpg both*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is this file uploaded to cloud? 0-> yet, 1->yes, 2->not original file*/
						+ "cloud_is_uploaded INTEGER,"
						/* is BE copy editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* File original name on BE. Maybe app needs to check the conflict of each file name and update this TEXT as there's search function. If file has no cloud_file_oriname, then it is new file.*/
						+ "cloud_file_oriname TEXT,"
						/* File guid on BE. If File has no cloud_file_guid, then it is new file.*/
						+ "cloud_file_guid TEXT,"
						/* number of jpg images in this file. For PDF or external files, this should be 1 */
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive file id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of file: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be downloaded from Google drive*/
						+ "file_need_download INTEGER,"
						/* if a file has this value =1 when doing 2 way sync with Google drive, it will be deleted in DB and local path*/
						+ "file_need_delete INTEGER"
						+ ");");

				// Same as the version 3 copy: ids kept, cloud columns NULL, last three columns 0.
				database.execSQL("INSERT INTO file_info SELECT "
						+ "file_row_id ,"
						+ "file_name_fullpath ,"
						+ "file_name ,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type ,"
						+ "file_encrypted ,"
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0," /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_file_info ORDER BY file_date ASC");

				// Dropped before the folder_info rebuild below reuses the temp naming pattern.
				database.execSQL("DROP TABLE temp_file_info");

				// Recreate folder_info with the new columns, keeping the old data.
				database.execSQL("ALTER TABLE folder_info RENAME TO temp_folder_info");

				database.execSQL("CREATE TABLE folder_info ("
						+ "file_row_id INTEGER PRIMARY KEY,"
						/* fullpath of this folder */
						+ "files_in_folder_path TEXT,"
						/* the Files names in this folder. Divide with ":"*/
						+ "file_name TEXT,"
						/* the depth of this folder. Root folder is 0, the first subfolder of root is 1...*/
						+ "folder_level INTEGER,"
						/* maybe can use max date of Files in this folder*/
						+ "file_date LONG,"
						/* templery 0*/
						+ "file_size LONG,"
						/* total page of this folder*/
						+ "total_page INTEGER,"
						/* is there a thumbnail? 0 -> not exist. 1-> exist*/
						+ "thumbnail_exist INTEGER,"
						/* fullpath of thumbnail*/
						+ "thumbnail_fullpath TEXT,"
						/* folder type such as PDF, JPG, NOT_SUPPORT etc, Use "TYPE_..." in FileLibrary class*/
						+ "file_type INTEGER,"
						/* maybe templery 0*/
						+ "file_encrypted INTEGER,"
						/* DB record modify date*/
						+ "file_DB_Modify_Date LONG,"
						/* is all the File in this folder uploaded to cloud? 0-> yet, 1->yes*/
						+ "cloud_is_uploaded INTEGER,"
						/* is any file of BE File copy is editted? 0->no, 1->yes*/
						+ "cloud_is_local_edit INTEGER,"
						/* folder original name on BE.*/
						+ "cloud_file_oriname TEXT,"
						/* folder guid on BE.*/
						+ "cloud_file_guid TEXT,"
						/* number of File. Always 0 for now*/
						+ "cloud_folder_jpg_num INTEGER,"
						/* GoogleDrive folder id. Maybe do not need it. */
						+ "cloud_googledrive_id TEXT,"
						/* type of folder: such as 0-> "/data/data/com.belnonex.pfu.ssmr/files/", 1-> mounted sdcard "storage/sdcard1", 2-> sdcard "storage/sdcard0"*/
						+ "file_local_type INTEGER,"
						+ "file_need_download INTEGER,"
						+ "file_need_delete INTEGER"
						+ ");");

				// Ids are kept, and folder_level and file_encrypted become NULL, as in the version
				// 3 path.
				database.execSQL("INSERT INTO folder_info SELECT "
						+ "file_row_id ,"
						+ "files_in_folder_path ,"
						+ "file_name , NULL,"
						+ "file_date ,"
						+ "file_size ,"
						+ "total_page ,"
						+ "thumbnail_exist ,"
						+ "thumbnail_fullpath ,"
						+ "file_type , NULL," /* file_encrypted */
						+ " NULL," /* file_DB_Modify_Date */
						+ " NULL," /* cloud_is_uploaded */
						+ " NULL," /* cloud_is_local_edit */
						+ " NULL," /* cloud_file_oriname */
						+ " NULL," /* cloud_file_guid */
						+ " NULL," /* cloud_folder_jpg_num */
						+ " NULL," /* cloud_googledrive_id */
						+ " 0, " /* file_local_type */
						+ " 0, " /* file_need_download */
						+ " 0 " /* file_need_delete */
						+ " FROM temp_folder_info ORDER BY file_date ASC");

				// Ends the version 4 path.
				database.execSQL("DROP TABLE temp_folder_info");
			}


			// After the schema steps, rows with file_type 3 are renamed both in the tables and on
			// disk.
			if(oldVersion < 5) {
				// This preference write is not part of the database transaction. It stays set even
				// if the upgrade is not committed.
				prefMng.setInstallCover(true);

				// Only the path and name are read. The update matches rows on their old values, so
				// every row sharing a path and name is renamed in the same pass.
				Cursor cursor = database.query("file_info",
									new String[] { "file_name_fullpath", "file_name" },
									"file_type = ? ",
									new String[] { String.valueOf(3) },
									null, null, null);
				// For a second row with the same path and name, the update finds nothing left to
				// change. The old file is already gone, so the file step is skipped.
				try {
				while (cursor.moveToNext()) {
					// Update file_info table.
					ContentValues cp = new ContentValues();
					boolean property = false;

					// ".ssjpgs" is appended, not substituted: "/dir/doc" with name "doc" becomes
					// "/dir/doc.ssjpgs" and "doc.ssjpgs". A null path or name makes the update
					// below throw, and the outer catch then leaves the whole upgrade uncommitted.
					String newFilePath = cursor.getString(0) + ".ssjpgs";
					cp.put("file_name", cursor.getString(1) + ".ssjpgs");
					cp.put("file_name_fullpath", newFilePath);
					database.update("file_info", cp,
							"file_name_fullpath = ? and file_name = ? ",
							new String[] { cursor.getString(0), cursor.getString(1) });

					// Update folder_info table.
					cp.clear();
					// Keeps folder_info entries that hold the old path in step with the renamed
					// file.
					cp.put("files_in_folder_path", newFilePath);
					database.update("folder_info", cp,
							"files_in_folder_path = ? ",
							new String[] { cursor.getString(0) });

					// Check if oldPath exists.
					File oldPath = new File(cursor.getString(0));
					// Database rows are renamed even when the file is missing. Only the file move
					// is skipped.
					if ( !oldPath.exists() ) {
						// Do not need to create a new file.
						continue;
					}

					// Check whether a new file exists.
					File newPath = new File(newFilePath);
					// An existing target is left as it is, and the old file is kept.
					if (newPath.exists()) {
						// Do not need to create a new file.
						continue;
					}

					// Rename the old file to a new file (*.jpg --> *.ssjpgs)
					{
						FileInputStream in = null;
						FileOutputStream out = null;
						try {
							// File.renameTo can fail, for example when moving between file
							// systems. In that case the file is copied and the original is deleted
							// afterwards.
							if (!oldPath.renameTo(newPath)) {
								//
								// Alternative to copy and delete, if renameTo() fails.
								//
								in = new FileInputStream(oldPath);
								out = new FileOutputStream(newPath);
								// The file is copied in 4096-byte chunks. read returns -1 at end
								// of file, which ends the loop.
								byte[] buf = new byte[4096];
								int len;
								while((len = in.read(buf)) > 0){
									out.write(buf,0,len);
								}
								in.close();
								out.close();

								// Set only after a full copy. When renameTo succeeds, the old name
								// no longer exists and nothing needs deleting.
								property = true;
							}
						} catch (Throwable ignore) {
							// On any failure the streams are closed and the partial target is
							// deleted. The original file is kept.
							Log.e(TAG, "Failed to rename the file.");
							MyLog.e(TAG, "Failed to rename the file.", ignore);

							// Close the streams and remove the partial copy.
							try {
								if(in != null) { in.close(); }
								if(out != null) { out.close(); }
								newPath.delete();
							} catch (Throwable closeError) {
								MyLog.e(TAG, "Failed to delete the file.", closeError);
							}
							// Point the rows back at the original file, which is still at the old path.
							cp.clear();
							cp.put("file_name", cursor.getString(1));
							cp.put("file_name_fullpath", cursor.getString(0));
							database.update("file_info", cp,
									"file_name_fullpath = ? and file_name = ? ",
									new String[] { newFilePath, cursor.getString(1) + ".ssjpgs" });
							cp.clear();
							cp.put("files_in_folder_path", cursor.getString(0));
							database.update("folder_info", cp,
									"files_in_folder_path = ? ",
									new String[] { newFilePath });
							// Skips the delete below, so a failed copy never loses the original.
							continue;
						}
					}

					// A failed delete is ignored and leaves both files on disk.
					if (property) {
						// Delete old file.
						try { oldPath.delete(); }
						catch (Throwable ignore) { }
					}
				}
				} finally {
				if (cursor != null) {
					cursor.close();
				}
				}
			}

			// Reached only if every step succeeded. File moves already done are not undone if this
			// point is not reached.
			database.setTransactionSuccessful();
		} catch (Exception ignore) {
			// The exception is rethrown, so the call that opened the database sees the upgrade
			// fail.
			Log.e(TAG, "Failed to update DB ;" + ignore);
			MyLog.e(TAG, "Database creation failed.", ignore);
			throw new SQLiteException("Failed to update DB", ignore);
		} finally {
			// Always ends the transaction. It commits only if setTransactionSuccessful was
			// reached.
			database.endTransaction();
		}
	}

	 
	/**
	 * Opens the database
	 */
	public SQLiteDatabase openDatabase()
	 {
		// Opens once and caches the result in the static field. getInstance must have been called,
		// and closeDatabase not called since, or mInstance is null here.
		if(db == null)
		{
			try
			{
				// The first call is where onCreate or onUpgrade runs.
				db = mInstance.getWritableDatabase();
			}
			catch (SQLiteException e)
			{
				// After a failure db stays null and is returned as null. The next call tries to
				// open again.
				Log.e(TAG, "Failed to get writable database.");
				MyLog.e(TAG, "Failed to get writable database.", e);
				e.printStackTrace();
			}
		}
		return db;
	 }
	 
	 /**
	  * Closes the database 
	  */
	 public void closeDatabase() throws Throwable
	 {
		 try
		 {
			 // Closes the database, then the helper. Both static fields are cleared so the next
			 // getInstance and openDatabase start fresh.
			 if(db != null)
			 {
				 db.close();
				 db = null;
			 }
			 
			 if(mInstance != null)
			 {
				 mInstance.close();
				 mInstance = null;
			 }
		 }
		 catch (Throwable e)
		{
			 Log.e(TAG, "Failed to close the DB.", e);
			 MyLog.e(TAG, "Failed to close the DB.", e);
			 e.printStackTrace();
			 // Rethrown after logging so the caller sees the failure. finalize catches it.
			 throw e;
		 }
	 }
	 
	 
	 /**
	  * closeDatabase acts on the static fields, so it is called only while this object is still
	  * the current instance.
	  */
	 @Override
	 protected void finalize() throws Throwable
	 {
		 try{
			 if (mInstance == this) {
				 closeDatabase();
			 }
		 }catch (Throwable e) {
			 Log.e(TAG, "Failed to close the DB.", e);
			 MyLog.e(TAG, "Failed to close the DB.", e);
			 e.printStackTrace();
		}
		// The superclass finalizer runs even when closing failed.
		super.finalize();
	}
}
