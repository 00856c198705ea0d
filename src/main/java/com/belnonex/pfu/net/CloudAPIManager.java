/*
 * Runs cloud synchronization for the app. It holds one active cloud client chosen by service name,
 * a shared queue of files to upload or download, and the worker threads that drain that queue.
 * Callers enqueue items with addFileInfo; syncLoop picks each item with getFile and hands it to
 * syncWithCloud, which checks size, name and network limits, calls the client's upload or
 * download, writes the results to the SQLite tables and broadcasts UI updates. Errors become user
 * messages through handleError, which stores text in errorMsg and posts to a Handler that shows
 * it. Most state is static and shared across threads, and getInstance must run first because it
 * wires up the context, preferences, file manager and database that everything else reads.
 */
package com.belnonex.pfu.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.cloudapi.CloudAPI;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.cloudapi.DropBoxCoreAPI;
import com.belnonex.pfu.cloudapi.GoogleDriveAPI;
import com.belnonex.pfu.cloudapi.OneDriveAPI;
import com.belnonex.pfu.cloudapi.SugarSyncApi;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.DialogActivity;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.microsoft.graph.concurrency.ICallback;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Iterator;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.cloudapi.CloudException.CloudError;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.DiskChecker;
import java.io.File;
import java.util.Date;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import com.belnonex.pfu.ScanSnapConnectApplication.FileHandler;
import android.app.KeyguardManager;
import android.os.IBinder;
import com.belnonex.pfu.cloudapi.CloudUser;
import com.belnonex.pfu.file.FolderFileInfo;

/**
 * Service that manages the current cloud API, login and the sync and
 * delete/rename threads.
 */
/**
 * file sync service
 * 
 */
public class CloudAPIManager extends Service
{
	private static final String Tag = "CloudAPIManager";

	/**
	 * Active service client. switchCloudApi replaces it and Logout clears it. Many methods below
	 * call it directly without a null check, so a client must be selected before they run.
	 */
	private static CloudAPI m_currentCloudAPI = null;
	/**
	 * Short-lived clients used only for SugarSync renames and deletes. Each one is created, used
	 * for a single call and set back to null.
	 */
	private static CloudAPI m_renameAPI = null;
	private static CloudAPI m_deleteAPI = null;
	/**
	 * Singleton created lazily by getInstance. m_Cxt is the context passed on that first call, and
	 * every broadcast, resource lookup and network check below uses it.
	 */
	private static CloudAPIManager m_Instance = null;
	private static Context m_Cxt;

	public static final String CLOUD_ROOT_FOLDER = "/ScanSnap";

	public boolean getNeedChkFolderChange()
	{
		return m_bNeedCheckFolderChange;
	}

	public void setNeedChkFolderChange(boolean m_bNeedCheckFolderChange)
	{
		this.m_bNeedCheckFolderChange = m_bNeedCheckFolderChange;
	}

	public Boolean getIsPause()
	{
		return isPause;
	}

	public void setIsPause(Boolean isPause)
	{
		this.isPause = isPause;
	}

	/**
	 * Passes the shared database handle and the cloud path to the item's own updateDBFolderFiles,
	 * where the work is done.
	 */
	public void updateDBFolderFiles(BaseFileInfo pi, String cloudFullPath)
	{
		MyLog.addLog("CloudAPIManager", "updateDBFolderFiles begin", false);
		pi.updateDBFolderFiles(cloudFullPath, db);
		MyLog.addLog("CloudAPIManager", "updateDBFolderFiles end", false);
	}

	/**
	 * Creates and acquires the lock only when none is held, so repeated calls don't stack
	 * acquisitions. A partial lock keeps the CPU running while the screen is off. Any failure is
	 * logged and not rethrown.
	 */
	private void acquireWakeLock()
	{
		MyLog.addLog("CloudAPIManager", "acquireWakeLock begin", false);
		if (null == wakeLock)
		{
			try
			{
				MyLog.addLog("CloudAPIManager", "acquireWakeLock wakeLock==null", false);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
						getClass().getName());
				if (wakeLock != null)
				{
					MyLog.addLog("CloudAPIManager", "acquireWakeLock wakeLock!=null", false);
					wakeLock.acquire();
				}
			}
			catch (Exception e)
			{
				MyLog.addLog("CloudAPIManager", "acquireWakeLock : err occurred " + e, false);
			}
		}

		MyLog.addLog("CloudAPIManager", "acquireWakeLock end", false);
	}

	/**
	 * Releases the lock and drops the reference, so the next acquireWakeLock builds a new lock.
	 * With no lock held, the call only logs.
	 */
	private void releaseWakeLock()
	{
		MyLog.addLog("CloudAPIManager", "releaseWakeLock begin", false);
		if (null != wakeLock)
		{
			MyLog.addLog("CloudAPIManager", "releaseWakeLock wakeLock != null", false);
			wakeLock.release();
			wakeLock = null;
		}
		MyLog.addLog("CloudAPIManager", "releaseWakeLock end", false);
	}

	/**
	 * Only the first call does any setup. It stores cxt, fetches the preference, file-manager and
	 * database singletons, and opens the database into the static db field. Later calls return the
	 * same instance and ignore their argument. If the open fails, db stays null and the failure is
	 * only logged, while the database-writing methods below use db directly.
	 */
	public static CloudAPIManager getInstance(Context cxt)
	{
		MyLog.addLog("CloudAPIManager", "getInstance begin", false);
		if (m_Instance == null)
		{
			m_Instance = new CloudAPIManager();
			m_Cxt = cxt;
			m_cloudPreferenceInfo = CloudPreferenceInfo
					.getInstance();
			m_fileManager = FileManager
					.getInstance(cxt);
			dbManager = DBManager.getInstance(cxt);
			if (dbManager == null)
			{
				Log.e("CloudAPIManager", "Failed to get the dbManager.");
				MyLog.addLog("CloudAPIManager", "Failed to get the dbManager.", false);
			}

			db = dbManager.openDatabase();
			if (db == null)
			{
				Log.e("CloudAPIManager", "Failed to open DB.");
				MyLog.addLog("CloudAPIManager", "Failed to open DB.", false);
			}

		}
		return m_Instance;
	}

	/**
	 * Keeps the current client when it already has the requested class, so choosing the same
	 * service again keeps the same object and whatever state it holds. Otherwise it builds a new
	 * client. Names are matched exactly and case-sensitively, and an unknown name leaves the
	 * current client untouched. Example: with a GoogleDriveAPI current, "Dropbox" replaces it,
	 * "GoogleDrive" keeps it, and "dropbox" also keeps it.
	 */
	public void switchCloudApi(Context cxt, String cloudTypeName)
	{
		MyLog.addLog("CloudAPIManager", "switchCloudApi begin", false);
		if (cloudTypeName.equals("Dropbox"))
		{
			if (m_currentCloudAPI == null
					|| m_currentCloudAPI.getClass() != DropBoxCoreAPI.class)
			{
				m_currentCloudAPI = new DropBoxCoreAPI(cxt);
			}

		}
		else if (cloudTypeName.equals("GoogleDrive"))
		{
			if (m_currentCloudAPI == null
					|| m_currentCloudAPI.getClass() != GoogleDriveAPI.class)
			{
				m_currentCloudAPI = new GoogleDriveAPI(cxt);
			}
		}
		else if (cloudTypeName.equals("OneDrive"))
		{
			if (m_currentCloudAPI == null
					|| m_currentCloudAPI.getClass() != OneDriveAPI.class)
			{
				m_currentCloudAPI = new OneDriveAPI(cxt);
			}
		}
		else if (cloudTypeName.equals("Sugarsync"))
		{
			if (m_currentCloudAPI == null
					|| m_currentCloudAPI.getClass() != SugarSyncApi.class)
			{
				m_currentCloudAPI = new SugarSyncApi(cxt);
			}
		}
		MyLog.addLog("CloudAPIManager", "switchCloudApi end", false);
	}

	/**
	 * Returns false when no client is selected; otherwise the client decides.
	 */
	public Boolean UseAuthentication()
	{
		if (m_currentCloudAPI != null)
			return m_currentCloudAPI.UseAuthentication();
		return false;
	}

	public Intent AuthenticationActivity()
	{
		MyLog.addLog("CloudAPIManager", "AuthenticationActivity begin", false);
		if (m_currentCloudAPI != null)
		{
			MyLog.addLog("CloudAPIManager", "AuthenticationActivity end  m_currentCloudAPI != null", false);
			return m_currentCloudAPI.AuthenticationActivity();
		}
		else
		{
			MyLog.addLog("CloudAPIManager", "AuthenticationActivity end  m_currentCloudAPI = null", false);
			return null;
		}
	}

	/**
	 * Hands the result of the provider's sign-in screen to the client. Any exception becomes a
	 * network error message instead of being rethrown, so the caller never sees a failure from
	 * this call.
	 */
	public void onAuthenticationActivityResult(int request, Intent data)
	{
		MyLog.addLog("CloudAPIManager", "onAuthenticationActivityResult begin", false);
		if (m_currentCloudAPI != null)
		{
			try
			{
				m_currentCloudAPI.onAuthenticationActivityResult(request, data);
			}
			catch (Exception e)
			{
				handleError(CloudException.CloudError.NETWORK_ERROR);
				MyLog.e("CloudAPIManager", "onAuthenticationActivityResult", e);
			}
		}
		MyLog.addLog("CloudAPIManager", "onAuthenticationActivityResult end", false);
	}

	public void onLoginResume()
	{
		MyLog.addLog("CloudAPIManager", "onLoginResume begin", false);
		if (m_currentCloudAPI != null)
			m_currentCloudAPI.onLoginResume();
		MyLog.addLog("CloudAPIManager", "onLoginResume end", false);
	}

	/**
	 * @throws CloudException CloudException
	 */
	public void Login() throws CloudException
	{
		// On failure the error is shown to the user through handleError and then rethrown, so
		// callers should not report it a second time. On success m_bNotifyNetWork is re-armed,
		// which lets the next network failure during sync produce a message.
		MyLog.addLog("CloudAPIManager", "Login begin", false);
		if (m_currentCloudAPI != null)
		{
			try
			{
				m_currentCloudAPI.Login();
			}
			catch (CloudException ce)
			{
				ce.printStackTrace();
				handleError(ce.getErrorCode());

				MyLog.addLog("CloudAPIManager", "Login CloudException errorCode:" + ce.getErrorCode(), false);
				MyLog.e("CloudAPIManager", "Login CloudException", ce);
				throw ce;
			}
			m_bNotifyNetWork = true;
		}
		MyLog.addLog("CloudAPIManager", "Login end", false);
	}

	/**
	 * Same as Login() but passes the callback to the client. Only exceptions thrown directly by
	 * that call are handled here; the rethrow and the re-arming of m_bNotifyNetWork work the same
	 * way.
	 */
	public void Login(ICallback<Void> callback) throws CloudException
	{
		MyLog.addLog("CloudAPIManager", "Login(Callback) begin", false);
		if (m_currentCloudAPI != null)
		{
			try
			{
				m_currentCloudAPI.Login(callback);
			}
			catch (CloudException ce)
			{
				ce.printStackTrace();
				handleError(ce.getErrorCode());
				MyLog.addLog("CloudAPIManager", "Login CloudException errorCode:" + ce.getErrorCode(), false);
				MyLog.e("CloudAPIManager", "Login CloudException", ce);
				throw ce;
			}
			m_bNotifyNetWork = true;
		}
		MyLog.addLog("CloudAPIManager", "Login(Callback) end", false);
	}

	/**
	 * Selects the client for cloudTypeName first, then logs in with the credentials. Unlike the
	 * other overloads, a failure is logged and rethrown without posting a user message.
	 */
	public void Login(Context cxt, String cloudTypeName, String email, String sPWd)
			throws CloudException
	{
		MyLog.addLog("CloudAPIManager", "Login(...) begin", false);
		switchCloudApi(cxt, cloudTypeName);
		if (m_currentCloudAPI != null)
		{
			try
			{
				m_currentCloudAPI.Login(email, sPWd);
			}
			catch (CloudException e)
			{
				Log.e(Tag, "login fail");
				MyLog.addLog("CloudAPIManager", "login fail" + e, false);
				throw e;
			}
			m_bNotifyNetWork = true;
		}
		MyLog.addLog("CloudAPIManager", "Login(...) end", false);
	}

	/**
	 * The argument goes to the client unchanged. addFileInfo passes the stored cloud token here,
	 * not a service name.
	 */
	public boolean isLogin(String cloudType)
	{
		MyLog.addLog("CloudAPIManager", "isLogin begin", false);
		if (m_currentCloudAPI == null)
		{
			MyLog.addLog("CloudAPIManager", "isLogin end with m_currentCloudAPI == null", false);
			return false;
		}
		else
		{
			MyLog.addLog("CloudAPIManager", "isLogin end with m_currentCloudAPI.isLogin", false);
			return m_currentCloudAPI.isLogin(cloudType);
		}
	}

	/**
	 * Starts a second thread that runs syncLoop. That loop runs only while m_bSyncLoop is true;
	 * m_bDelRenameLoop does not control it, so the thread returns at once if m_bSyncLoop is false.
	 * Returns true as soon as the thread has started.
	 */
	public boolean startDelRenameLoop()
	{
		MyLog.addLog("CloudAPIManager", "startDelRenameLoop begin", false);
		m_bDelRenameLoop = true;
		try
		{
			// Throwables from the loop are caught inside the thread, so it ends with a log entry
			// instead of an uncaught exception.
			m_threadDelRename = new Thread(null, new Runnable()
			{
				public void run()
				{
					try
					{
						syncLoop();
					}
					catch (Throwable tr)
					{
						MyLog.e("CloudAPIManager", "startDelRenameLoop Unknown error in the startDelReNameLoop thread.", tr);
						tr.printStackTrace();
					}
				}
			}, "Sync Loop");
			m_threadDelRename.start();
			MyLog.addLog("CloudAPIManager", "startDelRenameLoop end with true", false);
			return true;
		}
		catch (Throwable tr)
		{
			MyLog.e("CloudAPIManager", "startDelRenameLoop Failed to start delete Loop thread.", tr);
			return false;
		}
	}

	/**
	 * Gets the notification service from m_Cxt and prepares a Notification with the app icon, the
	 * current time and FLAG_AUTO_CANCEL, which removes the notification when it is tapped.
	 */
	private void initNotification()
	{
		MyLog.addLog("CloudAPIManager", "initNotification begin", false);
		notiMng = (NotificationManager) m_Cxt
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon1;
		notification.when = System.currentTimeMillis();

		notification.flags = Notification.FLAG_AUTO_CANCEL;

		MyLog.addLog("CloudAPIManager", "initNotification end", false);
	}

	/**
	 * Sets the run flag before the thread starts so that syncLoop's outer while loop runs. The
	 * thread first stores the current network permission in m_bAvailablebNetwork and then empties
	 * the queue, so items queued before this call are dropped.
	 */
	public boolean startSyncLoop()
	{
		MyLog.addLog("CloudAPIManager", "startSyncLoop begin", false);
		m_bSyncLoop = true;

		initNotification();
		try
		{
			m_threadSync = new Thread(null, new Runnable()
			{
				public void run()
				{
					try
					{
						m_bAvailablebNetwork = isWIFIOnlyNetwork(m_Cxt);
						m_synclist.clear();

						syncLoop();
					}
					catch (Throwable tr)
					{
						// Printing log to logcat
						Log.e("CloudAPIManager", "Unknown error in the startSynLoop thread." + tr, tr);

						// Getting stack trace
						Writer writer = new StringWriter();

						// The stack trace is rendered into a string so it can be written to the
						// app's own log as well as to logcat.
						PrintWriter printWriter = new PrintWriter(
								writer);
						tr.printStackTrace(printWriter);
						printWriter.close();

						String error = writer.toString();
						try
						{
							writer.close();
						}
						catch (IOException e2)
						{
							e2.printStackTrace();
						}

						MyLog.addLog("CloudAPIManager", error, true);
						tr.printStackTrace();
						// Restart the loop after an unexpected error
						run();
					}
				}
			}, "Sync Loop");
			m_threadSync.start();
			MyLog.addLog("CloudAPIManager", "startSyncLoop end with true", false);
			return true;
		}
		catch (Throwable tr)
		{
			if (m_threadSync != null)
				m_threadSync.start();
			MyLog.addLog("CloudAPIManager", "startSyncLoop Failed to start Syncs Loop thread." + tr, false);
			MyLog.addLog("CloudAPIManager", "startSyncLoop end with false", false);
			return false;
		}
	}

	// Returns the newest queued file that is clicked, in progress or failed on the network
	private BaseFileInfo getFile()
	{
		// Scans from the tail. addFileInfo inserts with addFirst, so the tail holds the
		// earliest-queued item, and the first eligible entry found from there is the oldest one
		// still waiting. Eligible means status 1, 2 or 5. Example: with the queue [X status 0, Y
		// status 5, Z status 3] from head to tail, Z is skipped and Y is returned.
		BaseFileInfo fi = null;
		if (m_synclist != null && m_synclist.size() > 0)
		{
			for (int i = m_synclist.size() - 1; i >= 0; i--)
			{
				fi = m_synclist.get(i);
				if (fi.getSyncStatus() == Status_User_Clicked || fi.getSyncStatus() == Status_Doing
						|| fi.getSyncStatus() == Status_Network_Failed)
				{
					return fi;
				}
			}
		}
		return null;
	}

	public static final int ACTION_CLOUDSYNC_CANCEL = 0;
	public static final int ACTION_CLOUDSYNC_UPLOAD = 1;
	public static final int ACTION_CLOUDSYNC_DOWNLOAD = 2;

	/**
	 * Codes matching the values returned by getNetworkType. That method uses the literals 0, 1 and
	 * 2 rather than these names.
	 */
	public static final int Network_Type_Disconnect = 0;
	public static final int Network_Type_Wifi = 1;
	public static final int Network_Type_3G4G = 2;

	/**
	 * Sync status held on each item. getFile only picks 1, 2 and 5. After a pass, syncLoop keeps
	 * an item queued at 1, 2, 5 or 7 and removes it at any other value.
	 */
	public static final int Status_No_Start = 0;
	public static final int Status_User_Clicked = 1;
	public static final int Status_Doing = 2;
	public static final int Status_Succeeded = 3;
	public static final int Status_Failed = 4;
	public static final int Status_Network_Failed = 5;

	public static final int GetFileInfo_PDF_JPG_FOLDER = 0;
	public static final int GetFileInfo_PDF_JPG = 1;
	public static final int GetFileInfo_PDF = 2;
	public static final int GetFileInfo_JPG = 3;

	/**
	 * Rename outcome codes. renameCloudFile returns the literals 1, 2 and 3, which equal OK, FAIL
	 * and WAIT.
	 */
	public static final int CLOUD_RENAME_OK = 1;
	public static final int CLOUD_RENAME_FAIL = 2;
	public static final int CLOUD_RENAME_WAIT = 3;
	public static final int CLOUD_RENAME_FILEEXIST = 4;
	public static final int LOCAL_RENAME_FILENAME_TOOLONG = 5;
	public static final int CLOUD_NEW_NAME_FILEEXIST = 6;

	/**
	 * Sync action held on each item. syncWithCloud downloads on 2 and 7 and uploads on 1 and 6.
	 * Action 1 refuses a file that already exists in the cloud, and 6 refuses one that is missing
	 * there. Action 2 inserts database rows after a download, while 7 updates rows that already
	 * exist. 5 is set by classifyList when the stored cloud time differs from the cloud's.
	 */
	public static final int No_Operation = 0;
	public static final int Upload_to_Cloud = 1;
	public static final int DownLoad_to_Local = 2;
	public static final int Delete_Cloud_file = 3;
	public static final int Delete_Local_file = 4;
	public static final int User_Choice = 5;
	public static final int User_Choice_Upload = 6;
	public static final int User_Choice_DownLoad = 7;
	/**
	 * These two are status values, not actions. 6 is written by stopSyncLoop and checked by
	 * syncWithCloud after a download; 7 is one of the statuses syncLoop keeps queued.
	 */
	public static final int Status_User_Cancel = 6;
	public static final int Status_Edit = 7;

	/**
	 * Set by the sync thread at start to the result of isWIFIOnlyNetwork.
	 */
	public static boolean m_bAvailablebNetwork = false;

	/**
	 * Shared work queue. addFileInfo pushes at the head, getFile reads from the tail, and syncLoop
	 * removes entries after a pass. Several of these sites synchronize on the list itself, so that
	 * monitor is the lock to take when touching the queue from another thread.
	 */
	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();

	/**
	 * Names collected by classifyFileInfo for entries that exist only in the cloud.
	 * getProperFilePath treats a candidate path equal to one of them as taken. This class adds
	 * entries and never removes them.
	 */
	public static ArrayList<String> m_CloudOnlyFileName = new ArrayList<String>();

	/**
	 * volatile so that the sync threads see changes made by stopSyncLoop, Logout and startSyncLoop
	 * without extra locking.
	 */
	public static volatile boolean m_bSyncLoop = false;
	private static volatile boolean m_bDelRenameLoop = false;
	private static CloudException m_cloudException = null;

	public static Boolean m_bUpLoading = false;// whether UpLoad File To Cloud

	private static Thread m_threadSync = null;
	private static Thread m_threadDownSync = null;
	private static Thread m_threadDelRename = null;

	/**
	 * Pending delete and rename items. stopSyncLoop clears this list and isSyncDelRename counts
	 * it.
	 */
	private static LinkedList<BaseFileInfo> m_DelRenameList = new LinkedList<BaseFileInfo>();

	/**
	 * Shared database handle opened in getInstance and reopened by saveCloudFileInfoToDB. Several
	 * writers synchronize on it before updating or deleting rows.
	 */
	private static SQLiteDatabase db = null;

	private static DBManager dbManager = null;

	private static FileManager m_fileManager = null;

	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	/**
	 * 2 GiB, that is 2 × 1024³ = 2,147,483,648 bytes. OneDrive downloads are refused at or above
	 * this size, other services only above it. So a file of exactly 2,147,483,648 bytes downloads
	 * everywhere except OneDrive.
	 */
	private static long MAX_DOWNLOAD_SIZE = 2L * 1024 * 1024 * 1024;

	private static String m_strAccessToken = null;
	public static NotificationManager notiMng = null;

	/**
	 * Monitor held by syncLoop while one item is being synced. notifyAll after each item wakes any
	 * thread waiting on it.
	 */
	public static Object m_objRefreshWait = new Object();

	/**
	 * Set by cancelDownlad and read by DownLoadRunnable after the preview download returns or
	 * throws. The runnable clears it at start and again after handling a cancel.
	 */
	public static boolean cancelFlag = false;

	/**
	 * Set by isSyncContinue to tell syncWithCloud that a transfer was stopped on purpose.
	 * syncWithCloud clears it once the transfer call has returned or thrown.
	 */
	public static boolean m_bStopSync = false;
	/**
	 * State of the single-file preview download run by DownLoadRunnable. bDownloadFinished goes
	 * false at start and is set back to true on the path-check, success, cancel and error paths.
	 */
	public static boolean bDownloadFinished = true;
	public static boolean bDownloadSuccess = false;

	/**
	 * Reference supplied by setConnectServiceRef. While it is null, the network checks skip the
	 * connected-device test and accept any WiFi connection.
	 */
	private static ConnectionManager m_cM = null;

	private int i = 0;

	/**
	 * Per-batch counters, reset to zero by syncLoop whenever the queue becomes empty.
	 */
	private int downLoadFileCount = 0;
	private int uploadFileCount = 0;
	private int updateFileCount = 0;
	private Notification notification = null;

	/**
	 * Items whose cloud rename was put off while offline. renameCloudFile adds to this list, and
	 * syncLoop drains it through AutoRename once isWIFIOnlyNetwork allows traffic again.
	 */
	private ArrayList<BaseFileInfo> waitRenameList = new ArrayList<BaseFileInfo>();

	public boolean m_bFirstTimeSyncAfterLogin = false;
	public int m_nUserChoiceAction = No_Operation;

	/**
	 * Scratch list of uploaded local files that no longer match any cloud entry. It is filled and
	 * cleared within a single classifyFileInfo call.
	 */
	private final ArrayList<BaseFileInfo> wrk_DelFileList = new ArrayList<BaseFileInfo>();

	PowerManager.WakeLock wakeLock = null;

	private int m_nDownloadNotifyId = 1;
	private int m_nUploadNotifyId = -1;
	/**
	 * Gate for network-type error messages. A failure posts a message only while this is true and
	 * then clears it, so a run of failures shows a single message. Successful transfers, login and
	 * an empty queue set it back to true; stopSyncLoop turns it off.
	 */
	private boolean m_bNotifyNetWork = true;

	/**
	 * Message text shared with the two Handlers. Callers may set it before posting, handleError
	 * overwrites it only for codes it maps, and the handler clears it after showing it.
	 */
	private String errorMsg = null;
	private String m_strCloudRootPath = "";
	private boolean m_bNeedCheckFolderChange = false;
	/**
	 * Polled by showMergerDialog; the dialog side must set it to false to release the waiting
	 * thread.
	 */
	public volatile boolean isBeWaitClick = true;

	/**
	 * Created with the no-argument constructor, so it delivers to the Looper of the thread that
	 * constructs this instance. Message 1 shows errorMsg as a dialog activity on API level 28 and
	 * above, or as an 8-second toast below that. Any other message uses showMyToastOrDialog for 5
	 * seconds. With or without text, it then refreshes the main list and sends 1002 to the title
	 * handler.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			MyLog.addLog("CloudAPIManager", " hanglMessage begin", false);
			if (errorMsg != null)
			{

				if (msg.what == 1)
				{
					if (OSUtils.getAPILevel() > 27)
					{
						new DialogActivity();

						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
						// a context that is not an activity.
						Intent intent = new Intent(m_Cxt, DialogActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("message", errorMsg);
						m_Cxt.startActivity(intent);
					}
					else
					{

						MyToast.showMyToast(m_Cxt, errorMsg, true,
								8000);
					}
				}
				else
				{

					MyToast
							.showMyToastOrDialog(m_Cxt, errorMsg, true,
									5000);
				}
			}
			MainActivity.notifiyData();
			MainActivity.mTitleHhandler
					.sendEmptyMessage(1002);
			// Clearing the text means a later message with no new text only refreshes the UI.
			errorMsg = null;
			super.handleMessage(msg);
			MyLog.addLog("CloudAPIManager", " hanglMessage  end", false);
		}

	};

	/**
	 * Same display rules as handler, but it also passes an 8-second time to the dialog activity.
	 * It does not refresh the main list or the title. The preview download path uses it through
	 * handlePreviewError.
	 */
	private Handler previewHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			MyLog.addLog("CloudAPIManager", " previewHandler hanglMessage begin", false);
			if (errorMsg != null)
			{

				if (msg.what == 1)
				{
					if (OSUtils.getAPILevel() > 27)
					{
						new DialogActivity();

						Intent intent = new Intent(m_Cxt, DialogActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("message", errorMsg);
						intent.putExtra("time", 8000);
						m_Cxt.startActivity(intent);
					}
					else
					{

						MyToast.showMyToast(m_Cxt, errorMsg, true,
								8000);
					}
				}
				else
				{

					MyToast
							.showMyToastOrDialog(m_Cxt, errorMsg, true,
									5000);
				}
			}
			errorMsg = null;
			super.handleMessage(msg);
			MyLog.addLog("CloudAPIManager", " previewHandler hanglMessage  end", false);
		}

	};

	/**
	 * syncLoop unboxes this flag on every wait step, so it must not be set to null. While it is
	 * true, the loop stays in its 100 ms wait.
	 */
	public Boolean isPause = false;

	/**
	 * Drains m_synclist one item at a time until m_bSyncLoop turns false. Each pass waits until
	 * the queue is non-empty, isWIFIOnlyNetwork allows traffic and the loop isn't paused. It then
	 * runs any deferred renames, takes an item from getFile under the queue lock, and syncs it
	 * while holding m_objRefreshWait. Finally it drops the item from the queue unless its status
	 * asks for a retry or shows it is still active.
	 */
	public void syncLoop() throws CloudException {
		MyLog.addLog("CloudAPIManager", "syncLoop begin", false);
		while (m_bSyncLoop) {
			BaseFileInfo info = null;
			// Wait until there is something to sync, the network allows it and sync is not paused.
			boolean bWiFi = isWIFIOnlyNetwork(m_Cxt);
			// m_bSyncLoop is checked after each 100 ms sleep, so a stop request ends the thread
			// quickly even while it is idle. The network permission is also re-read on each step.
			while (0 == m_synclist.size() || !bWiFi || isPause) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					MyLog.e("CloudAPIManager", "syncLoop error occured .", e);
				}
				if (false == m_bSyncLoop) {
					MyLog.addLog("CloudAPIManager", "syncLoop end with m_bSyncLoop = false", false);
					return;
				}
				bWiFi = isWIFIOnlyNetwork(m_Cxt);
				// Stop waiting when files wait to be renamed.
				if (bWiFi) {
					// Pending renames need no queued item, so they break the wait even when the
					// queue is empty, as long as traffic is allowed.
					if (!waitRenameList.isEmpty()) {
						break;
					}
				}
			}
			if (!(waitRenameList == null || waitRenameList.isEmpty())) {
				// rename the files that wait for renaming
				AutoRename();
			}

			// get file information.
			synchronized (m_synclist) {
				try {
					// With no eligible item, continue restarts the outer loop without syncing
					// anything.
					info = getFile();
					if (null == info) {
						continue;
					}
				} catch (Exception e) {
					MyLog.e("CloudAPIManager", "syncLoop Exception  ", e);
				}
			}

			// sync file with cloud.
			synchronized (m_objRefreshWait) {
				// Holding m_objRefreshWait for the whole transfer keeps other threads that
				// synchronize on it waiting until this item is done; notifyAll then wakes them.
				syncWithCloud(info);
				m_objRefreshWait.notifyAll();
			}

			synchronized (m_synclist) {
				try {
					// Delete from the sync list. Operation just after
					// syncWithCloud() is completed.
					if (info != null && info.getSyncStatus() != 1 
							&& info.getSyncStatus() != 2
							&& info.getSyncStatus() != 7
							&& info.getSyncStatus() != 5) {
						m_synclist.remove(info);
					}
					// When the queue empties, the batch is over: the counters return to zero and
					// m_bNotifyNetWork is re-armed so the next batch can report a network failure
					// again.
					if (0 == m_synclist.size()) {
						// clear counter
						downLoadFileCount = 0;
						uploadFileCount = 0;
						updateFileCount = 0;
						m_bNotifyNetWork = true;
					}
				} catch (Exception e) {
					MyLog.addLog("CloudAPIManager", "syncLoop Exception " + e, false);
				}
			}
			m_bUpLoading = false;
		}
		MyLog.addLog("CloudAPIManager", "syncLoop end", false);
	}
	
	/**
	 * Runs every deferred rename in waitRenameList and removes each entry after one attempt,
	 * whatever the result, so a failed rename is not retried by this loop. A folder (type 3)
	 * renames itself when an original name is recorded, then renames each queued child with bFile
	 * true, broadcasting progress after each child. Any other item that renames successfully
	 * briefly shows 100% and goes back to its pre-sync status.
	 */
	private void AutoRename() {
		MyLog.addLog("CloudAPIManager", "AutoRename begin", false);
		Intent intent = new Intent();
		intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
		for (Iterator<BaseFileInfo> iterator = waitRenameList.iterator(); iterator.hasNext();) {
			BaseFileInfo info = iterator.next();
			int type = info.getFileType();
			if (type == 3) {
				if (info.getStrOriName() != null && !info.getStrOriName().equals("")) {
					renameCloudFile(info, false);
				}
				if (info.m_renameList != null && !info.m_renameList.isEmpty()) {
					Iterator<BaseFileInfo> iter2 = info.m_renameList.iterator();
					int i = 0;
					for (; iter2.hasNext();) {
						BaseFileInfo subInfo = iter2.next();
						renameCloudFile(subInfo, true);
						i++;
						// Integer progress. With 4 queued children the bar goes 25, 50, 75, 100;
						// with 3 it goes 33, 66, 100.
						info.setProgress((i * 100) / info.m_renameList.size());
						m_Cxt.sendBroadcast(intent);
					}
					info.m_renameList.clear();
				}
			} else {
				int iRet = renameCloudFile(info, false);
				// AutoRename success!
				if (iRet == 1) {
					// Items still queued for sync keep their own progress display, so only items
					// not in m_synclist get the 100% flash, which is held for 300 ms.
					if (!m_synclist.contains(info)) {
						info.setProgress(100);
						m_Cxt.sendBroadcast(intent);
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							MyLog.e("CloudAPIManager", "AutoRename()", e);
							e.printStackTrace();
						}
					}
					info.setSyncStatus(info.getPreSyncStatus());
					info.setProgress(0);
					m_Cxt.sendBroadcast(intent);
				}
			}
			iterator.remove();
		}
		MyLog.addLog("CloudAPIManager", "AutoRename end", false);
	}

	/**
	 * Records a failed transfer on the item. With bSyncOK true, the failure is treated as a
	 * network interruption: the status becomes 5 so getFile picks the item up again, and progress
	 * is reset for non-folder downloads and for uploads other than a folder's first upload. With
	 * bSyncOK false, the outcome depends on the action, as traced in the switch below.
	 */
	private void setStatusSyncFailed(BaseFileInfo info, boolean bSyncOK) {
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed begin", false);
		int action = info.getSyncAction();
		if (bSyncOK) {
			info.setSyncStatus(5);
			if(info.getSyncAction()==2||info.getSyncAction()==7){
				if (info.getFileType()!=3) {
					info.setProgress(0);
				} 
			}else if(info.getSyncAction()==1||info.getSyncAction()==6){
				// For a folder's first upload (action 1) after its cloud folder was created, the
				// folder switches to action 6 and is written to the cloud table. The folder and
				// its pages in m_syncList are flagged as locally edited. Pages in m_syncSuccList
				// get their cloud time, uploaded flag and remote path stored and are added to the
				// cloud table. The jpg-folder-created preference flag is then cleared.
				if (info.getFileType()== 3 && info.getSyncAction()== 1) {
					if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
						for (BaseFileInfo subInfo : info.m_syncList) {
							subInfo.setIsLocalEdit(true);
							subInfo.updateLocalEditToDB(db, 1, "folder_info");
						}
						info.setIsLocalEdit(true);
						info.updateLocalEditToDB(db, 1, "file_info");
						info.setSyncAction(6);
						if (info.getCloudLastModifyDate() != null) {
							info.updateCloudModifyTimeToDB(db,
									info.getCloudLastModifyDate().getTime(), "file_info");
						}
						info.updateRemotePathToDB(db, info.getRemotePath(), "file_info");
						m_fileManager.addToCloudDB(info, false);
						if (info.m_syncSuccList != null && info.m_syncSuccList.size() > 0) {
							for (BaseFileInfo subInfo : info.m_syncSuccList) {
								if (subInfo.getCloudLastModifyDate() != null) {
									subInfo.updateCloudModifyTimeToDB(db, subInfo
											.getCloudLastModifyDate().getTime(),
											"folder_info");
								}
								subInfo.updateIsUploadedToDB(db, 1,"folder_info");
								subInfo.updateRemotePathToDB(db, subInfo.getRemotePath(),"folder_info");
								m_fileManager.addToCloudDB(subInfo, false);
							}
						}
						m_cloudPreferenceInfo.setJpgFolderCreated(false);
					}
				}else{
					info.setProgress(0);
				}
			}

		} else {
			// Failure outcomes by action. For 0 and 5: back to queued (1) when the item has local
			// edits, otherwise action 5 with status 0. For 1 and 2: failed (4). For 7: failed, and
			// marked as needing download in memory and in the database. For 6: failed, with the
			// local-edit flag kept set in memory and in file_info. Non-folder items also have
			// their progress reset for 1, 2, 6 and 7.
			switch (action) {
			case 0:							
			case 5:
				if (info.isLocalEdit()) {				
					 //should add ,when resync ,ui display resync animation
					info.setSyncStatus(1);
				} else {
					info.setProgress(0);
					info.setSyncAction(5);
					info.setSyncStatus(0);
				}
				break;
			case 1:
			case 2:
				info.setSyncStatus(4);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 7:
				info.setSyncStatus(4);
				info.setIsNeedDownload(1);
				FileManager.updateNeedDownload(info, 1);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 6:
				info.setSyncStatus(4);
				info.setIsLocalEdit(true);				
				info.updateLocalEditToDB(db, 1, "file_info");
				if (info.getFileType()!=3) {
					info.setProgress(0);
					}	
				break;
			default:
				break;
			}
		}
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed end", false);
	}
	
	/**
	 * Variant used by the preview download, and it never sets status 5. With bSyncOK true, or for
	 * a failed action 2, the item returns to status 0 with no progress. Action 7 is handled like 0
	 * and 5: a failed re-download goes back to queued when edited locally, otherwise to action 5
	 * with status 0, instead of being marked failed as in setStatusSyncFailed.
	 */
	private void setSingleStatusSyncFailed(BaseFileInfo info, boolean bSyncOK) {
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed begin", false);
		int action = info.getSyncAction();
		if (bSyncOK) {
			info.setProgress(0);
			info.setSyncStatus(0);
		} else {
			switch (action) {
			case 0:							
			case 5:
			case 7:
				if (info.isLocalEdit()) {				
					 //should add ,when resync ,ui display resync animation
					info.setSyncStatus(1);
				} else {
					info.setProgress(0);
					info.setSyncAction(5);
					info.setSyncStatus(0);
				}
				break;
			case 2:
				info.setProgress(0);
				info.setSyncStatus(0);
				break;
			case 1:
				info.setSyncStatus(4);
				if (info.getFileType()!=3) {
					info.setProgress(0);
				}
				break;
			case 6:
				info.setSyncStatus(4);
				info.setIsLocalEdit(true);				
				info.updateLocalEditToDB(db, 1, "file_info");
				if (info.getFileType()!=3) {
					info.setProgress(0);
					}	
				break;
			default:
				break;
			}
		}
		MyLog.addLog("CloudAPIManager", "setStatusSyncFailed end", false);
	}
	
	/**
	 * Performs one transfer for the item and records the outcome on the item, in the database and
	 * in the UI. It returns false for a null item, a stopped loop, no client, no login, a type-4
	 * item, the guard checks that reject an item, and a transfer stopped through m_bStopSync.
	 * Otherwise it returns true, even when the transfer failed and was recorded as failed.
	 * Downloads (2, 7) and uploads (1, 6) each have their own guards, transfer call and error
	 * handling; any other action does nothing and returns true.
	 */
	public boolean syncWithCloud(BaseFileInfo fileInfoToSyn) throws CloudException {
		// Download or upload the item according to its sync action.
		MyLog.addLog("CloudAPIManager", "syncWithCloud begin", false);
		if (fileInfoToSyn == null) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && fileInfoToSyn == null", false);
			return false;
		}
		// When we set synchronous loop is false, we should no more sync any file.
		if (!m_bSyncLoop) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && fileInfoToSyn == false", false);
			return false;
		}

		if (m_currentCloudAPI == null) {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && m_currentCloudAPI == null", false);
			return false;
		} else if (m_currentCloudAPI.isLogin(m_cloudPreferenceInfo.getCloudToken())) {
			
			// Type-4 entries are never transferred themselves; isSyncFile covers them by matching
			// the paths of items inside them.
			if(fileInfoToSyn.getFileType()==4)
				return false;
			fileInfoToSyn.getSyncStatus();
			int action = fileInfoToSyn.getSyncAction();
			if (action == 2 || action == 7) {
				MyLog.addLog("CloudAPIManager", "syncWithCloud download ", false);
				// When DiskChecker rejects the item's size, every queued item except uploads is
				// cancelled through removeSyncItems(2), and the UI is told the store is
				// unavailable.
				if(!DiskChecker.isStroageAvi(fileInfoToSyn.getSize())){
					removeSyncItems(2);
					Intent intent=new Intent();
					intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.store.notavialiable");
					m_Cxt.sendBroadcast(intent);
					MyLog.addLog("CloudAPIManager", "CloudException end wiht false &&DiskChecker.isStroageAvi()==false", false);
					return false;
				}
				
				// The name plus ".tmp" must pass checkFilePath. Otherwise the item is marked
				// failed by action and the name-too-long message is shown.
				if (!m_fileManager.checkFilePath(fileInfoToSyn.getName() + ".tmp")) {
					this.setStatusSyncFailed(fileInfoToSyn, false);
					handleError(CloudError.FILE_NAME_OR_PATH_TOO_LONG);
					return false;
				}
				
				// Status 2 marks the item as in progress before the broadcast, so the list shows
				// the transfer starting. isSyncFile and isSyncContinue also look for this status.
				fileInfoToSyn.setSyncStatus(2);
				Intent intent = new Intent();
				intent.setAction(
						"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(intent);
				
				try {
					PreferenceInfo preferenceInfo = PreferenceManager.getInstance(
							ServiceBindActivity.curContext).getInfo();
					String remoteParentFolderPath = new String(preferenceInfo.getDataPath());
					getProperFilePath(fileInfoToSyn, remoteParentFolderPath);
					
					// The local target is the data path from the app preferences. The item's
					// folder path and full path point there before the transfer starts.
					fileInfoToSyn.setCloudFolderPath(remoteParentFolderPath);
					fileInfoToSyn.setStrFullPathName(remoteParentFolderPath + File.separator
							+ fileInfoToSyn.getName());
					
					// Fail to download file which is greater than 2GB size.
					// We will not download the file so update the local type to be cloud only.
					if (fileInfoToSyn.getFileType() == 3) {
						// For a folder, the cloud listing is refreshed first and m_syncList is
						// filled with the pages to fetch. A single page over the size limit makes
						// the whole folder local type 1 and resets it to action 0 and status 0.
						// Its page count and size are recomputed from the pages it already has, it
						// is saved and removed from the queue, and the limit message is shown.
						this.refreshFolderInfoBeforeSync(fileInfoToSyn, action);
						
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_syncList) {
							fileInfo.setFolderLevel(fileInfoToSyn.getFolderLevel() + 1);
							if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
								if (fileInfo.getCloudFileSizeFromDB(db) >= MAX_DOWNLOAD_SIZE) {
									fileInfoToSyn.setFileLocalType(1);
									m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
								
									fileInfoToSyn.setSyncAction(0);
									fileInfoToSyn.setSyncStatus(0);
									fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
									long totalSize = 0;
									for (BaseFileInfo tempInfo: fileInfoToSyn.m_SubFileList) {
										totalSize += tempInfo.getSize();
									}
									fileInfoToSyn.setSize(totalSize);
									fileInfoToSyn.updateFolderToDB(db);
									m_synclist.remove(fileInfoToSyn);
									handleError(CloudError.MAX_DOWNLOAD_SIZE);
									return false;
								}
							} else {
								if (fileInfo.getCloudFileSizeFromDB(db) > MAX_DOWNLOAD_SIZE) {
									fileInfoToSyn.setFileLocalType(1);
									m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
								
									fileInfoToSyn.setSyncAction(0);
									fileInfoToSyn.setSyncStatus(0);
									fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
									long totalSize = 0;
									for (BaseFileInfo tempInfo: fileInfoToSyn.m_SubFileList) {
										totalSize += tempInfo.getSize();
									}
									fileInfoToSyn.setSize(totalSize);
									fileInfoToSyn.updateFolderToDB(db);
									m_synclist.remove(fileInfoToSyn);
									handleError(CloudError.MAX_DOWNLOAD_SIZE);
									return false;
								}
							}
						}
						intent = new Intent();
						intent.setAction(
								"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
						m_Cxt.sendBroadcast(intent);
						// Each page lands in a subfolder named after the folder under the data
						// path, and its full path is built under the folder's full path set above.
						for (int i = 0; i < fileInfoToSyn.m_syncList.size(); i ++) {
							fileInfoToSyn.m_syncList.get(i).setCloudFolderPath(remoteParentFolderPath + File.separator + fileInfoToSyn.getName());
							fileInfoToSyn.m_syncList.get(i).setStrFullPathName(fileInfoToSyn.getFullPathName() + File.separator + fileInfoToSyn.m_syncList.get(i).getName());
							fileInfoToSyn.m_syncList.get(i).setFolderLevel(fileInfoToSyn.getFolderLevel() + 1);
						}
					} else {
						if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
							if (fileInfoToSyn.getCloudFileSizeFromDB(db) >= MAX_DOWNLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								handleError(CloudError.MAX_DOWNLOAD_SIZE);
								return false;
							}
						} else {
							if (fileInfoToSyn.getCloudFileSizeFromDB(db) > MAX_DOWNLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								handleError(CloudError.MAX_DOWNLOAD_SIZE);
								return false;
							}
						}
					}				
	
					// Runs on the sync thread and blocks it until the client returns or throws.
					m_currentCloudAPI.download(fileInfoToSyn);						
	
					// A stop from isSyncContinue leaves the item at status 5 so it is retried on a
					// later pass, and the method returns false without touching the database.
					if (m_bStopSync) {
						m_bStopSync = false;
						this.setStatusSyncFailed(fileInfoToSyn, true);
						return false;
					}
	
					// Status 6 is set by stopSyncLoop while the transfer runs. Such an item goes
					// back to queued (1) with no progress instead of being recorded as downloaded.
					if (fileInfoToSyn.getSyncStatus() != 6) {
						downLoadFileCount++;
						m_bNotifyNetWork = true;
						fileInfoToSyn.setIsUploaded(true);
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
						fileInfoToSyn.setIsNeedDownload(0);
						m_fileManager.updateNeedDownload(fileInfoToSyn, 0);
						
						// Insert database and add the new item to list.
						if (action == 2) {
							this.addToDBAfterDownload(fileInfoToSyn);
						} else {
							this.updateDBAfterDownload(fileInfoToSyn);
						}
						this.notifyUIAfterSync(fileInfoToSyn);
						if (fileInfoToSyn.getFileType() == 3) {
							fileInfoToSyn.setStrNameWithoutExt(fileInfoToSyn.getName());
						}
						// The thumbnail is rebuilt once the file exists locally, and threads
						// waiting on FileManager.m_list are woken so they can reload.
						fileInfoToSyn.recreateThumb(m_Cxt, true); 
						synchronized (FileManager.m_list) {
							FileManager.m_list.notifyAll();
						}
					} else {
						fileInfoToSyn.setSyncStatus(1);
						fileInfoToSyn.setProgress(0);
						m_Cxt.sendBroadcast(intent);
					}
				}
				catch (CloudException ex) {
					MyLog.e("CloudAPIManager", "syncWithCloud CloudException ", ex);
					
					Log.i("CloudAPIManager", "syncWithCloud CloudException :" + ex.getErrorCode());
					
					if (m_bStopSync) {
						m_bStopSync = false;
					}
					
					// Errors are classified only while the loop is still running. After a stop,
					// the item is marked failed by action and dropped from the queue instead.
					if (m_bSyncLoop) {
						// For network-style errors, isWIFIOnlyNetwork decides the handling. If
						// traffic is allowed, the item is marked failed by action, and only the
						// first failure in a run posts a message while later ones just refresh the
						// list. If not, the item is marked for retry (status 5) and the message
						// says whether mobile data is available.
						switch (ex.getErrorCode()) {
						case INTERNAL_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
							
						case CLOUD_AUTHENTICATION_ERROR: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
							
						case CLOUD_DATA_NOT_EXIST:{ //该文件不存在
							// The cloud copy is gone, so the item is removed from the queue, the
							// search and temp lists and the cloud table. The message is formatted
							// here because handleError has no text for this code and leaves
							// errorMsg as it finds it.
							m_synclist.remove(fileInfoToSyn);
							if(FileManager.mSearchFileList != null)
							{
								FileManager.mSearchFileList.remove(fileInfoToSyn);
							}
							FileManager.mTempFileList.remove(fileInfoToSyn);
							m_fileManager.delCloudDB(fileInfoToSyn);
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(ex.getErrorCode());
						}
							break;
							
						// A network error while traffic is allowed is shown as server busy.
						case NETWORK_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								CloudException e = new CloudException(CloudError.SERVER_BUSY);
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(CloudError.SERVER_BUSY);
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(ex.getErrorCode());
							}
						}
							break;
	
						// A user stop marks the item by action and removes it from the queue under
						// the queue lock.
						case USER_STOP:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							synchronized (m_synclist) {
								m_synclist.remove(fileInfoToSyn);
							}
						}
						break;
						
						case FILE_WRITE_ERROR:
						{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
  						break;
						
						case CLOUD_DATA_READ_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
						
						case SERVER_BUSY: {
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
	
						default:
						break;
	
						}
					}
					else{
						this.setStatusSyncFailed(fileInfoToSyn, false);
						synchronized (m_synclist) {
							m_synclist.remove(fileInfoToSyn);
						}
					}
					// On Google Drive, folder pages that were not fetched get a cloud time of 0.
					// classifyList flags any page whose stored time differs from the cloud's with
					// action 5, so those pages come up for sync again unless the cloud time is
					// itself 0. Pages that did arrive are then added to or updated in the folder's
					// page list, and the thumbnail is rebuilt if the first page in sort order is
					// among them.
					if(fileInfoToSyn.getFileType() == 3){
						if(fileInfoToSyn.m_SubFileList != null && fileInfoToSyn.m_SubFileList.size() > 0 && m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
							for (BaseFileInfo subFileInfo: fileInfoToSyn.m_SubFileList) {
								if(fileInfoToSyn.m_syncSuccList!= null && fileInfoToSyn.m_syncSuccList.size() > 0){
									if(!fileInfoToSyn.m_syncSuccList.contains(subFileInfo)){
										subFileInfo.setCloudLastModifyDate(new Date(0));
									}
								}
								else{
									subFileInfo.setCloudLastModifyDate(new Date(0));
								}
							}
						}
						if(fileInfoToSyn.m_syncSuccList!= null && fileInfoToSyn.m_syncSuccList.size() > 0){
							Log.i("CloudAPIManager", "Success Download SubFile is not null : "+ fileInfoToSyn.m_syncSuccList.size());
							for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
								if(!fileInfoToSyn.m_SubFileList.contains(subFileInfoInFolder)){
									m_fileManager.addJPGInFolder(subFileInfoInFolder, fileInfoToSyn);
								}
								else{
									m_fileManager.updateJpgInFolder(subFileInfoInFolder);
								}
							}
							if(fileInfoToSyn.m_SubFileList!= null && fileInfoToSyn.m_SubFileList.size() > 0){
								m_fileManager.sortSubfileList(fileInfoToSyn.m_SubFileList);
								BaseFileInfo subFileInfoInFolder_first = fileInfoToSyn.m_SubFileList.get(0);
								if(subFileInfoInFolder_first!=null){
									for(BaseFileInfo _subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder_first.getName().equals(_subFileInfoInFolder.getName())){
											fileInfoToSyn.setStrNameWithoutExt(fileInfoToSyn.getName());
											fileInfoToSyn.recreateThumb(m_Cxt, true); 
											synchronized (FileManager.m_list) {
												FileManager.m_list.notifyAll();
											}
										}
									}
								}
							}
						
							// Cleared so the next attempt starts with an empty success list.
							fileInfoToSyn.m_syncSuccList.clear();
							
						}
					}
				}
			}else if(action == 1 || action == 6) {
				MyLog.addLog("CloudAPIManager", "syncWithCloud upload ", false);
				
				// Uploads follow the same steps as downloads: mark the item in progress, run the
				// guard checks, transfer, then record the cloud state and the result.
				fileInfoToSyn.setSyncStatus(2);
				Intent intent = new Intent();
				intent.setAction(
						"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(intent);
				
				MyLog.addLog("CloudAPIManager", "Upload progress bar begin", false);
				try {
					// Skip uploading to Dropbox if there is some illegal draw characters.
					if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
						Log.i("CloudAPIManager", "Check the file name before uploading it to Dropbox!");
						// isContainsEmoji flags names containing surrogate characters or control
						// characters other than tab, LF, CR and NUL. Such items are set to local
						// type 1 and status 0, leave the queue, and the upload-failed message is
						// shown.
						if (isContainsEmoji(fileInfoToSyn.getName())) {
							Log.i("CloudAPIManager", "File name contains the draw text.");
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(CloudError.IIIEGAL_FILE_NAME);
							return false;
						}
					}
					
					// Get the shared path from cloud server
					if (fileInfoToSyn.getFolderLevel() == 1
							|| fileInfoToSyn.getFolderGuid() == null
							|| fileInfoToSyn.getFolderGuid().equals("")) {
						m_currentCloudAPI.setSharePathEmpty();
						String shareFolderGuid = m_currentCloudAPI.GetSharePath();
						fileInfoToSyn.setFolderGuid(shareFolderGuid);
						FileManager.mTraceList.get(0).setRemotePath(shareFolderGuid);
					}
					
					// Check whether the file already exists on the cloud.
					if (isCurrentFileExist(fileInfoToSyn)) {
						if (action == 1) {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.err_msg_upload_file_exist_upload), fileInfoToSyn.getName());
							handleError(CloudError.CLOUD_DATA_ALREADY_EXISTS);
							return false;
						}
					} else {
						if (action == 6) {
							m_synclist.remove(fileInfoToSyn);
							FileManager.mCloudFileList.remove(fileInfoToSyn);
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(CloudError.CLOUD_DATA_NOT_EXIST);
							return false;
						}
					}
					
					// 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes, or 100 × 1024 × 1024 =
					// 104,857,600 bytes on OneDrive; handleError shows these as 2048 and 100 in
					// its message. The int part 2 × 1024 × 1024 = 2,097,152 fits in an int, and
					// the long operand makes the last multiplication long.
					long MAX_UPLOAD_SIZE = 2 * 1024 * 1024 * 1024L;
					if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
						MAX_UPLOAD_SIZE = 100 * 1024 * 1024L;
					}
					
					// For a folder, m_syncList is rebuilt from its pages (all pages for action 1,
					// edited ones for action 6), and each page is checked against the limit. One
					// oversize page refuses the whole folder.
					if (fileInfoToSyn.getFileType() == 3) {
						this.refreshFolderInfoBeforeSyncForUpload(fileInfoToSyn, action);
						
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_syncList) {
							if (fileInfo.getSize() > MAX_UPLOAD_SIZE) {
								fileInfoToSyn.setFileLocalType(1);
								m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
							
								fileInfoToSyn.setSyncAction(0);
								fileInfoToSyn.setSyncStatus(0);
								m_synclist.remove(fileInfoToSyn);
								
								handleError(CloudError.MAX_UPLOAD_SIZE);
								
								return false;
							}
						}
						
						intent = new Intent();
						intent.setAction(
								"com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
						m_Cxt.sendBroadcast(intent);
					} else {
						if (fileInfoToSyn.getSize() > MAX_UPLOAD_SIZE) {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
						
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(CloudError.MAX_UPLOAD_SIZE);
							return false;
						}
					}
					// Like the download call, this blocks the sync thread until the client returns
					// or throws.
					m_currentCloudAPI.upload(fileInfoToSyn);
					
					if (m_bStopSync) {
						m_bStopSync = false;
						this.setStatusSyncFailed(fileInfoToSyn, true);
						return false;
					}
					
					// A new upload is added to the in-memory cloud list and the cloud table. An
					// overwrite updates the cloud table instead, after first handling the pages
					// marked for deletion.
					if (action == 1) {
						FileManager.mCloudFileList.add(fileInfoToSyn);
						m_fileManager.addToCloudDB(fileInfoToSyn, true);
					} else if (action == 6) {
						// Flagged pages are deleted from the cloud one at a time and removed from
						// the folder's list and the database. The first failure puts that page
						// back to action 5, status 0 and stops the loop, leaving later flagged
						// pages as they are. The folder's delete flag is cleared regardless, and
						// its page count and size are recomputed. Example: pages of 100, 200 and
						// 300 bytes with the 200-byte page deleted give 2 pages and 400 bytes.
						if (fileInfoToSyn.getFileType() == 3 && fileInfoToSyn.getNeedDelete(db) == 1) {
							Iterator<BaseFileInfo> jpgIterator = fileInfoToSyn.m_SubFileList.iterator();
							while (jpgIterator.hasNext()) {
								BaseFileInfo jpgFileInfo = jpgIterator.next();
								if (jpgFileInfo.getNeedDelete(db) == 1) {
									Log.i("CloudAPIManager", "Need Delete JPG File : " + jpgFileInfo.getName());
									boolean bJPGDeleted = this.deleteJPGInCloudFile(jpgFileInfo);
									if (!bJPGDeleted) {
										jpgFileInfo.setSyncAction(5);
										jpgFileInfo.setSyncStatus(0);
										break;
									} else {
										m_fileManager.deleteJPGInFolderFromDB(jpgFileInfo, fileInfoToSyn);
										jpgIterator.remove();
									}
								}
							}
							
							fileInfoToSyn.setIsNeedDelete(0);
							m_fileManager.updateNeedDelete(fileInfoToSyn, 0);
							fileInfoToSyn.setTotalPage(fileInfoToSyn.m_SubFileList.size());
							long totalSize = 0;
							for (BaseFileInfo fileInfo: fileInfoToSyn.m_SubFileList) {
								totalSize += fileInfo.getSize();
							}
							fileInfoToSyn.setSize(totalSize);
						}
						if(fileInfoToSyn.m_syncSuccList != null) {
							fileInfoToSyn.m_syncSuccList.clear();
						}
						m_fileManager.updateCloudDB(fileInfoToSyn, true);
					}
					// notifyUIAfterSync also sets action 0 and status 3, which makes syncLoop drop
					// the item after this call.
					this.notifyUIAfterSync(fileInfoToSyn);
					
					// After a successful upload, the local-edit flags are cleared and the cloud
					// times, uploaded flags and page count are stored, so the recorded state
					// matches what was sent.
					if (fileInfoToSyn.getFileType() == 3) {
						if (fileInfoToSyn.isLocalEdit()) {
							fileInfoToSyn.setIsLocalEdit(false);
							fileInfoToSyn.updateLocalEditToDB(db, 0, "file_info");
						}
						
						for (BaseFileInfo jpgFileInfo: fileInfoToSyn.m_SubFileList) {
							if (jpgFileInfo.isLocalEdit()) {
								jpgFileInfo.setIsLocalEdit(false);
								jpgFileInfo.updateLocalEditToDB(db, 0, "folder_info");
							}
							
							if (jpgFileInfo.getCloudLastModifyDate() != null) {
								jpgFileInfo.updateCloudModifyTimeToDB(db, jpgFileInfo.getCloudLastModifyDate().getTime(), "folder_info");
							}
							jpgFileInfo.updateIsUploadedToDB(db, 1, "folder_info");
						}
						
						if (fileInfoToSyn.getCloudLastModifyDate() != null) {
							fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
						}
						// The stored page count is the size of the current sub list, or 0 when
						// there is none.
						fileInfoToSyn.updateFolderJpgNumToDB(db, fileInfoToSyn.getSubFileList() == null ? 0 : fileInfoToSyn.getSubFileList().size());
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
						
					} else if (fileInfoToSyn.getFileType() == 1
							|| fileInfoToSyn.getFileType() == 2) {
						fileInfoToSyn.updateLocalEditToDB(db, 0, "file_info");
						if (fileInfoToSyn.getCloudLastModifyDate() != null) {
							fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
						}
						fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
					}
	
					// Store the remote path of the file.
					fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
					// Page remote paths are saved only for pages that have a full path.
					if (fileInfoToSyn.getFileType() == 3) {
						for (BaseFileInfo fileInfo: fileInfoToSyn.m_SubFileList) {
							if (fileInfo.getFullPathName() != null) {
								fileInfo.updateRemotePathToDB(db, fileInfo.getRemotePath(), "folder_info");
							}
						}
					}
					
					uploadFileCount++;
					m_bNotifyNetWork = true;
				}
				catch (CloudException ex) {
					ex.printStackTrace();
					
					MyLog.e("CloudAPIManager", "syncWithCloud CloudException", ex);
					Log.i("CloudAPIManager", "syncWithCloud CloudException :" + ex.getErrorCode());
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					ex.printStackTrace(printWriter);
					printWriter.close();
					String strErrorInfo = writer.toString();
					try {
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					MyLog.addLog("CloudAPIManager", strErrorInfo, true);
					
	
					if (m_bStopSync) {
						m_bStopSync = false;
					}
					
					// While the loop runs, any upload failure first clears the uploaded flag in
					// file_info; the error code then chooses the status and the message.
					if (m_bSyncLoop) {
						fileInfoToSyn.updateIsUploadedToDB(db, 0, "file_info");
						switch (ex.getErrorCode()) {
						case INTERNAL_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
							
						case CLOUD_AUTHENTICATION_ERROR: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
							
						// MAX_VALUE, like the default case, marks the item failed by action and
						// passes the code to handleError.
						case MAX_VALUE: {
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
						}
							break;
						
						// A missing-permission error is reported with the broader
						// no-space-or-no-permission message, which handleError posts as message 1
						// (a dialog or a long toast).
						case CLOUD_FILE_NO_AUTHORITY:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY);
						}
							break;
							
						// The local source is gone. The message is formatted with the name before
						// deleteFile removes the item, and handleError keeps that text because it
						// has no entry for this code.
						case FILE_NOT_FOUND:{
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.move_file_not_extist), fileInfoToSyn.getName());
							m_fileManager.deleteFile(m_Cxt, fileInfoToSyn);
							handleError(ex.getErrorCode());
							
						}
							break;
						
						case USER_STOP:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							
						}
							break;
							
						case CLOUD_DATA_NOT_EXIST:{ //要删除的文件不存在
							// The overwrite target has vanished from the cloud. The item returns
							// to idle (action 0, status 0), an overwrite is still marked uploaded
							// in file_info, and the preformatted not-exist message is shown.
							fileInfoToSyn.setProgress(0);
							fileInfoToSyn.setSyncStatus(0);
							fileInfoToSyn.setSyncAction(0);
							if(action == 6)
								fileInfoToSyn.updateIsUploadedToDB(db, 1, "file_info");
							
							errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileInfoToSyn.getName());
							handleError(ex.getErrorCode());
						}
							break;
							
						case CLOUD_DATA_READ_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
	
						case NETWORK_ERROR:{
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								CloudException e = new CloudException(CloudError.SERVER_BUSY);
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(CloudError.SERVER_BUSY);
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(ex.getErrorCode());
							}
						}
							break;
						
						case SERVER_BUSY: {
							// Wifi
							if (isWIFIOnlyNetwork(m_Cxt)) {
								this.setStatusSyncFailed(fileInfoToSyn, false);
								if (m_bNotifyNetWork) {
									handleError(ex.getErrorCode());
									m_bNotifyNetWork = false;
								} else {
									m_Cxt.sendBroadcast(intent);
								}
							} else {
								CloudException e = new CloudException(CloudError.NETWORK_ERROR);
								this.setStatusSyncFailed(fileInfoToSyn, true);
								if (getNetworkType(m_Cxt) == 2)
									handleError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
								else handleError(CloudError.NETWORK_ERROR);
							}
						}
							break;
						
						// The cloud storage is full. removeSyncItems(1) marks failed and drops
						// every queued item except downloads, including this one, before the
						// message is posted.
						case EXCEEDED_MAX_SIZE:{
							
							removeSyncItems(1);
							handleError(ex.getErrorCode());
					
						}
							break;
						
						// An oversize error from the client is handled like the local size check:
						// the item becomes local type 1 and idle, and it leaves the queue.
						case MAX_UPLOAD_SIZE: {
							fileInfoToSyn.setFileLocalType(1);
							m_fileManager.updateFileLocalType(fileInfoToSyn, false, 1);
						
							fileInfoToSyn.setSyncAction(0);
							fileInfoToSyn.setSyncStatus(0);
							m_synclist.remove(fileInfoToSyn);
							handleError(ex.getErrorCode());
						}
							break;
	
						default:{
							this.setStatusSyncFailed(fileInfoToSyn, false);
							handleError(ex.getErrorCode());
							
						}
						break;
	
						}
					}
					else{	
						// After a stop, the item is reset to status 0 with no progress, dropped
						// from the queue, and the list is refreshed.
						fileInfoToSyn.setProgress(0);
						fileInfoToSyn.setSyncStatus(0);
						synchronized (m_synclist) {
							m_synclist.remove(fileInfoToSyn);
						}
						m_Cxt.sendBroadcast(intent);
					}
					
					// If the folder's cloud copy was created before the failure, the pages in
					// m_syncList are first flagged as edited. Those in m_syncSuccList are then set
					// back to not edited and marked uploaded, with their cloud time and remote
					// path saved. The folder itself is flagged as edited and written to the cloud
					// table, and the preference flag is cleared.
					if (fileInfoToSyn.getFileType() == 3) {
						if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
							if (fileInfoToSyn.m_syncList != null
									&& fileInfoToSyn.m_syncList.size() > 0) {
								for (BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncList) {
									Log.i("CloudAPIManager", "Faile Sync Sub File : "
											+ subFileInfoInFolder.getName());
									subFileInfoInFolder.setIsLocalEdit(true);
									subFileInfoInFolder.updateLocalEditToDB(db, 1, "folder_info");
								}
							}
							if(fileInfoToSyn.m_syncSuccList != null && fileInfoToSyn.m_syncSuccList.size() > 0){
								for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder.isLocalEdit()){
											subFileInfoInFolder.setIsLocalEdit(false);
											subFileInfoInFolder.updateLocalEditToDB(db, 0, "folder_info");
										}
										if(subFileInfoInFolder.getCloudLastModifyDate()!=null){
											subFileInfoInFolder.updateCloudModifyTimeToDB(db, subFileInfoInFolder.getCloudLastModifyDate().getTime(), "folder_info");
										}
									subFileInfoInFolder.updateIsUploadedToDB(db, 1, "folder_info");
									subFileInfoInFolder.updateRemotePathToDB(db, subFileInfoInFolder.getRemotePath(), "folder_info");
									if(fileInfoToSyn.getSyncAction() == 1){
										m_fileManager.addToCloudDB(subFileInfoInFolder, false);
									}
									else if(subFileInfoInFolder.getSyncAction() == 6)
									{
										m_fileManager.updateCloudDB(subFileInfoInFolder, false);
									}
								}
							}
							fileInfoToSyn.setIsLocalEdit(true);
							fileInfoToSyn.updateLocalEditToDB(db, 1, "file_info");
							if (fileInfoToSyn.getCloudLastModifyDate() != null) {
								fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
							}
							fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
							if(fileInfoToSyn.getSyncAction() == 1)
							{
								m_fileManager.addToCloudDB(fileInfoToSyn, false);
							}
							else if(fileInfoToSyn.getSyncAction() == 6){
								m_fileManager.updateCloudDB(fileInfoToSyn, false);
							}
							m_cloudPreferenceInfo.setJpgFolderCreated(false);
						}
					}
				}
				catch(NullPointerException ex){
					// A NullPointerException during an upload is treated as a server-busy failure
					// under the same once-per-run message rule. It is followed by the same folder
					// bookkeeping as the CloudException path.
					MyLog.e("CloudAPIManager", "Upload Stop ", ex);
					Log.i("CloudAPIManager", "Upload Stop "+fileInfoToSyn.getName() + " : " + ex);
					Writer writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					ex.printStackTrace(printWriter);
					printWriter.close();
					String strErrorInfo = writer.toString();
					try {
						writer.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					MyLog.addLog("CloudAPIManager", strErrorInfo, true);
					
					this.setStatusSyncFailed(fileInfoToSyn, false);
					if (m_bNotifyNetWork) {
						handleError(CloudError.SERVER_BUSY);
						m_bNotifyNetWork = false;
					} else {
						m_Cxt.sendBroadcast(intent);
					}
					
					if (fileInfoToSyn.getFileType() == 3) {
						if (m_cloudPreferenceInfo.getJpgFolderCreated()) {
							if (fileInfoToSyn.m_syncList != null
									&& fileInfoToSyn.m_syncList.size() > 0) {
								for (BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncList) {
									Log.i("CloudAPIManager", "Faile Sync Sub File : "
											+ subFileInfoInFolder.getName());
									subFileInfoInFolder.setIsLocalEdit(true);
									subFileInfoInFolder.updateLocalEditToDB(db, 1, "folder_info");
								}
							}
							if(fileInfoToSyn.m_syncSuccList != null && fileInfoToSyn.m_syncSuccList.size() > 0){
								for(BaseFileInfo subFileInfoInFolder : fileInfoToSyn.m_syncSuccList){
										if(subFileInfoInFolder.isLocalEdit()){
											subFileInfoInFolder.setIsLocalEdit(false);
											subFileInfoInFolder.updateLocalEditToDB(db, 0, "folder_info");
										}
										if(subFileInfoInFolder.getCloudLastModifyDate()!=null){
											subFileInfoInFolder.updateCloudModifyTimeToDB(db, subFileInfoInFolder.getCloudLastModifyDate().getTime(), "folder_info");
										}
									subFileInfoInFolder.updateIsUploadedToDB(db, 1, "folder_info");
									subFileInfoInFolder.updateRemotePathToDB(db, subFileInfoInFolder.getRemotePath(), "folder_info");
									if(fileInfoToSyn.getSyncAction() == 1){
										m_fileManager.addToCloudDB(subFileInfoInFolder, false);
									}
									else if(subFileInfoInFolder.getSyncAction() == 6)
									{
										m_fileManager.updateCloudDB(subFileInfoInFolder, false);
									}
								}
							}
							fileInfoToSyn.setIsLocalEdit(true);
							fileInfoToSyn.updateLocalEditToDB(db, 1, "file_info");
							if (fileInfoToSyn.getCloudLastModifyDate() != null) {
								fileInfoToSyn.updateCloudModifyTimeToDB(db, fileInfoToSyn.getCloudLastModifyDate().getTime(), "file_info");
							}
							fileInfoToSyn.updateRemotePathToDB(db, fileInfoToSyn.getRemotePath(), "file_info");
							if(fileInfoToSyn.getSyncAction() == 1)
							{
								m_fileManager.addToCloudDB(fileInfoToSyn, false);
							}
							else if(fileInfoToSyn.getSyncAction() == 6){
								m_fileManager.updateCloudDB(fileInfoToSyn, false);
							}
							m_cloudPreferenceInfo.setJpgFolderCreated(false);
						}
					}
				}
			}
			MyLog.addLog("CloudAPIManager", "syncWithCloud end", false);
			return true;
		} else {
			MyLog.addLog("CloudAPIManager", "syncWithCloud end with false && m_currentCloudAPI == null", false);
			return false;
		}
	}

    /**
     * Returns the sub files that are not in the sync list of the given file.
     * 
     * @param FileInfo
     * @return the sub files without a match, or null if there are no sub files
     */
    private ArrayList<BaseFileInfo> getUploadSuccessFiles(BaseFileInfo FileInfo) {
        if (FileInfo.m_SubFileList == null) {
            return null;
        }
        // Matches by type and name. Example: sub files {p1.jpg, p2.jpg} with m_syncList {p1.jpg}
        // return [p2.jpg]; an empty m_syncList returns every sub file.
        ArrayList<BaseFileInfo> UploadSuccessList = FileInfo.m_syncList;
        ArrayList<BaseFileInfo> UnWantedList = new ArrayList<BaseFileInfo>();
        for (BaseFileInfo fileInfoNow : FileInfo.m_SubFileList) {
            boolean FindFlag = false;
            if (UploadSuccessList.size() > 0) {
                for (int i = 0; i < UploadSuccessList.size(); i++) {
                    if (fileInfoNow.getFileType() == UploadSuccessList.get(i).getFileType()
                            && fileInfoNow.getName().equals(UploadSuccessList.get(i).getName())) {
                        FindFlag = true;
                        break;
                    }
                }
            }
            if (FindFlag == false) {
                UnWantedList.add(fileInfoNow);
            }
        }
        return UnWantedList;
    }

    /**
     * Deletes the cloud files of the folder that are not recorded in the database.
     * 
     * @param FileInfo
     */
    private void delCloudUnwantedJpg(BaseFileInfo FileInfo) {
        MyLog.addLog("CloudAPIManager", "delCloudUnwantedJpg begin", false);
        BaseFileInfo CloudFile = m_fileManager.getSingleCloudFileFromDB(FileInfo.getName());
        ArrayList<BaseFileInfo> CloudFileList = new ArrayList<BaseFileInfo>();
        try {
            ArrayList<BaseFileInfo> AllCloudFileList = new ArrayList<BaseFileInfo>();
            // The cloud listing comes from getCloudFileInfo for the folder's cloud record.
            // compareCloudFile keeps the cloud entries that have no matching remote path and type
            // among that record's pages. Deletion stops at the first failure, which leaves the
            // folder at action 5, status 0. A listing error is only logged.
            getCloudFileInfo(CloudFileList, AllCloudFileList, CloudFile);
            ArrayList<BaseFileInfo> UnWantedList = compareCloudFile(CloudFileList, CloudFile.m_SubFileList);
            if (UnWantedList != null && UnWantedList.size() > 0) {
                Iterator<BaseFileInfo> it = UnWantedList.iterator();
                while (it.hasNext()) {
                    BaseFileInfo item = it.next();
                    boolean result = deleteCloudFile(item);
                    if (result == false) {
                        FileInfo.setSyncAction(5);
                        FileInfo.setSyncStatus(0);
                        break;
                    } else {
                        it.remove();
                    }
                }
            }
        } catch (CloudException e) {
            Log.e("CloudAPIManager", "get CloudFileInfo Failde!! ", e);
            MyLog.e("CloudAPIManager", "get CloudFileInfo Failde!! ", e);
        }
        MyLog.addLog("CloudAPIManager", "delCloudUnwantedJpg end", false);
    }

    /**
     * Returns the cloud files that have no entry with the same remote path and type in the database list.
     * 
     * @param CloudFileList
     * @param DBFileList
     * @return the cloud files to delete, or null if the cloud list is empty
     */
    private ArrayList<BaseFileInfo> compareCloudFile(ArrayList<BaseFileInfo> CloudFileList, ArrayList<BaseFileInfo> DBFileList) {
        // DBFileList must not be null; an empty one makes every cloud entry unwanted. A cloud
        // entry with a null remote path never matches. Example: cloud paths {id1, id2} against
        // database paths {id1} of the same type return the id2 entry.
        if (CloudFileList == null || CloudFileList.size() <= 0) {
            return null;
        }
        Iterator<BaseFileInfo> it = CloudFileList.iterator();
        ArrayList<BaseFileInfo> UnWantedList = new ArrayList<BaseFileInfo>();
        while (it.hasNext()) {
            BaseFileInfo infoCloudfile = it.next();
            boolean isLocal = false;
            for (BaseFileInfo infoDB : DBFileList) {
                if (infoCloudfile.getRemotePath() != null && infoCloudfile.getRemotePath().equals(infoDB.getRemotePath())
                        && infoCloudfile.getFileType() == infoDB.getFileType())
                {
                    Log.i("CloudAPIManager", "Cloud File is exist！" + infoCloudfile.getRemotePath());
                    isLocal = true;
                    break;
                }
            }
            if (isLocal == false) {
                Log.i("CloudAPIManager", "Need delete cloud unwant file path : " + infoCloudfile.getRemotePath());
                UnWantedList.add(infoCloudfile);
            }
        }
        return UnWantedList;
    }

    /**
     * Renames the file until no local file with the same name exists, then renames it in the cloud.
     * 
     * @param FileInfo
     * @throws CloudException
     */
    private void setFileNewName(BaseFileInfo FileInfo) throws CloudException {
        // For non-folders, the name is split at the last dot into base and suffix, so such names
        // need a dot; a folder keeps its whole name. New names are formed as base + "00" + counter
        // + suffix, so counter 1 turns "scan.pdf" into "scan001.pdf". The cloud rename and path
        // update run only if at least one new name was tried.
        String strName;
        String strTmpName;
        String strPostfix;
        // split the file name into base name and extension
        if (FileInfo.getFileType() != 3) {
            strName = FileInfo.getName().substring(0, FileInfo.getName().lastIndexOf("."));
            strPostfix = FileInfo.getName().substring(FileInfo.getName().lastIndexOf("."), FileInfo.getName().length());
        } else {
            strName = FileInfo.getName();
            strPostfix = "";
        }
        // get local path
        PreferenceInfo prefInfo = PreferenceManager.getInstance(ServiceBindActivity.curContext).getInfo();
        String strFilePath = new String(prefInfo.getDataPath());
        strTmpName = getProperFilePath(FileInfo, strFilePath);
        File FFile = null;
        if (strTmpName == null || strTmpName.equals("")) {
            FFile = null;
        } else {
            FFile = new File(strTmpName);
        }
        int i = 1;
        while (FFile != null && FFile.exists()) {
            String strNewName = strName + "00" + i + strPostfix;
            FileInfo.setStrName(strNewName);
            strTmpName = getProperFilePath(FileInfo, strFilePath);
            FFile = new File(strTmpName);
            i++;
        }
        if (i != 1) {
            m_currentCloudAPI.renameCloudFile(FileInfo);
            FileInfo.setStrFullPathName(strFilePath + File.separator + FileInfo.getName());
        }
    }

    /**
     * Checks whether the file, or for a folder any file inside it, is being synced.
     * 
     * @param sFileInfo
     * @return true if a matching sync item is in progress
     */
    public boolean isSyncFile(BaseFileInfo sFileInfo) {
        // Looks only at queued transfers (actions 1, 2, 6, 7) that are in progress (status 2). For
        // a type-4 item, any such transfer whose full path contains the item's path plus a
        // separator counts: "/data/A" matches "/data/A/p.pdf" but not "/data/AB/p.pdf". Other
        // items need an exact path match.
        if (sFileInfo == null) {
            return false;
        }
        if (m_synclist != null && m_synclist.size() > 0) {
            for (BaseFileInfo fileInfo : m_synclist) {
                if (fileInfo.getSyncAction() == 1
                        || fileInfo.getSyncAction() == 6
                        || fileInfo.getSyncAction() == 2
                        || fileInfo.getSyncAction() == 7)
                {
                    if (sFileInfo.getFileType() == 4) {
                        if (fileInfo.getFullPathName().contains(sFileInfo.getFullPathName() + File.separator)
                                && fileInfo.getSyncStatus() == 2) {
                            return true;
                        }
                    } else {
                        if (fileInfo.getFullPathName().equals(sFileInfo.getFullPathName())
                                && fileInfo.getSyncStatus() == 2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * remove the error sync item and cancel sync item
     */
    private void removeSyncItems(int type) {
        // Type 2 (cancel) keeps uploads and resets everything else to status 0 before removing it.
        // Type 1 (error) keeps downloads and marks everything else failed through
        // setStatusSyncFailed before removing it. Example: a queue holding upload U and download D
        // keeps U and loses D for type 2, and the reverse for type 1. An item with action 0 or 5
        // is removed in both cases.
        MyLog.addLog("CloudAPIManager", "removeSyncItems begin", false);
        Iterator<BaseFileInfo> it = m_synclist.iterator();
        while (it.hasNext()) {
            BaseFileInfo item = it.next();
            int mode = item.getSyncAction();
            // items of actions 2 and 7 are kept for type 1, items of actions 1 and 6 for type 2
            if (mode == 2 || mode == 7) {
                if (type == 1) {
                    continue;
                }
            } else if (mode == 1 || mode == 6) {
                if (type == 2) {
                    continue;
                }
            }
            if (type == 2) {// cancel sync
                item.setSyncStatus(0);
                item.setProgress(0);
            }
            if (type == 1) {
                setStatusSyncFailed(item, false);
            }
            it.remove();
        }
        MyLog.addLog("CloudAPIManager", "removeSyncItems end", false);
    }

    /**
     * Adds the downloaded file, or the downloaded folder and its pages, to the database.
     * 
     * @param newlyCloudFile
     */
    private void addToDBAfterDownload(BaseFileInfo newlyCloudFile) {
        // For a folder, each page's name, size and date are read from disk and inserted under the
        // folder path. The folder's date becomes the newest page date, its cloud page count
        // becomes the page total, and it is stored as local type 0; pages dated 10:00 and 10:05
        // give the folder 10:05. A single file is read from disk and inserted with the in-folder
        // flag when its level is above 1, after the parent folder's date is refreshed from the
        // directory's modification time.
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload begin", false);
        if (newlyCloudFile.getFileType() == 3) {
            long maxFileDate = 0;
            for (int i = 0; i < newlyCloudFile.getSubFileList().size(); i++) {
                getFileInfo(newlyCloudFile.getSubFileList().get(i));
                newlyCloudFile.getSubFileList().get(i).addToDB(db, true, newlyCloudFile.getFullPathName());
                if (newlyCloudFile.getSubFileList().get(i).getDate().getTime() > maxFileDate) {
                    maxFileDate = newlyCloudFile.getSubFileList().get(i).getDate().getTime();
                }
            }
            newlyCloudFile.setDate(new Date(maxFileDate));
            newlyCloudFile.setCloudFolderPageNum(newlyCloudFile.m_SubFileList.size());
            newlyCloudFile.setFileLocalType(0);
            newlyCloudFile.addToDB(db, newlyCloudFile.getFolderGuid() == null ? false : true, null);
        } else if (newlyCloudFile.getFileType() == 1
                || newlyCloudFile.getFileType() == 2) {
            getFileInfo(newlyCloudFile);
            boolean isInFolder = newlyCloudFile.getFolderLevel() > 1;

            if (isInFolder) {
                BaseFileInfo parentFolder = m_fileManager.getItemForFilePath(newlyCloudFile.getFolderPath());
                if ((parentFolder != null) && (parentFolder.getFileType() == 3)
                        && (newlyCloudFile.getFolderPath() != null))
                {
                    File ExistFile = new File(newlyCloudFile.getFolderPath());
                    if (ExistFile.exists()) {
                        parentFolder.setDate(new Date(ExistFile.lastModified()));
                    }
                }
            }
            newlyCloudFile.addToDB(db, isInFolder, newlyCloudFile.getFolderPath());
        }
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload end", false);
    }

    /**
     * update the file after downlpad
     * 
     * @param DownloadSubFile
     */
    private void updateDBAfterDownload(BaseFileInfo DownloadSubFile) {
        // For a folder, the downloaded page list is compared with the folder's cloud record. Pages
        // with no same-named record entry are removed with deleteJPGInFolder, record entries
        // missing locally are added, and pages found on both sides are updated, with sizes taken
        // from the files on disk. Folder size, date and page counts are then recomputed. A single
        // file takes its date and size from disk.
        MyLog.addLog("CloudAPIManager", "updateDBAfterDownload begin", false);
        if (DownloadSubFile.getFileType() == 3) {
            BaseFileInfo FolderDB = m_fileManager.getSingleCloudFileFromDB(DownloadSubFile.getName());
            ArrayList<BaseFileInfo> deleteList = new ArrayList<BaseFileInfo>();
            ArrayList<BaseFileInfo> addList = new ArrayList<BaseFileInfo>();
            ArrayList<BaseFileInfo> repeatList = new ArrayList<BaseFileInfo>();
            // classifyList fills its insert slot, which here is deleteList, with local pages that
            // have no same-named record entry. Its delete slot, here addList, gets the record
            // entries missing locally. Pages with the same name go to repeatList and also take the
            // record's remote path.
            classifyList(DownloadSubFile.m_SubFileList, FolderDB.m_SubFileList, deleteList, repeatList, addList, false);
            for (BaseFileInfo fileInfo : deleteList) {
                m_fileManager.deleteJPGInFolder(fileInfo, DownloadSubFile);
            }
            for (BaseFileInfo fileInfo : addList) {
                long filesize = 0;
                String str = null;
                if (fileInfo.getFullPathName() != null && !fileInfo.getFullPathName().equals("")) {
                    str = fileInfo.getFullPathName();
                } else {
                    str = DownloadSubFile.getFullPathName() + File.separator + fileInfo.getName();
                }
                File file = new File(str);
                filesize = file.length();
                fileInfo.setSize(filesize);
                m_fileManager.addJPGInFolder(fileInfo, DownloadSubFile);
            }
            for (BaseFileInfo fileInfo : repeatList) {
                long filesize = 0;
                String str = null;
                if (fileInfo.getFullPathName() != null && !fileInfo.getFullPathName().equals("")) {
                    str = fileInfo.getFullPathName();
                } else {
                    str = DownloadSubFile.getFullPathName() + File.separator + fileInfo.getName();
                }
                File file = new File(str);
                filesize = file.length();
                fileInfo.setSize(filesize);
                for (BaseFileInfo fileInfoTemp : DownloadSubFile.m_SubFileList) {
                    if (fileInfo.getName().equals(fileInfoTemp.getName())) {
                        fileInfoTemp.setSize(fileInfo.getSize());
                        break;
                    }
                }
                m_fileManager.updateJpgInFolder(fileInfo);
            }
            // The folder size is the sum of the page sizes, e.g. pages of 120 KB and 80 KB give
            // 200 KB. The total page count comes from the local list and the cloud page count from
            // the record, so the two may differ.
            long size = 0;
            for (BaseFileInfo item : DownloadSubFile.m_SubFileList) {
                size = size + item.getSize();
            }
            DownloadSubFile.setSize(size);
            File FolderFile = new File(DownloadSubFile.getFullPathName());
            DownloadSubFile.setDate(new Date(FolderFile.lastModified()));
            DownloadSubFile.setTotalPage(DownloadSubFile.m_SubFileList.size());
            DownloadSubFile.setCloudFolderPageNum(FolderDB.m_SubFileList.size());
        } else {
            File DownloadFile = new File(DownloadSubFile.getFullPathName());
            DownloadSubFile.setDate(new Date(DownloadFile.lastModified()));
            DownloadSubFile.setSize(DownloadFile.length());
        }
        // Level-1 items sit directly in the data folder. Deeper items also refresh their parent
        // folder's date from the directory on disk before the row is updated.
        boolean isInFolder = DownloadSubFile.getFolderLevel() == 1 ? false : true;
        if (DownloadSubFile.getFolderLevel() != 1) {
            BaseFileInfo parentFolder = m_fileManager.getItemForFilePath(DownloadSubFile.getFolderPath());
            if ((parentFolder != null) && (parentFolder.getFileType() == 3)
                    && (DownloadSubFile.getFolderPath() != null))
            {
                File ExistFile = new File(DownloadSubFile.getFolderPath());
                if (ExistFile.exists()) {
                    parentFolder.setDate(new Date(ExistFile.lastModified()));
                }
            }
        }
        DownloadSubFile.updateCloudInfoToDB(db, isInFolder);
        MyLog.addLog("CloudAPIManager", "addToDBAfterDownload end", isInFolder);
    }

    /**
     * notify information the sync is success and information please refresh UI
     * 
     * @param SyncFileInfo
     */
    private void notifyUIAfterSync(BaseFileInfo SyncFileInfo) {
        // Two broadcasts surround a 500 ms pause: the first shows the bar at 100%, and the second
        // shows the finished state (action 0, status 3, progress 0). The pause runs on the calling
        // thread, so each completed item takes at least half a second there.
        Intent i = new Intent();
        i.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
        SyncFileInfo.setProgress(100);
        m_Cxt.sendBroadcast(i);
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            MyLog.e("CloudAPIManager", "notifyUIAfterSync", e);
            e.printStackTrace();
        }
        SyncFileInfo.setSyncAction(0);
        SyncFileInfo.setSyncStatus(3);
        SyncFileInfo.setProgress(0);
        m_Cxt.sendBroadcast(i);
        MainActivity.mTitleHhandler.sendEmptyMessage(1002);
        MyLog.addLog("CloudAPIManager", "notifyUIAfterDownload end", false);
    }

    /**
     * Maps the code to message text in errorMsg and posts it to handler. Codes not listed, such as
     * CLOUD_DATA_NOT_EXIST, CLOUD_DATA_ALREADY_EXISTS, FILE_NOT_FOUND and USER_STOP, leave
     * errorMsg as the caller set it; this is how callers show formatted messages. If nothing was
     * set, the handler only refreshes the UI. The mobile-data and two permission codes post
     * message 1 (a dialog or long toast), and all others post message 0.
     */
    private void handleError(CloudException.CloudError errno) {
        MyLog.addLog("CloudAPIManager", "handleError begin", false);
        switch (errno) {

            case CLOUD_DATA_READ_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case EXCEEDED_MAX_SIZE:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_cloud_disk_lower);
                break;
            case MAX_VALUE:
                // only Dropbox has a size shown in the message
                long iMaxDownLoadSize = 0;
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    iMaxDownLoadSize = 180;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMaxDownLoadSize);
                break;
            case MAX_UPLOAD_SIZE:
                // The limits go to the format string in MB: 2048 for 2 GiB, or 100 on OneDrive,
                // matching the byte limits checked in syncWithCloud.
                long iMax = 2048;
                if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
                    iMax = 100;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMax);
                break;

            case NETWORK_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case NETWORK_ERROR_3G4G_AVAIL:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_3g4g_available);
                break;
            case SERVER_BUSY:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case INTERNAL_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case CLOUD_AUTHENTICATION_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case IIIEGAL_FILE_NAME:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_failed);
                break;
            case FILE_NAME_CLOUD_EXIST:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_cloud_exist);
                break;
            case CLOUD_UNAVAILABLE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case GET_CLOUD_NORMAL_FOLDER_FILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_getcloudfile_error);
                break;
            case CLOUD_FILE_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_authority);
                break;
            case CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_space_or_no_authority);
                break;
            case MAX_DOWNLOAD_SIZE:
                // 2048 MB corresponds to MAX_DOWNLOAD_SIZE.
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_download_size_over),
                        2048);
                break;
            case LOGIN_FAILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_login_failed);
                break;
            case FILE_NAME_OR_PATH_TOO_LONG:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_too_long);
                break;
            case FILE_WRITE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.no_save_directory);
                break;
            case CLOUD_FILE_RENAME_ILLEGAL_LETTER:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_rename_file_illegal_letter);
                break;
            case CLOUD_FILE_OVER_10000:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_over_10000);
                break;
            default:
                break;
        }
        if (errno == CloudException.CloudError.NETWORK_ERROR_3G4G_AVAIL
                || errno == CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY
                || errno == CloudException.CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY)
        {
            handler.sendEmptyMessage(1);
        } else {
            handler.sendEmptyMessage(0);
        }
        MyLog.addLog("CloudAPIManager", "handleError end", false);
    }

    /**
     * Same mapping as handleError, but it posts to previewHandler, which shows the message without
     * refreshing the main list or the title.
     */
    private void handlePreviewError(CloudException.CloudError errno) {
        MyLog.addLog("CloudAPIManager", "handleError begin", false);
        switch (errno) {

            case CLOUD_DATA_READ_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case EXCEEDED_MAX_SIZE:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_cloud_disk_lower);
                break;
            case MAX_VALUE:
                // only Dropbox has a size shown in the message
                long iMaxDownLoadSize = 0;
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    iMaxDownLoadSize = 180;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMaxDownLoadSize);
                break;
            case MAX_UPLOAD_SIZE:
                long iMax = 2048;
                if (m_cloudPreferenceInfo.getCloudType().equals("OneDrive")) {
                    iMax = 100;
                }
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_upload_size_over),
                        iMax);
                break;

            case NETWORK_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case NETWORK_ERROR_3G4G_AVAIL:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_3g4g_available);
                break;
            case SERVER_BUSY:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case INTERNAL_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.cloud_server_busy);
                break;
            case CLOUD_AUTHENTICATION_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case IIIEGAL_FILE_NAME:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_upload_failed);
                break;
            case FILE_NAME_CLOUD_EXIST:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_cloud_exist);
                break;
            case CLOUD_UNAVAILABLE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_network_connect_failed);
                break;
            case GET_CLOUD_NORMAL_FOLDER_FILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_getcloudfile_error);
                break;
            case CLOUD_FILE_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_authority);
                break;
            case CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_no_space_or_no_authority);
                break;
            case MAX_DOWNLOAD_SIZE:
                errorMsg = String.format(m_Cxt.getResources().getString(R.string.msg_sync_download_size_over),
                        2048);
                break;
            case LOGIN_FAILED:
                errorMsg = m_Cxt.getResources().getString(R.string.msg_sync_login_failed);
                break;
            case FILE_NAME_OR_PATH_TOO_LONG:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_file_name_too_long);
                break;
            case FILE_WRITE_ERROR:
                errorMsg = m_Cxt.getResources().getString(R.string.no_save_directory);
                break;
            case CLOUD_FILE_RENAME_ILLEGAL_LETTER:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_rename_file_illegal_letter);
                break;
            case CLOUD_FILE_OVER_10000:
                errorMsg = m_Cxt.getResources().getString(R.string.err_msg_cloudfile_over_10000);
                break;
            default:
                break;
        }
        if (errno == CloudException.CloudError.NETWORK_ERROR_3G4G_AVAIL
                || errno == CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY
                || errno == CloudException.CloudError.CLOUD_FILE_NO_SPACE_OR_NO_AUTHORITY)
        {
            previewHandler.sendEmptyMessage(1);
        } else {
            previewHandler.sendEmptyMessage(0);
        }
        MyLog.addLog("CloudAPIManager", "handleError end", false);
    }

	/**
	 * Queues the item only while the client reports a login for the stored token; otherwise the
	 * call has no effect. A new item gets the status and action and is pushed to the head, and its
	 * sub files get the same action. An item already queued only has its status and action
	 * overwritten, so it is never queued twice. For an item below the top level, the last trace
	 * entry's m_syncList is replaced by a new list holding just this item. Exceptions are logged,
	 * not thrown.
	 */
	public void addFileInfo(BaseFileInfo fileInfo, int syncAction, int syncStaus) {
		MyLog.addLog("CloudAPIManager", "addFileInfo begin", false);
		if (fileInfo == null) {
			MyLog.addLog("CloudAPIManager",
					"addFileInfo end wtith fileInfo == null ", false);
			return;
		}
		synchronized (m_synclist) {
			try {
				if (isLogin(m_cloudPreferenceInfo.getCloudToken())) {
					/* add to sync list. */
					if (!m_synclist.contains(fileInfo)) {

						fileInfo.setSyncStatus(syncStaus);
						fileInfo.setSyncAction(syncAction);
						if (fileInfo.getSubFileList() != null) {
							for (int i = 0; i < fileInfo.getSubFileList()
									.size(); i++) {
								fileInfo.getSubFileList().get(i)
										.setSyncAction(syncAction);
							}
						}
						m_synclist.addFirst(fileInfo);

						if (fileInfo.getFolderLevel() > 1) {
							BaseFileInfo fi = FileManager.mTraceList
									.get(FileManager.mTraceList.size() - 1);
							fi.m_syncList = new ArrayList<BaseFileInfo>();
							fi.m_syncList.add(fileInfo);
						}

					} else {
						fileInfo.setSyncStatus(syncStaus);
						fileInfo.setSyncAction(syncAction);
					}
				}
			} catch (Exception e) {
				MyLog.e("CloudAPIManager", "addFileInfo addNote : catch err ",
						e);
			}
		}
		MyLog.addLog("CloudAPIManager", "addFileInfo end", false);
	}

	/**
	 * With no client selected, nothing is cleared. Otherwise it signs out, discards the client,
	 * and clears the trace list, the cloud columns of the local tables and both cloud tables, so a
	 * later login starts with no cloud state. m_bSyncLoop goes false, which ends running syncLoop
	 * threads at their next check.
	 */
	public void Logout() {
		MyLog.addLog("CloudAPIManager", "Logout begin", false);
		if (m_currentCloudAPI == null) {
			MyLog.addLog("CloudAPIManager",
					"Logout end with m_currentCloudAPI == null", false);
			return;
		}

		m_currentCloudAPI.Logout();
		m_currentCloudAPI = null;
		m_strCloudRootPath = "";
		m_bSyncLoop = false;
		FileManager.mTraceList.clear();

		clearCloudInfoInDB();

		FileManager.clearNormalFolder();
		MyLog.addLog("CloudAPIManager", "Logout end", false);
	}

	/**
	 * Sets the cloud-related columns to 0 or empty strings in every row of file_info and
	 * folder_info, since a null where clause matches all rows, and then empties the cloud tables.
	 * Both updates run under the db monitor that the other writers use.
	 */
	private void clearCloudInfoInDB() {
		MyLog.addLog("CloudAPIManager", "clearCloudInfoInDB begin", false);

		Integer m_i = 0;
		ContentValues values = new ContentValues();
		values.put("file_DB_Modify_Date", m_i);
		values.put("cloud_folder_jpg_num", m_i);
		values.put("cloud_is_uploaded", m_i);
		values.put("cloud_is_local_edit", m_i);
		values.put("cloud_file_oriname", "");
		values.put("cloud_file_guid", "");
		values.put("cloud_googledrive_id", "");
		values.put("file_local_type", m_i);
		values.put("file_need_delete", m_i);

		synchronized (db) {
			db.update("file_info", values, null, null);
			db.update("folder_info", values, null, null);
		}

		clearCloudDB();

		MyLog.addLog("CloudAPIManager", "clearCloudInfoInDB end", false);
		return;
	}

	/**
	 * Deletes every row of the two cloud tables under the db monitor.
	 */
	public void clearCloudDB() {
		MyLog.addLog("CloudAPIManager", "clearCloudDB begin", false);

		synchronized (db) {
			db.delete("cloud_file_info", null, null);
			db.delete("cloud_folder_info", null, null);
		}

		MyLog.addLog("CloudAPIManager", "clearCloudDB end", false);
	}

	@Override
	public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
		MyLog.addLog("CloudAPIManager", "onStartCommand begin", false);
		ConnectivityManager localConnectivityManager = (ConnectivityManager) getSystemService("connectivity");
		// 获取代表联网状态的NetWorkInfo对象, 获取当前的网络连接是否可用
		if (localConnectivityManager.getNetworkInfo(0) != null)
			localConnectivityManager.getNetworkInfo(0).getState();
		localConnectivityManager.getNetworkInfo(1).getState();
		Log.e("debug", "the state is ");
		MyLog.addLog("CloudAPIManager", "onStartCommand end", false);
		return super.onStartCommand(paramIntent, paramInt1, paramInt2);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Lists the cloud folder described by fileInfoLastTrace into wrk_cloudList and stores the
	 * result. Without a network, it posts a network message and throws. Outside Dropbox, a trace
	 * entry below level 1 first fetches the share folder id and saves it on the entry and on the
	 * first trace element; otherwise the entry's remote path is used. wrk_cloudFolderList is
	 * cleared but not filled here. Entries get the parent id and level + 1, folder entries are
	 * reclassified, and the list is name-checked, sorted and written through
	 * restoreCloudFileInfoToDB.
	 */
	public void getCloudFileInfo(ArrayList<BaseFileInfo> wrk_cloudList,
			ArrayList<BaseFileInfo> wrk_cloudFolderList,
			BaseFileInfo fileInfoLastTrace) throws CloudException {
		MyLog.addLog("CloudAPIManager", "getCloudFileInfo begin", false);
		if (!CloudAPIManager.isNetworkAvailable(m_Cxt)) {
			handleError(CloudError.NETWORK_ERROR);
			MyLog.addLog("CloudAPIManager", "getCloudFileInfo network err",
					false);
			throw new CloudException(CloudError.NETWORK_ERROR);
		}

		String strRequestPath = "";
		if (!m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
			if (fileInfoLastTrace.getFolderLevel() < 1) {
				// access first time,get share path
				m_currentCloudAPI.setSharePathEmpty();
				strRequestPath = m_currentCloudAPI.GetSharePath();
				fileInfoLastTrace.setRemotePath(strRequestPath);
				FileManager.mTraceList.get(0).setRemotePath(strRequestPath);
			} else {
				strRequestPath = fileInfoLastTrace.getRemotePath();
			}
		} else {
			strRequestPath = fileInfoLastTrace.getRemotePath();
		}
		if (!wrk_cloudList.isEmpty())
			wrk_cloudList.clear();
		if (!wrk_cloudFolderList.isEmpty())
			wrk_cloudFolderList.clear();
		try {
			// For a type-3 parent, the client's keep-changed-key setting is off during the listing
			// and switched back on afterwards; for any other parent it is on.
			if (fileInfoLastTrace.getFileType() == 3) {
				m_currentCloudAPI.setKeepChangedKey(false);
			} else {
				m_currentCloudAPI.setKeepChangedKey(true);
			}
			m_currentCloudAPI.getCloudFileInfo(wrk_cloudList, strRequestPath,
					0);
			if (fileInfoLastTrace.getFileType() == 3) {
				m_currentCloudAPI.setKeepChangedKey(true);
			}
		} catch (CloudException ce) {
			// Network and server-busy errors are reported as server busy when the device is
			// online, with an extra folder-listing message for a normal folder deeper than level
			// 1. When offline they are reported as a network error. The exception is rethrown in
			// every case.
			if (ce.getErrorCode().equals(CloudError.NETWORK_ERROR)
					|| ce.getErrorCode().equals(CloudError.SERVER_BUSY)) {
				if (CloudAPIManager.isNetworkAvailable(m_Cxt)) {
					if (fileInfoLastTrace.getFileType() == 4
							&& fileInfoLastTrace.getFolderLevel() > 1) {
						handleError(CloudError.GET_CLOUD_NORMAL_FOLDER_FILED);
					}
					handleError(CloudError.SERVER_BUSY);
				} else {
					handleError(CloudError.NETWORK_ERROR);
				}
			}
			MyLog.e("CloudAPIManager", "getCloudFileInfo CloudException ", ce);
			throw ce;
		}

		for (BaseFileInfo fileInfo : wrk_cloudList) {
			if (fileInfoLastTrace != null) {
				fileInfo.setFolderGuid(fileInfoLastTrace.getRemotePath());
				fileInfo.setFolderLevel(fileInfoLastTrace.getFolderLevel() + 1);
			}
			// A type-3 entry inside a folder of level 1 or more becomes a normal folder (4). At
			// the top level, only names longer than 7 characters that end in ".ssjpgs", in any
			// letter case, stay type 3. Example: "Scan.SSJPGS" stays 3, "Docs" becomes 4, and
			// ".ssjpgs" alone (7 characters) becomes 4.
			if (fileInfo.getFileType() == 3) {
				if (fileInfoLastTrace != null) {
					if (fileInfoLastTrace.getFolderLevel() >= 1) {
						fileInfo.setFileType(4);
					} else {
						int len = fileInfo.getName().length();
						if (len > 7) {
							String suf = fileInfo.getName().substring(len - 7,
									len).toLowerCase();
							if (suf.equals(".ssjpgs")) {
								fileInfo.setFileType(3);
							} else {
								fileInfo.setFileType(4);
							}
						} else {
							fileInfo.setFileType(4);
						}
					}
				} else {
					int len = fileInfo.getName().length();
					if (len > 7) {
						String suf = fileInfo.getName().substring(len - 7, len)
								.toLowerCase();
						if (suf.equals(".ssjpgs")) {
							fileInfo.setFileType(3);
						} else {
							fileInfo.setFileType(4);
						}
					} else {
						fileInfo.setFileType(4);
					}
				}

			}

		}
		ArrayList<BaseFileInfo> newResultList = FileHandler
				.CheckCloudFileName(wrk_cloudList);
		if (newResultList != null && newResultList.size() > 0) {
			FileHandler.SortFileList(newResultList, 1);
			m_fileManager.restoreCloudFileInfoToDB(newResultList,
					fileInfoLastTrace);
		}
		MyLog.addLog("CloudAPIManager", "getCloudFileInfo end", false);

	}

	public boolean classifyFileInfo(ArrayList<BaseFileInfo> cloudList,
			ArrayList<BaseFileInfo> localList,
			ArrayList<BaseFileInfo> cloudDownList,
			ArrayList<BaseFileInfo> localUpLoadList,
			ArrayList<BaseFileInfo> syncList) {
		// Pairs each local file with the cloud listing. Local files matched to a cloud entry go to
		// syncList, local files to send go to localUpLoadList, and cloud entries with no local
		// file of the same name go to cloudDownList. Local files uploaded before but no longer in
		// the cloud are deleted locally, and queued for upload if the delete fails. The method
		// always returns true.
		MyLog.addLog("CloudAPIManager", "classifyFileInfo begin", false);
		for (int localIndex = 0; localIndex < localList.size(); localIndex++) {
			boolean isLoacalCloudSync = false;
			next: for (int cloudIndex = 0; cloudIndex < cloudList.size(); cloudIndex++) {
				// A recorded original name equal to a cloud name means a local rename hasn't
				// reached the cloud yet. The cloud file is renamed to the local name (with a
				// separate client on SugarSync), and the cloud entry's name is updated so later
				// comparisons match. A failed cloud rename is only logged, and the pair still
				// counts as matched.
				if (localList.get(localIndex).getStrOriName() != null
						&& !localList.get(localIndex).getStrOriName()
								.equals("")
						&& localList.get(localIndex).getStrOriName()
								.equals(cloudList.get(cloudIndex).getName())) {
					BaseFileInfo info = localList.get(localIndex);
					try {
						if (m_cloudPreferenceInfo.getCloudType().equals(
								"Sugarsync")) {
							m_renameAPI = new SugarSyncApi(m_Cxt);
							m_renameAPI.renameCloudFile(info);
							m_renameAPI = null;
						} else {
							m_currentCloudAPI.renameCloudFile(info);
						}
					} catch (CloudException e) {
						MyLog.e("CloudAPIManager",
								"auto rename failed when refresh...", e);
					}

					cloudList.get(cloudIndex).setStrName(info.getName());
					info.setCloudModifyDateThisTime(cloudList.get(cloudIndex)
							.getCloudLastModifyDate());
					isLoacalCloudSync = true;

				} else {
					// When names differ but the service id matches (the Google Drive id, or the
					// remote path for services other than Dropbox), the cloud copy was renamed.
					// The local file is renamed to the cloud name, without its extension for
					// files. If that local rename fails, the file is detached (local type 1, empty
					// remote path, action and status 0) and queued for upload as a new file.
					if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
						// nothing to do
					} else if (m_cloudPreferenceInfo.getCloudType().equals(
							"GoogleDrive")) {
						if (localList.get(localIndex).getGoogleDriveID() != null
								&& localList.get(localIndex).getGoogleDriveID()
										.equals(cloudList.get(cloudIndex).getGoogleDriveID())
								&& !localList.get(localIndex).getName()
										.equals(cloudList.get(cloudIndex).getName())) {
							// need rename the local file
							String strFileName = cloudList.get(cloudIndex)
									.getName();
							if (localList.get(localIndex).getFileType() != 4) {

								int idot = strFileName.lastIndexOf(".");
								if (idot >= 0) {
									strFileName = strFileName.substring(0, idot);
								}
							}
							if (!FileManager.renameFile(m_Cxt,
									localList.get(localIndex), strFileName)) {
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localList.get(localIndex).setFileLocalType(1);
								localList.get(localIndex).setRemotePath("");
								localUpLoadList.add(localList.get(localIndex));

								localList.get(localIndex).setSyncAction(0);
								localList.get(localIndex).setSyncStatus(0);

								if (localList.get(localIndex).getFolderLevel() > 1) {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"folder_info");
								} else {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"file_info");
								}

								isLoacalCloudSync = true;
								continue next;
							}
						}
					} else {
						// not Dropbox|GoogleDrive,maybe sugarsync|box etc
						if (localList.get(localIndex).getRemotePath() != null
								&& localList
										.get(localIndex)
										.getRemotePath()
										.equals(cloudList.get(cloudIndex)
												.getRemotePath())
								&& !localList.get(localIndex).getName()
										.equals(cloudList.get(cloudIndex).getName())) {
							// need rename the local file
							String strFileName = cloudList.get(cloudIndex)
									.getName();
							if (localList.get(localIndex).getFileType() != 4) {
								int idot = strFileName.lastIndexOf(".");
								if (idot >= 0) {
									strFileName = strFileName.substring(0, idot);
								}
							}
							if (!FileManager.renameFile(m_Cxt,
									localList.get(localIndex), strFileName)) {
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localList.get(localIndex).setFileLocalType(1);
								localList.get(localIndex).setRemotePath("");
								localUpLoadList.add(localList.get(localIndex));
								localList.get(localIndex).setSyncAction(0);
								localList.get(localIndex).setSyncStatus(0);
								if (localList.get(localIndex).getFolderLevel() > 1) {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"folder_info");
								} else {
									localList.get(localIndex)
											.updateRemotePathToDB(db, "",
													"file_info");
								}

								isLoacalCloudSync = true;
								continue next;
							}

						}
					}
					// The same name and type make a match, unless both sides have a non-empty
					// Google Drive id (on Google Drive) or remote path (on OneDrive) and those
					// differ; in that case the next cloud entry is tried.
					if (localList.get(localIndex).getName()
							.equals(cloudList.get(cloudIndex).getName())
							&& localList.get(localIndex).getFileType() == cloudList
									.get(cloudIndex).getFileType()) {
						if (m_cloudPreferenceInfo.getCloudType().equals(
								"GoogleDrive")) {
							if ((localList.get(localIndex).getGoogleDriveID() != null)
									&& (cloudList.get(cloudIndex)
											.getGoogleDriveID() != null)
									&& !localList.get(localIndex)
											.getGoogleDriveID().equals("")
									&& !cloudList.get(cloudIndex)
											.getGoogleDriveID().equals("")) {
								if (!localList.get(localIndex)
										.getGoogleDriveID()
										.equals(cloudList.get(cloudIndex)
												.getGoogleDriveID())) {
									continue next;
								}
							}

						} else if (m_cloudPreferenceInfo.getCloudType().equals(
								"OneDrive")) {
							if ((localList.get(localIndex).getRemotePath() != null)
									&& (cloudList.get(cloudIndex)
											.getRemotePath() != null)
									&& !localList.get(localIndex)
											.getRemotePath().equals("")
									&& !cloudList.get(cloudIndex)
											.getRemotePath().equals("")) {
								if (!localList.get(localIndex)
										.getRemotePath()
										.equals(cloudList.get(cloudIndex)
												.getRemotePath())) {
									continue next;
								}
							}
						}

						isLoacalCloudSync = true;
						// merger_type is read from shared preferences and defaults to 4. Under 4,
						// a matched local file that is not edited, not uploaded and not awaiting
						// download is detached (local type 1) and queued for upload instead of
						// being paired.
						SharedPreferences sp = m_Cxt
								.getSharedPreferences("merger_type",
										Context.MODE_APPEND);
						int merger_type = sp.getInt("merger_type", 4);
						if (merger_type == 4) {
							if (!(localList.get(localIndex).isLocalEdit()
									|| localList.get(localIndex).isUploaded() || localList
										.get(localIndex).getIsNeedDownload() != 0)) {

								localList.get(localIndex).setFileLocalType(1);
								FileManager.updateFileLocalType(
										localList.get(localIndex), false, 1);
								localUpLoadList.add(localUpLoadList.size(),
										localList.get(localIndex));
								continue next;

							}
						}
						// Otherwise the pair is linked: the cloud time, remote path (empty if
						// null), parent id and a missing Google Drive id are copied to the local
						// item, and the path is saved in file_info.
						localList
								.get(localIndex)
								.setCloudModifyDateThisTime(
										cloudList.get(cloudIndex)
												.getCloudLastModifyDate());

						String rPath = cloudList.get(cloudIndex)
								.getRemotePath();
						if (rPath == null) {
							rPath = "";
						}
						localList.get(localIndex).setRemotePath(rPath);
						localList.get(localIndex).setFolderGuid(
								cloudList.get(cloudIndex).getFolderGuid());
						if (localList.get(localIndex).getGoogleDriveID() == null
								|| localList.get(localIndex)
										.getGoogleDriveID().equals("")) {
							if (cloudList.get(cloudIndex).getGoogleDriveID() != null) {
								localList.get(localIndex).setGoogleDriveID(
										cloudList.get(cloudIndex)
												.getGoogleDriveID());
							}
						}
						localList.get(localIndex).updateRemotePathToDB(db,
								rPath, "file_info");
						/* Start merge overwirte up */
						sp = m_Cxt.getSharedPreferences("merger_type",
								Context.MODE_APPEND);
						merger_type = sp.getInt("merger_type", 4);
						// Under merger_type 2, a non-folder also takes the cloud size before being
						// added to syncList.
						if (merger_type == 2
								&& localList.get(localIndex).getFileType() != 3) {
							localList.get(localIndex).setSize(
									cloudList.get(cloudIndex).getSize());

						}
						/* End merge overwirte up */
						syncList.add(localList.get(localIndex));

					}
				}
			}
			// No cloud counterpart: an item that was uploaded before is collected for local
			// deletion, and any other item is queued for upload.
			if (!isLoacalCloudSync) {
				BaseFileInfo fl = localList.get(localIndex);
				if (fl.isUploaded()) {
					wrk_DelFileList.add(fl);
				} else {
					localUpLoadList.add(localList.get(localIndex));
				}
			}
		}
		for (int localIndex = 0; localIndex < wrk_DelFileList.size(); localIndex++) {
			if (!m_fileManager.deleteFile(m_Cxt, wrk_DelFileList.get(localIndex))) {
				// If delete fails, then set the file up list
				localUpLoadList.add(wrk_DelFileList.get(localIndex));
			}
		}
		wrk_DelFileList.clear();

		// Cloud-only detection compares names alone, ignoring type and ids. Each cloud-only name
		// is also added to m_CloudOnlyFileName for getProperFilePath.
		for (int cloudIndex = 0; cloudIndex < cloudList.size(); cloudIndex++) {
			boolean isCloudOnly = true;
			for (int localIndex = 0; localIndex < localList.size(); localIndex++) {
				if (cloudList.get(cloudIndex).getName()
						.equals(localList.get(localIndex).getName())) {

					isCloudOnly = false;
					break;
				}
			}
			if (isCloudOnly) {
				cloudDownList.add(cloudList.get(cloudIndex));
				m_CloudOnlyFileName.add(cloudList.get(cloudIndex).getName());
			}
		}

		MyLog.addLog("CloudAPIManager", "classifyFileInfo end", false);
		return true;
	}

	/**
	 * Reopens the shared database into the static db field. It then inserts one cloud_file_info
	 * row per file and one cloud_folder_info row per folder page. Insertion stops at the first
	 * failing row and returns false, leaving rows already inserted in place. The tables are not
	 * cleared first.
	 */
	public boolean saveCloudFileInfoToDB(
			ArrayList<BaseFileInfo> wrk_CloudFileInfo,
			ArrayList<BaseFileInfo> wrk_CloudFolderFileInfo) {
		MyLog.addLog("CloudAPIManager", "saveCloudFileInfoToDB begin", false);

		DBManager dbManager = DBManager.getInstance(m_Cxt);
		if (null == dbManager) {
			Log.e("CloudAPIManager", "Failed to get the dbManager.");
			MyLog.addLog("CloudAPIManager", "Failed to get the dbManager.",
					false);
			return false;
		}

		db = dbManager.openDatabase();

		if (null == db) {
			Log.e("CloudAPIManager", "Failed to open DB.");
			MyLog.addLog("CloudAPIManager", "Failed to open DB.", false);
			return false;
		}
		if (db == null) {
			MyLog.addLog("CloudAPIManager",
					"saveCloudFileInfoToDB end wiht db==mull", false);
			return false;
		}
		for (int i = 0; i < wrk_CloudFileInfo.size(); i++) {
			try {
				ContentValues values = new ContentValues();
				values.put("file_name", wrk_CloudFileInfo.get(i).getName());
				values.put("file_name_fullpath",
						wrk_CloudFileInfo.get(i).getFullPathName());
				values.put("file_date", wrk_CloudFileInfo.get(i).getDate()
						.getTime());
				values.put("file_size", wrk_CloudFileInfo.get(i).getSize());

				synchronized (db) {
					db.insert("cloud_file_info", null, values);
				}
			} catch (Exception e) {
				Log.e("CloudAPIManager",
						"Failed add wrk_CloudFileInfo to the database");
				MyLog.e("CloudAPIManager",
						"saveCloudFileInfoToDB Failed add wrk_CloudFileInfo to the database.",
						e);
				e.printStackTrace();
				MyLog.addLog("CloudAPIManager",
						"saveCloudFileInfoToDB end with false", false);
				return false;
			}
		}

		for (int i = 0; i < wrk_CloudFolderFileInfo.size(); i++) {
			try {
				ContentValues values = new ContentValues();
				values.put("cloud_folder_name", wrk_CloudFolderFileInfo.get(i)
						.getStrFolderName());
				values.put("file_name", wrk_CloudFolderFileInfo.get(i)
						.getName());
				values.put("file_date", wrk_CloudFolderFileInfo.get(i).getDate()
						.getTime());
				values.put("file_size", wrk_CloudFolderFileInfo.get(i).getSize());
				synchronized (db) {
					db.insert("cloud_folder_info", null, values);
				}
			} catch (Exception ex) {
				Log.e("CloudAPIManager",
						"Failed add wrk_CloudFolderFileInfo to the database");
				MyLog.e("CloudAPIManager",
						"Failed add wrk_CloudFolderFileInfo to the database.",
						ex);
				ex.printStackTrace();
				MyLog.addLog("CloudAPIManager",
						"saveCloudFileInfoToDB end with false", false);
				return false;
			}
		}
		MyLog.addLog("CloudAPIManager", "saveCloudFileInfoToDB end with true",
				false);
		return true;
	}

	/**
	 * Logs and returns true without changing any data.
	 */
	public boolean clearFileCloudInfoInDB(BaseFileInfo localFileInfo) {
		MyLog.addLog("CloudAPIManager", "clearFileCloudInfoInDB begin", false);
		MyLog.addLog("CloudAPIManager", "clearFileCloudInfoInDB end", false);
		return true;
	}

	/**
	 * Only logs; it returns early when no client is selected.
	 */
	public void finishDropboxAuthLogin(Context context) {
		MyLog.addLog("CloudAPIManager", "finishDropboxAuthLogin begin", false);
		if (m_currentCloudAPI == null) {
			MyLog.addLog(
					"CloudAPIManager",
					"finishDropboxAuthLogin end with m_currentCloudAPI == null ",
					false);
			return;
		}

		MyLog.addLog("CloudAPIManager", "finishDropboxAuthLogin end", false);
	}

    /**
     * Reports whether any usable connection exists, without regard to the mobile-data preference.
     * 3G or 4G counts, and other mobile types don't. WiFi counts unless a connection through m_cM
     * is active to a host whose product name contains a fixed model string and whose Wi-Fi mode is
     * 1.
     */
    public static boolean isNetworkAvailable(Context cxt) {

    	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Begin", false);

        // 1. Connect Status Check (ON/OFF)
        OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);
        if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
        	return false;
        }

        MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Network Connected!!", false);

        // 2. Network Type Check (Mobile/WiFi)
        if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Mobile", false);
			if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
					|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {
				MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> 3G/4G", false);
				MyLog.addLog("CloudAPIManager", "isNetworkAvailable end with SyncWithPhoneNetWork", false);
				return true;
			}
        }
        else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){
        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI", false);
        	if (ConnectionManager.m_bConnected && m_cM != null) {
        		MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> Connected", false);
				HostInfo curInfo = m_cM.getHostInfoToConnect();
				if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
					MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> IX100 Connected", false);
					// Wi-Fi mode 1: DRC mode
					if (curInfo.getDeviceWifiMode() == 1) {
						MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> WIFI -> IX100 -> DRC Mode", false);
						return false;
					}
				}
        	} 
        	
        	return true;
        }

        MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
        return false;
    }

    /**
     * Stricter check that decides whether sync may run. WiFi counts under the same device-mode
     * exception as isNetworkAvailable, but 3G or 4G counts only when the sync-with-phone-network
     * preference is 1. Example: on 4G with that preference at 0, this returns false while
     * isNetworkAvailable returns true.
     */
    public static boolean isWIFIOnlyNetwork(Context cxt) {
    	// 1. Connect Status Check (ON/OFF)
    	 OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);

         if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
         	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
         	return false;
         } else {
        	    // 2. Network Type Check (Mobile/WiFi)
        	     if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
        	        	MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> Mobile", false);
        				if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
        						|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {

        					if (CloudPreferenceInfo.getInstance().getSyncWithPhoneNetWork() == 1) {
        						return true;
        					} 
        				}
        	        }
        	        else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){ //WiFi connected

        	        	if (ConnectionManager.m_bConnected && m_cM != null) {
        					HostInfo curInfo = m_cM.getHostInfoToConnect();
        					if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
        						// Wi-Fi mode 1: DRC mode
        						if (curInfo.getDeviceWifiMode() == 1) {
        							return false;
        						}
        					}
        				}
        	        	return true;
        	        } 
        }
         MyLog.addLog("CloudAPIManager", "isNetworkAvailable -> over -> Not Network Available !!", false);
		return false;
    }

    // return 0 : NetWork is invalid
    // return 1 : NetWork is WiFi
    // return 2 : NetWork is 3G/4G 
    public static int getNetworkType(Context cxt){
    	// Same tests as isNetworkAvailable, reported as a code. A connected mobile link other than
    	// 3G or 4G, and the device-mode exception on WiFi, both give 0. syncWithCloud uses 2 to
    	// choose the mobile-data message.
    	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Begin", false);
    	// 1. Connect Status Check (ON/OFF)
    	 OSUtils.LocalNetworkInfo IPInfo = OSUtils.getLocalNetWorkInfo(cxt);

         if( IPInfo.getConnectStatus() != OSUtils.LocalNetworkInfo.enmConnectStatus.NETWORK_STATUS_CONNECTED){
          	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> Not Network Available !!", false);
          	return 0;
         }
         MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Network Connected!!", false);
         // 2. Network Type Check (Mobile/WiFi)
         if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_MOBILE ){
         	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> Mobile", false);
 			if ((IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_3G)
 					|| (IPInfo.getMobileCurNetworkType() == OSUtils.LocalNetworkInfo.enmMobileNetworkType.MOBILE_NETWORK_TYPE_4G)) {
 					MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> 3G/4G", false);
 					MyLog.addLog("CloudAPIManager", "networkTypeCheck end with SyncWithPhoneNetWork", false);
 					return 2;
 			}
         }
		 else if( IPInfo.getCurNetworkType() == OSUtils.LocalNetworkInfo.enmNetworkType.NETWORK_TYPE_WIFI ){
	        	MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI", false);
	        	if (ConnectionManager.m_bConnected && m_cM != null) {
	        		MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> Connected", false);
					HostInfo curInfo = m_cM.getHostInfoToConnect();
					if (curInfo != null && curInfo.getProductName() != null && curInfo.getProductName().contains("ix100")) {
						MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> IX100 Connected", false);
						// Wi-Fi mode 1: DRC mode
						if (curInfo.getDeviceWifiMode() == 1) {
							MyLog.addLog("CloudAPIManager", "networkTypeCheck -> WIFI -> IX100 -> DRC Mode", false);
							return 0;
						}
					}
	        	}
	        	return 1;
         }
         MyLog.addLog("CloudAPIManager", "networkTypeCheck -> over -> Not Network Available !!", false);
		 return 0;
    }

    /**
     * Returns dir + separator + name when that path neither exists on disk nor equals a recorded
     * cloud-only name. Otherwise it appends _001, _002 and so on before the extension until it
     * finds a free path. Example: with "scan.pdf" and "scan_001.pdf" present, the result is
     * dir/scan_002.pdf, and a dot-less "notes" becomes "notes_001". A null dir or a filesystem
     * error returns null.
     */
    private static String getProperFilePath(BaseFileInfo finfo, String stiDir) {
    	
    	MyLog.addLog("CloudAPIManager", "getProperFilePath begin", false);
        String strResult = null, strTmp = null;
        String strName = null;
        String strExt = null;

        if (stiDir == null) {
        	MyLog.addLog("CloudAPIManager", "getProperFilePath end wiht stiDir==null", false);
            return null;
        }

        strTmp = stiDir + File.separator + finfo.getName();

        try {
            int i = 0;
            boolean bNameExist = false;

            File file = new File(strTmp);
            if (!file.exists()) {
            	for (i = 0; i < m_CloudOnlyFileName.size(); i++) {
	                if (strTmp.equals(m_CloudOnlyFileName.get(i))) {
	                    bNameExist = true;
	                    break;
	                }
	            }
            }
            else {
            	bNameExist = true;
            }
            
            if (bNameExist == false) {
            	
            	strResult = strTmp;
            	MyLog.addLog("CloudAPIManager", "getProperFilePath end wiht bNameExist==false", false);
            	
                return strResult;
            }
                
        } catch (Throwable e) {
            Log.e("Service", "Failed to check result file whether exists.");
            
            MyLog.e("CloudAPIManager", "Failed to check result file whether exists.", e);
            
            e.printStackTrace();
            
            MyLog.addLog("CloudAPIManager", "getProperFilePath end", false);
            return null;
        }
        
        // The extension starts at the last dot, so "a.b.pdf" keeps "a.b" as its base. %03d pads to
        // three digits and grows past that, so 1000 gives _1000.
        int indexName = finfo.getName().lastIndexOf(".");
        if (indexName == -1) {
            strName = new String(finfo.getName());

        } else {
            strName = new String(finfo.getName().substring(0, indexName));
            strExt = new String(finfo.getName().substring(indexName));
        }

        // Append "_001", "_002", ... until a free name is found
        for (int i = 1;; i++) {
            boolean bNameExist = false;
            if (indexName == -1) {
                strTmp = stiDir + File.separator + strName + String.format("_%03d", i);
            } else {
                strTmp = stiDir + File.separator + strName + String.format("_%03d", i) + strExt;
            }
            try {
            	int j = 0;
                File file = new File(strTmp);
                if (!file.exists()) {
                	for (j = 0; j < m_CloudOnlyFileName.size(); j++) {
    	                if (strTmp.equals(m_CloudOnlyFileName.get(j))) {
    	                    bNameExist = true;
    	                    break;
    	                }
    	            }
                }
                else {
                	bNameExist = true;
                }
                
            } catch (Throwable e) {
                Log.e("Service", "Failed to check result file whether exists.");
                MyLog.e("CloudAPIManager", "getProperFilePath Failed to check result file whether exists.", e);
                e.printStackTrace();
                MyLog.addLog("CloudAPIManager", "getProperFilePath end with null", false);
                return null;
            }
            if (bNameExist == false) {
                strResult = strTmp;
                break;
            }
        }
        
        MyLog.addLog("CloudAPIManager", "getProperFilePath end with strResult", false);

        return strResult;
    }
    
    /**
     * Refreshes the name, the name without extension, the absolute path and the size from the file
     * on disk; the date too, except for folders (type 3). A missing or empty file returns false
     * and changes nothing.
     */
    public boolean getFileInfo(BaseFileInfo fileinfo) {
    	
    	MyLog.addLog("CloudAPIManager", "getFileInfo begin", false);
    	
        File file = new File(fileinfo.getFullPathName());
        if ((file.exists() == false) || (file.length() <= 0)) {
            MyLog.addLog("CloudAPIManager", "getFileInfo  file does not exist", false);
            return false;
        }
        fileinfo.setStrName(file.getName());
        generateNameWithoutExt(fileinfo);
        fileinfo.setStrFullPathName(file.getAbsolutePath());
        // File type 3: folder
        if(fileinfo.getFileType() != 3) {
        	fileinfo.setDate(new Date(file.lastModified()));
        }

        fileinfo.setSize(file.length());
        
        MyLog.addLog("CloudAPIManager", "getFileInfo end", false);

        return true;
    }

    /**
     * Folders and names without a dot keep the full name; other names drop everything from the
     * last dot, so "scan.v2.pdf" gives "scan.v2". A null or empty name leaves the field unchanged.
     */
    private void generateNameWithoutExt(BaseFileInfo fileinfo) {
    	
    	MyLog.addLog("CloudAPIManager", "generateNameWithoutExt begin", false);
    	
        if (fileinfo.getName() == null || fileinfo.getName().equals("")) {
            MyLog.addLog("CloudAPIManager", "generateNameWithoutExt end wiht fileinfo==null", false);
            
            return;
        }
        int index = fileinfo.getName().lastIndexOf(".");
        // File type 3: folder
        if (fileinfo.getFileType() == 3) {
        	fileinfo.setStrNameWithoutExt(fileinfo.getName());
        } else if (index == -1) {
            fileinfo.setStrNameWithoutExt(fileinfo.getName());
        } else {
            fileinfo.setStrNameWithoutExt(fileinfo.getName().substring(0, index));
        }
        
        MyLog.addLog("CloudAPIManager", "generateNameWithoutExt end", false);
    }

    // Returns 1 on success, 2 on failure, 3 when the rename is queued until the network is back
    public int renameCloudFile(BaseFileInfo fileinfo, boolean bFile) {
    	
    	// Online, the item is taken out of mCloudFileList and renamed in the cloud, using a fresh
    	// client on SugarSync. The cloud table, the cloud time and a cleared original name are
    	// then written: to folder_info for items below level 1, or to file_info for top-level
    	// items, which also go back into the list. On a CloudException, the local name is restored
    	// from the original name, the original name is cleared, and 2 is returned. A not-exist
    	// error keeps the item out of the list and resets an uploaded item that isn't being
    	// downloaded to action 0 and status 0; other errors put the item back.
    	MyLog.addLog("CloudAPIManager", "renameCloudFile begin", false);
    	
    	if (isNetworkAvailable(m_Cxt)) {

            try {

                FileManager.mCloudFileList.remove(fileinfo);
                if (m_cloudPreferenceInfo.getCloudType().equals("Sugarsync")) {
                	
                	
                    m_renameAPI = new SugarSyncApi(m_Cxt);
                    m_renameAPI.renameCloudFile(fileinfo);
                    m_renameAPI = null;
                } else {
                	
                	m_currentCloudAPI.renameCloudFile(fileinfo);
                }

                if (fileinfo.getFolderLevel() > 1) {
                    m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
                    if( fileinfo.getCloudLastModifyDate() != null ){
                    	fileinfo.updateCloudModifyTimeToDB(db, fileinfo.getCloudLastModifyDate().getTime(), "folder_info");
                    }
                    fileinfo.updateOriNameToDB(db, null, "folder_info");
                } else {
                	m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
                	 FileManager.mCloudFileList.add(fileinfo);
                     if( fileinfo.getCloudLastModifyDate() != null ){
                    	 fileinfo.updateCloudModifyTimeToDB(db, fileinfo.getCloudLastModifyDate().getTime(), "file_info");
                     }
                     fileinfo.updateOriNameToDB(db, null, "file_info");
                }
                MyLog.addLog("CloudAPIManager", "renameCloudFile successed", false);
                return 1;
            } catch (CloudException e) {
                MyLog.e("CloudAPIManager", "renameCloudFile CloudException ", e);
                if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // resource does not exist on server
                	errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), fileinfo.getStrOriName());
                	handleError(CloudException.CloudError.CLOUD_DATA_NOT_EXIST);
                    if( fileinfo.getSyncAction() == 2 ){
                	    fileinfo.setStrName(fileinfo.getStrOriName());
                	    fileinfo.setStrOriName("");
                	}
                    else if( fileinfo.isUploaded() ){
		                    fileinfo.setSyncAction(0);
		                    fileinfo.setSyncStatus(0);
					        fileinfo.setStrName(fileinfo.getStrOriName());
					        fileinfo.setStrOriName("");                		
                	} else {
                	    fileinfo.setStrName(fileinfo.getStrOriName());
                	    fileinfo.setStrOriName("");
                	}
                	// cloud data already deleted, remove from mCloudFileList
                	FileManager.mCloudFileList.remove(fileinfo);
                    MyLog.addLog("CloudAPIManager", "renameCloudFile failed DataNotExist", false);
                } else {
                	FileManager.mCloudFileList.add(fileinfo);
                	fileinfo.setStrName(fileinfo.getStrOriName());
                	fileinfo.setStrOriName("");
                	handleError(e.getErrorCode());
                	MyLog.addLog("CloudAPIManager", "renameCloudFile CloudException " + e, false);
                }
                return 2;
            }
        } else {

            // Offline, the rename is remembered and its stored original name is reconciled. A
            // stored original equal to the current name is cleared, because the rename was undone.
            // For a top-level item, an existing stored original wins: after A→B and then B→C, the
            // item keeps A as its original, so the cloud copy still named A is later renamed to C.
            // A child (bFile true) is queued on its parent's m_renameList, with the parent added
            // once to waitRenameList; any other item is queued itself.
            String orgName = m_fileManager.getOriNameFromDB(bFile,fileinfo);
            if (bFile) {
            	if ((orgName != null) && (!orgName.equals(""))) {
            		if (orgName.equals(fileinfo.getName()) ) {
            			fileinfo.setStrOriName("");
            			 fileinfo.updateOriNameToDB(db, "", "folder_info");
            		}
            	}
            	else {
            		if ((fileinfo.getStrOriName() != null) && (!fileinfo.getStrOriName().equals(""))) {
            			fileinfo.updateOriNameToDB(db, fileinfo.getStrOriName(), "folder_info");
            		}
            	}
            	BaseFileInfo parent = m_fileManager.getItemForFilePath(fileinfo.getCloudFolderPath());
                if ( parent.m_renameList == null) {
                	parent.m_renameList = new ArrayList<BaseFileInfo>();
                }
                parent.m_renameList.add(fileinfo);
                
                if ( waitRenameList.contains(parent) == false ) {
                    waitRenameList.add(parent);
                }
            }
            else {
            	if ((orgName != null) && (!orgName.equals(""))) {
            		if (orgName.equals(fileinfo.getName()) ) {
            			 fileinfo.setStrOriName("");
            			 fileinfo.updateOriNameToDB(db, "", "file_info");
            		}
            		else {
            			fileinfo.setStrOriName(orgName);
            		}
            	}
            	else {
            		if ((fileinfo.getStrOriName() != null) && (!fileinfo.getStrOriName().equals(""))) {
            			fileinfo.updateOriNameToDB(db, fileinfo.getStrOriName(), "file_info");
            		}
            	}
            	m_fileManager.updateCloudTableAfterRename(fileinfo, bFile);
            	// File type 3: folder
            	if( fileinfo.getFileType() == 3 ){
            		 fileinfo.updateDBFolderFiles(fileinfo.getFolderPath() + fileinfo.getStrOriName(), db);
                }
                waitRenameList.add(fileinfo);
            }
            MyLog.addLog("CloudAPIManager", "renameCloudFile wait", false);
        }
        return 3;
    }

    /**
     * Deletes the page in the cloud and then its cloud-table record. A page already missing in the
     * cloud counts as deleted, but its record is left in place. Any other error is thrown to the
     * caller, so the method returns true whenever it returns at all.
     */
    public boolean deleteJPGInCloudFile(BaseFileInfo fileinfo) throws CloudException {
        boolean bResult = true;

        try {
            m_currentCloudAPI.delete(fileinfo);
            m_fileManager.delCloudDB(fileinfo);

        } catch (CloudException e) {

            if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // cloud data not exist
                bResult = true;

                Log.i("CloudAPIManager", "deleteJPGInCloudFile Exception : " + e);
            } else {

                throw e;
            }

        }
        return bResult;
    }

    /**
     * Deletes the file in the cloud, writes its path to the deletion log, and removes it from
     * mCloudFileList and the cloud table. The logged path is the service name, a tab and the
     * remote path for Dropbox; for other services it is the service name, a tab, the folder name
     * (or the current trace folder's name when empty), "/" and the file name. Any failure restores
     * the status saved in preSyncStatus. A not-exist error still returns true after dropping the
     * item from the search and temp lists; other errors, and being offline, post a message and
     * return false.
     */
    public boolean deleteCloudFile(BaseFileInfo fileinfo) {
       
        
        if (isNetworkAvailable(m_Cxt)) {

            try {
            	
            	MyLog.addLog("CloudAPIManager", "deleteCloudFile begin", false);

                if (m_cloudPreferenceInfo.getCloudType().equals("Sugarsync")) {
                    m_deleteAPI = new SugarSyncApi(m_Cxt);
                    m_deleteAPI.delete(fileinfo);
                    m_deleteAPI = null;
                } else {
                	
                	m_currentCloudAPI.delete(fileinfo);
                }

                // log for delete cloud file
                String delPath = null;
                if (m_cloudPreferenceInfo.getCloudType().equals("Dropbox")) {
                    delPath = m_cloudPreferenceInfo.getCloudType() + "\t" + fileinfo.getRemotePath();
                } else {
                	delPath = fileinfo.getStrFolderName();
                	if(( delPath == null || delPath.equals(""))&& (FileManager.mTraceList != null && FileManager.mTraceList.size()> 0) ){
                		delPath = FileManager.mTraceList.get(FileManager.mTraceList.size()-1).getName();
                	}
                    delPath = m_cloudPreferenceInfo.getCloudType() + "\t" + delPath + "/" + fileinfo.getName();
                }
                MyLog.addDelCloudFileLog("deleteCloudFile",delPath, true);

                FileManager.mCloudFileList.remove(fileinfo);
                MyLog.addLog("CloudAPIManager", "deleteCloudFile end with true", false);

                m_fileManager.delCloudDB(fileinfo);
                return true;
            }

            catch (CloudException e) {
            	fileinfo.setSyncStatus(fileinfo.getPreSyncStatus());
            	fileinfo.setPreSyncStatus(0);
                MyLog.e("CloudAPIManager", "deleteCloudFile CloudException", e);

                if (e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST) { // resource does not exist
                    if( FileManager.mSearchFileList != null){
                	    FileManager.mSearchFileList.remove(fileinfo);
                    }
                    FileManager.mTempFileList.remove(fileinfo);
                    return true;

                } else {
                    handleError(e.getErrorCode());
                    MyLog.addLog("CloudAPIManager", "deleteCloudFile end with false", false);
                }
                return false;
            }

        } else {
        	fileinfo.setSyncStatus(fileinfo.getPreSyncStatus());
        	fileinfo.setPreSyncStatus(0);
            handleError(CloudException.CloudError.NETWORK_ERROR);
            return false;
        }

    }

    /**
     * Cancels the whole queue. Items in progress get status 6 with no progress, and the client's
     * stopSync is called once for each of them; then the sync and delete/rename queues are
     * emptied. m_bSyncLoop is cleared at the start and set back to true at the end.
     * m_bNotifyNetWork stays off until the next successful transfer, login or empty queue.
     */
    public void stopSyncLoop() {
    	
    	MyLog.addLog("CloudAPIManager", "stopSyncLoop begin", false);
    	
        m_bSyncLoop = false;
        m_bNotifyNetWork = false;

        // Sync status 2: syncing, 6: sync stopped
        synchronized (m_synclist) {
        for (BaseFileInfo fileinfo : m_synclist) {	
            if (fileinfo.getSyncStatus() == 2) {
            	// The item is locked while its progress and status change together, for readers
            	// that synchronize on the item.
            	synchronized (fileinfo) {
            		fileinfo.setProgress(0);
                    fileinfo.setSyncStatus(6);						
				}
            	m_currentCloudAPI.stopSync();
            }
        }

        m_synclist.clear();
        }
        m_DelRenameList.clear();
        m_bSyncLoop = true;
        
        MyLog.addLog("CloudAPIManager", "stopSyncLoop end", false);
    }

    /**
     * True while either queue holds anything, including items kept there for a retry.
     */
    public boolean isSyncDelRename() {
    	
    	MyLog.addLog("CloudAPIManager", "isSyncDelRename begin", false);
    	
        if (m_DelRenameList.size() == 0 && m_synclist.size() == 0) {
        	MyLog.addLog("CloudAPIManager", "isSyncDelRename end with false", false);
            return false;
        } else {
        	
        	MyLog.addLog("CloudAPIManager", "isSyncDelRename end with true", false);
        	
            return true;
        }
    }

	/**
	 * Compares the current client's exact class with the class for the given service name.
	 * Subclasses don't match, and an unknown name or a missing client gives false.
	 */
	public boolean currentAPIEquals(String apiName) {
		MyLog.addLog("CloudAPIManager","currentAPIEquals begin : " + apiName, false);
		if (m_currentCloudAPI == null || m_currentCloudAPI.getClass() == null
				|| m_currentCloudAPI.getClass().equals("") || apiName == null || apiName.equals("")) {
			MyLog.addLog("CloudAPIManager","currentAPIEquals : Parameters is null!!"
					+ m_currentCloudAPI, false);
			return false;
		}
		if(apiName.equals("Dropbox")){
			if (m_currentCloudAPI.getClass() == DropBoxCoreAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_DROPBOX!!", false);
				return true;
			}
		} else if (apiName.equals("GoogleDrive")) {
			if (m_currentCloudAPI.getClass() == GoogleDriveAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_GOOGLEDRIVE!!", false);
				return true;
			}
		} else if (apiName.equals("Sugarsync")) {
			if (m_currentCloudAPI.getClass() == SugarSyncApi.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_SUGARSYNC!!", false);
				return true;
			}
		} else if (apiName.equals("OneDrive")) {
			if (m_currentCloudAPI.getClass() == OneDriveAPI.class) {
				MyLog.addLog("CloudAPIManager","currentAPIEquals : Equals CLOUD_API_ONEDRIVE!!", false);
				return true;
			}
		}
		MyLog.addLog("CloudAPIManager","currentAPIEquals : Not Equals!!" + m_currentCloudAPI, false);
		return false;
	}

	// Local files found in the cloud go to sameItemList, local-only ones to insertItemList,
	// cloud-only ones to deleteItemList.
	public void classifyList(ArrayList<BaseFileInfo> fileList, ArrayList<BaseFileInfo> remoteFileList, ArrayList<BaseFileInfo> insertItemList, ArrayList<BaseFileInfo> sameItemList, ArrayList<BaseFileInfo> deleteItemList, boolean bResynchronize) {
		// Matches by name only. Example: fileList {a, b} and remote {b, c} give same {b}, insert
		// {a}, delete {c}. b takes its remote entry's remote path (and its Google Drive id on
		// Google Drive), and gets action 5 if its cloud time is set and differs from the remote
		// one. When a local item has a cloud time, the matching remote entry must have one too,
		// since both are read. Null output lists are skipped. With bResynchronize on Google Drive,
		// the remote time is copied to the local item after the comparison.
		boolean existSameList = false;
		boolean existDeleteList = false;
		for (BaseFileInfo info : fileList) {
			existSameList = false;
			for(BaseFileInfo remoteinfo : remoteFileList){
				if(info.getName().equals(remoteinfo.getName())){
					info.setRemotePath(remoteinfo.getRemotePath());
					if(m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
						info.setGoogleDriveID(remoteinfo.getGoogleDriveID());
					}
					if(sameItemList != null){
						sameItemList.add(info);
					}
					if(info.getCloudLastModifyDate()!=null&&info.getCloudLastModifyDate().getTime()!=remoteinfo.getCloudLastModifyDate().getTime()){
						info.setSyncAction(5);
					}
					if(bResynchronize&&m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive"))
					{
						info.setCloudLastModifyDate(remoteinfo.getCloudLastModifyDate());
					}			
					existSameList = true;
				}
			}
			if (existSameList == false) {
				if(insertItemList != null){
					insertItemList.add(info);
				}
			}
		}
		for(BaseFileInfo remoteinfo : remoteFileList){
			existDeleteList = false;
			for (BaseFileInfo info : fileList) {
				if(info.getName().equals(remoteinfo.getName())){
					existDeleteList = true;
				}
			}
			if(existDeleteList == false){
				if(deleteItemList != null){
					deleteItemList.add(remoteinfo);
				}
			}
		}
	}

	/**
	 * Returning null means clients cannot bind; the instance is reached through getInstance
	 * instead.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Stores the connection that the three network checks use for the device-mode exception.
	 */
	public void setConnectServiceRef(ConnectionManager m_ImageService) {
		m_cM = m_ImageService;
	}

	/**
	 * Prepares a folder upload without asking the cloud. Pages are loaded from the database when
	 * the folder has none in memory. m_syncList is then rebuilt with every page for action 1, or
	 * only locally edited pages for action 6; any other action leaves it empty. Each chosen page
	 * is pointed at the folder: folder name, folder path, and a full path of folder path +
	 * separator + page name.
	 */
	public void refreshFolderInfoBeforeSyncForUpload(BaseFileInfo folderInfo,int syncAction) {
		MyLog.addLog("CloudAPIManager","setFolderSyncList begin ", false);
		if(folderInfo.m_SubFileList == null || folderInfo.m_SubFileList.isEmpty()){
			FileManager fileMgr = null;
			fileMgr = FileManager.getInstance(m_Cxt);
			fileMgr.setFolderSubListFromDB(folderInfo);
		}

		if (folderInfo.m_syncList == null) {
			folderInfo.m_syncList = new ArrayList<BaseFileInfo>();
		} else {
			folderInfo.m_syncList.clear();
		}
		if(syncAction == 1){
			/*********copy data **********/
			folderInfo.m_syncList.addAll(folderInfo.m_SubFileList);
		}else if (syncAction == 6){            //上传本地修改的文件
			for(BaseFileInfo subInfo:folderInfo.m_SubFileList){
				if(subInfo.isLocalEdit()){
					folderInfo.m_syncList.add(subInfo);
				}
			}
		}

		for (BaseFileInfo info : folderInfo.m_syncList) {
			info.setStrFolderName(folderInfo.getName());
			info.setCloudFolderPath(folderInfo.getFullPathName());
			info.setStrFullPathName(info.getCloudFolderPath() + File.separator + info.getName());
		}
		MyLog.addLog("CloudAPIManager","setFolderSyncList end ", false);
	}

	/**
	 * Prepares a folder download or overwrite from a fresh cloud listing. When the folder has a
	 * remote path, its pages are listed (by Google Drive id on Google Drive, by remote path
	 * elsewhere) and the cloud table is refreshed. classifyList then splits the pages into
	 * local-only (insertList), on both sides (sameList) and cloud-only (syncList); local-only
	 * pages lose their cloud ids. Actions 6 and 7 build on these lists, which exist only when the
	 * folder has a remote path. Listing errors are thrown to syncWithCloud.
	 */
	public void refreshFolderInfoBeforeSync(BaseFileInfo folderInfo,int syncAction) throws CloudException {
		MyLog.addLog("CloudAPIManager","setFolderSyncList begin ", false);
		if(folderInfo.m_SubFileList == null || folderInfo.m_SubFileList.isEmpty()){
			FileManager fileMgr = null;
			fileMgr = FileManager.getInstance(m_Cxt);
			fileMgr.setFolderSubListFromDB(folderInfo);
		}

		ArrayList<BaseFileInfo> cloudChildList = new ArrayList<BaseFileInfo>();
		ArrayList<BaseFileInfo> syncList = null;
		ArrayList<BaseFileInfo> sameList = null;
		ArrayList<BaseFileInfo> insertList = null;
		if(folderInfo.getRemotePath() != null && !folderInfo.getRemotePath().equals("")){
			m_currentCloudAPI.setKeepChangedKey(false);
			if(m_cloudPreferenceInfo.getCloudType().equals("GoogleDrive")){
				m_currentCloudAPI.getCloudFileInfo(cloudChildList, folderInfo.getGoogleDriveID(), 3);
			}else{
				m_currentCloudAPI.getCloudFileInfo(cloudChildList, folderInfo.getRemotePath(), 3);
			}
			m_currentCloudAPI.setKeepChangedKey(true);

			//update database
			updateCloudDB(folderInfo,cloudChildList);
			
			insertList = new ArrayList<BaseFileInfo>();
			sameList = new ArrayList<BaseFileInfo>();
			syncList = new ArrayList<BaseFileInfo>();
			// For action 2 every cloud page is downloaded, so no comparison is needed. Action 7
			// compares with resync on, which on Google Drive also copies the cloud times to
			// matched pages.
			if(syncAction == 2)
				syncList.addAll(cloudChildList);
			else if(syncAction == 7)
				classifyList(folderInfo.m_SubFileList, cloudChildList, insertList, sameList, syncList, true);
			else
				classifyList(folderInfo.m_SubFileList, cloudChildList, insertList, sameList,
				syncList, false);
			for(BaseFileInfo insertInfo:insertList){
				insertInfo.setRemotePath("");
				insertInfo.setGoogleDriveID("");
			}
		}
			
		if (folderInfo.m_syncList == null) {
			folderInfo.m_syncList = new ArrayList<BaseFileInfo>();
		} else {
			folderInfo.m_syncList.clear();
		}
		if(syncAction == 1){
			/*********copy data **********/

			folderInfo.m_syncList.addAll(folderInfo.m_SubFileList);
			
		}else if (syncAction == 2){
			// Action 2 replaces the folder's pages with a copy of the cloud listing, then sets
			// both page counts and the size from it. Example: 3 cloud pages of 1, 2 and 3 MB give
			// 3 pages and 6 MB.
			if(syncList != null){
				/*********copy data **********/
				folderInfo.m_SubFileList = (ArrayList<BaseFileInfo>) syncList.clone();
				folderInfo.m_syncList.addAll(syncList);
				int totalpage = syncList.size();

				folderInfo.setCloudFolderPageNum(totalpage);
				folderInfo.setTotalPage(totalpage);

				long size = 0;
				for(BaseFileInfo subInfo:syncList){
					size += subInfo.getSize();
				}
				folderInfo.setSize(size);

				//layout Update
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
				m_Cxt.sendBroadcast(updateIntent);
			}
		}else if (syncAction == 6){
			//upload
			if(insertList != null && insertList.size()>0){
				// Local-only pages that no longer exist on disk are dropped from both the insert
				// list and the folder, so they are not uploaded.
				String fullPath;
				File currentFile;
				// iterate over a copy, entries are removed from insertList below
				for(BaseFileInfo subInfo:new ArrayList<BaseFileInfo>(insertList)){
					if(subInfo.getFullPathName()!=null&&!subInfo.getFullPathName().equals("")){
						fullPath = subInfo.getFullPathName();
					}else{
						fullPath = subInfo.getFolderPath() + File.separator + subInfo.getName();
					}

					currentFile  = new File(fullPath);
					if(!currentFile.exists()){
						insertList.remove(subInfo);
						folderInfo.m_SubFileList.remove(subInfo);
					}
				}
			}
			// Action 6 uploads the remaining local-only pages, plus matched pages that are locally
			// edited, or changed in the cloud (action 5) and present on disk. A changed page
			// missing locally only takes over the cloud time and size from the listing.
			folderInfo.m_syncList.addAll(insertList);
			if(sameList != null){
				for(BaseFileInfo subInfo:sameList){
					if(subInfo.isLocalEdit()){
						folderInfo.m_syncList.add(subInfo);
						continue;
					}
					if(subInfo.getSyncAction() == 5){
						String fullPath = "";
						if(subInfo.getFullPathName()!=null&&!subInfo.getFullPathName().equals("")){
							fullPath = subInfo.getFullPathName();
						}else{
							fullPath = subInfo.getFolderPath() + File.separator + subInfo.getName();
						}
						File subInfoFile = new File(fullPath);
						if(subInfoFile.exists()) {
							folderInfo.m_syncList.add(subInfo);
							subInfo.setSyncAction(0);
						} else {
							// file is gone locally: only take over the cloud date and size
							String subInfoFileName = subInfoFile.getName();
							for(BaseFileInfo folderListInfo:folderInfo.m_SubFileList){
								if(subInfoFileName.equals(folderListInfo.getName())){
									for(BaseFileInfo cloudListInfo:cloudChildList){
										if(folderListInfo.getName().equals(cloudListInfo.getName())){
											folderListInfo.setCloudLastModifyDate(cloudListInfo.getCloudLastModifyDate());
											folderListInfo.setSize(cloudListInfo.getSize());
											break;
										}
									}
								}
							}
						}
					}
				}
			}

		}else if (syncAction == 7){
			// Action 7 downloads the cloud-only and changed pages. Local-only pages are deleted
			// unless some cloud page exceeds the download limit (OneDrive: at or above it, others:
			// above it). A stored this-time cloud date becomes the folder's cloud date. The page
			// count and size come from the cloud listing and are saved.
			boolean isOverSize = false;
			for(BaseFileInfo cloudInfo:cloudChildList){
				boolean overSize = m_cloudPreferenceInfo.getCloudType().equals("OneDrive")
						? cloudInfo.getSize() >= MAX_DOWNLOAD_SIZE : cloudInfo.getSize() > MAX_DOWNLOAD_SIZE;
				if(overSize){
					Log.i("CloudAPIManager", "Download Sub File (isOverSize) : " + true);
					isOverSize = true;
					break;
				}
			}
			folderInfo.m_syncList.addAll(syncList);
			if(!isOverSize && insertList != null && insertList.size()>0){
				for(BaseFileInfo insertInfo:insertList){
					m_fileManager.deleteJPGInFolder(insertInfo, folderInfo);
				}
			}
			if(folderInfo.getCloudModifyDateThisTime() != null){
				folderInfo.setCloudLastModifyDate(folderInfo.getCloudModifyDateThisTime());
			}
			if(sameList != null){
				for(BaseFileInfo subInfo:sameList){
					if(subInfo.getSyncAction() == 5){
						folderInfo.m_syncList.add(subInfo);
						subInfo.setSyncAction(0);
					}
				}
			}
			int totalpage = cloudChildList.size();

			folderInfo.setCloudFolderPageNum(totalpage);
			folderInfo.setTotalPage(totalpage);

			long size = 0;
			for(BaseFileInfo subInfo:cloudChildList){
				size += subInfo.getSize();
			}
			folderInfo.setSize(size);
							
			//update database
			folderInfo.updateFolderToDB(db);
		}
		// Only uploads point the chosen pages' paths at the folder here; downloads get their paths
		// in syncWithCloud.
		for(BaseFileInfo subInfo:folderInfo.m_syncList){
			subInfo.setStrFolderName(folderInfo.getName());

			if(syncAction == 1||syncAction == 6){
				subInfo.setCloudFolderPath(folderInfo.getFullPathName());
				subInfo.setStrFullPathName(subInfo.getCloudFolderPath() + File.separator + subInfo.getName());
			}
		}
		MyLog.addLog("CloudAPIManager","setFolderSyncList end", false);
	}
	
	/**
	 * Builds a detached type-3 record that mirrors the folder, with the cloud listing as its
	 * pages, the page count of that listing, its summed size and the folder's own dates.
	 * FileManager then updates the cloud table from it. Example: 2 cloud pages of 300 and 500
	 * bytes store 2 pages and 800 bytes.
	 */
	private void updateCloudDB(BaseFileInfo folderInfo,
			ArrayList<BaseFileInfo> cloudChildList) {
		BaseFileInfo folder = new FolderFileInfo();
		folder.setFileType(3);
		folder.setStrName(folderInfo.getName());
		
		folder.setRemotePath(folderInfo.getRemotePath());
		folder.setGoogleDriveID(folderInfo.getGoogleDriveID());
		
		long size = 0;
		for(BaseFileInfo subInfo:cloudChildList){
			size += subInfo.getSize();
		}
		
		folder.setDate(folderInfo.getDate());	
		folder.setCloudLastModifyDate(folderInfo.getCloudLastModifyDate());

		int totalpage = cloudChildList.size();
		folder.setTotalPage(totalpage);
		folder.setCloudFolderPageNum(totalpage);
		
		folder.setSubFileList(cloudChildList);
		folder.setSize(size);
		m_fileManager.updateCloudDB(folder, true);
	}
	/**
	 * Fetches the share folder id and saves it as the remote root path in the cloud settings.
	 * Errors are logged and rethrown.
	 */
	public void getSharePath() throws CloudException {
		String id = null;
		try {
			id = m_currentCloudAPI.GetSharePath();
			CloudPreferenceInfo.getInstance().setStrRemoteRootPath(id);
			CloudPreferenceInfo.getInstance().saveCloudSetting(m_Cxt);
		} catch (CloudException e) {
			MyLog.e("CloudAPIManager", "getSharePath()", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sets cancelFlag before asking the client to stop, so DownLoadRunnable takes its cancel path
	 * whether the download call returns or throws.
	 */
	public void cancelDownlad(BaseFileInfo info) {
		MyLog.addLog("CloudAPIManager","cancelDownlad begin", false);
		if (m_currentCloudAPI != null) {
			try {
				cancelFlag = true;
				m_currentCloudAPI.stopDownload();
			} catch (Exception e) {
				MyLog.e("CloudAPIManager","cancelDownlad Exception end", e);
				e.printStackTrace();
			}
		}
		MyLog.addLog("CloudAPIManager","cancelDownlad end", false);
	}

	/**
	 * Starts the preview download on a new thread and returns at once. Progress and the outcome
	 * arrive as broadcasts from DownLoadRunnable.
	 */
	public void donwload(BaseFileInfo fileInfo) {
		m_threadDownSync = new Thread(new DownLoadRunnable(fileInfo));
		m_threadDownSync.start();
	}
	
	/**
	 * Returns true at the first character that isNotEmojiCharacter rejects; null returns false. A
	 * Java char is a UTF-16 unit, so characters beyond the basic plane arrive as surrogate pairs
	 * with units in 0xD800–0xDFFF, outside every accepted range, and are reported. Example: "scan"
	 * gives false, while a name containing the bell character 0x07 gives true.
	 */
	public boolean isContainsEmoji(String str) {
		if(str == null || str.length() < 0)
		{
			return false;
		}
		char temp;
		for(int i=0;i<str.length();i++){
			temp = str.charAt(i);
			if(!isNotEmojiCharacter(temp)){
				Log.i("CloudAPIManager", temp + " : Contains emoji is true!");
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts NUL, tab, LF, CR, 0x20–0xD7FF and 0xE000–0xFFFD. Everything else is rejected,
	 * including 0xFFFE, 0xFFFF and the surrogate range.
	 */
	private	boolean isNotEmojiCharacter(char c)
	{
		return (c == 0x0) ||
		(c == 0x9) ||
		(c == 0xA) ||
		(c == 0xD) ||
		((c >= 0x20) && (c <= 0xD7FF)) ||
		((c >= 0xE000) && (c <= 0xFFFD)) ||
		((c >= 0x10000) && (c <= 0x10FFFF));
	}
	/**
	 * Asks the client whether the item exists in the cloud, ignoring its sub list; the client's
	 * exceptions propagate.
	 */
	public static boolean isCurrentFileExist(BaseFileInfo fileInfo) throws CloudException {
		boolean isExistInList = m_currentCloudAPI.isExistInCloudIgnoreSublist(fileInfo);
		return isExistInList;
	}

	/**
	 * Returns null when the client call fails; any exception, including one from a missing client,
	 * is logged.
	 */
	public static CloudUser getUserInfo() {
		CloudUser userInfo = null;
		try{
			userInfo = m_currentCloudAPI.getUser();
		}catch (Exception e) {
			MyLog.e("CloudAPIManager", "getUserInfo() ", e);
			e.printStackTrace();
		}
		return userInfo;
	}
	
	/**
	 * Any failure is logged and reported as false, so a lookup error reads as the name being free.
	 */
	public static boolean isNewNameExistInCloud(BaseFileInfo fileInfo, String strNewName){
		   boolean bInCloud = false;
		   try
		   {
			   bInCloud = m_currentCloudAPI.isNewNameExistInCloud(fileInfo, strNewName);
		   }
		   catch (Exception e)
		   {
			   MyLog.e("CloudAPIManager", "isNewNameExistInCloud() ", e);
			   e.printStackTrace();
		   }
		   return bInCloud;

	}	
	
	/**
	 * Starts at true, so a failed check is treated as a change.
	 */
	public boolean isFolderChanged(BaseFileInfo fileInfo){
		boolean bInCloud = true;;
		try
		{
			bInCloud = m_currentCloudAPI.isFolderChanged(fileInfo);
		}
		catch (Exception e)
		{
			MyLog.e("CloudAPIManager", "isFolderChanged() ", e);
			e.printStackTrace();
		}
		return bInCloud;		
	}
	// blocks until isBeWaitClick is cleared by the dialog
	public void showMergerDialog(){
		// Posts message 1 to the main dialog handler and then polls every 100 ms. The flag isn't
		// set back to true here, so it must be reset before the next call, or the next wait ends
		// at once.
		MainActivity.dialogHandler.sendEmptyMessage(1);
		while(isBeWaitClick)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Refuses an operation on a file that is being transferred. Only when online, with a service
	 * configured (cloud type not "Do not sync") and with isSyncFile finding the file in progress,
	 * it sets an upload- or download-specific errorMsg chosen by the requested action and the
	 * file's sync action, and posts message 0. Returns whether the file is busy. Example: action 1
	 * on a file with sync action 6 shows the upload text, and on sync action 2 the download text.
	 */
	public boolean checkSyncFile(BaseFileInfo baseFileInfo, int action) {
		boolean isSyncFile = false;
			if(isNetworkAvailable(m_Cxt))
			{
				if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
				{
					isSyncFile = this.isSyncFile(baseFileInfo);
					if(isSyncFile)
					{
						
						switch (action) {
						case 0:
							if(baseFileInfo.getSyncAction()!=1
									&&baseFileInfo.getSyncAction()!=6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 1:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 2:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 3:
							if(baseFileInfo.getSyncAction()==1
							||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						case 4:
							if(baseFileInfo.getFileType()==4)
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							else if(baseFileInfo.getSyncAction()==1
									||baseFileInfo.getSyncAction()	==6)
									errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							
							break;
						case 5:
							if(baseFileInfo.getFileType()==4)
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_folder_upload);
							else if(baseFileInfo.getSyncAction()==1
									||baseFileInfo.getSyncAction()	==6)
							errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_upload);
							else
								errorMsg = m_Cxt.getResources().getString(R.string.err_msg_opt_file_download);
							break;
						default:
							errorMsg = "";
							break;
						}
						handler.sendEmptyMessage(0);
					}
				}
			}
		return isSyncFile;
	}
	
	/**
	 * If the item getFile would pick is in progress (status 2), this stops the client's transfer
	 * and records a network interruption. m_bStopSync makes syncWithCloud return early, status 5
	 * keeps the item queued, and a network message is posted. Any other state leaves the queue
	 * alone.
	 */
	public void isSyncContinue()
	{
		if (m_synclist != null && m_synclist.size() > 0) {
			boolean bSyncFailedflag = false;
			BaseFileInfo info = getFile();
			if (info == null) {
				return;
			}
			if (info != null && info.getSyncStatus() == 2) {
				bSyncFailedflag = true;
			}
			if(bSyncFailedflag){
				m_bStopSync = true;
				m_currentCloudAPI.stopSync();
				setStatusSyncFailed(info, true);
				handleError(CloudException.CloudError.NETWORK_ERROR);
			}
		}
	}
	public void getCloudFileInfoByGuid(ArrayList<BaseFileInfo> itemList,BaseFileInfo folderBaseFileInfo) throws CloudException {
		m_currentCloudAPI.getCloudFileInfoByGuid(itemList, folderBaseFileInfo);
	}

	// waits while the screen is locked
	private void checkKeyGuardMode()
	{
		// Polls once per second, so the calling thread, here the preview download, holds back its
		// final broadcast until the keyguard is dismissed.
		KeyguardManager manager = (KeyguardManager) m_Cxt.getSystemService(KEYGUARD_SERVICE);
		boolean bIsLockedKeyguard = manager.inKeyguardRestrictedInputMode();
		while(bIsLockedKeyguard){
			try {
				Thread.sleep(1000);
				bIsLockedKeyguard = manager.inKeyguardRestrictedInputMode();
			} catch (InterruptedException e) {
				MyLog.e("CloudAPIManager", "checkKeyGuardMode", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * A failed check is logged and reported as false.
	 */
	public boolean isMultiSyncFolderInCloud() throws CloudException {
		boolean isExist = false;
		try
		{
			isExist =m_currentCloudAPI.isMultiSyncFolderInCloud();
		}
		catch (Exception e)
		{
			MyLog.e("CloudAPIManager", "isMultiSyncFolderInCloud()", e);
			e.printStackTrace();
		}
		return isExist;
	}
	/**
	 * Lets other classes post a mapped error message through the same handler.
	 */
	public void handleErrorForSingelFile(CloudException.CloudError errorCode){
		handleError(errorCode);
	}


    // Downloads a single preview file from the current cloud service, stores it,
    // and reports success, cancellation or errors by broadcast.
    private class DownLoadRunnable
        implements Runnable
    {

        /**
         * Order of steps: reset the shared download flags, check storage and path length, mark the
         * item in progress, and download only when isWIFIOnlyNetwork allows it. Then it either
         * records the file and broadcasts success, or cleans up and broadcasts cancel or error.
         * The outer catch logs any other Throwable so the thread doesn't end with an uncaught
         * exception.
         */
        public void run()
        {
        	try
        	{
            MyLog.addLog("CloudAPIManager", "syncWithCloud download ", false);
            bDownloadFinished = false;
            cancelFlag = false;
            bDownloadSuccess = false;
            m_bNotifyNetWork = true;
            // A storage rejection marks the item through setSingleStatusSyncFailed and tells the
            // UI the store is unavailable.
            if(!DiskChecker.isStroageAvi(baseFileInfo.getSize()))
            {
                setSingleStatusSyncFailed(baseFileInfo, false);
                intent = new Intent();
                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.store.notavialiable");
                m_Cxt.sendBroadcast(intent);
                MyLog.addLog("CloudAPIManager", "CloudException end wiht false &&DiskChecker.isStroageAvi()==false", false);
                return;
            }
            if(!m_fileManager.checkFilePath((new StringBuilder()).append(baseFileInfo.getName()).append(".tmp").toString()))
            {
                bDownloadFinished = true;
                setSingleStatusSyncFailed(baseFileInfo, false);
                handlePreviewError(com.belnonex.pfu.cloudapi.CloudException.CloudError.FILE_NAME_OR_PATH_TOO_LONG);
                intent = new Intent();
                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err");
                m_Cxt.sendBroadcast(intent);
                return;
            }
            baseFileInfo.setSyncStatus(2);
            intent = new Intent();
            intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.preview.download.update.ui");
            m_Cxt.sendBroadcast(intent);
            	try
            	{
	                PreferenceManager preferenceManager = PreferenceManager.getInstance(ServiceBindActivity.curContext);
	                PreferenceInfo info = preferenceManager.getInfo();
	                String DataPath = new String(info.getDataPath());
	                getProperFilePath(baseFileInfo, DataPath);
	                // The target path is the item's folder path plus its name.
	                baseFileInfo.setStrFullPathName((new StringBuilder()).append(baseFileInfo.getFolderPath()).append(File.separator).append(baseFileInfo.getName()).toString());
	                BaseFileInfo file_temp;
	                // The download call is made only when isWIFIOnlyNetwork returns true.
	                // Otherwise NETWORK_ERROR is thrown; on network type 2 the catch below reports
	                // NETWORK_ERROR_3G4G_AVAIL.
	                if(!isWIFIOnlyNetwork(m_Cxt))
	                {
	                    throw new CloudException(com.belnonex.pfu.cloudapi.CloudException.CloudError.NETWORK_ERROR);
	                } else
	                {
	                    m_currentCloudAPI.downloadPreviewFile(baseFileInfo);
	                }
	                // The parent is looked up by folder path. When it is a type-3 folder, the
	                // client is given it, and later steps update the parent's thumbnail and state.
	                file_temp = m_fileManager.getItemForFilePath(baseFileInfo.getFolderPath());
	                if(file_temp != null && file_temp.getFileType() == 3)
	                    m_currentCloudAPI.setFolderInfo(file_temp);
	                // Status 6, or cancelFlag set by cancelDownlad, means the result is discarded
	                // even though the call returned normally.
	                if(baseFileInfo.getSyncStatus() != 6 && !cancelFlag)
	                {
	                    m_bNotifyNetWork = true;
	                    baseFileInfo.setIsUploaded(true);
	                    if(file_temp != null)
	                        file_temp.setIsUploaded(true);
	                    if(baseFileInfo.getSyncAction() == 2)
	                        addToDBAfterDownload(baseFileInfo);
	                    else
	                        updateDBAfterDownload(baseFileInfo);
	                    notifyUIAfterSync(baseFileInfo);
	                    if(file_temp != null)
	                    {
	                        if(file_temp.m_SubFileList != null)
	                        {
	                            // The parent's thumbnail is rebuilt with the force flag only when
	                            // this file is its first page (compared by identity); other pages
	                            // rebuild it with false.
	                            if(file_temp.m_SubFileList.get(0) == baseFileInfo)
	                            {
	                                file_temp.setStrNameWithoutExt(file_temp.getName());
	                                file_temp.recreateThumb(m_Cxt, true);
	                            } else
	                            {
	                                file_temp.recreateThumb(m_Cxt, false);
	                            }
	                            file_temp.setSyncAction(0);
	                            file_temp.setSyncStatus(3);
	                        }
	                    } else
	                    {
	                        baseFileInfo.recreateThumb(m_Cxt, true);
	                    }
	                    synchronized(FileManager.m_list)
	                    {
	                        FileManager.m_list.notifyAll();
	                    }
	                    checkKeyGuardMode();
	                    intent = new Intent();
	                    intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.succ");
	                    m_Cxt.sendBroadcast(intent);
	                    bDownloadFinished = true;
	                } else
	                {
	                    // A cancelled first download (action 2) deletes the file just written; if
	                    // that file was the first page of a folder being downloaded for the first
	                    // time, the folder is deleted too. m_bNeedDelInList is turned off around
	                    // those deletes and back on afterwards.
	                    cancelFlag = false;
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    if(baseFileInfo.getSyncAction() == 2 && (new File(baseFileInfo.getFullPathName())).exists())
	                    {
	                        MyLog.addLog("CloudAPIManager", (new StringBuilder()).append("\u30af\u30e9\u30a6\u30c9\u306E\u307F\u30D5\u30A1\u30A4\u30EB\u3067\u540C\u671F\u4E2D\u6B62\u306E\u5834\u5408\u3001\u3082\u3057\u30D5\u30A1\u30A4\u30EB\u3092\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u6210\u529F\u3059\u308C\u3070\u3001\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u3057\u305F\u30D5\u30A1\u30A4\u30EB\u3092\u524A\u9664\u3059\u308B! FullPathName\uFF1A").append(baseFileInfo.getFullPathName()).toString(), false);
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, baseFileInfo);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                    if(file_temp != null && file_temp.getSyncAction() == 2 && file_temp.m_SubFileList != null && file_temp.m_SubFileList.size() > 0 && file_temp.m_SubFileList.get(0) == baseFileInfo)
	                    {
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, file_temp);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                    checkKeyGuardMode();
	                    baseFileInfo.setProgress(0);
	                    // Rebroadcasts the preview update intent with progress 0 before the cancel
	                    // broadcast.
	                    m_Cxt.sendBroadcast(intent);
	                    intent = new Intent();
	                    intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel");
	                    m_Cxt.sendBroadcast(intent);
	                    bDownloadFinished = true;
	                }
            	}
	            catch(CloudException exp)
	            {
	            	MyLog.e("CloudAPIManager", "syncWithCloud CloudException ", exp);
	                bDownloadFinished = true;
	                // The partial-folder cleanup runs for every CloudException, before the cancel
	                // check.
	                BaseFileInfo file_temp2 = m_fileManager.getItemForFilePath(baseFileInfo.getFolderPath());
	                if(file_temp2!=null && file_temp2.getSyncAction() == 2 && file_temp2.m_SubFileList!=null && file_temp2.m_SubFileList.size()>0 && file_temp2.m_SubFileList.get(0)==baseFileInfo)
	                {
	                	MainActivity.m_bNeedDelInList = false;
	                    m_fileManager.deleteFile(m_Cxt,file_temp2);
	                    MainActivity.m_bNeedDelInList = true;
	                }
	                // A cancel request or a user stop takes the quiet path: it removes a partial
	                // first download, resets the item and broadcasts cancel without a message.
	                if (cancelFlag || exp.getErrorCode()==CloudError.USER_STOP)
	                {
	                	if (baseFileInfo.getFullPathName() != null && baseFileInfo.getSyncAction() == 2 && (new File(baseFileInfo.getFullPathName())).exists())
	                    {
	                        MyLog.addLog("CloudAPIManager", (new StringBuilder()).append("\u30af\u30e9\u30a6\u30c9\u306E\u307F\u30D5\u30A1\u30A4\u30EB\u3067\u540C\u671F\u4E2D\u6B62\u306E\u5834\u5408\u3001\u3082\u3057\u30D5\u30A1\u30A4\u30EB\u3092\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u6210\u529F\u3059\u308C\u3070\u3001\u30C0\u30A6\u30F3\u30ED\u30FC\u30C9\u3057\u305F\u30D5\u30A1\u30A4\u30EB\u3092\u524A\u9664\u3059\u308B! FullPathName\uFF1A").append(baseFileInfo.getFullPathName()).toString(), false);
	                        MainActivity.m_bNeedDelInList = false;
	                        m_fileManager.deleteFile(m_Cxt, baseFileInfo);
	                        MainActivity.m_bNeedDelInList = true;
	                    }
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                    cancelFlag = false;
	                    checkKeyGuardMode();
	                    Intent intent2 = new Intent();
	                    intent2.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel");
	                    m_Cxt.sendBroadcast(intent2);
	                    return;
	                }
	                checkKeyGuardMode();
	                switch(exp.getErrorCode())
	                {
	                case CLOUD_AUTHENTICATION_ERROR:
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                	handlePreviewError(exp.getErrorCode());
	                    break;

	                // Internal and read errors show a generic download-error message instead of
	                // the mapped one.
	                case INTERNAL_ERROR:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.error_during_download), new Object[0]);
	                    previewHandler.sendEmptyMessage(0);
	                    break;

	                case NETWORK_ERROR:
                    	// On an allowed network, a network error is shown as server busy, once per
                    	// run. Otherwise the message depends on whether mobile data is up.
                    	if(isWIFIOnlyNetwork(m_Cxt)){
                    		 exp = new CloudException(CloudError.SERVER_BUSY);
	                    	 setSingleStatusSyncFailed(baseFileInfo, false);
		                     if(m_bNotifyNetWork){
		                    	 handlePreviewError(exp.getErrorCode());
		                         m_bNotifyNetWork = false;
		                     }else{
		                    	 m_Cxt.sendBroadcast(intent);
		                     }
                    	}else{
                    		 setSingleStatusSyncFailed(baseFileInfo, false);
 	                         if(getNetworkType(m_Cxt)==2)
 	                        	 handlePreviewError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
 	                         else
 	                        	handlePreviewError(exp.getErrorCode());
                    	}
	                    break;

	                case SERVER_BUSY:
	                	if(isWIFIOnlyNetwork(m_Cxt)){
		                     setSingleStatusSyncFailed(baseFileInfo, false);
		                     if(m_bNotifyNetWork){
		                                 handlePreviewError(exp.getErrorCode());
		                                 m_bNotifyNetWork = false;
		                     }else{
		                           m_Cxt.sendBroadcast(intent);
		                     }
	                	}else{
	                		 exp = new CloudException(CloudError.NETWORK_ERROR);
	                		 setSingleStatusSyncFailed(baseFileInfo, false);
	                         if(getNetworkType(m_Cxt)==2)
	                        	 handlePreviewError(CloudError.NETWORK_ERROR_3G4G_AVAIL);
	                         else
	                        	 handlePreviewError(exp.getErrorCode());
	                	}
	                    break;

	                // The missing file is also removed from the sync queue in case it was queued
	                // there.
	                case CLOUD_DATA_NOT_EXIST:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    m_synclist.remove(baseFileInfo);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.cloud_data_not_exsit), new Object[] {
	                        baseFileInfo.getName()
	                    });
	                    handlePreviewError(exp.getErrorCode());
	                    break;

	                case CLOUD_DATA_READ_ERROR:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    errorMsg = String.format(m_Cxt.getResources().getString(R.string.error_during_download), new Object[0]);
	                    previewHandler.sendEmptyMessage(0);
	                    break;

	                case FILE_WRITE_ERROR:
	                	setSingleStatusSyncFailed(baseFileInfo, false);
	                	handlePreviewError(exp.getErrorCode());
	                	// falls through

	                default:
	                    setSingleStatusSyncFailed(baseFileInfo, false);
	                    handlePreviewError(exp.getErrorCode());
	                    break;
	                }
	                // Every error that reaches this point ends with the download-error broadcast.
	                intent = new Intent();
	                intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err");
	                m_Cxt.sendBroadcast(intent);
	                // For a folder, pages fetched before a non-network error are deleted from disk
	                // on a first download (action 2), or stored in the database and added to the
	                // page list on a re-download (7). A network error keeps them and resets
	                // progress only when none arrived.
	                if(baseFileInfo.getFileType() == 3)
	                {
	                	if(exp.getErrorCode()!= CloudError.NETWORK_ERROR)
	                	{
		                	if(baseFileInfo.m_syncSuccList!=null && !baseFileInfo.m_syncSuccList.isEmpty())
		                	{
		                		if(baseFileInfo.getSyncAction()==2)
		                		{
			                		for(BaseFileInfo file_temp : baseFileInfo.m_syncSuccList)
			                		{
			                			 new File(file_temp.getFullPathName()).delete();
			                		}
		                		}
		                		else if(baseFileInfo.getSyncAction()==7)
		                		{
			                		for(BaseFileInfo tmpFileInfo : baseFileInfo.m_syncSuccList){
			                			tmpFileInfo.addToDB(db, false,tmpFileInfo.getCloudFolderPath());
			                			if(!baseFileInfo.m_SubFileList.contains(tmpFileInfo))
			                				baseFileInfo.m_SubFileList.add(tmpFileInfo);
			                		}
		                		}
		                		baseFileInfo.m_syncSuccList.clear();
		                	}
	                	}
	                	else if(exp.getErrorCode() == CloudError.NETWORK_ERROR)
	                	{
	                		if(baseFileInfo.m_syncSuccList==null || baseFileInfo.m_syncSuccList.isEmpty())
		                	{
	                			 baseFileInfo.setProgress(0);
		                	}
	                	}
	                }
	            }
        	}
        	catch(Throwable e)
        	{
        		e.printStackTrace();
        		MyLog.e("CloudAPIManager", "An error occurred during the execution of the thread \uFF1A ", e);
        	}
        }

		/**
		 * Each runnable carries its own item and an intent field that run() replaces before each
		 * broadcast.
		 */
		public DownLoadRunnable(BaseFileInfo baseFileInfo)
        {
            super();
            this.baseFileInfo = baseFileInfo;
            intent = new Intent();
        }

		private BaseFileInfo baseFileInfo;
        private Intent intent;
    }

}
