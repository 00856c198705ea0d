/*
 * Shows the screen that appears when a scan stops on an error. It has an error message, a preview
 * of the last scanned page (or of the front and back pages), and stop and continue buttons whose
 * labels and enabled state follow a numeric error type. Service messages arrive in
 * onMessageHandle, and together with the buttons and the back key they can end the screen; the
 * ending paths set the m_bButtonPressed guard, so only the first of them takes effect. Continuing
 * normally just finishes the screen. Stopping runs exitScan or cancelScan on a worker thread,
 * which keeps or deletes the PDF or JPEG output and then calls backToScanBefore to return to the
 * reading screen. Across configuration changes, state, views and the current bitmap pass to the
 * next instance through MyStoreData, while the error type and two dialogs live in static fields.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.ActivityTask;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.graphics.xobject.PDCcitt;

/**
 * m_serviceBinder, m_serviceMessenger, curContext, m_bBacktobefore, m_bConfigurationChange and
 * m_managerDlg are not declared here, so they are inherited through ServiceBindActivity. The
 * service's messages reach this class through the onMessageHandle override.
 */
public class ScanErrActivity extends ServiceBindActivity implements View.OnClickListener,
														HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory
{
	private FrameLayout m_pageView;
	private TextView m_strFrontBackView;

	private HDPageView m_mainPageView;
	private TextView m_strNoPaperView;

	private Button m_stopButton;
	private Button m_continueButton;
	private LinearLayout m_errMsgLinearLayout;
	private TextView m_errMsgView;
	private TextView m_fileNameView;
	private LinearLayout m_noPagerLinearLayout;
	/**
	 * Shown only for the multi-feed error types by loadButton or loadStoreData, and hidden again
	 * by setTooManyFileErr.
	 */
	private TableLayout m_multiFileSaveLayout;

	/**
	 * Created with the activity on the thread that builds it. loadStoreData posts dialog
	 * restoration to it so the dialog opens after onCreate has returned.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Disconnection notice. It is kept in a field so onRetainCustomNonConfigurationInstance can
	 * dismiss it and ask the next instance to show it again.
	 */
	private AlertDialog wifiStopDlg = null;
	/**
	 * Text shown in m_errMsgView. Case 413 compares against it, and backToScanBefore checks it for
	 * the 2GB PDF message.
	 */
	private String m_strErrMsg ;

	/**
	 * Full display width in pixels. m_displayH is the height left for the page view: the display
	 * height minus m_nCutHeight, and for multi-feed types also minus the reverse drawable.
	 */
	public int  m_displayW = 0;
	public int m_displayH = 0;
	public int 	m_nCutHeight = 0; // pocket page空き位置算出用（ActionBarの高さ + title高さ + ボタン高さ）

	/**
	 * Error types arrive in the intent under SCAN_ERROR_TPYE. loadButton maps each type to button
	 * labels, and SCAN_ERROR_CANNOT_READ marks the state where continue presses and continue
	 * triggers are ignored.
	 */
	public static final int SCAN_NO_ERR = 0;         // No Err
	public static final int SCAN_CANCEL_READABLE = 1;         //Scan Cancel readable err.
	public static final int SCAN_ERROR_READABLE = 2;
	public static final int SCAN_ERROR_HOPPER_READABLE = 3;  //Scan hopper paper readable err.
	public static final int SCAN_ERROR_MULTI = 4;		//Scan hopper paper multi err.
	public static final int SCAN_ERROR_CANNOT_READ = 5;
	public static final int SCAN_CONTINUE_WAIT = 6;
	public static final int SCAN_ERROR_MULTI_NORN = 7;
	/**
	 * Static, so every instance shares one value. It is reassigned in each onCreate, from the
	 * extras or from retained data, and by several service messages.
	 */
	public static int	n_scanErrorTpye 	= 0;

	/**
	 * Keys read from the launching intent's extras in onCreate.
	 */
	public static final String SCAN_ERROR_TPYE = "scan_error_type";
	public static final String LAST_SAVED_FILE_PATH = "file_path";
	public static final String LAST_SAVED_FILE_NAME = "file_name";
	public static final String SCAN_ERROR_MSG = "scan_error_msg";
	/**
	 * Progress dialog shown while exitScan or cancelScan runs, and cleared by the worker. While it
	 * is non-null, case 309 ignores continue triggers.
	 */
	public static ProgressDialog cancelReadDialog = null;
	/**
	 * The delete-or-keep dialog. It is non-null only while open, which also blocks case 309; both
	 * of its buttons clear it before cancelScan runs.
	 */
	public static AlertDialog m_delteDlg;

	/**
	 * The previously shown bitmap, kept for one more load by loadPreviewBmps and then recycled on
	 * the following load or in onDestroy.
	 */
	private Bitmap m_bmpTemp = null;
	ArrayList<String> m_previewList = new ArrayList<String>();

	/**
	 * Paths of the pages to preview, indexed by m_nPageNo - 1. The multi-feed handling reads index
	 * 0 and, when getFaceToRead() returns 3, index 1.
	 */
	private ArrayList<String> m_filePathList = null;

	private ImageButton m_multiSwitch;

	/**
	 * Set in onCreate when the PDF creator reports an error other than -18. It makes stop and back
	 * exit without asking, makes exitScan delete the PDF, and turns the stop label into exit for
	 * SCAN_ERROR_CANNOT_READ.
	 */
	private boolean	m_bPDFCreateERR;

	/**
	 * Fetched only when the scan file type is 2 (PDF). m_bPDFCreated and m_strPDFPath are filled
	 * from the binder in doChildOnBindComplete, so before binding they stay false and empty.
	 */
	private PDFCreater m_Creator = null;
	private boolean m_bPDFCreated = false;
	private String m_strPDFPath = "";
	/**
	 * Set when MSG_REALSE_OWN arrives while SSDevCtl.TrigShutdown is false. backToScanBefore then
	 * sends message 401 to the service and clears this flag.
	 */
	private boolean m_bReConnect = false;
	/**
	 * Folder used by the JPEG save-together check in exitScan and cancelScan. It is set from the
	 * binder.
	 */
	private String m_strFolderPath;
	/**
	 * Height of the button strip in sp. It is converted to pixels with TypedValue.applyDimension
	 * and added to m_nCutHeight.
	 */
	private final int n_buttonHeight = 74;
	private Bitmap m_bmpCurrent;
	/**
	 * True while the user has tapped the error panel away. doFlip shows the no-paper panel only in
	 * this state.
	 */
	private boolean m_bErrMsgGone = false;
	/**
	 * isExternalAppCall() on this object decides whether preferences are rewritten and whether a
	 * reconnect is requested.
	 */
	private CarrySettingControl m_carraySettingControl;
	/**
	 * Guards against answering one error twice: stop, continue, back and the ending service
	 * messages each check it and then set it. setTooManyFileErr and onDestroy reset it.
	 */
	private boolean m_bButtonPressed = false;
	/**
	 * Remembers that a multi-feed type was overwritten by SCAN_ERROR_CANNOT_READ in case 200.
	 * cancelScan and doFlip still treat the paths as multi-feed pages when this is set.
	 */
	private boolean m_bMulErrChanged = false;
	private String m_strFileName;
	/**
	 * 1 when the colour mode is not 3, FILE_TYPE_TIFF otherwise. The value selects the decoding
	 * branch in loadPreviewBmp and whether imgUtils.setJpgFileInfo runs before a preview.
	 */
	private int m_nFileType;
	private static final int FILE_TYPE_TIFF = 6;
	private String m_strSrcFile;
	/**
	 * Full path of a single scratch .bmp file in the app cache directory, reused for every TIFF
	 * conversion and deleted after decoding.
	 */
	private String m_fCacheDir;
	private String Tag = "ScanErrActivity";
	/**
	 * Null on a first creation. It is non-null when onRetainCustomNonConfigurationInstance handed
	 * data to this new instance.
	 */
	private MyStoreData m_data = null;
	/**
	 * Number of previewable paths, and the 1-based index of the path shown.
	 */
	private int m_nTotalPage;
	private int m_nPageNo;
	private CheckBox m_mutlFieSaveCheckbox;
	private ScanSnapSettings m_scanSnapSettings;
	private TextView m_multFileSaveTitle;
	private boolean m_bExistPreviewActivity = false;
	/**
	 * Pixel budget for decoding a converted TIFF: 2552 × 4200 = 10,718,400 pixels, used to pick
	 * inSampleSize.
	 */
	private int m_nMaxWidth = 2552;
	private int m_nMaxHeight = 4200;
	private ErrMsgGesture mMyGuestureImp;
	private GestureDetector mGestureDetector;
	/**
	 * Makes the pre-draw listener measure the window only once.
	 */
	public boolean hasMeasured = false;

	/**
	 * Dispatches service messages by their what code, and every path returns false. The codes that
	 * end the error screen (406, 407, 427, 428, 309) check and then set m_bButtonPressed, so a
	 * later button press or message for the same error is ignored.
	 */
	@Override
	protected boolean onMessageHandle(Message msg) {
		//============================================================================
		//                     Parse ServiceHandler message from ScanSnap 　
		//============================================================================
		switch (msg.what){
		// The scanner asked to continue. Finishing this screen is the whole response, unless some
		// response already happened.
		case 406: // MSG_IX100_SCAN_CONTINUE
			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_IX100_SCAN_CONTINUE",false);
			if(m_bButtonPressed){
				MyLog.addLog(Tag, "scan trigger or stop button was already response",false);
				break;
			}
			m_bButtonPressed = true;

			finish();
			break;
		// Ignored if the activity is already finishing or already responded. The service's
		// hardware status wait is stopped before exitScan shows its progress dialog.
		case 407: // MSG_SCAN_END
			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_SCAN_END" + curContext,false);			

			if(this.isFinishing()){
				MyLog.addLog(Tag, "Check this activity is finishing , not response this message!!!",false);
				break;
			}
			if(m_bButtonPressed){
				MyLog.addLog(Tag, "scan trigger or continue button was already response",false);
				break;
			}
			m_bButtonPressed = true;

			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_SCAN_END : exist",false);
			if (m_serviceBinder != null) {
				m_serviceBinder.stopGetHardwareStatusWait();
			}
			exitScan();
			break;

		// Switches to the temperature-disconnect message only when a message exists and differs.
		// Emptying the continue label is the marker that case 200 checks, and the type becomes
		// SCAN_ERROR_CANNOT_READ, so continue presses and 309 triggers are ignored afterwards.
		case 413: // MSG_IX100_CHECK_TEMPERATURE_ALERT_DISCONNECTED
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_IX100_CHECK_TEMPERATURE_ALERT_DISCONNECTED message",false);
			String strErrMsg = getResources().getString(R.string.msg_temperature_warning_disconnect);
			if(m_strErrMsg != null && !m_strErrMsg.equals(strErrMsg)){
				m_strErrMsg = strErrMsg;
				m_errMsgView.setText(m_strErrMsg);
				m_continueButton.setText("");
				n_scanErrorTpye = SCAN_ERROR_CANNOT_READ;
				m_continueButton.setBackgroundResource(R.color.transparent_background_black);
				m_stopButton.setText(getString(R.string.scan_stop_button));
			}			
			break;

		case 308: // MSG_REALSE_OWN
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_REALSE_OWN message",false);
			// The reconnect flag is set only when the disconnect was not a triggered shutdown.
			// Execution then continues into the disconnect dialog and the shutdown handling below.
			if(!SSDevCtl.TrigShutdown){
				MyLog.addLog(Tag, "ScanErrActivity --> Receive keep alive disconnect message",false);
				m_bReConnect = true;
			}
			// falls through
		case 307: // MSG_WIFI_STOP
			// Reached directly for 307 or by falling through from 308. The dialog's OK button only
			// closes it, and the code goes on into the 200 case without a break.
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_WIFI_STOP message",false);
	        String msgErrStop = getString(R.string.err_msg_scansnap_disconnected);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(msgErrStop);
	        builder.setPositiveButton(getString(R.string.input_button_ok),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	        });

	        wifiStopDlg = builder.create();
	        wifiStopDlg.show();
			// falls through
		case 200: // MSG_CONNECT_SHUTDOWN
			// Reached for 200, 307 or 308. It does nothing more when the continue label is already
			// empty (set by 413, setTooManyFileErr or loadButton) or the type is already
			// SCAN_ERROR_CANNOT_READ, so the can-not-read marking happens once.
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_CONNECT_SHUTDOWN message",false);

			if(m_continueButton.getText().equals(""))
				break;

			if(n_scanErrorTpye == SCAN_ERROR_CANNOT_READ){
				break;
			}

			// Marks the service as unable to read for scanner types that contain one of the first
			// three strings. For the fourth string it does so only while this activity is not
			// finishing. Any exception while reading the type also sets the status.
			if (m_serviceBinder!= null) {
				PreferenceInfo info = PreferenceInfo.getInstance();
				try{
					if (info.getScannerType() != null)
					{
						if(info.getScannerType().contains("ix500") ||
						   info.getScannerType().contains("ix1500")||
						   info.getScannerType().contains("ix1600")){
							m_serviceBinder.setCanNotReadStatus(true);
						}
						else if(!this.isFinishing() && info.getScannerType().contains("ix100"))
						{
							m_serviceBinder.setCanNotReadStatus(true);
						}
					}
				}catch(Exception e){
					m_serviceBinder.setCanNotReadStatus(true);
				}
			}

			// Keeps the knowledge that the preview shows multi-feed pages before the type is
			// overwritten. cancelScan and doFlip rely on m_bMulErrChanged for this.
			if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN) {
				m_bMulErrChanged = true;
			}

			n_scanErrorTpye = SCAN_ERROR_CANNOT_READ;

			// The continue label keeps its text and is only greyed. Later 200 messages stop at the
			// type check above, and the continue listener ignores presses because of the new type.
			m_continueButton.setTextColor(Color.GRAY);
			m_continueButton.setBackgroundResource(R.color.transparent_background_black);

			break;

		// Back to a readable state: continue gets its label, dark text and selector background,
		// and is enabled.
		case 429: // MSG_SCAN_MODE_CHANGE_CONTINUOUS
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_SCAN_MODE_CHANGE_CONTINUOUS message",false);
			n_scanErrorTpye = SCAN_ERROR_HOPPER_READABLE;
			m_continueButton.setText(getResources().getString(R.string.scan_continue_button));
			m_continueButton.setTextColor(getResources().getColor(R.color.title_text_black));
			m_continueButton.setBackground(getResources().getDrawable(R.drawable.selector));
			m_continueButton.setEnabled(true);
			break;
			
		// Same error type as 429, but continue stays disabled with a plain background, so only
		// stop, back or another message can end the screen.
		case 430: // MSG_SCAN_MODE_CHANGE_MANUAL_FEED
			MyLog.addLog(Tag, "ScanErrActivity --> Receive MSG_SCAN_MODE_CHANGE_MANUAL_FEED message",false);
			n_scanErrorTpye = SCAN_ERROR_HOPPER_READABLE;
			m_continueButton.setText(getResources().getString(R.string.scan_continue_button));
			m_continueButton.setTextColor(getResources().getColor(R.color.title_text_black));
			m_continueButton.setBackgroundResource(R.color.transparent_background_black);
			m_continueButton.setEnabled(false);
			break;
		// End-without-continue from the service: after stopping the status wait, cancelScan(false)
		// keeps the scanned pages.
		case 427: // MSG_SCAN_END_NORN
			if(m_bButtonPressed){
				MyLog.addLog(Tag, "scan trigger or continue button was already response",false);
				break;
			}
			m_bButtonPressed = true;

			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_SCAN_END_NORN " + curContext,false);
			if (m_serviceBinder != null){
				m_serviceBinder.stopGetHardwareStatusWait();
			}
			
			cancelScan(false);
			break;
		// Cancel from the service: cancelScan(true) deletes the scanned pages or PDF.
		case 428: // MSG_SCAN_CANCEL_NORN
			if(m_bButtonPressed){
				MyLog.addLog(Tag, "scan trigger or continue button was already response",false);
				break;
			}
			m_bButtonPressed = true;

			MyLog.addLog(Tag, "Receive ConnectionManager.MSG_SCAN_CANCEL_NORN " + curContext,false);
			if (m_serviceBinder != null){
				m_serviceBinder.stopGetHardwareStatusWait();
			}

			cancelScan(true);
			break;
			
		case 309: // MSG_CONTINUE_READ
			// A continue trigger is ignored when reading is impossible, while the delete dialog or
			// the progress dialog is open, or after a response was already given.
			if(n_scanErrorTpye == SCAN_ERROR_CANNOT_READ || 
					m_delteDlg != null || 
					m_bButtonPressed ||
					cancelReadDialog != null){
				break;
			}
			m_bButtonPressed = true;
			MyLog.addLog(Tag, "ScanErrActivity : Receive continue read trigger!",false);
			if (m_serviceBinder != null) {
				// When checkFileCount rejects the count, the screen is not left. setTooManyFileErr
				// switches to the too-many-files error and resets m_bButtonPressed.
				if(!m_serviceBinder.checkFileCount(n_scanErrorTpye)){
					MyLog.addLog(Tag, "ScanErrActivity : Receive continue read trigger! Exceed 1000!" + m_serviceBinder,false);
					setTooManyFileErr();
					break;
				}
			}
			finish();
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// After the process is recreated, the static SplashActivity.m_isInitial is false. It is
		// restored from the flag written by onSaveInstanceState, and logging is reinitialised when
		// that flag was true.
		if(!SplashActivity.m_isInitial && null != savedInstanceState)
		{
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
			if(SplashActivity.m_isInitial)
			{
				MyLog.setContext(this);
				MyLog.initLogArray();
			}
		}

		MyLog.d(Tag, "onCreate");
		super.onCreate(savedInstanceState);
		// Still not initialised: return right after super.onCreate without building any UI.
		if(!SplashActivity.m_isInitial){
			return;
		}

		// Locks portrait except on ChromeOS or on extra-large screens. An IllegalStateException
		// from the request is only logged, so creation continues.
		if(!OSUtils.IsChromeOS() && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				!= Configuration.SCREENLAYOUT_SIZE_XLARGE){
			try{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}catch(IllegalStateException e){
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		}

		setTitle(getResources().getString(R.string.application_title_name));
		getWindow().setFlags(
		WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		customizedActionBar(R.string.application_title_name,
								R.drawable.icon1);

		setContentView(R.layout.scan_continue_stop_activity);

		m_multiFileSaveLayout = (TableLayout)findViewById(R.id.mutlSave);
		m_strFrontBackView = (TextView)findViewById(R.id.front_back);
		m_stopButton = (Button)findViewById(R.id.scan_stop);
		m_continueButton = (Button)findViewById(R.id.scan_continue);
		
		m_mutlFieSaveCheckbox = (CheckBox) findViewById(R.id.mutlfileSave);

		m_mutlFieSaveCheckbox.setOnClickListener(m_checkBoxListener);
		m_multFileSaveTitle = (TextView)findViewById(R.id.multifileName);
		// Tapping the title toggles the checkbox and stores the new state, the same as tapping the
		// checkbox through m_checkBoxListener.
		m_multFileSaveTitle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(m_mutlFieSaveCheckbox.isChecked()){
					m_mutlFieSaveCheckbox.setChecked(false);
				}
				else{
					m_mutlFieSaveCheckbox.setChecked(true);
				}
				boolean bcheck = m_mutlFieSaveCheckbox.isChecked();
				ScanSnapSettings scanSnapSettings = ScanSnapSettings.getInstance();
				scanSnapSettings.setMultiFileSave(bcheck);
			}
		});

		m_pageView = (FrameLayout)findViewById(R.id.PageView);
		m_mainPageView = (HDPageView)findViewById(R.id.ErrPageView);
		m_noPagerLinearLayout = (LinearLayout)findViewById(R.id.noPaperLin);
		m_strNoPaperView = (TextView)findViewById(R.id.noPaperMsg);
		m_errMsgLinearLayout = (LinearLayout)findViewById(R.id.errMsgLin);
		m_errMsgView = (TextView)findViewById(R.id.errMsg);
		mMyGuestureImp = new ErrMsgGesture();
		mGestureDetector = new GestureDetector(this, mMyGuestureImp);
		m_errMsgLinearLayout.setOnTouchListener(new clickListener());
		m_noPagerLinearLayout.setOnTouchListener(new clickListener());
		m_strFrontBackView.setOnTouchListener(new clickListener());
		m_fileNameView = (TextView)findViewById(R.id.Text_Title);
		m_scanSnapSettings = ScanSnapSettings.getInstance();

		m_carraySettingControl = CarrySettingControl.getInstance(this);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		ScanSnapSettings scanSnapSettings = ScanSnapSettings.getInstance();
		// Colour mode 3 selects the TIFF decoding path and prepares the scratch .bmp path. Any
		// other mode uses file type 1.
		if(scanSnapSettings.getColorMode() != 3){
			m_nFileType = 1;
		}
		else{
			m_nFileType = FILE_TYPE_TIFF;
			setConvertTiffToBitmapPath();
		}

		// scan file type 2: PDF
		if(scanSnapSettings.getScanFileType() == 2)
		{
			m_Creator = PDFCreater.getInstance();
		}

		m_multiSwitch = (ImageButton)findViewById(R.id.mutlFileSwitch);

		// The switch has two states: on page 1 it moves forward, on any other page it moves back.
		// With two paths it alternates between front and back.
		m_multiSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_nPageNo == 1){
					onNextShow();
				}
				else{
					onPreShow();
				}
			} 
		}); 

		final View content = getWindow().findViewById(android.R.id.content);
		// Runs before each draw. Only the first pass, after layout, measures the window and stores
		// the title height in PreferenceInfo for later creations. It also replaces m_displayH and
		// the page view height with measured values.
		content.getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener(){
						public boolean onPreDraw(){

							if(!hasMeasured){
								DisplayMetrics infotmp = new DisplayMetrics();  
								getWindowManager().getDefaultDisplay().getMetrics(infotmp);
								Rect rectangle = new Rect();
								Window window = getWindow();
								window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
								Rect rect = new Rect();
								getWindow().findViewById(android.R.id.content).getDrawingRect(rect);

								//コンテンツの開始位置を取得
								int top = getWindow().findViewById(android.R.id.content).getTop();

								// Example: a visible frame 1776 px high, a content rect 1632 px
								// high and a content top of 0 give a status bar of 144. With
								// heightPixels 1920, the title height is then 1920 − 1776 + 144 =
								// 288.
								int statusBarHeight = rectangle.height() - rect.height() - top;
								int titleHeight = infotmp.heightPixels - rectangle.height() + statusBarHeight;
								// title高さを保管
								PreferenceManager p_manager = PreferenceManager.getInstance(getApplication());
								PreferenceInfo info = p_manager.getInfo();
								info.setTitleHeight(titleHeight);

								m_displayW = infotmp.widthPixels;

								int actionBarHeight = 0;
								TypedValue tv = new TypedValue();

								if (getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
								        actionBarHeight += 
								        		TypedValue.complexToDimensionPixelSize(tv.data,infotmp);   
								}

								// Example: an action bar of 112 px, a title of 288 px and 74 sp at
								// scaledDensity 2.0 (148 px) give a cut of 548. On a 1920 px
								// display, m_displayH is 1372.
								m_nCutHeight = actionBarHeight + titleHeight + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, n_buttonHeight, infotmp);
								m_displayH =  infotmp.heightPixels - m_nCutHeight;

								m_mainPageView.setViewHeight(m_displayH);
								hasMeasured = true;
							}
							return true;  
					}   
		});

		// First estimate, computed at once from the title height stored by an earlier pre-draw
		// pass. The listener above overwrites it after the first layout.
		DisplayMetrics display = getResources().getDisplayMetrics();
		PreferenceManager p_manager = PreferenceManager.getInstance(getApplicationContext());
		PreferenceInfo info = p_manager.getInfo();

		m_displayW = display.widthPixels;

		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();

		if (getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
		        actionBarHeight += 
		        		TypedValue.complexToDimensionPixelSize(tv.data,display);   
		}

		m_nCutHeight = actionBarHeight + info.getTitleHeight() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, n_buttonHeight, display);
		m_displayH = display.heightPixels - m_nCutHeight;

		// When a PreviewActivity instance is still alive, pages are shown through setPreview
		// instead of setPage.
		if(ActivityTask.getInstance().isExitClassInstance(PreviewActivity.class)){
			m_bExistPreviewActivity = true;
		}

		// Non-null only after a configuration change. In that case the state, view states and
		// bitmap come from the previous instance instead of from the intent.
		m_data = (MyStoreData)getLastCustomNonConfigurationInstance();
		if(null != m_data)
		{
			loadStoreData();
			loadButton(n_scanErrorTpye);

			// Multi-feed types show an extra row, so the reverse drawable's intrinsic height moves
			// from the page view's space into the cut height.
			if(n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN)
			{
				Resources r = getResources();
				Drawable bmDraw = r.getDrawable(R.drawable.reverse);
				m_nCutHeight += bmDraw.getIntrinsicHeight();
				m_displayH -= bmDraw.getIntrinsicHeight();
			}

			m_mainPageView.setViewHeight(m_displayH);

			// Without a retained bitmap the page is reloaded from m_strSrcFile. Otherwise the
			// retained bitmap is shown again without decoding.
			if(m_bmpCurrent == null)
				doFlip();
			else
			{
				m_pageView.setVisibility(View.VISIBLE);

				if(!m_bExistPreviewActivity){
					m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, false, 0);               
				}
				else{
					m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, this);
				}

				m_mainPageView.postInvalidate();
				
				m_mainPageView.setOnClickListener(this);
				m_mainPageView.setOnPageMoveListener(this);
			}
		}
		else
		{
			// A fresh screen starts with the optional panels hidden. loadButton and doFlip reveal
			// the ones the error type and page need.
			m_multiFileSaveLayout.setVisibility(View.GONE);
			m_strFrontBackView.setText(getString(R.string.scan_page_front));
			m_strFrontBackView.setVisibility(View.GONE);

			m_pageView.setVisibility(View.GONE);
			m_noPagerLinearLayout.setVisibility(View.GONE);

			if (m_bmpCurrent != null){
				Log.w("debug", "OnCreate ----> bitmap is not null; recycle");
				m_bmpCurrent.recycle();
				m_bmpCurrent = null;			
			}

			m_filePathList = bundle.getStringArrayList("filePathList");
			m_strErrMsg = bundle.getString(SCAN_ERROR_MSG);

			n_scanErrorTpye = bundle.getInt(SCAN_ERROR_TPYE);

			m_strFileName = bundle.getString(LAST_SAVED_FILE_NAME);

			MyLog.addLog(Tag, "Err Msg is " + m_strErrMsg , false);
			MyLog.addLog(Tag, "Err Type is " + n_scanErrorTpye , false);
			MyLog.addLog(Tag, "File name is " + m_strFileName , false);

			if(scanSnapSettings.getScanFileType() == 2)
			{
				MyLog.addLog(Tag, "the m_Creator get is " + m_Creator, false);
				// Any checkError result other than 0 or 1 is logged. Every such result except -18
				// also sets m_bPDFCreateERR.
				if(m_Creator.checkError() != 0 && m_Creator.checkError() != 1){
					if(m_Creator.checkError() != -18)
						m_bPDFCreateERR = true;
					MyLog.addLog(Tag, "ScanErrActivity --> OnCreate : Check PDF Err", false);
				}
			}
			m_nPageNo = 1;

			// The first path is previewed first, and the page count is the list size. With no
			// list, m_strSrcFile stays null and doFlip shows no image.
			if(m_filePathList != null){
				m_strSrcFile = m_filePathList.get(0);
				m_nTotalPage = m_filePathList.size();
			}

			if(m_nFileType == 1 && m_strSrcFile != null && !m_strSrcFile.equals(""))
			{
	        	try {
	        		imgUtils.setJpgFileInfo(m_strSrcFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			loadButton(n_scanErrorTpye);

			if(n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN)
			{
				Resources r = getResources();
				Drawable bmDraw = r.getDrawable(R.drawable.reverse);
				m_nCutHeight += bmDraw.getIntrinsicHeight();
				m_displayH -= bmDraw.getIntrinsicHeight();
			}

			m_mainPageView.setViewHeight(m_displayH);

			doFlip();
		}

		if(m_strErrMsg != null){
			m_errMsgView.setText(m_strErrMsg);
		}

		if(m_strFileName != null && !m_strFileName.equals("")){
			m_fileNameView.setText(m_strFileName);
		}

		m_stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MyLog.addLog(Tag, "m_stopButton was pressed" + curContext,false);
				if(m_bButtonPressed){
					MyLog.addLog(Tag, "scan trigger or continue button was already response",false);
					return;
				}
				m_bButtonPressed = true;

				// Tells the service that stop was chosen and clears SSDevCtl.m_bEmergencyStopWait.
				// Both happen only when the binder is bound.
				if (m_serviceBinder!= null) {
					 m_serviceBinder.stopGetHardwareStatusWait();
					 m_serviceBinder.setEmergencyStopStopScan(true);
					 SSDevCtl.m_bEmergencyStopWait = false;
				}

				// Exits without asking when the stop label reads exit, when at most one page was
				// counted, or when PDF creation failed. Otherwise the user chooses between
				// deleting and keeping.
				if((m_stopButton.getText()!= null && m_stopButton.getText().equals(getString(R.string.scan_exit_button))) ||
					ConnectionManager.m_nCurPageNumber <= 1 || m_bPDFCreateERR){
					
					MyLog.addLog(Tag, "m_stopButton was pressed : exist",false);
					exitScan();
				}
				else{
					MyLog.addLog(Tag, "m_stopButton was pressed : show dlg",false);
					showDleteDlg();
				}

			}
		});

		m_continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				MyLog.addLog(Tag, "Continue button was pressed!",false);
				// Ignored while reading is impossible, while continue waits (SCAN_CONTINUE_WAIT),
				// or after another response.
				if(n_scanErrorTpye == SCAN_ERROR_CANNOT_READ ||
					n_scanErrorTpye == SCAN_CONTINUE_WAIT || 
					m_bButtonPressed){
					MyLog.addLog(Tag, "scan trigger or stop button was already response",false);
					return;
				}
				m_bButtonPressed = true;

				if (m_serviceBinder!= null) {
					 m_serviceBinder.setEmergencyStopContinueScan(true);
					 SSDevCtl.m_bEmergencyStopWait = false;
					 // Only within the file count allowed by checkFileCount does the screen send
					 // the continue trigger and finish. Otherwise it switches to the
					 // too-many-files error and stays open.
					 if(m_serviceBinder.checkFileCount(n_scanErrorTpye)){
							MyLog.addLog(Tag, "Continue button was pressed! : not exceed 1000",false);
							// 309: MSG_CONTINUE_READ
							Message msg = Message.obtain (null, 309);
			                // Broadcasts the continue trigger to the service's clients. If it also
			                // reaches this activity's handler, case 309 skips it because
			                // m_bButtonPressed is already set.
			                m_serviceBinder.sendMsgToClients(msg);
			                finish();
					 }
					 else{
						 MyLog.addLog(Tag, "Continue button was pressed! : Exceed 1000" + m_serviceBinder,false);
						 setTooManyFileErr();
					 }
				}
				else{
					// Without a bound service there is nothing to notify, so the screen just
					// closes.
					MyLog.addLog(Tag, "Continue button was pressed! m_serviceBinder is null;" ,false);
					finish();
				}
			}
		});
	}

	/**
	 * Turns the screen into a final can-not-read error after the file or page limit is hit, and
	 * shows only the last path as a single page. For PDF output, the pending multi-feed image (and
	 * the second one when getFaceToRead() returns 3) is added to the PDF first. That case reads
	 * index 1, so it needs two paths in m_filePathList.
	 */
	protected void setTooManyFileErr() {
		ScanSnapSettings scanSnapSettings = ScanSnapSettings.getInstance();
		if(scanSnapSettings.getScanFileType() == 2){
			String fname = m_filePathList.get(0);
			if(fname != null){
				File deleteFile = new File(fname);
				if(deleteFile.exists()){
						MyLog.addLog(Tag, "CancelScan :, add front multi file to add jpg is:" + fname,false);
						m_Creator.addImage(fname);
				}
			}

			if(scanSnapSettings.getFaceToRead() == 3){
				fname = m_filePathList.get(1);
				if(fname != null){
					File deleteFile = new File(fname);
					if(deleteFile.exists()){
							MyLog.addLog(Tag, "add reverse multi file to add jpg is:" + fname,false);
							m_Creator.addImage(fname);
					}
				}
			}
		}

		// From here on, continue presses and 309 triggers are ignored, and case 200 returns early.
		if (m_serviceBinder!= null) {
			m_serviceBinder.setCanNotReadStatus(true);
		}
		n_scanErrorTpye = SCAN_ERROR_CANNOT_READ;

		m_multiFileSaveLayout.setVisibility(View.GONE);
		m_strFrontBackView.setVisibility(View.GONE);
		// Multi-feed rows are hidden above, so the height drops the reverse drawable's share and
		// goes back to the plain onCreate value.
		DisplayMetrics display = getResources().getDisplayMetrics();
		PreferenceManager p_manager = PreferenceManager.getInstance(getApplicationContext());
		PreferenceInfo info = p_manager.getInfo();

		m_displayW = display.widthPixels;
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
		        actionBarHeight += 
		        		TypedValue.complexToDimensionPixelSize(tv.data,display);   
		}
		// Same sum as in onCreate.
		m_nCutHeight = actionBarHeight + info.getTitleHeight() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, n_buttonHeight, display);
		m_displayH = display.heightPixels - m_nCutHeight;

		m_mainPageView.setViewHeight(m_displayH);
		
		// The last path replaces the current one, and the page count becomes 1, so the front/back
		// label stays hidden.
		if(m_filePathList != null && m_filePathList.size() > 0 )
		{
			m_strSrcFile = m_filePathList.get(m_filePathList.size()-1);
		}
		
		 m_nTotalPage = 1;

		 doFlip();

		 if(m_continueButton != null)
		 {
			 m_stopButton.setText(getString(R.string.scan_stop_button));
			 m_continueButton.setText("");
		 }
		 
	        // The message depends on the file type: the page-limit text for PDF and the file-limit
	        // text otherwise.
	        if(scanSnapSettings.getScanFileType() == 2){
				m_strErrMsg = getString(R.string.err_msg_100_page);
	        }
	        else{
	        	m_strErrMsg = getString(R.string.err_msg_1000_file);
	        }

			if(m_strErrMsg != null){
				m_errMsgView.setText(m_strErrMsg);
				m_errMsgLinearLayout.setVisibility(View.VISIBLE);
				m_bErrMsgGone = false;
			}
			m_strFileName = getString(R.string.scanner_last_read_page);
			if(m_strFileName != null && m_fileNameView != null)
				m_fileNameView.setText(m_strFileName);
			// Releases the guard so stop, back and the end messages can still respond to this new
			// error.
			m_bButtonPressed = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	 super.onSaveInstanceState(outState);
    	 // Read back in onCreate when the process was recreated.
    	 outState.putBoolean("init", SplashActivity.m_isInitial);
	}

	/**
	 * Ends a worker thread that failed: the scan job stops waiting and the screen goes back
	 * without saving.
	 */
	private void backAfterThreadError(){
		try{
			SSDevCtl.m_bWaitToEndJob = false;
			if (cancelReadDialog != null) {
				cancelReadDialog.cancel();
				cancelReadDialog = null;
			}
			backToScanBefore(false);
		}catch(Throwable t){
			t.printStackTrace();
		}
		// Rotation is re-enabled even when the steps above threw, because the worker locked it
		// when it started.
		if(OSUtils.getAPILevel() >= 13){
			allowScreenRotate();
		}
	}

	/**
	 * Stops without the delete-or-keep question. The progress dialog is opened here on the calling
	 * thread, and the worker thread decides whether a created PDF is kept, tidies JPEG output,
	 * closes the dialog and calls backToScanBefore. Any throwable in the worker leads to
	 * backAfterThreadError instead.
	 */
	public void exitScan(){
		final ScanSnapSettings settings = ScanSnapSettings.getInstance();
		cancelReadDialog =  ProgressDialog.show
				(this, "", getString(R.string.environment_settings_db_update_progress), true);

		new Thread()
		{
			@Override
			public void run() {
				try
				{
					// Rotation stays locked while files change, and is released after
					// backToScanBefore.
					if(OSUtils.getAPILevel() >= 13){
						forbitScreenRotate();
					}
					// true when the created PDF is to be saved
					boolean bSave = true;
					if(settings.getScanFileType() == 2)
					{
						// With no PDF created there is nothing to keep. Unless an external app
						// launched the scan, the two scanner_setting values are reset.
						if(!m_bPDFCreated){
							if(!m_carraySettingControl.isExternalAppCall()){
						    	SharedPreferences settings2 = curContext.getSharedPreferences("scanner_setting", 0);
							    SharedPreferences.Editor editor = settings2.edit();
							    editor.putInt("scan_file_pose_back", 5);
							    editor.putLong("add_first_file_in_folder_time", 0);
								editor.commit();
							}
							bSave = false;
						}
						else {
							if (!m_bPDFCreateERR)
							{
								// A PDF with no error is kept only when more than one page was
								// counted. For example, m_nCurPageNumber 1 deletes it.
								if (ConnectionManager.m_nCurPageNumber <= 1)
								{
									MyLog.addLog(Tag, "PDF not to save",false);
									deletePDF(m_strPDFPath);
									bSave = false;
								}
							}
							else {
								MyLog.addLog(Tag, "PDF Err, need to delete when press back button",false);
								deletePDF(m_strPDFPath);
								bSave = false;
							}
						}
					}
					else {
						bSave = false;
					}

					// Releases SSDevCtl's end-of-job wait before the screen returns.
					SSDevCtl.m_bWaitToEndJob = false;
					FileManager m = FileManager.getInstance(ScanErrActivity.this);
					// scan file type 0: JPEG
					if(settings.getScanFileType() == 0){
						// Save-together JPEG output: the folder check runs, and the received files
						// are queued for sync when a sync type other than the no-sync string is
						// set and auto upload is on.
						if(settings.isJPEGSaveTogether()){
							m.jedgeFolderIsEmpty(m_strFolderPath);

							CloudPreferenceInfo ci = CloudPreferenceInfo.getInstance();
							if((ci != null && !ci.getCloudType().equals("Do not sync")) && 
									m.m_receiveFileList.size()!=0 && CloudPreferenceInfo.getInstance().getAutoUploadAfterScan())
								SSDevCtl.addJpgFilesToSync(m);
						}
						else{
							int nArraySize = m.m_receiveFileList.size();
							MyLog.addLog("debug", "FileManager : removeNotExistPaperPath the list size is :" + nArraySize, false);
							int count = 0;
							// Looks at no more than the last two entries and drops the ones that
							// are empty strings. Example: ["a","b",""] removes "" first, keeps
							// "b", then stops with count 2, leaving ["a","b"].
							for(int i = nArraySize; i > 0; i--){
								if (count >= 2)
									break;
								if(m.m_receiveFileList.get(i - 1)!=null && m.m_receiveFileList.get(i - 1).equals("")){
									MyLog.addLog("debug", "FileManager : removeNotExistPaperPath the path to delete is :", false);
									m.m_receiveFileList.remove(m.m_receiveFileList.get(i - 1));
								}

								count++;
							}
							
							// No received file left and not an external call: the scanner_setting
							// values are reset instead of queueing a sync.
							if(m.m_receiveFileList.size() == 0 && !m_carraySettingControl.isExternalAppCall()){
						    	SharedPreferences settings2 = curContext.getSharedPreferences("scanner_setting", 0);
							    SharedPreferences.Editor editor = settings2.edit();
							    editor.putInt("scan_file_pose_back", 5);
							    editor.putLong("add_first_file_in_folder_time", 0);
								editor.commit();
							}
							else{
								if((CloudPreferenceInfo.getInstance().getCloudType() != null && !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) && 
										!m_carraySettingControl.isExternalAppCall() && CloudPreferenceInfo.getInstance().getAutoUploadAfterScan())
									SSDevCtl.addJpgFilesToSync(FileManager.getInstance(ScanErrActivity.this));
							}
						}
					}
					
					// The progress dialog is closed before returning, so the next screen does not
					// inherit it.
					if (cancelReadDialog != null) {
						cancelReadDialog.cancel();
						cancelReadDialog = null;
					}
					backToScanBefore(bSave);
					if(OSUtils.getAPILevel() >= 13){
						allowScreenRotate();
					}
				}catch(Throwable e){
					e.printStackTrace();
					MyLog.addLog(Tag, "An error occurred during the execution of the thread ： "+ e,false);
					// Any failure in the worker still releases the job wait and returns to the
					// reading screen, without keeping the PDF.
					backAfterThreadError();
				}

			}
		}.start();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    LinearLayout  linearLayoutRoot = (LinearLayout )findViewById(R.id.scan_continue_stop);
	    int height = linearLayoutRoot.getHeight();
	    Log.e("debug", "the button is :" + height);
	}

	/**
	 * The parameter is true only when exitScan or cancelScan decided that a created PDF is kept;
	 * only then are the PDF details passed on. The method also requests a reconnect when one is
	 * pending, clears the can-not-read status, and updates the scan_file_pose_back value. Then it
	 * either finishes or brings ScannerReadingProActivity back.
	 */
	public void backToScanBefore(boolean delete){
		MyLog.addLog(Tag, "backToScanBefore ------> Begin",false);

		// External-app sessions never get the reconnect message. The flag is cleared first, so a
		// failed send is not retried.
		if(m_bReConnect && !m_carraySettingControl.isExternalAppCall()){
			m_bReConnect = false;
			try {
				MyLog.addLog(Tag, "should to re connect ------> send MSG_RECONNECT" , false);
				// 401: MSG_RECONNECT
				Message msg = Message.obtain (null, 401);
				m_serviceMessenger.send(msg);
			} catch (Exception e) {
				MyLog.addLog(Tag, "Failed to send message to reconnect the scanner" , false);
				Log.e(Tag, "Failed to send message to reconnect the scanner");
			}
		}

		if (m_serviceBinder != null){
			m_serviceBinder.setCanNotReadStatus(false);
		}

    	if(!m_carraySettingControl.isExternalAppCall()){
	    	SharedPreferences settings2 = curContext.getSharedPreferences("scanner_setting", 0);
		    SharedPreferences.Editor editor = settings2.edit();

	    	// Value 6 becomes 5 when the default save path is used or no file was received, and 7
	    	// otherwise. Value 5 only resets the first-file time. Other values are left unchanged.
	    	int nSave = getSharedPreferences("scanner_setting", 0).getInt("scan_file_pose_back", 5);
	    	if(nSave == 6){
				FileManager m = FileManager.getInstance(this);
				if(ScanSnapSettings.getInstance().isFileSavePathIsDefault() || m.m_receiveFileList == null || 
					m.m_receiveFileList.size()<=0){
					editor.putInt("scan_file_pose_back", 5);
				}
				else{
					editor.putInt("scan_file_pose_back", 7);
				}
			    editor.commit();	    
		    }
	    	else if (nSave == 5){
			    editor.putLong("add_first_file_in_folder_time", 0);
			    editor.commit();	    
	    	}
    	}

		// Without a live reading activity, and with m_bBacktobefore false, this screen just
		// finishes. Otherwise the reading activity is brought forward with FLAG_ACTIVITY_CLEAR_TOP
		// and the scan_back_before extra.
		if(!ActivityTask.getInstance().isExitClassInstance(ScannerReadingProActivity.class) && 
				!m_bBacktobefore){
			finish();
			MyLog.addLog(Tag, "backToScanBefore ------> ScanProgressActivity is already finish!",false);
		}
		else {
			MyLog.addLog(Tag, "backToScanBefore ------> ScanProgressActivity is exist , ready to show!",false);
		Intent intent = new Intent(this, ScannerReadingProActivity.class);
		Bundle bundleData = new Bundle();
		bundleData.putBoolean("scan_back_before", true);
		// PDF details go to the reading screen only when the PDF is kept. pdf_save repeats the
		// parameter's true value.
		if(delete){
			bundleData.putString("pdf_path", m_strPDFPath);
			bundleData.putBoolean("pdf_created", m_bPDFCreated);
			bundleData.putBoolean("pdf_save", delete);
			bundleData.putString("scan_paper_pro", 
					getResources().getString(R.string.save_PDF));
			
			// After the 2GB PDF error, the reading screen is told not to run its 2GB check again.
			if(m_strErrMsg != null && m_strErrMsg.equals(getString(R.string.err_scan_PDF_2GB)))
				bundleData.putBoolean("pdf_check_2GB", false);
		}
		intent.putExtras(bundleData);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		}

		MyLog.addLog(Tag, "backToScanBefore ------> over",false);
	}

    @Override
    protected void onResume() {
    	MyLog.d(Tag, "onResume");
    	curContext = this;

        super.onResume();
		if(!ConnectionManager.m_bSDCardExists ||
				!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			MyLog.d(Tag, "onResume====>retrun");
			if(CarrySettingControl.getInstance(curContext).isExternalAppCall())
				MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
			else
				finish();

			return;
		}
    }

    @Override
    protected void onBindComplete()
    {
    	MyLog.d(Tag, "onBindComplete");
    	super.onBindComplete();
    }
 
    @Override
    protected void doChildOnBindComplete()
    {
    	if(!ConnectionManager.m_bSDCardExists ||
				!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			MyLog.d(Tag, "onResume====>retrun");
			if(CarrySettingControl.getInstance(curContext).isExternalAppCall())
				MyDialog.getInstance().showNoSaveDirectoryDialog(curContext);
			else
				finish();

			return;
		}
    	
        if (m_serviceBinder != null)
        {
            m_bPDFCreated = m_serviceBinder.getPDFCreated();
            m_strFolderPath = m_serviceBinder.getFolderPath();

            if (m_bPDFCreated)
            {
                m_strPDFPath = m_serviceBinder.getPDFPath();
            }

			m_serviceBinder.setEmergencyStopContinueScan(false);
			m_serviceBinder.setEmergencyStopStopScan(false);
        }
    }

    private void PDFEnd(){
		// Asks the service to reset its PDF state, only when bound and a PDF was created.
		if (m_serviceBinder != null && m_bPDFCreated) {
			m_serviceBinder.initPDF();
		}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(m_bButtonPressed){
				MyLog.addLog(Tag, "scan trigger or continue button was already response",false);
				return true;
			}
			m_bButtonPressed = true;

			if (m_serviceBinder!= null) {
				 m_serviceBinder.stopGetHardwareStatusWait();
				 m_serviceBinder.setEmergencyStopStopScan(true);
                 SSDevCtl.m_bEmergencyStopWait = false;
			}

    		if(m_stopButton.getText()!= null && m_stopButton.getText().equals(getString(R.string.scan_exit_button))){
                exitScan();
                return true;
    		}
    		else if(m_bPDFCreateERR){
                exitScan();
                return true;
    		}
    		else if(ConnectionManager.m_nCurPageNumber <= 1){
                exitScan();
                return true;
    		}
    		showDleteDlg();
    		return true;
        }

        return super.onKeyDown(keyCode, event);
    }

	private void loadButton(int errType)
	{
		switch(errType){
			case SCAN_CANCEL_READABLE:
			case SCAN_ERROR_READABLE:
				m_stopButton.setText(getString(R.string.scan_stop_button));
				m_continueButton.setText(getString(R.string.scan_continue_button));
				break;
			case SCAN_ERROR_MULTI_NORN:
			case SCAN_ERROR_MULTI:
				m_multiFileSaveLayout.setVisibility(View.VISIBLE);
				// With one path or none, nothing can be switched, so the switch and the front/back
				// label are hidden. A null list leaves them as they are.
				if(m_filePathList != null && m_filePathList.size() <= 1){
					m_multiSwitch.setVisibility(View.GONE);
					m_strFrontBackView.setVisibility(View.GONE);
				}
				m_stopButton.setText(getString(R.string.scan_stop_button));
				m_continueButton.setText(getString(R.string.scan_continue_button));

				ScanSnapSettings scanSnapSettings = ScanSnapSettings.getInstance();

				// The NORN variant hides the checkbox and its title with INVISIBLE, so the row
				// keeps its space. The other variant shows the stored multi-file-save choice.
				if (n_scanErrorTpye == SCAN_ERROR_MULTI_NORN){
					m_multFileSaveTitle.setVisibility(View.INVISIBLE);
					m_mutlFieSaveCheckbox.setVisibility(View.INVISIBLE);
				}
				else
				{
					m_mutlFieSaveCheckbox.setChecked(scanSnapSettings.getMultiFileSave());
				}
				break;
			case SCAN_ERROR_HOPPER_READABLE:
					m_stopButton.setText(getString(R.string.scan_exit_button));
					m_continueButton.setText(getString(R.string.scan_continue_button));
				break;
			// While waiting, continue shows its label but is disabled, and stop reads exit.
			case SCAN_CONTINUE_WAIT:
				m_stopButton.setText(getString(R.string.scan_exit_button));
				m_continueButton.setText(getResources().getString(R.string.scan_continue_button));
				m_continueButton.setTextColor(getResources().getColor(R.color.title_text_black));
				m_continueButton.setBackgroundResource(R.color.transparent_background_black);				
				m_continueButton.setEnabled(false);
				break;
			case SCAN_ERROR_CANNOT_READ:
				if(m_bPDFCreateERR){
					m_stopButton.setText(getString(R.string.scan_exit_button));
				}
				else{
					m_stopButton.setText(getString(R.string.scan_stop_button));
				}
				m_continueButton.setText("");
				m_continueButton.setBackgroundResource(R.color.transparent_background_black);
				break;
			default:
				break;
		}
	}

	/**
	 * Asks whether to delete the pages scanned so far. Yes runs cancelScan(true) and No runs
	 * cancelScan(false). Both clear m_delteDlg first, so case 309 is no longer blocked by the
	 * dialog.
	 */
	private void showDleteDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
      	builder.setMessage(getString(R.string.err_msg_scan_stop_delete));
      	builder.setPositiveButton(getString(R.string.scan_stop_delete_button_yes), new
      			DialogInterface.OnClickListener() {
  	    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyLog.addLog(Tag, "showDleteDlg : delete button was pressed",false);
				 m_delteDlg = null;
				 cancelScan(true);
			}
		});
      	
      	
      	builder.setNegativeButton(getString(R.string.scan_stop_delete_button_no), new
      			DialogInterface.OnClickListener() {
  	    	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyLog.addLog(Tag, "showDleteDlg : save button was pressed",false);
				 m_delteDlg = null;
				 cancelScan(false);
			}
		});

      	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// While the dialog is open, key code 84 is consumed on its first press and key
				// code 82 on a long press. Other keys pass through.
				if (keyCode == 84 && event.getRepeatCount() == 0) {				
					return true;
				}else if (keyCode == 82 && event.isLongPress()) {
					return true;
				}
				return false;
			}
		});

		m_delteDlg = builder.create();
		// Not cancelable, so back cannot close it without a choice.
		m_delteDlg.setCancelable(false);
		m_delteDlg.show();

	}

	/**
	 * Ends the scan after the delete-or-keep choice or a service message. The progress dialog is
	 * opened here, and a worker thread handles the files. JPEG output drops multi-feed files and,
	 * with delete set, all scan files. PDF output either deletes the PDF and multi-feed files or
	 * adds the kept multi-feed pages to it. The worker then calls backToScanBefore with whether
	 * the PDF is kept. A throwable leads to backAfterThreadError.
	 */
	private void cancelScan(final boolean delete){
		final ScanSnapSettings settings = ScanSnapSettings.getInstance();
		final FileManager fileManager = FileManager.getInstance(this);
		cancelReadDialog =  ProgressDialog.show
			(this, "", getString(R.string.environment_settings_db_update_progress), true);
		
		new Thread()
		{

			@Override
			public void run() {
				try
				{	
					if(OSUtils.getAPILevel() >= 13){
						forbitScreenRotate();
					}
					// true when the created PDF is to be saved
					boolean bSave = true;
					if(settings.getScanFileType() == 0){
						// Multi-feed JPEGs are deleted when the user chose not to save them. Code
						// 6 is passed when getFaceToRead() returns 3, and code 5 otherwise.
						if(n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged){
							if(!settings.getMultiFileSave()){
								if (settings.getFaceToRead() == 3) 
									fileManager.deleteScanFile(m_serviceBinder, 6, true);
								else
									fileManager.deleteScanFile(m_serviceBinder, 5, true);
							}
						}
						// Delete: every scan file is removed with code 7. Keep: the save-together
						// folder check runs, and the files are queued for sync when enabled.
						if (delete){
							fileManager.deleteScanFile(m_serviceBinder, 7, true);
						}
						else
						{
							if(settings.isJPEGSaveTogether()){
								fileManager.jedgeFolderIsEmpty(m_strFolderPath);
							}

							if((!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) && 
									fileManager.m_receiveFileList.size()!=0 && CloudPreferenceInfo.getInstance().getAutoUploadAfterScan())
								SSDevCtl.addJpgFilesToSync(fileManager);
			            }
					}

					if(settings.getScanFileType() == 2)
					{
						if (delete)
						{
							// Deleting PDF output also removes the multi-feed image files at index
							// 0 and, when getFaceToRead() returns 3, index 1, before the PDF
							// itself.
							if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged)
							{
								String fname = m_filePathList.get(0);
								if(fname != null)
								{
									File f = new File(fname);
									MyLog.addLog(Tag, "CancelScan : front multi file to delete:" + fname,false);
									try{
										if(f.exists())
											f.delete();
									}catch(Exception e){
										MyLog.addLog(Tag, "CancelScan : Failed to delete front multi file" + fname ,false);
									}
								}
								if(settings.getFaceToRead() == 3){
									fname = m_filePathList.get(1);
									if(fname != null)
									{
										File f = new File(fname);
										MyLog.addLog(Tag, "CancelScan : reverse multi file to delete:" + fname,false);
										try{
											if(f.exists())
												f.delete();
										}catch(Exception e){
											MyLog.addLog(Tag, "CancelScan : Failed to delete reverse multi file " + fname ,false);											
										}
									}
								}
							}
							deletePDF(m_strPDFPath);
							bSave = false;
						}
						else
						{
							// Keeping needs a bound service and a created PDF; otherwise nothing
							// is saved.
							if (m_serviceBinder != null && m_bPDFCreated)
							{
								if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged)
								{
									String fname = m_filePathList.get(0);
									// true when the PDF creator reported an error
									boolean bAdd2Pdf = false;

									if(fname != null)
									{
										File f = new File(fname);
										// With multi-file save on and no creator error, the front
										// image is added to the PDF. On a creator error, or with
										// multi-file save off, it is deleted instead, and each
										// deleted file lowers m_nCurPageNumber by one.
										if(settings.getMultiFileSave()){
											if(m_Creator.checkError() != 0 && m_Creator.checkError() != 1){
												MyLog.addLog("debug", "CancelScan : Check error front page " + m_Creator.checkError(), false);
												bAdd2Pdf = true;
											}
											if(!bAdd2Pdf){
												if(f.exists()){
													MyLog.addLog(Tag, "CancelScan :, add front multi file to add jpg is:" + fname,false);
													m_Creator.addImage(fname);
												}
											}
											else{
												try{
													if(f.exists()){
														f.delete();
														ConnectionManager.m_nCurPageNumber--;
													}
												}catch(Exception e){
													MyLog.addLog(Tag, "CancelScan :, add front multi file : Failed to delete:" + fname ,false);
												}
											}
										}
										else{
											MyLog.addLog(Tag, "CancelScan :, add front multi file to delete:" + fname,false);
											try{
												if(f.exists()){
													f.delete();
													ConnectionManager.m_nCurPageNumber--;
												}
											}catch(Exception e){
												MyLog.addLog(Tag, "CancelScan :, add front multi file : Failed to delete:" + fname ,false);
											}
										}
									}

									if(settings.getFaceToRead() == 3){
										fname = m_filePathList.get(1);
										if(fname != null)
										{
											File f = new File(fname);

											// A creator error already found for the front also
											// deletes the back image. Otherwise the back goes
											// through the same save-or-delete rule as the front.
											if(bAdd2Pdf){
												try{
													if(f.exists()){
														f.delete();
														ConnectionManager.m_nCurPageNumber--;
													}
												}catch(Exception e){
													MyLog.addLog(Tag, "CancelScan :, add reverse multi file : Failed to delete:" + fname ,false);
												}
											}
											else{
												
												if(settings.getMultiFileSave()){
													if(m_Creator.checkError() != 0 && m_Creator.checkError() != 1){
														MyLog.addLog("debug", "CancelScan : Check error reverse page " + m_Creator.checkError(), false);
														bAdd2Pdf = true;
													}

													if(!bAdd2Pdf && f.exists()){
														MyLog.addLog(Tag, "CancelScan :, add reverse multi file to add jpg is:" + fname,false);
														m_Creator.addImage(fname);	
													}
												
												}
												else{
													MyLog.addLog(Tag, "CancelScan :, add reverse multi file to delete:" + fname,false);
													try{
														if(f.exists()){
															f.delete();
															ConnectionManager.m_nCurPageNumber--;
														}
													}catch(Exception e){
														MyLog.addLog(Tag, "CancelScan :, add reverse multi file : Failed to delete:" + fname ,false);
													}
												}
											}
										}
									}
								}

								// Example: m_nCurPageNumber 3 with both multi-feed files deleted
								// drops to 1, so the PDF is deleted and not saved.
								if (ConnectionManager.m_nCurPageNumber <= 1)
								{
									MyLog.addLog(Tag, "delete PDF when page number is 1",false);
									deletePDF(m_strPDFPath);
									bSave = false;
								}
							}
							else
							{
								bSave = false;
							}
						}
					}
					else
					{
						bSave = false;
					}

					SSDevCtl.m_bWaitToEndJob = false;
					if (cancelReadDialog != null) {
						cancelReadDialog.cancel();
						cancelReadDialog = null;
					}
					backToScanBefore(bSave);
					if(OSUtils.getAPILevel() >= 13){
						allowScreenRotate();
					}
				}catch(Throwable e){
					e.printStackTrace();
					MyLog.addLog(Tag, "An error occurred during the execution of the thread ： "+ e,false);
					backAfterThreadError();
				}

			}
		}.start();
	}

	/**
	 * When checkError returns -18, the creator is closed before the service deletes the file.
	 * Without a bound service nothing is deleted, and only a log line is written.
	 */
	private void deletePDF(String strPDF)
	{
		MyLog.addLog(Tag, "deletePDF begin" ,false);
		if (m_serviceBinder != null)
		{
			if(m_Creator.checkError() == -18){
				m_Creator.close();
			}

			m_serviceBinder.deletePDF(strPDF);
			MyLog.addLog(Tag, "deletePDF Over : m_serviceBind is null : delete OK" ,false);
		}
		else {
			MyLog.addLog(Tag, "deletePDF Over : m_serviceBind is null : delete failed" ,false);
		}

		MyLog.addLog(Tag, "deletePDF Over" ,false);
	}
	
	/**
	 * Returns the bitmap for the current preview, or null when the path is null or decoding fails.
	 * Type 1 goes through imgUtils; TIFF is converted to the scratch .bmp, decoded with sampling,
	 * optionally rotated, and the scratch file is deleted. An OutOfMemoryError on TIFF in
	 * landscape gets one more conversion with portrait-shaped limits.
	 */
	private Bitmap loadPreviewBmp(String strSrcFile, int pageNo){
		Bitmap bmp = null;
		
		if(strSrcFile == null)
			return null;

		try {
			if(m_nFileType == 1)
			{
				// Tries 1.5 times the view size first, then the plain view size if that returns
				// null. Height is passed before width.
				bmp = imgUtils.loadPropImgForSize(strSrcFile, (int)(m_displayH*1.5), (int)(m_displayW*1.5), 1);
				if (bmp == null)
				{
					bmp = imgUtils.loadPropImgForSize(strSrcFile, m_displayH, m_displayW, 1);
				}
			}
			else
			{
				// When getFaceToRead() returns 1 and the quality is 3, the conversion target is
				// half the view size. Otherwise it is the full view size.
				if (m_scanSnapSettings.getFaceToRead() == 1 &&
					m_scanSnapSettings.getQuality() == 3) {
					PDCcitt.convertTiff2Bmp(m_strSrcFile, m_fCacheDir, m_displayH/2, m_displayW/2);
				}
				else {
					PDCcitt.convertTiff2Bmp(m_strSrcFile, m_fCacheDir, m_displayH, m_displayW);
				}
				File f = new File(m_fCacheDir);
				if(f.exists()){
					MyLog.addLog(Tag, "ScanErrActiviy : Begin to decode tiff file", false);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// The first decode reads only the dimensions, to choose the sampling before
					// any pixels are allocated.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(m_fCacheDir, opts);

					int inSampleSize = 1;
					int tmpMaxPixels = m_nMaxWidth * m_nMaxHeight;
					int tmpInPixels = opts.outWidth * opts.outHeight;


					// Integer ratio of pixels over the budget. Example: 5104 × 8400 = 42,873,600
					// pixels, divided by 10,718,400, gives inSampleSize 4. Any image at or under
					// the budget keeps 1.
					if (tmpMaxPixels < tmpInPixels) {
						inSampleSize = tmpInPixels / tmpMaxPixels;
					}

					opts.inSampleSize = inSampleSize;
					opts.inJustDecodeBounds = false;

					bmp = BitmapFactory.decodeFile(m_fCacheDir, opts);
						
					// For paper handling 2, the decoded image is turned 180 degrees into a new
					// bitmap.
					if (m_scanSnapSettings.getPaperHandling() == 2){
						Matrix matrix = new Matrix();
						matrix.setRotate(180);
							
						bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), 
								 bmp.getHeight(), 
								 matrix, true);
					}
					
					f.delete();
				}
			}
		}catch (Throwable e)
		{
			MyLog.addLog(Tag, "ScanErrActiviy : add Multi file, check PDF Err inner" + e, false);
			if (e instanceof OutOfMemoryError && m_nFileType == FILE_TYPE_TIFF){
				
				MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr" , false);
				// The fallback runs only in landscape, where width exceeds height, and reads the
				// status bar height from the platform's internal dimension table by reflection. If
				// that fails, the height stays 0.
				if(m_displayW > m_displayH){
					MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land", false);
					MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land -> W is " + m_displayW, false);
					MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land -> H is " + m_displayH, false);

					int result = 0;

					try {
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land -> begin cal status bar height", false);
						Class<?> c = Class.forName("com.android.internal.R$dimen");
						Object obj = c.newInstance();
						Field field = c.getField("status_bar_height");
						int x = Integer.parseInt(field.get(obj).toString());

						result = getResources().getDimensionPixelSize(x);
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land -> The status bar height is " + result, false);
					} catch (Exception e1) {
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Land -> Catch Exception when cal status bar height " + e1, false);
						e1.printStackTrace();
					}

					DisplayMetrics display = getResources().getDisplayMetrics();

					// The limits are swapped to portrait shape. Example: 1920 × 1080 px with a 548
					// cut and a 48 px status bar gives a width of 1128 and a height of 1324.
					int maxWidth = display.heightPixels + result;
					int maxHeight = display.widthPixels - m_nCutHeight - result;

					MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Cal P -> W is " + maxWidth , false);
					MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Cal P -> H is " + maxHeight , false);
					try{
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Begin to create BMP file ", false);
						PDCcitt.convertTiff2Bmp(m_strSrcFile, m_fCacheDir, maxHeight, maxWidth);
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Create BMP file over " + maxHeight , false);
						File f = new File(m_fCacheDir);
						if(f.exists()){
							MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> BMP file is exist! " + f.length(), false);
							bmp = BitmapFactory.decodeFile(m_fCacheDir);
							MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Create BMP to Bitmap Success!! " , false);
							f.delete();
						}
						
					}catch(Throwable ex){
						MyLog.addLog(Tag, "loadPreviewBmp : catch Exception OutOfMemoryErr -> Failed to create BMP to Bitmap !! " + ex, false);
					}
				}
			}
			e.printStackTrace();
		}
		
		return bmp;
	}

	/**
	 * The single scratch file that every TIFF conversion writes and reads.
	 */
	private void setConvertTiffToBitmapPath() {
		m_fCacheDir = getCacheDir() + File.separator + "tiff.bmp";
	}
	
	/**
	 * Steps back one page; page 1 is the lower bound and makes no change. JPEG info is refreshed
	 * before doFlip loads the new page, and the label shows front.
	 */
	private void onPreShow() {
		if(m_filePathList ==  null)
			return;

		m_nPageNo--;
		if (m_nPageNo < 1) {
			m_nPageNo = 1;
			return;
		}
		m_strSrcFile = m_filePathList.get(m_nPageNo - 1);

		if(m_nFileType == 1 && m_strSrcFile != null && !m_strSrcFile.equals(""))
        	try {
        			imgUtils.setJpgFileInfo(m_strSrcFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

		doFlip();
		m_strFrontBackView.setText(getString(R.string.scan_page_front));
	}

	/**
	 * Steps forward one page, up to m_nTotalPage. The label shows back afterwards.
	 */
	private void onNextShow() {
		if(m_filePathList ==  null)
			return;
		
		m_nPageNo++;
		if (m_nPageNo > m_nTotalPage) {
			m_nPageNo = m_nTotalPage;
			return;
		}
		m_strSrcFile = m_filePathList.get(m_nPageNo - 1);

		if(m_nFileType == 1 && m_strSrcFile != null && !m_strSrcFile.equals(""))
        	try {
        			imgUtils.setJpgFileInfo(m_strSrcFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

		doFlip();
		m_strFrontBackView.setText(getString(R.string.scan_page_back));
	}

	/**
	 * Shows the current path. The page and no-paper views are hidden first; the front/back label
	 * is shown when there are at least two pages. An empty path or a failed decode shows the
	 * no-paper panel, but only while the error panel is hidden. Multi-feed types use the
	 * blank-page-deleted text.
	 */
	private void doFlip() {
		m_pageView.setVisibility(View.GONE);
		m_noPagerLinearLayout.setVisibility(View.GONE);

		if (m_nTotalPage >= 2)
		{
			m_strFrontBackView.setVisibility(View.VISIBLE);
		}

		if(m_strSrcFile == null || m_strSrcFile.equals(""))
		{
			if(m_bErrMsgGone){
				m_noPagerLinearLayout.setVisibility(View.VISIBLE);
				if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged)
				{
					m_strNoPaperView.setText(getString(R.string.scan_blank_page_delete));
				}
				else{
					m_strNoPaperView.setText(getString(R.string.scan_no_page_display));
				}
				
			}
			return;
		}

		loadPreviewBmps();
		MyLog.addLog(Tag, "loadPreviewBmps over is " + m_bmpCurrent, false);

		if(m_bmpCurrent != null){
			m_pageView.setVisibility(View.VISIBLE);

			// The same choice between setPage and setPreview as in onCreate. The page view's
			// clicks then go to onClick in this activity.
			if(!m_bExistPreviewActivity){
				m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, false, 0);               
			}
			else{
				m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, this);
			}

			m_mainPageView.postInvalidate();
			
			m_mainPageView.setOnClickListener(this);
			m_mainPageView.setOnPageMoveListener(this);
		}
		else{
			Log.e("debug", "bitmap load err! the file is:" + m_strSrcFile);
			MyLog.addLog(Tag, "bitmap load err! the file is:" + m_strSrcFile, false);
			if(m_bErrMsgGone){
				m_noPagerLinearLayout.setVisibility(View.VISIBLE);
				if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged)
				{
					m_strNoPaperView.setText(getString(R.string.scan_blank_page_delete));
				}
				else{
					m_strNoPaperView.setText(getString(R.string.scan_no_page_display));
				}
			}
		}
	}

	/**
	 * Keeps one earlier bitmap alive: the older temp bitmap is recycled, the current one becomes
	 * temp, and a new one is loaded. Up to two bitmaps are held at once.
	 */
	private void loadPreviewBmps() {

		if(m_bmpTemp != null){
			m_bmpTemp.recycle();
		}
		if(m_bmpCurrent != null){
			m_bmpTemp = m_bmpCurrent;
		}

		m_bmpCurrent = loadPreviewBmp(m_strSrcFile, m_nPageNo);
	}

	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
		 super.onConfigurationChanged(newConfig);

		// The page view adjusts its own layout to the new configuration.
		m_mainPageView.HDconfigChanged();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        MyLog.addLog(Tag, "ScanErrActiyvity----->OnDestroy" + this,false);
        // Resets the per-screen guards. The static dialog references are not touched here, except
        // the progress dialog.
        m_bButtonPressed = false;
        m_bBacktobefore = false;

        if(m_bmpTemp != null){
        	MyLog.addLog(Tag, "ScanErrActiyvity----->OnDestroy : m_bmpTemp recycle : m_bmpTemp is " + m_bmpTemp,false );
        	m_bmpTemp.recycle();
        	m_bmpTemp = null;
        }
        
		// On a configuration change, m_bmpCurrent was handed to the next instance through
		// MyStoreData, so it is recycled only on a real destroy.
		if(!m_bConfigurationChange){
			m_bMulErrChanged = false;
			if(m_bmpCurrent != null){
				MyLog.addLog(Tag, "ScanErrActiyvity----->OnDestroy : m_bmpCurrent recycle : m_bmpTemp is " + m_bmpCurrent,false );
				m_bmpCurrent.recycle();
				m_bmpCurrent = null;
	        }
        }
		if(cancelReadDialog != null){
        	cancelReadDialog.cancel();
        	cancelReadDialog = null;
        }
    }

	@Override
	public void onClick(View view) {
					m_errMsgLinearLayout.setVisibility(View.VISIBLE);
		
					if (m_nTotalPage >= 2){
						m_strFrontBackView.setVisibility(View.VISIBLE);
					}
					
					m_bErrMsgGone = false;
	}
	
	/**
	 * Writes the checkbox state to the settings right away. cancelScan reads it when deciding what
	 * happens to the multi-feed files.
	 */
	private View.OnClickListener m_checkBoxListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			boolean bcheck = m_mutlFieSaveCheckbox.isChecked();
			ScanSnapSettings scanSnapSettings = ScanSnapSettings.getInstance();
			scanSnapSettings.setMultiFileSave(bcheck);
		}};

	/**
	 * Copies the retained state into this instance. View states are read from the previous
	 * instance's views, which MyStoreData still references. A dialog that was open is reopened
	 * through m_handler, so it shows after onCreate has finished.
	 */
	private void loadStoreData(){
		n_scanErrorTpye = m_data.n_scanErrorTpye;
		m_strFileName = m_data.m_strFileName;
		m_strSrcFile = m_data.m_strSrcFile;
		m_nTotalPage = m_data.m_nTotalPage;
		m_nPageNo = m_data.m_nPageNo;
		m_bPDFCreateERR = m_data.m_bPDFCreateERR;
		m_bReConnect = m_data.m_bReConnect;
		m_bErrMsgGone = m_data.m_bErrMsgGone;
		m_bMulErrChanged = m_data.m_bMulErrChanged;
		m_bmpCurrent = m_data.m_bmpCurrent;
		m_strErrMsg = m_data.m_strErrMsg;
		m_filePathList = m_data.m_filePathList;

		// The switch's visibility is copied only when the multi-file row was visible. Otherwise
		// the row stays hidden.
		if(m_data.m_multiFileSaveLayout.getVisibility() == View.VISIBLE){
			m_multiFileSaveLayout.setVisibility(View.VISIBLE);
			m_multiSwitch.setVisibility(m_data.m_multiSwitch.getVisibility());
		}
		else{
			m_multiFileSaveLayout.setVisibility(View.GONE);
		}

			m_strFrontBackView.setText(m_data.m_strFrontBackView.getText());
			m_strFrontBackView.setVisibility(m_data.m_strFrontBackView.getVisibility());

		m_mutlFieSaveCheckbox.setChecked(m_data.m_mutlFieSaveCheckbox.isChecked());

		m_noPagerLinearLayout.setVisibility(m_data.m_noPagerLinearLayout.getVisibility());
		m_strNoPaperView.setText(m_data.m_strNoPaperView.getText());

		m_errMsgLinearLayout.setVisibility(m_data.m_errMsgLinearLayout.getVisibility());

		// An id of 0 means no dialog was open. Each known id reopens its own dialog: the delete
		// question, the disconnection notice, or the no-save-directory dialog.
		if(m_data.m_showedDlgID != 0){
			Runnable runnable = new Runnable(){
			
			@Override
				public void run() {
					try{

						if(m_data.m_showedDlgID == MyStoreData.FILE_DELETE_DLG){
							showDleteDlg();
						}

						if(m_data.m_showedDlgID == MyStoreData.WIFI_STOP_DLG){
				        	String msg = getString(R.string.err_msg_scansnap_disconnected);

				            AlertDialog.Builder builder = new AlertDialog.Builder(ScanErrActivity.this);
				            builder.setMessage(msg);
				            builder.setPositiveButton(getString(R.string.input_button_ok),
				                new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                    }
				            });

				            wifiStopDlg = builder.create();
				            wifiStopDlg.show();
						}

						if(m_data.m_showedDlgID == MyStoreData.MOUNTED_ERR_DLG){
							MyDialog.getInstance().showNoSaveDirectoryDialog(ScanErrActivity.this);
						}
					}catch(Throwable e)
					{
						e.printStackTrace();
						MyLog.addLog(Tag, "An error occurred during the execution of the thread ： "+ e,false);
					}
				}
			};
			
			m_handler.post(runnable);		
		}
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		m_bConfigurationChange = true;

		MyStoreData storeData = new MyStoreData();

		storeData.managerDlg = m_managerDlg;

		storeData.m_multiFileSaveLayout = m_multiFileSaveLayout;
		storeData.m_multiSwitch = m_multiSwitch;
		storeData.m_strFrontBackView = m_strFrontBackView;
		storeData.m_mutlFieSaveCheckbox = m_mutlFieSaveCheckbox;
		storeData.m_noPagerLinearLayout = m_noPagerLinearLayout;
		storeData.m_strNoPaperView = m_strNoPaperView;
		storeData.m_errMsgLinearLayout = m_errMsgLinearLayout;
		storeData.n_scanErrorTpye = n_scanErrorTpye;
		storeData.m_strFileName = m_strFileName;
		storeData.m_strSrcFile = m_strSrcFile;
		storeData.m_nTotalPage = m_nTotalPage;
		storeData.m_nPageNo = m_nPageNo;
		storeData.m_bPDFCreateERR = m_bPDFCreateERR;
		storeData.m_bReConnect = m_bReConnect;
		storeData.m_bErrMsgGone = m_bErrMsgGone;
		storeData.m_bMulErrChanged = m_bMulErrChanged;
		storeData.m_bmpCurrent = m_bmpCurrent;
		storeData.m_strErrMsg = m_strErrMsg;
		storeData.m_filePathList = m_filePathList;

		if(wifiStopDlg!=null && wifiStopDlg.isShowing()){
			wifiStopDlg.dismiss();
			wifiStopDlg = null;
			storeData.m_showedDlgID = MyStoreData.WIFI_STOP_DLG;
		}else if(m_delteDlg!=null && m_delteDlg.isShowing()){
				m_delteDlg.dismiss();
				m_delteDlg = null;
				storeData.m_showedDlgID = MyStoreData.FILE_DELETE_DLG;
		}
		else if(MyDialog.getInstance().isNoSaveDirectoryDlgShowing()){
			storeData.m_showedDlgID = MyStoreData.MOUNTED_ERR_DLG;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}

		return storeData;
	}

	@Override
	public View makeView() {
		return null;
	}

	@Override
	public void onMoveNext() {
	}

	@Override
	public void onMovePre() {
	}

	/**
	 * Turns taps on the error panel, the no-paper panel and the front/back label into visibility
	 * toggles.
	 */
	public class ErrMsgGesture extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// if return false, the following event like onClick() and
			// onDoubleTap() will not even get called.
				return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
	    	// A single tap shows the error panel again when it was hidden. Otherwise it hides the
	    	// panel and the label, and shows the no-paper panel when there is no bitmap or path.
	    	// Multi-feed types use the blank-page-deleted text.
	    	if(m_bErrMsgGone){
	    			m_noPagerLinearLayout.setVisibility(View.GONE);
					m_errMsgLinearLayout.setVisibility(View.VISIBLE);

					if (m_nTotalPage >= 2){
						m_strFrontBackView.setVisibility(View.VISIBLE);
					}

					m_bErrMsgGone = false;
	    	}
	    	else {
	    		m_errMsgLinearLayout.setVisibility(View.GONE);
	    		m_strFrontBackView.setVisibility(View.GONE);
	    		m_bErrMsgGone = true;
	    	
	    	if(m_bmpCurrent == null || m_strSrcFile == null || m_strSrcFile.equals("")){

				m_noPagerLinearLayout.setVisibility(View.VISIBLE);
				if (n_scanErrorTpye == SCAN_ERROR_MULTI || n_scanErrorTpye == SCAN_ERROR_MULTI_NORN || m_bMulErrChanged)
				{
					m_strNoPaperView.setText(getString(R.string.scan_blank_page_delete));
				}
				else{
					m_strNoPaperView.setText(getString(R.string.scan_no_page_display));
				}
	    		}
	    	}

	    	return true;
	    }
	}
	
	@Override
	public void onPageZoomStart() {
	}

	/**
	 * Passes raw touches to the shared gesture detector, so the tap handling lives in
	 * ErrMsgGesture.
	 */
	class clickListener implements View.OnTouchListener
	{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	}

	/**
	 * Carries the state and view references from one instance to the next across a configuration
	 * change. Written by onRetainCustomNonConfigurationInstance and read by loadStoreData.
	 */
	private class MyStoreData extends StoreData{
		private int n_scanErrorTpye;

		private ArrayList<String> m_filePathList;

		private TableLayout m_multiFileSaveLayout;
		private TextView m_strFrontBackView;
		private CheckBox m_mutlFieSaveCheckbox;

		private LinearLayout m_noPagerLinearLayout;
		private TextView m_strNoPaperView;

		private LinearLayout m_errMsgLinearLayout;

		private boolean m_bPDFCreateERR;

		private ImageButton m_multiSwitch;

		private String m_strFileName;
		private String m_strSrcFile;
		private int m_nTotalPage;
		private int m_nPageNo;
		private boolean m_bReConnect = false;
		private boolean m_bErrMsgGone = false;
		private boolean m_bMulErrChanged = false;
		private Bitmap m_bmpCurrent;
		private String m_strErrMsg;

		/**
		 * Ids of the dialog to reopen. An m_showedDlgID of 0 means none.
		 */
		private static final int WIFI_STOP_DLG = 1;
        private static final int FILE_DELETE_DLG = 2;
        private static final int MOUNTED_ERR_DLG = 3;

        private int m_showedDlgID = 0;
	}
}
