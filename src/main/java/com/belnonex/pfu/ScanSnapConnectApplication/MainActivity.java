package com.belnonex.pfu.ScanSnapConnectApplication;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.ConnectionManager.enmConnectionStatus;
import com.belnonex.pfu.net.HostInfo;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.preference.ScanSnapSettingManager;
import com.belnonex.pfu.util.CrashHandler;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyNotification;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.imgUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;

/**
 * Main file-list screen. Many fields are static, so every instance shares them for the life of the
 * process, and other classes read and write them directly.
 */
//Activity for main screen
/**
 * Activity whose per-file context menu offers share/open, mail, move, preview/edit, rename and
 * delete. Each action first checks the file's sync state and, for most of them, storage
 * availability.
 */
/**
 * The main activity
 */
/**
 * Main screen activity: the file list, network button, battery icon, storage-permission gating and
 * one-time info dialogs. The public static fields outlive any one instance and can be reached from
 * other classes.
 */
/**
 * ファイル一覧を表示するメインアクティビティ
 */
/**
 * Activity behind the main file list. Its adapter picks row layouts and checkbox handling from the
 * static edit flag, so that flag must be set before rows are inflated.
 */
public class MainActivity extends ServiceBindActivity {
	/******************************************************************************
	 * constant
	 ******************************************************************************/
	private static final String Tag = MainActivity.class.getSimpleName();
	
	public static final String STR_INFO_COLOR = "#666666";
	/**
	 * These templates hold HTML markup (<br>, &nbsp;), so the result is meant to be rendered as
	 * HTML rather than shown as plain text.
	 */
	public static final String STR_INFO_COLOR_ONE = "%s <br>  %s %s ";
	public static final String STR_INFO_COLOR_TWO = "%s <br> JPEG  %s ";
	public static final String STR_INFO_COLOR_THREE = "%s <br> %s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s ";
	public static final String STR_INFO_COLOR_FOUR = "%s <br> %s ";
	/**
	 * The first argument must be an integer. Any other type throws an
	 * IllegalFormatConversionException when formatted.
	 */
	public static final String STR_INFO_COLOR_FIVE = "%s <br> %d %s  %s ";
	
	public static final String STR_INFO_COLOR_SIX = " %s<br>  %s  ";
	public static final String STR_INFO_COLOR_SEVEN = " <br>  %s %s ";

	protected static final int SHOW_CHOICE = 0x00;
	protected static final int SHOW_NEW_INFO = 0x01;
	protected static final int FILE_DOING_SYNC = 0x04;
	protected static final int FILE_DOWNLOADING_CANNOT_PREVIEW = 0x05;
	protected static final int RENAME_FAILED = 0x03;

	// context menu items for a file
	private static final int MENU_ITEM_SHARE = 0;
	/**
	 * File and folder menus reuse the same values, so an index only has meaning together with
	 * whether the selected item is a file or a folder.
	 */
	private static final int MENU_ITEM_MAIL = 1;
	private static final int MENU_ITEM_MOVE = 2;
	private static final int MENU_ITEM_EDIT = 3;
	private static final int MENU_ITEM_RENAME = 4;
	private static final int MENU_ITEM_DELETE = 5;
	// context menu items for a folder
	private static final int MENU_ITEM_FOLDER_MOVE = 0;
	private static final int MENU_ITEM_FOLDER_EDIT = 1;
	private static final int MENU_ITEM_FOLDER_RENAME = 2;
	private static final int MENU_ITEM_FOLDER_DELETE = 3;
	
	// Save JPEG date
	public static String JPEG_DATE = "jpeg_date";		   

	/**
	 * m_cloudType starts as entry 0 of this array.
	 */
    /**
     * The position in this array is the cloud type index. Entry 0 must stay "Do not sync": the
     * folder dialog's Cancel handler compares against that literal, and unknown names map to index
     * 0.
     */
	static final String[] CLOUD_TYPES = new String[]{"Do not sync", "Dropbox", "Sugarsync", "GoogleDrive", "OneDrive"};
	
	/******************************************************************************
	 * static data
	 ******************************************************************************/

	/**
	 * Shared by every task. RefreshTask replaces it with a new adapter before each load.
	 */
	public static FileInfoListAdapter m_adapter = null;
	public static ProgressDialog mProgressDialog;
	public static boolean m_bBackPressed = false;
	/* Can be delete if the file is finished deleting */
	public static boolean m_bDeleteFinish = false;
	public static boolean m_bMoved = false;
	public static boolean m_bThemeDark;
	// **********************************************************
	// define
	// **********************************************************
	// this boolean is used to not to start the create thum thread while the thread is run 
	public static boolean b_FileStartCreateThumb = false;
	public static boolean m_bShowBatteryIcon = true;

	public static boolean m_bSyncFolderExistChecked = false;

	/**
	 * Activity to edit image content
	 */
	public static final int EDIT_FILE_REQUEST = 1;
	public static final int MOVE_FILE = 3;
	public static final int MOVE_FOLDER = 4;

	public static final int DATA_MIGRATION_REQUEST = 5;
	/** Activity to refresh when oauth token is failed */
	public static final int RELOGIN_REQUEST_CODE  = 2;
	/**
	 * m_edit_list is shared through a static field, so it outlives any single MainActivity
	 * instance.
	 */
    /**
     * Shared across instances. When true, rows use the edit layouts, show each item's stored check
     * state and get checkbox listeners that fill m_edit_list.
     */
	public static boolean m_bEditActivity = false;
	public static boolean m_bDataMigrationActivity = false;
    /**
     * Checked items in edit mode. Cloud-only items (sync action 2) are keyed by remote path, all
     * others by local full path. It must be non-null while edit mode is on, because the checkbox
     * click listener uses it without a null check.
     */
	public static Map<String, BaseFileInfo> m_edit_list = null;
	private static final int DIALOG_FILE_PASSWORD = 10;
	public static boolean m_bShowPasswordDlg = false;
	public static AlertDialog m_filePswDlg = null;
	public static EditText m_passwordText = null;
	public static Long m_JpegDate;
	public static Dialog m_deleteFileDlg = null;
	/**
	 * Shared across instances. It is cleared in the finally block of showPreview.
	 */
	public static boolean m_bItemClicking = false;
	/** View on menu */
	public static AlertDialog m_itemMenu;
	public static AlertDialog m_renameDlg = null;
	public static EditText    m_renameText = null;
	public static AlertDialog m_cloudItemMenu = null;
	/* Can be delete from list */
	public static boolean m_bNeedDelInList = true;
	private static ArrayList<BaseFileInfo> m_arrayListKeepMove;
	/**
	 * A single static reference, replaced by every new worker thread.
	 */
	/**
	 * Holds only the most recently started background operation. Each new one replaces the
	 * reference.
	 */
	private static Thread m_optThread = null;
	private static LoadFileTask m_loadFileTask = null;
	public static SearchFileTask m_searchFileTask = null;
	// session manager
	/**
	* CloudStorage対応
	*/
	public static CloudAPIManager m_camManager = null;
	/**
	 * "Do not sync" means no cloud is used. It is compared literally when deciding on login and on
	 * creating the root folder.
	 */
	private String m_cloudType = "Do not sync";
	private static CloudPreferenceInfo m_cloudPreferenceInfo = null;
	private static boolean m_bIsCloudChanged = false;
	/**
	 * Handler to send a message to the UI thread.
	 */
	public static Handler mTitleHhandler = null;
	/**
	 * Message codes for mTitleHhandler. They are kept apart from the 0x00–0x05 codes used by
	 * `handler`.
	 */
	public static final int TITLE_HEIGHT  = 1001;
	public static final int UPDATE_TITLE  = 1002;
	public static boolean m_bStopParsing = false;
	public static Handler dialogHandler = null;
	private static ProgressDialog recoverDlg = null;
	/**
	 * `handler` switches on these values together with RENAME_FAILED, FILE_DOING_SYNC and
	 * FILE_DOWNLOADING_CANNOT_PREVIEW. Any message with what 0x01 sent there, such as
	 * SHOW_NEW_INFO, is handled as a login failure.
	 */
	private static final int LOGIN_FAILED = 0x01; // Error
	private static final int LOGIN_SUCCESSED = 0x02;

	public static Object m_mainWaitObj = new Object();
	public static Object mWaitObj = new Object();
	/**
	 * True while the first login runs. It is cleared inside mWaitObj's lock, before the notify.
	 */
	public static Boolean isNeedWait = false;

	// battery icons while not charging and while charging
    /**
     * Index 0..4 maps to the level bands 0-9, 10-39, 40-69, 70-99 and 100 in
     * updateBatteryBtnStatus. Both arrays must keep five entries in the same order.
     */
	public static int[] btyNoChargeArray = {R.drawable.battery_10, R.drawable.battery_20, R.drawable.battery_50,
			R.drawable.battery_80, R.drawable.battery_100};
	/**
	 * Both arrays list the same five levels in the same order, so one index selects the same
	 * charge level whether charging or not.
	 */
	public static int[] btyChargingArray = {R.drawable.battery_charge_10, R.drawable.battery_charge_20,
			R.drawable.battery_charge_50, R.drawable.battery_charge_80, R.drawable.battery_charge_100};

	public static boolean m_bSearchMode = false;
	public static boolean m_bFolderClick = false;
	public static View refreshListProgressbarView = null;
	public static RelativeLayout refreshListProgressbar = null;
	public static TextView refreshListProgressbarText = null;
	public static int RefreshType = 0;
	public static boolean m_bIsForceQuit = false;
	public static boolean m_bIsLoadedWindow = true;
	// whether the data migration is shown at startup.
	public static boolean m_bShowDataMigration = true;
	public static String DATA_MIGRATION_NOT_NEED = "data migration not need";
	/******************************************************************************
	 * Local Data
	 ******************************************************************************/
	/**
	 * Static and shared, so a later task dismisses or reshows whichever dialog RefreshTask created
	 * last.
	 */
	private static ProgressDialog m_pDialog = null;
	public static TextView m_txtConection = null;
	public static TextView m_txtType = null;
	public static TextView m_txtBtnGroupTail;
 	// **********************************************************
	// member variables
	// **********************************************************
	// UI
	/* The content search bar */
	public static EditText m_txtSearch = null;
    // Button
	public static Button m_btnScan = null;
	public static ImageButton m_btnBattery;
	private ImageView action_bar_back = null;
	private LinearLayout layout_back = null;

	HorizontalScrollView horizontalScrollView = null;

	//control for file list

	private List<String> folderListName = new ArrayList<String>();
	/**
	 * Paired stacks of list position and scroll offset, one entry for each folder opened through a
	 * refresh.
	 */
	private List<Integer> folderListPosition = new ArrayList<Integer>();
	private List<Integer> folderListY = new ArrayList<Integer>();
	public String m_strCloudFileNewName = null;
	private ProgressDialog progDailog = null;
	/** Flag of which fileinfo is being renamed/deleting */
	private boolean m_isRenamingOrDelete = false;
	AlertDialog m_fileExist = null;
	AlertDialog.Builder m_fileExistBuilder = null;
	private int y;
	private int index;
	private ImageButton m_btnSetting;
	public static ImageButton m_btnNetwork;
	public static TextView m_txtStatus = null;
	public static TextView m_txtBattery = null;
	private RelativeLayout m_searchLayout = null;
	private Button m_btnCancelSearch;
	private ListView m_listView;
	// file manager
    // File manager
	private FileManager m_fileManager = null;
    // Select file
	private BaseFileInfo m_fileInfoSel = null;
	private BaseFileInfo rootFolder;
	/**********use to save sel file pos***********/
    // Select File : position
	private int m_nFileSelPos;

	// list icons
    /* the following variables are used for Main UI */
	private Bitmap bmJpg;
	private Bitmap bmJpgStack;
	private Bitmap bmPDF;

	/** Folder context menu */
	private AlertDialog.Builder m_contextBuilder;
	private String[] m_contextFolderMenuItems;
	private String[] m_contextMenuItems;

	// 「Google Driveを選択しているユーザーへ」ダイアログ
	private Dialog m_GoogleDriveCutDownDlg;
	private Dialog m_GoogleDriveInfoDlg;
	private Dialog m_NewVersionInfoDlg;
	private Dialog m_deleteFailDlg;
	private Dialog m_moveFailDlg;
	private Dialog m_savePathResetDlg;
	private ProgressDialog m_renameFolderDlg;
	public AlertDialog m_deleteCloudFileDlg;
	public Dialog m_renameCloudFileDlg;
	public EditText m_renameCloudFileET;
	public AlertDialog m_stopSyncDlg;
	public ProgressDialog m_updateSingerlFileDialog = null;

	private Toolbar toolbar = null;
	/**
	 * Cleared by SearchFileTask when its results have been posted.
	 */
	public static boolean m_bSearching = false;

    // Show File Operation Message
	private String m_strMessage = null;
	private Handler pdfHandler = new Handler();
	private String progressMsg = null;
	private Menu m_menu = null;
	private Boolean m_isConnecting = false;
	private int m_fileCount = 0;
	private int m_position = -1;
	private Handler m_showPreviewHandler = new Handler();
	private ProgressDialog m_progressDialog = null;
	private boolean bEditable = false;
	private Handler m_noDirectoryHandler = new Handler();
	private String strScannerName = null;
	private MyStoreData m_data = null; // Use to restore content when app restart
	public String m_editSearch = null;
	// cleared at startup when the new version flag is set.
	private boolean isRestartedApp = true;
	private boolean isAppBackground = false;
	private boolean m_isNeedReplaces = false;
	private Context mSelfContext = null;
	private boolean isResponseTextChanged = true;
	public boolean isBackAvailable = true;
	public boolean isDoUpDateAdapter = true;// Whether onStart updates the adapter
	public boolean m_bIsNeedInvisibleKeyboard = true;
	public boolean m_bIsOccurOnTextChanged = false;
	public boolean m_bLastStringSpanned = true;

	// Marks the data migration as completed when it is not needed
	private Handler m_dataMigrationHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// message.obj must be a non-null String. Anything else throws here instead of being
			// ignored.
			if (((String) message.obj).equals(DATA_MIGRATION_NOT_NEED)) {
				// The completed state is kept both in the PreferenceManager info and directly
				// under "environment_setting". commit() writes synchronously, so both agree once
				// this returns.
				PreferenceManager.getInstance(MainActivity.this).getInfo().setDataMigrationNotCompleted(false);
				PreferenceManager.getInstance(MainActivity.this).getInfo()
						.setDBVerForDataMigration(Build.VERSION.SDK_INT);
				SharedPreferences sharedPreferences = getApplicationContext()
						.getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("data_migration_not_completed", false);
					editor.putInt("data_migration_db_version", Build.VERSION.SDK_INT);
					editor.commit();
				}
			}
			super.handleMessage(message);
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case LOGIN_FAILED: {
				m_cloudType = m_cloudPreferenceInfo.getCloudType();
				// With no cloud type set, the dialog is shown with an empty message.
				String strMessage = m_cloudType != null
						? getResources().getString(R.string.msg_sync_token_failed) : "";
				new AlertDialog.Builder(MainActivity.this).setMessage(strMessage)
						.setPositiveButton(getResources().getString(R.string.input_button_ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without a network, OK only closes the dialog and the stored token is
						// kept. The token is cleared only when re-authentication can be attempted.
						if (CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
							m_cloudPreferenceInfo.setCloudToken("");
							if (m_camManager.UseAuthentication()) {
								Intent intent = m_camManager.AuthenticationActivity();
								if (intent != null) {
									int requestCode = CloudTypeToCloudTypeIdx(m_cloudPreferenceInfo.getCloudType());
									startActivityForResult(intent, requestCode);
								}
							}
						}
					}
				}).setNegativeButton(getResources().getString(R.string.input_button_cancel), null)
						.create().show();
				break;
			}
			case LOGIN_SUCCESSED:
				m_camManager.startSyncLoop();
				break;
			case RENAME_FAILED:
				MyToast.showMyToast(ServiceBindActivity.curContext,
						getResources().getString(R.string.msg_sync_failed_rename_cloud_file), 5000);
				break;
			case FILE_DOING_SYNC:
				MyToast.showMyToastOrDialog(ServiceBindActivity.curContext,
						getResources().getString(R.string.err_msg_opt_file_upload), true, 5000);
				break;
			case FILE_DOWNLOADING_CANNOT_PREVIEW:
				MyToast.showMyToastOrDialog(ServiceBindActivity.curContext,
						getResources().getString(R.string.err_msg_opt_file_download), 5000);
				break;
			default:
				break;
			}
			// Every case falls through to the base handler after its own work.
			super.handleMessage(message);
		}
	};

	private boolean mSearchViewVisible = false;

	// Closes the search bar and clears the search text
	private View.OnClickListener mSearchCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(m_txtSearch.getApplicationWindowToken(), 0);
			mSearchViewVisible = false;
			// Both branches fire mTextWatcher with empty text, which clears mSearchFileList and
			// leaves search mode. The ChromeOS branch also resets m_bLastStringSpanned, so the
			// next edit is not counted as following a composing one.
			if (OSUtils.IsChromeOS()) {
				m_txtSearch.getEditableText().clear();
				m_bLastStringSpanned = false;
			} else {
				m_txtSearch.setText("");
			}
			// The search bar is hidden only after the text is cleared, so the watcher's reset runs
			// while the bar is still laid out.
			m_searchLayout.setVisibility(View.GONE);
			showActionBar();
		}
	};

	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;
		private String lastString = null;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// While m_data is set, edits are ignored entirely: no search is cancelled, lastString
			// is not updated and the list is not refreshed.
			if (m_data != null) {
				return;
			}
			if (m_searchFileTask != null) {
				m_searchFileTask.cancel(true);
			}
			String strText = s.toString();
			// An unchanged text returns here, after any running search has already been cancelled
			// above.
			if (lastString != null && lastString.equals(strText)) {
				return;
			}
			if (!strText.equals("")) {
				m_bSearchMode = true;
				// starting a new search: search in a copy of the current file list
				if (lastString == null || lastString.equals("")) {
					if (FileManager.mSearchFileList != null) {
						// clear() empties the old list object itself, so any other holder of that
						// reference sees it empty too.
						FileManager.mSearchFileList.clear();
						FileManager.mSearchFileList = null;
					}
					// Shallow copy: searching works on its own list, but the BaseFileInfo entries
					// are shared with mTempFileList. The copy is taken only when the text goes
					// from empty to non-empty, so later keystrokes reuse the same copy.
					FileManager.mSearchFileList = (ArrayList) FileManager.mTempFileList.clone();
				}
			} else if (lastString != null && !lastString.equals("")) {
				// search text cleared: leave search mode
				if (FileManager.mSearchFileList != null) {
					FileManager.mSearchFileList.clear();
					FileManager.mSearchFileList = null;
				}
				m_bSearchMode = false;
			}
			lastString = strText;
			// lastString and search mode are updated even when isResponseTextChanged is false;
			// only the list refresh is skipped.
			if (isResponseTextChanged) {
				setListView(MainActivity.this, strText);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			m_bIsOccurOnTextChanged = true;
			boolean bSpanned = false;
			Object[] spans = s.getSpans(0, s.length(), Object.class);
			if (spans != null) {
				// text still being composed by the input method
				for (Object span : spans) {
					// A span may carry other flags too, so only the SPAN_COMPOSING bits are
					// compared.
					if ((s.getSpanFlags(span) & Spanned.SPAN_COMPOSING) == Spanned.SPAN_COMPOSING) {
						bSpanned = true;
					}
				}
				// The keyboard may be hidden only when neither this edit nor the previous one was
				// composing. For example, composing "ka" gives false; committing it still gives
				// false, since the last edit was composing; the next plain edit gives true.
				m_bIsNeedInvisibleKeyboard = !bSpanned && !m_bLastStringSpanned;
			}
			// This runs even when spans is null, so a null result resets the composing state but
			// leaves m_bIsNeedInvisibleKeyboard unchanged.
			m_bLastStringSpanned = bSpanned;
		}
	};

	private CloudException loginException = null;

	// give the focus back to the search box when the system search closes
	private SearchManager.OnCancelListener cancelListener = new SearchManager.OnCancelListener() {
		@Override
		public void onCancel() {
			m_txtSearch.requestFocus();
		}
	};

	private SearchManager.OnDismissListener dismissListener = new SearchManager.OnDismissListener() {
		@Override
		public void onDismiss() {
			m_txtSearch.requestFocus();
		}
	};
	// Handles a tap on a list entry: opens folders, refreshes or updates cloud entries, or previews files
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The scroll offset is captured before anything else, because the refresh below
			// replaces the list contents; it is pushed onto folderListPosition/folderListY so the
			// earlier position can be restored.
			index = m_listView.getFirstVisiblePosition();
			View v = m_listView.getChildAt(0);
			y = (v == null) ? 0 : v.getTop();

			//to check SDcard
			String strSDState = Environment.getExternalStorageState();
			// The storage check runs before the re-entry guard and sets no flag, so repeated taps
			// while storage is missing keep showing the dialog.
			if (!ConnectionManager.m_bSDCardExists || (strSDState != null && !strSDState.equals(Environment.MEDIA_MOUNTED)))
			{
				MyLog.d("MainActivity","OnItemClickListener===>return");
				if(m_serviceBinder!=null)
				{
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				}
				else
				{
					doShowNoSaveDirectoryDlg();
				}
				return;
			}

			//if a click is already being handled, ignore the following operations
			if(m_bItemClicking || m_bFolderClick)
				return;

			m_nFileSelPos = position;
			m_fileInfoSel = m_fileManager.getItem(m_nFileSelPos);
			if(null!=m_fileInfoSel)
			{
				// Type 4 is handled as a folder (its directory is created below); every other type
				// counts as an item click.
				if(m_fileInfoSel.getFileType()!=4)
				{
					m_bItemClicking = true;
				}
				else
				{
					m_bFolderClick = true;
				}
			}

			if (m_fileInfoSel == null)
			{
				MyLog.addLog("MainActivity", "m_fileInfoSel == null",false);
				m_bItemClicking = false;
				m_bFolderClick = false;
				return;
			}
            if(curContext==null)
            {
				MyLog.addLog("MainActivity", "curContext == null",false);
				m_bItemClicking = false;
				m_bFolderClick = false;
				return;
            }
			// mkdir creates only the last path element, so the parent directory must already
			// exist.
			if (m_fileInfoSel.getFileType() == 4)
			{
				String strForderName = m_fileInfoSel.getFullPathName();
				File file = new File(strForderName);
				if (!file.exists())
					file.mkdir(); // 创建文件夹
			}

			// On a network that is not Wi-Fi-only, a non-folder entry with sync action 2 is
			// refused while sync is on, and the click flags are cleared.
			if(!CloudAPIManager.isWIFIOnlyNetwork(curContext) && m_fileInfoSel.getSyncAction() == 2 &&
					m_fileInfoSel.getFileType() != 4 &&CloudPreferenceInfo.getInstance()!=null && CloudPreferenceInfo.getInstance().getCloudType()!=null && !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
			{
				int nNetworkType = CloudAPIManager.getNetworkType(curContext);
				if(nNetworkType == 2)
				{
					String string = getResources().getString(R.string.msg_3g4g_available);
					// Above API 27 the message goes through the service dialog instead of a toast;
					// both close after 8000 ms.
					if(OSUtils.getAPILevel() > 27)
					{
						m_serviceBinder.doShowScanOverDlg(string);
						m_serviceBinder.cancelScanDlg(8000);
					}
					else
					{
						MyToast.showMyToast(curContext,string,8000);
					}
					m_bItemClicking = false;
					m_bFolderClick = false;
					return;
				}
				else
				{
					MyToast.showMyToastOrDialog(curContext,getResources().getString(R.string.msg_sync_network_connect_failed),8000);
					m_bItemClicking = false;
					m_bFolderClick = false;
					return;
				}
			}

			// Cloud files (type 3) and folders (type 4) are re-fetched whenever sync is on,
			// whatever their sync action.
			if(m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") && (m_fileInfoSel.getFileType() == 3 ||
					m_fileInfoSel.getFileType() == 4))
			{
				//click cloud file or folder
				if(mSearchViewVisible && m_fileInfoSel.getFileType() == 4 && m_txtSearch != null && m_txtSearch.getText() != null && m_txtSearch.getText().toString() != null && !m_txtSearch.getText().toString().equals(""))
				{
					// Stays false until OnRefreshCompleted sets it back, so clearing the search
					// text here happens while the flag is off.
					isResponseTextChanged = false;
					if (OSUtils.IsChromeOS()) {
						m_txtSearch.getEditableText().clear();
						m_bLastStringSpanned = false;
					} else {
						m_txtSearch.setText("");
					}
				}
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),true,"",
						new RefreshFileListener()
						{
						@Override
						public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
						{
							isResponseTextChanged = true;
							allowScreenRotate();
							if(m_fileInfoSel.getFileType() == 4)
							{
								FileManager.sortFileList();
								updateUI(files);
								m_bFolderClick = false;
							}
							else if(m_fileInfoSel.getFileType() == 3)
							{
								if(m_fileInfoSel.getSubFileList() == null || m_fileInfoSel.getSubFileList().size() <= 0)
								{
									// The flag is consumed here: when the refresh already reported
									// its error, it is reset and no second message is shown.
									if(!RefreshFile.isExceptionHandled) {
										MyToast.showMyToastOrDialog(curContext, getResources().getString(R.string.err_msg_cloud_file_not_exist), 5000);
									}else{
										RefreshFile.isExceptionHandled = false;
									}
									m_bItemClicking = false;
									return;
								}

								// One page per sub-file, e.g. three sub-files give a total page
								// count of 3.
								m_fileInfoSel.setTotalPage(m_fileInfoSel.getSubFileList().size());
								doShowPreview(false);
							}
							if(m_camManager!=null)
							{
								m_camManager.setNeedChkFolderChange(false);
							}
						}

						@Override
						public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files) {

						}

						@Override
						public void OnUpdateFileInfoFailed(CloudException e) {

						}
					},m_fileInfoSel);
					// Rotation stays locked while the refresh runs and is allowed again in
					// OnRefreshCompleted.
					forbitScreenRotate();
					if(m_camManager!=null)
					{
						m_camManager.setNeedChkFolderChange(true);
					}
					// The search results are dropped before the refresh, so the refreshed list
					// replaces them.
					m_bSearchMode = false;//when click ,need clear search flag
					if(FileManager.mSearchFileList!=null)
					{
						FileManager.mSearchFileList.clear();
						FileManager.mSearchFileList = null;
					}
					file.StartRefreshAsync();//Click to refresh

					if(m_fileInfoSel.getFileType() == 4)
					{
						if(FileManager.mTraceList!=null)
						{
							FileManager.mTraceList.add(m_fileInfoSel);
						}
					}
					// The scroll position is pushed for every click in this branch, file or
					// folder, while mTraceList grows only for folders.
					folderListPosition.add(index);
					folderListY.add(y);
			}
			else if(m_fileInfoSel.getFileLocalType() != 1 && (m_fileInfoSel.getSyncAction() == 0 || m_fileInfoSel.getSyncAction() == 5) && m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") &&
					CloudAPIManager.isWIFIOnlyNetwork(curContext))
			{
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),new RefreshFileListener()
				{
					@Override
					public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
					{
					}

					@Override
					public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files)
					{
						allowScreenRotate();
						if(files.size()!=0)
						{
							// The dates are compared as millisecond values; any difference marks
							// the entry with sync action 5 and status 0 before previewing.
							if(files.get(0)!=null && files.get(0).getCloudModifyDateThisTime()!=null && m_fileInfoSel.getCloudLastModifyDate()!=null && files.get(0).getCloudModifyDateThisTime().getTime()!= m_fileInfoSel.getCloudLastModifyDate().getTime())
							{
								//cloud file is modified , need do preview
								m_fileInfoSel.setCloudFileSize(files.get(0).getSize());
								m_fileInfoSel.setSyncAction(5);
								m_fileInfoSel.setSyncStatus(0);

								if(files.get(0).getName()!=null)
								{
									if(!files.get(0).getName().equals(m_fileInfoSel.getName()))
									{
										String name = files.get(0).getName();
										// The extension is cut at the last dot, e.g. "a.b.pdf"
										// becomes "a.b"; a name with no dot is passed whole.
										// renameFile gets the bare name, while the stored path and
										// name keep the extension.
										int position = name.lastIndexOf(".");
										String new_name = name;
										if(position >= 0)
										{
											new_name = name.substring(0, position);
										}

										// The path and name are updated only if the rename
										// succeeded and preferences exist; otherwise the entry
										// keeps its old local name.
										if(FileManager.renameFile(curContext,m_fileInfoSel,new_name) && PreferenceInfo.getInstance()!=null)
										{
											m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
											m_fileInfoSel.setStrName(files.get(0).getName());
										}
									}
									else
									{
										if(PreferenceInfo.getInstance()!=null)
										{
											m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
											m_fileInfoSel.setStrName(files.get(0).getName());
										}
									}
								}
								doShowPreview(false);
							}
							else if(files.get(0).getName()!=null && !files.get(0).getName().equals(m_fileInfoSel.getName()))
							{
								//only the file name is changed
								m_fileInfoSel.setCloudFileSize(files.get(0).getSize());
								m_fileInfoSel.setSyncAction(0);
								m_fileInfoSel.setSyncStatus(0);
								String name = files.get(0).getName();
								int position = name.lastIndexOf(".");
								String new_name = name;
								if(position >= 0)
								{
									new_name = name.substring(0, position);
								}
								if(FileManager.renameFile(curContext,m_fileInfoSel,new_name) && PreferenceInfo.getInstance()!=null)
								{
									m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + files.get(0).getName());
									m_fileInfoSel.setStrName(files.get(0).getName());
								}
								doShowPreview(false);
							}
							else
							{
								doShowPreview(false);
							}

						}
						else
						{
							String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
							MyToast.showMyToastOrDialog(curContext, str, 5000);
							m_bItemClicking = false;
						}
					}

					@Override
					public void OnUpdateFileInfoFailed(CloudException e)
					{
						if(e!=null)
						{
							if(e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
							{
								String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
								MyToast.showMyToastOrDialog(curContext, str, 5000);
								m_bItemClicking = false;
							}
							else
							{
								if(m_camManager!=null)
								{
									m_camManager.handleErrorForSingelFile(e.getErrorCode());
									doShowPreview(false);
								}
							}
						}
					}
				},m_fileInfoSel);
				forbitScreenRotate();
				file.startUpdateSingelFile();
			}
			else if(m_fileInfoSel.getFileLocalType() != 1 && (m_fileInfoSel.getSyncAction() == 2) && m_cloudPreferenceInfo!=null && m_cloudPreferenceInfo.getCloudType() != null && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync") &&
					CloudAPIManager.isWIFIOnlyNetwork(curContext))
			{
				RefreshFile file = new RefreshFile(MainActivity.this,new Handler(),new RefreshFileListener()
				{
					@Override
					public void OnRefreshCompleted(ArrayList<BaseFileInfo> files, boolean bNeedSort)
					{
					}

					@Override
					public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> files)
					{
						allowScreenRotate();
						if(files.size()!=0)
						{
							if(files.get(0).getName()!=null && !files.get(0).getName().equals(m_fileInfoSel.getName()))
							{
								m_fileInfoSel.setStrName(files.get(0).getName());
							}
						}
					    else
					    {
					    	String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
							m_bItemClicking = false;
							// Below API 31 the toast path returns, but the dialog path falls
							// through, so doShowPreview still runs after the dialog is shown.
							if (Build.VERSION.SDK_INT < 31)
							{
						    	MyToast.showMyToast(curContext, str, 5000);
						    	return;
							}
							else
							{
								MyAlertDialogFragment dlg = MyAlertDialogFragment.getInstance(str, getResources().getString(R.string.input_button_ok));
								dlg.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
								{
									@Override
									public void onOkClicked()
									{
									}
								});
								dlg.show(getFragmentManager(), "alert_dialog");
							}
					    }
						doShowPreview(false);
					}

					@Override
					public void OnUpdateFileInfoFailed(CloudException e)
					{
						if(e!=null)
						{
							if(e.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
							{
								String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
								MyToast.showMyToastOrDialog(curContext, str, 5000);
							}
							else
							{
								if(m_camManager!=null)
								{
									m_camManager.handleErrorForSingelFile(e.getErrorCode());
								}
							}
						}
						// Every failure, whatever its error code, clears the click flag.
						m_bItemClicking = false;
					}
				},m_fileInfoSel);
				forbitScreenRotate();
				file.startUpdateSingelFile();
			}
			else
			{
				// Local entries, and entries outside the sync cases above, open the preview
				// directly.
				doShowPreview(false);
			}


		} // end. onItemClick
	};

	// 文件列表的点击监听器
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
			// Null from getItem returns false, so the press falls through to the normal click.
			m_nFileSelPos = arg2;
			m_fileInfoSel = m_fileManager.getItem(m_nFileSelPos);

			if (m_fileInfoSel == null) {
				return false;
			}
			//If the file is sync file, return immediately
			if(m_camManager.isSyncFile(m_fileInfoSel)){
				MyLog.addLog("MainActivity", "main activity item long click return ",
						false);
				return true;
			}
			bEditable = false;
			// Local handling unless a cloud is set and the file is an upload-created or smart device file
			if(m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
			||(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
			&&!(m_fileInfoSel.getSyncAction()==2||m_fileInfoSel.getFileType()==4)))
			{
				File file = new File(m_fileInfoSel.getFullPathName());
				// 文件类型为SD卡
				if (m_fileInfoSel.getFileType() == 3) {
					// The SD card path needs both the card flag and a mounted external storage.
					// Otherwise the no-save-directory dialog is shown, through the service binder
					// when it is bound.
					if (ConnectionManager.m_bSDCardExists
							&& Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
						if (!file.exists()) {
                            // The flag stays set until the worker finishes deleteFile, and is
                            // cleared before message 0 (deleted) or 1 (failed) is sent.
                            m_isRenamingOrDelete = true;
							progressMsg = getResources().getString(
									R.string.err_msg_file_not_exist);
							progDailog = ProgressDialog.show(MainActivity.this,
									"", progressMsg, true);
							m_optThread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (m_fileManager.deleteFile(
												getApplicationContext(),
												m_fileInfoSel)) {
                                            m_isRenamingOrDelete = false;
											updataDataChangeHandler
													.sendEmptyMessage(0);
										} else {
                                            m_isRenamingOrDelete = false;
											updataDataChangeHandler
													.sendEmptyMessage(1);
										}
										if (progDailog != null) {
											progDailog.dismiss();
											progDailog = null;
										}
									} catch (Throwable e) {
										e.printStackTrace();
										MyLog.addLog(
												"MainActivity",
												"An error occurred during the execution of the thread ： "
														+ e, false);
									}
								}
							});
							m_optThread.start();
							return false;

						} else {
							// 如果文件修改日期或文件大小与文件记录中的不一致，说明文件已经被修改是
							if ((file.lastModified() != m_fileInfoSel.getDate()
									.getTime())
									|| (FileManager.getTotalSize(m_fileInfoSel
											.getFullPathName()) != m_fileInfoSel
											.getSize())) {
								// 弹出进度
								progressMsg = getResources().getString(
										R.string.environment_settings_db_update_progress);
								// The file is treated as changed when either its modification time
								// or its total size differs from the stored record. Either one
								// triggers the re-check on a worker thread.
								progDailog = ProgressDialog.show(
										MainActivity.this, "", progressMsg,
										true);
								m_optThread = new Thread(new Runnable() {
									@Override
									public void run() {
										try {
                                            // In this branch the flag is set inside the worker
                                            // thread. In the missing-file branch it is set before
                                            // the thread starts.
                                            m_isRenamingOrDelete = true;
											BaseFileInfo.enmCheckFileResult enumCkFile = m_fileManager
													.checkFileAndModifiy(
															getApplicationContext(),
															m_fileInfoSel, true);
											if ((enumCkFile == BaseFileInfo.enmCheckFileResult.SUC_UPDATE)
													|| (enumCkFile == BaseFileInfo.enmCheckFileResult.ERR_UPDATE)) {
												if (progDailog != null) {
													progDailog.dismiss();
													progDailog = null;
												}
                                                m_isRenamingOrDelete = false;
												// If the re-check removed the entry, message 3 is
												// sent and no menu is built.
												if(m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName())==null){
													//File doesn't exist in file list after checkfile
													updataDataChangeHandler
													.sendEmptyMessage(3);
													return;
												}
												// 通知主程序刷新页面
												synchronized (FileManager.m_list) {
													FileManager.m_list
															.notifyAll();
												}
												updataDataChangeHandler
														.sendEmptyMessage(0);
											}

											if (progDailog != null) {
												progDailog.dismiss();
												progDailog = null;
											}
											// bEditable decides whether the edit item is in the
											// menu, and the click handler below depends on it. It
											// must be set before the listener is built and before
											// message 4 is sent.
											bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);

											String title = m_fileInfoSel.getName();
											// Only SD card files lose their extension in the
											// title. The last dot is used, so "a.b.pdf" shows as
											// "a.b". A name with no dot is kept whole.
											if(m_fileInfoSel.getFileType() == 3&&m_fileInfoSel.getName().lastIndexOf(".")!=-1)
											{
												title = m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."));
											}
											m_contextBuilder
													.setTitle(title)
													.setItems(
															new String[0],
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface di,
																		int position) {
																	if (m_fileInfoSel == null) {
																		return;
																	}
																	if (m_fileInfoSel
																			.getFullPathName() == null) {
																		return;
																	}
																	// Without the edit item, every item after the first shifts by one
																	if (!bEditable
																			&& position >= 1) {
																		position = position + 1;
																	}
																	switch (position) {
																	case 1:
																		//Edit the file
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						2)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		boolean bSDCardMounted = Environment
																				.getExternalStorageState()
																				.equals(Environment.MEDIA_MOUNTED);
																		if (ConnectionManager.m_bSDCardExists
																				&& bSDCardMounted) {
																			// While scanning, choosing edit does nothing beyond
																			// the log entry.
																			if (m_bIsScaning) {
																				MyLog.addLog(
																						"MainActivity",
																						"MENU_ITEM_FOLDER_EDIT choose , now is scanning",
																						false);
																			} else if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
																				RefreshFile refreshFile = new RefreshFile(
																						MainActivity.this,
																						new Handler(),
																						true,
																						"",
																						new RefreshFileListener() {
																							@Override
																							public void OnRefreshCompleted(
																									ArrayList<BaseFileInfo> list,
																									boolean z) {
																								FileManager.sortFileList();
																								if (m_fileInfoSel.getSubFileList() != null
																										&& m_fileInfoSel.getSubFileList().size() != 0) {
																									// The page count is taken from the number of sub
																									// files the refresh returned. If there are none, no
																									// preview opens and a toast is shown instead.
																									m_fileInfoSel.setTotalPage(m_fileInfoSel.getSubFileList().size());
																									doShowPreview(true);
																								} else {
																									String msg = getResources()
																											.getString(R.string.err_msg_cloud_file_not_exist);
																									MyToast.showMyToastOrDialog(
																											ServiceBindActivity.curContext,
																											msg, 5000);
																								}
																								allowScreenRotate();
																								m_camManager.setNeedChkFolderChange(false);
																							}

																							@Override
																							public void OnUpdateFileInfoCompleted(
																									ArrayList<BaseFileInfo> list) {
																							}

																							@Override
																							public void OnUpdateFileInfoFailed(
																									CloudException e) {
																							}
																						},
																						m_fileInfoSel);
																				// Rotation stays locked and folder-change checking
																				// stays on until OnRefreshCompleted undoes both. The
																				// current index and y are pushed as a pair, so
																				// folderListPosition and folderListY must grow and
																				// shrink together.
																				forbitScreenRotate();
																				m_camManager.setNeedChkFolderChange(true);
																				refreshFile.StartRefreshAsync();
																				folderListPosition.add(index);
																				folderListY.add(y);
																			} else {
																				doShowPreview(true);
																			}
																		} else if (m_serviceBinder != null) {
																			m_serviceBinder.doShowNoSaveDirectoryDlg();
																		} else {
																			doShowNoSaveDirectoryDlg();
																		}
																		break;
																	case 2:
																		//rename file
																		if(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
																		&&m_fileInfoSel.getFileLocalType()!=1
																		&&m_fileInfoSel.getSyncAction()!=1
																		&&!CloudAPIManager.isNetworkAvailable(MainActivity.this)){
																			if(Build.VERSION.SDK_INT < 31)
																			{
																				MyToast.showMyToast(
																						MainActivity.this,
																						getResources()
																								.getString(
																										R.string.msg_sync_failed_rename_cloud_file),
																						5000);
																				return;
																			}else
																			{
																				MyAlertDialogFragment instance = MyAlertDialogFragment.getInstance(
																						getResources()
																								.getString(
																												R.string.msg_sync_failed_rename_cloud_file),
																						getResources()
																						.getString(
																								R.string.input_button_ok));
																				instance.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
																					@Override
																					public void onOkClicked() {
																					}
																				});
																				instance.show(getFragmentManager(), "alert_dialog");
																			}	
																		}
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						4)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		showDialog(4);
																		break;
																	case 3:
																		//Delete file
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						5)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		// showDialog caches a dialog per id, so the old
																		// delete dialog is dismissed and removed before
																		// showDialog(5) to make it be built again for the
																		// newly selected file.
																		if (m_deleteFileDlg != null) {
																			m_deleteFileDlg
																					.dismiss();
																			m_deleteFileDlg = null;
																			removeDialog(5);
																		}
																		showDialog(5);
																		break;
																	case 0:
																		//Move file to custom folder
																		if (m_camManager
																				.checkSyncFile(
																						m_fileInfoSel,
																						3)) {
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		boolean bHasSDCardDir = ConnectionManager.m_bSDCardExists;
																		boolean bCanWrite = Environment
																				.getExternalStorageState()
																				.equals(Environment.MEDIA_MOUNTED);
																		if (!bHasSDCardDir
																				|| !bCanWrite) {
																			if(m_serviceBinder != null) {
																				m_serviceBinder.doShowNoSaveDirectoryDlg();
																			}else{
																				doShowNoSaveDirectoryDlg();
																		}
																			return;
																		}
																		// Status 2 stops the move and posts message 4 to
																		// handler. This check comes after the storage check,
																		// so an unmounted card shows the no-save-directory
																		// dialog first.
																		if (m_fileInfoSel.getSyncStatus() == 2) {
																			handler.sendEmptyMessage(4);
																			MyLog.addLog(
																					"MainActivity",
																					"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
																					false);
																			return;
																		}
																		// With a cloud configured, the current sync status
																		// is kept as the pre-sync status before the file is
																		// marked 7.
																		if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
																			m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
																			m_fileInfoSel.setSyncStatus(7);
																		}
																		{
																			// From Android 11 the target folder is picked
																			// through ACTION_OPEN_DOCUMENT_TREE with request
																			// code 3. Earlier versions open MoveFileActivity
																			// with the path and size as extras.
																			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
																				if(m_serviceBinder!=null){
																					m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
																						
																						@Override
																						public void OnSpecifyHostAsyncCompleted() {
																						}
																					};
																					m_serviceBinder.specifyHostAsync("", "", 0, false, false);
																				}
																				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
																				startActivityForResult(intent, 3);

																			}else{
																				Intent intent = new Intent();
																				intent.setClass(
																						MainActivity.this,
																						MoveFileActivity.class);
																				Bundle bundle = new Bundle();
																				bundle.putString(
																						"fileSrc",
																						m_fileInfoSel
																								.getFullPathName());
																				bundle.putLong(
																						"fileSize",
																						m_fileInfoSel
																								.getSize());
																				intent.putExtras(bundle);
																				startActivity(intent);
																			}
																		}
																		
																		
																		break;
																	}

																}
															});
											// The worker thread does not show the menu itself. It
											// posts message 4 to updataDataChangeHandler and
											// passes bEditable in obj.
											Message msg = Message
													.obtain(updataDataChangeHandler,
															4);
											msg.obj = bEditable;
											msg.sendToTarget();
										} catch (Throwable e) {
											e.printStackTrace();
											MyLog.addLog(
													"MainActivity",
													"An error occurred during the execution of the thread ： "
															+ e, false);
										}
									}
								});
								m_optThread.start();
								// Returns true at once while the check runs on the worker thread,
								// so the normal click never fires for this long press. The menu
								// appears later.
								return true;
							}
							// The file is unchanged here, so any leftover progress dialog is
							// closed and the folder menu is shown directly. Rotation is re-allowed
							// only from API 13.
							if (m_progressDialog != null
									&& m_progressDialog.isShowing()) {
								m_progressDialog.dismiss();
								m_progressDialog = null;
							}
							if(OSUtils.getAPILevel() >= 13){
								allowScreenRotate();
							}
							doShowFolderMenuDlg();
						}
					} else {
                        if(m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        }else{
                            doShowNoSaveDirectoryDlg();
                    }
						return false;
					}
				} else {
					
					// The file is missing outside the SD card path. Below API 31 the record is
					// deleted at once. From API 31 it is deleted only after OK is pressed in the
					// dialog.
					if(!file.exists()){
						MyToast.showMyToastOrDialog(MainActivity.this, getResources()
								.getString(R.string.err_msg_file_not_exist),
								5000);
						if(Build.VERSION.SDK_INT < 31)
						{
							MyToast.showMyToast(MainActivity.this, getResources()
									.getString(R.string.err_msg_file_not_exist),
									5000);
							if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
								//On mobile device , file doesn't exist ,but database changes fail.
								MyToast.showMyToast(MainActivity.this, getResources()
										.getString(R.string.info_msg_delete_file_failed),
										5000);
							}else{
								notifiyData();
								updateTitle();
							}
						}else{
							MyAlertDialogFragment instance = MyAlertDialogFragment.getInstance(
									getResources()
											.getString(
													R.string.err_msg_file_not_exist),
									getResources()
									.getString(
											R.string.input_button_ok));
							instance.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
								@Override
								public void onOkClicked() {
									if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
										//On mobile device , file doesn't exist ,but database changes fail.
										MyToast.showMyToastOrDialog(MainActivity.this, getResources()
												.getString(R.string.info_msg_delete_file_failed),
												5000);
									}else{
										notifiyData();
										updateTitle();
									}
								}	
							});
							instance.show(getFragmentManager(), "alert_dialog");
						}
						return false;
				
					}
				

					// 对单页面文件进行刷新
					BaseFileInfo.enmCheckFileResult enumCkFile = m_fileManager
							.checkFileAndModifiy(getApplicationContext(),
									m_fileInfoSel, true);
					if ((enumCkFile == BaseFileInfo.enmCheckFileResult.SUC_UPDATE)
							|| (enumCkFile == BaseFileInfo.enmCheckFileResult.ERR_UPDATE)) {
						// If the entry is gone after the check, the list and title are refreshed
						// and no menu is shown.
						if(m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName())==null){
							//File doesn't exist in file list after checkfile
							notifiyData();
							//Update title
							updateTitle();
							MyToast.showMyToastOrDialog(MainActivity.this, getResources()
									.getString(R.string.err_msg_file_not_exist),
									5000);
							return false;
						}
						// 通知主程序刷新页面
						synchronized (FileManager.m_list) {
							FileManager.m_list.notifyAll();
						}
						notifiyData();

					}
					doShowSingleFileMenuDlg();
				}
			}
			else{
				if(!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){
					doShowOnlineFileMenuDlg();
				}
				
			}

			// Returning true consumes the long press. Each earlier return false lets the ordinary
			// click handler run as well.
			return true; /* 屏蔽OnClick事件 */
		}
	};
	private volatile boolean drawOver = false;
	// result of the SAF folder picker
	private Intent safReturnIntent = null;
	private boolean bNeedRefresh = true;
	private ProgressDialog m_moveFileprogDailog = null;
	private final int UPDATE_UI = 1;
	private final int FILE_EXIST_DIALOG = 2;
	private final int MOVE_DIALOG = 3;
	private final int MOVE = 4;
	private final int MOVE_FAIL = 5;
    /**
     * Built with no Looper, so messages run on the thread that constructs the activity, which lets
     * them touch views.
     */
	private final Handler updateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

             switch(msg.what) {
                 case UPDATE_UI:
                     if (m_moveFileprogDailog != null) {
                         m_moveFileprogDailog.dismiss();
                         // Cleared so that a later MOVE_DIALOG shows a fresh dialog and a repeated
                         // UPDATE_UI does nothing.
                         m_moveFileprogDailog=null;
                     }
                     notifiyData();
                     updateTitle();
                     break;
                 case FILE_EXIST_DIALOG:
                     // A new dialog is built from m_fileExistBuilder each time, so the builder
                     // must be set before this code is sent.
                     m_fileExist = m_fileExistBuilder.create();
                     m_fileExist.show();
                     break;
                 case MOVE_DIALOG:
                     // The reference is kept so that UPDATE_UI can dismiss this dialog when the
                     // move finishes.
                     m_moveFileprogDailog= ProgressDialog.show(MainActivity.this,getResources().getString(R.string.move_file_here),
                             getResources().getString(R.string.move_file_moving));

                     break;

                 case MOVE_FAIL:
                     doShowMoveFailDialog();
                     break;
                 case MOVE:
                     // Move off the UI thread to the location returned in safReturnIntent.
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             move(safReturnIntent.getData());
                         }
                     }) .start();
                     break;
                 default:
                     break;
            }
        }
    };
	/**
	 * Receives message codes 0, 1 and 3 from the worker threads in showPreview.
	 */
	private final Handler updataDataChangeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // The adapter is refreshed only while the search box holds text. An empty search
                // skips straight to the redraw.
                if (m_txtSearch.getText() != null && m_txtSearch.getText().toString() != null &&
                        !m_txtSearch.getText().toString().equals("")) {
                   m_adapter.updateAdaptor();
                }
                notifiyData();
                updateTitle();
            } else if (msg.what == 1) {
                String info = getResources().getString(R.string.info_msg_delete_file_failed);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else if (msg.what == 3) {
                notifiyData();
                updateTitle();
                String inf = getResources().getString(R.string.err_msg_file_not_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, inf, 5000);
            } else if (msg.what == 4) {
                m_itemMenu = m_contextBuilder.create();
                // msg.obj must carry a Boolean for this code; unboxing throws if it is missing or
                // of another type.
                boolean onClound = (Boolean) msg.obj;
                DialogItemView view = null;
                for (int i = 0; i < m_contextFolderMenuItems.length; i++) {
                    view = new DialogItemView(MainActivity.this, m_contextFolderMenuItems[i]);


                    // The edit entry is listed only when onClound is true; every other entry,
                    // including null ones, gets a footer view.
                    if(m_contextFolderMenuItems[i] != null && (m_contextFolderMenuItems[i].equals(getString(R.string.longclick_menu_item_edit))) && (!onClound)){
                        continue;
                    }else{
                        m_itemMenu.getListView().addFooterView(view);
                    }

                }
                m_itemMenu.show();
            } else if (msg.what == 5) {
                notifiyData();
                updateTitle();
            } else if (msg.what == 6) {
                if (m_pDialog != null) {
                    m_pDialog.cancel();
                    // Cleared so that a repeated code 6 is a no-op.
                    m_pDialog = null;
                }
            } else if (msg.what ==  7) {
                String source = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                MyToast.showMyToastOrDialog(curContext, source, 5000);
            } else if (msg.what ==  8) {
                String info = getResources().getString(R.string.err_msg_rename_file_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else if (msg.what ==  9) {
                String info = getResources().getString(R.string.err_msg_file_name_cloud_exist);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            } else {
                if (m_renameFolderDlg != null && m_renameFolderDlg.isShowing()) {
                    m_renameFolderDlg.dismiss();
                    m_renameFolderDlg = null;
                }
                String info = getResources().getString(R.string.err_msg_rename_file_fail);
                MyToast.showMyToastOrDialog(MainActivity.this, info, 5000);
            }
        }
    };
	
	// **********************************************************
	// event handler
	// **********************************************************
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        // The new-version flag is consumed once: it clears isRestartedApp and is written back as
        // false, so only the first start after it is set is affected.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("environment_setting", Activity.MODE_PRIVATE);
		boolean flag = preferences.getBoolean("new_version_info_2_8_21__2", false);
    	if (flag == true) {
        	isRestartedApp = false;
			if(preferences != null) {
				Editor editor = preferences.edit();
				editor.putBoolean("new_version_info_2_8_21__2", false);
				editor.commit();
			}
    	}

		m_bIsLoadedWindow = true;
		// After the process is recreated, the splash flag is restored from the saved state.
		// Without this, the whole setup below would be skipped.
		if(!SplashActivity.m_isInitial && savedInstanceState != null){
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
		}

		if(savedInstanceState != null){
			Log.d("debug", "set start");
			// Restores the thumbnail-thread flag so a running thread is not started a second time.
			b_FileStartCreateThumb = savedInstanceState.getBoolean("FileStartCreateThumb");
		}
		
		// A window feature must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// All setup below runs only once the splash has initialised. Otherwise the activity shows
		// no layout.
		if (SplashActivity.m_isInitial) {
			// --- Handle screen orientation changes. ---
			//  If the detected OS is chrome OS or the screen size is xlarge, allow for any orientation.
			//  Otherwise set screen fixed as portrait mode.
			if (OSUtils.IsChromeOS() ||
			   ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
				// setRequestedOrientation can throw IllegalStateException. It is caught and logged
				// so startup continues with the current orientation.
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				catch(IllegalStateException e) {
					MyLog.d("MainActivity", "setRequestedOrientation() IllegalStateException");
				}
			}
			else {
				try {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				catch(IllegalStateException e) {
					MyLog.d("MainActivity", "setRequestedOrientation() IllegalStateException");
				}
			}
        	OSUtils.getScreenReverseCode(this);

			setContentView(R.layout.main);
			
			toolbar = findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);
			
			refreshListProgressbarView = findViewById(R.id.refresh_list_progressbar_view);
			refreshListProgressbar = (RelativeLayout) findViewById(R.id.refresh_list_progressbar);
			refreshListProgressbarText = (TextView) findViewById(R.id.refresh_list_progressbar_text);	
			
			if(PreferenceManager.getInstance(this).getInstallCover()){
				showDialog(1);
			}
		
			SharedPreferences preference = getApplicationContext().getSharedPreferences("scanner_setting", Activity.MODE_PRIVATE);
			SharedPreferences preferenceUpdatePathSetting = getApplicationContext().getSharedPreferences("update_setting", Activity.MODE_PRIVATE);
			
			boolean isSavePathDefault = preference.getBoolean("scanner_scan_file_save_path_isdefault", true);
			boolean isSavePathReset = preferenceUpdatePathSetting.getBoolean("save_path_reset", true);
			boolean isSavePathShowDlg = preferenceUpdatePathSetting.getBoolean("save_path_reset_dlg_button", true);
			// On API 30 and above, a custom save path is reset to the default data path once,
			// unless this is a first install. The branch also runs whenever
			// save_path_reset_dlg_button is false, so the dialog keeps showing at each start until
			// that flag is set back to true.
			if(((Build.VERSION.SDK_INT >= 30) && (!isFirstInstall(this)) && (!isSavePathDefault)&& (isSavePathReset)) || (!isSavePathShowDlg)){

				doShowSavePathResetDialog();
				ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePath(PreferenceManager.getInstance(this).getInfo().getDataPath());
				ScanSnapSettingManager.getInstance(this).getScanSnapSettings().setFileSavePathIsDefault(true);;
				
				Editor editPreference = preference.edit();
				editPreference.putString("scanner_scan_pdf_save_path", ScanSnapSettingManager.getInstance(this).getScanSnapSettings().getFileSavePath());
				editPreference.putBoolean("scanner_scan_file_save_path_isdefault", true);
				editPreference.commit();
				
				Editor editUpdatePreference = preferenceUpdatePathSetting.edit();
				editUpdatePreference.putBoolean("save_path_reset_dlg_button", false);
				editUpdatePreference.commit();
			}else if((Build.VERSION.SDK_INT >= 30) && (isSavePathReset) && ((isFirstInstall(this) || isSavePathDefault))){
				Editor editUpdatePreference = preferenceUpdatePathSetting.edit();
				editUpdatePreference.putBoolean("save_path_reset", false);
				editUpdatePreference.putBoolean("save_path_reset_dlg_button", true);
				editUpdatePreference.commit();
			}
		
			m_searchLayout = (RelativeLayout) findViewById(R.id.SearchLayout);
		
			m_txtSearch = (EditText) findViewById(R.id.txt_query_prefill);
			m_txtSearch.addTextChangedListener(mTextWatcher);

			// Setting Search EditText search keyboard for CrOS.
			if (OSUtils.IsChromeOS()) {
				m_txtSearch.setOnEditorActionListener(setOnEditorActionListener());
				m_txtSearch.setOnKeyListener(setOnKeyListener());
			}
			
			m_btnCancelSearch = (Button) findViewById(R.id.btn_search_cancel);
			m_btnCancelSearch.setOnClickListener(mSearchCancelListener);
		
    	    // dark theme
    	    int ini_txtSearch_color = m_txtSearch.getCurrentTextColor();
    	    // The empty branch keeps the default text color on xlarge screens or a light theme.
    	    // Only the dark theme on smaller screens changes it.
    	    if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) || !m_bThemeDark) {		

    	    } else {
        	    m_txtSearch.setTextColor(getResources().getColor(R.color.title_text_black));
    	    }
    	    
    	    // set the hint text color.
    	    if(OSUtils.getAPILevel() >= 21) {
    	    	m_txtSearch.setHintTextColor(Color.GRAY);
    	    }

			MyNotification.setContext(this);

			m_txtConection = (TextView) findViewById(R.id.Txt_Connection_Name);
			m_txtType = (TextView) findViewById(R.id.txt_connection_type);
			m_txtStatus = (TextView) findViewById(R.id.txt_connection_status);

 	    	m_listView = (ListView) findViewById(R.id.ListView01);
 	    	mProgressDialog = new ProgressDialog(this);
 		    m_listView.setItemsCanFocus(true);
 		    m_listView.setOnItemClickListener(itemClickListener);
 		    m_listView.setOnItemLongClickListener(itemLongClickListener); 
    		    		 		    		 		    
    	    m_camManager = CloudAPIManager.getInstance(this);
    	    m_cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
    	    
    	    m_contextBuilder = new AlertDialog.Builder(this);    		    	
   		    
   		    SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
   		    searchManager.setOnCancelListener(cancelListener);
   		    searchManager.setOnDismissListener(dismissListener);
   		    
   		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
   		    
   		    m_fileManager = FileManager.getInstance(this);
   		    MyLog.setContext(this);
	        MyLog.initLogArray();
	        // maxMemory is in bytes, so it is divided twice by 1024. For example, 268435456
	        // becomes 256M.
	        MyLog.d("Memory Info", "Memory size = " + Runtime.getRuntime().maxMemory() / 1024L / 1024L + "M");
	        MyLog.d("MainActivity", "onCreate");

    	    // This is non-null only when the activity is recreated after a configuration change.
    	    // Then the stored data is reused and the one-time setup in the else branch is skipped.
    	    m_data = (MyStoreData) this.getLastCustomNonConfigurationInstance();
    	    
    	    /**
    	     * if activity is restored, no need to run the following code.
    	     */
    	    if(m_data != null)
    	    {
    	    	loadStoreData();
    	    }
    	    else
    	    {    	    	
    	    	CrashHandler.getInstance().init();
    	    	
    	    	boolean isExternalAppCall = false;
 	    	   // For an external app call a missing scanner name is passed on as "", never null.
 	    	   // Cloud login is skipped in that case.
 	    	   Bundle bundle = getIntent().getExtras(); 
 		   	    if (bundle != null) {
 		   	        boolean external_app_call = bundle.getBoolean("external_app_call", false);
 		   	        if (external_app_call) {
 		   	        	isExternalAppCall = true;
 		   	        	
 		   	        	strScannerName = bundle.getString("scanner_name");
 		   		   	    CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(this);
 		   		        carrySettingControl.setExternalAppCall(true);
 		   		        if(strScannerName == null)
 		   		        	strScannerName = "";
 		   		        carrySettingControl.setScannerName(strScannerName);
 		   	        }
 		   	    }
 		   	    
 		   	    // when not external app call, do login cloud.
 		   	    if ((!isExternalAppCall) && (m_cloudPreferenceInfo != null)) {
	        	    // reload the cloud setting
        	    	CloudPreferenceManager.loadCloudSetting(this, m_cloudPreferenceInfo);
        	    	
		    	    // get the saving type
            		m_cloudType = m_cloudPreferenceInfo.getCloudType();
            		// try to login for the first time or refresh the token
            		if(!m_cloudType.equals("Do not sync") ) {
            			m_camManager.switchCloudApi(this, m_cloudType); 
		           
		    		    // isNeedWait is set before the worker starts, so code that checks it while
		    		    // waiting on mWaitObj cannot miss the login.
		    		    isNeedWait = true;
		    		    // Login runs off the UI thread while holding m_objRefreshWait, so a token
		    		    // refresh cannot run alongside it. mWaitObj is notified on both success
		    		    // and CloudException, so waiters never hang on a failed login.
		    		    Thread worker = new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									synchronized(CloudAPIManager.m_objRefreshWait){
										try {
											m_camManager.Login();
											synchronized (mWaitObj) {
												isNeedWait=false;
												mWaitObj.notifyAll();
											}
										} catch (CloudException e) {
											synchronized (mWaitObj) {
												isNeedWait=false;
												mWaitObj.notifyAll();
											}
											e.printStackTrace();
										}
										// The result is judged from the stored token, not from
										// whether Login threw. The message is 2 when logged in and
										// 1 otherwise.
										if(m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()))
											handler.sendEmptyMessage(2);
										else
											handler.sendEmptyMessage(1);
										
										// Wakes threads waiting on m_objRefreshWait. This happens
										// before the lock is released at the end of the block.
										CloudAPIManager.m_objRefreshWait.notifyAll();
									}
								} catch (Throwable e) {
									// Any failure in the worker, including errors, is only logged,
									// so a failed login never ends the process.
									e.printStackTrace();
									MyLog.addLog("MainActivity","An error occurred during the execution of the thread ： " + e, false);
								}
							}
		    	        	
		    	    	});
		    	    	worker.start();		    	    	
            		}
        	    }        	    
 		   	    
        	    PreferenceManager preferenceManager = PreferenceManager.getInstance(this);
        	    if (!preferenceManager.initPreference(getApplicationContext()))
        	    {
        	    	MyToast.showMyToast(this, getText(R.string.init_failed), 5000);
        	    }
        	            	
         	    if(!loadScanSnapSettings(getApplicationContext()))
        	    {
         	    	    MyToast.showMyToast(this, getText(R.string.init_scansnap_setting_failed), 5000);
        	    }
                
         	    m_edit_list = new HashMap<String, BaseFileInfo>();        	
        	
         	    // A root folder is only created when a cloud type is set and the trace list exists
         	    // and is empty. m_cloudType stays "Do not sync" for external app calls, so those
         	    // never get one.
         	    if (m_cloudType.equals("Do not sync") || FileManager.mTraceList == null)
         	    	;
         	    else
         	    {
	        	    //new a folder object
                	if(FileManager.mTraceList.size() == 0) {
                		// Level 0 marks this as the top of the trace list. It pairs the remote
                		// root path with the local data path.
                		rootFolder = new FolderFileInfo();
                		rootFolder.setRemotePath(m_cloudPreferenceInfo.getStrRemoteRootPath());
                		rootFolder.setStrFullPathName(preferenceManager.getInfo().getDataPath());
                		rootFolder.setStrName("ScanSnap");
                		rootFolder.setFolderLevel(0);
                		rootFolder.setFileType(4);
                		FileManager.mTraceList.add(rootFolder);
                	}
         	    }
                	        	
            	m_camManager.setNeedChkFolderChange(true);

    			// On a first install under API 30 and above, the old migration log files are
    			// removed. A failed delete is only logged and does not stop startup.
    			if (Build.VERSION.SDK_INT >= 30) {
					if (PreferenceManager.getInstance(this).getInfo().getIsFirstInstall() == true) {
						// delete the old data migration log files.
						String logPath = PreferenceManager.getInstance(this).getInfo().getDataPath();
        	    		File lootFileNoAccess = new File(logPath + "/SSCA_datamigration_noaccess.txt");
						if(lootFileNoAccess.exists()){
							boolean bDeleteAccess = lootFileNoAccess.delete();
							if(bDeleteAccess){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_noaccess.txt)", false);	
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_noaccess.txt)", false);
							}
						}
						File lootFileSerialize = new File(logPath + "/SSCA_datamigration_serialize.txt");
						if(lootFileSerialize.exists()){
							boolean bDeleteSerialize = lootFileSerialize.delete();
							if(bDeleteSerialize){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_serialize.txt)", false);
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_serialize.txt)", false);
							}
						}
						File lootFileNoFile = new File(logPath + "/SSCA_datamigration_nofile.txt");
						if(lootFileNoFile.exists()){
							boolean bDeleteNofile = lootFileNoFile.delete();
							if(bDeleteNofile){
								MyLog.addLog("MainActivity","onCreate() old log file is deleted.(/SSCA_datamigration_nofile.txt)", false);	
							}else{
								MyLog.addLog("MainActivity","onCreate() delete old log file is failed.(/SSCA_datamigration_nofile.txt)", false);
							}
						}
					}

    				// Data migration only runs for database versions up to 29. While a migration
    				// that copyDBFileInfo started is being shown, the adapter gets a null list so
    				// the view stays empty.
    				if(PreferenceManager.getInstance(this).getInfo().getDBVerForDataMigration() <= 29){
						if (m_fileManager.copyDBFileInfo(m_dataMigrationHandler) && m_bShowDataMigration) {
							// While the data migration runs, new an adapter with empty list.
							m_adapter = new FileInfoListAdapter(this, null);
						} else {
							m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);							
						}
    				} else {
    					m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);						
    				}
    			} else {
    				m_adapter = new FileInfoListAdapter(this, m_txtSearch.getText().toString(),true);
    			}

	            m_listView.setAdapter(m_adapter);
	            
	            m_bBackPressed = false;
	            		


 			    // Each icon is decoded only if it has not been decoded yet.
 			    if (bmJpg == null) bmJpg = BitmapFactory.decodeResource(getResources(), R.drawable.icon_jpg);
			    if (bmPDF == null) bmPDF = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pdf);
			    if (bmJpgStack == null) bmJpgStack = BitmapFactory.decodeResource(getResources(), R.drawable.icon_jpg_stack);				    							    	
			    
 			    updateTitle();
    	    }
    	    
    	    // The order here sets each item's position in the long-click dialog. The file menu has
    	    // six entries; the folder menu has four and lacks share and mail.
    	    ArrayList<String> selectList = new ArrayList<String>();
		    selectList.add(getResources().getString(R.string.longclick_menu_item_share));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_mail));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_move));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_edit));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_rename));
		    selectList.add(getResources().getString(R.string.longclick_menu_item_delete));
    	
		    m_contextMenuItems = new String[selectList.size()];
		    selectList.toArray(m_contextMenuItems);
    	
		    ArrayList<String> folderSelectList = new ArrayList<String>();
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_move));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_edit));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_rename));
		    folderSelectList.add(getResources().getString(R.string.longclick_menu_item_delete));    	
    	
		    m_contextFolderMenuItems = new String[folderSelectList.size()];
		    folderSelectList.toArray(m_contextFolderMenuItems);
                         			 
		    loadButton();    	
		    	     		    		  
		    // The static flag is set before the thread starts. An activity recreated while it runs
		    // then sees it and does not start a second one.
		    if(!b_FileStartCreateThumb)
   		    {
    			Log.d("debug", "start");
   			    b_FileStartCreateThumb = true;
			
			    FileManager.startCreateThumb();
			    
   		    }
		   	else
   		    {
   			    MyLog.addLog("MainActivity","Main -----------> the create thum thread is already run , not to start again", false);
   		    }
    	    
    	        // mProgressDialog is created earlier in onCreate, so it exists by the time this
    	        // dialog is shown.
    	        if(PreferenceManager.getInstance(getApplicationContext()).getInfo().getShowProgressInMain())
   			        showScanSnapSearchDlg();
    	   		    
   			    // The handler is rebuilt on every creation, and being static, it always points at
   			    // the newest activity.
   			    dialogHandler = new Handler()
   			    { 	
 	    		    @Override 
 	    		    public void handleMessage(Message msg) 
 	    		    { 
 		    			// Dialogs and toasts use the bound activity's current context when one is
 		    			// set, otherwise this activity.
 		    			mSelfContext = MainActivity.this;
 		    			if(ServiceBindActivity.curContext != null) {
 		    				mSelfContext = ServiceBindActivity.curContext;
 		    			}
 			    		    
 			    		    switch (msg.what) 
 			    		    { 
 			    		    case 1:
 				    		    {

 				    		    	AlertDialog.Builder builder = new AlertDialog.Builder(mSelfContext);
 				    		    	builder.setTitle(R.string.msg_datamerge_title);
 				    		    	builder.setCancelable(false);

 				    		    	// The header view added to the list takes position 0, so the
 				    		    	// array entries arrive here as 1 to 3. Position 1 stores
 				    		    	// merger_type 2 and position 2 stores 1; the order is swapped
 				    		    	// on purpose. Only a choice clears isBeWaitClick, because the
 				    		    	// dialog cannot be cancelled or closed by an outside touch.
 				    		    	builder.setItems(R.array.main_datamerge_msgbox, new DialogInterface.OnClickListener()
 				    		        {
 				    		            @Override
 				    		            public void onClick(DialogInterface dialog,int which)
 				    		            {
 				    		            	// store the chosen merge type
 				    		            	switch (which)
 				    		                {
 				    		                case 1:
											{
													getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 2).commit();
 				    		            		CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
													break;
											}
 				    		                case 2:
											{
													getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 1).commit();
 				    		            		CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
 				    		                    	break;
											}
											case 3:
											{
												getSharedPreferences("merger_type", MODE_PRIVATE).edit().putInt("merger_type", 3).commit();
												CloudAPIManager.getInstance(mSelfContext).isBeWaitClick = false;
												break;
											}
 				    		                default:
 				    		                }

 				    		            }
 				    		        });
 				    		    	View view = LayoutInflater.from(mSelfContext).inflate(R.layout.infotextview, null);
 				    		    	TextView txt = (TextView) view.findViewById(R.id.infotext);
 				    		    	txt.setText(getResources().getString(R.string.msg_datamerge_message));
 				    		    	txt.setOnClickListener(null);
 				    		    	AlertDialog alertDialog =  builder.create();
 					                ListView lisview = alertDialog.getListView();
 					                lisview.addHeaderView(view);
 					    		    alertDialog.setCanceledOnTouchOutside(false);
 				    		    	alertDialog.show();
 				    		    }    		    	
 				    		    break;
 			    		    case 2:
 			    		    {

 			    		    	// msg.obj must be the String cloud type that is put into the
 			    		    	// message.
 			    		    	String strType = (String) msg.obj;    
 			    		    	String str = String.format(getResources().getString(R.string.cloud_data_not_exsit), strType);
									MyToast.showMyToastOrDialog(mSelfContext, str, 5000);
 			    		    }	
 			    		    break;
 			    		    case 3:
 			    		    	MyToast.showMyToast(mSelfContext, getResources().getString(R.string.cloud_server_busy), 5000);
 			    		    	break;
 			    		    case 4:
 			    		    {
 			    		    	MyToast.showMyToastOrDialog(mSelfContext, mSelfContext.getResources().getString(R.string.msg_getcloudfile_error), 5000);
 			    		    }
 			    		    break;		    		
 			    		    case 5:
 			    		    	// Above API 27 the message goes through the service's scan dialog,
 			    		    	// which closes after 8000 ms. Older levels show a toast for the
 			    		    	// same time.
 			    		    	if(OSUtils.getAPILevel() > 27) {
 			    		    		m_serviceBinder.doShowScanOverDlg(mSelfContext.getResources().getString(R.string.err_msg_multi_syncfolder_exist));
 			    		    		m_serviceBinder.cancelScanDlg(8000);
 			    		    	} else {
 			    		    		MyToast.showMyToast(mSelfContext, mSelfContext.getResources().getString(R.string.err_msg_multi_syncfolder_exist), 8000);
 			    		    	}
 			    		    	break;
 			    		    case 6:
 			    		    	MyToast.showMyToastOrDialog(mSelfContext, mSelfContext.getResources().getString(R.string.err_msg_cloudfile_over_10000), 5000);
 			    		    	break;
                                case 7:
                                    // The list and title are refreshed before the user is told
                                    // that no save directory exists.
                                    notifiyData();
                                    updateTitle();
                                    MyToast.showMyToastOrDialog(MainActivity.this, getString(R.string.no_save_directory), 5000);
                                    break;
 			    		    default:
 			    		    	break;
 			    		    } 
 	    		    
 			    		    super.handleMessage(msg); 
 	    		    }    		    	
 			    };
    	    
            OSUtils.getLocalNetWorkInfo(this);
			
			// From API 28, content may extend into a display cutout on the short edges.
			if(OSUtils.getAPILevel() >= 28){
				WindowManager.LayoutParams lp = this.getWindow().getAttributes();
				lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				this.getWindow().setAttributes(lp);
			}
		}
	}
	
 	/**
 	 * Spinner shown while searching for a ScanSnap. It uses the static dialog created in onCreate,
 	 * so it must not be called before then.
 	 */
 	private void showScanSnapSearchDlg()
 	{
         mProgressDialog.setMessage(getResources().getString(R.string.wizard_search_scansnap));
 	    // the user can cancel this dialog.
 	    mProgressDialog.setCancelable(true);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         mProgressDialog.show();
 	}


    private void loadButton()
    {
        // Network btn setting
        m_btnNetwork = (ImageButton)findViewById(R.id.network_button);
        m_btnNetwork.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Intent intent = null;
                intent = new Intent(MainActivity.this, NetworkSettingActivity.class);
                startActivity(intent);
            }
        });

        // Setting btn setting
        m_btnSetting = (ImageButton)findViewById(R.id.setting_button);
        m_btnSetting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                Intent intent = null;
                intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });

        // Battery level btn setting
        m_btnBattery = (ImageButton)findViewById(R.id.battery_button);
        m_btnBattery.setVisibility(View.INVISIBLE);
        m_btnBattery.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                m_bShowBatteryIcon = false;
                updateBatteryBtnStatus();
            }
        });

        // Button group tail setting
        m_txtBtnGroupTail = (TextView)findViewById(R.id.buttongrouptail);

        // Battery level txt setting
        m_txtBattery = (TextView)findViewById(R.id.batterylevelText);
        m_txtBattery.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                m_bShowBatteryIcon = true;
                updateBatteryBtnStatus();
            }
        });

        // Scan btn setting
        boolean isNoScanner = false;
        // m_btnScan is static, so at this point it still holds the button of an earlier instance
        // of this activity. Its caption must be read before the findViewById below replaces it, or
        // the no-scanner state would be lost when the activity is recreated.
        if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog() // No need to show dialog.
                && m_btnScan != null
                && m_btnScan.getText() != null
                && m_btnScan.getText().equals(getResources().getString(R.string.str_connection))) // No scanner is connected.
        {
            isNoScanner = true;
        }
        m_btnScan = (Button)findViewById(R.id.scan_button);
        // Carries the no-scanner look over to the new button only when that earlier button showed
        // the connection caption and the no-scanner dialog is not to be shown.
        if (isNoScanner && !PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
        {
            m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_scanner), null, null);
            m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
            m_btnScan.setText(R.string.str_connection);
        }
        m_btnScan.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (m_serviceBinder != null)
                {
                    MyLog.addLog("MainActivity", "Mobile scan button clicked.", false);
                    m_serviceBinder.startScan();
                }
            }
        });
    }

    /**
     * @return return a listener to listen the key down event.
     */
    private TextView.OnEditorActionListener setOnEditorActionListener(){
        return new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView view, int actionId, KeyEvent event)
            {
                // Detection called this function for pressing the Enter key
                if (m_bIsNeedInvisibleKeyboard && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    if(event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        InputMethodManager imm = (InputMethodManager)m_txtSearch.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_txtSearch.getWindowToken(), 0);
                    }
                }
                else
                {
                    m_bIsNeedInvisibleKeyboard = true;
                }
                // Always consumes the editor action, whether or not the keyboard was hidden.
                return true;
            }
        };
    }

    /**
     * @return  return a listener to listen the key event on keyboard.
     */
    private View.OnKeyListener setOnKeyListener(){
        return new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Consume the Enter key release while text is being changed
                // and the keyboard is not to be hidden.
                if (m_bIsOccurOnTextChanged
                        && !m_bIsNeedInvisibleKeyboard
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)
                {
                    return true;
                }
                else
                {
                    m_bIsOccurOnTextChanged = false;
                    return false;
                }
            }
        };
    }

    /**
     * Show battery information on UI.
     *
     * @param drawable  Battery icon.
     * @param batteryText Battery text.
     */
    private void showBattery(Drawable drawable, String batteryText)
    {
        // Both null means no battery information, so every battery view is hidden.
        if (drawable == null && batteryText == null) // Do not show battery.
        {
            m_btnBattery.setVisibility(View.INVISIBLE);
            m_txtBattery.setVisibility(View.INVISIBLE);
            m_txtBtnGroupTail.setVisibility(View.GONE);
        }
        else if (m_bShowBatteryIcon) // Show battery icon
        {
            // In icon mode a drawable wins. Text is shown only for "-", and any other text with a
            // null drawable leaves the views as they were.
            if (drawable != null) // Show battery icon
            {
                m_btnBattery.setVisibility(View.VISIBLE);
                m_btnBattery.setImageDrawable(drawable);
                m_txtBattery.setVisibility(View.INVISIBLE);
                m_txtBtnGroupTail.setVisibility(View.GONE);
            }
            else if (batteryText != null && batteryText.equals("-")) // Show text instead of icon. -> Can not get the battery level correctly.
            {
                m_btnBattery.setVisibility(View.GONE);
                m_txtBattery.setVisibility(View.VISIBLE);
                m_txtBtnGroupTail.setVisibility(View.INVISIBLE);
                m_txtBattery.setText(batteryText);
            }
        }
        else // Show battery text
        {
            // In text mode a null text also leaves the views unchanged.
            if (batteryText != null) // Show battery text.
            {
                m_btnBattery.setVisibility(View.GONE);
                m_txtBattery.setVisibility(View.VISIBLE);
                m_txtBtnGroupTail.setVisibility(View.INVISIBLE);
                m_txtBattery.setText(batteryText);
            }
        }
    }

    /**
     * Set list view.
     * 
     * @param context app context
     * @param search key word
     */
    private void setListView(Context context, String search)
    {
        // The progress bar views exist only in the Chrome OS layout, so they are looked up only
        // there.
        if (OSUtils.IsChromeOS()) 
        {
            refreshListProgressbarView = findViewById(R.id.refresh_list_progressbar_view);
            refreshListProgressbar = (RelativeLayout)findViewById(R.id.refresh_list_progressbar);
            refreshListProgressbarText = (TextView)findViewById(R.id.refresh_list_progressbar_text);
        }
        
        // The adapter must be set on the list before updateTitle, because updateTitle reads the
        // count from m_adapter.
        m_adapter = new FileInfoListAdapter(context, search, false);
        setProgressBarIndeterminateVisibility(true);
        m_bSearching = true;
        m_listView.setAdapter(m_adapter);
        updateTitle();
    }
    
    public void setCreateThumbProgressVisibility(boolean visibility)
    {
        setProgressBarIndeterminateVisibility(visibility);
    }

    @Override
    protected void onRestart()
    {
        // Show the search dialog when returning from the settings view
        PreferenceInfo info = PreferenceManager.getInstance(getApplicationContext()).getInfo();
        // The flag is cleared only after the dialog is shown, so it appears once per return from
        // the settings view.
        if(info.getIsComeSettingActy() && info.getShowProgressInMain())
        {
            showScanSnapSearchDlg();
            info.setIsComeSettingActy(false);
        }

        if(isAppBackground)
        {
            isAppBackground = false;
            m_bDataMigrationActivity = false;

            // Refresh after refresh files done.
            if(!RefreshFile.m_bRefreshFiles)
            {
                // bNeedRefresh is set back to true after every check, so a false value skips only
                // one restart.
                if(bNeedRefresh)
                {
                    // Check cloud folder changes on refresh
                    m_camManager.setNeedChkFolderChange(true);
                    // onStart runs after onRestart, and this keeps it from updating the adapter a
                    // second time. onStart sets the flag back to true.
                    isDoUpDateAdapter = false;

                    // Refresh file list.
                    doRefresh(false);
                }
                bNeedRefresh = true;
            }
        }
        super.onRestart();
    }

    /**
     * Start the main UI.
     */
    @Override
    protected void onStart(){
        MyLog.d("MainActivity", "onStart");
        super.onStart();

        // Judge whether have SD card and show prompt dialog if have not.
        if(!ConnectionManager.m_bSDCardExists || 
                !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
            MyLog.d("MainActivity", "onStart  show no save dialog");
            doShowNoSaveDirectoryDlg();
        }

        // m_data is cleared in onResume, so this block is skipped only while m_data is set.
        if (m_data == null)
        {
            if (m_adapter != null && !m_isRenamingOrDelete)
            {
                MyLog.d("MainActivity", "onStart m_adapter != null");
                // The adapter is updated only when a search word is present and the cached cloud
                // setting was "Do not sync".
                if (isDoUpDateAdapter && 
                        m_txtSearch.getText() != null && 
                        !m_txtSearch.getText().toString().equals("") &&  
                        m_cloudPreferenceInfo != null &&
                        m_cloudPreferenceInfo.getCloudType().equals("Do not sync"))
                {
                    // Judge whether the file list needs to be replaced when a cloud service is now set.
                    CloudPreferenceInfo info = CloudPreferenceInfo.getInstance();
                    // m_isNeedReplaces changes only when a cloud service is now set. While the
                    // type is still "Do not sync" it keeps its old value.
                    if(!info.getCloudType().equals("Do not sync"))
                    {
                        if(CloudAPIManager.m_synclist.size() > 0)
                        {
                            m_isNeedReplaces = true;
                        }else
                        {
                            m_isNeedReplaces = false;
                        }
                    }
                    m_adapter.updateAdaptor();
                }

                isDoUpDateAdapter = true;
                notifiyData();
            }
            updateTitle();
        }
    }

    /**
     * Stop the main UI.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Read after super.onStop, so onRestart can tell a return from the background from a
        // return from one of this app's own screens.
        isAppBackground = SplashActivity.isApplicationSentToBackground(getApplicationContext());
    }

    /**
     * Do the re-login cloud server.
     */
    private void relogin(){
        // The dialog is shown on the UI thread and dismissed from the worker thread. That
        // dismissal runs the listener below, which handles the login result.
        m_pDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.environment_settings_db_update_progress), true);
        Thread thread = new Thread() {
            public void run() {
                try {
                    // If is dropbox, don't need login
                    if(!m_camManager.currentAPIEquals("Dropbox"))
                    {
                        m_camManager.Login();
                    }
                } catch (CloudException e) {
                    loginException = e;
                    MyLog.addLog("MainActivity", "doAuthorization CloudException " + e, false);
                } finally {
                    if( m_pDialog != null ){
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }		    
                }
            }
        };

        // The listener is attached before thread.start, so the dismissal in the worker's finally
        // block always reaches it.
        m_pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Do something after authorization
                if( loginException == null ){
                    if(m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken())){
                        m_cloudPreferenceInfo.saveCloudSetting(MainActivity.this);
                        updateUI();
                        return;
                    }
                }else
                {
                    // Connection error
                    // Reset the setting to do not sync.
                    m_cloudPreferenceInfo.setCloudToken("");
                    m_cloudPreferenceInfo.setCloudType("Do not sync");
                    m_cloudPreferenceInfo.setStrRemoteRootPath("");
                    m_cloudPreferenceInfo.saveCloudSetting(MainActivity.this);
                    CloudException.CloudError error = loginException.getErrorCode();
                    error.ordinal();
                }

                // Refresh display on the status bar
                updateUI();
            }
        });

        thread.start();
    }

    @Override
    protected void onResume(){
        MyLog.d("MainActivity", "onResume");
        super.onResume();

        // m_edit_list is static and must already exist here. Clearing it drops any selection left
        // from an editing screen.
        m_edit_list.clear();
        MapleSettingWizardActivity.m_conntecdSSID = "";
        MapleSettingWizardActivity.m_nDirSecurityType = 1;
        if( m_data != null)
        {
            m_data = null;
        }

        String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
        CloudAPIManager manager = CloudAPIManager.getInstance(curContext);

        // Process logic for re-login cloud server.
        if(!cloudType.equals("Do not sync"))
        {
            manager.onLoginResume();
            // A re-login is started only for a configured cloud service whose token is no longer
            // logged in.
            if(!manager.isLogin(CloudPreferenceInfo.getInstance().getCloudToken()))
            {
                relogin();
            }
        }

        // The flags are cleared after the new adapter is built, so the rebuild with an empty
        // search happens once per change.
        if(CloudSettingActivity.m_bCloudTypeChange || EnvironmentActivity.m_bDataInit)
        {
            m_bIsCloudChanged = true;
            // Refresh flags before refresh.
            if( CloudSettingActivity.m_bCloudTypeChange )
                m_camManager.setNeedChkFolderChange(true);
            // Do the refresh
            m_adapter = new FileInfoListAdapter(this, "",true);
            MyLog.d("MainActivity", "dorefresh");
            m_bIsCloudChanged = false;
            m_listView.setAdapter(m_adapter);
            CloudSettingActivity.m_bCloudTypeChange = false;	
            EnvironmentActivity.m_bDataInit = false;	
        }

        // notifyAll needs the monitor of m_fileManagerWaitObj, otherwise Java throws
        // IllegalMonitorStateException. This wakes threads waiting on it so they can go on while
        // the screen is in front.
        synchronized (FileManager.m_fileManagerWaitObj)
        {
            FileManager.m_fileManagerWaitObj.notifyAll();
        }
        setCreateThumbProgressVisibility(FileManager.m_bAdding);

        // mTitleHhandler is static, so it is created only once for all instances. It reacts only
        // to message 1002, by updating the title.
        if (mTitleHhandler == null)
        {
            // Set title handler
            mTitleHhandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == 1002)
                    {
                        updateTitle();
                    }
                }
            };
            mTitleHhandler.sendEmptyMessageDelayed(1001, 500);
        }
        curContext = this;

        SharedPreferences setting = this.getSharedPreferences("environment_setting",MODE_PRIVATE);
        boolean isReubindFlg = setting.getBoolean("do_bind", true);
        // A false "do_bind" value means binding failed, so the network button falls back to its
        // default state.
        if( isReubindFlg == false)
        {
            // When bind failed, set the default UI.
            updateNetworkBtnStatus();
        }

        // Set the connection type information.
        if( m_serviceBinder != null)
        {
            try
            {
                // These static views may not have been set yet, so each one is checked for null
                // before it is used.
                if (m_txtConection != null) // Need to check.
                {
                    m_txtConection.setText(this.getConnection()); // Set the wifi name.
                }
                if(m_txtStatus != null)
                    m_txtStatus.setText(this.getStatusAndUpdateConnFlag()); // Set the status.
                if(m_txtType != null)
                    m_txtType.setText(this.getConnectionType()); // Set the connection type.
            }
            catch (Throwable t)
            {
                Log.e("MainActivity", "Failed to do onResume.", t);
                MyLog.e("MainActivity", "Failed to do onResume", t);
                t.printStackTrace();
            }
        }

        // Refresh if preview or move view modified scan files
        // Preview View
        if(PreviewActivity.m_isRefresh)
        {
            PreviewActivity.m_isRefresh = false;
            notifiyData();
            updateTitle();
        }
        // Move File Activity
        if(MoveFileActivity.m_isMoved)
        {
            MoveFileActivity.m_isMoved = false;
            notifiyData();
            updateTitle();
        }

        // Refresh edit text status
        if ((m_editSearch != null && !m_editSearch.equals(m_txtSearch.getText().toString())) || m_bMoved)
        {
            // A changed search word takes precedence over m_bMoved. When both apply, only the text
            // is replaced. Both markers are then consumed.
            if ((m_editSearch != null && !m_editSearch.equals(m_txtSearch.getText().toString())))
            {
                m_txtSearch.setText(m_editSearch);
            }
            else if(m_bMoved)
            {
                // Do the refresh
                setListView(this,m_txtSearch.getText().toString());
            }
            m_editSearch = null;
            EditActivity.m_bChange = false;
            m_bMoved = false;
        }
        m_bEditActivity = false;

        SharedPreferences scanner_pdf_setting = this.getSharedPreferences("scanner_setting",MODE_PRIVATE);
        SharedPreferences.Editor editor = scanner_pdf_setting.edit();
        boolean bisPDFImport = scanner_pdf_setting.getBoolean("scanner_pdf_import", false);
        if(bisPDFImport)
        {
            // The flag is committed as false before the dialog opens, so the notice is shown only
            // once.
            editor.putBoolean("scanner_pdf_import", false);
            editor.commit();

            new AlertDialog.Builder(MainActivity.this).setMessage(R.string.environment_settings_pdf_import_stop)
                    .setNegativeButton(R.string.input_button_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * To update the file title.
     */
    private void updateTitle()
    {
        int totalPage =0;
        // Calculate the file count.
        if(!m_isRenamingOrDelete)
        {
            int nCount = m_adapter.getCount();	// The adaptive number of page.
            m_fileCount = 0;
            // The loop is bounded by the adapter count but reads items from m_fileManager, so both
            // must list the same files in the same order.
            for(int i = 0; i < nCount; i++)		// Get and display page information one by one.
            {
                BaseFileInfo fileInfo = m_fileManager.getItem(i);
                if( fileInfo != null )
                {
                    if( CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
                    {
                        // File type 3 counts all of its pages
                        if( fileInfo.getFileType() == 3)
                        {
                            totalPage = m_fileManager.getItem(i).getTotalPages();
                            m_fileCount += totalPage;
                        }
                        else
                        {
                            m_fileCount++;
                        }
                    }
                    else
                    {
                        m_fileCount++;
                    }
                }
                else
                {
                    MyLog.d("MainActivity", "updateTitle-> if( fileInfo == null)!");
                }
            }
        }

        // Update file information.
        String str = "";
        if( CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
        {
            str = String.format(getResources().getString(R.string.file_list),m_fileCount);
            toolbar.setTitle(str);
        }
        
        if( !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") )
        {
            // One trace entry means the cloud root. With more, the title is the last folder name
            // plus the count, for example "Invoices (7)". With no entries the title is left
            // unchanged.
            if(FileManager.mTraceList.size() == 1)
            {
                str = String.format(getResources().getString(R.string.cloud_file_list),m_fileCount);
                toolbar.setTitle(str);
            }
            if(FileManager.mTraceList.size() > 1)
            {
                String cloudFileCntInfo = FileManager.mTraceList.get(FileManager.mTraceList.size()-1).getName()+" ("+m_fileCount+")";
                toolbar.setTitle(cloudFileCntInfo);
            }
        }
    }

    @Override
    protected void onBindComplete()
    {
        MyLog.d("MainActivity", "onBindComplete");
        // Each dialog returns early, so the next dialog, or the storage permission check, waits
        // for a later bind completion.
        if(isRestartedApp)
        {
            if(m_NewVersionInfoDlg != null && m_NewVersionInfoDlg.isShowing())
            {
                return;
            }
            // Get whether shown NewVersionInfo.
            SharedPreferences savedPref = getApplicationContext().getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
            int versionInfo = 2;
            if(savedPref!=null)
            {
                // The stored value defaults to 2. Any value other than 1 shows the new version
                // dialog.
                versionInfo = savedPref.getInt("new_version_info_2_8_21", 2);
            }
            // Pupup NewVersionInfo dialog.
            if(versionInfo != 1)
            {
                showNewVersionInfoDlg();
                return;
            }
        }
        if(m_GoogleDriveInfoDlg != null && m_GoogleDriveInfoDlg.isShowing())
        {
            return;
        }
        // Get whether shown GoogleDriveInfo.
        SharedPreferences savedPref = getApplicationContext().getSharedPreferences("environment_setting", Context.MODE_PRIVATE);
        boolean versionInfo = false;
        if(savedPref!=null)
        {
            versionInfo = savedPref.getBoolean("google_drive_info_2_8_20", false);
        }
        // Pupup GoogleDriveInfo dialog.
        if(!versionInfo && PreferenceManager.getInstance(this).getInfo().getIsFirstInstall() == false)
        {
            showGoogleDriveInfoDlg();
            return;
        }
        // The base bind handling runs only once storage permission has been granted.
        if(checkStoragePermission())
        {
            super.onBindComplete();
        }
    }
	/**
	 * Runs once the service binding completes. It refreshes the connection labels and network
	 * icon, shows the connect-completed dialog once, then on API 30 and above may open
	 * DataMigrationActivity.
	 */
	@Override
	protected void doChildOnBindComplete() {
		Intent in = new Intent();
		in.setAction(ConnectionManager.CLEAR_NOTIF_NUM);
		// From API 21, startService rejects implicit intents, so the package is set to make this
		// intent explicit.
		if (OSUtils.getAPILevel() >= 21) {
			in.setPackage(ConnectionManager.class.getPackage().getName());
		}
		// A failure to start the service is logged and swallowed, so the label and icon refresh
		// below still runs.
		try {
			startService(in);
		} catch (Throwable e) {
			Log.e("MainActivity", "Unexpected error in onStart.");
			MyLog.e("MainActivity", "Unexpected error in onStart", e);
			e.printStackTrace();
		}
		
		if(m_txtConection != null)
			m_txtConection.setText(this.getConnection());
		if(m_txtStatus != null)
			m_txtStatus.setText(this.getStatusAndUpdateConnFlag());
		if(m_txtType != null)
			m_txtType.setText(this.getConnectionType());
		
		// The static Wi-Fi flag must be refreshed before updateNetworkBtnStatus, which reads it.
		ConnectionManager.m_bWifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).isWifiEnabled();
		
		updateNetworkBtnStatus();
		
		if(SettingWizardActivity.m_bConnectCompleted) {
			if ( m_serviceBinder != null)
				m_serviceBinder.doShowConnectCompletedDlg();
			
			// Cleared after use so the completed dialog appears only once per wizard connection.
			SettingWizardActivity.m_bConnectCompleted = false;
		}

		if (Build.VERSION.SDK_INT < 30) {
			return;
		}
		if (m_bDataMigrationActivity) {
			return;
		}
		// Migration is offered only when the stored migration DB version is 29 or lower and no
		// copy is running. The not-completed flag wins over m_bShowDataMigration.
		if (PreferenceManager.getInstance(this).getInfo()
				.getDBVerForDataMigration() <= 29
				&& !DataMigrationActivity.m_bCopyProcessing) {
			if (PreferenceManager.getInstance(this).getInfo()
					.getDataMigrationNotCompleted()) {
				if (null != m_serviceBinder) {
					// The listener does nothing, so the result of this specifyHostAsync call, with
					// empty strings and 0, is ignored.
					m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
						@Override
						public void OnSpecifyHostAsyncCompleted() {
						}
					};
					m_serviceBinder.specifyHostAsync("", "", 0, false, false);
				}

				Intent intent = new Intent(this, DataMigrationActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("showMode",
						DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_NOT_COMPLETED);
				intent.putExtras(bundle);
				// Both branches use request code 5 and differ only in showMode.
				startActivityForResult(intent, 5);
			} else {
				if (m_bShowDataMigration) {
					if (null != m_serviceBinder) {
						m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
							@Override
							public void OnSpecifyHostAsyncCompleted() {
							}
						};
						m_serviceBinder.specifyHostAsync("", "", 0, false,
								false);
					}
					Intent intent = new Intent(this,
							DataMigrationActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("showMode",
							DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_NORMAL);
					intent.putExtras(bundle);
					startActivityForResult(intent, 5);
				}
			}
		}
	}

	/**
	 * Wi-Fi off gives network_2 and connected gives network_3. Connecting, failed, idle, shutdown,
	 * no host and no binder give network_1. Any other status leaves the icon unchanged. The
	 * battery icon is refreshed in every case, even after a caught exception.
	 */
	private void updateNetworkBtnStatus() {
		if(!ConnectionManager.m_bWifi)
		{
			setNetworkBtnIcon(getResources()
					.getDrawable(R.drawable.network_2));
			MyLog.d("MainActivity", "updateNetworkBtnStatus,m_bWifi = false");
		} else if (m_serviceBinder != null)
		{
			try
			{
				HostInfo mCurHost = null;
				mCurHost = m_serviceBinder.getHostInfoToConnect();
				
				if (mCurHost != null)
				{
					enmConnectionStatus status = m_serviceBinder.getConStatus();
					if ((status.compareTo(enmConnectionStatus.CON_STATUS_IDLE) != 0)
							&&(status.compareTo(enmConnectionStatus.CON_STATUS_SHUTDOWN) != 0))
					{
						if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTING) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_1));
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTING");
						}
						else if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTED) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_3));
							
							 // The scan button is restyled only for host type 0x30. Its text
							 // changes only when the no-scanner dialog is not needed.
							 if (mCurHost.getHostType() == 0x30)
							 {
								if(MainActivity.m_btnScan!=null){
									m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null,
											getResources().getDrawable(R.drawable.scan_up), null, null);
									if (!PreferenceManager.getInstance(this.getApplicationContext()).getNeedShowNoScannerDialog())
									{
										m_btnScan
												.setText(R.string.scanner_scan_button);
									}
									m_btnScan.setTextColor(getResources()
											.getColor(R.color.title_text_black));
									MyLog.d("MainActivity", "m_btnScan up updateNetworkBtnStatus");
								}
							
							 }
							
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTED");
						}
						else if (status.compareTo(enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0)
						{
							setNetworkBtnIcon(getResources()
									.getDrawable(R.drawable.network_1));
							MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_CONNECTFAILED");
						}
					}
					else
					{
						setNetworkBtnIcon(getResources()
								.getDrawable(R.drawable.network_1));
						MyLog.d("MainActivity", "updateNetworkBtnStatus,CON_STATUS_SHUTDOWN");
					}
				}
				else
				{
					setNetworkBtnIcon(getResources()
							.getDrawable(R.drawable.network_1));
					MyLog.d("MainActivity", "updateNetworkBtnStatus,else");
				}
			} catch (Throwable e) {
				MyLog.e("MainActivity", "Failed to PrepareOptionsMenu.", e);
				e.printStackTrace();
			}
		}
		else
		{
			setNetworkBtnIcon(getResources()
					.getDrawable(R.drawable.network_1));
			MyLog.d("MainActivity", "updateNetworkBtnStatus,m_serviceBinder!=NULL && m_bWifi!=false");
		}

		updateBatteryBtnStatus();
	}
	/**
	 * Logs the old value before storing the new one.
	 */
	private synchronized void setBackAvailable(boolean isBackAvailable)
	{
		Log.i( "MainActivity", "isBackAvailable value : " + this.isBackAvailable);
		this.isBackAvailable = isBackAvailable;
	}
	/**
	 * Ignored while an item or folder click is in progress, or while an earlier back press is
	 * still being handled. The guard flag is restored on every path except the one that finishes
	 * the activity.
	 */
	@Override
	public void onBackPressed() {
		MyLog.d("MainActivity", "onBackPressed");

		if (m_bItemClicking || m_bFolderClick) {
			MyLog.addLog( "MainActivity", "m_bItemClicking == true! || m_bFolderClick == true!", false);
			return;
		}
		
		if( !isBackAvailable ) 
		{
			MyLog.addLog( "MainActivity", "isBackAvailable == false!", false);
			Log.d( "MainActivity", "isBackAvailable == false!");
			return;
		}
		setBackAvailable(false);
		// With the search bar open, back first clears a non-empty query. Only an empty query
		// closes the bar, and not while the scanner is scanning.
		if(mSearchViewVisible)
		{
			String editString = null;
			if (m_txtSearch.getText() != null)
			{
				editString = m_txtSearch.getText().toString();
			}

			if (editString == null || editString.equals(""))
			{
				if (m_serviceBinder != null && m_serviceBinder.getScannerStatusForMainActIsScanning())
				{
					MyLog.d("MainActivity",
							"onBackPressed=>Cancelled, enmScannerStatus.SCANNER_STATUS_SCANNING.");
					setBackAvailable(true);
					return;
				}
				
				mSearchViewVisible = false;
				m_searchLayout.setVisibility(View.GONE);
				showActionBar();
			}
			else
			{
				// On Chrome OS the editable text is cleared in place and m_bLastStringSpanned is
				// reset, instead of calling setText.
				if(OSUtils.IsChromeOS()){
					m_txtSearch.getEditableText().clear();
					m_bLastStringSpanned = false;
					}
					else{
					m_txtSearch.setText("");
				}
			}
			setBackAvailable(true);
			return;
		}

		// Pops one folder level: the name and trace entries are removed together. An empty trace
		// afterwards means the root was left, which leads to the exit path.
		if(folderListName.size()>0)
		{
			folderListName.remove(folderListName.size()-1);
		}
		if(FileManager.mTraceList.size()>0)
		{
			FileManager.mTraceList.remove(FileManager.mTraceList.size()-1);
		}

		// Leaving the root is refused while the scanner is scanning. Before finishing, do_bind is
		// stored as true, the builder is cleared and the service is bound if it is not already.
		if (FileManager.mTraceList.size() == 0) {
			if (m_serviceBinder != null && m_serviceBinder.getScannerStatusForMainActIsScanning())
			{
				MyLog.d("MainActivity",
						"onBackPressed=>Cancelled, enmScannerStatus.SCANNER_STATUS_SCANNING.");
				setBackAvailable(true);
				return;
			}
			m_bBackPressed = true;
			MyLog.d("MainActivity", "onBackPressed=>Exit!!!");
			SharedPreferences setting = getSharedPreferences("environment_setting", 0);
			SharedPreferences.Editor editor = setting.edit();
			editor.putBoolean("do_bind", true);
			editor.commit();
			ConnectionManager.m_builder = null;
			if (mIsBound != true) {
				MyLog.d("MainActivity", "mIsBound is false =>doBindService");
				doBindService();
			}
			finish();
			FileManager.stopCreateThumb();
			return;
		}

		// Shows the folder now on top of the trace, re-sorted. The scroll position saved on
		// entering it is restored and popped only when both the position and Y lists are
		// non-empty.
		FileManager.mTempFileList = FileManager.mTraceList.get(FileManager.mTraceList.size() - 1).getSubFileList();
		FileManager.sortFileList();
		updateUI(FileManager.mTempFileList);
		if(folderListPosition != null && folderListY != null)
		{
			if(folderListPosition.size() > 0 && folderListY.size() > 0)
			{
				m_listView.setSelectionFromTop(folderListPosition.get(folderListPosition.size() - 1), folderListY.get(folderListY.size() - 1));
				folderListPosition.remove(folderListPosition.size() - 1);
				folderListY.remove(folderListY.size() - 1);
			}
		}
		
		setBackAvailable(true);
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		m_bConfigurationChange = true;

		MyStoreData myData = new MyStoreData();
		myData.managerDlg = m_managerDlg;

		if (m_txtSearch != null)
		{
			myData.searchString = m_txtSearch.getText().toString();
		}
		
		if (m_txtTitle != null)
		{
            myData.m_strTitle = toolbar.getTitle().toString();
		}

		myData.folderListPosition = this.folderListPosition;

		myData.folderListY = this.folderListY;

		myData.m_fileInfoSel = this.m_fileInfoSel;

		myData.m_nFileSelPos = this.m_nFileSelPos;

		myData.progressMsg = this.progressMsg;

		myData.bmJpg = this.bmJpg;
		myData.bmPDF = this.bmPDF;
		myData.bmJpgStack = this.bmJpgStack;
		myData.m_bShowBatteryIcon = m_bShowBatteryIcon;

		myData.isRestartedApp = this.isRestartedApp;

		// A running load task takes precedence over a search task. If neither is running, neither
		// flag is set here.
		if (m_loadFileTask != null
				&& m_loadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			myData.m_bsearchTask = false;
			myData.m_bLoadInProgress = true;
		} else if (m_searchFileTask != null
				&& m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			myData.m_bsearchTask = true;
			myData.m_bLoadInProgress = true;
		}

		// Remember which dialog is showing so it can be shown again after the change
		if (m_itemMenu != null && m_itemMenu.isShowing()) {
			// File type 3 records ID 1. With a sync target set and a sync action of 2, ID 7 is
			// recorded. Otherwise ID 2 is recorded.
			if (m_fileInfoSel.getFileType() != 3) {
				if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){
					if (m_cloudPreferenceInfo.getCloudType().equals("Do not sync") || m_fileInfoSel.getSyncAction() == 2){
						myData.m_showedDlgID = 7;
					}else{
						myData.m_showedDlgID = 2;
					}
				}else{
					myData.m_showedDlgID = 2;
				}
				
			} else {
				myData.m_showedDlgID = 1;
			}
			// Only this menu and the no-save-directory dialog are closed here. The other dialogs
			// are just recorded, and only the first one showing in this chain is recorded.
			m_itemMenu.dismiss();
			m_itemMenu = null;
		} else if (m_filePswDlg != null && m_filePswDlg.isShowing()) {
			myData.m_showedDlgID = 3;
		} else if (m_renameDlg != null && m_renameDlg.isShowing()) {
			myData.m_showedDlgID = 5;
		} else if (m_deleteFileDlg != null && m_deleteFileDlg.isShowing()) {
			myData.m_showedDlgID = 4;
		} else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
			myData.m_showedDlgID = 6;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}
		else if (m_renameCloudFileDlg != null && m_renameCloudFileDlg.isShowing()){
			if(m_renameCloudFileET!=null){
				// The trimmed rename text is kept so the dialog can be refilled after the change.
				m_strCloudFileNewName=m_renameCloudFileET.getText().toString().trim();
				if(m_strCloudFileNewName!=null){
					myData.m_strCloudFileNewName=m_strCloudFileNewName;
				}
			}
			myData.m_showedDlgID=8;
		}
		else if (m_deleteCloudFileDlg != null && m_deleteCloudFileDlg.isShowing()){
			myData.m_showedDlgID=9;
		} else if (m_stopSyncDlg != null && m_stopSyncDlg.isShowing()){
			myData.m_showedDlgID=10;
		}
		else if (m_NewVersionInfoDlg != null && m_NewVersionInfoDlg.isShowing()){
			myData.m_showedDlgID=11;
		}
		else if (m_GoogleDriveInfoDlg != null && m_GoogleDriveInfoDlg.isShowing()){
			myData.m_showedDlgID=12;
		}
		else if (m_GoogleDriveCutDownDlg != null && m_GoogleDriveCutDownDlg.isShowing()) {
			myData.m_showedDlgID=13;
		}
		myData.m_strCloudType = m_cloudType;

		return myData;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLog.d("MainActivity", "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);

		if (m_txtConection != null
				&& m_txtStatus != null
				&& m_txtType != null) {

		String txtSearchStr;
		txtSearchStr = m_txtSearch.getText().toString();
		
		setContentView(R.layout.main);
		toolbar=(Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		loadButton();

			// The views are new after setContentView, so every listener must be attached again.
			m_txtSearch = (EditText) findViewById(R.id.txt_query_prefill);
			m_txtSearch.setText(txtSearchStr);
			m_txtSearch.addTextChangedListener(mTextWatcher);
			if(OSUtils.IsChromeOS()){
				m_txtSearch.setOnEditorActionListener(setOnEditorActionListener());
				m_txtSearch.setOnKeyListener(setOnKeyListener());
			}
		
		m_searchLayout=(RelativeLayout) findViewById(R.id.SearchLayout);
		if(mSearchViewVisible) {
			m_searchLayout.setVisibility(View.VISIBLE);			
			m_txtSearch.setFocusable(true);
			m_txtSearch.setFocusableInTouchMode(true);
			m_txtSearch.requestFocus();
			m_txtSearch.requestFocusFromTouch();
		}
		
		m_btnCancelSearch = (Button) findViewById(R.id.btn_search_cancel);
		m_btnCancelSearch.setOnClickListener(mSearchCancelListener);
		m_listView = (ListView) findViewById(R.id.ListView01);
		m_listView.setItemsCanFocus(true);
		m_listView.setOnItemClickListener(itemClickListener);
		m_listView.setOnItemLongClickListener(itemLongClickListener);
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
			updateTitle();
			// A failed label refresh is logged and does not stop the network icon update.
			try {
				m_txtConection = (TextView) findViewById(R.id.Txt_Connection_Name);
				m_txtType = (TextView) findViewById(R.id.txt_connection_type);
				m_txtStatus = (TextView) findViewById(R.id.txt_connection_status);
				
				if(m_txtConection != null)
					m_txtConection.setText(this.getConnection());
				if(m_txtStatus != null)
					m_txtStatus.setText(this.getStatusAndUpdateConnFlag());
				if(m_txtType != null)
					m_txtType.setText(this.getConnectionType());
			} catch (Throwable e) {
				Log.e( "MainActivity", "Failed to do onResume.", e);
				MyLog.e("MainActivity", "Failed to do onResume.", e);
				e.printStackTrace();
			}
		
			updateNetworkBtnStatus();
		}
	}

    /**
     * Opens the preview for m_fileInfoSel, which must be non-null. While FileManager.m_bAdding is
     * set, it shows a blocking progress dialog and stops any PDF parse under way. It then waits on
     * m_mainWaitObj off the UI thread before showing the preview.
     */
    private void doShowPreview(final boolean bShowEditView) {
        // Files still being synced (status 2 or 1 with action 7) cannot be previewed
        if (((m_fileInfoSel.getSyncStatus() == 2)
                || (m_fileInfoSel.getSyncStatus() == 1))
                && (m_fileInfoSel.getSyncAction() == 7)) {
            handler.sendEmptyMessage(5);
            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
            // Every early return clears m_bItemClicking so another item can be clicked.
            m_bItemClicking = false;
            return;
        }

        // An entry of file type 3 with a non-null, empty sub list is not opened when cloud sync is
        // off. A null sub list falls through to the preview.
        if ((m_fileInfoSel.getSubFileList() != null) && (m_fileInfoSel.getSubFileList().size() == 0)
                && (m_fileInfoSel.getFileType() == 3))
        {
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                m_bItemClicking = false;
                return;
            }
        }

        m_bStopParsing = false;
        m_bItemClicking = true;
        if (FileManager.m_bAdding) {
            if (OSUtils.getAPILevel() >= 13) {
                // set only portrait mode
                forbitScreenRotate();
            }

            progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
            m_progressDialog = ProgressDialog.show(this, "", progressMsg, true);
            if (FileManager.m_curfileInfo != null && FileManager.m_curfileInfo.getClass().equals(PdfFileInfo.class)) {
                try {
                    // The flag is raised before the call and stays true even if stopParsing
                    // throws.
                    m_bStopParsing = true;
                    PdfFileInfo.stopParsing();
                } catch (RuntimeException e) {
                    MyLog.e("MainActivity", "Failed to stopParsing.", e);
                    e.printStackTrace();
                }
            }
            // The wait runs on this worker thread, not the UI thread, so the progress dialog can
            // draw. The preview and the dialog dismissal are posted back through
            // m_showPreviewHandler, which was created with the activity.
            m_optThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Wait until the file list has finished being added
                        if (FileManager.m_bAdding) {
                            synchronized (m_mainWaitObj) {
                                try {
                                    m_mainWaitObj.wait();
                                } catch (InterruptedException e) {
                                    MyLog.e("MainActivity", "Failed to wait.", e);
                                    e.printStackTrace();
                                }
                            }
                        }

                        m_showPreviewHandler.post(new Runnable() {
                            public void run() {
                                showPreview(bShowEditView);
                                // showPreview runs first, then the dialog is dismissed. The field
                                // is nulled so later checks see no dialog.
                                if (m_progressDialog != null && m_progressDialog.isShowing()) {
                                    m_progressDialog.dismiss();
                                    m_progressDialog = null;
                                }
                            }

                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("MainActivity", "An error occurred during the execution of the thread ： " + e, false);
                    }
                }

            };
            m_optThread.start();
        } else
            showPreview(bShowEditView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Without Wi-Fi, menu1 is always used. With Wi-Fi and a host to connect, menu1 is used
        // only for the listed statuses; any other status inflates no menu. With no host, or no
        // bound service, menu is used.
        if (!ConnectionManager.m_bWifi) {
            inflater.inflate(R.menu.menu1, menu);
        } else {
            if (m_serviceBinder != null) {
                try {
                    if (m_serviceBinder.getHostInfoToConnect() != null) {
                        ConnectionManager.enmConnectionStatus conStatus = m_serviceBinder.getConStatus();
                        // compareTo(...) == 0 on an enum holds only for the same constant.
                        if (conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_IDLE) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_SHUTDOWN) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTING) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) == 0
                                || conStatus.compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTFAILED) == 0) {
                            inflater.inflate(R.menu.menu1, menu);
                        }
                    } else
                        inflater.inflate(R.menu.menu, menu);
                } catch (Throwable e) {
                    MyLog.e("MainActivity", "Failed to CreateOptionsMenu.", e);
                    e.printStackTrace();
                }
            } else
                inflater.inflate(R.menu.menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Edit is enabled only when the list has rows and no connection is in progress, and the
        // icon matches that state.
        if (m_listView.getCount() > 0 && !m_isConnecting) {
            menu.findItem(R.id.edit).setEnabled(true);
            menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
        } else {
            menu.findItem(R.id.edit).setEnabled(false);
            menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_disabled);
        }

        if (m_isConnecting) {
            menu.findItem(R.id.environment).setEnabled(false);
            menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences_disable);
            Log.d("MainActivity", "onPrepareOptionsMenu ic_main_menu_preferences disable");
        } else {
            menu.findItem(R.id.environment).setEnabled(true);
            menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences);
            Log.d("MainActivity", "onPrepareOptionsMenu ic_main_menu_preferences enable");
        }

        String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
        // Refresh is disabled when the cloud type is null, empty or "Do not sync".
        if (cloudType == null || cloudType.equals("") || cloudType.equals("Do not sync")) {
            menu.findItem(R.id.refresh).setEnabled(false);
        } else {
            menu.findItem(R.id.refresh).setEnabled(true);
        }

        // Kept so the menu can be reached outside the menu callbacks.
        m_menu = menu;
        return true;
    }

    private void doShowStopSyncDlg() {
        // Only one stop-sync dialog exists at a time. It cannot be cancelled, so the reference is
        // cleared only by its two buttons, and then it can be shown again.
        if (m_stopSyncDlg != null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_cloud_sync_doing);
        builder.setTitle(R.string.application_title_name);
        builder.setPositiveButton(R.string.scan_stop_delete_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_stopSyncDlg = null;
                // Yes stops the sync loop and reloads the list filtered by the current search
                // text. The text is empty when the search field does not exist.
                m_camManager.stopSyncLoop();
                String searchStr = "";
                if (m_txtSearch != null)
                    searchStr = m_txtSearch.getText().toString();
                doRefreshFiles(true, searchStr);
            }
        });

        builder.setNegativeButton(R.string.scan_stop_delete_button_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                m_stopSyncDlg = null;
            }
        });

        m_stopSyncDlg = builder.create();
        m_stopSyncDlg.setCanceledOnTouchOutside(false);
        m_stopSyncDlg.setCancelable(false);
        m_stopSyncDlg.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        try {
            switch (item.getItemId()) {
            case R.id.edit:
                if (m_bIsScaning)
                    break;
                // Missing or unmounted storage shows the no-save-directory dialog, through the
                // service when bound. The case is not left here, so the edit screen can still open
                // below.
                if (false == ConnectionManager.m_bSDCardExists || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// The external memory card is unloaded
                    MyLog.d("MainActivity", "edit button===>return");
                    if (m_serviceBinder != null) {
                        m_serviceBinder.doShowNoSaveDirectoryDlg();
                    } else {
                        doShowNoSaveDirectoryDlg();
                    }
                }

                if (m_listView.getCount() > 0 && !m_isConnecting) {
                    Intent _multiEdit = new Intent(this, EditActivity.class);

                    Bundle bundle = new Bundle();
                    // The current search text reaches EditActivity under "searchEdit". Request
                    // code 1 marks the result when it returns.
                    bundle.putString("searchEdit", MainActivity.m_txtSearch.getText().toString());
                    _multiEdit.putExtras(bundle);

                    startActivityForResult(_multiEdit, 1);
                } else {
                    Log.d("MainActivity", "onOptionsItemSelected m_isConnecting = true edit");
                    MyLog.addLog("MainActivity", "onOptionsItemSelected m_isConnecting = true edit", false);
                    break;
                }
                break;

            case R.id.information:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                break;
            case R.id.environment:
                // Ignored while a scan is running.
                if (m_bIsScaning)
                    break;
                if (m_isConnecting == false) {
                    Intent szaIntent = new Intent(this, EnvironmentActivity.class);
                    startActivity(szaIntent);
                } else {
                    MyLog.d("MainActivity", "onOptionsItemSelected m_isConnecting = true");

                }
                break;

            case R.id.refresh:
                doRefresh(true);
                break;

            case R.id.sort:
                orderFileList();
                break;

            case R.id.main_btn_search:
                // Toggles the search bar. Hiding it also closes the keyboard and empties the
                // search text.
                if (!mSearchViewVisible) {
                    String cloudType = CloudPreferenceInfo.getInstance().getCloudType();
                    if (cloudType.equals("Do not sync")) {
                        m_txtSearch.setHint(R.string.search_hint_noCloud);
                    } else {
                        m_txtSearch.setHint(R.string.search_hint_cloud);
                    }
                    mSearchViewVisible = true;

                    m_searchLayout.setVisibility(View.VISIBLE);
                    Handler handler = new Handler();
                    // Focus and keyboard are requested 100 ms after the search layout is made
                    // visible.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            m_txtSearch.setFocusable(true);
                            m_txtSearch.setFocusableInTouchMode(true);
                            // 请求获得焦点
                            m_txtSearch.requestFocus();
                            InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            // 2 is InputMethodManager.SHOW_FORCED.
                            inputManager.showSoftInput(m_txtSearch, 2);
                        }
                    }, 100);
                } else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_txtSearch.getApplicationWindowToken(), 0);
                    mSearchViewVisible = false;
                    // On Chrome OS the text is cleared through the Editable and
                    // m_bLastStringSpanned is reset. Elsewhere setText("") is used.
                    if (OSUtils.IsChromeOS()) {
                        MainActivity.m_txtSearch.getEditableText().clear();
                        m_bLastStringSpanned = false;
                    } else {
                        MainActivity.m_txtSearch.setText("");
                    }
                    m_searchLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.main_help:
                Intent HelpIntent = new Intent(this, HelpActivity.class);
                startActivity(HelpIntent);
                break;

            }
        } catch (Throwable e) {
            Log.e("MainActivity", "Unexpected error in onOptionsItemSelected.");
            MyLog.e("MainActivity", "Unexpected error in onOptionsItemSelected.", e);
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sort dialog with the saved order type pre-checked. A choice re-sorts the file list and
     * redraws only when saving it succeeds. The positive button, labelled cancel, just closes.
     */
    private void orderFileList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] itemList = getResources().getStringArray(R.array.main_sort_array);
        int orderType = PreferenceInfo.getInstance().getOrderType();
        builder.setTitle(getResources().getString(R.string.str_sort));
        builder.setSingleChoiceItems(itemList, orderType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager preferenceManager = PreferenceManager.getInstance(MainActivity.this);
                if (preferenceManager.saveOrderType(which)) {
                    FileManager.sortFileList();
                    updateUI(FileManager.getFileList());
                }
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.input_button_cancel, null);
        builder.create();
        builder.show();

    }

    /**
     * Refuses when the network is down, with a 5000 ms message. It also refuses while a sync
     * delete or rename is running, telling the user only if bShowMsg. Otherwise it reloads with
     * the current search text.
     */
    private void doRefresh(final boolean bShowMsg) {
        CloudAPIManager.getInstance(curContext);
        // Check internet
        if (CloudAPIManager.isNetworkAvailable(curContext) == false) {
            MyToast.showMyToastOrDialog(curContext, getResources().getString(R.string.msg_sync_network_connect_failed), 5000);
            return;
        }

        if (m_camManager.isSyncDelRename()) {
            if (bShowMsg) {
                String message = getResources().getString(R.string.environment_settings_refresh_fobidden);
                // Above API level 27 the message goes through a service dialog closed after 8000
                // ms; otherwise it is an 8000 ms toast.
                if (OSUtils.getAPILevel() > 27) {
                    m_serviceBinder.doShowScanOverDlg(message);
                    m_serviceBinder.cancelScanDlg(8000);
                } else {
                    MyToast.showMyToast(curContext, message, 8000);
                }
            }
            return;
        }
        String searchStr = "";
        if (m_txtSearch != null)
            searchStr = m_txtSearch.getText().toString();
        doRefreshFiles(true, searchStr);
    }

	/**
	 * Opens PreviewActivity for the selected item, choosing extras by file type and by whether the
	 * item has a local path. Missing or changed local files are first deleted or reparsed. Does
	 * nothing when no item is selected.
	 */
	private void showPreview(boolean isEditPreviewSelected){
		try{
			if (null == m_fileInfoSel) return;
			// With a cloud type other than "Do not sync", type 3 opens the preview from the
			// serialized file info and list position, without checking the local copy.
			if (m_fileInfoSel.getFileType() == 3 && !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
				Intent intent = new Intent(this, PreviewActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("position", m_nFileSelPos);//Record current position of the list item
				extras.putSerializable("m_fileInfoSel", m_fileInfoSel);
				extras.putInt("previewFileType", 3);
				intent.putExtras(extras);
				intent.putExtra("editPreview", isEditPreviewSelected);
				// On Chrome OS every preview is launched with FLAG_ACTIVITY_NEW_TASK.
				if(OSUtils.IsChromeOS()){
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				startActivity(intent);
				return;
			}
			if(null != m_fileInfoSel.getFullPathName()){
				File file = new File(m_fileInfoSel.getFullPathName());

				// Type 3 is handled entirely in this branch, which is why the type 3 case in the
				// switch further down is unreachable.
				if (m_fileInfoSel.getFileType() == 3)
				{
					// Whether the file exists, and equals to lastModified and totalSize in database
					if (!file.exists())
					{
						//The file is missing: delete it from the list in a background thread.
						m_isRenamingOrDelete = true;
						progressMsg = getResources().getString(R.string.err_msg_file_not_exist);
						progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
						// Deletion runs off the UI thread. The handler gets message 0 on success
						// and 1 on failure, and the worker dismisses the dialog.
						m_optThread = new Thread(new Runnable(){
							public void run(){
								try{
									if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)){
										m_isRenamingOrDelete = false;
										updataDataChangeHandler.sendEmptyMessage(0);
									}else{
										m_isRenamingOrDelete = false;
										updataDataChangeHandler.sendEmptyMessage(1);
									}
									if (progDailog != null) {
										progDailog.dismiss();
										progDailog = null;
									}
								}catch(Throwable e){
									e.printStackTrace();
									MyLog.addLog("MainActivity",
                                            "An error occurred during the execution of the thread ： " + e, false);
								}

							};
						});
						m_optThread.start();
						return;
					}
					// The cached entry counts as current only when both the modification time and
					// the total size match. Either mismatch sends the file through a reparse on a
					// worker thread.
					if( file.lastModified() == m_fileInfoSel.getDate().getTime() &&
							FileManager.getTotalSize(m_fileInfoSel.getFullPathName()) == m_fileInfoSel.getSize()){
						if (m_progressDialog != null && m_progressDialog.isShowing()){
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}

						// Allow screen rotation.
						if(OSUtils.getAPILevel() >= 13) {
							allowScreenRotate();
						}

						Intent intent = new Intent(this, PreviewActivity.class);

						ArrayList<String> previewFileList = new ArrayList<String>();
						previewFileList = m_fileManager.getJpegFilePath(m_fileInfoSel);
						intent.putStringArrayListExtra("previewFileList", previewFileList);

						intent.putExtra("folderPath", m_fileInfoSel.getFullPathName());
						// An empty page list makes get(0) throw. The catch of this method, or of
						// the worker thread in the reparse path, only logs it, and no preview
						// opens.
						intent.putExtra("srcFile", previewFileList.get(0));
						intent.putExtra("editPreview", isEditPreviewSelected);
						//File type
						intent.putExtra("previewFileType", 3);
						//totalPage
						intent.putExtra("totalPage", previewFileList.size());
						if(OSUtils.IsChromeOS()){
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						//Start activity
						startActivity(intent);
					}else{
						// Check whether the file is modified, if modified then reparsing the file.
						progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
						// The reparse and the preview launch that follows both run on the worker
						// started below. The dialog is dismissed before the preview starts.
						progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
						m_optThread = new Thread(new Runnable(){
							public void run(){
								try{
									//Reparse the file
									m_isRenamingOrDelete = true;
									BaseFileInfo.enmCheckFileResult checkFileResult = m_fileManager.checkFileAndModifiy(getApplicationContext(), m_fileInfoSel, true);
									if (checkFileResult == BaseFileInfo.enmCheckFileResult.SUC_UPDATE ||
											checkFileResult == BaseFileInfo.enmCheckFileResult.ERR_UPDATE){
										//The file was updated; check whether it is still in the list.
										m_isRenamingOrDelete = false;
										// A null here means the reparse dropped the entry from the
										// list. Message 3 is sent and no preview is started.
										BaseFileInfo fidata = m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName());
										if (fidata == null){
											updataDataChangeHandler.sendEmptyMessage(3);
											if (progDailog != null) {
												progDailog.dismiss();
												progDailog = null;
											}
											return;
										}
										// Wakes any thread waiting on the shared file list after
										// its content changed.
										synchronized (FileManager.m_list){
											FileManager.m_list.notifyAll();
										}
									}
									if (progDailog != null) {
										progDailog.dismiss();
										progDailog = null;
									}
									//Start activity
									Intent intent = new Intent(MainActivity.this, PreviewActivity.class);

									ArrayList<String> previewFileList = new ArrayList<String>();
									previewFileList = m_fileManager.getJpegFilePath(m_fileInfoSel);
									intent.putStringArrayListExtra("previewFileList", previewFileList);

									intent.putExtra("folderPath", m_fileInfoSel.getFullPathName());
									intent.putExtra("srcFile", previewFileList.get(0));
									intent.putExtra("previewFileType", 3);
									//totalPage
									intent.putExtra("totalPage", previewFileList.size());
									intent.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent);
								}catch(Throwable e){
									e.printStackTrace();
									MyLog.addLog("MainActivity",
                                            "An error occurred during the execution of the thread ： " + e, false);
								}
							};
						});
						m_optThread.start();
					}
				}else{
					if (null == file || !file.exists()){
						// With syncing turned off, a missing file is removed from the list.
						// Otherwise the preview still opens with the local path.
						if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){ //file not exist
							MyToast.showMyToastOrDialog(this, getResources().getString(R.string.err_msg_file_not_exist), 5*1000);
							if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)){
								notifiyData();
								updateTitle();
							}else{
								MyToast.showMyToastOrDialog(this, getResources().getString(R.string.info_msg_delete_file_failed), 5*1000);
							}
						}
						else {
							if(OSUtils.IsChromeOS()) {
								//On Chrome OS, reset the sync status and action of the file
								m_fileInfoSel.setSyncStatus(0);
								m_fileInfoSel.setSyncAction(2);
							}
							int nType = m_fileInfoSel.getFileType();
							switch(nType){
								case 1:
									Intent intent = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList = new ArrayList<String>();
									previewFileList.add(m_fileInfoSel.getFullPathName());
									intent.putStringArrayListExtra("previewFileList", previewFileList);

									intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent.putExtra("previewFileType", nType);
									intent.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent);
									break;
								case 2:
									if (m_fileInfoSel.isEncrypted()){
										// An encrypted PDF gets dialog 10 instead of a preview.
										showDialog(10);
										setProgressBarIndeterminateVisibility(false);
									}else{
										// Only page 1's preview path is put in the list. The full
										// page count travels separately in "totalPage".
										int totalPage = 1;

										Intent intent1 = new Intent(this, PreviewActivity.class);

										ArrayList<String> previewFileList1 = new ArrayList<String>();
										previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getFullPathName(), totalPage,false));
										intent1.putStringArrayListExtra("previewFileList", previewFileList1);

										intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
										intent1.putExtra("previewFileType", nType);
										intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
										intent1.putExtra("editPreview", isEditPreviewSelected);
										if(OSUtils.IsChromeOS()){
											intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										}
										startActivity(intent1);
									}
									break;
								case 3://This cause will not run
									Intent intent2 = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList2 = new ArrayList<String>();
									previewFileList2.add(m_fileInfoSel.getFullPathName());
									intent2.putStringArrayListExtra("previewFileList", previewFileList2);

									intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent2.putExtra("previewFileType", nType);
									intent2.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent2);
									break;
								default:
									break;
							}
						}
					}else{
						// Re-check the file against the database and update it if modified
						BaseFileInfo.enmCheckFileResult checkFileResult = m_fileManager.checkFileAndModifiy(getApplicationContext(), m_fileInfoSel, true);
						if (checkFileResult == BaseFileInfo.enmCheckFileResult.SUC_UPDATE ||
								checkFileResult == BaseFileInfo.enmCheckFileResult.ERR_UPDATE){
							//The file was updated; check whether it is still in the list.
							BaseFileInfo fidata = m_fileManager.getItemForFilePath(m_fileInfoSel.getFullPathName());
							if (fidata == null){
								notifiyData();
								updateTitle();
								// Below API 31 a toast is shown and the method returns. From API
								// 31 on, the alert is shown without returning, so the notify and
								// preview steps below still run for the removed item.
								if (Build.VERSION.SDK_INT < 31) {
									MyToast.showMyToast(this, getResources().getString(R.string.err_msg_file_not_exist), 5*1000);
									return;
								} else {
									MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.getInstance(getResources().getString(R.string.err_msg_file_not_exist),getResources().getString(R.string.input_button_ok));
									myAlertDialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener(){
										@Override
										public void onOkClicked() {
										}
									});
									myAlertDialogFragment.show(getFragmentManager(), "alert_dialog");
								}
							}
							synchronized (FileManager.m_list){
								FileManager.m_list.notifyAll();
							}
						}

						// The progress dialog is dismissed and rotation re-enabled before the
						// preview activity starts.
						if (m_progressDialog != null && m_progressDialog.isShowing()){
							m_progressDialog.dismiss();
							m_progressDialog = null;
						}
						// Allow screen rotation.
						if(OSUtils.getAPILevel() >= 13) {
							allowScreenRotate();
						}

						// A PDF without a thumbnail is parsed here so that isEncrypted() is known
						// before the switch below reads it. The file is closed and marked not
						// opened straight afterwards, whether or not parsing succeeded.
						if (m_fileInfoSel.getFileType() == 2 && !m_fileInfoSel.isThumbnailAvail()){
							if(!m_fileInfoSel.onParseFile(this)){
								MyLog.addLog("MainActivity",
                                        "Failed to check whether the PDF is encrypted", false);
							}
							closeFile();
							((PdfFileInfo)m_fileInfoSel).setFileOpened(false);
						}

						int nType = m_fileInfoSel.getFileType();
						switch(nType){
							case 1:
								Intent intent = new Intent(this, PreviewActivity.class);

								ArrayList<String> previewFileList = new ArrayList<String>();
								previewFileList.add(m_fileInfoSel.getFullPathName());
								intent.putStringArrayListExtra("previewFileList", previewFileList);

								intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
								intent.putExtra("previewFileType", nType);
								intent.putExtra("editPreview", isEditPreviewSelected);

								if(OSUtils.IsChromeOS()){
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								startActivity(intent);
								break;
							case 2:
								if (m_fileInfoSel.isEncrypted()){
									showDialog(10);
									setProgressBarIndeterminateVisibility(false);
								}else{
									int totalPage = 1;

									Intent intent1 = new Intent(this, PreviewActivity.class);

									ArrayList<String> previewFileList1 = new ArrayList<String>();
									previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getFullPathName(), totalPage,false));
									intent1.putStringArrayListExtra("previewFileList", previewFileList1);

									intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
									intent1.putExtra("previewFileType", nType);
									intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
									intent1.putExtra("editPreview", isEditPreviewSelected);
									if(OSUtils.IsChromeOS()){
										intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									}
									startActivity(intent1);
								}
								break;
							case 3:
								Intent intent2 = new Intent(this, PreviewActivity.class);

								ArrayList<String> previewFileList2 = new ArrayList<String>();
								previewFileList2.add(m_fileInfoSel.getFullPathName());
								intent2.putStringArrayListExtra("previewFileList", previewFileList2);

								intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
								intent2.putExtra("previewFileType", nType);
								intent2.putExtra("editPreview", isEditPreviewSelected);
								if(OSUtils.IsChromeOS()){
									intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								startActivity(intent2);
								break;
							default:
								break;
						}
					}
				}
			}else{
				// With no local path, the remote path fills the page list and the "remotepath"
				// extra, while "srcFile" carries the null full path.
				int nType = m_fileInfoSel.getFileType();
				switch(nType){
					case 1:
						Intent intent = new Intent(this, PreviewActivity.class);
						ArrayList<String> previewFileList = new ArrayList<String>();
						previewFileList.add(m_fileInfoSel.getRemotePath());
						intent.putStringArrayListExtra("previewFileList", previewFileList);
						intent.putExtra("remotepath", m_fileInfoSel.getRemotePath());
						intent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
						intent.putExtra("previewFileType", nType);
						intent.putExtra("editPreview", isEditPreviewSelected);
						if(OSUtils.IsChromeOS()){
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						startActivity(intent);
						break;
					case 2:
						// Encrypted PDF: show the dialog instead of the preview.
						if (m_fileInfoSel.isEncrypted()){
							showDialog(10);
							setProgressBarIndeterminateVisibility(false);
						}else{
							int totalPage = 1;

							Intent intent1 = new Intent(this, PreviewActivity.class);

							ArrayList<String> previewFileList1 = new ArrayList<String>();
							previewFileList1.add(FileManager.getPreviewPathName(this, m_fileInfoSel.getRemotePath(), totalPage, false));
							intent1.putStringArrayListExtra("previewFileList", previewFileList1);
							intent1.putExtra("remotepath", m_fileInfoSel.getRemotePath());
							intent1.putExtra("srcFile", m_fileInfoSel.getFullPathName());
							intent1.putExtra("previewFileType", nType);
							intent1.putExtra("totalPage", m_fileInfoSel.getTotalPages());
							intent1.putExtra("editPreview", isEditPreviewSelected);
							if(OSUtils.IsChromeOS()){
								intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							startActivity(intent1);
						}
						break;
					case 3:
						Intent intent2 = new Intent(this, PreviewActivity.class);

						ArrayList<String> previewFileList2 = new ArrayList<String>();
						previewFileList2.add(m_fileInfoSel.getRemotePath());
						intent2.putStringArrayListExtra("previewFileList", previewFileList2);
						intent2.putExtra("remotepath", m_fileInfoSel.getRemotePath());
						intent2.putExtra("srcFile", m_fileInfoSel.getFullPathName());
						intent2.putExtra("previewFileType", nType);
						intent2.putExtra("editPreview", isEditPreviewSelected);
						if(OSUtils.IsChromeOS()){
							intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						startActivity(intent2);
						break;
					default:
						break;
				}
			}
		}catch(Throwable e){
			// Any failure while choosing or starting the preview is only logged. The finally block
			// still clears the click flag.
			Log.e("MainActivity", "Unexpected error in onItemClick.");
			MyLog.e("MainActivity", "Unexpected error in onItemClick", e);
			e.printStackTrace();
		}finally{
			// This runs as soon as a worker thread has been started, not when it finishes, so
			// another item click can be accepted while that thread is still deleting or reparsing.
			m_bItemClicking = false;
		}
	}
   
    private void doShowCloudFileRenameDlg(boolean isShowError) {
        View customView = LayoutInflater.from(this).inflate(
                R.layout.file_rename, null);
        String strNameNew = "";
        // Non-type-4 names are edited without their extension, so "scan.pdf" shows as "scan". Type
        // 4 names are shown whole.
        if (m_fileInfoSel.getFileType() != 4) {
            strNameNew = m_fileInfoSel.getName().substring(0,
                    m_fileInfoSel.getName().lastIndexOf("."));
        } else {
            strNameNew = m_fileInfoSel.getName();
        }
        m_renameCloudFileET = (EditText) customView
                .findViewById(R.id.EditText01);
        // When the dialog is reopened after an error, the last typed name is restored instead of
        // the current one.
        if (isShowError == true && m_strCloudFileNewName != null) {
            m_renameCloudFileET.setText(m_strCloudFileNewName);
        } else {
            m_renameCloudFileET.setText(strNameNew);
        }

        m_renameCloudFileET
                .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    // Consumes only a real Enter key event, so Enter never adds a line. A null
                    // event from a soft keyboard action is passed on.
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        if (event == null) {
                            return false;
                        }
                        // consume the Enter key
                        if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                        return true;
                    }
                });
        m_renameCloudFileET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
               // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
               // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (s != null && s.length() > 0) {
                        int len = s.length();
                        for (int i = len; i > 0; i--) {
                            if (s.subSequence(i - 1, i).toString().equals("\n")) {
                                s.replace(i - 1, i, " ");
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLog.e("MainActivity", "Rename Text Exception!", e);
                    e.printStackTrace();
                }
            }
        });

        m_renameCloudFileET.selectAll();

        m_renameCloudFileDlg = FileHandler.getRenameDlg(MainActivity.this,
                                                customView,
                                                new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    {
                                                        // The name is trimmed first, so a change in
                                                        // surrounding spaces alone counts as no change and
                                                        // closes the dialog.
                                                        String strNewName = m_renameCloudFileET.getText().toString().trim();

                                                        if (m_fileInfoSel.getFileType() != 4) {
                                                            if (strNewName.equals(m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."))))
                                                            {
                                                                return;
                                                            }
                                                        } else {
                                                            if (strNewName.equals(m_fileInfoSel.getName())) {
                                                                return;
                                                            }

                                                            int iNewNameLen = strNewName.length();

                                                            // A type 4 name may not end in ".ssjpgs" in any
                                                            // letter case, so "Scan.SSJPGS" is rejected. The
                                                            // check needs more than 7 characters, so ".ssjpgs"
                                                            // alone is left to checkNewFileName.
                                                            if (iNewNameLen > 7) {
                                                                String subNewName = strNewName.substring(iNewNameLen - 7, iNewNameLen);
                                                                if (subNewName.toLowerCase().equals(".ssjpgs")) {
                                                                    MyToast.showMyToast(MainActivity.this,
                                                                            getResources().getString(R.string.err_msg_rename_folder_illegal_letter),
                                                                            5000);
                                                                    return;
                                                                }
                                                            }
                                                        }

                                                        // The limit is 80. 1 means empty, 2 means too long,
                                                        // 3 or 4 means an illegal letter, and 0 goes on. Any
                                                        // other result closes the dialog with no message.
                                                        int ret = FileHandler.checkNewFileName(strNewName, 80);
                                                        if (ret == 1) {
                                                            MyToast.showMyToast(MainActivity.this, getResources()
                                                                            .getString(R.string.err_msg_rename_file_null),
                                                                    5000);
                                                            return;
                                                        } else if (ret == 2) {
                                                            MyToast.showMyToast(MainActivity.this, getResources()
                                                                            .getString(R.string.err_msg_rename_file_too_long),
                                                                    5000);
                                                            return;
                                                        } else if (ret == 3 ||
                                                                ret == 4) {
                                                            // Show error
                                                            // toast
                                                            if (m_fileInfoSel.getFileType() == 4) {
                                                                MyToast.showMyToast(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_folder_illegal_letter),
                                                                        5000);
                                                            } else {
                                                                MyToast.showMyToast(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_file_illegal_letter),
                                                                        5000);
                                                            }
                                                            return;
                                                        } else if (ret == 0) {
                                                            // Builds the target path for the duplicate check:
                                                            // the data path at level 1, the folder's own path
                                                            // above level 1, then the type's extension, with
                                                            // none for type 4. For example, level 1, type 2,
                                                            // "memo" gives "<dataPath>/memo.pdf".
                                                            String strNewFullFileName = PreferenceInfo.getInstance().getDataPath() + File.separator;
                                                            strNewFullFileName += strNewName;

                                                            if (m_fileInfoSel.getFolderLevel() > 1) {
                                                                strNewFullFileName = m_fileInfoSel.getFolderPath() + File.separator + strNewName;
                                                            }

                                                            if (m_fileInfoSel.getFileType() == 1) {
                                                                strNewFullFileName = strNewFullFileName + ".jpg";
                                                            } else if (m_fileInfoSel.getFileType() == 2) {
                                                                strNewFullFileName = strNewFullFileName + ".pdf";
                                                            } else if (m_fileInfoSel.getFileType() == 3) {
                                                                strNewFullFileName = strNewFullFileName + ".ssjpgs";
                                                            }

                                                            if (FileHandler.checkNewFileExist(strNewFullFileName)) {
                                                                MyToast.showMyToastOrDialog(MainActivity.this, getResources()
                                                                                .getString(R.string.err_msg_rename_file_exist),
                                                                        5000);
                                                                return;
                                                            }

                                                            if (CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
                                                                // A file with sync status 2 is not renamed. Handler
                                                                // message 4 is sent instead.
                                                                if (m_fileInfoSel.getSyncStatus() == 2)
                                                                {
                                                                    handler.sendEmptyMessage(4);
                                                                    MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                                                                    return;
                                                                }

                                                                // OneDrive uses the thread-based rename below. Every
                                                                // other cloud type uses RenameTask.
                                                                if (CloudPreferenceInfo.getInstance().getCloudType().equals("OneDrive")) {
                                                                    renameONEDRIVECloudFile(m_fileInfoSel, strNewName);
                                                                } else {
                                                                    new RenameTask(m_fileInfoSel, strNewName).execute();
                                                                }
                                                            } else {
                                                                // Offline, the rename is refused outright and
                                                                // nothing changes locally.
                                                                String strErrMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                                                                MyToast.showMyToastOrDialog(curContext, strErrMsg, 5000);
                                                            }
                                                        }
                                                    }
                                                }
                                            }, null
        );

        if (m_renameCloudFileDlg != null) {
            m_renameCloudFileDlg.show();
        }

        //Pop up keyboard
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) m_renameCloudFileET.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(m_renameCloudFileET, 2);
            }
        }, 100);
    }
    
    /**
     * What is offered depends on type and network. A non-folder offline gets only an error. A
     * folder offline can be deleted only locally. A folder online gets the option set that covers
     * both copies.
     */
    private void doShowDeleteCloudFileDLg() {
        String strMsg;
        if (m_fileInfoSel.getFileType() != 4) {
            if (!CloudAPIManager.isNetworkAvailable(curContext)) {
                // Below Android 12 the error is a toast. From Android 12 on it is a dialog
                // fragment whose OK button only closes it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    String strErrMsg = getResources().getString(R.string.cloud_delete_fail_msg);
                    MyToast.showMyToast(curContext, strErrMsg, true,
                            5000);
                    // Returns so no delete dialog is built for an offline non-folder.
                    return;
                } else {
                    String strErrMsg = getResources().getString(R.string.cloud_delete_fail_msg);
                    MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(strErrMsg, getResources().getString(R.string.input_button_ok));
                    dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                        @Override
                        public void onOkClicked() {
                        }
                    });
                    dialog.show(getFragmentManager(), "alert_dialog");
                }
            } else {
                strMsg = getResources().getString(R.string.delete_file_message)
                        + getResources().getString(R.string.cloud_delete_msg);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_cloud_file, true);
            }
        } else {
            // when file type is folder
            if (!CloudAPIManager.isNetworkAvailable(curContext)) {
                strMsg = getResources().getString(R.string.delete_folder_message);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_local_file, false);
            } else {
                if (m_camManager.isSyncFile(m_fileInfoSel)) {
                    MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        String strErrMsg = getResources().getString(R.string.err_msg_opt_folder_upload);
                        MyToast.showMyToast(this, strErrMsg, 5000);
                        return;
                    } else {
                        String strErrMsg = getResources().getString(R.string.err_msg_opt_folder_upload);
                        MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(strErrMsg, getResources().getString(R.string.input_button_ok));
                        dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                            @Override
                            public void onOkClicked() {
                            }
                        });
                        dialog.show(getFragmentManager(), "alert_dialog");
                    }
                }
                strMsg = getResources()
                        .getString(R.string.delete_folder_message)
                        + getResources().getString(R.string.cloud_delete_msg);
                m_deleteCloudFileDlg = doShowBaseDeleteFileDlg(strMsg,
                        R.array.main_delete_both_file, false);
            }
        }

        // Null when no delete dialog was built.
        if (m_deleteCloudFileDlg != null) {
            m_deleteCloudFileDlg.show();
        }
    }

    /**
     * Show item menu dialog
     */
    private void doShowOnlineFileMenuDlg() {
        // Index 0 of cloud_file_opt starts rename and index 1 starts delete. Other indexes do
        // nothing.
        String[] strItemName = getResources().getStringArray(R.array.cloud_file_opt);
        String itemTitle = m_fileInfoSel.getName();

        // Only type 3 titles lose their extension. A name without a dot is shown whole.
        if ((m_fileInfoSel.getFileType() == 3) && m_fileInfoSel.getName().lastIndexOf(".") != -1) {
            itemTitle = m_fileInfoSel.getName().substring(0, m_fileInfoSel.getName().lastIndexOf("."));
        }
        m_contextBuilder.setTitle(itemTitle).setItems(strItemName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strErrMsg = null;
                switch (which) {
                case 0:
                    if (!CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
                        strErrMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            MyToast.showMyToast(MainActivity.this, strErrMsg,
                                    5000);
                            return;
                        } else {
                            String errMsg = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                            MyAlertDialogFragment alertDialog = MyAlertDialogFragment.getInstance(errMsg, getResources().getString(R.string.input_button_ok));
                            alertDialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                @Override
                                public void onOkClicked() {
                                }
                            });
                            alertDialog.show(getFragmentManager(), "alert_dialog");
                        }
                    }
                    // Rename is dropped when checkSyncFile reports true for this file. Only a log
                    // line records it.
                    if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
                        MyLog.addLog(
                                "MainActivity",
                                "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",
                                false);
                        return;
                    }
                    doShowCloudFileRenameDlg(false);
                    break;
                case 1:
                    doShowDeleteCloudFileDLg();
                    break;
                default:
                    break;
                }
            }
        });
        // The static m_itemMenu holds only the most recently built menu.
        m_itemMenu = m_contextBuilder.create();
        m_itemMenu.show();
    }
    
    private void renameONEDRIVECloudFile(final BaseFileInfo baseFile,
            final String newName) {
        MyLog.addLog("MainActivity", "renameONEDRIVECloudFile begin ", false);
        // Saves the current sync status so the result switch can restore it. Status 7 is held on
        // the file for the whole rename.
        baseFile.setPreSyncStatus(baseFile.getSyncStatus());
        baseFile.setSyncStatus(7);
        if (m_renameCloudFileET != null) {
            InputMethodManager inputManager = (InputMethodManager) m_renameCloudFileET
                    .getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(m_renameCloudFileET
                    .getApplicationWindowToken(), 0);
        }

        if (baseFile.getFileType() == 4) {
            progressMsg = this.getResources().getString(
                    R.string.msg_folder_renaming);
        } else {
            progressMsg = this.getResources().getString(
                    R.string.msg_file_renaming);
        }

        // Rotation is locked while the progress dialog is up and released by the worker after
        // dismissal.
        forbitScreenRotate();

        m_pDialog = ProgressDialog.show(this, "", progressMsg, true);

        // The cloud calls run off the UI thread. The list refresh reaches the UI through
        // updataDataChangeHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int nRet = -1;
                    String oldName = baseFile.getName();
                    String newCloudName = newName;
                    if (baseFile.getFileType() == 1) {
                        newCloudName = newName + ".jpg";
                    } else if (baseFile.getFileType() == 2) {
                        newCloudName = newName + ".pdf";
                    } else if (baseFile.getFileType() == 3) {
                        newCloudName = newName + ".ssjpgs";
                    }
                    // The file object takes the new name before any cloud call, and the old name
                    // is kept in StrOriName. Every branch that rejects the name puts the old name
                    // back and clears StrOriName.
                    baseFile.setStrName(newCloudName);
                    baseFile.setStrOriName(oldName);

                    int status = baseFile.getSyncAction();
                    boolean isSubFolderBit = false;
                    if (baseFile.getFolderLevel() > 1) {
                        isSubFolderBit = true;
                    }

                    // result 6: the new name already exists in the cloud
                    if (baseFile.getFileType() == 4) {
                        if (CloudAPIManager
                                .isNewNameExistInCloud(baseFile, newCloudName)) {
                            baseFile.setStrName(baseFile.getStrOriName());
                            baseFile.setStrOriName("");
                            nRet = 6;
                        } else {
                            // For a folder, the local rename runs unless the cloud result is 2 or
                            // 4. Files below skip it only on 2.
                            nRet = m_camManager.renameCloudFile(baseFile,
                                    isSubFolderBit);
                            if (nRet != 2 && nRet != 4) {
                                m_fileManager.renameFile(curContext, baseFile,
                                        newName);
                            }
                        }
                    } else {// not a folder
                        // getSyncAction picks the path for a non-folder. 0, 5, 6 and 7 rename in
                        // the cloud, then locally unless the result is 2. 2 renames only in the
                        // cloud and rebuilds the full path on success. 1 renames only locally and
                        // always reports 1. Any other value reports 1 with no rename.
                        switch (status) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                            if (CloudAPIManager.isNewNameExistInCloud(baseFile,
                                    newCloudName)) {
                                baseFile.setStrName(baseFile.getStrOriName());
                                baseFile.setStrOriName("");
                                nRet = 6;
                            } else {
                                nRet = m_camManager.renameCloudFile(baseFile,
                                        isSubFolderBit);

                                if (nRet != 2) {
                                    m_fileManager.renameFile(curContext,
                                            baseFile, newName);
                                }
                            }
                            break;

                        case 2:
                            if (CloudAPIManager.isNewNameExistInCloud(baseFile,
                                    newCloudName)) {
                                baseFile.setStrName(baseFile.getStrOriName());
                                baseFile.setStrOriName("");
                                nRet = 6;
                            } else {
                                nRet = m_camManager.renameCloudFile(baseFile,
                                        isSubFolderBit);
                                // Only on result 1 is the full path rebuilt from its directory and
                                // the new name. For example, ".../dir/a.jpg" renamed to "b"
                                // becomes ".../dir/b.jpg". A path with no separator is left
                                // unchanged.
                                if (nRet == 1) {
                                    if (baseFile.getFullPathName() != null
                                            && !baseFile.getFullPathName()
                                                    .equals("")) {
                                        int index = baseFile.getFullPathName()
                                                .lastIndexOf(File.separator);
                                        if (index != -1) {
                                            String filePath = baseFile
                                                    .getFullPathName()
                                                    .substring(0, index)
                                                    + File.separator
                                                    + baseFile.getName();
                                            baseFile.setStrFullPathName(filePath);
                                        }
                                    }
                                    baseFile.setStrOriName("");
                                    baseFile.generateNameWithoutExt();
                                }
                            }
                            break;

                        // The local rename runs even when the cloud name check is skipped, so a
                        // clash in the cloud is never reported on this path.
                        case 1:
                            // local rename only; restore the name if it fails
                            if (!m_fileManager.renameFile(curContext, baseFile,
                                    newName)) {
                                baseFile.setStrName(oldName);
                            }
                            baseFile.setStrOriName("");
                            nRet = 1;
                            break;

                        default:
                            nRet = 1;
                            break;
                        }
                    }

                    // Turns the result into a status and a UI message. 1, 2, 4 and 6 restore the
                    // saved status, and only 1 also clears it. 3 sets status 1. 1, 2 and 3 send
                    // message 5, 4 sends 8 and 6 sends 9. Any other result sends nothing and
                    // leaves status 7 in place.
                    switch (nRet) {
                    case 1:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        baseFile.setPreSyncStatus(0);
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 2:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 3:
                        baseFile.setSyncStatus(1);
                        updataDataChangeHandler.sendEmptyMessage(5);
                        break;
                    case 4:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(8);
                        break;
                    case 6:
                        baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                        updataDataChangeHandler.sendEmptyMessage(9);
                        break;
                    default:
                        break;
                    }

                    // m_pDialog is static and shared with the delete path, so it is cleared after
                    // dismissal so a later dismiss does not act on it again.
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }
                    allowScreenRotate();

                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
        			+ e, false);
                }
            }
        }).start();
        MyLog.addLog("MainActivity", "renameONEDRIVECloudFile end ", false);
    }
    
    private void deleteONEDRIVECloudFile(final BaseFileInfo baseFile) {
        MyLog.addLog("MainActivity", "deleteONEDRIVECloudFile begin ", false);
        // Same status handling as rename: 7 during the delete, then the saved status is restored
        // whether the delete succeeded or not.
        baseFile.setPreSyncStatus(baseFile.getSyncStatus());
        baseFile.setSyncStatus(7);
        progressMsg = this.getResources().getString(
                R.string.environment_settings_db_update_progress);

        m_pDialog = ProgressDialog.show(this, "", progressMsg, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean nRet = m_camManager.deleteCloudFile(baseFile);
                    // The local copy is deleted only for types 3 and 4, and only after the cloud
                    // delete succeeded.
                    if ((nRet && baseFile.getFileType() == 3)
                            || (nRet && baseFile.getFileType() == 4)) {
                        FileManager.getInstance(curContext).deleteFile(curContext, baseFile);
                    }
                    baseFile.setSyncStatus(baseFile.getPreSyncStatus());
                    baseFile.setPreSyncStatus(0);
                    // The entry leaves the search, temp and sync lists only on success. Message 5
                    // is sent either way, so the list is redrawn.
                    if (nRet) {
                        if (FileManager.mSearchFileList != null) {
                            FileManager.mSearchFileList.remove(baseFile);
                        }
                        FileManager.mTempFileList.remove(baseFile);                       
                        CloudAPIManager.m_synclist.remove(baseFile);
                    }
                    updataDataChangeHandler.sendEmptyMessage(5);
                    if (m_pDialog != null) {
                        m_pDialog.dismiss();
                        m_pDialog = null;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
                			+ e, false);
                }
            }
        }).start();
        MyLog.addLog("MainActivity", "deleteONEDRIVECloudFile end ", false);
    }
    
    /**
     * Shows the dialog shown when no save directory is present. Any error is logged and not
     * rethrown.
     */
    private void doShowNoSaveDirectoryDlg() {
        final Runnable updateTreadRun = new Runnable() {
            @Override
            public void run() {
                try {
                    MyDialog.getInstance().showNoSaveDirectoryDialog(MainActivity.this);
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a "
        			+ e, false);
                }
            }
        };
        // Posting through m_noDirectoryHandler runs the dialog on the thread that created the
        // handler, so this can be called from worker threads.
        m_noDirectoryHandler.post(updateTreadRun);
    }

    /**
     * Builds the dialog for the given id. 0 is data merge, 1 is cover install, 4 is rename, 5 is
     * delete and 10 is the PDF password. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Clears any message left from an earlier dialog, so the shared runnable below only shows
        // text set by this dialog's own work.
        m_strMessage = null;

        // Created here, on the thread that builds the dialog, so worker threads can post UI
        // updates back to it instead of touching views themselves.
        final Handler updateUIHandler = new Handler();
        // The worker threads share this runnable. Each flag is cleared once handled, so one post
        // shows at most one toast. The list and title are refreshed after every outcome.
        final Runnable updateUIRunnable = new Runnable() {
            public void run() {
                try {
                    if (m_strMessage != null) {
                        MyToast.showMyToastOrDialog(MainActivity.this, m_strMessage, 5000);
                        m_strMessage = null;
                        notifiyData();
                        updateTitle();
                    }

                    if (m_bDeleteFinish) {
                        m_bDeleteFinish = false;
                        notifiyData();
                        updateTitle();
                    }
                    // On API 30 and above a failed local delete gets its own dialog. The flag is
                    // not cleared here. The delete thread resets it before each delete.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (FileManager.m_bLocalFileDelFail) {
                            doShowDeleteFailDialog();
                            notifiyData();
                            updateTitle();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                }
            }
        };
        switch (id) {
            case 0://Data merge dialog
                AlertDialog.Builder Datamerge = new AlertDialog.Builder(curContext);
                // Each button stores its choice under "merger_type": 1 is local, 2 is cloud and 3
                // is cancel. Each button also turns "doMerger" off, so any choice ends the merge
                // prompt.
                Datamerge.setTitle(R.string.msg_datamerge_title).setMessage(R.string.msg_datamerge_message).setPositiveButton(R.string.msg_datamerge_local, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // commit() writes synchronously, so the choice is on disk before the
                        // dialog closes.
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 1).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                }).setNegativeButton(R.string.msg_datamerge_cloud, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 2).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                }).setNeutralButton(R.string.msg_datamerge_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        MainActivity.this.getSharedPreferences("merger_type", 32768).edit().putInt("merger_type", 3).commit();
                        MainActivity.this.getSharedPreferences("doMerger", 32768).edit().putBoolean("doMerger", false).commit();
                    }
                });
                Datamerge.create();
                return Datamerge.create();
            case 5://Delete File Dialog
                // With syncing off, only the local file can be deleted, so the plain delete dialog
                // is used.
                if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                    m_deleteFileDlg = FileHandler.getDeleteDlg(MainActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            progressMsg = getResources().getString(R.string.file_deleting);
                            // A progress dialog is shown while the delete runs off the UI thread.
                            m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);

                            m_optThread = new Thread() {
                                public void run() {
                                    try {
                                        m_isRenamingOrDelete = true;
                                        // Resets the shared failure state before the delete, so
                                        // the runnable reports only this delete's result.
                                        FileManager.m_nMultiDeleteFailCount = 0;
                                        FileManager.m_bLocalFileDelFail = false;
                                        if (m_fileManager.deleteFile(getApplicationContext(), m_fileInfoSel)) {
                                            m_bDeleteFinish = true;
                                        } else {
                                            m_strMessage = getResources().getString(R.string.info_msg_delete_file_failed);
                                        }
                                        m_isRenamingOrDelete = false;
                                        // Success is signalled by m_bDeleteFinish and failure by
                                        // m_strMessage. The runnable reads both on the UI thread.
                                        updateUIHandler.post(updateUIRunnable);
                                        dismissDialog();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                        MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                    }
                                }
                            };
                            m_optThread.start();
                        }
                    }, null);
                } else {
                    // Files that exist only locally (local type 1 or sync action 1) offer local
                    // delete only.
                    if (m_fileInfoSel.getFileLocalType() == 1 || m_fileInfoSel.getSyncAction() == 1) {
                        m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, true);
                    } else if (m_fileInfoSel.getSyncAction() == 0 ||
                            m_fileInfoSel.getSyncAction() == 5 ||
                            m_fileInfoSel.getSyncAction() == 6 ||
                            m_fileInfoSel.getSyncAction() == 7) {
                        if (CloudAPIManager.isNetworkAvailable(curContext)) {
                            m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message) + getResources().getString(R.string.cloud_delete_msg), R.array.main_delete_both_file, false);
                        } else {
                            m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, false);
                        }
                    } else {
                        m_deleteFileDlg = doShowBaseDeleteFileDlg(getResources().getString(R.string.delete_file_message), R.array.main_delete_local_file, true);
                    }
                }
                return m_deleteFileDlg;

            case 10://File password input dialog
                // The password is read from this inflated view when OK is pressed.
                View PasswordEntryView = LayoutInflater.from(this).inflate(R.layout.file_password, null);//Generate custom layout for password input box
                return FileHandler.getFilePassword(MainActivity.this
                        , PasswordEntryView
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                EditText renameCloudFileET = (EditText) PasswordEntryView.findViewById(R.id.EditText01);
                                String password = renameCloudFileET.getText().toString();
                                // An empty password reopens the password dialog instead of trying
                                // to open the file.
                                if (password == null || password.equals("")) {
                                    doShowPasswordDlg();
                                    return;
                                }
                                MainActivity.this.progressMsg = MainActivity.this.getResources().getString(R.string.environment_settings_db_update_progress);
                                MainActivity.this.progDailog = ProgressDialog.show(MainActivity.this, "", MainActivity.this.progressMsg, true);
                                m_optThread = new Thread() {
                                    public void run() {
                                        try {
                                            m_strMessage = null;
                                            // Opening the PDF and building its thumbnail can be
                                            // slow, so it runs on a worker thread behind a
                                            // progress dialog.
                                            openFileAndCreateThumb(m_fileInfoSel.getFullPathName(), password);
                                        } catch (InvalidPasswordException e) {
                                            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
                                            closeFile();
                                            doShowPasswordDlg();
                                            return;
                                        } catch (CryptographyException e) {
                                            MyLog.e("MainActivity", "Failed to closeFile.", e);
                                            closeFile();
                                            doShowPasswordDlg();
                                            return;
                                        } catch (Throwable e) {
                                            MyLog.e("MainActivity", "Failed to closeFile.", e);
                                            closeFile();
                                            m_strMessage = getResources().getString(R.string.err_msg_open_file);
                                            updateUIHandler.post(updateUIRunnable);
                                            return;
                                        } finally {
                                            if (MainActivity.this.progDailog != null) {
                                                MainActivity.this.progDailog.dismiss();
                                                MainActivity.this.progDailog = null;
                                            }
                                        }
                                        try {
                                            Intent myIntent = new Intent(MainActivity.this, PreviewActivity.class);
                                            ArrayList<String> previewFileList;
                                            previewFileList = new ArrayList<String>();
                                            // Only the page-1 preview path is passed. The page
                                            // count comes from PdfFileInfo after the open above.
                                            previewFileList.add(FileManager.getPreviewPathName(MainActivity.this, m_fileInfoSel.getFullPathName(), 1, false));
                                            myIntent.putStringArrayListExtra("previewFileList", previewFileList);
                                            myIntent.putExtra("srcFile", m_fileInfoSel.getFullPathName());
                                            // Tells the preview that the source is a PDF already
                                            // opened with this password, so it can be reopened
                                            // without asking again.
                                            myIntent.putExtra("previewFileType", 2);
                                            myIntent.putExtra("position", m_nFileSelPos);
                                            myIntent.putExtra("totalPage", PdfFileInfo.getTotalPage());
                                            myIntent.putExtra("filePassword", password);
                                            myIntent.putExtra("fileOpened", 1);
                                            startActivity(myIntent);
                                            if (MainActivity.this.progDailog != null) {
                                                MainActivity.this.progDailog.dismiss();
                                                MainActivity.this.progDailog = null;
                                            }
                                            // Cleared only once the preview has been launched, so
                                            // a failed attempt keeps the password prompt state.
                                            m_bShowPasswordDlg = false;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                        }
                                    }
                                };
                                m_optThread.start();
                            }
                        }
                        , null);
            case 4://Change file name dialog
                View textEntryView = LayoutInflater.from(this).inflate(R.layout.file_rename, null);//Generate custom layout for rename input box
                return FileHandler.getRenameDlg(MainActivity.this
                        , textEntryView
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String fullPathname = m_fileInfoSel.getFullPathName();
                                m_fileInfoSel.getName();
                                String newFilePath;
                                m_renameCloudFileET = (EditText) textEntryView.findViewById(R.id.EditText01);
                                // The name is trimmed before checking. 80 is the length limit
                                // passed to the check.
                                String strNewFileNameFirst = m_renameCloudFileET.getText().toString().trim();
                                // Return codes as used below: 1 is empty, 2 is too long, 3 or 4 is
                                // an illegal character and 0 is valid.
                                int retcode = FileHandler.checkNewFileName(strNewFileNameFirst, 80);
                                if (retcode == 1) {
                                    MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_null), 5000);
                                } else if (retcode == 2) {
                                    MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_too_long), 5000);
                                } else if (retcode == 3
                                        || retcode == 4) {
                                    // Folders (file type 4) and files get different
                                    // illegal-character messages.
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_folder_illegal_letter), 5000);
                                    } else {
                                        MyToast.showMyToast(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_illegal_letter), 5000);
                                    }
                                } else if (retcode == 0) {
                                    String strOldFileName = "";
                                    // A folder keeps its whole last path segment. For a file the
                                    // extension is dropped: "/a/b/scan.pdf" gives "scan".
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        strOldFileName = fullPathname.substring(fullPathname.lastIndexOf("/") + 1);
                                    } else {
                                        strOldFileName = fullPathname.substring(fullPathname.lastIndexOf("/") + 1, fullPathname.lastIndexOf("."));
                                    }
                                    // The comparison ignores case, so renaming "Scan" to "scan"
                                    // does nothing.
                                    if (strOldFileName.compareToIgnoreCase(strNewFileNameFirst) == 0) {
                                        MyLog.d("MainActivity", "FileName:" + strOldFileName + "->" + strNewFileNameFirst);
                                        return;
                                    }
                                    boolean isfileExist = false;
                                    if (m_fileInfoSel.getFileType() == 4) {
                                        // Builds the target path in the same directory. For a file
                                        // the old extension is kept: "/a/b/scan.pdf" renamed to
                                        // "new" gives "/a/b/new.pdf".
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst;
                                        isfileExist = FileHandler.checkNewDirExist(newFilePath);
                                    } else if (m_fileInfoSel.getFileType() == 3) {
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst + "." + fullPathname.substring(fullPathname.lastIndexOf(".") + 1);
                                        isfileExist = FileHandler.checkNewDirExist(newFilePath);
                                    } else {
                                        newFilePath = fullPathname.substring(0, fullPathname.lastIndexOf("/") + 1) + strNewFileNameFirst + "." + fullPathname.substring(fullPathname.lastIndexOf(".") + 1);
                                        isfileExist = FileHandler.checkNewFileExist(newFilePath);
                                    }
                                    if (isfileExist) {
                                        MyToast.showMyToastOrDialog(MainActivity.this, MainActivity.this.getResources().getString(R.string.err_msg_rename_file_exist), 5000);
                                        MyLog.d("MainActivity", "FileName Exist:" + strOldFileName + "->" + strNewFileNameFirst);
                                        return;
                                    }
                                    if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                                        // A file with a cloud copy (not local type 1 and not sync
                                        // action 1) cannot be renamed offline. A message is shown
                                        // instead.
                                        if (m_fileInfoSel.getFileLocalType() != 1 && m_fileInfoSel.getSyncAction() != 1
                                                && !CloudAPIManager.isNetworkAvailable(MainActivity.this)) {//rename file:network unavailable
                                            // On API 31 and above the message is shown as a dialog
                                            // fragment. Below that it is a toast.
                                            if (Build.VERSION.SDK_INT >= 31) {
                                                MyAlertDialogFragment alert = MyAlertDialogFragment.
                                                        getInstance(
                                                                getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                                                getResources().getString(R.string.input_button_ok)
                                                        );
                                                alert.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                                    @Override
                                                    public void onOkClicked() {

                                                    }
                                                });
                                                alert.show(getFragmentManager(), "alert_dialog");
                                            } else {
                                                MyToast.showMyToast(MainActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                                        5000);
                                                return;
                                            }
                                        }

                                        // If this file is already being synced, the rename is
                                        // skipped, per the log text.
                                        if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
                                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                                            return;
                                        }
                                    }

                                    // With syncing off, or for a local-only file, the rename is
                                    // done on the device.
                                    if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") || m_fileInfoSel.getFileLocalType() == 1) {//rename local file
                                        if (null != m_renameCloudFileET) {
                                            // Hides the soft keyboard before the progress dialog
                                            // appears.
                                            InputMethodManager imm = (InputMethodManager) m_renameCloudFileET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(m_renameCloudFileET.getApplicationWindowToken(), 0);
                                        }
                                        if (m_fileInfoSel.getFileType() == 4) {
                                            progressMsg = getResources().getString(R.string.msg_folder_renaming);
                                        } else {
                                            progressMsg = getResources().getString(R.string.msg_file_renaming);
                                        }
                                        // Rotation is locked while the rename runs and released at
                                        // the end of the thread.
                                        forbitScreenRotate();
                                        m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
                                        m_optThread = new Thread() {
                                            public void run() {
                                                try {
                                                    m_isRenamingOrDelete = true;
                                                    MyLog.d("MainActivity", "file : " + strNewFileNameFirst);
                                                    // The result goes to updataDataChangeHandler:
                                                    // message 0 means success and 2 means failure.
                                                    boolean result = FileManager.renameFile(getApplicationContext(), m_fileInfoSel, strNewFileNameFirst);
                                                    m_isRenamingOrDelete = false;
                                                    if (result) {
                                                        updataDataChangeHandler.sendEmptyMessage(0);
                                                    } else {
                                                        updataDataChangeHandler.sendEmptyMessage(2);
                                                    }
                                                    if (m_pDialog != null) {
                                                        m_pDialog.dismiss();
                                                        m_pDialog = null;
                                                    }
                                                    allowScreenRotate();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                                                }
                                            }
                                        };
                                        m_optThread.start();
                                    } else {// cloud file rename
                                        // A cloud rename needs the network. Offline it only logs
                                        // and returns.
                                        if (!CloudAPIManager.isNetworkAvailable(MainActivity.this)) {//Network state detection
                                            MyLog.addLog("MainActivity", "rename file network unavailable return", false);
                                            return;
                                        }
                                        // OneDrive renames go through their own method. Other
                                        // cloud services use RenameTask.
                                        if (CloudPreferenceInfo.getInstance().getCloudType().equals("OneDrive")) {

                                            renameONEDRIVECloudFile(m_fileInfoSel, strNewFileNameFirst);
                                        } else {
                                            new RenameTask(m_fileInfoSel, strNewFileNameFirst).execute();
                                        }
                                    }
                                }
                            }
                        }
                        , null);
            case 1://Cover install dialog
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getResources().getString(R.string.msg_install_cover_title));
                dialog.setMessage(getResources().getString(R.string.msg_install_cover_content));
                // Not cancelable, so the user must pick one of the two buttons.
                dialog.setCancelable(false);
                dialog.setPositiveButton(getResources().getString(R.string.msg_sync_login_choiceupload_positive),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button clears the install-cover flag. The
                                // negative button opens the sync settings and leaves the flag as
                                // it was.
                                PreferenceManager.getInstance(MainActivity.this).setInstallCover(false);
                            }
                        });
                dialog.setNegativeButton(getResources().getString(R.string.scanner_setting_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(MainActivity.this, SettingSyncingActivity.class);
                        startActivity(myIntent);
                    }
                });
                return dialog.create();
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id)
        {
            case 4:
            {
                // The rename box is filled only when there is no stored data or the stored
                // shown-dialog ID is 5; the password dialog below uses ID 3 the same way. Both
                // dialogs share the view ID EditText01.
                if (m_data == null
                        || m_data != null && m_data.m_showedDlgID == 5)
                {
                    m_renameDlg = (AlertDialog)dialog;

                    String name = m_fileInfoSel.getFullPathName();
                    String nName = "";

                    // File type 4 keeps the whole last path segment; other types drop the
                    // extension and expect a '.' after the last '/'. Example: "/a/b/scan.pdf"
                    // gives "scan".
                    if (m_fileInfoSel.getFileType() == 4)
                    {
                        nName = name.substring(name.lastIndexOf('/')+1);
                    }
                    else
                    {
                        nName = name.substring(name.lastIndexOf('/')+1, name.lastIndexOf('.'));
                    }
                    m_renameText = (EditText) m_renameDlg.findViewById(R.id.EditText01);
                    EditText edittext = ((EditText)m_renameDlg.findViewById(R.id.EditText01));
                    edittext.setText(nName);

                    m_renameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                        {
                            // Hardware ENTER key events are consumed so they never act on the box.
                            // IME actions arrive with a null event and fall through to the default
                            // handling.
                            if (event != null)
                            {
                                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                                {
                                    return true;
                                }
                            }
                            return false;
                        }
                    });

                    m_renameText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            try
                            {
                                // Each replace fires this watcher again; the recursion ends
                                // because every pass turns one newline into a space and a text
                                // with no newline changes nothing. Example: "a\nb" becomes "a b",
                                // so a name never holds a line break, even when pasted.
                                if(null != s && s.length() > 0)
                                {
                                    int len = s.length();
                                    while(len > 0)
                                    {
                                        if(s.subSequence(len - 1, len).toString().equals("\n"))
                                        {
                                            s.replace(len - 1, len, " ");
                                        }
                                            len = len - 1;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                MyLog.e("MainActivity", "Rename Text Exception!", e);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,int after)
                        {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before,int count)
                        {

                        }
                    });

                    EditText editText = ((EditText)m_renameDlg.findViewById(R.id.EditText01));
                    editText.selectAll();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager imm;
                            imm = (InputMethodManager) m_renameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(m_renameText, InputMethodManager.SHOW_FORCED);
                        }

                    }, 100);
                }
                break;
            }
            case 10:
            {
                if (m_data == null
                        || m_data != null && m_data.m_showedDlgID == 3)
                {
                    m_filePswDlg = (AlertDialog)dialog;

                    m_passwordText = (EditText) m_filePswDlg.findViewById(R.id.EditText01);
                    EditText editText = ((EditText)m_filePswDlg.findViewById(R.id.EditText01));
                    editText.setText("");

                    m_bShowPasswordDlg = true;

                    // The keyboard is requested 100 ms later instead of while the dialog is being
                    // prepared.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            InputMethodManager imm;
                            imm = (InputMethodManager) m_passwordText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(m_passwordText, InputMethodManager.SHOW_FORCED);
                        }

                    }, 100);
                }
                break;
            }
            default:
                break;
        }
        // The two-argument super call does not pass args on.
        super.onPrepareDialog(id, dialog);
    }

    public FileInfoListAdapter getFileInfoListAdapter(Context context, String folderPath, boolean createThumb)
    {
        return new FileInfoListAdapter(context, folderPath, createThumb);
    }

    public FileInfoListAdapter getFileInfoListAdapter(Context context, ArrayList<BaseFileInfo> list)
    {
        return new FileInfoListAdapter(context, list);
    }

    @Override
    protected boolean onMessageHandle(Message msg)
    {
        // Host type 48 counts as a scanner, 1 and 2 as a computer, anything else as no connection.
        // With no HostInfo in the message, hostInfo falls back to 1, so scanner-only branches are
        // skipped while remark and connType keep the no-connection strings.
        int network_type_scanner = 48;
        String remark = getResources().getString(R.string.txt_no_connection);
        String connType = getResources().getString(R.string.network_type_no_connection);
        int hostInfo;
        HostInfo hostinfo = (HostInfo) msg.obj;
        if (hostinfo != null)
        {
            remark = hostinfo.getHostName();
            if (remark == null)
            {
                remark = getResources().getString(R.string.txt_no_connection);
            }
            hostInfo = hostinfo.getHostType();
            if (hostInfo == network_type_scanner)
            {
                connType = getResources().getString(R.string.network_type_scanner);
            }
            else if (hostInfo == 2 || hostInfo == 1)
            {
                connType = getResources().getString(R.string.network_type_computer);
            }
            else{
                connType = getResources().getString(R.string.network_type_no_connection);
            }
        }
        else
        {
            hostInfo = 1;
        }

        switch (msg.what)
        {
        case 206:
            // The adapter re-filters only while the search box has text; the list is reloaded from
            // FileManager either way.
            if(null != m_txtSearch.getText() && null != m_txtSearch.getText().toString()
                    && ! m_txtSearch.getText().toString().equals(""))
            {
                m_adapter.updateAdaptor();
            }

            notifiyData();
            updateTitle();
            if(m_menu != null)
            {
                // The edit item is enabled only when the list has rows and no connection is in
                // progress; this case never disables it.
                if(m_listView.getCount() > 0)
                {
                    if (m_isConnecting == false) {
                        m_menu.findItem(R.id.edit).setEnabled(true);
                        m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
                    }
                }
            }
            return true;

        case 201:
        {
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECTING");
            setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_1));
            // Keeps the screen on while connecting only when auto-update is on; the failure and
            // 303 cases use the same rule.
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Returns true only when the status labels exist and were updated.
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtType.setText(connType);
                Log.d("MainActivity", "onMessageHandle setConnecting");
                m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_connecting)));
                return true;
            }
            else
            {
                return false;
            }
        }
        case 202:
        {
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECTED");
            updateBatteryBtnStatus();
            setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_3));
            // Once connected, the screen always stays on, and the scan button is restyled only for
            // a scanner host.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if ((hostInfo == network_type_scanner) && (m_btnScan != null))
            {
                m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.scan_up), null, null);
                if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
                {
                    m_btnScan.setText(R.string.scanner_scan_button);
                }
                m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
                m_btnScan.setBackgroundResource(R.drawable.selector);
                MyLog.d("MainActivity", "m_btnScan up MSG_CONNECTED");
            }

            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtType.setText(connType);
                if(hostInfo == network_type_scanner)
                {
                    m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.scanner_status_connected)));
                }
                else
                {
                    m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_connected)));
                }
                return true;
            }
            else
            {
                return false;
            }
        }
        // 200, 203 and 209 are all handled as a failed connection. The network icon shows
        // network_2 without Wi-Fi and network_1 with it.
        case 200:
        case 203:
        case 209:
            updateBatteryBtnStatus();
            MyLog.d("MainActivity", "ConnectionManager.MSG_CONNECT_FAILED");
            if (!ConnectionManager.m_bWifi)
            {
                setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_2));
                MyLog.d("MainActivity", "MSG_CONNECT_FAILED,m_bWifi = false");
            }
            else
            {
                setNetworkBtnIcon(getResources().getDrawable(R.drawable.network_1));
                MyLog.d("MainActivity", "MSG_CONNECT_FAILED,m_bWifi = true");
            }
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.scan_disabled), null, null);
            MyLog.d("Service", "scan disabled (MSG_CONNECT_FAILED");
            // The button text is reset only when the no-scanner dialog is not pending.
            if (!PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog())
            {
                m_btnScan.setText(R.string.scanner_scan_button);
            }
            m_btnScan.setTextColor(Color.GRAY);
            m_btnScan.setBackgroundResource(R.color.transparent);
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(remark);
                m_txtStatus.setText(UpdateConnFlag(getResources().getString(R.string.network_status_failed)));
                m_txtType.setText(connType);
                return true;
            }
            else
            {
                return false;
            }
        case 309:
            // A scan starts only when the service is bound and back was not pressed; false is
            // returned either way.
            if(m_serviceBinder != null && ! MainActivity.m_bBackPressed)
            {
                MyLog.d("MainActivity", "MSG_SCAN_PAPERS ");
                m_serviceBinder.startScan();
            }
            else
            {
                MyLog.d("MainActivity", "MSG_SCAN_PAPERS ==>cancel");
            }
            return false;
        case 301:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (m_txtStatus != null)
            {
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                return true;
            }
            else
            {
                return false;
            }
        case 302:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (m_txtStatus != null)
            {
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                return true;
            }
            else
            {
                return false;
            }
        case 303:
        {
            if(m_prefInfo.getAutoUpdate())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // 303 reads all three labels from the current state, not from the message's HostInfo.
            if (m_txtConection != null && m_txtStatus != null && m_txtType != null)
            {
                m_txtConection.setText(getConnection());
                m_txtStatus.setText(getStatusAndUpdateConnFlag());
                m_txtType.setText(getConnectionType());
                return true;
            }
            else
            {
                return false;
            }
        }
        case 403:
        case 404:
            notifiyData();
            updateTitle();
            return true;
        case 411:
            updateBatteryBtnStatus();
            return false;
        default:
            return false;
        }
    }

    /**
     * Returns true only when the manager exists and settings are present after loading; the
     * separate profile is tried after the main settings.
     */
    private boolean loadScanSnapSettings(Context context)
    {
        ScanSnapSettingManager manager = ScanSnapSettingManager.getInstance(this);
        if( manager != null )
        {
            manager.loadScanSnapSettings(context);

            // Try to load separate profile.
            manager.tryLoadSeparateSetting();

            if (manager.getScanSnapSettings() != null)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the PDF with the password and writes page 0 as a PNG preview sized to the screen minus
     * the title bar. Example: 1080x1920 with a 150 px title renders into 1080x1770 at 1.5 scale.
     * Returns null when there is no preview path. The PDF is not closed here; closeFile does that.
     */
    private String openFileAndCreateThumb(String inputFile, String password) throws InvalidPasswordException, CryptographyException, Throwable
    {
        String outputFile = null;
        try
        {
            PdfFileInfo.openFile(inputFile, password, getCacheDir());

            PreferenceInfo prefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int layoutWidth = dm.widthPixels;
            int layoutHeight = dm.heightPixels - prefInfo.getTitleHeight();

            // Create file output stream for storage file
            outputFile = FileManager.getPreviewPathName(this, inputFile, 1, false);
            if(null != outputFile)
            {
                //Start create thumbnail
                FileOutputStream fos;

                fos = new FileOutputStream(outputFile);

                MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());

                // Get thumbnail from PDF file
                Bitmap thumbnail = PdfFileInfo.getImage(0, layoutWidth, layoutHeight, getCacheDir(), 1.5f, 1.5f);
                if (null != thumbnail)
                {
                    // Encode thumbnail to PNG and write to file output stream
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 70, fos);
                    thumbnail.recycle();
                }
                fos.close();
            }
        }
        catch (InvalidPasswordException e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        catch (CryptographyException e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        catch (Throwable e)
        {
            MyLog.e("MainActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        }
        return outputFile;
    }

    private void closeFile()
    {
        try
        {
            PdfFileInfo.closeFile();
        }
        catch (Exception e)
        {
            Log.e("MainActivity", "Failed to close file");
            MyLog.e("MainActivity", "Failed to close file", e);
            e.printStackTrace();
        }
    }

    /**
     * Posts to pdfHandler, which was created with the activity, so this may be called from another
     * thread. Dialog 10 is the password dialog prepared in onPrepareDialog.
     */
    protected void doShowPasswordDlg()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showDialog(10);
                }
                catch (Throwable e)
                {
                    MyLog.e("MainActivity", "Failed to doShowPasswordDlg.", e);
                }
            }
        };
        pdfHandler.post(r);
    }

    /**
     * Static, and m_adapter must already be set. The adapter gets FileManager's list after
     * cloneFileList has run.
     */
    public static void notifiyData()
    {
        FileManager.cloneFileList();
        m_adapter.setList(FileManager.getFileList());
        m_adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        MyLog.d("MainActivity", "onDestroy");
        Log.d("MainActivity", String.valueOf(SplashActivity.m_isInitial));
        super.onDestroy();
        m_bIsLoadedWindow = false;
        // On ChromeOS, leaving without the back key marks a forced quit.
        if(OSUtils.IsChromeOS() && ! MainActivity.m_bBackPressed)
        {
            MainActivity.m_bIsForceQuit = true;
        }

        // m_isInitial is read here before it is reset to false at the end of this method, so the
        // splash screen restarts only when it was already false and storage is available.
        if(SplashActivity.m_isInitial == false && (ConnectionManager.m_bSDCardExists || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)))
        {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }
        if (ConnectionManager.m_bDialog != null)
        {
            ConnectionManager.m_bDialog.dismiss();
        }

        if (CloudAPIManager.notiMng != null)
        {
            CloudAPIManager.notiMng.cancelAll();
        }

        // Bitmaps are recycled only on a real finish; across a configuration change they are left
        // alone.
        if(m_bConfigurationChange == false)
        {
            if (bmJpg != null)
            {
                bmJpg.recycle();
                bmJpg = null;
            }

            if (bmPDF != null)
            {
                bmPDF.recycle();
                bmPDF = null;
            }

            if (bmJpgStack != null)
            {
                bmJpgStack.recycle();
                bmJpgStack = null;
            }

        }
        if (m_pDialog != null)
        {
            m_pDialog.dismiss();
            m_pDialog = null;
        }
        if (progDailog != null)
        {
            progDailog.dismiss();
            progDailog = null;
        }
        if (m_progressDialog != null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }


        try{
            if (m_updateSingerlFileDialog != null)
            {
                m_updateSingerlFileDialog.dismiss();
                m_updateSingerlFileDialog = null;
            }
        }catch(Exception e){}

        try
        {
            if (RefreshFile.m_pDialog != null)
            {
                RefreshFile.m_pDialog.dismiss();
                RefreshFile.m_pDialog = null;
                MyLog.addLog("MainActivity", "onDestory : close RefreshFile.m_pDialog success!!", false);
            }
        }catch(Throwable e)
        {
            MyLog.addLog("MainActivity", "onDestory : close m_refreshAsyncDialog has error !!", false);
        }

        MyLog.addLog("MainActivity", "MainActivity  onDestory  end", false);
        SplashActivity.m_isInitial = false;
    }

    /**
     * The init flag and thumbnail flag are saved so a recreated activity can restore them.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("init", SplashActivity.m_isInitial);
        savedInstanceState.putBoolean("FileStartCreateThumb", b_FileStartCreateThumb);
    }

    /**
     * Sets m_isConnecting by exact text match against the connecting status and refreshes the
     * options menu, so the edit item follows it. A null status counts as not connecting.
     */
    private String getStatusAndUpdateConnFlag()
    {
        String status = getStatus();

        String connectingStr = getResources().getString(R.string.network_status_connecting);
        if( status != null && connectingStr.compareTo(status) == 0)
        {
            Log.d("MainActivity", "getStatusAndUpdateConnFlag isConnecting = true!!!!" + connectingStr +" =="+ status);
            m_isConnecting = true;
        }else{
            Log.d("MainActivity", "getStatusAndUpdateConnFlag isConnecting = false!!!!" + connectingStr +" =="+ status);
            m_isConnecting = false;
        }
        UpdateOptionMenu();
        return  status;
    }

    /**
     * Same rule as getStatusAndUpdateConnFlag, but state must be non-null because compareTo is
     * called with it.
     */
    private String UpdateConnFlag(String state)
    {
        String connectingStr = getResources().getString(R.string.network_status_connecting);
        if( connectingStr.compareTo(state) == 0)
        {
            Log.d("MainActivity", "setTxtStatusAndUpdateConnFlag isConnecting = true!!!!" + connectingStr +" =="+ state);
            m_isConnecting = true;
        }else{
            Log.d("MainActivity", "setTxtStatusAndUpdateConnFlag isConnecting = false!!!!" + connectingStr +" =="+ state);
            m_isConnecting = false;
        }
        UpdateOptionMenu();
        return  state;
    }

	/**
	 * Restores the screen from m_data after the activity is recreated. m_data, m_adapter,
	 * m_txtSearch, toolbar and m_listView must already be set, since each is used without a null
	 * check.
	 */
	private void loadStoreData() {
		m_txtSearch.setText(m_data.searchString);
		toolbar.setTitle(m_data.m_strTitle);
		folderListPosition = m_data.folderListPosition;
		folderListY = m_data.folderListY;
		m_fileInfoSel = m_data.m_fileInfoSel;
		m_nFileSelPos = m_data.m_nFileSelPos;
		progressMsg = m_data.progressMsg;
		bmJpg = m_data.bmJpg;
		bmPDF = m_data.bmPDF;
		bmJpgStack = m_data.bmJpgStack;
		m_bShowBatteryIcon = m_data.m_bShowBatteryIcon;
		m_cloudType = m_data.m_strCloudType;
		m_strCloudFileNewName = m_data.m_strCloudFileNewName;
		isRestartedApp = m_data.isRestartedApp;
		// The static adapter outlives the old activity, so it is rebuilt around the same file list
		// and bound to this instance and its new ListView.
		if (m_data.m_bLoadInProgress) {
			ArrayList<BaseFileInfo> fileList = m_adapter.getList();
			m_adapter = new FileInfoListAdapter(MainActivity.this, fileList);
			m_listView.setAdapter(m_adapter);
			// A running search only shows the title-bar spinner, while a running load shows a
			// modal progress dialog. Neither is shown once the task has finished.
			if (m_data.m_bsearchTask) {
				if (m_searchFileTask != null
						&& m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
					setProgressBarIndeterminateVisibility(true);
				}
			} else {
				if (m_loadFileTask != null) {

					if (m_loadFileTask.getStatus() != AsyncTask.Status.FINISHED) {
						m_pDialog = ProgressDialog.show(
								MainActivity.this,
								"", //$NON-NLS-1$
								getResources().getString(R.string.loading),
								true);
					}

				}
			}
		} else {
			ArrayList<BaseFileInfo> fileList = m_adapter.getList();
			m_adapter = new FileInfoListAdapter(MainActivity.this, fileList);
			m_listView.setAdapter(m_adapter);
			updateTitle();
		}

		// The progress dialog is shown again only while the operation thread is still alive. A
		// watcher thread polls it every 100 ms, then dismisses the dialog and clears m_optThread.
		if (progressMsg != null) {
			if (m_optThread != null && m_optThread.isAlive()) {
				recoverDlg = ProgressDialog.show(
						MainActivity.this,
						"", //$NON-NLS-1$
						progressMsg, true);
				new Thread() {
					@Override
					public void run() {
						try {
							while (m_optThread.isAlive()) {
								Thread.sleep(100);
							}
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(
									"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
						} // wait the previous thread to close

						try {
							if (recoverDlg != null) {
								recoverDlg.dismiss();
								recoverDlg = null;
							}
							m_optThread = null;
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(
									"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
						}

					}
				}.start();
			}
		}

		// An ID of 0 means no dialog was showing. The dialog is posted to the handler so it opens
		// after this restore has returned.
		if (m_data.m_showedDlgID != 0) {
			final int m_DlgID = m_data.m_showedDlgID;
			// Re-open the dialog that was showing before the restart.
			final Runnable showDlgRunnable = new Runnable() {

				@Override
				public void run() {
					try {
						if (m_DlgID == 1) {
							doShowFolderMenuDlg();
						} else if (m_DlgID == 2) {
							doShowSingleFileMenuDlg();
						} else if (m_DlgID == 6) {
							MyDialog.getInstance().showNoSaveDirectoryDialog(
									MainActivity.this);
						} else if (m_DlgID == 7) {
							doShowOnlineFileMenuDlg();
						} else if (m_DlgID == 8) {
							doShowCloudFileRenameDlg(true);
						} else if (m_DlgID == 9) {
							doShowDeleteCloudFileDLg();
						} else if (m_DlgID == 10) {
							doShowStopSyncDlg();
						} else if (m_DlgID == 11) {
							showNewVersionInfoDlg();
						} else if (m_DlgID == 12) {
							showGoogleDriveInfoDlg();
						} else if (m_DlgID == 13) {
							showGoogleDriveCutDownDlg();
						}

					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog(
								"MainActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
					}
				} // end run

			};
			m_showPreviewHandler.post(showDlgRunnable);
		}
	}

	private void doShowFolderMenuDlg() {
		bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);

		String strProductName = m_fileInfoSel.getName();
		// For file type 3 the extension is dropped from the title, for example "scan.pdf" becomes
		// "scan". A name with no dot is used as is.
		if (m_fileInfoSel.getFileType() == 3
				&& m_fileInfoSel.getName().lastIndexOf(".") != -1) {
			strProductName = m_fileInfoSel.getName().substring(0,
					m_fileInfoSel.getName().lastIndexOf(".")); //$NON-NLS-1$
		}

		m_contextBuilder.setTitle(strProductName).setItems(new String[0],
				new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						if (m_fileInfoSel == null) {
							return;
						}
						String strPath = m_fileInfoSel.getFullPathName();
						int fileType = m_fileInfoSel.getFileType();

						if (strPath == null) {
							return;
						}

                        // The edit item is not shown when the file is not editable.
                        if (!bEditable) {
                            // While the file is not editable, the Edit row is left out of the
                            // menu, so every row from index 1 moves up by one. Shifting keeps
                            // 0=Move, 1=Edit, 2=Rename, 3=Delete. For example, tapping the second
                            // row (which=1) becomes 2 and runs Rename.
                            if (which >= 1) {
                                which += 1;
                            }
                        }

						// Do opt according to selected item.
						if (which == 0) {
							// Move
							if (m_camManager.checkSyncFile(m_fileInfoSel, 3)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}

							boolean isExistSDCard = Environment
									.getExternalStorageState().equals(
											Environment.MEDIA_MOUNTED);
							if (ConnectionManager.m_bSDCardExists && isExistSDCard) {
								if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {
									// The current sync status is kept as the previous status
									// before being overwritten with 7, so it can be brought back
									// later.
									m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
									m_fileInfoSel.setSyncStatus(7);
								}
								// From Android 11 the system folder picker is used, and its result
								// arrives under request code 3. Older versions open
								// MoveFileActivity with the source path and size.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
									if (m_serviceBinder != null) {
										m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
											@Override
											public void OnSpecifyHostAsyncCompleted() {

											}
										};
										m_serviceBinder.specifyHostAsync("", "", 0, false, false);
									}
									Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, 3);
								} else {
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											MoveFileActivity.class);
									Bundle bundle = new Bundle();

									bundle.putString("fileSrc",
											m_fileInfoSel.getFullPathName());
									bundle.putLong("fileSize",
											m_fileInfoSel.getSize());
									intent.putExtras(bundle);
									startActivity(intent);
								}
							} else {
								if (m_serviceBinder != null) {
									m_serviceBinder.doShowNoSaveDirectoryDlg();
								} else {
									doShowNoSaveDirectoryDlg();
								}

							}

						} else if (which == 1) {
							// Edit
							if (m_camManager.checkSyncFile(m_fileInfoSel, 2)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}

							boolean isExistSDCard = Environment
									.getExternalStorageState().equals(
											Environment.MEDIA_MOUNTED);
							if (ConnectionManager.m_bSDCardExists && isExistSDCard) {
								// If scanning now, disallow to edit saved file or folder.
								if (m_bIsScaning) {
									MyLog.addLog(
											"MainActivity","MENU_ITEM_FOLDER_EDIT choose , now is scanning",false); //$NON-NLS-1$
								} else if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {

									// Rotation is blocked before the refresh starts and allowed
									// again only in OnRefreshCompleted.
									RefreshFileListener rffListener = new RefreshFileListener() {

										@Override
										public void OnRefreshCompleted(
												ArrayList<BaseFileInfo> fileList,
												boolean bRefreshed) {
											allowScreenRotate();
											FileManager.sortFileList();
											if (m_fileInfoSel.getSubFileList() != null
													&& m_fileInfoSel.getSubFileList().size() > 0) {

												m_fileInfoSel.setTotalPage(m_fileInfoSel
															.getSubFileList().size());

												doShowPreview(true);
												m_camManager.setNeedChkFolderChange(false);

											} else {
												// If the refresh already reported its own error, the
												// flag is reset and the toast is skipped, so the
												// message is not shown twice.
												if (!RefreshFile.isExceptionHandled) {
													String errStr = getResources()
															.getString(
																	R.string.err_msg_cloud_file_not_exist);
													// Do not exist the file on
													// Cloud.
													MyToast.showMyToastOrDialog(
															curContext, errStr,
															5000);
												} else {
													RefreshFile.isExceptionHandled = false;
												}

											}
										}

										@Override
										public void OnUpdateFileInfoCompleted(
												ArrayList<BaseFileInfo> fileList) {
										}

										@Override
										public void OnUpdateFileInfoFailed(
												CloudException e) {
										}

									};
									RefreshFile refreshFolder = new RefreshFile(
											MainActivity.this, new Handler(), true,
											"", rffListener, m_fileInfoSel);
									// The current list position and y offset are pushed, one entry
									// per folder opened, so the outer list position can be
									// restored.
									forbitScreenRotate();
									m_camManager.setNeedChkFolderChange(true);
									refreshFolder.StartRefreshAsync();
									folderListPosition.add(index);
									folderListY.add(y);
								} else {
									doShowPreview(true);
								}
							} else {
								if (m_serviceBinder != null) {
									m_serviceBinder.doShowNoSaveDirectoryDlg();
								} else {
									doShowNoSaveDirectoryDlg();
								}
							}
						} else if (which == 2) {
							// Rename
							if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")
									&& m_fileInfoSel.getFileLocalType() != 1
									&& m_fileInfoSel.getSyncAction() != 1
									&& !CloudAPIManager.isNetworkAvailable(MainActivity.this)) {
								// failed to sync the currently selected files to the cloud
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
									String errStr = getResources()
											.getString(
													R.string.msg_sync_failed_rename_cloud_file);
									MyToast.showMyToast(
											MainActivity.this, errStr, 5000);
									return;
								}
								MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance
										(getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
												getResources().getString(R.string.input_button_ok));
								dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
									@Override
									public void onOkClicked() {
									}
								});
								dialogFragment.show(getFragmentManager(), "alert_dialog");
							}
							if (m_camManager.checkSyncFile(m_fileInfoSel, 4)) {
								MyLog.addLog(
										"MainActivity","m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}
							showDialog(4);

						} else if (which == 3) {
							// Delete
							if (m_camManager.checkSyncFile(m_fileInfoSel, 5)) {
								MyLog.addLog(
										"MainActivity",
										"m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return",false);
								return;
							}
							// showDialog caches a dialog by its ID. Removing it first makes
							// showDialog(5) build a new delete dialog for the current selection.
							if (m_deleteFileDlg != null) {
								m_deleteFileDlg.dismiss();
								m_deleteFileDlg = null;
								removeDialog(5);
							}
							showDialog(5);

						}

					}

				});


		m_itemMenu = m_contextBuilder.create();

		// The builder gets an empty item array, and the rows are added as footer views instead.
		// The Edit row is skipped when the file is not editable, matching the index shift in
		// onClick. That shift only holds if the items are ordered Move, Edit, Rename, Delete.
		for (int i = 0; i < m_contextFolderMenuItems.length; i++) {

			DialogItemView itemView = new DialogItemView(MainActivity.this,
					m_contextFolderMenuItems[i]);
			if (!(m_contextFolderMenuItems[i] != null
					&& m_contextFolderMenuItems[i]
					.equals(getString(R.string.longclick_menu_item_edit)) && !bEditable)) {

				m_itemMenu.getListView().addFooterView(itemView);
			}
		}
		m_itemMenu.show();
	}

    /**
     * Builds and shows the context menu for the selected file and handles the chosen item.
     */
    private void doShowSingleFileMenuDlg()    {

        // Must be computed before the menu is built. The footer rows below and the index shift in
        // onClick both depend on this same value.
        bEditable = m_fileManager.checkFileEditable(m_fileInfoSel);
        m_contextBuilder.setTitle(m_fileInfoSel.getName());
        // The item array is empty on purpose. It still makes the built dialog carry a ListView,
        // which getListView() below needs for the footer rows. Because the adapter holds nothing,
        // the click index counts only the footer rows, in the order they were added.
        m_contextBuilder.setItems(new String[] {}, new DialogInterface.OnClickListener()
        {
            @Override
            @SuppressWarnings("resource")
            public void onClick(DialogInterface dialog, int idx)
            {
                int nIDx = idx;
                // The selection can be null by the time the user taps, so bail out without acting.
                if(m_fileInfoSel == null) {
                    return;
                }
                String strFullName = m_fileInfoSel.getFullPathName();
                int fileType = m_fileInfoSel.getFileType();

                if(strFullName == null){
                    return;
                }
                // the edit item is hidden for non-editable files, so the later items shift by one
                if(!bEditable && idx >= 3)
                {
                    // Example: for a non-editable file the rows are share, mail, move, rename,
                    // delete. Tapping the fourth row (idx 3) gives nIDx 4, rename, and idx 4 gives
                    // 5, delete. So case 3 is reached only when the file is editable.
                    nIDx = idx + 1;
                }
                // Case values are menu positions, not the order the cases appear in. Each case
                // passes its own action code to checkSyncFile, which returns true while a sync on
                // this file blocks that action.
                switch (nIDx)
                {
                    case 0:
                        // share / open
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,0)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        FileHandler.ShareOpenFile(MainActivity.this, strFullName, fileType, 0);
                        break;

                    case 2:
                        // move
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,3)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean isSDCardExists = ConnectionManager.m_bSDCardExists;
                        // Both the cached SD flag and the current mount state must hold. Otherwise
                        // the no-save-directory dialog is shown, through the service binder when
                        // bound.
                        boolean isSDCardMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!isSDCardExists || !isSDCardMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }

                            break;
                        }
                        if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") == false) {
                            // The current sync status is kept as the pre-sync status before being
                            // overwritten with 7, so it can be put back. This happens only when a
                            // cloud type other than "Do not sync" is set.
                            m_fileInfoSel.setPreSyncStatus(m_fileInfoSel.getSyncStatus());
                            m_fileInfoSel.setSyncStatus(7);
                        }

                       if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {

                           if(MainActivity.this.m_serviceBinder != null) {
                               // A no-op completion listener is installed before specifyHostAsync
                               // so the call has a target to report to.
                               MainActivity.this.m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                                   @Override
                                   public void OnSpecifyHostAsyncCompleted() {
                                   }
                               };

                               MainActivity.this.m_serviceBinder.specifyHostAsync("", "", 0, false, false);
                           }

                           // On R and later the destination is picked through the system
                           // document-tree picker. The result comes back to onActivityResult with
                           // request code 3.
                           Intent saveAs = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                           startActivityForResult(saveAs, 3);
                       }else{
                           // Before R the in-app mover is used. It gets the source path as
                           // "fileSrc" and the size in bytes as "fileSize".
                           Intent activityIntent = new Intent();
                           activityIntent.setClass( MainActivity.this, MoveFileActivity.class );
                           Bundle bd = new Bundle();
                           bd.putString("fileSrc",m_fileInfoSel.getFullPathName());
                           bd.putLong("fileSize",m_fileInfoSel.getSize());

                           activityIntent.putExtras(bd);
                           MainActivity.this.startActivity( activityIntent );
                       }
                        break;

                    case 4:
                        // rename
                        if (!m_cloudPreferenceInfo.getCloudType().equals("Do not sync")) {
                            // The network check applies only to cloud-backed files: local type not
                            // 1 and sync action not 1.
                            if ((m_fileInfoSel.getFileLocalType() != 1) && (m_fileInfoSel.getSyncAction() != 1))
                            {
                                //need check network if rename a sync file
                                if(!CloudAPIManager.isNetworkAvailable(MainActivity.this)){
                                    // Below S a toast is shown and the rename is dropped. On S and
                                    // later an alert fragment carries the same message.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                                    {
                                        MyToast.showMyToast(MainActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file),5000);
                                        return;
                                    } else
                                    {
                                        String dialogMessage = getResources().getString(R.string.msg_sync_failed_rename_cloud_file);
                                        String dialogButtonText = getResources().getString(R.string.input_button_ok);
                                        MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance(dialogMessage, dialogButtonText);

                                        dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
                                        {
                                            @Override
                                            public void onOkClicked()
                                            {
                                           }
                                        });

                                        dialogFragment.show(getFragmentManager(), "alert_dialog");
                                    }

                                }

                            }
                        }
                        //This for checkSyncFile choose rename
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,4))
                        {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        showDialog(4);
                        break;

                    case 1:
                        // send by mail
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,1)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean bExists = ConnectionManager.m_bSDCardExists;
                        boolean bMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!bExists || !bMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }
                            break;
                        }
                        long freeDisk = 0;
                        try
                        {
                            String strFileName =  m_fileInfoSel.getFullPathName();
                            File f = new File(strFileName);
                            // A missing or zero-length file cannot be mailed. Its entry is deleted
                            // and the list and title are refreshed instead.
                            if(!f.exists() || f.length() <= 0){
                                String msg =String.format(getResources().getString(R.string.move_file_not_extist),m_fileInfoSel.getName());
                                // On S and later the delete waits for the user to press OK. Below
                                // S it happens right after the toast.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    String dialogMessage = msg;
                                    String dialogButtonText = getResources().getString(R.string.input_button_ok);
                                    MyAlertDialogFragment dialogFragment = MyAlertDialogFragment.getInstance(dialogMessage, dialogButtonText);

                                    dialogFragment.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                                        @Override
                                        public void onOkClicked() {
                                            if (m_fileManager.deleteFile(
                                                    MainActivity.this.getApplicationContext(),
                                                    m_fileInfoSel)) {

                                                notifiyData();
                                                updateTitle();

                                            } else {
                                                MyToast.showMyToastOrDialog(MainActivity.this,
                                                        getResources().getString(R.string.info_msg_delete_file_failed), 5000);
                                            }
                                        }
                                    });
                                    dialogFragment.show(getFragmentManager(), "alert_dialog");
                                    return;
                                }
                                else {
                                    MyToast.showMyToast(MainActivity.this.getApplicationContext(),
                                            msg, 5000);

                                    if (m_fileManager.deleteFile(
                                            MainActivity.this.getApplicationContext(),
                                            m_fileInfoSel)) {

                                        notifiyData();
                                        updateTitle();
                                    } else {
                                        MyToast.showMyToast(MainActivity.this,
                                                getResources().getString(R.string.info_msg_delete_file_failed), 5000);
                                        return;
                                    }
                                    return;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure while checking the file is only logged, and the flow goes
                            // on to the free-space check.
                            Log.i("debug", "Failed to define whether the file is existed");
                        }

                        String m_path = PreferenceInfo.getInstance().getDataPath();
                        // Strips the last path segment, e.g. "/storage/emulated/0/ScanSnap"
                        // becomes "/storage/emulated/0". A data path with no "/" makes lastIndexOf
                        // return -1 and substring throw.
                        String m_strSdcardPath = m_path.substring(0, m_path.lastIndexOf("/"));
                        try
                        {
                            StatFs sf1 = new StatFs(m_strSdcardPath);
                            // The cast to long comes before the multiply so it cannot overflow
                            // int. For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000,
                            // which is above Integer.MAX_VALUE (2,147,483,647).
                            freeDisk = (long)sf1.getAvailableBlocks()*sf1.getBlockSize();
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.e("debug", "File transferring: Failed to get the free space on the SD card.", e);
                            e.printStackTrace();
                        }
                        // The free space needed is the file's own size.
                        if(freeDisk < m_fileInfoSel.getSize()){

                            MyToast.showMyToastOrDialog(MainActivity.this,
                                    getResources().getString(R.string.send_file_disk_full), 5000);
                            break;
                        }
                        // The moving flag is raised for the duration of the send. It is cleared at
                        // the end of the thread's try block.
                        MoveFileActivity.m_isMoving = true;
                        progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
                        progDailog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);

                        // Sending runs off the UI thread. The progress dialog is dismissed from
                        // this thread once sendFileInMail returns.
                        m_optThread = new Thread()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    FileHandler.sendFileInMail(MainActivity.this, m_fileInfoSel, 0);
                                    if (progDailog != null)
                                    {
                                        progDailog.dismiss();
                                        progDailog = null;
                                    }
                                    MoveFileActivity.m_isMoving = false;
                                }
                                catch (Throwable t)
                                {
                                    t.printStackTrace();
                                    MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uff1a " + t, false);
                                }
                            }

                        };
                        m_optThread.start();
                        break;

                    case 3:
                        // preview / edit
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,2)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                        boolean sdcardExists = ConnectionManager.m_bSDCardExists;
                        boolean sdcardMounted = Environment.getExternalStorageState().equals(
                                Environment.MEDIA_MOUNTED);
                        if (!sdcardExists || !sdcardMounted) {
                            if(m_serviceBinder != null) {
                                m_serviceBinder.doShowNoSaveDirectoryDlg();
                            }
                            else {
                                doShowNoSaveDirectoryDlg();
                            }
                            break;
                        }
                        // Preview/edit is refused while a scan is running.
                        if (m_bIsScaning)
                        {
                            MyLog.addLog("MainActivity", "MENU_ITEM_FOLDER_EDIT choose , now is scanning", false);
                            break;
                        }
                        // refresh the cloud file info first when the file is synced over Wi-Fi
                        if (m_fileInfoSel.getFileLocalType() != 1  && (m_fileInfoSel.getSyncAction() == 0 || m_fileInfoSel.getSyncAction() == 5)
                                && !m_cloudPreferenceInfo.getCloudType().equals("Do not sync")  && CloudAPIManager.isWIFIOnlyNetwork(curContext))
                        {
                               // The refresh is asynchronous, so the preview is opened from its
                               // callbacks. Screen rotation is blocked before the request starts
                               // and allowed again when the info arrives.
                               RefreshFile refreshFile = new RefreshFile(MainActivity.this, new Handler(), new RefreshFileListener()
                                {
                                    @Override
                                    public void OnUpdateFileInfoCompleted(ArrayList<BaseFileInfo> updateDataList)
                                   {

                                        allowScreenRotate();
                                       // An empty result means the file no longer exists in the
                                       // cloud.
                                       if (updateDataList.size() != 0)
                                       {
                                           // A changed cloud modify date means the cloud copy is
                                           // newer. The entry takes the cloud size and name under
                                           // the data path, with sync action 5 and status 0,
                                           // before the preview opens. Both dates must be non-null
                                           // for the comparison.
                                           if (updateDataList.get(0).getCloudModifyDateThisTime() != null  &&  m_fileInfoSel.getCloudLastModifyDate() != null && (updateDataList.get(0).getCloudModifyDateThisTime().getTime() != m_fileInfoSel.getCloudLastModifyDate().getTime() ))
                                           {
                                               m_fileInfoSel.setCloudFileSize(updateDataList.get(0).getSize());
                                               m_fileInfoSel.setSyncAction(5);
                                               m_fileInfoSel.setSyncStatus(0);
                                               m_fileInfoSel.setStrFullPathName(PreferenceInfo.getInstance().getDataPath() + File.separator + updateDataList.get(0).getName());
                                               m_fileInfoSel.setStrName(updateDataList.get(0).getName());
                                               doShowPreview(true);
                                           }
                                           else
                                           {
                                               doShowPreview(true);
                                           }
                                       }
                                       else
                                       {
                                           String msg = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
                                           MyToast.showMyToastOrDialog(curContext, msg, 5000);
                                       }
                                   }
                                    @Override
                                    public void OnUpdateFileInfoFailed(CloudException ce) {
                                       // A null exception carries no error code, so nothing is
                                       // done.
                                       if(ce == null) {
                                           return;
                                       }
                                       if (ce.getErrorCode() == CloudException.CloudError.CLOUD_DATA_NOT_EXIST)
                                       {
                                           String msg = String.format(getResources().getString(R.string.cloud_data_not_exsit), m_fileInfoSel.getName());
                                           MyToast.showMyToastOrDialog(curContext, msg, 5000);
                                           // The item-click flag is cleared here only for the
                                           // not-exist error. Other errors are passed to the cloud
                                           // manager, and the preview is shown with false.
                                           m_bItemClicking = false;
                                       }
                                       else {
                                           if(m_camManager != null) {
                                               m_camManager.handleErrorForSingelFile(ce.getErrorCode());
                                               doShowPreview(false);
                                           }
                                       }
                                    }
                                    @Override
                                    public void OnRefreshCompleted(ArrayList<BaseFileInfo> fileNewListCloud, boolean bOver) {

                                    }
                                },m_fileInfoSel);
                               forbitScreenRotate();
                               refreshFile.startUpdateSingelFile();
                               // Returning here keeps doShowPreview below from running in addition
                               // to the one in the callback.
                               return;
                        }
                        doShowPreview(true);
                        break;

                    case 5:
                        // delete
                        if(m_camManager.checkSyncFile(m_fileInfoSel ,5)) {
                            MyLog.addLog("MainActivity", "m_fileInfoSel.getSyncStatus() == CloudAPIManager.Status_Doing return", false);
                            return;
                        }
                       // A cached delete dialog is dismissed and removed so that showDialog(5)
                       // builds a new one through onCreateDialog instead of reusing the old
                       // instance.
                       if(m_deleteFileDlg != null){
                           m_deleteFileDlg.dismiss();
                           m_deleteFileDlg =null;
                           removeDialog(5);
                       }
                        showDialog(5);

                        break;
                    default:
                        break;
                }
            }
        });

        // The dialog must be created before its ListView can take footer rows.
        m_itemMenu = m_contextBuilder.create();

        for (int i = 0; i < m_contextMenuItems.length; i++) {
            DialogItemView itemView = new DialogItemView(MainActivity.this, m_contextMenuItems[i]);
            // The edit row is added only for editable files. This keeps the footer order in step
            // with the idx shift in onClick. A null label is added as a normal row.
            if (m_contextMenuItems[i] != null && m_contextMenuItems[i].equals(getString(R.string.longclick_menu_item_edit))) {
                if (bEditable)
                    m_itemMenu.getListView().addFooterView(itemView);
            } else
                m_itemMenu.getListView().addFooterView(itemView);

        }

        m_itemMenu.show();
    }
	/**
	 * Creates the dialog for deleting the selected file.
	 * 
	 * @param strResId message shown above the choices
	 * @param arrRes array resource with the delete choices
	 * @param isNeedDelFromList whether a local-only delete removes the file from the list
	 * @return the dialog
	 */
	private AlertDialog doShowBaseDeleteFileDlg(String strResId, final int arrRes,
			final boolean isNeedDelFromList) {
		AlertDialog dlg = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewDialog = inflater.inflate(R.layout.infotextview, null);
		TextView tv = (TextView) viewDialog.findViewById(R.id.infotext);
		tv.setText(strResId);

		// This is cleared first so the runnable reports only a failure message set by this delete.
		m_strMessage = null;

		// The handler is bound to the thread that builds the dialog. Worker threads post the
		// runnable here instead of touching views or toasts themselves.
		Handler handlerMsg = new Handler();
		Runnable runable = new Runnable() {
			@Override
			public void run() {
				try {
					if (m_strMessage != null) {
						MyToast.showMyToastOrDialog(MainActivity.this, m_strMessage, 5000);
						m_strMessage = null;
						notifiyData();
						updateTitle();
					}
					/* if delete finished */
					if (m_bDeleteFinish) {
						m_bDeleteFinish = false;
						notifiyData();
						updateTitle();
					}
					// From API 30 on, a failed local delete is reported in a dialog rather than a
					// toast.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						if (FileManager.m_bLocalFileDelFail) {
							doShowDeleteFailDialog();
							notifiyData();
							updateTitle();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,
							false);
				}
			}
		};
		
		// true -> need to delete cloud file, false -> need to delete local file
		boolean blDelCloudFile = false;
		boolean blDelLocalFile = true;
		if (arrRes == R.array.main_delete_cloud_file) {
			blDelCloudFile = true;
			blDelLocalFile = false;
		} else if (arrRes == R.array.main_delete_both_file) {
			blDelLocalFile = true;
			blDelCloudFile = true;
		}
		
		final boolean delCloudFile = blDelCloudFile;
		final boolean delLocalFile = blDelLocalFile;
		DialogInterface.OnClickListener movedeletelistener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				
				progressMsg = getResources().getString(R.string.file_deleting);
				m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
				// Both static failure markers are reset before every delete so the toast and the
				// failure dialog reflect only this run.
				FileManager.m_nMultiDeleteFailCount = 0;
				FileManager.m_bLocalFileDelFail = false;
				
				// When checkSyncFile reports the file busy for action 5, nothing is deleted and
				// the progress dialog just opened is closed.
				if (m_camManager.checkSyncFile(m_fileInfoSel, 5)) {
					dismissDialog();
					return;
				}
				
				// The current sync status is parked in the pre-sync slot. Every worker thread
				// below restores it and then sets the slot back to 0.
				m_fileInfoSel.setPreSyncStatus(m_fileInfoSel
						.getSyncStatus());
				if (which == 1) {
					if (delCloudFile) {
						if (CloudAPIManager
								.isNetworkAvailable(ServiceBindActivity.curContext) == false) {

							m_fileInfoSel.setSyncStatus(m_fileInfoSel
									.getPreSyncStatus());
							m_fileInfoSel
									.setPreSyncStatus(0);
							if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
								MyToast.showMyToast(ServiceBindActivity.curContext,
										getResources().getString(R.string.cloud_delete_fail_msg),
										true, 5000);
								dismissDialog();
								return;
							} else {
								MyAlertDialogFragment myalerldialogfrag1 = MyAlertDialogFragment.getInstance(getResources().getString(R.string.cloud_delete_fail_msg), getResources().getString(R.string.input_button_ok));
								myalerldialogfrag1.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener()
								{
									@Override
									public void onOkClicked()
									{
										dismissDialog();
									}
								});
								myalerldialogfrag1.show(getFragmentManager(), "alert_dialog");
								return;
							}
							
						}
						
						m_optThread = new Thread() {
							public void run() {
								try {
									m_isRenamingOrDelete = true;
									// This stays false during the combined delete so the local
									// delete leaves the entry in place. The entry is removed from
									// the lists only after the cloud delete also succeeds.
									m_bNeedDelInList = false;
									if (delLocalFile) {
										boolean DelFlag = m_fileManager
												.deleteFile(getApplicationContext(),
														m_fileInfoSel);
										if (DelFlag) {
											if (m_camManager
													.deleteCloudFile(m_fileInfoSel)) {
												// The temp and search lists are only touched when
												// the temp list is non-empty.
												if (null != FileManager.mTempFileList
														&& FileManager.mTempFileList
																.size() > 0) {
													if(null != FileManager.mSearchFileList) {
														FileManager.mSearchFileList
																.remove(m_fileInfoSel);
													}
													FileManager.mTempFileList
															.remove(m_fileInfoSel);
												}
												removeFromSyncList();
												m_bDeleteFinish = true;
											}
										} else {
											m_strMessage = getResources()
													.getString(
															R.string.info_msg_delete_file_failed);
										}
									} else {
										// Here only the cloud copy is deleted. The local file
										// stays, but the entry is dropped from the search and temp
										// lists.
										if (m_camManager
												.deleteCloudFile(m_fileInfoSel)) {
											if(null != FileManager.mSearchFileList) {
												FileManager.mSearchFileList
														.remove(m_fileInfoSel);
											}
											FileManager.mTempFileList
													.remove(m_fileInfoSel);
											removeFromSyncList();
											m_bDeleteFinish = true;
										}
									}
									m_isRenamingOrDelete = false;
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
									m_fileInfoSel
											.setPreSyncStatus(0);
									handlerMsg.post(runable);
									dismissDialog();
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
								}
							}
						};
						m_optThread.start();
					} else {

						m_optThread = new Thread() {
							public void run() {
								try {
									m_isRenamingOrDelete = true;
									// For a local-only delete the caller decides whether the entry
									// leaves the list. The flag goes back to true afterwards in
									// both outcomes.
									m_bNeedDelInList = isNeedDelFromList;
									boolean result = m_fileManager.deleteFile(getApplicationContext(),
											m_fileInfoSel);
									if (result) {
										removeFromSyncList();
										m_bNeedDelInList = true;
										/* file is deleted completely */
										m_bDeleteFinish = true;
									} else {
										m_bNeedDelInList = true;
										m_strMessage = getResources()
												.getString(
														R.string.info_msg_delete_file_failed);
									}
									m_isRenamingOrDelete = false;
	
									// When the saved status is 4 or 5, the cloud modify date is
									// reloaded from the database before the status is restored.
									if (m_fileInfoSel.getPreSyncStatus() == 5
											|| m_fileInfoSel.getPreSyncStatus() == 4) {
										Date modifyDate = m_fileManager
												.getCloudModifyDateFromDB(m_fileInfoSel);
										m_fileInfoSel
												.setCloudLastModifyDate(modifyDate);
									}
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
									m_fileInfoSel
											.setPreSyncStatus(0);
									// Sync action 2 forces status 0, and a missing or non-positive
									// cloud date is filled from the database.
									if (m_fileInfoSel.getSyncAction() == 2) {
										m_fileInfoSel
												.setSyncStatus(0);
										if (m_fileInfoSel.getCloudLastModifyDate() == null
												|| m_fileInfoSel
														.getCloudLastModifyDate()
														.getTime() <= 0) {
											Date modifyDate = m_fileManager
													.getCloudModifyDateFromDB(m_fileInfoSel);
											m_fileInfoSel
													.setCloudLastModifyDate(modifyDate);
										}
									}
									// Deleting the local file also drops its encrypted flag.
									if (m_fileInfoSel.isEncrypted()) {
										/*
										 * need reset encrypted flag by
										 * deleting file
										 */
										m_fileInfoSel.setEncrypted(false);
									}
									handlerMsg.post(runable);
									dismissDialog();
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
								}
							}
						};
						m_optThread.start();
					}

				} else if (which == 2) {
					m_optThread = new Thread() {
						public void run() {
							try {
								m_isRenamingOrDelete = true;
								m_bNeedDelInList = false;
								boolean result = m_fileManager.deleteFile(getApplicationContext(),m_fileInfoSel);
								if (result) {
									removeFromSyncList();
									m_bNeedDelInList = true;
									/* file is deleted completely */
									m_bDeleteFinish = true;
								} else {
									m_bNeedDelInList = true;
									m_strMessage = getResources().getString(R.string.info_msg_delete_file_failed);
								}
								m_isRenamingOrDelete = false;
								m_fileInfoSel.setSyncStatus(m_fileInfoSel .getPreSyncStatus());
								m_fileInfoSel.setPreSyncStatus(0);
								if (m_fileInfoSel.getSyncAction() == 2) {
									m_fileInfoSel.setSyncStatus(0);
									if (m_fileInfoSel.getCloudLastModifyDate() == null || m_fileInfoSel.getCloudLastModifyDate().getTime() <= 0) {
										Date modifyDate = m_fileManager.getCloudModifyDateFromDB(m_fileInfoSel);
										m_fileInfoSel.setCloudLastModifyDate(modifyDate);
									}
								}
								if (m_fileInfoSel.isEncrypted()) {
									/*
									 * need reset encrypted flag by deleting file
									 */
									m_fileInfoSel.setEncrypted(false);
								}
								handlerMsg.post(runable);
								dismissDialog();
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog("MainActivity", "An error occurred during the execution of the thread \uFF1A " + e,false);
							}
						}
					};
					m_optThread.start();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		dlg = builder.setItems(arrRes, movedeletelistener)
				.setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
		
		ListView lv = dlg.getListView();
		lv.addHeaderView(viewDialog);
		return dlg;
	}

	/**
	 * Remove from syncList
	 */
	private void removeFromSyncList() {
		if (CloudAPIManager.m_synclist.contains(m_fileInfoSel)) {
			CloudAPIManager.m_synclist.remove(m_fileInfoSel);
		}
	}

	/**
	 * This is null-safe and clears the field, so a second call does nothing.
	 */
	private void dismissDialog() {
		if (m_pDialog != null) {
			m_pDialog.dismiss();
			m_pDialog = null;
		}
	}

	private void UpdateOptionMenu() {
		if (m_menu != null) {

			if (m_isConnecting) {
				m_menu.findItem(R.id.environment).setEnabled(false);
				m_menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences_disable);
				Log.d("MainActivity", " UpdateOptionMenu ic_main_menu_preferences disable");
			} else {
				m_menu.findItem(R.id.environment).setEnabled(true);
				m_menu.findItem(R.id.environment).setIcon(R.drawable.ic_main_menu_preferences);
				Log.d("MainActivity", " UpdateOptionMenu ic_main_menu_preferences enable");
			}
			// Edit is disabled when the list is empty or a connection is in progress.
			if ((m_listView.getCount() == 0) || (m_isConnecting)) {
				m_menu.findItem(R.id.edit).setEnabled(false);
				m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_disabled);
				Log.d("MainActivity", "UpdateOptionMenu edit disabled");
			} else {
				m_menu.findItem(R.id.edit).setEnabled(true);
				m_menu.findItem(R.id.edit).setIcon(R.drawable.multiselect_up);
				Log.d("MainActivity", "UpdateOptionMenu edit up");
			}
		}
	}

	/**
	 * Called when the window focus changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (safReturnIntent != null) {
			drawOver = true;
		}
	}

	/**
	 * Handles the results of the filter, authentication, folder picker and
	 * settings activities.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned search text is kept only on RESULT_OK. Any other result with data clears it.
		if (1 == requestCode && data != null) {
			m_editSearch = null;
			if (resultCode == RESULT_OK) {
				m_editSearch = data.getExtras().getString("editsearch");
			}
		} else if (requestCode == 2) {
			m_camManager.onAuthenticationActivityResult(resultCode, data);
		} else if (requestCode == 3) {
			// This is the folder picker result. drawOver is reset so the worker below waits until
			// onWindowFocusChanged sees this intent.
			safReturnIntent = data;
			drawOver = false;
			bNeedRefresh = false;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// With no result, the saved status is restored and nothing moves.
					if (data == null) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						return;
					}
					
					if (data.getData().toString() != null && data.getData().toString().equals("")) {
						return;
					}
					
					
					// This polls every 50 ms until the window has focus again, before any dialog
					// or move starts.
					while (!drawOver) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
					}
					String strData = Uri.decode(data.getData().toString());
					String regex = "\\/";
					
					// the picked folder is Documents/ScanSnap itself
					boolean isHomeDir = false;
					// The decoded URI is split on "/" and the segment after "primary:Documents" is
					// compared with "ScanSnap". For example, ".../tree/primary:Documents/ScanSnap"
					// gives isHomeDir true, while ".../tree/primary:Documents/Other" gives false.
					String[] strarr = strData.split(regex);
					for (int i=0, j = 0; i<strarr.length; i++)
					{
						if(j==1)
						{
							isHomeDir = strarr[i].equalsIgnoreCase("ScanSnap");
							break;
						}
						else
						{
							if(strarr[i].equalsIgnoreCase("primary:Documents"))
								j=1;
						}
					}
					
					// Picking that folder moves nothing. The status is restored and the list is
					// refreshed.
					if(isHomeDir) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						updateUIHandler.sendEmptyMessage(1);
						return;
					}
					
					DocumentFile file = DocumentFile.fromTreeUri(MainActivity.this, data.getData());
					// If the picked tree no longer exists, the status is restored and message 7
					// goes to dialogHandler.
					if (file.exists() == false) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
						dialogHandler.sendEmptyMessage(7);
						return;						
					}
					
					// File type 3 is moved through the folder path. Every other type goes through
					// the single-file checks below.
					if (m_fileInfoSel.getFileType() == 3)
					{
						singleMoveFolder(m_fileInfoSel, Uri.parse(data.getData().toString()));
					}
					else 
					{
						try {
							File srcFile = new File(m_fileInfoSel.getFullPathName());
							// A source that is missing or zero bytes long is not moved. The user
							// is told, and the entry is removed through deleteFile.
							if(!srcFile.exists() || srcFile.length() <= 0) {
								String noFileExist = String.format(getResources().getString(R.string.move_file_not_extist),
										m_fileInfoSel.getName());
								updateUIHandler.post(new Runnable() {
									
									@Override
									public void run() {
										if (m_moveFileprogDailog != null) {
											m_moveFileprogDailog.dismiss();
										}
										MyToast.showMyToastOrDialog(MainActivity.this, noFileExist, 5000);
									}
								});
								
								// While a cloud type is set, the entry stays in the list unless
								// its local type is 1 or its sync action is 1. With "Do not sync"
								// it is always removed.
								if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
									if (m_fileInfoSel
											.getFileLocalType() == 1
											|| m_fileInfoSel
													.getSyncAction() == 1) {
										m_bNeedDelInList = true;
									} else {
										m_bNeedDelInList = false;
									}
								} else {
									m_bNeedDelInList = true;
								}
								m_fileManager.deleteFile(MainActivity.this,
										m_fileInfoSel);
								// m_bNeedDelInList is shared static state, so it is put back to
								// its default true after each use.
								m_bNeedDelInList = true;
								updateUIHandler
										.sendEmptyMessage(1);
								return;
							}
						}	catch (Exception e) {
							Log.i("debug", "Failed to decide whether the file is existed");
						}
						boolean fileexist = false;
						// The static documentFile first points at the target tree. If a file with
						// the same name is already there, it is replaced by that file, which the
						// overwrite prompt relies on.
						FileManager.documentFile = DocumentFile.fromTreeUri(MainActivity.this, Uri.parse(data.getData().toString()));
						if (null != FileManager.documentFile
								&& FileManager.documentFile.exists()) {
							DocumentFile existFile = FileManager.documentFile
									.findFile(m_fileInfoSel
											.getName());
							if(null != existFile) {
								FileManager.documentFile = existFile;
								fileexist = true;
							}
						}
						if (fileexist) {
							String strSaveConfirm = String.format(MainActivity.this.getResources().getString(R.string.move_file_move_exit_dialog_message),m_fileInfoSel.getName());
							MainActivity.this.doShowFileExistDlg(strSaveConfirm,Uri.parse(data.getData().toString()));
						} else {
							move(Uri.parse(data.getData().toString()));
						}
					}
					
				}
			}).start();
			
		} else if (requestCode == 5) {
			/* refresh the list of files */
			m_adapter = new FileInfoListAdapter(MainActivity.this,
					m_txtSearch.getText().toString(), true);
			m_listView.setAdapter(m_adapter);
		} 
	}
	
	/**
	 * This runs on the worker thread, so all UI work is sent to updateUIHandler as messages.
	 */
	private void move(Uri destUri ) 
	{
		if(null != m_fileExist) 
		{
			m_fileExist.dismiss();
		}
		
		updateUIHandler.sendEmptyMessage(3);
		MoveFileActivity.m_isMoved = FileManager.getInstance(
				MainActivity.this).moveFileTo(
				MainActivity.this, m_fileInfoSel.getFullPathName(),
				destUri.toString(),
				m_fileInfoSel.getFileType(), m_fileInfoSel.getName());

		// A successful move removes the source entry. With a cloud type set, the file also leaves
		// the sync list and its status drops to 0.
		if (MoveFileActivity.m_isMoved) {
			if (!CloudPreferenceInfo.getInstance().getCloudType().equals(
					"Do not sync")) {
				if (m_fileInfoSel.getFileLocalType() == 1
						|| m_fileInfoSel.getSyncAction() == 1) {
					m_bNeedDelInList = true;
				} else {
					m_bNeedDelInList = false;
				}
				CloudAPIManager.m_synclist.remove(m_fileInfoSel);
				m_fileInfoSel
						.setSyncStatus(0);
			} else {
				m_bNeedDelInList = true;
			}
			m_fileManager.deleteFile(MainActivity.this, m_fileInfoSel);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (FileManager.m_bLocalFileDelFail) {
					updateUIHandler.sendEmptyMessage(5);
				}
			}
			m_bNeedDelInList = true;
		}
		
		// Screen rotation is allowed again only on API level 13 and above.
		if (OSUtils.getAPILevel() >= 13) {
			allowScreenRotate();
		}
		
		updateUIHandler
				.sendEmptyMessage(1);
	}

    /**
     * Only builds and stores the confirmation dialog. Showing it is left to updateUIHandler
     * through message 2. OK removes the same-named file from the destination tree, and only while
     * the local source still exists, then sends message 4. Cancel restores the previous sync
     * status and sends message 1.
     */
    private void doShowFileExistDlg(String str, final Uri uri)
    {
        m_fileExistBuilder = new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title))
        .setMessage(str)
        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //OK button
            {
                String sName = m_fileInfoSel.getFullPathName();
                File fOut = new File(sName);
                try
                {
                    // Any failure here is only logged. Message 4 below is sent whether or not the
                    // destination file was deleted.
                    DocumentFile documentFile = DocumentFile.fromTreeUri(MainActivity.this,uri);
                    if(documentFile != null && documentFile.exists())
                    {
                        if(fOut.exists())   // if local file is existed to delete.
                        {
                            DocumentFile file = null;
                            file = documentFile.findFile(m_fileInfoSel.getName());
                            if(file.exists())
                            {
                                file.delete();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.i("debug","Failed to deleted the file existed");
                }
                updateUIHandler.sendEmptyMessage(4);
            }
        })
        .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //Cancel button
            {
                m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                updateUIHandler.sendEmptyMessage(1);
            }
        });
        updateUIHandler.sendEmptyMessage(2);
    }

    private void setNetworkBtnIcon(Drawable drawable)
    {
        m_btnNetwork.setImageDrawable(drawable);
    }

    /**
     * Hides the battery display with (null, null) unless all of these hold: a binder exists, the
     * host to connect has type 48, the saved scanner type contains the checked substring, and the
     * status is connected.
     */
    private void updateBatteryBtnStatus()
    {
        int[] iconArray = null;

        // read preference file
        PreferenceManager prefmanger = PreferenceManager.getInstance(this);
        PreferenceInfo prefinfo = prefmanger.getInfo();

        // These checks short-circuit left to right. Each null check must stay ahead of the getter
        // calls that dereference the same object.
        if((m_serviceBinder == null) ||
                (m_serviceBinder.getHostInfoToConnect() == null) ||
                (m_serviceBinder.getHostInfoToConnect().getHostType() != 48) ||
                (prefinfo.getScannerType() == null) ||
                (!prefinfo.getScannerType().contains("ix100")) ||
                (m_serviceBinder.getConStatus().compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED) != 0))
        {
            showBattery(null, null);
            return;
        }

        HostInfo hostinfo = m_serviceBinder.getHostInfoToConnect();

        int status  = hostinfo.getBatteryStatus();
        int level   = hostinfo.getBatteryLevel();

        Drawable drawable   = null;
        String   message    = null;

        // Status 0, or a level of 254 or 255, counts as no battery: no icon and "-" as text.
        if((status == 0) || (level == 254) || (level == 255))
        {
            // no battery
            drawable    = null;
            message     = "-";
            showBattery(drawable, message);
            return;
        }
        else if(status == 1)
        {
            iconArray = btyNoChargeArray;
        }
        else if(status == 2)
        {
            iconArray = btyChargingArray;
        }
        else
        {
            // unknown battery status
            message = "battery status charging stop , is " + status;
            MyLog.addLog("MainActivity", "updateBatteryBtnStatus : " + message, false);
            return;
        }

        // The level picks the icon band and is also shown as a percentage. For example, status 2
        // with level 45 uses btyChargingArray[2] and the text "45%".
        if((level >= 0) && (level <= 9) )
        {
            drawable    = getResources().getDrawable(iconArray[0]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 10) && (level <= 39) )
        {
            drawable    = getResources().getDrawable(iconArray[1]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 40) && (level <= 69) )
        {
            drawable    = getResources().getDrawable(iconArray[2]);
            message = String.valueOf(level) + "%";
        }
        else if((level >= 70) && (level <= 99) )
        {
            drawable    = getResources().getDrawable(iconArray[3]);
            message = String.valueOf(level) + "%";
        }
        else if(level == 100)
        {
            drawable    = getResources().getDrawable(iconArray[4]);
            message = String.valueOf(level) + "%";
        }
        else
        {
            // out of range: no icon, level text only
            message = String.valueOf(level) + "%";
        }

        // draw status
        showBattery(drawable, message);
    }

    /**
     * update UI at list view
     */
    @Override
    protected void updateUI()
    {
        // The adapter is static and may not exist yet, so a refresh before it is created is
        // skipped.
        if(m_adapter != null)
        {
            m_adapter.notifyDataSetChanged();
        }

        super.updateUI();
    }

    /**
     * update UI at list view
     */
    @Override
    protected void updateUI(ArrayList<BaseFileInfo> list)
    {
        // The adapter is re-attached before the new list is set, so the list view always shows the
        // current adapter.
        if(m_adapter != null)
        {
            m_listView.setAdapter(m_adapter);
            m_adapter.setList(list);

            notifiyData();
            updateTitle();
        }

        // The searching flag is cleared even when no adapter exists. The progress indicators are
        // hidden only once FileManager has stopped adding.
        if(m_bSearching)
        {
            if(!FileManager.m_bAdding)
            {
                setProgressBarIndeterminateVisibility(false);

                if (EditActivity.m_editContext != null)
                {
                    ((EditActivity)EditActivity.m_editContext).showProgressBar(false);
                }
            }
            m_bSearching = false;
        }
    }

    /**
     * Linear lookup by exact name. A null or unknown name returns 0, the same as the first entry.
     */
    private int CloudTypeToCloudTypeIdx(String strType)
    {
        for(int i = 0; i < CLOUD_TYPES.length; i++)
        {
            if(CLOUD_TYPES[i].equals(strType))
            {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns false while a permission dialog is pending. The flow then resumes from
     * onRequestPermissionsResult, which calls onBindComplete on grant. API 23-32 checks
     * WRITE_EXTERNAL_STORAGE; every other level takes the READ_MEDIA_IMAGES branch. The dialog
     * cannot be cancelled, so the user must go through the system request.
     */
    private boolean checkStoragePermission()
    {
        if(OSUtils.getAPILevel() >= 23 && OSUtils.getAPILevel()<33)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msg_permission_storage));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        }
        else
	{
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.msg_permission_storage));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {
                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 100);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
        }

        // From API 30 on, if write access is granted but read access is not, read access is
        // requested with code 101. This does not block: the method still returns true.
        if(OSUtils.getAPILevel() > 29)
        {
            int readperm = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeperm = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if ((writeperm == PackageManager.PERMISSION_GRANTED)
                    && (readperm != PackageManager.PERMISSION_GRANTED))
            {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled the same way, and only the first result is looked at. A
        // denial leaves the screen through onBackPressed; a grant continues through
        // onBindComplete.
        if((requestCode == 100) || (requestCode == 101))
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // permission denied
                onBackPressed();
            }
            else
            {
                onBindComplete();
            }
        }
    }

    /**
     * Looks up the platform status bar dimension by name. Returns 0 when the resource is not
     * found.
     */
    private static int getStatusBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Moves a folder into the tree at uri. If the local source no longer exists, a toast is posted
     * for 5000 ms, the selected entry is deleted, message 1 refreshes the list and nothing is
     * moved. An exception from the existence check is only logged, and the move goes on.
     */
    public void singleMoveFolder(final BaseFileInfo baseFileInfo, final Uri uri)
    {
        String sName = baseFileInfo.getFullPathName();
        File file = new File(sName);
        boolean bFileExist = false ;
        try
        {
            if(!file.exists())
            {
                updateUIHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String sToast = String.format(getResources().getString(R.string.move_file_not_extist),baseFileInfo.getName());
                        MyToast.showMyToastOrDialog(MainActivity.this, sToast, 5000);
                    }
                });
                m_fileManager.deleteFile(this,m_fileInfoSel);
                updateUIHandler.sendEmptyMessage(1);
                return;
            }
        }
        catch (Exception e)
        {
            Log.i("debug","Failed to decide whether the file is existed");
        }

        // The static FileManager.documentFile is rewritten on every call. It starts as the tree
        // root, then points either at the existing same-named child or at a newly created
        // directory before move(uri).
        FileManager.documentFile = DocumentFile.fromTreeUri(this, uri);
        if(FileManager.documentFile != null && FileManager.documentFile.exists())
        {
            DocumentFile folderFile = null;
            // The lookup uses the selected entry's name, while a newly created directory takes
            // baseFileInfo's name.
            folderFile = FileManager.documentFile.findFile(m_fileInfoSel.getName());
            if(folderFile != null)
            {
                FileManager.documentFile = folderFile;
                bFileExist = true ;
            }
        }

        if(bFileExist)   // have been exist file,need to confirm
        {
            String sMessage = String.format(getResources().getString(R.string.move_file_move_exit_dialog_message),baseFileInfo.getName());
            doShowFolderExistDlg(sMessage,uri);
        }
        else
        {
            FileManager.documentFile = FileManager.documentFile.createDirectory(baseFileInfo.getName());
            move(uri);
        }
    }

    /**
     * Confirmation for moving into a folder that already exists. OK moves into the existing folder
     * as is. Cancel restores the previous sync status only when syncing is on, and always sends
     * message 1 to refresh.
     */
    private void doShowFolderExistDlg(String str, final Uri uri)
    {
        m_fileExistBuilder = new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title))
        .setMessage(str)
        .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  //OK button
            {
                move(uri);
            }
        })
        .setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)  //Cancel button
                {
                    if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                    {
                        m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                    }

                    updateUIHandler.sendEmptyMessage(1);
                }
        });
        updateUIHandler.sendEmptyMessage(2);
    }

    /**
     * True when the first-install time equals the last-update time. If both package lookups fail,
     * both are 0, so this also returns true.
     */
    private boolean isFirstInstall(Context context)
    {
        return (getPackageFirstInstallTime(context) == getPackageLastUpdateTime(context));
    }

    private long getPackageFirstInstallTime(Context context)
    {
        String packageName = context.getPackageName();
        long firstInstallTime = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            firstInstallTime = packageInfo.firstInstallTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    private long getPackageLastUpdateTime(Context context)
    {
        String packageName = context.getPackageName();
        long lastUpdateTime = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     * OK clears the reset flag and records that the button was pressed. commit() writes
     * synchronously, so both values are stored before the dialog is dismissed.
     */
    private void doShowSavePathResetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_save_path_reset_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // delete save path reset info
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("update_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("save_path_reset", false);
                editor.putBoolean("save_path_reset_dlg_button", true);
                editor.commit();

                m_savePathResetDlg.dismiss();
            }
        });
        m_savePathResetDlg = builder.create();
        m_savePathResetDlg.show();
    }

    /**
     * Clears FileManager's shared failure count and flag before showing. Any earlier instance is
     * dismissed first, so only one move-failure dialog is open at a time.
     */
    private void doShowMoveFailDialog()
    {
        // reset multi delete fail count
        FileManager.m_nMultiDeleteFailCount = 0;
        // reset cloud local delete fail flag
        FileManager.m_bLocalFileDelFail = false;

        // dismiss if dialog is already exist
        if(m_moveFailDlg != null)
        {
            m_moveFailDlg.dismiss();
            m_moveFailDlg = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_move_fail_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if(m_moveFailDlg != null)
                {
                    m_moveFailDlg.dismiss();
                    m_moveFailDlg = null;
                }
            }
        });
        m_moveFailDlg = builder.create();
        m_moveFailDlg.show();
    }

    /**
     * Same reset of the shared failure state as the move dialog, then a single delete-failure
     * dialog.
     */
    private void doShowDeleteFailDialog()
    {
        FileManager.m_nMultiDeleteFailCount = 0;
        FileManager.m_bLocalFileDelFail = false;

        if(m_deleteFailDlg != null)
        {
            m_deleteFailDlg.dismiss();
            m_deleteFailDlg = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.txt_delete_fail_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_deleteFailDlg.dismiss();
                m_deleteFailDlg = null;
            }
        });
        m_deleteFailDlg = builder.create();
        m_deleteFailDlg.show();
    }

    /**
     * The stored int has three states: 2 (default, nothing saved yet), 1 (don't show) and 0
     * (show). On the first pass, a last scanner type containing the checked substring stores 1,
     * which suppresses the dialog. Anything else stores 0. The dialog appears whenever the value
     * is not 1.
     */
    private void showNewVersionInfoDlg()
    {
        String scannerType = null;

        if(m_NewVersionInfoDlg != null)
        {
            m_NewVersionInfoDlg.dismiss();
            m_NewVersionInfoDlg = null;
        }

        // This check is always true after the dismissal above.
        if(m_NewVersionInfoDlg == null)
        {
            // to get environment settings
            SharedPreferences mSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);

            int isNotDontShow = 2;

            if(mSetting != null) isNotDontShow = mSetting.getInt("new_version_info_2_8_21", 2);

            if(isNotDontShow == 2)  // default
            {
                if(mSetting != null) scannerType = mSetting.getString("last_scanner_type", null);

                if(scannerType != null && scannerType.contains("ix500"))
                {
                    // iX500
                    if(mSetting != null)
                    {
                        SharedPreferences.Editor editor = mSetting.edit();
                        editor.putInt("new_version_info_2_8_21", 1);
                        editor.commit();
                        isNotDontShow = 1;
                    }
                }
                else
                {
                    if(mSetting != null)
                    {
                        SharedPreferences.Editor editor = mSetting.edit();
                        editor.putInt("new_version_info_2_8_21", 0);
                        editor.commit();
                        isNotDontShow = 0;
                    }
                }
            }

            if(isNotDontShow != 1)  // not don't show check
            {
                // New Version Info Dialog
                AlertDialog.Builder  builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = getLayoutInflater();
                // Either button saves "don't show" only if the box is checked, and both clear
                // isRestartedApp. Only Close nulls the field and continues with onBindComplete.
                // More dismisses the dialog and opens the link.
                final View customView = inflater.inflate(R.layout.new_version_info_dialog, (ViewGroup) findViewById(R.id.dialog));
                final Button btnClose = (Button) customView.findViewById(R.id.btn_close);
                final Button btnMore = (Button) customView.findViewById(R.id.btn_more);
                final CheckBox chkDontShow = (CheckBox) customView.findViewById(R.id.new_version_info_dialog_checkBox);

                btnClose.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(chkDontShow.isChecked())
                        {
                            if(mSetting != null)
                            {
                                SharedPreferences.Editor editor = mSetting.edit();
                                editor.putInt("new_version_info_2_8_21", 1);
                                editor.commit();
                            }
                        }
                        isRestartedApp = false;
                        m_NewVersionInfoDlg.dismiss();
                        m_NewVersionInfoDlg = null;
                        onBindComplete();
                    }
                });

                btnMore.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(chkDontShow.isChecked())
                        {
                            if(mSetting != null)
                            {
                                SharedPreferences.Editor editor = mSetting.edit();
                                editor.putInt("new_version_info_2_8_21", 1);
                                editor.commit();
                            }
                        }
                        isRestartedApp = false;
                        m_NewVersionInfoDlg.dismiss();

                        // open the new version info link
                        Uri goFolded = Uri.parse(getString(R.string.new_version_info_Link).toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW, goFolded);
                        startActivity(intent);
                    }
                });

                TextView textView = (TextView) customView.findViewById(R.id.dialog_content_05_1);
                ImageView icon_depress = (ImageView) customView.findViewById(R.id.dialog_content_05_1_icon);
                ImageView icon_bullet = (ImageView) customView.findViewById(R.id.dialog_content_05_2_icon);

                // The icons' top padding follows the text size. It is 10 px by default, or half
                // the text size once that exceeds 50 px; for example, 60 px text gives 30 px.
                float size = textView.getTextSize();
                int padding_textsize = 10;
                if(size > 50.0f)
                {
                    padding_textsize = (int)(size * 0.5);
                }
                icon_depress.setPadding(icon_depress.getPaddingLeft(), padding_textsize, icon_depress.getPaddingRight(), icon_depress.getPaddingBottom());
                icon_bullet.setPadding(icon_bullet.getPaddingLeft(), padding_textsize, icon_bullet.getPaddingRight(), icon_bullet.getPaddingBottom());

                builder.setView(customView);
                builder.setCancelable(false);
                m_NewVersionInfoDlg = builder.create();
                Window window = m_NewVersionInfoDlg.getWindow();
                if(window != null)
                {
                    m_NewVersionInfoDlg.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
                }
                m_NewVersionInfoDlg.show();
            }
        }
    }

    /**
     * The info key is marked true as soon as the dialog is shown, before the user presses OK. A
     * restart while it is open will therefore not record it as unseen.
     */
    private void showGoogleDriveInfoDlg()
    {
        if(m_GoogleDriveInfoDlg != null)
        {
            m_GoogleDriveInfoDlg.dismiss();
            m_GoogleDriveInfoDlg = null;
        }
        if(m_GoogleDriveInfoDlg == null)
        {
            // Google Drive Info Dialog
            AlertDialog.Builder  builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            final View customView = inflater.inflate(R.layout.google_drive_info_dialog, (ViewGroup) findViewById(R.id.dialog));
            final Button btnOK = (Button) customView.findViewById(R.id.btn_ok);

            btnOK.setOnClickListener(new View.OnClickListener()
            {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onClick(View view) {
                    // If showGoogleDriveCutDownDlg shows nothing (returns false), binding
                    // completes here. Otherwise onBindComplete is not called from this handler.
                    m_GoogleDriveInfoDlg.dismiss();
                    m_GoogleDriveInfoDlg = null;

                    // Google Drive Cut down Info.
                    if(!showGoogleDriveCutDownDlg())
                    {
                        // Onbind Complete
                        onBindComplete();
                    }
                    return;
                }
            });

            builder.setView(customView);
            builder.setCancelable(false);
            m_GoogleDriveInfoDlg = builder.create();
            m_GoogleDriveInfoDlg.show();

            // to get environment settings
            SharedPreferences mSetting = getApplicationContext().getSharedPreferences("environment_setting", MODE_PRIVATE);

            if (mSetting != null) {
                SharedPreferences.Editor editor = mSetting.edit();
                editor.putBoolean("google_drive_info_2_8_20", true);
                editor.commit();
            }
        }
    }
	
	/**
	 * Shows the Google Drive notice, or calls onBindComplete directly when the current cloud is
	 * not Google Drive. Returns true only when the dialog is shown, in which case onBindComplete
	 * runs later from one of its two buttons. m_camManager must be set before this is called.
	 */
	private boolean showGoogleDriveCutDownDlg() {
		// 既に「Google Drive情報ダイアログ」が表示されている場合は一度消す。
        if (m_GoogleDriveCutDownDlg != null) { 
        	m_GoogleDriveCutDownDlg.dismiss();
        	m_GoogleDriveCutDownDlg = null;
        }

        // Always true here, because the block above has just cleared the field.
        if (m_GoogleDriveCutDownDlg == null) {
        	if (!m_camManager.currentAPIEquals("GoogleDrive")) {
        		onBindComplete();
        		return false;
        	}

        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.google_drive_cut_down_dialog, 
                                           (ViewGroup)findViewById(R.id.dialog));
            Button btn_after = (Button) layout.findViewById(R.id.btn_after);
            Button btn_cut_down = (Button) layout.findViewById(R.id.btn_cut_down);

            btn_after.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	m_GoogleDriveCutDownDlg.dismiss();
                	m_GoogleDriveCutDownDlg = null;
                	onBindComplete();
                }
            });
            
            // Order matters: the session is logged out and the capture folder removed before the
            // cloud type becomes "Do not sync" and is saved. The refresh then runs with that
            // setting, so it takes the local-only branch.
            btn_cut_down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	m_GoogleDriveCutDownDlg.dismiss();
                	m_GoogleDriveCutDownDlg = null;

                	// 接続先クラウドとのセッションを削除
                	m_camManager.Logout();
                	
                	// 接続していたクラウドのCapture Folderの削除
                	FileManager fileManager = FileManager.getInstance(curContext);
                	fileManager.deleteEmptyDir();

                	// Cloud Syncを実行しないように変更
                	CloudPreferenceInfo.getInstance().setCloudType("Do not sync");
                	CloudPreferenceInfo.getInstance().setUserEmail("");
                	CloudSettingActivity.m_bCloudTypeChange = true;
                	CloudPreferenceInfo.getInstance().saveCloudSetting(curContext);
                	
                	// 更新
                	doRefreshFiles(true, "");
                	
                	onBindComplete();
                }
            });
            

            builder.setView(layout);
            // Not cancelable, so the user must press one of the buttons, and onBindComplete runs
            // exactly once on either path.
            builder.setCancelable(false);
            m_GoogleDriveCutDownDlg = builder.create();
            m_GoogleDriveCutDownDlg.show();
        }
		return true;
	}
	
	/**
	 * Rebuilds the list on a worker thread, merging local files with the cloud listing when sync
	 * is active. The progress dialog shown in onPreExecute is dismissed in onPostExecute.
	 */
	class RefreshTask extends AsyncTask<Integer, Integer, String> {

		public FileInfoListAdapter wrk_adapter;
		private ArrayList<BaseFileInfo>  list = null;

		@Override
		protected void onPreExecute() {

			m_pDialog = ProgressDialog.show(MainActivity.this, "",
					getResources().getString(R.string.loading), true);

			// An empty adapter goes in first, so the list shows blank while loading instead of
			// showing stale rows.
			m_adapter = new FileInfoListAdapter(MainActivity.this, null);
			m_adapter.notifyDataSetChanged();
			m_listView.setAdapter(m_adapter);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				FileManager fileManager = FileManager.getInstance(getBaseContext());
				// FileManager.mTraceList must not be empty, because its last entry is the folder
				// being listed. If filtering fails, the "no save directory" dialog is shown only
				// when storage is mounted, through the service binder if it is bound.
				if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), null, false,
						FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))) {
					if (m_fileManager.checkMount()) {
						if (m_serviceBinder != null)
							m_serviceBinder.doShowNoSaveDirectoryDlg();
						else
							doShowNoSaveDirectoryDlg();
					}
				}
				CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
				String strCloudType = null;
				if(cloudPreferenceInfo != null){
					strCloudType = cloudPreferenceInfo.getCloudType();
				}
				// Local-only listing is used when sync is off or the token is not logged in. A
				// null cloud type, including a null preference instance, goes to the cloud branch.
				if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
					this.list = fileManager.getList();
					fileManager.clearTempFile(MainActivity.this);
				}else{
					//クラウドファイルリストをクリア
					if(FileManager.mCloudFileList.isEmpty() == false){
						FileManager.mCloudFileList.clear();
					}
					
					//クラウドフォルダファイルリストをクリア
					if(FileManager.mCloudFolderFileList.isEmpty() == false){
						FileManager.mCloudFolderFileList.clear();
					}
					
					/*
					 * クラウドのファイルリストを取得
					 */
					try{
						// A failed fetch is ignored. The cloud lists stay empty and the comparison
						// below still runs.
						m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
					}catch(CloudException cloudException){
						//取得失敗
					}
					
					/**
					 * Cloudのファイルリストからローカルのファイルリストに対して
					 * 同期に必要な情報を生成する。
					 */
					
					//クラウドファイルリストクリア
					if(FileManager.mCloudFileOnlyList.isEmpty() == false){
						FileManager.mCloudFileOnlyList.clear();
					}
					//ローカルファイルリストクリア
					if(FileManager.mLocalFileOnlyList.isEmpty() == false){
						FileManager.mLocalFileOnlyList.clear();
					}
					//両方のリストクリア
					if(FileManager.mBothFileList.isEmpty() == false){
						FileManager.mBothFileList.clear();
					}
					
					// フォルダ要素の子要素を取得
					for(BaseFileInfo fileInfo : fileManager.getList())
					{
						// Folders of kind 3 or 4 load their children from the database before the
						// comparison, so their contents take part in it.
						int kind = fileInfo.getFileType();
						if(kind == 3 || kind == 4){
							m_fileManager.setFolderSubListFromDB(fileInfo);
						}
					}
					
					// 大元の比較
					m_camManager.classifyFileInfo(FileManager.mCloudFileList, fileManager.getList(), 
							FileManager.mCloudFileOnlyList, 
							FileManager.mLocalFileOnlyList, 
							FileManager.mBothFileList);
					
					//クラウドとローカルを両方含んだ構造を生成
				
					ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
					//クラウドだけ
					for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
						FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
						FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
						FileManager.mCloudFileOnlyList.get(i).setThumbnailAvail(false);
						tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
					}
					//ローカルだけ
					for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
						m_camManager.addFileInfo(FileManager.mLocalFileOnlyList.get(i), 1, 1);
						tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
					}
					//両方
					for(int i = 0; i < FileManager.mBothFileList.size(); i++){
						//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
						if(FileManager.mBothFileList.get(i).isLocalEdit()){
							FileManager.mBothFileList.get(i).setSyncAction(1);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							boolean ret = false;
							//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
							if(FileManager.mBothFileList.get(i).getFileType() == 3){
								// 前回取得時から更新されているかどうかの判定
								ret = false;
								if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
									// Any nonzero difference, of either sign, counts as changed.
									// For example, 1000 - 1000 = 0 means unchanged, while 1000 -
									// 900 = 100 means changed. If either date is null, the entry
									// counts as unchanged.
									long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
									if(0 != modified_date)
										ret = true;
								}
								// For type 3, a page count differing from the last fetch (for
								// example 3 against 4) marks the entry as changed even when the
								// dates match.
								if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
								    FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
									ret = true;
							}else{
								// 前回取得時から更新されているかどうかの判定
								ret = false;
								if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
									long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
									if(0 != modified_date)
										ret = true;
								}
							}
							if(ret){
								FileManager.mBothFileList.get(i).setSyncAction(5);
								FileManager.mBothFileList.get(i).setSyncStatus(0);
								tempFileList.add(FileManager.mBothFileList.get(i));
							}else{
								tempFileList.add(FileManager.mBothFileList.get(i));
							}
						}
					}
					fileManager.getList().clear();
					FileManager.mTempFileList = tempFileList;
					this.list = fileManager.getList();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			m_adapter.setList(this.list);
			m_adapter.notifyDataSetChanged();
			m_pDialog.dismiss();
		}
	}
	
	/**
	 * Same merge as RefreshTask, but without the folder sublist load and without a catch. It
	 * reuses the existing progress dialog rather than creating one.
	 */
	class LoadFileTask extends AsyncTask<String, Void, Void>{

		private ArrayList<BaseFileInfo> list = null;
		
		@Override
		protected void onPostExecute(Void result){
			m_adapter.setList(list);
			MainActivity.notifiyData();
			updateTitle();
			
			// The dialog may never have been created, if no refresh has run yet.
			if(m_pDialog != null){
				m_pDialog.dismiss();
			}
		}
		
		@Override
	    protected void onPreExecute() {
			// Cloud Sync情報が変更された場合のみ、プログレスバーを表示する！
			if(!m_cloudPreferenceInfo.equals("Do not sync") && m_bIsCloudChanged && m_pDialog != null){
				// Dismissing and then showing again brings back the existing dialog. This happens
				// only when the cloud setting changed and a dialog exists.
				m_pDialog.dismiss();
				m_pDialog.show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			FileManager fileManager = FileManager.getInstance(getBaseContext());
			if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), null, false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))){
				if (m_fileManager.checkMount()) {
					if (m_serviceBinder != null)
						m_serviceBinder.doShowNoSaveDirectoryDlg();
					else
						doShowNoSaveDirectoryDlg();
				}
			}
			CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
			String strCloudType = null;
			if(cloudPreferenceInfo != null){
				strCloudType = cloudPreferenceInfo.getCloudType();
			}
			if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
				this.list = fileManager.getList();
				fileManager.clearTempFile(MainActivity.this);
			}else{
				//クラウドファイルリストをクリア
				if(FileManager.mCloudFileList.isEmpty() == false){
					FileManager.mCloudFileList.clear();
				}
				
				//クラウドフォルダファイルリストをクリア
				if(FileManager.mCloudFolderFileList.isEmpty() == false){
					FileManager.mCloudFolderFileList.clear();
				}
				
				/*
				 * クラウドのファイルリストを取得
				 */
				try{
					m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
				}catch(CloudException cloudException){
					//取得失敗
				}
				
				/**
				 * Cloudのファイルリストからローカルのファイルリストに対して
				 * 同期に必要な情報を生成する。
				 */
				
				//クラウドファイルリストクリア
				if(FileManager.mCloudFileOnlyList.isEmpty() == false){
					FileManager.mCloudFileOnlyList.clear();
				}
				//ローカルファイルリストクリア
				if(FileManager.mLocalFileOnlyList.isEmpty() == false){
					FileManager.mLocalFileOnlyList.clear();
				}
				//両方のリストクリア
				if(FileManager.mBothFileList.isEmpty() == false){
					FileManager.mBothFileList.clear();
				}

				// 大元の比較
				m_camManager.classifyFileInfo(FileManager.mCloudFileList, fileManager.getList(), 
						FileManager.mCloudFileOnlyList, 
						FileManager.mLocalFileOnlyList, 
						FileManager.mBothFileList);
				//クラウドとローカルを両方含んだ構造を生成
				ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
				//クラウドだけ
				for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
					FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
					FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
					FileManager.mCloudFileOnlyList.get(i).setThumbnailAvail(false);
					tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
				}
				//ローカルだけ
				for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
					m_camManager.addFileInfo(FileManager.mLocalFileOnlyList.get(i), 1, 1);
					tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
				}
				//両方
				for(int i = 0; i < FileManager.mBothFileList.size(); i++){
					//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
					if(FileManager.mBothFileList.get(i).isLocalEdit()){
						FileManager.mBothFileList.get(i).setSyncAction(1);
						FileManager.mBothFileList.get(i).setSyncStatus(0);
						m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
						tempFileList.add(FileManager.mBothFileList.get(i));
					}else{
						boolean ret = false;
						//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
						if(FileManager.mBothFileList.get(i).getFileType() == 3){
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
							if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
							    FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
								ret = true;
						}else{
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
						}
						if(ret){
							FileManager.mBothFileList.get(i).setSyncAction(5);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							tempFileList.add(FileManager.mBothFileList.get(i));
						}
					}
				}
				fileManager.getList().clear();
				FileManager.mTempFileList = tempFileList;
				this.list = fileManager.getList();
			}
			return null;
		}
	}
	
	/**
	 * Filters by the keyword in params[0], which must not be null because String.contains throws
	 * on null. An empty keyword matches every cloud file name.
	 */
	class SearchFileTask extends AsyncTask<String, Void, Void>{

		private ArrayList<BaseFileInfo>  list = null;
		@Override
		protected void onPostExecute(Void result) {
			m_adapter.setList(this.list);
			MainActivity.notifiyData();
			updateTitle();

			// The progress indicators stay visible while FileManager.m_bAdding is set, so that
			// another operation's progress is not hidden.
			if(!FileManager.m_bAdding){
				MainActivity.this.setProgressBarIndeterminateVisibility(false);
				if(EditActivity.m_editContext != null) {
					((EditActivity)EditActivity.m_editContext).showProgressBar(false);
				}

			}
			// Cleared last, after the adapter and title are updated.
			m_bSearching = false;
		}

		@Override
		protected Void doInBackground(String... params) {
			String  keyword = params[0];

			FileManager fileManager = FileManager.getInstance(getBaseContext());
			fileManager.initWithFilter(getBaseContext().getApplicationContext(), params[0], false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1));
			if(!fileManager.initWithFilter(getBaseContext().getApplicationContext(), params[0], false,
					FileManager.mTraceList.get(FileManager.mTraceList.size() - 1))){
				if (m_fileManager.checkMount()) {
					if (m_serviceBinder != null)
						m_serviceBinder.doShowNoSaveDirectoryDlg();
					else
						doShowNoSaveDirectoryDlg();
				}
			}
			CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
			String strCloudType = null;
			if(cloudPreferenceInfo != null){
				strCloudType = cloudPreferenceInfo.getCloudType();
			}
			if(strCloudType != null && (strCloudType.equals("Do not sync") == true || m_camManager.isLogin(m_cloudPreferenceInfo.getCloudToken()) == false)){
				this.list = fileManager.getList();
				fileManager.clearTempFile(MainActivity.this);
			}else{
				ArrayList<BaseFileInfo> tempList = new ArrayList<BaseFileInfo>();
				/*
				 * クラウドファイルリストの取得
				 */
				try{
					m_camManager.getCloudFileInfo(FileManager.mCloudFileList, FileManager.mCloudFolderFileList, null);
				}catch(CloudException cloudException){
					//取得失敗
				}
				//クラウドファイルリストからキーワードに一致するファイル名を抽出
				for(int i = 0 ; i < FileManager.mCloudFileList.size(); i++){
					// Only cloud entries whose names contain the keyword go into the comparison.
					if(FileManager.mCloudFileList.get(i).getName().contains(keyword)){
						//一致したファイル情報を設定
						tempList.add(FileManager.mCloudFileList.get(i));
					}
				}
				/**
				 * Cloudのファイルリストからローカルのファイルリストに対して
				 * 同期に必要な情報を生成する。
				 */
				m_camManager.classifyFileInfo(tempList, fileManager.getList(), 
						FileManager.mCloudFileOnlyList, 
						FileManager.mLocalFileOnlyList, 
						FileManager.mBothFileList);
				//クラウドとローカルを両方含んだ構造を生成
				ArrayList<BaseFileInfo> tempFileList = new ArrayList<BaseFileInfo>();
				//クラウドだけ
				for(int i = 0; i < FileManager.mCloudFileOnlyList.size(); i++){
					FileManager.mCloudFileOnlyList.get(i).setSyncAction(2);
					FileManager.mCloudFileOnlyList.get(i).setSyncStatus(0);
					m_camManager.m_synclist.add(FileManager.mCloudFileOnlyList.get(i));
					tempFileList.add(FileManager.mCloudFileOnlyList.get(i));
				}
				//ローカルだけ
				for(int i = 0; i < FileManager.mLocalFileOnlyList.size(); i++){
					FileManager.mLocalFileOnlyList.get(i).setSyncAction(1);
					FileManager.mLocalFileOnlyList.get(i).setSyncStatus(0);
					m_camManager.m_synclist.add(FileManager.mLocalFileOnlyList.get(i));
					tempFileList.add(FileManager.mLocalFileOnlyList.get(i));
				}
				//両方
				for(int i = 0; i < FileManager.mBothFileList.size(); i++){
					//ローカルにのみ編集がある場合は、ローカルの情報でアップロードする
					if(FileManager.mBothFileList.get(i).isLocalEdit()){
						FileManager.mBothFileList.get(i).setSyncAction(1);
						FileManager.mBothFileList.get(i).setSyncStatus(0);
						m_camManager.m_synclist.add(FileManager.mBothFileList.get(i));
						tempFileList.add(FileManager.mBothFileList.get(i));
					}else{
						boolean ret = false;
						//フォルダの場合の編集判定はフォルダ内のソートまたはファイルの追加削除
						if(FileManager.mBothFileList.get(i).getFileType() == 3){
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
							if(FileManager.mBothFileList.get(i).getCloudFolderPageNum() != 
								FileManager.mBothFileList.get(i).getCloudFolderPageNumThisTime())
								ret = true;
						}else{
							// 前回取得時から更新されているかどうかの判定
							ret = false;
							if(FileManager.mBothFileList.get(i).getCloudLastModifyDate() != null && FileManager.mBothFileList.get(i).getCloudModifyDateThisTime() != null) {
								long modified_date = FileManager.mBothFileList.get(i).getCloudLastModifyDate().getTime() - FileManager.mBothFileList.get(i).getCloudModifyDateThisTime().getTime();
								if(0 != modified_date)
									ret = true;
							}
						}
						if(ret){
							FileManager.mBothFileList.get(i).setSyncAction(5);
							FileManager.mBothFileList.get(i).setSyncStatus(0);
							tempFileList.add(FileManager.mBothFileList.get(i));
						}else{
							tempFileList.add(FileManager.mBothFileList.get(i));
						}
					}
				}
				// The search result is the merged list itself, in cloud-only, local-only, both
				// order.
				this.list = tempFileList;
			}
			return null;
		}
	}
	
	/**
	 * Caches the row views of one list item so they are not looked up again on every bind.
	 */
    /**
     * Row views looked up once at inflation and stored as the row's tag, so recycled rows skip
     * findViewById.
     */
	public class ViewHolder{
		ImageView icon;
		TextView text01;
		TextView text01_folder;
		TextView text02;
		ProgressBar progressBar;// loading
		ProgressBar downBar;
		TextView text_Upload;
		ImageView icon_type;
		CheckBox cBox;
        ImageButton cloudDownLoadIcon;
	}
	
	private class MyStoreData extends StoreData {
		/**
		 * Dialog IDs run from 1 to 13 and must stay distinct.
		 */
		private static final int FOLDER_MENU_DLG = 1;
		private static final int SINGLE_FILE_MENU_DLG = 2;
		private static final int PDF_PSW_DLG = 3;
		private static final int FILE_DEL_DLG = 4;
		private static final int FILE_RENAME_DLG = 5;
		private static final int MOUNTED_ERR_DLG = 6;
		private static final int SINGLE_CLOUD_FILE_MENU_DLG = 7;
		/*CloudFile操作関連*/
		private static final int CLOUD_FILE_RENAME_DLG = 8;
		private static final int CLOUD_FILE_DELETE_DLG = 9;
		private static final int DLG_ID_STOP_SYNC = 10;
		private static final int DLG_ID_NEW_VERSION_INFO = 11;
		// Google Drive情報ダイアログ
		private static final int DLG_ID_GOOGLE_DRIVE_INFO = 12;
		// 「 Google Drive情報ダイアログ2」（カットダウン）
		private static final int DLG_ID_GOOGLE_DRIVE_CUT_DOWN_INFO = 13;
		
		private Bitmap bmPDF;// PDFアイコン
		private Bitmap bmJpg;// JPEG/PNGアイコン
		private Bitmap bmJpgStack;// JPEG/PNGアイコン(stackview用)
		private BaseFileInfo m_fileInfoSel;// 選択しているファイル情報
		private int m_nFileSelPos;// 選択しているファイルリストのindexPosition

		
		private String progressMsg = null;

		private String m_strCloudFileNewName;

		private boolean m_bLoadInProgress = false;
		private boolean m_bsearchTask = false;
		/**
		 * Starts at 0, which no dialog ID uses.
		 */
		private int m_showedDlgID = 0;
		private String searchString = null;
		private String m_strTitle = null;
		private boolean m_bShowBatteryIcon = true;
		/**
		 * Starts as "Do not sync", the same value the sync checks compare against.
		 */
		private String m_strCloudType = "Do not sync";
		
		/**
		 * Kept with folderListY so a stacked folder view can be restored to its previous scroll
		 * state.
		 */
		private List folderListPosition = null;// StackFolder表示位置保持用
		private List folderListY = null;// StackFolder Y座標保持用
		private boolean isRestartedApp = false;
	}
    /*
     * Adapter that keeps a list of file entries and supplies them to a list view.
     */
    /**
     * Renders BaseFileInfo rows. Every visibility decision depends on file type, sync action, sync
     * status and the cloud setting.
     */
    public class FileInfoListAdapter extends BaseAdapter {
        private ArrayList<BaseFileInfo> list = null;
        public Context m_context = null;
        private LayoutInflater m_inflater;

        public FileInfoListAdapter(Context context, String path, boolean refresh) {
            this.m_context = context;
            this.m_inflater = LayoutInflater.from(context);
            // This constructor leaves the list null, so the adapter shows nothing and getCount
            // reports 0 until setList is called.
            MainActivity.this.doRefreshFiles(refresh, path);
        }

        public FileInfoListAdapter(Context context, ArrayList<BaseFileInfo> list) {
            this.m_context = context;
            this.m_inflater = LayoutInflater.from(context);
            setList(list);
        }

        public void setList(ArrayList<BaseFileInfo> list) {
            this.list = list;
        }

        public ArrayList<BaseFileInfo> getList() {
            return this.list;
        }

        public int getCount() {
            return this.list != null ? this.list.size() : 0;
        }

        public Object getItem(int position) {
            // Returns the boxed position, not the BaseFileInfo at that position; callers wanting
            // the entry must read it through getList.
            return Integer.valueOf(position);
        }
        @Override
        public View getView(final int index, View view, ViewGroup parent) {
            ViewHolder holder = null;
            // The layout is chosen only here. A recycled view keeps the layout it was first
            // inflated with, whatever the edit flag is now.
            if (view == null) {
                Configuration conf = m_context.getResources().getConfiguration();
                // Masks out the size bits of screenLayout. Only XLARGE screens get the large
                // layouts.
                int iSize = Configuration.SCREENLAYOUT_SIZE_MASK & conf.screenLayout;
                if(iSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    if(m_bEditActivity) {
                        view = m_inflater.inflate(R.layout.large_list_icon_edit_layout, null);
                    } else {
                        view = m_inflater.inflate(R.layout.large_list_icon_layout, null);
                    }
                } else {
                    if(m_bEditActivity) {
                        view = m_inflater.inflate(R.layout.list_item_icon_text1, null);
                    } else {
                        view = m_inflater.inflate(R.layout.list_item_icon_text, null);
                    }
                }
                holder = new ViewHolder();
                holder.text01 = (TextView) view.findViewById(R.id.text01);
                holder.text02 = (TextView) view.findViewById(R.id.text02);
                holder.text_Upload = (TextView)view.findViewById(R.id.text_upload);

                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.icon_type = (ImageView) view.findViewById(R.id.icon_t);

                holder.cBox = (CheckBox)view.findViewById(R.id.checkbox);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progressbar);
                holder.downBar = (ProgressBar)view.findViewById(R.id.list_item_download_pb);
                holder.cloudDownLoadIcon = (ImageButton)view.findViewById(R.id.image_list_item_cloud_down);
                holder.text01_folder = (TextView) view.findViewById(R.id.text01_folder);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }
            if(this.list != null && this.list.size() >= index) {

            final BaseFileInfo baseFileInfo = this.list.get(index);
            // Rows with no item or no date return without being rebound.
            if(null == baseFileInfo || baseFileInfo.getDate() == null) {
                MyLog.addLog("MainActivity", "getView --- > downloadFileInfo == null || downloadFileInfo.getDate() == null" , false);
                Log.e("debug","getView --- > downloadFileInfo == null || downloadFileInfo.getDate() == null");
                return view;
            }

            String date = null;
            // Date priority with sync on: this-time cloud modify date, then last cloud modify
            // date, then the local date, each used only if it is after the epoch. The this-time
            // date is only checked when the last cloud date is set and positive.
            if(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
            {
            	date = getTime(baseFileInfo.getDate());
            }else{
            	if( (baseFileInfo.getCloudLastModifyDate() != null) && (baseFileInfo.getCloudLastModifyDate().getTime() > 0)){
            		if((baseFileInfo.getCloudModifyDateThisTime() != null)&&(baseFileInfo.getCloudModifyDateThisTime().getTime() > 0)){
            		   date = getTime(baseFileInfo.getCloudModifyDateThisTime());}
            	    else{
            			date = getTime(baseFileInfo.getCloudLastModifyDate());
            		}
            	}else{
            		if( (baseFileInfo.getDate() != null) && (baseFileInfo.getDate().getTime() > 0)){
            			date = getTime(baseFileInfo.getDate());
            		}
            	}
            }

            // Example: 5,000,000 bytes gives 4882.8 KB, then 4.768 MB, rounded to 4.77 and printed
            // as "4.8 MB". Values of 1024 MB and up switch to GB. String.format uses the default
            // locale, so the decimal separator can be a comma.
            long size=baseFileInfo.getSize();
            float fSize = (float)size/1024;
            float fSizeM = fSize/1024;
            float fSizeG = fSizeM/1024;
            String szSize = "";
            if (fSizeM >= 1024) {
                fSizeG = (float)(Math.round(fSizeG * 100) / 100.0);
                szSize = String.format("%.1f %s", fSizeG, getString(R.string.file_size_GB));
            } else if(fSize >= 1024) {
                fSizeM = (float)(Math.round(fSizeM * 100) / 100.0);
                szSize = String.format("%.1f %s", fSizeM,getString(R.string.file_size_MB));
            } else if (size >= 1024) {
                fSize = (float)(Math.round(fSize * 100) / 100.0);
                szSize = String.format("%.1f %s", fSize,getString(R.string.file_size_KB));
            } else {
                size = (long)(Math.round(size * 100) / 100.0);
                szSize = String.format("%.1f %s", (float)size,getString(R.string.file_size_B));
            }
            // file types: 1 = JPEG, 2 = PDF, 3 = image stack, 4 = folder
            String strtext2;
            if(baseFileInfo.getFileType() == 3){
            	if(baseFileInfo.getSyncAction() == 2 ) {
            		// Stacks that exist only in the cloud show the no-files label and no size.
            		strtext2 = String.format(" %s<br>  %s  ",date,m_context.getResources().getString(R.string.label_folder_nofiles));
            	}else{
                    // label_folder is a format string that takes the total page count.
                    strtext2 = String.format("%s <br>  %s %s ", date, String.format(m_context.getResources().getString(R.string.label_folder),baseFileInfo.getTotalPages()),szSize);
            	}
            }else if(baseFileInfo.getFileType() == 1){
            	if(baseFileInfo.getSyncAction() == 2){
            		strtext2 = String.format("%s <br> JPEG  %s ",date,szSize );
            	}else{
            		strtext2 = String.format("%s <br> JPEG  %s ",date,szSize );
            	}
            }else if (baseFileInfo.getFileType() == 4){
            	// Folder rows have no date, so the first HTML line is left blank.
            	strtext2 = String.format(" <br>  %s %s ", String.format(m_context.getResources().getString(R.string.label_folder),baseFileInfo.getTotalPages()),szSize);
            }else{
            	if(baseFileInfo.getSyncAction() == 2) {
            		if(baseFileInfo.isEncrypted()) {
            			// Encrypted PDFs show the hyphen string in place of a page count. The
            			// &nbsp; entities keep the gap, because Html.fromHtml collapses runs of
            			// plain spaces.
            			strtext2 = String.format("%s <br> %s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s ",date,MainActivity.this.getString(R.string.file_page_Hyphen),szSize);
            		} else {
                        strtext2 = String.format("%s <br> %s ",date,szSize);
            		}
            	} else {
            		if(baseFileInfo.isEncrypted()) {
            			strtext2 = String.format("%s <br> %s &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; %s ",date,MainActivity.this.getString(R.string.file_page_Hyphen),szSize);
            		} else {
                        strtext2 = String.format("%s <br> %d %s  %s ",date,baseFileInfo.getTotalPages(),m_context.getResources().getString(R.string.label_page),szSize);
            		}
            	}
            }
            // A focusable button inside a list row would take focus and block item clicks on the
            // row itself.
            holder.cloudDownLoadIcon.setFocusable(false);
            holder.cloudDownLoadIcon.setOnClickListener(new CloudButtonListener(index));
            int iSyncStatus = baseFileInfo.getSyncStatus();
            int iSyncAction = baseFileInfo.getSyncAction();
            // Visibility matrix by sync action, then status. A status that no branch names leaves
            // the views as the recycled row had them.
            if(iSyncAction == 0){
            	if(iSyncStatus == 0 ){
                	if(baseFileInfo.getFileLocalType() == 1) {
                        holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.GONE);
                	} else {
                        holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.GONE);
                	}
                }else if(iSyncStatus == 3){
                    holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 7){
                    holder.downBar.setProgress(baseFileInfo.getProgress());
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else{
                    holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }
            }else if(iSyncAction == 1){
                if( iSyncStatus == 0 || iSyncStatus == 3){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                }else if(iSyncStatus == 2){
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    if(baseFileInfo.getFileType() != 3 && baseFileInfo.getFileType() != 4){
                        holder.text_Upload.setVisibility(View.GONE);
                        holder.downBar.setVisibility(View.VISIBLE);
                        holder.downBar.setProgress(baseFileInfo.getProgress());
                    }else{
                        holder.downBar.setVisibility(View.GONE);
                        holder.text_Upload.setVisibility(View.VISIBLE);
                        String strString = m_context.getResources().getString(R.string.str_uploading);
                        // str_uploading is a format string that takes the sync-list count for
                        // stacks and folders.
                        strString = String.format(strString, getSyncListSize(baseFileInfo));
                        holder.text_Upload.setText(strString);
                    }
                }else if(iSyncStatus == 1){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_wait);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 4){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_failed);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 5){
                	holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_network_failed);
                    holder.text_Upload.setText(strString);
                }
                else if(iSyncStatus == 7){
                    holder.text_Upload.setVisibility(View.GONE);
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.downBar.setProgress(baseFileInfo.getProgress());
                }
            }else if( iSyncAction == 6){
            	 if( iSyncStatus == 0 || iSyncStatus == 3){
            		 holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.GONE);
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                 }else if(iSyncStatus == 2){
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     if(baseFileInfo.getFileType() != 3 && baseFileInfo.getFileType() != 4){
                         holder.text_Upload.setVisibility(View.GONE);
                         holder.downBar.setVisibility(View.VISIBLE);
                         holder.downBar.setProgress(baseFileInfo.getProgress());
                     }else{
                         holder.downBar.setVisibility(View.GONE);
                         holder.text_Upload.setVisibility(View.VISIBLE);
                         String strString = m_context.getResources().getString(R.string.str_uploading);
                         strString = String.format(strString, getSyncListSize(baseFileInfo));
                         holder.text_Upload.setText(strString);
                     }
                 }else if(iSyncStatus == 1){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_wait);
                     holder.text_Upload.setText(strString);
                 }else if(iSyncStatus == 4){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_failed);
                     holder.text_Upload.setText(strString);
                 }else if(iSyncStatus == 5){
                 	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setVisibility(View.GONE);
                     holder.text_Upload.setVisibility(View.VISIBLE);

                     String strString = m_context.getResources().getString(R.string.str_upload_network_failed);
                     holder.text_Upload.setText(strString);
                 }
                 else if(iSyncStatus == 7){
                     holder.text_Upload.setVisibility(View.GONE);
                     holder.downBar.setVisibility(View.VISIBLE);
                     holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
                     holder.downBar.setProgress(baseFileInfo.getProgress());
                 }
            }else if(iSyncAction == 2 || iSyncAction == 7) {
            	// Actions 2 and 7 share the status handling below and differ only in the cloud
            	// icon: visible for 7, hidden for 2.
            	if(iSyncAction == 7)
            		holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
            	if(iSyncAction == 2){
            		holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
            	}
            	if(iSyncStatus == 0){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
            	}else if(iSyncStatus == 2){
            		if(baseFileInfo.getFileType() == 3 || baseFileInfo.getFileType() == 4){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);
                    String strString = m_context.getResources().getString(R.string.str_downloading);
                    // A null sync list is shown as 0.
                    if(baseFileInfo.m_syncList != null) {
                    	strString = String.format(strString, baseFileInfo.m_syncList.size());
                    }
                    else {
                    	strString = String.format(strString,0);
                    }
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.text_Upload.setVisibility(View.GONE);
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.downBar.setProgress(baseFileInfo.getProgress());
            	}
            	}else if(iSyncStatus == 1){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_wait);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 5){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_network_failed);
                    holder.text_Upload.setText(strString);
                }else if(iSyncStatus == 7){
                    // Progress is capped at 100. A reported 130 is drawn as 100.
                    holder.downBar.setProgress((baseFileInfo.getProgress() <= 100 ? baseFileInfo.getProgress() : 100));
                    holder.downBar.setVisibility(View.VISIBLE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 3){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
                }else if(iSyncStatus == 4){
                    holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_download_failed);
                    holder.text_Upload.setText(strString);
                }
            }else if(iSyncAction == 5){
            	// Action 5 always shows the cloud icon. Only statuses 7 and 1 show progress or
            	// text.
            	holder.cloudDownLoadIcon.setVisibility(View.VISIBLE);
            	if(iSyncStatus == 7){
            		holder.downBar.setProgress((baseFileInfo.getProgress() <= 100 ? baseFileInfo.getProgress() : 100));
            		holder.downBar.setVisibility(View.VISIBLE);
            		holder.text_Upload.setVisibility(View.GONE);
            	}else if(iSyncStatus == 1){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_upload_wait);
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.GONE);
            	}
            }
            //folder
            if(baseFileInfo.getFileType() == 4){
            	// For folders this overrides whatever the sync branches above set. A non-empty
            	// sync list shows the uploading count, otherwise both indicators are hidden.
            	if(getSyncListSize(baseFileInfo) > 0){
            		holder.downBar.setVisibility(View.GONE);
                    holder.text_Upload.setVisibility(View.VISIBLE);

                    String strString = m_context.getResources().getString(R.string.str_uploading);
                    strString = String.format(strString, getSyncListSize(baseFileInfo));
                    holder.text_Upload.setText(strString);
            	}else{
            		holder.downBar.setVisibility(View.GONE);
            		holder.text_Upload.setVisibility(View.GONE);
            	}
            }
            //image stack names with an extension are shown without it
            if( baseFileInfo.getFileType() == 3 && baseFileInfo.getName().lastIndexOf(".") != -1 )

            holder.text01.setText(baseFileInfo.getName().substring(0,baseFileInfo.getName().lastIndexOf(".")));
            else if(baseFileInfo.getFileType() == 4){
            	// Folder names go to their own text view. For stacks only the part after the last
            	// dot is dropped, so "a.b.jpg" becomes "a.b".
            	holder.text01_folder.setText(baseFileInfo.getName());
            }
            else{
            holder.text01.setText(baseFileInfo.getName());
            }
            //set folder show text position
            if(baseFileInfo.getFileType() == 4){
            	// Exactly one of the two name views is visible per row. Both are set each time
            	// because rows are recycled across types.
            	holder.text01_folder.setVisibility(View.VISIBLE);
            	holder.text01.setVisibility(View.INVISIBLE);
            }else{
            	holder.text01_folder.setVisibility(View.INVISIBLE);
            	holder.text01.setVisibility(View.VISIBLE);
            }

            // strtext2 is HTML: the <br> splits date and size onto two lines.
            holder.text02.setText(Html.fromHtml(strtext2));
            if(m_bEditActivity){
               holder.cBox.setChecked(this.list.get(index).isChecked());
            } else {
               holder.cBox.setChecked(false);
            }

            Bitmap icon=null, typeicon=null;
            // Without a thumbnail the spinner shows as a placeholder, except for cloud-only items
            // (action 2), which have no local file.
            if(!baseFileInfo.isThumbnailAvail()) {
                holder.icon.setVisibility(View.VISIBLE);
                if(baseFileInfo.getSyncAction() == 2) {
                	holder.progressBar.setVisibility(View.INVISIBLE);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                switch (baseFileInfo.getFileType()) {
                case 1:
                    typeicon = bmJpg;

                    // With cloud sync on, an item not yet downloaded gets the undownloaded
                    // placeholder in place of a thumbnail.
                    if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                      && iSyncAction == 2
                      ){
                    	holder.icon.setVisibility(View.VISIBLE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                    }

                	break;
                case 2:
                    typeicon = bmPDF;
                    if(baseFileInfo.isEncrypted()) {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.progressBar.setVisibility(View.GONE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.passwordlock);
                    } else {
                        if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                          && iSyncAction == 2
                          ){
                        	holder.icon.setVisibility(View.VISIBLE);
                            icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                        }
                    }
                    break;
                case 4:
                    icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal);
                	break;
                case 3:
                    typeicon = bmJpgStack;
                    if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                      && iSyncAction == 2
                      ){
                    	holder.icon.setVisibility(View.VISIBLE);
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.undownloadthumnail);
                    }
                	break;
                default:
                	break;
                }
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
                icon = imgUtils.combinateFrame(BitmapFactory.decodeFile(baseFileInfo.getThumbnailPathName()),
                            1, 1, Color.GRAY);
                // If no framed thumbnail comes back, a generic type icon is used and typeicon
                // stays null, so no type badge is drawn.
                if (icon != null) {
                    switch (baseFileInfo.getFileType()) {
                    case 1:
                        typeicon = bmJpg;
                    	break;
                    case 2:
                        typeicon = bmPDF;
                    	break;
                    case 4:
                    	break;
                    case 3:
                        typeicon = bmJpgStack;
                    	break;
                    default:
                    	break;
                	}
                } else {
                    switch (baseFileInfo.getFileType()) {
                    case 1:
                    	icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.jpg48 );
                    	break;
                    case 2:
                    	if(baseFileInfo.isEncrypted()) {
                    		icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.passwordlock);
                    	} else {
                    		icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.pdf48 );
                    	}
                    	break;
                    case 4:
                        icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal);
                    	break;
                    case 3:
                    	icon = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.jpg48);
                    	break;
                    default:
                    	break;
                	}
                }
            }
            // With sync off, the cloud icon and upload text are hidden whatever the sync branches
            // set.
            if (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                holder.icon.setImageBitmap(icon);
                holder.icon_type.setImageBitmap(typeicon);
                holder.text_Upload.setVisibility(View.INVISIBLE);
                holder.icon_type.setVisibility(View.VISIBLE);
            } else {

                holder.icon_type.setImageBitmap(typeicon);
                holder.icon_type.setVisibility(View.VISIBLE);

                // Local-only items (local type 1) never show the cloud download icon.
                if (this.list.get(index).getFileLocalType() == 1) {
                    holder.icon.setImageBitmap(icon);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                }

                // In cloud mode folder rows always use the folder icon and hide the badge, both
                // progress views, the cloud icon and the second line.
                if(this.list.get(index).getFileType() == 4){

                	holder.icon.setImageBitmap(BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder_normal));
                	holder.icon_type.setVisibility(View.INVISIBLE);
                	holder.downBar.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.cloudDownLoadIcon.setVisibility(View.INVISIBLE);
                    holder.text02.setVisibility(View.INVISIBLE);

                }else{

                holder.icon.setImageBitmap(icon);
                // Brings back the second line that a recycled folder row had hidden.
                holder.text02.setVisibility(View.VISIBLE);
                }
            }
            }

            final BaseFileInfo info = this.list.get(index);

            // In edit mode this writes back the value just read from the item. Otherwise it clears
            // the item's check flag.
            info.setCheck(holder.cBox.isChecked());
            if(m_bEditActivity) {
                // Reinstalled on every bind so a recycled checkbox acts on the current item. Add
                // and remove must use the same key rule, or entries stay behind in m_edit_list.
                holder.cBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if(info.isChecked()) {
                            info.setCheck(false);
                            if(info.getSyncAction() == 2)
                                m_edit_list.remove(info.getRemotePath());
                            else
                                m_edit_list.remove(info.getFullPathName());
                        } else {
                            info.setCheck(true);
                            if(info.getSyncAction() == 2)
                                m_edit_list.put(info.getRemotePath(), info);
                            else
                                m_edit_list.put(info.getFullPathName(), info);
                        }
                    }
                });
                // setChecked above runs before this listener is replaced, so rebinding a recycled
                // row can fire the previous binding's listener. The Handler is bound to the
                // calling thread's looper, and setEditButton runs 100 ms later on it.
                holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setEditButton();
                            }
                        }, 100);
                    }
                });
            }
            return view;
        }
	
		private String getTime(Date date){
			
			String datePattern = "";
			String timePattern = "";
			String fullPattern = "";
			
			// The localized date text becomes the start of the pattern. The time part follows the
			// device setting, e.g. " 14:05:09" in 24-hour mode, otherwise " 02:05:09 PM".
			java.text.DateFormat df = DateFormat.getDateFormat(MainActivity.this);
			datePattern = df.format(date);
			
            if(DateFormat.is24HourFormat(MainActivity.this)){
            	timePattern=" HH:mm:ss";
            }
            else{
            	timePattern=" hh:mm:ss a";
            }
        	fullPattern = datePattern+timePattern;
            SimpleDateFormat mDateFormat = new SimpleDateFormat(fullPattern);
            
            return mDateFormat.format(date);	
	    }
		
		private int getSyncListSize(BaseFileInfo fileinfo){
			int syncListSize = 0;
			
			if(fileinfo == null){
				return syncListSize;
			}
			
			if(CloudAPIManager.m_synclist.size()<=0)
				return syncListSize;
			
			// A type 3 entry with sync action 1 or 6 counts its own m_syncList; every other entry
			// scans the global sync list for action 1 or 6 entries. Null input or an empty global
			// list gives 0.
			if(fileinfo.getFileType()==3 && (fileinfo.getSyncAction()==1 || fileinfo.getSyncAction()==6)){
				if(fileinfo.m_syncList!=null && fileinfo.m_syncList.size()>0)
					syncListSize+=fileinfo.m_syncList.size();
			}
			else{
				for (int i=0; i<CloudAPIManager.m_synclist.size(); ++i){
					if(CloudAPIManager.m_synclist.get(i).getSyncAction()==1 ||
							CloudAPIManager.m_synclist.get(i).getSyncAction()==6){
						
						if (CloudAPIManager.m_synclist.get(i)==null || CloudAPIManager.m_synclist.get(i).getFullPathName()==null) {
							MyLog.addLog("MainActivity","@getSyncListSize getFullPathName or m_synclist.get(i) is null ", false);
							continue;
						}
						
						if (fileinfo.getFileType()==4) {
							// The trailing separator limits matches to entries under this path:
							// "/a/b" matches "/a/b/c.jpg" but not "/a/bc.jpg".
							if (CloudAPIManager.m_synclist.get(i).getFullPathName().contains(fileinfo.getFullPathName() + File.separator))
								syncListSize++;
						} else {
							if (CloudAPIManager.m_synclist.get(i).getFullPathName().equals(fileinfo.getFullPathName()))
								syncListSize++;
						}
					}
				}
			}
			
			return syncListSize;
			
		}
			
		
		private void setEditButton(){
			if (EditActivity.button_delete == null || EditActivity.button_move == null)
				return;
			
			// An empty edit selection shows both buttons disabled and gray; any selection enables
			// them. Nothing is done until both buttons exist.
			if(MainActivity.m_edit_list.size()<=0){
				if(EditActivity.button_delete != null && EditActivity.button_move != null){
					EditActivity.button_delete.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multidelete_disabled), null, null);
					EditActivity.button_move.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multimove_disabled), null, null);
					EditActivity.button_delete.setTextColor(Color.GRAY);
					EditActivity.button_move.setTextColor(Color.GRAY);
					EditActivity.button_delete.setBackgroundResource(R.color.bottom_bar_gray);
					EditActivity.button_move.setBackgroundResource(R.color.bottom_bar_gray);
				}
			}
			else{
				EditActivity.button_delete.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multidelete_up), null, null);
				EditActivity.button_delete.setBackgroundResource(R.drawable.selector);
				EditActivity.button_delete.setTextColor(MainActivity.this.getResources().getColor(R.color.title_text_black));
				EditActivity.button_move.setCompoundDrawablesWithIntrinsicBounds(null, MainActivity.this.getResources().getDrawable(R.drawable.multimove_up), null, null);
				EditActivity.button_move.setBackgroundResource(R.drawable.selector);
				EditActivity.button_move.setTextColor(MainActivity.this.getResources().getColor(R.color.title_text_black));
			}
		}
		
		
		private void replaceFileList(ArrayList<BaseFileInfo> localFileInfoList, ArrayList<BaseFileInfo> cloudFileInfoList){
			if(cloudFileInfoList==null || localFileInfoList==null)
				return;
			
			BaseFileInfo cloudfile = null;
			BaseFileInfo localfile = null;
		
			for(int i=0; i<cloudFileInfoList.size(); i++){
				for(int j=0; j<localFileInfoList.size(); j++){
					
					cloudfile = cloudFileInfoList.get(i);
					localfile = localFileInfoList.get(j);
					
					if (cloudfile.getFullPathName() == null || localfile.getFullPathName() == null)
						continue;
					
					// The first local entry with the same local type and path is removed and the
					// cloud object is appended at the end, so replaced entries move to the tail.
					// The break keeps j from running on after the list has shifted.
					if((cloudfile.getFileLocalType() == localfile.getFileLocalType()) && cloudfile.getFullPathName().equals(localfile.getFullPathName())){
						localFileInfoList.remove(j);
						localFileInfoList.add(cloudfile);
						break;
					}
				}
			}
		}
		
		private void replaceFileList(ArrayList<BaseFileInfo> localFileInfoList, LinkedList<BaseFileInfo> cloudFileInfoList){
			if(cloudFileInfoList==null || localFileInfoList==null)
				return;
			
			BaseFileInfo cloudfile = null;
			BaseFileInfo localfile = null;
			for(int i=0; i<cloudFileInfoList.size(); i++){
				for(int j=0; j<localFileInfoList.size(); j++){
					
					cloudfile = cloudFileInfoList.get(i);
					localfile = localFileInfoList.get(j);
					
					if (cloudfile.getFullPathName() == null || localfile.getFullPathName() == null)
						continue;
					
					if((cloudfile.getFileLocalType() == localfile.getFileLocalType()) && cloudfile.getFullPathName().equals(localfile.getFullPathName())){
						
						localFileInfoList.remove(j);
						localFileInfoList.add(cloudfile);
						
						break;
					}
				}
			}
		}
		
		public void updateAdaptor()
		{
			ArrayList<BaseFileInfo> cloudOnlyFileInfoList = new ArrayList<BaseFileInfo>();
			ArrayList<BaseFileInfo> cloudFileInfoList = new ArrayList<BaseFileInfo>();
			FileManager fileManager = FileManager.getInstance(m_context);
			
			
				if(m_cloudPreferenceInfo.getCloudType().equals("Do not sync")){//do not sync
					fileManager.initWithFilter(m_context.getApplicationContext(),m_txtSearch.getText().toString(), false, null);
				}else{
					// The last entry of mTraceList is the folder being shown, so the trace list
					// must not be empty here.
					fileManager.initWithFilter(m_context.getApplicationContext(),m_txtSearch.getText().toString(), false, FileManager.mTraceList.get(FileManager.mTraceList.size()-1));
					FileManager.mCloudFileList.clear();
					fileManager.getCloudFilesFromDB(FileManager.mCloudFileList, FileManager.mTraceList.get(FileManager.mTraceList.size()-1));
					
					BaseFileInfo fileinfo = null;
					
					for(int i=0; i<FileManager.mCloudFileList.size(); i++){
						fileinfo = FileManager.mCloudFileList.get(i);
			
						if(fileinfo==null)
							continue;
					
						if(fileinfo.getFileType()!=3){
							if(fileinfo.getName().toUpperCase().contains(m_txtSearch.getText().toString().toUpperCase()) )
								cloudFileInfoList.add(fileinfo);
						}else{
							// Type 3 names are matched without the text after the last dot, so
							// "SCAN.SSJPGS" does not match a search for "SSJ".
							String tmpName=fileinfo.getName().toUpperCase().substring(0, fileinfo.getName().lastIndexOf("."));
							if(tmpName.contains(m_txtSearch.getText().toString().toUpperCase())){
								cloudFileInfoList.add(fileinfo);
							}
						}
					}
					
					// These lists are emptied before classifyFileInfo so entries from an earlier
					// refresh do not remain.
					if(!FileManager.mCloudFileOnlyList.isEmpty())
						FileManager.mCloudFileOnlyList.clear();
					
					if(!FileManager.mLocalFileOnlyList.isEmpty())
						FileManager.mLocalFileOnlyList.clear();
					
					if(!FileManager.mBothFileList.isEmpty())
						FileManager.mBothFileList.clear();

					
					//classify file into: onlycloud list prestoredlist both list
					m_camManager.classifyFileInfo(cloudFileInfoList, fileManager.getList(), FileManager.mCloudFileOnlyList, FileManager.mLocalFileOnlyList, FileManager.mBothFileList);
					
					// One-shot step: objects queued in m_synclist take the place of their fresh
					// copies, so the list shows their sync state. The flag is cleared so later
					// refreshes skip this.
					if(m_isNeedReplaces){
						replaceFileList(FileManager.mCloudFileOnlyList, CloudAPIManager.m_synclist);
						replaceFileList(FileManager.mLocalFileOnlyList, CloudAPIManager.m_synclist);
						replaceFileList(FileManager.mBothFileList, CloudAPIManager.m_synclist);
						m_isNeedReplaces = false;
					}
				
					// Only entries not queued for sync get the default state for their list:
					// cloud-only 2, local-only 1, both 0, all with status 0. Queued entries keep
					// their action and status.
					for(int i=0; i<FileManager.mCloudFileOnlyList.size(); i++){
						fileinfo = FileManager.mCloudFileOnlyList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(2);
							fileinfo.setSyncStatus(0);
						}
						fileinfo.setThumbnailAvail(false);
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					for(int i=0; i<FileManager.mLocalFileOnlyList.size(); i++){
						fileinfo = FileManager.mLocalFileOnlyList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(1);
							fileinfo.setSyncStatus(0);
						}
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					for(int i=0; i<FileManager.mBothFileList.size(); i++){
						fileinfo = FileManager.mBothFileList.get(i);
						if (!CloudAPIManager.m_synclist.contains(fileinfo)) {
							fileinfo.setSyncAction(0);
							fileinfo.setSyncStatus(0);
						}
						cloudOnlyFileInfoList.add(fileinfo);
					}
					
					// getList() is emptied before sortFileList; list then refers to whatever
					// getList() holds after sorting.
					fileManager.getList().clear();
					FileManager.mTempFileList = cloudOnlyFileInfoList;
					FileManager.sortFileList();
					list = fileManager.getList();
			  }
				
			  // Runs in both branches, so search results also point to the objects now held in
			  // mTempFileList.
			  replaceFileList(FileManager.mSearchFileList,FileManager.mTempFileList);
		}
		
		public long getItemId(int position) { 
	        return position; 
	    } 
		
		private class CloudButtonListener implements View.OnClickListener {
			private int position;
			
			/**
			 * The position is fixed when the listener is made, so it must still point to the same
			 * item when clicked.
			 */
			public CloudButtonListener(int pos) {
				position = pos;
			}
			public void onClick(View v) {
				if(CloudAPIManager.isNetworkAvailable(m_context)){
					// The item is queued with action 2 only when the network is available;
					// otherwise a message is shown for 5000 ms.
					m_camManager.addFileInfo(list.get(position), 2, 1);
					notifyDataSetChanged();
				}
				else{
					String notifyStr = m_context.getResources().getString(R.string.msg_sync_network_connect_failed);
					MyToast.showMyToastOrDialog(ServiceBindActivity.curContext, notifyStr, 5000);
				}
			}
			
		}
	
		private class UpdateButtonClickListener implements View.OnClickListener {
			private int position = 0;
			private ArrayList<BaseFileInfo> localList = null;
			private ArrayList<BaseFileInfo> cloudList = null;
			private PopupWindow popupWindow = null;
			
			public UpdateButtonClickListener(int pos) {
				position = pos;
			}
			
			private void showPupWindow(final int[] windowPos){
				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				final View contentView = inflater.inflate(R.layout.pupwindowcontentview, null);
				TextView uploadTV  = (TextView)contentView.findViewById(R.id.pupwindow_upload_text);
				TextView downloadTV = (TextView)contentView.findViewById(R.id.pupwindow_download_text);
				contentView.setFocusable(true);
				
				final BaseFileInfo baseFile = list.get(position);
				uploadTV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							// Upload queues action 6 and download action 7; each closes the popup
							// and refreshes the rows.
							list.get(position).setSyncAction(6);
							m_camManager.addFileInfo(list.get(position), 6, 1);
							popupWindow.dismiss();
							notifyDataSetChanged();
					}
				});
				downloadTV.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
							BaseFileInfo baseFileInfo = list.get(position);
							baseFileInfo.setSyncAction(7);
							m_camManager.addFileInfo(baseFileInfo, 7, 1);
							popupWindow.dismiss();
							notifyDataSetChanged();
					}
				});
				
				View parentView = null;
				parentView=inflater.inflate(R.layout.main, null);
				 
				popupWindow = new PopupWindow( contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupWindow.setFocusable(true);
				// A background drawable is set so that touching outside the popup or pressing back
				// dismisses it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					public void onDismiss() {
						if (localList!=null) {
							localList.clear();
						}
						if (cloudList!=null) {
							cloudList.clear();
						}
					}
				});
				// getHeight() returns the WRAP_CONTENT value (-2) given to the constructor, so y
				// ends 2 px below the button's bottom edge; a button at (100,500) sized 80x40 puts
				// the popup at x=140, y=542.
				popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, windowPos[0]+windowPos[2]/2,windowPos[1]-popupWindow.getHeight()+windowPos[3]);
			}
			
			public void onClick(View v) {
				
				// Slots 0 and 1 get the screen position; slots 2 and 3 carry the width and height
				// to showPupWindow.
				int[] location = new int[4];
				v.getLocationOnScreen(location);
				location[3] = v.getHeight();
				location[2] = v.getWidth();
				showPupWindow(location);
			}
			
		}
    }

	private class DeleteTask extends AsyncTask<Object, Object, Boolean>{
		
		private BaseFileInfo baseFile;
		private DeleteTask(BaseFileInfo bf){
			baseFile = bf;
		}
		@Override
		protected void onPreExecute() {
			// The current status is kept so onPostExecute can restore it after the temporary
			// status 7.
			this.baseFile.setPreSyncStatus(baseFile.getSyncStatus());
			this.baseFile.setSyncStatus(7);
			progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
			m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			baseFile.setSyncStatus(baseFile.getPreSyncStatus());
			baseFile.setPreSyncStatus(0);
			if (result) {
				// The item is dropped from every list holding it only when the cloud delete
				// succeeded; message 5 is sent either way.
				if (FileManager.mSearchFileList != null)
					FileManager.mSearchFileList.remove(baseFile);
				
				FileManager.mTempFileList.remove(baseFile);
				
				CloudAPIManager.m_synclist.remove(baseFile);
			}
			
			// m_pDialog is shared by both tasks; clearing it after dismissing keeps a later check
			// from dismissing it again.
			if(m_pDialog!=null){
				m_pDialog.dismiss();
				m_pDialog = null;
			}
			
			updataDataChangeHandler.sendEmptyMessage(5);
			
			super.onPostExecute(result);
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean result = m_camManager.deleteCloudFile(baseFile);
			// For type 3, the local copy is deleted only after the cloud delete succeeds.
			if(result && baseFile.getFileType() == 3){
				FileManager fm = FileManager.getInstance(curContext);
				fm.deleteFile(curContext, baseFile);
			}
			return result;
		}
		
		
	}
	private class RenameTask extends AsyncTask<Object, Object, Integer>{
		private BaseFileInfo baseFile=null;
		private String newName=null;
		
		public RenameTask(BaseFileInfo bf, String newNameStr){
			baseFile = bf;
			newName = newNameStr;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// Codes not listed leave the status at 7, the value set in onPreExecute.
			switch(result){
				case 1:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					baseFile.setPreSyncStatus(0);
					m_adapter.notifyDataSetChanged();
				break;
				case 2: 
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					m_adapter.notifyDataSetChanged();
				break;
				case 4:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					updataDataChangeHandler.sendEmptyMessage(8);
				break;
				// Code 6 means the new name already exists in the cloud; the name has already been
				// restored in doInBackground.
				case 6:
					baseFile.setSyncStatus(baseFile.getPreSyncStatus());
					updataDataChangeHandler.sendEmptyMessage(9);
				break;
			}
			
			if(m_pDialog!=null){
				m_pDialog.dismiss();
				m_pDialog = null;
			}
			
			allowScreenRotate();
		}
	
		@Override
		protected void onPreExecute() {
			//for hide virtual Keyboard
			super.onPreExecute();
			this.baseFile.setPreSyncStatus(baseFile.getSyncStatus());
			this.baseFile.setSyncStatus(7);
			if(m_renameCloudFileET != null){
				InputMethodManager imm = (InputMethodManager) m_renameCloudFileET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_renameCloudFileET.getApplicationWindowToken(), 0);
			}
			if(baseFile.getFileType()==4){
				progressMsg = getResources().getString(R.string.msg_folder_renaming);
			}
			else{
				progressMsg = getResources().getString(R.string.msg_file_renaming);
			}
			// Rotation stays locked while the dialog is shown and is allowed again in
			// onPostExecute.
			forbitScreenRotate();
			m_pDialog = ProgressDialog.show(MainActivity.this, "", progressMsg, true);
		}
	
		@Override
		protected Integer doInBackground(Object... params) {
			
			
			int nCode = 1;
			
			String oriName = baseFile.getName();
			
			// The extension follows the file type, so "receipt" on a type 2 file becomes
			// "receipt.pdf"; type 4 gets none. FileManager.renameFile still receives the bare
			// newName.
			String saveName = newName;
			if (baseFile.getFileType() == 1)
				saveName += ".jpg";
			else if (baseFile.getFileType() == 2)
				saveName += ".pdf";
			else if (baseFile.getFileType() == 3)
				saveName += ".ssjpgs";
			
			// The new name is set before the cloud call and the old one kept in strOriName. Every
			// collision path restores the old name.
			baseFile.setStrName(saveName);
			baseFile.setStrOriName(oriName);
			
			int syncAction = baseFile.getSyncAction();
			boolean hasNestedFiles = false;
			if (baseFile.getFolderLevel() > 1)
				hasNestedFiles = true;
			
			if (baseFile.getFileType() == 4 ) {
				boolean isFolderExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
				if(!isFolderExist){
					// The current remote path is passed through this field for the duration of
					// renameCloudFile only and is reset to "" afterwards, whatever the result.
					baseFile.setOriDropboxRemotePath(baseFile.getRemotePath());
					nCode =  m_camManager.renameCloudFile(baseFile, hasNestedFiles);
	
					if (nCode == 1) {
						FileManager.renameFile(curContext, baseFile, newName);
					}
					baseFile.setOriDropboxRemotePath("");
					
				}
				else{
					baseFile.setStrName(baseFile.getStrOriName());
					baseFile.setStrOriName("");
					nCode = 6;
				}
			}else{
				// Sync actions not listed leave the new name set and return 1.
				switch(syncAction){
					case 0:
					case 5:
					case 6:
					case 7:
						boolean isFileExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
						if(!isFileExist){
							baseFile.setOriDropboxRemotePath(baseFile.getRemotePath());
							nCode =  m_camManager.renameCloudFile(baseFile, hasNestedFiles);
			
							if (nCode == 1) {
								FileManager.renameFile(curContext, baseFile, newName);
							}
							baseFile.setOriDropboxRemotePath("");
							
						}
						else{
							baseFile.setStrName(baseFile.getStrOriName());
							baseFile.setStrOriName("");
							nCode = 6;
						}
						break;
					case 1:
						//rename to local
						if(!FileManager.renameFile(curContext, baseFile, newName)){
							baseFile.setStrName(oriName);			
						}
						baseFile.setStrOriName("");
						break;
					case 2:
					{
						boolean isOldFileExist = CloudAPIManager.isNewNameExistInCloud(baseFile, saveName);
						if (!isOldFileExist) {
							nCode = m_camManager.renameCloudFile(baseFile, hasNestedFiles);
							if (nCode == 1) {
								if (baseFile.getFullPathName() != null && !baseFile.getFullPathName().equals("")) {
									// After a cloud-only rename the stored path gets the new name
									// in the same folder: "/x/a.pdf" becomes "/x/b.pdf".
									int iSeparator = baseFile.getFullPathName().lastIndexOf(File.separator);
									if (iSeparator!=-1) {
										String strPath = baseFile.getFullPathName().substring(0, iSeparator);
										strPath += File.separator + baseFile.getName();
										baseFile.setStrFullPathName(strPath);
									}
								}
								baseFile.setStrOriName("");
								baseFile.generateNameWithoutExt();
							}
						}
						else{
							baseFile.setStrName(baseFile.getStrOriName());
							baseFile.setStrOriName("");
							nCode = 6;
						}
						
						
					}
					break;
				}
			}
			

			return nCode;
		}
	}
}
