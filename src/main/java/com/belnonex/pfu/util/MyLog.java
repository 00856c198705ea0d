/*
 * Collects app log output in one of two file modes, chosen by a string resource. Trace mode
 * appends timestamped error lines to a single size-capped log file. Performance mode appends each
 * leveled message to a per-run file named by the time of its first write. A separate list of
 * deleted cloud files is kept in its own file and rotated to a backup at ten thousand lines.
 * setContext must run first, because the header text, the mode and every lookup of the "logmode"
 * preference depend on the stored context.
 */
package com.belnonex.pfu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.preference.PreferenceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/****************************************************************************
 * 
 * MyLog
 * 
 ****************************************************************************/
public class MyLog {
	/** LOGTYPE : TRACE */
	private static final int LOG_TYPE_TRACE = 1;
	/** LOGTYPE : PERFORMANCE */
	private static final int LOG_TYPE_PERFORMANCE = 2;

	/**
	 * Device and version header, built once by setContext and written at the top of each new trace
	 * or performance log file.
	 */
	static private String fileHead;

	/**
	 * Performance-mode file, created on the first non-empty flush and reused for the rest of the
	 * process, so one run yields one timestamped file.
	 */
	static private File logFile;
	/**
	 * Cached deleted-file list; it is set to a new File at the base path whenever the list is
	 * created or rotated.
	 */
	static private File delLogFile;

	static private Context m_Context;
	/**
	 * Shared across calls. When date formatting fails, the previous timestamp is reused, and
	 * before any successful format it is null.
	 */
	static private String logMsg, time;
	/**
	 * Performance-mode buffer of formatted lines; addLog fills it and saveLogArray empties it
	 * after writing.
	 */
	static private ArrayList<String> m_list = new ArrayList<String>();
	/**
	 * 1 means trace and 2 means performance; setContext rereads this from a resource and forces
	 * any other value to trace.
	 */
	private static int m_nLogType = LOG_TYPE_TRACE;

	/** logcat":LogCatデフォルトタグを表示すること */
	private static Boolean bDefaultTagEnable = false;
	/** LOG_LEVEL_VERBOSE */
	private static int LOG_LEVEL_VERBOSE = 6;
	/** LOG_LEVEL_DEBUG */
	private static int LOG_LEVEL_DEBUG = 5;
	/** LOG_LEVEL_INFO */
	private static int LOG_LEVEL_INFO = 4;
	/** LOG_LEVEL_WARNING */
	private static int LOG_LEVEL_WARNING = 3;
	/** LOG_LEVEL_ERROR */
	private static int LOG_LEVEL_ERROR = 2;
	/** LOG_LEVEL_FATAL */
	private static int LOG_LEVEL_FATAL = 1;
	/** LOG_LEVEL_SILENT */
	private static int LOG_LEVEL_SILENT = 0;
	/** logcat":ログレベルを定義 */
	private static int LOG_LEVEL = LOG_LEVEL_DEBUG;

	/** デフォルトタグ */
	private static final String DEFAULT_TAG = "ScanSnap";
	/**
	 * Appended to the data path or the save folder path, so it starts with a separator.
	 */
	public static final String LOG_NAME = "/SSCA_Log.txt";
	/**
	 * The %s slot takes a timestamp in yyyyMMdd_HHmmssSSS form from writeToSDCard.
	 */
	public static final String PERFORMANCE_LOG_NAME = "/SSCA_Log_%s.txt";
	public static final String PERFORMANCE_DEL_LOG_NAME = "/Delete_cloud_filelist.txt";
	/**
	 * Rotation keeps the current list and one backup; the tmp name only holds the previous backup
	 * while a rotation runs.
	 */
	public static final String PERFORMANCE_DEL_BAK_LOG_NAME = "/Delete_cloud_filelist_bak.txt";
	public static final String PERFORMANCE_DEL_BAK_TMP_LOG_NAME = "/Delete_cloud_filelist_bak_tmp.txt";

	/** max log file size (100KB) */
	public static final long MAX_LOGFILE_SIZE = 100 * 1024;
	/** performance cloud file list max count */
	public static final long MAX_DELLOGFILE_LINE = 10000;

	/***
	 * コンテキストを設定
	 * 
	 * @param cxt
	 */
	public static void setContext(Context cxt) {
		// Only the first context is kept and the header is built once; later calls skip this block
		// but still reread the log type below.
		if (m_Context == null) {
			m_Context = cxt;

			StringBuilder sb = new StringBuilder();

			String model = cxt.getResources().getString(R.string.environment_setting_sendlog_model) + " : ";
			sb.append(model
					+ Build.MODEL
					+ "\n"
					+ cxt.getResources().getString(R.string.environment_setting_sendlog_brand)
					+ " : "
					+ android.os.Build.MANUFACTURER
					+ "\n"
					+ cxt.getResources().getString(R.string.environment_setting_sendlog_OS_version)
					+ " : "
					+ android.os.Build.VERSION.RELEASE
					+ "\n"
					+ cxt.getResources().getString(R.string.environment_setting_sendlog_app_version)
					+ " : "
					+ cxt.getResources().getString(R.string.version)
					+ "\n"
					+ cxt.getResources().getString(R.string.build_version_name)
					+ " : "
					+ cxt.getResources().getString(R.string.build_version));

			fileHead = sb.toString();
		}

		// Mode : 1 for trace log, 2 for performance log
		String value = m_Context.getResources().getString(R.string.logtype);
		// Integer.parseInt throws NumberFormatException unless the resource holds a decimal
		// number; a value such as "3" parses but falls back to trace.
		m_nLogType = Integer.parseInt(value);
		if (!(m_nLogType == LOG_TYPE_TRACE || m_nLogType == LOG_TYPE_PERFORMANCE)) {
			m_nLogType = LOG_TYPE_TRACE;
		}
	}

	/***
	 * 現在の設定に表示されているログのモードを取得
	 */
	public static int getLogMode() {
		// 0 means logging is off; initLogFile also treats 1 as off in performance mode.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_Context);
		int nLogger = pref.getInt("logmode", 0);
		return nLogger;
	}

	/**
	 * 警告ログ出力
	 *
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void w(String tag, String msg){
		// Levels are compared against LOG_LEVEL, which is DEBUG (5): warning 3, info 4 and debug 5
		// pass.
		if ( LOG_LEVEL_WARNING <= LOG_LEVEL ){
			android.util.Log.w(bDefaultTagEnable ? DEFAULT_TAG : tag, msg);
			// Passing false makes addLog honour the logmode switch, and addLog records only in
			// performance mode.
			addLog(tag, msg, false);
		}
	}
	
	/**
	 * 情報ログ出力
	 *
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void i(String tag, String msg){
		if ( LOG_LEVEL_INFO <= LOG_LEVEL ){
			android.util.Log.i(bDefaultTagEnable ? DEFAULT_TAG : tag, msg);
			addLog(tag, msg, false);
		}
	}
	
	/**
	 * デバッグ用ログ出力
	 * 
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void d(String tag, String msg){
		if ( LOG_LEVEL_DEBUG <= LOG_LEVEL ){
			android.util.Log.d(bDefaultTagEnable ? DEFAULT_TAG : tag, msg);
			addLog(tag, msg, false);
		}
	}
	
	/**
	 * ログ用ログ出力
	 * 
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void v(String tag, String msg){
		// With LOG_LEVEL at 5, the test 6 <= 5 is false, so verbose messages reach neither logcat
		// nor the buffer.
		if ( LOG_LEVEL_VERBOSE <= LOG_LEVEL ) {
			android.util.Log.v(bDefaultTagEnable ? DEFAULT_TAG : tag, msg);
			addLog(tag, msg, false);
		}
	}
	
	/**
	 * ログ用ログ出力
	 * 
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void e(String tag, String msg, boolean isDebug){
		// The two-argument e reaches this overload in performance mode, with " E" added to the
		// tag. isDebug is not passed on, so addLog still checks logmode.
		if ( LOG_LEVEL_ERROR <= LOG_LEVEL ){
			android.util.Log.e(bDefaultTagEnable ? DEFAULT_TAG : tag, msg);
			addLog(tag, msg, false);
		}
	}
	
	/**
	 * エラーログ出力
	 * 
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void e(String tag,String msg){
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(m_Context);
		int nLogger = pref.getInt("logmode", 0);
		// Trace mode writes straight to the single log file; performance mode goes through the
		// leveled e overload, so the line joins the buffered per-run file.
		if (m_nLogType == LOG_TYPE_TRACE) {
			if (nLogger == 0) {
				return;
			}
			Date date = new Date();
			try {
				// A new SimpleDateFormat per call means no formatter instance is shared between
				// threads. This uses second precision, while the buffered format uses
				// milliseconds.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = sdf.format(date);
			} catch (Throwable t) {
				android.util.Log.i("debug", "Failed to get the fomat time");
			}
			// Outside a Binder transaction, this returns the current process's own id.
			int pid = Binder.getCallingPid();
			writeToSdcard(time, pid, tag, msg);
		} else {
			if (nLogger == 0) {
				return;
			}
			e(tag + " E",msg, true);
		}
	}
	
	/**
	 * エラーログ出力（例外用）
	 *
	 * @param tag ログタグ
	 * @param msg メッセージ
	 * @param t 例外
	 */
	public static synchronized void e(String tag,String msg,Throwable t){
		if(t == null){
			// A null throwable falls back to a plain error line.
			e(tag,msg);
		}else{
			// Writes the throwable summary, then its message, then one line per stack frame; each
			// line goes through the same logmode and mode checks.
			e(tag, msg + "\n                                    \t\t" + t.toString());
			e(tag,"Caught exception occourred. Exception=" + t.getMessage());
			
			// スタックトレース出力
			StackTraceElement[] el = t.getStackTrace();
			for (StackTraceElement e2 : el) {
				e(tag, e2.toString());
			}
		}
	}

	/**
	 * ログをファイルに書き込む
	 */
	private static void writeToSdcard(String time, int pid, String tag, String msg) {

		// Each entry ends with CRLF, and newLine below then adds the platform line separator.
		logMsg = time + "\t" + pid + "\t" + tag + "\t" + msg + "\r\n";
		File file;

		String logPath = "";
		// An empty data path selects the default log location; any other path gets LOG_NAME
		// appended.
		if ("".equals(PreferenceInfo.getInstance().getDataPath())) {
			logPath = com.belnonex.pfu.preference.PreferenceManager.getLogPath();
		} else {
			logPath = PreferenceInfo.getInstance().getDataPath() + LOG_NAME;
		}
		
		file = new File(logPath);

		// A missing file gets the header first, so the header comes before this entry.
		if (!file.exists()) {
			initLogFile();
		} else {
			long fileSize = file.length();
			// At 102400 bytes (100 × 1024) or more, the file is deleted and restarted with only
			// the header, so older entries are discarded, not archived.
			if (fileSize >= MAX_LOGFILE_SIZE) {
				try {
					file.delete();
					initLogFile();
				} catch (Throwable t) {
					android.util.Log.i("debug", "Failed to delete the log file which size beyond 1M");
				}
			}
		}

		BufferedWriter bf = null;
		try {
			// Append mode keeps earlier entries; the file is opened and closed for each entry.
			bf = new BufferedWriter(new FileWriter(file, true));
			bf.write(logMsg);
			bf.newLine();
			bf.flush();

		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to write to sdCard");
			t.printStackTrace();
		} finally {
			try {
				if (bf != null) {
					bf.close();
				}
			} catch (Throwable t) {
				android.util.Log.i("debug", "Failed to close the stream");
				t.printStackTrace();
			}
		}
	}

	/**
	 * ログファイルを初期化
	 */
	public static void initLogFile() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(m_Context);
		int nLogger = pref.getInt("logmode", 0);

		// Trace mode writes a header whenever logging is on. Performance mode needs a logmode
		// other than 0 and 1.
		if (m_nLogType == LOG_TYPE_TRACE) {
			if (nLogger == 0) {
				// ログの設定はオフの場合
				return;
			}
		} else {
			if (nLogger == 0 || nLogger == 1) {
				// ログの設定はオフまたはモード1の場合
				return;
			}
		}

		String path = "";
		// Builds the trace log name under the data path, or under the save folder if the data path
		// is empty.
		if ("".equals(PreferenceInfo.getInstance().getDataPath())) {
			path = com.belnonex.pfu.preference.PreferenceManager.getSaveFolderPath() +LOG_NAME;
		}else{
			path = PreferenceInfo.getInstance().getDataPath() +LOG_NAME;
		}

		BufferedWriter bufferedWriter = null;
		File file = new File(path);
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(file, true));
			// Exceptions while writing the header are swallowed, so a missing header does not stop
			// later entries.
			bufferedWriter.write(fileHead);
			bufferedWriter.newLine();

		} catch (Exception efe) {

		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.flush();
					bufferedWriter.close();
				}
			} catch (Throwable t) {
				android.util.Log.i("debug", "Failed to close the stream");
				t.printStackTrace();
			}
		}
	}

	/***
	 * ログ配列の初期化
	 */
	public static synchronized void initLogArray() {
		// Only performance mode uses the buffer, so this call does nothing in trace mode.
		if (m_nLogType != LOG_TYPE_PERFORMANCE) {
			return;
		}

		m_list.clear();
	}

	/**
	 * ログのアレイリストを追加
	 */
	public static synchronized void addLog(String tag,String msg,boolean isDebug){
		if (m_nLogType != LOG_TYPE_PERFORMANCE) {
			return;
		}
		// isDebug true records the line even when logmode is 0.
		if (!isDebug) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(m_Context);
			int nLogger = pref.getInt("logmode", 0);
			if (nLogger == 0) {
				// ログの設定はオフの場合
				return;
			}
		}

		Date date = new Date();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			time = sdf.format(date);
		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to get the fomat time");
		}
		long id = -1;
		try {
			id = Thread.currentThread().getId();
		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to get the thread id");
		}
		// Fields are tab-separated: time, thread id, optional tag, then message; a null tag gives
		// three fields instead of four.
		String strline = time + "\t" + id + "\t" + msg + "\r\n";
		if(tag != null){
			strline = time + "\t" + id + "\t" + tag + "\t" + msg + "\r\n";
		}

		m_list.add(strline);
		// A list size is never negative, so each added line is written out and the buffer is
		// emptied at once.
		if (m_list.size() >= 0) {
			saveLogArray();
		}
	}

	/**
	 * ログのアレイリストを保存
	 */
	public static synchronized void saveLogArray() {
		if (m_nLogType != LOG_TYPE_PERFORMANCE) {
			return;
		}
		// The buffer is cleared after the write even if the write failed, so lost lines are not
		// retried.
		writeToSDCard();
		m_list.clear();
	}
	
	/***
	 * ログのアレイリストをファイルに書き込む
	 */
	private static void writeToSDCard() {
		BufferedWriter bufferedWriter = null;
		String logFileName = "";
		if (m_list.size() > 0) {
			// On the first flush of the run, this creates the timestamped file and puts the header
			// first in the buffer, so each file gets the header once.
			if (logFile == null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
				String time = sdf.format(new Date());
				logFileName = String.format(PERFORMANCE_LOG_NAME, time);
				String logPath = "";
				if ("".equals(PreferenceInfo.getInstance().getDataPath())) {
					logPath = com.belnonex.pfu.preference.PreferenceManager.getSaveFolderPath() +logFileName;
				}else{
					logPath = PreferenceInfo.getInstance().getDataPath() +logFileName;
				}
				logFile = new File(logPath);
				try {
					// A creation failure is only printed; the append-mode FileWriter below still
					// tries to open the file.
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_list.add(0, fileHead + "\r\n");
			}

			try {
				bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
				for (int j = 0; j < m_list.size(); j++) {
					bufferedWriter.write(m_list.get(j));
					// Flushing after each line keeps earlier lines on disk if a later write
					// throws.
					bufferedWriter.flush();
				}
			} catch (Throwable t) {
				android.util.Log.i("debug", "Failed to write to sdCard");
				t.printStackTrace();
			} finally {
				try {
					if (bufferedWriter != null) {
						bufferedWriter.close();
					}
				} catch (Throwable t) {
					android.util.Log.i("debug", "Failed to close the stream");
					t.printStackTrace();
				}
			}
		}
	}
	
	public static void printNativeMemoryInfo(String callMethod) {
		long nativeHeapSize = Debug.getNativeHeapAllocatedSize();
		long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
		// Java heap limit minus committed heap, minus native allocated bytes, plus native free
		// bytes; logged at info level under "Memory Info".
		long realUsedHeapSize = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
				- nativeHeapSize + nativeHeapFreeSize;
		i("Memory Info", callMethod + " : available native size is = " + realUsedHeapSize + "B");
	}
	
	public static void printJavaMemoryInfo(String callMethod) {
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		// totalMemory minus freeMemory is the Java heap in use, so the result below is the limit
		// minus that amount.
		long totleUsedHeapSize = Runtime.getRuntime().totalMemory();
		long totleHeapFreeSize = Runtime.getRuntime().freeMemory();
		// Java heap limit minus the Java heap currently in use.
		long realUsedHeapSize = maxHeapSize - totleUsedHeapSize + totleHeapFreeSize;
		i("Memory Info", callMethod + " : available heap size is = " + realUsedHeapSize + "B");
	}
	
	/**
	 * 削除したファイルログを追加
	 * 
	 * @param tag ログタグ
	 * @param msg メッセージ
	 */
	public static synchronized void addDelCloudFileLog(String tag,String msg,boolean isDebug){

		// Unlike addLog, this ignores the trace/performance mode and depends only on logmode,
		// unless isDebug is true.
		if (!isDebug) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(m_Context);
			int nLogger = pref.getInt("logmode", 0);
			if (nLogger == 0) {
				// ログの設定はオフの場合
				return;
			}
		}

		Date date = new Date();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			time = sdf.format(date);
		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to get the fomat time");
			// Here a formatting failure drops the entry instead of reusing an old time.
			return;
		}
		long id = -1;
		try {
			id = Thread.currentThread().getId();
		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to get the thread id");
			return;
		}
		// The line carries time, thread id, tag and message; the parameter that receives it is
		// named pathName.
		writeDelLogToSDCard(time + "\t" + id + "\t" + tag + "\t" + msg + "\r\n");
	}
	
	/***
	 * 削除したファイルログをファイルに書き込む
	 */
	private static void writeDelLogToSDCard(String pathName) {
		BufferedWriter bufferedWriter = null;
		String delLogPath,delLogBakPath,delLogBakTmpPath;
		File delLogBakFile = null;
		
		// A null data path and an empty one both fall back to the save folder.
		if (PreferenceInfo.getInstance().getDataPath() != null && !PreferenceInfo.getInstance().getDataPath().equals("")) {
			delLogPath = PreferenceInfo.getInstance().getDataPath() + PERFORMANCE_DEL_LOG_NAME;
			delLogBakPath = PreferenceInfo.getInstance().getDataPath() + PERFORMANCE_DEL_BAK_LOG_NAME;
			delLogBakTmpPath = PreferenceInfo.getInstance().getDataPath() + PERFORMANCE_DEL_BAK_TMP_LOG_NAME;
		}else{
			delLogPath = com.belnonex.pfu.preference.PreferenceManager.getSaveFolderPath() +PERFORMANCE_DEL_LOG_NAME;
			delLogBakPath = com.belnonex.pfu.preference.PreferenceManager.getSaveFolderPath() +PERFORMANCE_DEL_BAK_LOG_NAME;
			delLogBakTmpPath = com.belnonex.pfu.preference.PreferenceManager.getSaveFolderPath() +PERFORMANCE_DEL_BAK_TMP_LOG_NAME;
		}
		boolean isCreate = false;
		//ログファイルが存在しない場合
		if (delLogFile == null) {
			// On the first call in the process, a missing file means create. An existing file is
			// adopted and counted below.
			if (!(delLogFile = new File(delLogPath)).exists()) {
				isCreate = true;
			}
		}
		
		if(!isCreate){
			FileReader fr = null;
			BufferedReader br = null;   
			String tempStr;  

			try {   
				int count=0;   
				// The whole file is read to count lines on every entry, so each call costs time in
				// proportion to the list, up to the rotation limit.
				fr = new FileReader(delLogFile);
				br = new BufferedReader(fr);
				tempStr = br.readLine();
				while(tempStr!= null){
					count++;
					tempStr = br.readLine();
				}
				br.close();
				fr.close();
				
				//count >= 10000
				if(count >= MAX_DELLOGFILE_LINE){
					// At 10000 lines: the old backup is moved to the tmp name, the full list
					// becomes the backup, the tmp copy is deleted, and a fresh list is created
					// below. A 10000-line list thus ends up as the backup, and this entry starts a
					// one-line file.
					File delLogTmpFile = null;
					delLogBakFile = new File(delLogBakPath);
					if (delLogBakFile.exists()) {
						delLogTmpFile = new File(delLogBakTmpPath);
						delLogBakFile.renameTo(delLogTmpFile);
					}
					if (delLogFile != null) {
						delLogFile.renameTo(new File(delLogBakPath));
						if(delLogTmpFile!=null && delLogTmpFile.exists()){
							delLogTmpFile.delete();
						}
					}
					isCreate = true;
				}
			} catch (FileNotFoundException e) {
				Log.e("debug", "delLogFile not exist");
				e.printStackTrace();
				// If the file vanished after being cached, a new list file is created below.
				isCreate = true;
			} catch (IOException e) {
				// Other read errors drop this entry without writing it.
				e.printStackTrace();
				return;
			} finally{
				try {
					if(br != null){
						br.close();
					}
					if(fr != null){
						fr.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(isCreate){
			if ((delLogFile = new File(delLogPath)) != null) {
				try {
					// If the file already exists, createNewFile returns false and leaves it
					// intact.
					delLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		try {
			// Append mode; the file is opened and closed for each entry.
			bufferedWriter = new BufferedWriter(new FileWriter(delLogFile, true));
			bufferedWriter.write(pathName);
			bufferedWriter.flush();
		} catch (Throwable t) {
			android.util.Log.i("debug", "Failed to write to sdCard");
			t.printStackTrace();
		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
			} catch (Throwable t) {
				android.util.Log.i("debug", "Failed to close the stream");
				t.printStackTrace();
			}
		}
	}
}
