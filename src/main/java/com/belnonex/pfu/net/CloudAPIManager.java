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

/**
 * Service that manages the current cloud API, login and the sync and
 * delete/rename threads.
 */
public class CloudAPIManager extends Service
{
	private static final String Tag = "CloudAPIManager";

	private static CloudAPI m_currentCloudAPI = null;
	private static CloudAPI m_renameAPI = null;
	private static CloudAPI m_deleteAPI = null;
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

	public void updateDBFolderFiles(BaseFileInfo pi, String cloudFullPath)
	{
		MyLog.addLog("CloudAPIManager", "updateDBFolderFiles begin", false);
		// Uses the static db opened in getInstance. It stays null until getInstance has run.
		pi.updateDBFolderFiles(cloudFullPath, db);
		MyLog.addLog("CloudAPIManager", "updateDBFolderFiles end", false);
	}

	private void acquireWakeLock()
	{
		MyLog.addLog("CloudAPIManager", "acquireWakeLock begin", false);
		// The lock is created only when none is held, so repeated calls do not stack acquisitions.
		// If creation throws, the error is logged and wakeLock stays null.
		if (null == wakeLock)
		{
			try
			{
				MyLog.addLog("CloudAPIManager", "acquireWakeLock wakeLock==null", false);
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off. ON_AFTER_RELEASE
				// resets the user activity timer when the lock is released.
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

	private void releaseWakeLock()
	{
		MyLog.addLog("CloudAPIManager", "releaseWakeLock begin", false);
		if (null != wakeLock)
		{
			MyLog.addLog("CloudAPIManager", "releaseWakeLock wakeLock != null", false);
			wakeLock.release();
			// Cleared so the next acquireWakeLock creates a fresh lock, and a second release call
			// does nothing.
			wakeLock = null;
		}
		MyLog.addLog("CloudAPIManager", "releaseWakeLock end", false);
	}

	public static CloudAPIManager getInstance(Context cxt)
	{
		MyLog.addLog("CloudAPIManager", "getInstance begin", false);
		// Context, preferences, file manager and database are set up only on the first call. Later
		// calls return the same instance and ignore cxt.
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

	public void switchCloudApi(Context cxt, String cloudTypeName)
	{
		MyLog.addLog("CloudAPIManager", "switchCloudApi begin", false);
		// Names are matched exactly and case-sensitively. An unknown name leaves the current API
		// unchanged.
		if (cloudTypeName.equals("Dropbox"))
		{
			// The API object is replaced only when its exact class differs, so choosing the same
			// cloud again keeps the existing instance and its login state.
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

	public Boolean UseAuthentication()
	{
		// Returns false when no cloud has been selected.
		if (m_currentCloudAPI != null)
			return m_currentCloudAPI.UseAuthentication();
		return false;
	}

	public Intent AuthenticationActivity()
	{
		MyLog.addLog("CloudAPIManager", "AuthenticationActivity begin", false);
		// Returns null when no cloud has been selected, so callers must check before starting the
		// activity.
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
		MyLog.addLog("CloudAPIManager", "Login begin", false);
		if (m_currentCloudAPI != null)
		{
			try
			{
				m_currentCloudAPI.Login();
			}
			catch (CloudException ce)
			{
				// handleError runs before the exception is rethrown, so the caller receives it
				// after the error has been reported. m_bNotifyNetWork is set only on success.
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

	public void Login(Context cxt, String cloudTypeName, String email, String sPWd)
			throws CloudException
	{
		MyLog.addLog("CloudAPIManager", "Login(...) begin", false);
		// The API is switched first, so the credentials go to the newly selected cloud.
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
			}
			m_bNotifyNetWork = true;
		}
		MyLog.addLog("CloudAPIManager", "Login(...) end", false);
	}

	public boolean isLogin(String cloudType)
	{
		MyLog.addLog("CloudAPIManager", "isLogin begin", false);
		// With no API selected the answer is false, whatever cloudType is passed.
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

	public boolean startDelRenameLoop()
	{
		MyLog.addLog("CloudAPIManager", "startDelRenameLoop begin", false);
		// The flag is set before the thread starts, so the loop sees it on its first check. This
		// thread runs the same syncLoop as startSyncLoop.
		m_bDelRenameLoop = true;
		try
		{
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

	private void initNotification()
	{
		MyLog.addLog("CloudAPIManager", "initNotification begin", false);
		notiMng = (NotificationManager) m_Cxt
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon1;
		notification.when = System.currentTimeMillis();

		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		MyLog.addLog("CloudAPIManager", "initNotification end", false);
	}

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
						// These run again on every restart of run(), so the network state is
						// re-read and the queue emptied before looping.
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

						// The stack trace is rendered into a string so that it can be written to
						// MyLog as one entry.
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
		BaseFileInfo fi = null;
		if (m_synclist != null && m_synclist.size() > 0)
		{
			// The scan runs from the tail, so the last matching entry wins. Example: [Doing,
			// Succeeded, Network_Failed] returns the entry at index 2. No_Start, Succeeded and
			// Failed entries are skipped. An empty list or no match gives null.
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

	public static final int Network_Type_Disconnect = 0;
	public static final int Network_Type_Wifi = 1;
	public static final int Network_Type_3G4G = 2;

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

	public static final int CLOUD_RENAME_OK = 1;
	public static final int CLOUD_RENAME_FAIL = 2;
	public static final int CLOUD_RENAME_WAIT = 3;
	public static final int CLOUD_RENAME_FILEEXIST = 4;
	public static final int LOCAL_RENAME_FILENAME_TOOLONG = 5;
	public static final int CLOUD_NEW_NAME_FILEEXIST = 6;

	public static final int No_Operation = 0;
	public static final int Upload_to_Cloud = 1;
	public static final int DownLoad_to_Local = 2;
	public static final int Delete_Cloud_file = 3;
	public static final int Delete_Local_file = 4;
	public static final int User_Choice = 5;
	public static final int User_Choice_Upload = 6;
	public static final int User_Choice_DownLoad = 7;
	/**
	 * These share values 6 and 7 with User_Choice_Upload and User_Choice_DownLoad, so compare them
	 * only against the field they belong to.
	 */
	public static final int Status_User_Cancel = 6;
	public static final int Status_Edit = 7;

	public static boolean m_bAvailablebNetwork = false;

	public static LinkedList<BaseFileInfo> m_synclist = new LinkedList<BaseFileInfo>();

	public static ArrayList<String> m_CloudOnlyFileName = new ArrayList<String>();

	/**
	 * volatile because the loop threads read this flag while other threads change it.
	 */
	public static volatile boolean m_bSyncLoop = false;
	private static volatile boolean m_bDelRenameLoop = false;
	private static CloudException m_cloudException = null;

	public static Boolean m_bUpLoading = false;// whether UpLoad File To Cloud

	private static Thread m_threadSync = null;
	private static Thread m_threadDownSync = null;
	private static Thread m_threadDelRename = null;

	private static LinkedList<BaseFileInfo> m_DelRenameList = new LinkedList<BaseFileInfo>();

	private static SQLiteDatabase db = null;

	private static DBManager dbManager = null;

	private static FileManager m_fileManager = null;

	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;

	/**
	 * 2L * 1024 * 1024 * 1024 = 2,147,483,648 bytes (2 GiB). The L suffix keeps the product in
	 * long. With plain int it would wrap to -2147483648.
	 */
	private static long MAX_DOWNLOAD_SIZE = 2L * 1024 * 1024 * 1024;

	private static String m_strAccessToken = null;
	public static NotificationManager notiMng = null;

	public static Object m_objRefreshWait = new Object();

	public static boolean cancelFlag = false;

	public static boolean m_bStopSync = false;
	public static boolean bDownloadFinished = true;
	public static boolean bDownloadSuccess = false;

	private static ConnectionManager m_cM = null;

	private int i = 0;

	private int downLoadFileCount = 0;
	private int uploadFileCount = 0;
	private int updateFileCount = 0;
	private Notification notification = null;

	private ArrayList<BaseFileInfo> waitRenameList = new ArrayList<BaseFileInfo>();

	public boolean m_bFirstTimeSyncAfterLogin = false;
	public int m_nUserChoiceAction = No_Operation;

	private final ArrayList<BaseFileInfo> wrk_DelFileList = new ArrayList<BaseFileInfo>();

	PowerManager.WakeLock wakeLock = null;

	private int m_nDownloadNotifyId = 1;
	private int m_nUploadNotifyId = -1;
	private boolean m_bNotifyNetWork = true;

	private String errorMsg = null;
	private String m_strCloudRootPath = "";
	private boolean m_bNeedCheckFolderChange = false;
	public boolean isBeWaitClick = true;

	/**
	 * A Handler built without a Looper argument is bound to the thread that constructs this
	 * instance.
	 */
	private Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			MyLog.addLog("CloudAPIManager", " hanglMessage begin", false);
			// errorMsg is cleared after each message, so a given error is shown at most once.
			if (errorMsg != null)
			{

				if (msg.what == 1)
				{
					if (OSUtils.getAPILevel() > 27)
					{
						new DialogActivity();

						// FLAG_ACTIVITY_NEW_TASK is required because m_Cxt may not be an Activity.
						// On API levels above 27 the message appears in a dialog activity;
						// otherwise it appears as an 8000 ms toast.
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

					// Messages other than what == 1 use a 5000 ms toast or dialog.
					MyToast
							.showMyToastOrDialog(m_Cxt, errorMsg, true,
									5000);
				}
			}
			// The list and title are refreshed on every message, even when there is no error to
			// show.
			MainActivity.notifiyData();
			MainActivity.mTitleHhandler
					.sendEmptyMessage(1002);
			errorMsg = null;
			super.handleMessage(msg);
			MyLog.addLog("CloudAPIManager", " hanglMessage  end", false);
		}

	};

	private Handler previewHandler = new Handler()
	{

		// Same display rules as handler, with the display time passed to the dialog. It does not
		// refresh MainActivity.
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

	public Boolean isPause = false;

}
