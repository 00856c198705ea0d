package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
	static final String[] CLOUD_TYPES = {"Do not sync", "Dropbox", "Sugarsync", "GoogleDrive", "OneDrive"};
	
	/******************************************************************************
	 * static data
	 ******************************************************************************/

	public static FileInfoListAdapter m_adapter;
	public static ProgressDialog mProgressDialog;
	public static boolean m_bBackPressed = false;
	public static boolean m_bDeleteFinish;
	public static boolean m_bMoved;
	public static boolean m_bThemeDark;
	public static boolean b_FileStartCreateThumb;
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
	public static boolean m_bEditActivity;
	public static boolean m_bDataMigrationActivity = false;
	public static Map<String, BaseFileInfo> m_edit_list = null;
	private static final int DIALOG_FILE_PASSWORD = 10;
	public static boolean m_bShowPasswordDlg = false;
	public static AlertDialog m_filePswDlg = null;
	public static EditText m_passwordText = null;
	public static Long m_JpegDate;
	public static Dialog m_deleteFileDlg = null;
	public static boolean m_bItemClicking = false;
	public static AlertDialog m_itemMenu;
	public static AlertDialog m_renameDlg;
	public static EditText m_renameText;
	public static AlertDialog m_cloudItemMenu = null;
	public static boolean m_bNeedDelInList = true;
	private static ArrayList<BaseFileInfo> m_arrayListKeepMove;
	private static Thread m_optThread;
	private static LoadFileTask m_loadFileTask;
	public static SearchFileTask m_searchFileTask;
	// session manager
	public static CloudAPIManager m_camManager = null;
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
	public static Boolean isNeedWait = false;

	// battery icons while not charging and while charging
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
	public static boolean m_bShowDataMigration = true;
	public static String DATA_MIGRATION_NOT_NEED = "data migration not need";
	/******************************************************************************
	 * Local Data
	 ******************************************************************************/
	private static ProgressDialog m_pDialog = null;
	public static TextView m_txtConection = null;
	public static TextView m_txtType = null;
	public static TextView m_txtBtnGroupTail;
	public static EditText m_txtSearch;
	public static Button m_btnScan;
	public static ImageButton m_btnBattery;
	private ImageView action_bar_back = null;
	private LinearLayout layout_back = null;

	HorizontalScrollView horizontalScrollView = null;

	//control for file list

	private List<String> folderListName = new ArrayList<String>();
	private List folderListPosition = new ArrayList();
	private List folderListY = new ArrayList();
	public String m_strCloudFileNewName = null;
	private ProgressDialog progDailog = null;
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
	private FileManager m_fileManager;
	private BaseFileInfo m_fileInfoSel;
	private BaseFileInfo rootFolder;
	private int m_nFileSelPos;

	private Bitmap bmJpg;
	private Bitmap bmJpgStack;
	private Bitmap bmPDF;

	private AlertDialog.Builder m_contextBuilder;
	private String[] m_contextFolderMenuItems;
	private String[] m_contextMenuItems;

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
	public ProgressDialog m_updateSingerlFileDialog;

	private Toolbar toolbar = null;
	public static boolean m_bSearching = false;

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
	private MyStoreData m_data = null;
	public String m_editSearch = null;
	private boolean isRestartedApp = true;
	private boolean isAppBackground = false;
	private boolean m_isNeedReplaces = false;
	private Context mSelfContext = null;
	private boolean isResponseTextChanged = true;
	public boolean isBackAvailable = true;
	public boolean isDoUpDateAdapter = true;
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
}
