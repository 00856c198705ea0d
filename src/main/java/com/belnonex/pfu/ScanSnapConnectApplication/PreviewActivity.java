package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.EffectInVisiableHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory
{
	private FileManager m_fileManager;

	private static final int DIALOG_FILE_PASSWORD = 10;
	private static final String Tag = "PreviewActivity";
	private static final int SHOW_TOAST = 2;
	private static final int UPDATE_PROGRESS = 1;
	private static int m_displayW;
	private static int m_displayH;
	private static final int ACTION_RENAME_FILE = 0x01;
	private static final int ACTION_REQUIRE_PAGE = 0x02;
	/**
	 * Static and not final, so a change made by one instance is seen by all of them. Its starting
	 * value equals ACTION_REQUIRE_PAGE.
	 */
	private static int DLG_REQUEST_ID = 0x02;
	public static final int LOAD_CURRENT_PAGE = 0x01;
	public static final int LOAD_NEXT_PAGE = 0x02;
	public static final int LOAD_PRE_PAGE = 0x03;
	/**
	 * Static, so these references are shared by every instance and outlive any single activity.
	 * Whatever an earlier file left here remains until it is overwritten.
	 */
	public static BaseFileInfo m_fileInfo;
	public static BaseFileInfo m_fileInfoSel;
	public static ArrayList<BaseFileInfo> m_folderJPGList;
	public static ArrayList<String> m_jpglist;

	private static File m_fCacheDir;
	private static int m_nFileType;

	/**
	 * Plain Objects that hold no value, so they are only usable for their identity, such as a
	 * monitor. Being static, m_previewWaitObj and m_bDoFlip are each one instance shared by all
	 * activities, despite the flag-like name of the second.
	 */
	public static Object m_previewWaitObj = new Object();
	private static Object m_bDoFlip = new Object();

	private CloudAPIManager m_cloudApiManager;
	DocumentFile df;

	private HDPageView m_mainPageView;
	protected LinearLayout layout_back;
	private ImageSwitcher m_switcher;
	private ImageButton m_backImageButton;
	private ImageButton m_nextImageButton;
	private ImageButton m_rotateLeftButton;
	private ImageButton m_rotateRightButton;
	private ImageButton m_renameImageButton;
	private ImageButton m_sendImageButton;

	AlertDialog m_fileExistDlg;
	private static AlertDialog m_renameMenu;
	private static AlertDialog m_itemMenu;
	private AlertDialog m_uploadDlg;

	public static AlertDialog m_renameDlg;
	public static EditText m_renameText;

	public static AlertDialog m_saveErrDlg;

	public static final int MIN_SHOW_SEEK_BAR_PAGE_NUMBER = 2;
	private TextView m_textviewFileName;
	private EditInfoListManager m_fileEditInfoManager;
	private static final int GROWTH_VALUE = 250;
	private static final int TIME_INTERVAL = 30;

	private float mSeekScale;

	private static final int MILLISECONDS = 125;

	public static final int SEEK_BAR_MAX_PRO = 1000;
	private static final int MENU_ITEM_SHARE = 0x00;
	private static final int MENU_ITEM_RENAME = 0x01;
	/**
	 * Shares 0x01 with MENU_ITEM_RENAME, and MENU_ITEM_EDIT shares 0x00 with MENU_ITEM_SHARE. A
	 * clicked position alone therefore cannot tell these apart; it must be read against the menu
	 * that was shown.
	 */
	private static final int MENU_ITEM_MAIL = 0x01;
	private static final int MENU_ITEM_MOVE = 0x02;
	private static final int MENU_ITEM_EDIT = 0x00;
	private static final int MENU_ITEM_UPLOAD = 0x03;

	public static boolean m_bIsFileUpload = false;
	/**
	 * Message codes 501 to 504 in decimal, consecutive and distinct from UPDATE_PROGRESS (1) and
	 * SHOW_TOAST (2).
	 */
	private static final int BEGIN_LOAD_TITLE_PROGRESS = 0x1f5;
	private static final int LOADEING_TITLE_PROGRESS = 0x1f6;
	private static final int END_LOAD_TITLE_PROGRESS = 0x1f7;
	private static final int ON_PAUSE_TITLE_PROGRESS = 0x1f8;

	private ImageButton m_editSaveButton;
	private ImageButton m_editCancelButton;
	private ImageButton m_editDeleteButton;
	private LinearLayout m_editlLayout;
	private LinearLayout m_loadLin;
	private TextView m_loadHintTV;
	private ProgressBar m_loadPro;
	private LinearLayout m_loadHintLin;

	private static final int MOVE = 0;
	ProgressDialog m_moveFileprogDailog;

	private static final int NINETY_PERCENT_PROGRESS_CURRENT = 0x24;

	private boolean m_bPreviewMaking;

	public static boolean bOpenByOtherSoft;

	private String m_strFilePassword;
	private static boolean m_bPasswordOpen = false;

	public static boolean m_isRefresh;

	public static AlertDialog m_requireAlertDialog;
	public static EditText m_requirePageEdit;
	public static int m_nPageNo;

	public static boolean m_isLoadingHD;

	public static boolean bMoveSingleFileInFolder;

	/**
	 * Blank final, so each constructor has to set it. The same applies to toastMsg,
	 * moveFailRunnable and toastMsgForSaf.
	 */
	final Handler progressHandlerForSaf;

	private Handler progressHandler;

	private static Thread m_optThread = null;

	public static boolean m_bCancelDownload = false;

	public static boolean m_isEditView;

	private boolean m_bEdited;
	private AlertDialog m_backEditDlg;
	private AlertDialog m_cancelEditDlg;
	private ProgressDialog m_editSaveProDlg = null;
	private Handler m_updateSaveProHandler;
	private String m_strEditSavePro = null;

	/**
	 * Read once when the class is initialised, so a log path changed afterwards is not reflected
	 * here.
	 */
	public static final String SAVE_lOGPATH=PreferenceManager.getLogPath();
	private Timer m_PDFProTimer = null;
	private ProgressDialog m_progDailog;

	private ProgressDialog m_cancelProgDailog;

	private Dialog m_moveFailDlg;
	private String m_strMessage;
	private String m_strRemotePath;

	private String tempPath = "/.temp/detailtmp/";

	private boolean m_bNeedRelaod = true;

	private MyStoreData m_data = null;
	private Thread m_editOptThread = null;

	public String DlgshowingMsg = null;

	private static String m_strSrcFile;
	private boolean m_bShowMoveAnimation = true;


	private LinearLayout m_seekLinearLayout = null;
	private SeekBar m_pageSeekBar = null;
	private TextView m_textCurrentPageNo;

	private int m_nCurrentViewID = 0;
	/**
	 * Blank final with no initializer, so every constructor must assign it exactly once. The same
	 * holds for VIEW_ID_PREVIEW and the three FILE_ACTION_* codes, or the class does not compile.
	 */
	private final int VIEW_ID_LOAD;
	private final int VIEW_ID_PREVIEW;

	private static boolean m_bDelFirstPreview;
	private int m_nDownLoadPro;

	private BaseFileInfo m_conflictFileInfo;
	private BaseFileInfo m_fileInfoToChange;
	private ArrayList<BaseFileInfo> m_conflictFileList;
	private boolean m_bOnBackEdit;

	public boolean isBackAvailable;

	public boolean hasMeasured;

	private final int FILE_ACTION_DOWNLOAD;
	private final int FILE_ACTION_UPDATE;
	private final int FILE_ACTION_PREVIEW;
	private int m_nFileAction;

	private boolean clickFlag;
	private boolean drawOver;

	private android.view.View.OnClickListener m_rotateLeftListener;
	private android.view.View.OnClickListener m_rotateRightListener;
	private android.view.View.OnClickListener m_editDeleteListener;
	private android.view.View.OnClickListener m_editCancelListener;
	private android.view.View.OnClickListener m_editSaveListener;

	final Runnable toastMsg;

	private  Intent safReturnIntent;

	final Runnable moveFailRunnable;

	final Runnable toastMsgForSaf;

	ArrayList<String> m_previewList;

	private AlertDialog.Builder m_contextBuilder;
	private String[] m_editContextMenuItems;
	private String[] m_sendContextMenuItems;

	private AlertDialog m_replaceDlg;
	private ProgressDialog m_rotateProgressDlg;
	private ZoomControls m_zoomControls;

	private LinearLayout m_deleteMarkLayout;

	private ProgressDialog progDailog;

	private int m_current_progress;
	private int m_nPageNuRemain;
	private int m_nTotalPage;
	private EffectInVisiableHandler m_timeHandler;

	private boolean bFileOpen = false;
	private Thread m_threadPreviewMaking = null;
	private Bitmap m_bmpCurrent = null;
	private boolean m_bHDLoaded = false;
	private Bitmap m_bmpTempBitmap = null;
	private boolean m_isTitleLoder = false;
	private boolean m_bproDialogShow = false;
	private boolean m_bCancelProDialogShow = false;
	private Thread renameThread = null;
	private ArrayList<PointF> mListPageSize = new ArrayList<>();
	private Thread m_threadFlipMonitor = null;
	private Thread m_threadPrepareBackImgs = null;
	private boolean m_bMonitor = false;
	private Bitmap tmpBmp = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this instance, so
	 * anything posted to it runs on that thread.
	 */
	private Handler handler = new Handler();
	private String m_strFolderPath = null;
	private boolean m_bFinish = false;
	private Bitmap m_bmpRotateTemp = null;
	private AlertDialog m_fileModifiedDlg = null;
	private int m_nJPEGErrCnt = 0;
	private String m_strToastMessage = null;
	public int m_nLoadPosition = 0;
	private boolean m_bButtonPressed = false;

	private Handler pdfHandler;
	private String progressMsg;
	/**
	 * Not initialised here, so it stays null until assigned; synchronising on it before then
	 * throws NullPointerException. The same applies to m_cancelWaitObj.
	 */
	private Object m_passwordWaitObj;
	private Object m_cancelWaitObj;

}
