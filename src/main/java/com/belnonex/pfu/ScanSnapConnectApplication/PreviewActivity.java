package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.db.DBManager;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.file.JpgFileInfo;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Shows a downloaded file: a progress view while the download runs, then the page preview. The
 * static fields are shared by every instance.
 *
 * Preview of each file
 *
 * Preview screen that tracks per-page delete and rotate edits for a PDF (type 2), a folder of
 * JPEGs (type 3) or a single JPEG (any other type), and writes them back through FileEdit.
 *
 * スキャン実行後表示を行うクラスです。<br>
 *
 * Full-screen page viewer that zooms, pages through files, loads HD and back-side images on worker
 * threads, and prepares the rename and page-number dialogs.
 *
 * Previews a scanned file and runs the password and rename dialogs. Most state is static and
 * shared between dialog callbacks and worker threads.
 *
 * Page preview screen. It flips between low-resolution page bitmaps in an ImageSwitcher, and the
 * high-resolution page is loaded later into HDPageView.
 *
 * Several fields are static, so their values are shared by every instance and outlive any one of
 * them, including across a configuration change.
 *
 * Full-screen page preview. Flip requests change m_nPageNo and wake FlipMonitor through the
 * m_bDoFlip lock; that loop decodes or builds the page bitmap on a separate "PreviewMaking"
 * thread.
 *
 * @brief class PreviewActivity implements preview.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory
{
	// file manager
	private FileManager m_fileManager;

	/**
	 * The password dialog is created in onCreateDialog and shown by doShowPasswordDlg under id 10,
	 * the value held here; ids 1 and 2 are the rename and go-to-page dialogs.
	 */
	private static final int DIALOG_FILE_PASSWORD = 10;
	private static final String Tag = "PreviewActivity";
	private static final int SHOW_TOAST = 2;
	private static final int UPDATE_PROGRESS = 1;
	/**
	 * Screen width in pixels, set in onCreate; with m_displayH it sizes PDF page renders, preview
	 * decodes and the page sizes in mListPageSize. Static, so a later instance overwrites the
	 * value for all.
	 */
	private static int m_displayW;
	/**
	 * Screen height minus the stored title height and the action bar size, so pages are fitted to
	 * the area below the bars.
	 */
	private static int m_displayH;
	private static final int ACTION_RENAME_FILE = 0x01;
	private static final int ACTION_REQUIRE_PAGE = 0x02;
	/**
	 * Request id handed to FileHandler.ShareOpenFile when the share row of the send menu is
	 * chosen.
	 */
	private static int DLG_REQUEST_ID = 0x02;
	/**
	 * These three match the values m_nLoadPosition takes: 1 shows the current page in place, 2
	 * slides in the next one, 3 the previous one.
	 */
	public static final int LOAD_CURRENT_PAGE = 0x01;
	public static final int LOAD_NEXT_PAGE = 0x02;
	public static final int LOAD_PRE_PAGE = 0x03;
	/**
	 * Static, so these references are shared by every instance and outlive any single activity.
	 * Whatever an earlier file left here remains until it is overwritten.
	 *
	 * These static fields are shared by every instance of this activity and by other classes that
	 * read them.
	 *
	 * Loaded file info
	 */
	public static BaseFileInfo m_fileInfo = null; // File information
	/**
	 * Selected file passed by the caller
	 * */
	public static BaseFileInfo m_fileInfoSel = null;
	/**
	 * Built by makeJPGList as a clone of m_fileInfoSel.m_SubFileList; entry i describes the same
	 * page as m_jpglist entry i, and loadJPG reads both at m_nPageNo - 1, so a removal must be
	 * done on both lists at the same index, as the save thread does.
	 */
	public static ArrayList<BaseFileInfo> m_folderJPGList;
	/**
	 * file list of folder
	 *
	 * Preview list
	 *
	 * The pdf file contains more than one jpg
	 */
	public static ArrayList<String> m_jpglist; // The jpg folder enumerate result is saved in this arraylist

	/**
	 * Set from getCacheDir in onCreate and passed to PdfFileInfo.openFile and getImage as their
	 * working directory.
	 */
	private static File m_fCacheDir = null;
	/**
	 * Type 3 is handled as a folder of JPEG pages (m_fileInfoSel, m_jpglist); type 2 reports save
	 * progress by PDF page.
	 *
	 * The file type
	 */
	private static int m_nFileType;

	/**
	 * Public lock whose waiters are woken with notifyAll at the end of every onResumeUpdateUI.
	 */
	public static Object m_previewWaitObj = new Object();
	/**
	 * Lock object that doFlip notifies on after every completed flip. It is static, so every
	 * instance shares the same waiters.
	 *
	 * Used only as a monitor: clearPreviews notifies on it so a thread waiting on it wakes up and
	 * sees m_bMonitor turned off.
	 */
	private static Object m_bDoFlip = new Object(); // Flag - Does it start to prepare new stripe images?

	/**
	 * Singleton obtained in onCreate; it runs the download, cancel, rename and delete calls
	 * against the cloud.
	 */
	private CloudAPIManager m_cloudApiManager;
	/**
	 * Tree of the folder picked for a move, set in onActivityResult; the file-exist dialog uses it
	 * to find and delete the same-named file before moving.
	 */
	DocumentFile df;

	/**
	 * Main page view
	 *
	 * / Main HDpageView instnce.
	 */
	private HDPageView m_mainPageView;  // Main page-view
	// UI components
	protected LinearLayout layout_back;
	private ImageSwitcher m_switcher;
	private ImageButton m_backImageButton;
	private ImageButton m_nextImageButton;
	/** Rotate to the left button */
	private ImageButton m_rotateLeftButton;
	/** Rotate to the right button */
	private ImageButton m_rotateRightButton;
	private ImageButton m_renameImageButton;
	private ImageButton m_sendImageButton;

	AlertDialog m_fileExistDlg;
	private static AlertDialog m_renameMenu;
	private static AlertDialog m_itemMenu = null;
	private AlertDialog m_uploadDlg = null;

	public static AlertDialog m_renameDlg;
	public static EditText m_renameText;

	public static AlertDialog m_saveErrDlg;

	public static final int MIN_SHOW_SEEK_BAR_PAGE_NUMBER = 2;
	private TextView m_textviewFileName = null; // display file name
	/**
	 * Edit information of every page in this edit view.
	 *
	 * / Edit Information Manager
	 */
	private EditInfoListManager m_fileEditInfoManager;
	private static final int GROWTH_VALUE = 250;
	private static final int TIME_INTERVAL = 30;

	private float mSeekScale;

	private static final int MILLISECONDS = 125;

	public static final int SEEK_BAR_MAX_PRO = 1000;
	private static final int MENU_ITEM_SHARE = 0x00;
	private static final int MENU_ITEM_RENAME = 0x01;
	private static final int MENU_ITEM_MAIL = 0x01;
	private static final int MENU_ITEM_MOVE = 0x02;
	private static final int MENU_ITEM_EDIT = 0x00;
	private static final int MENU_ITEM_UPLOAD = 0x03;

	public static boolean m_bIsFileUpload = false;
	private static final int BEGIN_LOAD_TITLE_PROGRESS = 0x1f5;
	private static final int LOADEING_TITLE_PROGRESS = 0x1f6;
	private static final int END_LOAD_TITLE_PROGRESS = 0x1f7;
	private static final int ON_PAUSE_TITLE_PROGRESS = 0x1f8;

	/** Save button in the editing mode */
	private ImageButton m_editSaveButton;
	/** Cancel button in the editing mode */
	private ImageButton m_editCancelButton;
	/** Delete button in the editing mode */
	private ImageButton m_editDeleteButton;
	private LinearLayout m_editlLayout;
	/** Waiting view */
	private LinearLayout m_loadLin;
	private TextView m_loadHintTV;
	/**
	 * Progress control when downloading files
	 *
	 * Download progress
	 */
	private ProgressBar m_loadPro;
	private LinearLayout m_loadHintLin;

	private static final int MOVE = 0;
	ProgressDialog m_moveFileprogDailog = null;

	private static final int NINETY_PERCENT_PROGRESS_CURRENT = 0x24;

	private boolean m_bPreviewMaking;                   // Flag - Is the preview being made?

	public static boolean bOpenByOtherSoft = false;

	private String m_strFilePassword;
	/** Password open check flag */
	private static boolean m_bPasswordOpen = false;            // Open-status of a password-protected PDF file

	public static boolean m_isRefresh = false;

	public static AlertDialog m_requireAlertDialog = null;
	public static EditText m_requirePageEdit = null;
	/**
	 * Page number
	 *
	 * 1-based page number. Lists are indexed with m_nPageNo - 1.
	 *
	 * Current page number, starting from 1
	 *
	 * current page number
	 *
	 * The page number
	 */
	public static int m_nPageNo; // The page to show after open

	public static boolean m_isLoadingHD;

	public static boolean bMoveSingleFileInFolder = false;

	final Handler progressHandlerForSaf = new Handler();

	// Drives the title bar progress: 501 starts, 502 advances, 503 completes, 504 resets
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 501) {
				m_isTitleLoder = true;
				PreviewActivity.this.setProgressBarIndeterminateVisibility(true);
				PreviewActivity.this.setProgressBarVisibility(true);
				PreviewActivity.this.setProgress(0);
				m_current_progress = 0;
				Message nextMsg = obtainMessage();
				nextMsg.arg1 = 502;
				sendMessage(nextMsg);
			}
			if (msg.arg1 == 503 && m_isTitleLoder) {
				m_isTitleLoder = false;
				PreviewActivity.this.setProgress(10000);
				PreviewActivity.this.setProgressBarIndeterminateVisibility(false);
				PreviewActivity.this.setProgressBarVisibility(false);
			}
			if (msg.arg1 == 502 && m_isTitleLoder) {
				if (m_current_progress == 36) {
					PreviewActivity.this.setProgress(9000);
				} else {
					PreviewActivity.this.setProgress(++m_current_progress * 250);
					Message nextMsg = obtainMessage();
					nextMsg.arg1 = 502;
					sendMessageDelayed(nextMsg, 125L);
				}
			}
			if (msg.arg1 == 504) {
				m_isTitleLoder = false;
				PreviewActivity.this.setProgress(0);
				m_current_progress = 0;
				PreviewActivity.this.setProgressBarIndeterminateVisibility(false);
				PreviewActivity.this.setProgressBarVisibility(false);
			}
			super.handleMessage(msg);
		}
	};

	private static Thread m_optThread = null;

	// decide to start transition or cancel
	public static boolean m_bCancelDownload = false;

	public static boolean m_isEditView;

	private boolean m_bEdited;
	private AlertDialog m_backEditDlg;
	private AlertDialog m_cancelEditDlg;
	private ProgressDialog m_editSaveProDlg = null; // Saving files process dialog

	private Handler m_updateSaveProHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (!m_isEditView) {// haven't been edit view
					return;
				}

				String msgTips = (String) msg.obj;
				if (m_editSaveProDlg == null) {
					m_editSaveProDlg = ProgressDialog.show(
							PreviewActivity.this, "",
							msgTips, true);
				} else
					m_editSaveProDlg.setMessage(msgTips);
			}
		}
	};
	private String m_strEditSavePro = null; // The file save progress

	public static final String SAVE_lOGPATH=PreferenceManager.getLogPath();
	private Timer m_PDFProTimer = null; // Get the timer for pdf file save progress
	private ProgressDialog m_progDailog;

	private ProgressDialog m_cancelProgDailog;

	private Dialog m_moveFailDlg;
	private String m_strMessage = null;
	// remote path (GUID) of the file
	private String m_strRemotePath;

	private String tempPath = "/.temp/detailtmp/";

	// Do we need to reload resources again ?
	private boolean m_bNeedRelaod = true;

	// Class to store current activity status for restore.
	private MyStoreData m_data = null;
	private Thread m_editOptThread = null;

	/* Show the Error dialog message */
	public String DlgshowingMsg = null;

	/**
	 * These static fields are shared by every PreviewActivity instance.
	 *
	 * Source file path
	 *
	 * File name
	 */
	private static String m_strSrcFile; // The source file
	private boolean m_bShowMoveAnimation = true;


	private LinearLayout m_seekLinearLayout = null;
	private SeekBar m_pageSeekBar = null;
	private TextView m_textCurrentPageNo;

	/** Current Screen View ID */
	private int m_nCurrentViewID = 0;//0:thumblist,1:listJPG,2:detail
	private final int VIEW_ID_LOAD = 1;
	private final int VIEW_ID_PREVIEW = 2;

	private static boolean m_bDelFirstPreview = false;
	/** Updates the value of loading progress bar */
	private int m_nDownLoadPro = 0;

	private BaseFileInfo m_conflictFileInfo = null;
	private BaseFileInfo m_fileInfoToChange = null;
	private ArrayList<BaseFileInfo> m_conflictFileList = null;
	private boolean m_bOnBackEdit = false;

	public boolean isBackAvailable = true;

	public boolean hasMeasured = false;

	private final int FILE_ACTION_DOWNLOAD = 1;
	private final int FILE_ACTION_UPDATE = 2;
	private final int FILE_ACTION_PREVIEW = 3;
	/**
	 * The default action is FILE_ACTION_PREVIEW (3).
	 *
	 * for download
	 */
	private int m_nFileAction = 3;     //1  OpenLener 2 cloud viewer 3 native Detail

	private volatile boolean clickFlag = true;
	private volatile boolean drawOver = false;

	private View.OnClickListener m_rotateLeftListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Rotate left button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				m_rotateProgressDlg = ProgressDialog.show(PreviewActivity.this,
						"",
						getResources().getString(
								R.string.environment_settings_db_update_progress), true);

				m_editOptThread = new Thread(new Runnable() {
					public void run() {
						try {
							boolean rotateOK = doRotate(270, m_bmpCurrent);
							if (!rotateOK) {
								m_strToastMessage = getString(R.string.msg_edit_save_err);
								progressHandler.post(toastMsg);
							}
							m_rotateProgressDlg.cancel();
							m_bButtonPressed = false;
						} catch (Throwable ee) {
							ee.printStackTrace();
							MyLog.addLog(
									"PreviewActivity",
									"An error occurred during the execution of the thread ： "
											+ ee, false);
						}
					}
				});
				m_editOptThread.start();
			}
		}
	};

	private View.OnClickListener m_rotateRightListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Rotate right button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;
				m_rotateProgressDlg = ProgressDialog.show(PreviewActivity.this,
						"",
						getResources().getString(
								R.string.environment_settings_db_update_progress), true);
				m_editOptThread = new Thread(new Runnable() {
					public void run() {
						try {
							boolean rotateOK = doRotate(90, m_bmpCurrent);
							if (!rotateOK) {
								m_strToastMessage = getString(R.string.msg_edit_save_err);
								progressHandler.post(toastMsg);
							}
							m_rotateProgressDlg.cancel();
							m_bButtonPressed = false;
						} catch (Throwable ee) {
							ee.printStackTrace();
							MyLog.addLog(
									"PreviewActivity",
									"An error occurred during the execution of the thread ： "
											+ ee, false);
						}
					}
				});
				m_editOptThread.start();
			}
		}
	};

	private View.OnClickListener m_editDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Delete button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				if (m_fileManager.checkMount()) {
					doShowNoSaveDirectoryDlg();
				} else {
					if (checkFileModified(true)) {
						MyLog.addLog("PreviewActivity",
								"m_editDeleteListener : file was modified", false);
						return;
					}

					doDelete();
					m_bButtonPressed = false;
				}

			}
		}
	};
	private View.OnClickListener m_editCancelListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			MyLog.addLog("PreviewActivity", "Cancel button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				if (m_bEdited) {
					doShowCancelEditDlg();
					m_bButtonPressed = false;
				} else {
					if (m_fileEditInfoManager != null) {
						m_fileEditInfoManager.clearList();
						m_fileEditInfoManager = null;
					} else {
						MyLog.addLog("PreviewActivity",
								"m_editCancelListener: m_fileEditInfoManager is null", false);
					}

						if (bNeedUnRegister()) {
						    if(m_serviceBinder != null){
						        m_serviceBinder.specifyHostReconnectScan(m_prefInfo.getIPAddress(),m_prefInfo.getHostName(),m_prefInfo.getScannerType());
						    }
						  } else {
								  doBindService();
					     }

					m_isEditView = false;
					loadEditButtons(m_isEditView, false);
					m_bButtonPressed = false;
					MyLog.addLog("PreviewActivity", "m_editCancelListener: no edit",
							false);
				}
			}
		}
	};

	private View.OnClickListener m_editSaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			MyLog.addLog("PreviewActivity", "Save button clicked", false);
			if (m_bButtonPressed) {
				MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
				return;
			} else {
				m_bButtonPressed = true;

				if (m_fileManager.checkMount()) {
					doShowNoSaveDirectoryDlg();
				} else {
					if (checkFileModified(false)) {
						MyLog.addLog("PreviewActivity",
								"m_editSaveListener : file was modified", false);
						return;
					}

					if (m_bEdited) {
						if (!CloudPreferenceInfo.getInstance().getCloudType()
								.equals("Do not sync")
								&& m_fileInfo.getFileLocalType() == 0
								&& ServiceBindActivity.curContext.getSharedPreferences("merger_type",
										0).getInt(
										"merger_type",
										1) != 3) {
							if (checkFileSyncStatus()) {

								setFileSyncStatus(7);

							} else {
								m_bEdited = true;
								m_bButtonPressed = false;
								return;
							}
						}
						doUpdateSaveProcess(0);

						new Thread() {
							public void run() {
								try {
									if (OSUtils.getAPILevel() >= 13) {
										forbitScreenRotate();
									}
									boolean saveOK = true;
									MyLog.addLog(
											"PreviewActivity",
											"Save button was pressed , Begin to save",
											false);
									if (doSaveEdit()) {
										clearPreviews(true);// when save succeed,clear the preview JPG image in folder
										saveOK = true;
										m_nPageNo = getPageToLoad();
									} else {
										saveOK = false;
										if (m_nFileType == 3) {
											int nCheckPageNu = 0;
											for (int i = 0; i < m_fileEditInfoManager.m_editInfoList.size(); i++) {
												if (m_fileEditInfoManager
														.getSpecifyEditInfo(i).bEdited) {

													nCheckPageNu++;
												}
											}
											m_nPageNo = getPageLoadSaveErr();
											m_strToastMessage = String
													.format(getString(R.string.msg_edit_folder_save_err),
															nCheckPageNu,
															m_nTotalPage,
															m_nJPEGErrCnt);
										} else {

											m_nLoadPosition = 1;
											m_strToastMessage = getString(R.string.msg_edit_save_err);
										}
									}

									stopPDFTimer();

									if (m_nFileType == 2) {
										if (saveOK) {
											doUpdateSaveProcess(m_nPageNuRemain);

										} else {
											doUpdateSaveProcess(getPDFCurrentSavePage());
										}
									}
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
									if (saveOK)
										doUpdateSaveProcess(0);

									EditInfo first = null;
									boolean bEdited = false;
									if (m_fileEditInfoManager != null
											&& (first = m_fileEditInfoManager
													.getSpecifyEditInfo(0)) != null) {
										MyLog.addLog("PreviewActivity",
												"Save button was pressed : first page was edited!", false);
										bEdited = first.bEdited;
									}

									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")
											&& m_fileInfo.getFileLocalType() == 0
											&& saveOK
											&& ServiceBindActivity.curContext.getSharedPreferences("merger_type",
													0)
													.getInt("merger_type",
															1) != 3) {

										ArrayList<EditInfo> editInfos = m_fileEditInfoManager
												.getAllPageEditInfoList();


										if (m_nFileType == 3) {
											if (m_fileInfoSel != null) {
											m_fileInfoSel.setIsLocalEdit(true);
											FileManager.getInstance(
													PreviewActivity.this)
													.updateDBLocalEdit(
															"file_info",
															m_fileInfoSel, 1);
											m_fileInfoSel
													.updateIsUploadedToDB(
															DBManager
																	.getInstance(
																			ServiceBindActivity.curContext)
																	.openDatabase(),
															0, "file_info");
											if (editInfos != null
													&& editInfos.size() > 0) {
												for (EditInfo editInfo : editInfos) {
													if (editInfo.bDeleted) {
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setStrFullPathName(
																		"Deleted");
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setIsNeedDelete(
																		1);
														m_fileInfoSel
																.setIsNeedDelete(1);

														FileManager
																.updateNeedDelete(
																		m_fileInfoSel.m_SubFileList
																				.get(editInfos
																						.indexOf(editInfo)),
																		1);

														FileManager
																.updateNeedDelete(
																		m_fileInfoSel,
																		1);
													} else if (editInfo.bEdited) {
														m_fileInfoSel.m_SubFileList
																.get(editInfos
																		.indexOf(editInfo))
																.setIsLocalEdit(
																		true);
														FileManager
																.getInstance(
																		PreviewActivity.this)
																.updateDBLocalEdit(
																		"folder_info",
																		m_fileInfoSel.m_SubFileList
																				.get(editInfo.nPageNum - 1),
																		1);
													}
												}
											}
											int i = 0;
											for (BaseFileInfo fileInfo : m_fileInfoSel.m_SubFileList) {
												if (fileInfo.getFullPathName() != null
														&& fileInfo.getFullPathName()
																.equals("Deleted")) {
													m_jpglist.remove(i);
													m_folderJPGList.remove(i);
													m_nTotalPage = m_jpglist.size();
													i--;
												}
												i++;
											}
											if (m_fileInfoSel.getSyncAction() == 1) {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfoSel,
																m_fileInfoSel
																		.getSyncAction(),
																1);
											} else {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfoSel,
																6,
																1);
											}
											}
										} else {

											if (!updateFileInfoToDB(bEdited,
													saveOK)) {
												MyLog.addLog("PreviewActivity",
														"Save button was pressed : updateNewFileInfoToDB() err",
														false);
												m_strToastMessage = String
														.format(getString(R.string.msg_edit_save_err),
																m_strSrcFile);
												saveOK = false;
											}

											m_fileInfo.setIsLocalEdit(true);
											FileManager.getInstance(
													PreviewActivity.this)
													.updateDBLocalEdit(
															"file_info",
															m_fileInfo, 1);
											if (m_fileInfo.getFolderLevel() <= 1) {
												m_fileInfo
														.updateIsUploadedToDB(
																DBManager
																		.getInstance(
																				ServiceBindActivity.curContext)
																		.openDatabase(),
																0, "file_info");
											} else {
												m_fileInfo
														.updateIsUploadedToDB(
																DBManager
																		.getInstance(
																				ServiceBindActivity.curContext)
																		.openDatabase(),
																0, "folder_info");
											}
											if (m_fileInfo.getSyncAction() == 1) {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfo,
																m_fileInfo
																		.getSyncAction(),
																1);
											} else {
												CloudAPIManager
														.getInstance(
																PreviewActivity.this)
														.addFileInfo(
																m_fileInfo,
																6,
																1);
											}
										}
									}
									if (!updateFileInfoToDB(bEdited, saveOK)) {
										MyLog.addLog("PreviewActivity",
												"Save button was pressed : updateNewFileInfoToDB() err",
												false);
										m_strToastMessage = String
												.format(getString(R.string.msg_edit_save_err),
														m_strSrcFile);
										saveOK = false;
									}
									if (!saveOK) { // save failed
										if (!"Do not sync".equals(CloudPreferenceInfo.getInstance()
												.getCloudType())
												&& m_fileInfo
														.getFileLocalType() == 0) {
											if (m_nFileType == 3)
												m_fileInfoSel
														.setSyncStatus(m_fileInfo
																.getPreSyncStatus());
											else
												m_fileInfo
														.setSyncStatus(m_fileInfo
																.getPreSyncStatus());
										}
										doShowSaveErrDlg(m_strToastMessage);
									}

									if (bNeedUnRegister()) {
									    if(m_serviceBinder != null){
									        m_serviceBinder.specifyHostReconnectScan(m_prefInfo.getIPAddress(),m_prefInfo.getHostName(),m_prefInfo.getScannerType());
									    }
								  } else {
										  doBindService();
								  }

									if (m_nFileType == 3
											&& !"Do not sync".equals(CloudPreferenceInfo
													.getInstance()
													.getCloudType())
											&& m_fileInfo
													.getFileLocalType() == 0) {

										Runnable loadThumbQuery = new Runnable() {
											public void run() {

												m_nLoadPosition = 0;
												m_isEditView = false;
												loadJPG();
												updatePageView(true);

											}
										};
										handler.post(loadThumbQuery);
									} else {
										m_isEditView = false;
										loadPreview(saveOK, bEdited);
									}

									doDismissSaveProDlg();

									m_bButtonPressed = false;
									MyLog.addLog("PreviewActivity",
											"Save button was pressed , Save end",
											false);
									if (OSUtils.getAPILevel() >= 13) {
										allowScreenRotate();
									}
								} catch (Throwable ee) {
									ee.printStackTrace();
									MyLog.addLog(
											"PreviewActivity",
											"An error occurred during the execution of the thread ： "
													+ ee, false);
								}
							}
						}.start();
					} else {
						m_bButtonPressed = false;
						MyLog.addLog("PreviewActivity",
								"Save button was pressed , No edit", false);
					}
				}
			}
		}
	};

	final Runnable toastMsg = new Runnable() {
		public void run() {
			try {
				if (m_strToastMessage != null) {

					MyToast.showMyToastOrDialog(PreviewActivity.this,
							m_strToastMessage,
							5000);
					m_strToastMessage = null;
				}

			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	private Intent safReturnIntent = null;

	final Runnable moveFailRunnable = new Runnable() {
		public void run() {
			try {
				if (m_moveFileprogDailog != null) {
					m_moveFileprogDailog.dismiss();
					m_moveFileprogDailog = null;
				}
				doShowMoveFailDialog();
			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	final Runnable toastMsgForSaf = new Runnable() {
		public void run() {
			try {
				if (m_serviceBinder != null) {
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				} else {
					MyDialog.getInstance().showNoSaveDirectoryDialog(PreviewActivity.this);
				}
			} catch (Throwable ee) {
				ee.printStackTrace();
				MyLog.addLog("PreviewActivity",
						"An error occurred during the execution of the thread ： "
								+ ee, false);
			}
		}
	};

	/**
	 * Preview file list
	 *
	 * 保存预览文件路径的列表
	 */
	ArrayList<String> m_previewList;

	private AlertDialog.Builder m_contextBuilder = null;
	private String[] m_editContextMenuItems = null; // edit menu dialog content
	private String[] m_sendContextMenuItems; // send dialog content

	private AlertDialog m_replaceDlg;
	private ProgressDialog m_rotateProgressDlg;
	private ZoomControls m_zoomControls;

	private LinearLayout m_deleteMarkLayout;

	private ProgressDialog progDailog;

	private int m_current_progress;
	/**
	 * Page number of remaining
	 *
	 * Pages not marked deleted. It is restored to m_nTotalPage when an edit is cancelled.
	 *
	 * The page number of non-storage
	 */
	private int m_nPageNuRemain; // The remain page number
	/**
	 * Total pages
	 *
	 * The total page number
	 *
	 * Total page of the file
	 */
	private int m_nTotalPage;// The total pages of current file
	private EffectInVisiableHandler m_timeHandler;

	/** The status of file open */
	private boolean bFileOpen = false;// File open flag
	private Thread m_threadPreviewMaking = null;        // Preview-making thread
	private Bitmap m_bmpCurrent = null;         // Current page
	private boolean m_bHDLoaded = false;
	private Bitmap m_bmpTempBitmap = null;
	private boolean m_isTitleLoder = false;
	private boolean m_bproDialogShow = false;
	private boolean m_bCancelProDialogShow = false;
	private Thread renameThread = null;
	private ArrayList<PointF> mListPageSize = new ArrayList<>();
	private Thread m_threadFlipMonitor = null;      // Flip-monitoring-thread
	private Thread m_threadPrepareBackImgs = null;  // Preparing-back-stripe-image thread
	private boolean m_bMonitor = false;                 // Flag - Does it monitor the flip-action?
	private Bitmap tmpBmp = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this instance, so
	 * anything posted to it runs on that thread.
	 *
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private String m_strFolderPath = null;
	private boolean m_bFinish = false;
	private Bitmap m_bmpRotateTemp = null;
	private AlertDialog m_fileModifiedDlg = null;
	private int m_nJPEGErrCnt = 0;
	private String m_strToastMessage = null;
	/**
	 * FileLoad Position
	 *
	 * Animation for the next load: 1 shows the current page, 2 the next, 3 the previous, as set in
	 * getPageLoadSaveErr.
	 */
	public int m_nLoadPosition = 0;// The position that show the bitmap
	private boolean m_bButtonPressed = false;

	private Handler pdfHandler = new Handler();
	private String progressMsg = null;
	/** Lock waited on until the password dialog is closed */
	private Object m_passwordWaitObj = new Object();        // Wait-Object for password-input-dialog
	/** Lock notified when the download is canceled */
	private Object m_cancelWaitObj = new Object();

	/**
	 * Pending edit state for one 1-based page. EditInfo does not override equals, so list removal
	 * matches only the same instance.
	 *
	 * Per-page edit state (delete mark and rotation) read by the preview loader and the
	 * delete-mark view.
	 *
	 * @brief Edit state (deleted / rotated) of one page
	 */
	class EditInfo {
		int nPageNum; // Current page number
		boolean bEdited; // Is current page has been edited
		boolean bDeleted; // Whether the current page has been deleted
		int nRotatedAng; // Current rotation angle

		public EditInfo(int nPageNum) {
			init(nPageNum);
		}

		private void init(int nPageNum) {
			this.nPageNum = nPageNum;
			this.bEdited = false;
			this.bDeleted = false;
			this.nRotatedAng = 0;
		}

		/**
		 * Update current page's edit information
		 *
		 * @param bDeleted Whether to toggle the deleted state
		 * @param nAngle   The angle of rotation
		 */
		protected void updateEditInfo(boolean bDeleted, int nAngle) {
			if (bDeleted) {
				if (this.bDeleted) {
					this.bDeleted = false;
				} else {
					this.bDeleted = true;
				}
			}
			if (nAngle != 0) {
				if (nAngle >= 360) {
					this.nRotatedAng = nAngle % 360;
				} else {
					this.nRotatedAng = nAngle;
				}
			}
			if (this.bDeleted || this.nRotatedAng != 0) {
				this.bEdited = true;
			} else {
				this.bEdited = false;
			}
		}
	}

	@Override
	protected void updateUI(Intent cmdResultIntent) {

		m_fileInfo.getSyncAction();
		int curSyncStatus = m_fileInfo.getSyncStatus();

		if (curSyncStatus == 2) {
			// Update the download progress.
			m_nDownLoadPro = m_fileInfo.getProgress();

			if (m_loadPro != null) {
				m_loadPro.setProgress(m_nDownLoadPro);
			}

			if (m_loadHintTV != null) {
				m_loadHintTV.setText(m_nDownLoadPro + " %");
			}
		} else if (cmdResultIntent != null && cmdResultIntent.getAction() != null
		    && cmdResultIntent.getAction().equals("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel")) {

			synchronized (PreviewActivity.this.m_cancelWaitObj) {
				m_cancelWaitObj.notify();
			}
			// Reset the sync status of the canceled download.
			m_fileInfo.setSyncStatus(0);
			backToMain();
		} else if (cmdResultIntent != null && cmdResultIntent.getAction() != null
		    && cmdResultIntent.getAction().equals("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.err")) {
			finish();
		} else if (!CloudAPIManager.cancelFlag && cmdResultIntent != null && cmdResultIntent.getAction() != null
		    && cmdResultIntent.getAction().equals("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.succ")) {
			// Open the downloaded file in a background thread
			new Thread() {
				@Override
				public void run() {
					try {
						m_strSrcFile = m_fileInfo.getFullPathName();
						// If the file is PDF 
						if(m_nFileType == 2) {
							try {
								MyLog.addLog("PreviewActivity", "Save Over --> Begin to open PDF is "
								    + m_strSrcFile, false);
								if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
									m_fileInfo.onParseFile(curContext);
									bFileOpen = true;

									// Ask for the password of an encrypted PDF.
									if (m_fileInfo.isEncrypted()) {
										forbitScreenRotate();
										doShowPasswordDlg();
										// Wait until the password dialog is closed
										synchronized (PreviewActivity.this.m_passwordWaitObj) {
										  m_passwordWaitObj.wait();
										}
										if (!m_bPasswordOpen) {
										  finish();
										  return;
										}
										allowScreenRotate();
									}
									m_nLoadPosition = 1;
									loadView(2);
								}
							} catch (Throwable e) {
								Log.e("PreviewActivity", "loadPreview :Err occur when initial PDF", e);
								MyLog.e("PreviewActivity", "loadPreview :Err occur when initial PDF", e);
								e.printStackTrace();
								finish();
								return;
							}
						} else {
							m_nLoadPosition = 1;
							loadView(2);
						}
						CloudAPIManager.bDownloadSuccess = false;
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e,
						    false);
					}
				}
			}.start();
		} else if (CloudAPIManager.cancelFlag && cmdResultIntent != null && cmdResultIntent.getAction() != null
		    && cmdResultIntent.getAction().equals("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.succ")) {
			if(m_nFileType == 3) {
				m_fileInfoSel.setSyncAction(0);
				m_fileInfoSel.setSyncStatus(3);
			}
			backToMain();
		}
	}

	private void loadView(int viewPos) {
		m_nCurrentViewID = viewPos; 
		if (m_nCurrentViewID == 1) { // wait view
			intLoadView();
		} else if (m_nCurrentViewID == 2) { // preview view
			Runnable runSetView = new Runnable() {
				public void run() {
					try {
						if (m_timeHandler != null) {
							m_timeHandler.clearControl();
							m_timeHandler = null;
						}
						intPreviewView();

						loadEditButtons(m_isEditView, false);
						initSeekPro();
						loadPreview(true, true);
						if(m_nFileType == 3) {
							m_fileInfoSel.setSyncAction(0);
							m_fileInfoSel.setSyncStatus(3);
						}

					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e,
						    false);
					}
				}
			};

			handler.post(runSetView);
		}
	}

	/**
	 * Show the download progress view.
	 */
	private void intLoadView() {
		setContentView(R.layout.activity_load_file);
		m_loadLin = (LinearLayout) findViewById(R.id.load_preview);
		m_loadPro = (ProgressBar) findViewById(R.id.load_doc_pb);
		m_loadHintLin = (LinearLayout) findViewById(R.id.load_doc_lin);
		m_loadHintTV = (TextView) findViewById(R.id.load_doc_textview);
	}

	/**
	 * Create and Set View
	 */
	private void intPreviewView() {
		setContentView(R.layout.preview);

		m_zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		m_editlLayout = (LinearLayout) findViewById(R.id.edit_buttonLin);
		m_deleteMarkLayout = (LinearLayout) findViewById(R.id.deleteMarkLin);
		m_renameImageButton = (ImageButton) findViewById(R.id.renameImageButton);
		m_sendImageButton = (ImageButton) findViewById(R.id.sendImageButton);

		m_textCurrentPageNo = (TextView) findViewById(R.id.currentPageNo);

		m_backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		m_nextImageButton = (ImageButton) findViewById(R.id.nextImageButton);
		m_backImageButton.setVisibility(View.GONE);
		m_nextImageButton.setVisibility(View.GONE);
		// default not show zoom control.
		m_zoomControls.setVisibility(View.GONE);

		m_mainPageView = (HDPageView) findViewById(R.id.HDPageView);
		m_switcher = (ImageSwitcher) findViewById(R.id.switcher);
		m_switcher.setFactory(this);

		m_rotateLeftButton = (ImageButton) findViewById(R.id.rotate_left_button);
		m_rotateRightButton = (ImageButton) findViewById(R.id.rotate_right_button);
		m_editDeleteButton = (ImageButton) findViewById(R.id.edit_delete_button);
		m_editCancelButton = (ImageButton) findViewById(R.id.edit_cancel_button);
		m_editSaveButton = (ImageButton) findViewById(R.id.edit_save_button);

		m_deleteMarkLayout.setVisibility(View.GONE);

		m_seekLinearLayout = (LinearLayout) findViewById(R.id.seekbar_lin);
		m_pageSeekBar = (SeekBar) findViewById(R.id.page_seekbar);
		m_pageSeekBar.setOnSeekBarChangeListener(new ScrollListener(m_nPageNo));

		m_textCurrentPageNo.setOnClickListener(this);
		m_renameImageButton.setOnClickListener(this);
		m_sendImageButton.setOnClickListener(this);
		m_mainPageView.setOnClickListener(this);
		m_mainPageView.setOnPageMoveListener(this);
		m_editDeleteButton.setOnClickListener(m_editDeleteListener);
		m_rotateLeftButton.setOnClickListener(m_rotateLeftListener);
		m_rotateRightButton.setOnClickListener(m_rotateRightListener);
		m_editCancelButton.setOnClickListener(m_editCancelListener);
		m_editSaveButton.setOnClickListener(m_editSaveListener);
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (! SplashActivity.m_isInitial) {
            SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
            if (SplashActivity.m_isInitial) {
                MyLog.setContext(this);
                MyLog.initLogArray();
                MyLog.d("PreviewActivity", "MyLog init over!!!!!");
            }
        }

        MyLog.d("PreviewActivity", "onCreate");

        CloudAPIManager.bDownloadSuccess = false;

        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        if (!SplashActivity.m_isInitial) {
            return;
        }

        ViewTreeObserver viewTreeObserver = PreviewActivity.this.getWindow().findViewById(android.R.id.content).getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (! hasMeasured) {
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    Rect outRect1 = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect1);
                    Rect outRect2 = new Rect();
                    getWindow().findViewById(android.R.id.content).getDrawingRect(outRect2);
                    int titleBarHeight = getWindow().findViewById(android.R.id.content).getTop();

                    int statusBarHeight = outRect1.height() - outRect2.height() - titleBarHeight;

                    int nTitleHeight = (outMetrics.heightPixels - outRect1.height()) + statusBarHeight;
                    PreferenceManager.getInstance(getApplication()).getInfo().setTitleHeight(nTitleHeight);
                    hasMeasured = true;
                }
                return true;
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int nTitleHeight = PreferenceManager.getInstance(getApplicationContext()).getInfo().getTitleHeight();
        TypedValue tv = new TypedValue();
        if (curContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            nTitleHeight += TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        }
        m_displayW = dm.widthPixels;
        m_displayH = dm.heightPixels - nTitleHeight;
        setTitle(getResources().getString(R.string.application_title_name));
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAbContentView = LayoutInflater.from(this).inflate(R.layout.preview_action_bar, null);

        m_textviewFileName = (TextView) mAbContentView.findViewById(R.id.preview_title);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setCustomView(mAbContentView);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);

            // Back to last view
            layout_back = (LinearLayout) mAbContentView.findViewById(R.id.ab_layout_back);
            layout_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBackPressed();
                }
            });
        }

        m_fileManager = FileManager.getInstance(this);
        m_fCacheDir = getCacheDir();

        // Get api manager object.
        m_cloudApiManager = CloudAPIManager.getInstance(PreviewActivity.this);

        PreviewActivity.m_bCancelDownload = false;
        // Restore status if not null
        m_data = (MyStoreData) getLastCustomNonConfigurationInstance();
        if (null != m_data) {
            MyLog.addLog("PreviewActivity", "onCreate -> m_data != null", false);
            loadStoreData();
            if (m_nCurrentViewID == 1) {
                PreviewActivity.this.loadView(m_nCurrentViewID);
                if (null != m_loadPro) {
                    this.m_loadPro.setProgress(m_nDownLoadPro);
                }
                if (null != m_loadHintTV) {
                    this.m_loadHintTV.setText(m_nDownLoadPro + " %");
                }
            } else if (m_nCurrentViewID == 2) {
                if (m_nFileType == 2) {
                    try {
                        m_bMonitor = true;
                        m_threadFlipMonitor = new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FlipMonitor();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }, "flipMonitor");
                        m_threadFlipMonitor.start();
                    } catch (Throwable e) {
                        Log.e("PreviewActivity", "Failed to start thread", e);
                        MyLog.e("PreviewActivity", "Failed to start thread", e);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        imgUtils.setJpgFileInfo(m_strSrcFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (m_nFileType == 1) {
                        doStartPrepareBackJpeg();
                    }
                }

                if (m_bmpCurrent != null && ! m_bNeedRelaod) {
                    m_mainPageView.setVisibility(View.INVISIBLE);
                    loadEditButtons(m_isEditView, false);
                    closeFormerlyLoaderingTitle();
                    m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, this);
                    showFlip(m_bmpCurrent, true);
                } else {
                    doFlip(true);
                }

                setCurrentPage(m_nPageNo);

                m_contextBuilder = new AlertDialog.Builder(this);
                ArrayList<String> itemList = new ArrayList<String>();
                itemList.add(getResources().getString(R.string.longclick_menu_item_share));
                itemList.add(getResources().getString(R.string.longclick_menu_item_mail));
                itemList.add(getResources().getString(R.string.longclick_menu_item_move));
                if (m_fileInfo != null) {
                    if (m_fileInfo.getFileLocalType() == 1) {
                        SharedPreferences pref = curContext.getSharedPreferences("merger_type", Activity.MODE_PRIVATE);
                        int merType = pref.getInt("merger_type", 1);
                        if (merType != 3) {
                            itemList.add(getResources().getString(R.string.btn_cloud_upload_button));
                        }
                    }
                }
                itemList.toArray(m_sendContextMenuItems = new String[itemList.size()]);

                ArrayList<String> eitemList = new ArrayList<String>();
                eitemList.add(getResources().getString(R.string.longclick_menu_item_edit));
                eitemList.add(getResources().getString(R.string.longclick_menu_item_rename));
                eitemList.toArray(m_editContextMenuItems = new String[eitemList.size()]);
                initSeekPro();
            }
        } else {
            MyLog.addLog("PreviewActivity", "onCreate -> m_data == null", false);

            // Get arguments form intent object
            Intent oIntent = getIntent();
            m_nFileType = oIntent.getIntExtra("previewFileType", 1);
            m_nTotalPage = oIntent.getIntExtra("totalPage", 1);
            m_strSrcFile = oIntent.getStringExtra("srcFile");
            m_strRemotePath = oIntent.getStringExtra("remotepath");
            m_isEditView = oIntent.getBooleanExtra("editPreview", false);
            m_strFilePassword = oIntent.getStringExtra("filePassword");
            bFileOpen = (oIntent.getIntExtra("fileOpened", 0) == 1) ? true : false;

            m_fileInfoSel = (BaseFileInfo) oIntent.getSerializableExtra("m_fileInfoSel");
            if (null != PreviewActivity.m_fileInfoSel) {
                int nPosition = oIntent.getIntExtra("position", -1);
                synchronized (CloudAPIManager.m_synclist) {
                    if (CloudAPIManager.m_synclist.contains(FileManager.mTempFileList.get(nPosition))) {
                        int mPosition = CloudAPIManager.m_synclist.indexOf(FileManager.mTempFileList.get(nPosition));

                        m_fileInfoSel = CloudAPIManager.m_synclist.get(mPosition);
                    }
                }
                if (null != FileManager.mSearchFileList && null != FileManager.mTempFileList) {
                    int nPos = FileManager.mSearchFileList.indexOf(FileManager.mTempFileList.get(nPosition));
                    if (nPos >= 0) {
                        FileManager.mSearchFileList.remove(FileManager.mTempFileList.get(nPosition));
                        FileManager.mSearchFileList.add(nPos, m_fileInfoSel);
                    } else {
                        FileManager.mSearchFileList.add(0, m_fileInfoSel);
                    }
                }
                FileManager.mTempFileList.remove(nPosition);
                FileManager.mTempFileList.add(nPosition, m_fileInfoSel);

                if (m_fileInfoSel.getFileLocalType() == 0) {
                    if ((m_fileInfoSel.getSyncAction() != 1)
                            && (m_fileInfoSel.getSyncAction() != 6)) {
                        m_fileManager.addFolderInfoToDB(m_fileInfoSel, false);
                    }
                }
            }
            if (m_nFileType == 3) {
                if ("Do not sync".equals(CloudPreferenceInfo.getInstance()
                        .getCloudType())) {
                    m_jpglist = oIntent.getStringArrayListExtra("previewFileList");
                    m_strFolderPath = oIntent.getStringExtra("folderPath");
                    m_nTotalPage = m_jpglist.size();
                    m_fileInfo = FileManager.getInstance(this).getPreviewFile(m_strSrcFile, m_strFolderPath);
                } else {
                    try {
                        makeJPGList(false);
                    } catch (Exception e) {
                        m_strToastMessage = getString(R.string.err_msg_cloud_file_not_exist);
                        progressHandler.post(toastMsg);
                        backToMain();
                        return;
                    }
                }
            } else {
                if (null != m_strRemotePath && !m_strRemotePath.equals("")) {
                    PreviewActivity.m_fileInfo = m_fileManager.getItemByGUID(m_strRemotePath);
                    m_strSrcFile = m_fileInfo.getFolderPath() + File.separator + m_fileInfo.getName();
                } else {
                    m_previewList = oIntent.getStringArrayListExtra("previewFileList");
                    m_fileInfo = m_fileManager.getItemForFilePath(m_strSrcFile);
                }
            }

            if (!"Do not sync".equals(CloudPreferenceInfo.getInstance()
                    .getCloudType())) {
                if (m_nFileType == 3) {
                    m_conflictFileInfo = m_fileInfoSel;
                } else {
                    m_conflictFileInfo = m_fileInfo;
                }
                m_conflictFileList = FileManager.mTempFileList;

                // if failed to create FileInfo object
                // finish current activity.
                if (m_conflictFileList == null || m_conflictFileInfo == null) {
                    MyLog.e("PreviewActivity", "Failed to create fileInfo");
                    m_strToastMessage = getString(R.string.err_msg_file_not_exist);
                    progressHandler.post(toastMsg);
                    backToMain();
                    return;
                }
            }

            if (m_fileInfo == null) {
                MyLog.e("PreviewActivity", "Failed to create fileInfo");
                m_strToastMessage = getString(R.string.err_msg_file_not_exist);
                progressHandler.post(toastMsg);
                backToMain();
                return;
            }

            if (m_fileInfo.getSyncAction() == 2) {
                m_nFileAction = 1;
            } else if ((m_fileInfo.getSyncStatus() == 0)
                    && (m_fileInfo.getSyncAction() == 5)) {
                m_nFileAction = 2;
            } else {
                m_nFileAction = 3;
            }

            m_nPageNo = 1;
            if (m_nFileAction == 3) {
                m_nCurrentViewID = 2;
                PreviewActivity.this.intPreviewView();

                // clear the temporary preview folder
                File dir = new File(PreferenceManager.getSaveFolderPath() + tempPath);
                if (dir.exists() && dir.isDirectory()) {
                    File files[] = dir.listFiles();
                    if (null != files) {
                        for (int i = 0; i < files.length; i++) {
                            files[i].delete();
                        }
                    }
                }

                m_bDelFirstPreview = false;
                if (m_nFileType == 2) {
                    if (!bFileOpen) {
                        try {
                            PdfFileInfo.openFile(m_strSrcFile, m_strFilePassword, m_fCacheDir);
                            m_nTotalPage = PdfFileInfo.getTotalPage();
                            bFileOpen = true;
                        } catch (Throwable t) {
                            Log.e("PreviewActivity", "Failed to start thread", t);
                            MyLog.e("PreviewActivity", "Failed to start thread", t);
                            t.printStackTrace();
                        }
                    }
                    m_mainPageView.m_bIsScanSnapCreateImage = PdfFileInfo.checkIsScanSnapImage();
                    if (m_mainPageView.m_bIsScanSnapCreateImage) {
                        PdfFileInfo.clearStopParsingFlag();
                        PdfFileInfo.clearStopLoadingFlag();
                    }

                    for (int iIndex = 1; iIndex <= m_nTotalPage; iIndex++) {
                        PointF mPointF = PdfFileInfo.getPageSize(iIndex, m_displayW, m_displayH);
                        mListPageSize.add(iIndex - 1, mPointF);
                    }
                    if (m_previewList == null) {
                        m_previewList = new ArrayList<String>();
                        m_previewList.add(null);
                    }
                    for (int iIndex = 1; iIndex < m_nTotalPage; iIndex++) {
                        m_previewList.add(null);
                    }

                    try {
                        m_bMonitor = true;
                        m_threadFlipMonitor = new Thread(null, new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FlipMonitor();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }, "flipMonitor");
                        m_threadFlipMonitor.start();
                    } catch (Throwable e) {
                        Log.e("PreviewActivity", "Failed to start thread", e);
                        MyLog.e("PreviewActivity", "Failed to start thread", e);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        imgUtils.setJpgSrcFile(m_strSrcFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (m_nFileType == 1) {
                        doStartPrepareBackJpeg();
                    }
                }

                if (m_isEditView) {
                    m_nPageNuRemain = m_nTotalPage;
                    m_fileEditInfoManager = new EditInfoListManager(this.m_nTotalPage);
                }

                if (m_bmpCurrent != null) {
                    m_bmpCurrent.recycle();
                    m_bmpCurrent = null;
                }
                MyLog.addLog("PreviewActivity", "onCreate -> begin doFlip", false);
                doFlip(true);

                setCurrentPage(m_nPageNo);
                MyLog.addLog("PreviewActivity", "onCreate -> Load Res Over!!", false);
                initSeekPro();
            } else {
                if ("OneDrive".equals((CloudPreferenceInfo.getInstance()
                        .getCloudType()))) {
                    if (m_fileInfo.getSize() >= 2147483648L) {
                        m_strToastMessage = String.format(curContext.getResources().getString(
                                R.string.msg_sync_download_size_over), Long.valueOf(2048L));
                        progressHandler.post(toastMsg);
                        backToMain();
                        return;
                    }
                } else if (m_fileInfo.getSize() > 2147483648L) {
                    m_strToastMessage = String.format(curContext.getResources().getString(
                            R.string.msg_sync_download_size_over), Long.valueOf(2048L));
                    progressHandler.post(toastMsg);
                    backToMain();
                    return;
                }

                m_bIsFileUpload = false;
                getSameFileInfoInTempList();
                // a local file with the same name exists, ask whether to replace it
                if (null != m_fileInfoToChange && m_fileInfoToChange.getFileLocalType() == 1) {
                    loadView(1);
                    doShowReplaceDlg();
                } else {
                    if (m_nFileType == 3) {
                        if (!FileManager.createFolder(m_strFolderPath)) {
                            m_strToastMessage = getString(R.string.error_during_download);
                            progressHandler.post(toastMsg);
                            backToMain();
                            return;
                        }

                        m_fileManager.addFolderInfoToDB(m_fileInfoSel, true);
                    }
                    // download
                    loadView(1);
                    int nSynAction = 2;
                    if (m_nFileAction == 2) {
                        nSynAction = 7;
                    }
                    m_fileInfo.setSyncAction(nSynAction);
                    m_fileInfo.setSyncStatus(1);
                    MyLog.addLog("PreviewActivity", "onCreate -> m_cloudApiManager.donwload begin!!", false);
                    m_cloudApiManager.donwload(m_fileInfo);
                    if (m_isEditView) {
                        m_nPageNuRemain = m_nTotalPage;
                        m_fileEditInfoManager = new EditInfoListManager(this.m_nTotalPage);
                    }
                }
            }

            MyLog.addLog("PreviewActivity", "onCreate -> Begin Load Res!!", false);

            m_contextBuilder = new AlertDialog.Builder(this);
            ArrayList<String> itemList = new ArrayList<String>();
            itemList.add(getResources().getString(R.string.longclick_menu_item_share));
            itemList.add(getResources().getString(R.string.longclick_menu_item_mail));
            itemList.add(getResources().getString(R.string.longclick_menu_item_move));
            if (m_fileInfo != null) {
                if (m_fileInfo.getFileLocalType() == 1) {
                    SharedPreferences pref = curContext.getSharedPreferences("merger_type", Activity.MODE_PRIVATE);
                    int merType = pref.getInt("merger_type", 1);
                    if (merType != 3) {
                        itemList.add(getResources().getString(R.string.btn_cloud_upload_button));
                    }
                }
            }
            itemList.toArray(m_sendContextMenuItems = new String[itemList.size()]);

            ArrayList<String> eitemList = new ArrayList<String>();
            eitemList.add(getResources().getString(R.string.longclick_menu_item_edit));
            eitemList.add(getResources().getString(R.string.longclick_menu_item_rename));
            eitemList.toArray(m_editContextMenuItems = new String[eitemList.size()]);
        }
        setFileNameTitle();
        MyLog.addLog("PreviewActivity", "onCreate -> Over", false);
    }

	/**
	 * @brief loadEditButtons
	 */
	private void loadEditButtons(boolean bEdievveiw, boolean bSkipEditableCheck) {
		MyLog.addLog("PreviewActivity", "loadEditButtons : begin bEditView is"
				+ bEdievveiw, false);
		m_zoomControls.setVisibility(View.INVISIBLE);
		m_backImageButton.setVisibility(View.INVISIBLE);
		m_nextImageButton.setVisibility(View.INVISIBLE);
		m_editlLayout.setVisibility(View.INVISIBLE);
		m_mainPageView.setDeleteStatus(false);
		m_mainPageView.setRotateAngle(0);
		if (bEdievveiw) {
			MyLog.addLog("PreviewActivity", "loadEditButtons : Edit mode page number is"
					+ m_nPageNo, false);
			if(m_timeHandler != null) {
				Log.e("debug", "before m_timeHandler is not null ----> clear control");
				m_timeHandler.clearControl();
				m_timeHandler = null;
				m_textCurrentPageNo.setVisibility(View.VISIBLE);
				m_pageSeekBar.setVisibility(View.VISIBLE);
			}
			m_editlLayout.setVisibility(View.VISIBLE);
			m_renameImageButton.setVisibility(View.GONE);
			m_sendImageButton.setVisibility(View.GONE);
			
			EditInfo editInfo = m_fileEditInfoManager
					.getSpecifyEditInfo(m_nPageNo - 1);
			if (m_bmpCurrent == null
					|| (m_nFileType == 2 && (m_previewList
							.get(m_nPageNo - 1) == null || !(new File(
							m_previewList.get(m_nPageNo - 1))).exists()))) {
				m_editDeleteButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_edit_delete_gray));
				m_editDeleteButton.setEnabled(false);
			} else {
				if (editInfo != null && !editInfo.bDeleted) {
					if (1 >= m_nPageNuRemain) {
						m_editDeleteButton
								.setImageDrawable(getResources().getDrawable(
										R.drawable.btn_edit_delete_gray));
						m_editDeleteButton.setEnabled(false);
					} else {
						m_editDeleteButton.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.btn_edit_delete_light));
						m_editDeleteButton.setEnabled(true);
					}
				} else {
					m_mainPageView.setDeleteStatus(true);
					m_editDeleteButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_delete_mark));
					m_editDeleteButton.setEnabled(true);
				}
			}
			boolean bCanRotate = true;

			if (m_nFileType == 3 && !bSkipEditableCheck
					&& !(m_fileManager).checkFileEditable(m_fileInfo)) {
				m_rotateLeftButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_rotate_left_gray));
				m_rotateRightButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_rotate_right_gray));
				m_rotateRightButton.setEnabled(false);
				m_rotateLeftButton.setEnabled(false);
				bCanRotate = false;
			}
			if (bCanRotate) {
				if (m_bmpCurrent == null
						|| (m_nFileType == 2 && (m_previewList
								.get(m_nPageNo - 1) == null || !(new File(
								m_previewList.get(m_nPageNo - 1))).exists()))) {
					MyLog.addLog("PreviewActivity",
							"Load rotate and delete button editInfo is "
									+ editInfo, false);
					m_rotateLeftButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_rotate_left_gray));
					m_rotateRightButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_rotate_right_gray));
					m_rotateRightButton.setEnabled(false);
					m_rotateLeftButton.setEnabled(false);
				} else {
					if (editInfo != null) {
						m_mainPageView.setRotateAngle(editInfo.nRotatedAng);
					}
					if (editInfo != null && !editInfo.bDeleted) {
						m_rotateLeftButton
								.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.btn_rotate_left_light));
						m_rotateRightButton
								.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.btn_rotate_right_light));
						m_rotateLeftButton.setEnabled(true);
						m_rotateRightButton.setEnabled(true);
					} else {
						m_rotateLeftButton
								.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.btn_rotate_left_gray));
						m_rotateRightButton
								.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.btn_rotate_right_gray));
						m_rotateLeftButton.setEnabled(false);
						m_rotateRightButton.setEnabled(false);
					}
				}
			}

			m_editCancelButton.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_edit_cancel_light));
			m_editCancelButton.setEnabled(true);

			if (m_bEdited) {
				m_editSaveButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_edit_save_light));
				m_editSaveButton.setEnabled(true);
			} else {
				m_editSaveButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_edit_save_gray));
				m_editSaveButton.setEnabled(false);
			}

		} else {
			if (m_timeHandler == null) {
				m_renameImageButton.setVisibility(View.VISIBLE);
				m_sendImageButton.setVisibility(View.VISIBLE);
				if (OSUtils.IsChromeOS() && m_nTotalPage >= 2) {
					m_seekLinearLayout.setVisibility(View.VISIBLE);
				}
				m_timeHandler = new EffectInVisiableHandler();
				m_timeHandler.addControl(m_renameImageButton);
				m_timeHandler.addControl(m_sendImageButton);
				if (OSUtils.IsChromeOS() && m_nTotalPage >= 2) {
					m_timeHandler.addControl(m_seekLinearLayout);
				}
				m_timeHandler.addControl(m_textCurrentPageNo);
				m_timeHandler.addControl(m_pageSeekBar);
			}
		}
		MyLog.addLog("PreviewActivity", "loadEditButtons : over", false);
	}

	/**
	 * @brief doUpdateEditButton
	 */
	protected void doUpdateEditButton(final boolean bRotate) {
	
		Runnable runn = new Runnable() {
			@Override
			public void run() {
				try {
					loadEditButtons(m_isEditView, bRotate);
					setFileNameTitle();
					setCurrentPage(m_nPageNo);
				} catch (Throwable ex) {
					ex.printStackTrace();
					MyLog.addLog("PreviewActivity",
							"An error occurred during the execution of the thread ： "
									+ ex, false);
				}
			}
		};
		handler.post(runn);
	}
	/**
	 * @brief Show No Save Directory Dialog
	 */
	private void doShowNoSaveDirectoryDlg() {

		MyLog.d("PreviewActivity", Thread.currentThread().getStackTrace()[2]
				.getMethodName() + " Start");
		Runnable runn = new Runnable() {
			@Override
			public void run() {
				try {
					MyDialog.getInstance().showNoSaveDirectoryDialog(
							PreviewActivity.this);
				} catch (Throwable ex) {
					ex.printStackTrace();
					MyLog.addLog("PreviewActivity",
							"An error occurred during the execution of the thread ： "
									+ ex, false);
				}
			}
		};
		handler.post(runn);

		MyLog.d("PreviewActivity", Thread.currentThread().getStackTrace()[2]
				.getMethodName() + " End");

	}

	/**
	 * @brief update the fileInfo Record to the DataBase
	 */
	private boolean updateFileInfoToDB(boolean bIsEdit, boolean setTotalPage) {
		MyLog.addLog("PreviewActivity", "updateFileInfoToDB() : Begin", false);
		BaseFileInfo info;
		if (m_nFileType == 3) {
			if (!("Do not sync".equals(CloudPreferenceInfo.getInstance()
					.getCloudType()))) {
				info = m_fileInfoSel;
			} else {
				info = m_fileManager.getItemForFilePath(m_strFolderPath);
			}
		} else {
			info = m_fileInfo;
			if (setTotalPage) {
				info.setTotalPage(m_nPageNuRemain);
			}
		}
		MyLog.addLog("PreviewActivity",
				"updateFileInfoToDB() : begin to check whether the file was modified", false);
		BaseFileInfo.enmCheckFileResult rec = m_fileManager.checkFileAndModifiy(PreviewActivity.this, info,
				bIsEdit);
		if (bIsEdit) {
			if (info.getIsNeedDelete() == 1) {
				if (!info.recreateThumb(this, bIsEdit)) {
					MyLog.addLog("PreviewActivity",
							"updateFileInfoToDB : recreate thumb err", false);
					rec = BaseFileInfo.enmCheckFileResult.ERR_UPDATE;
				} else {
					rec = BaseFileInfo.enmCheckFileResult.SUC_UPDATE;
				}
			}
		}
		if (rec == BaseFileInfo.enmCheckFileResult.SUC_UPDATE) {
			MyLog.addLog("PreviewActivity",
					"updateFileInfoToDB() : Over . checkFileAndModifiy MODIFIED", false);
			synchronized(FileManager.m_list){
				FileManager.m_list.notifyAll();
			}
		}else if(rec == BaseFileInfo.enmCheckFileResult.NOMODIFIED){
			MyLog.addLog("PreviewActivity",
					"updateFileInfoToDB() : Over . checkFileAndModifiy NOMODIFIED", false);
		} else {
			MyLog.addLog("PreviewActivity",
					"updateFileInfoToDB() : Over . checkFileAndModifiy false", false);
			return false;
		}
		MyLog.addLog("PreviewActivity", "updateFileInfoToDB() : Over", false);
		return true;
	}

	/**
	 * @brief Show the dialog asking whether to cancel the edit
	 */
	private void doShowCancelEditDlg() {

		AlertDialog.Builder bld = new AlertDialog.Builder(PreviewActivity.this);
		bld.setMessage(getString(R.string.msg_cancel_edit));

		bld.setPositiveButton(getString(R.string.scan_stop_delete_button_yes),
				(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if ((m_fileManager).checkMount()) {
							doShowNoSaveDirectoryDlg();
						} else {
							if (checkFileModified(true)) {
								MyLog.addLog("PreviewActivity",
										"m_editCancelListener : file was modified", false);
								return;
							}
							if (m_fileEditInfoManager != null) {
								m_fileEditInfoManager.clearList();
								m_fileEditInfoManager = null;
								m_nPageNuRemain = m_nTotalPage;
								m_bEdited = false;
								if (bNeedUnRegister()) {
									if (m_serviceBinder != null) {
										m_serviceBinder
												.specifyHostReconnectScan(
														m_prefInfo
																.getIPAddress(),
														m_prefInfo
																.getHostName(),
														m_prefInfo
																.getScannerType());
									}
								} else {
									doBindService();
								}
								m_isEditView = false;
								m_nLoadPosition = 1;
								doFlip(true);
								updatePageView(true);
							} else {
								MyLog.addLog("PreviewActivity",
										"doShowCancelEditDlg: m_fileEditInfoManager is null", false);
							}
							if (m_bOnBackEdit) {
								finish();
								m_bOnBackEdit = false;
							}
						}
					}
				}));

		bld.setNegativeButton(getString(R.string.scan_stop_delete_button_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		m_cancelEditDlg = bld.create();
		// add for not dismiss when click outside
		m_cancelEditDlg.setCanceledOnTouchOutside(false);
		m_cancelEditDlg.show();
	}

	private void doShowSaveErrDlg(final String strMsg) {
		MyLog.addLog("PreviewActivity", "doShowSaveErrDlg : Begin", false);
		if (null == strMsg) {
			MyLog.addLog("PreviewActivity",
					"doShowSaveErrDlg : Over strMsg is null", false);
			return;
		}
		DlgshowingMsg = strMsg;
		Runnable runn = new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PreviewActivity.this);
					builder.setMessage(strMsg);
					builder.setPositiveButton(
							getString(R.string.input_button_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									m_saveErrDlg = null;
									if ((m_fileManager).checkMount()) {
										doShowNoSaveDirectoryDlg();
									}
								}
							});

					m_saveErrDlg = builder.create();
					m_saveErrDlg.show();
				} catch (Throwable ex) {
					ex.printStackTrace();
					MyLog.addLog("PreviewActivity",
							"An error occurred during the execution of the thread ： "
									+ ex, false);
				}
			}
		};
		handler.post(runn);
		MyLog.addLog("PreviewActivity", "doShowSaveErrDlg : Over", false);
	}

	/**
	 * @brief Clear the previews and save the edit
	 */
	private boolean doSaveEdit() {
		MyLog.addLog("PreviewActivity", "doSaveEdit() : Begin", false);
		clearPreviews(m_nFileType != 2);
		MyLog.addLog("PreviewActivity",
				"doSaveEdit() : clearPreviews over , sageEdit begin", false);
		if (!saveEdit()) {
			MyLog.addLog("PreviewActivity",
					"doSaveEdit() : Over . saveEdit false", false);
			return false;
		}
		MyLog.addLog("PreviewActivity", "doSaveEdit() : Over", false);
		return true;
	}

	private boolean saveEdit() {
		MyLog.addLog("PreviewActivity", "saveEdit() : Begin", false);
		int nErrCode = 0;
		boolean bReturn = true;
		if (null != m_fileEditInfoManager) {
			boolean bLog = false;
			if (MyLog.getLogMode() == 1) {
				bLog = true;
			}
			String strTemp = PreferenceManager.getInstance(this).getInfo().getDataPath()
					+ File.separator + ".temp" + File.separator;
			String strCreator = m_fileManager.getCreatorInfo(this);
			FileEdit pdfEdit = null;
			ArrayList<EditInfo> OldlistEdited = m_fileEditInfoManager.getEditedPageInfoList();
			switch (m_nFileType) {
				default:
					// Every type other than PDF and folder is handled as JPEG
					MyLog.addLog("PreviewActivity", "saveEdit() : JPEG save begin" + m_strSrcFile, false);
					m_nJPEGErrCnt = 0;
					FileEdit JpegEdit = new FileEdit(bLog, PreviewActivity.SAVE_lOGPATH, strCreator,
							strTemp);
					EditInfo info = m_fileEditInfoManager.getSpecifyEditInfo(0);
					if (null != info && info.bEdited) {
						if (info.nRotatedAng != 0) {
							MyLog.addLog(
									"PreviewActivity",
									"saveEdit() : JPEG mode page rotate begin ; angle is "
											+ info.nRotatedAng,
									false);
							doUpdateSaveProcess(1);
							try {
								File tempFile = new File(strTemp);
								if (!tempFile.exists()) {
									tempFile.mkdirs();
								}
							} catch (Exception e) {
								MyLog.addLog("PreviewActivity",
										"saveEdit() : JPEG mode Err ocurred when create temp file " + "" + e, false);
								m_nJPEGErrCnt++;
								return false;
							}
							nErrCode = JpegEdit.JPEGRotate(m_strSrcFile, info.nRotatedAng);
							MyLog.addLog(
									"PreviewActivity",
									"saveEdit() : JPEG mode page rotate over ; angle is "
											+ info.nRotatedAng,
									false);
						}
						if (nErrCode != FileEdit.FILEEDIT_RETURN_OK) {
							MyLog.addLog("PreviewActivity", "saveEdit() : JPEG save err " + JpegEdit.getNativeErrno(), false);
							m_nJPEGErrCnt++;
							bReturn = false;
						} else {
							bReturn = true;
						}
					} else {
						bReturn = true;
					}
					MyLog.addLog("PreviewActivity", "saveEdit() : JPEG save over : err number is " + m_nJPEGErrCnt, false);
					break;
				case 2: {
					pdfEdit = new FileEdit(bLog, PreviewActivity.SAVE_lOGPATH, strCreator, strTemp);
					MyLog.addLog("PreviewActivity", "saveEdit() : PDF save open : begin" + m_strSrcFile, false);
					try {
						File tempFile = new File(strTemp);
						if (!tempFile.exists()) {
							tempFile.mkdirs();
						}
					} catch (Exception e) {
						MyLog.addLog("PreviewActivity",
								"saveEdit() : PDF mode Err ocurred when create temp file " + e, false);
						return false;
					}

					// Open PDF file
					int nLevel = OSUtils.getAPILevel();
					if (nLevel >= 21/* 21 = Android 5.0 */) {
						Log.e("V2.4.3", "nLevel = " + nLevel);
						nErrCode = pdfEdit.HighOSPDFOpen(m_strSrcFile, nLevel);
					} else {
						Log.e("V2.4.3", "nLevel = " + nLevel);
						nErrCode = pdfEdit.PDFOpen(m_strSrcFile);
					}
					Log.e("V2.4.3", "nErrCode = " + nErrCode);
					if (nErrCode != FileEdit.FILEEDIT_RETURN_OK) {
						MyLog.addLog("PreviewActivity", "saveEdit() : false : PDF save err after open" + pdfEdit.getNativeErrno(),
								false);
						return false;
					} else {
						MyLog.addLog("PreviewActivity", "saveEdit() : PDF save open : over " + m_strSrcFile,
								false);
					}
					// Load the editing information of PDF file then handle
					if (null != OldlistEdited && OldlistEdited.size() > 0) {
						for (int i = 1; i <= OldlistEdited.size(); i++) {
							EditInfo infoPDF = OldlistEdited.get(i - 1);
							MyLog.addLog("PreviewActivity", "saveEdit() : PDF save the current page is " + infoPDF.nPageNum, false);
							if (infoPDF.bEdited) {
								// If delete current page
								if (infoPDF.bDeleted) {
									MyLog.addLog("PreviewActivity", "saveEdit() : PDF mode page " + infoPDF.nPageNum + " delete begin",
											false);
									nErrCode = pdfEdit.PDFDeletePage(infoPDF.nPageNum);
									MyLog.addLog("PreviewActivity", "saveEdit() : PDF mode page " + infoPDF.nPageNum + " delete over",
											false);
								} else if (infoPDF.nRotatedAng != 0) {
									MyLog.addLog(
											"PreviewActivity",
											"saveEdit() : PDF mode page " + infoPDF.nPageNum
													+ " rotete begin ; angle is " + infoPDF.nRotatedAng, false);
									// If rotate current page's angle of view.
									nErrCode = pdfEdit.PDFRotate(infoPDF.nPageNum, infoPDF.nRotatedAng);
									MyLog.addLog(
											"PreviewActivity",
											"saveEdit() : PDF mode page " + infoPDF.nPageNum
													+ " rotete over ; angle is " + infoPDF.nRotatedAng, false);
								}
								if (nErrCode != FileEdit.FILEEDIT_RETURN_OK) {
									MyLog.addLog("PreviewActivity","saveEdit() : false : PDF save err after delete and rotate" + pdfEdit.getNativeErrno(),
											false);
									pdfEdit.PDFClose();
									return false;
								}
							} else {
								MyLog.addLog("PreviewActivity", "saveEdit() : PDF mode page " + i + " not edit ", false);
							}
						}
					}
					MyLog.addLog("PreviewActivity", "saveEdit() : PDF save delete and rotate over " + m_strSrcFile,
							false);
					// Show the save progress dialog
					doUpdateSaveProcess(1);
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					doUpdatePDFSavePro();// Iterative save progress dialog
					MyLog.addLog("PreviewActivity", "saveEdit() : PDF close begin", false);
					nErrCode = pdfEdit.PDFClose();// Close PDF file,save edit information
					MyLog.addLog("PreviewActivity", "saveEdit() : PDF close Over", false);
					if (nErrCode != FileEdit.FILEEDIT_RETURN_OK) {
						MyLog.addLog("PreviewActivity", "saveEdit() : false : PDF save err after save" + pdfEdit.getNativeErrno(),
								false);
						bReturn = false;
					}
				}
				break;
				case 3: {
					MyLog.addLog("PreviewActivity", "saveEdit() : Folder save begin", false);
					FileEdit folderEdit = null;
					ArrayList<EditInfo> OldAllEditList = m_fileEditInfoManager.getAllPageEditInfoList();
					ArrayList<EditInfo> listDeleted = null;
					if (null != OldAllEditList) {
						listDeleted = (ArrayList<EditInfo>) OldAllEditList.clone();
					}
					m_nJPEGErrCnt = 0;
					// Delete the page that need to be deleted
					if (null != OldlistEdited && OldlistEdited.size() > 0) {
						bReturn = true;
						for (int i = 0; i < OldlistEdited.size(); i++) {
							EditInfo infoDel = OldlistEdited.get(i);
							MyLog.addLog("PreviewActivity", "saveEdit() : Folder delete begin : page is " + infoDel.nPageNum, false);
							if (infoDel.bEdited && infoDel.bDeleted) {
								String strPath = m_jpglist.get(infoDel.nPageNum - 1);
								MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + infoDel.nPageNum
										+ " delete begin", false);
								try {
									File delFile = new File(strPath);
									if (delFile.exists()) {
										delFile.delete();
									}
									// Delete the page from the previous page list
									if (null != listDeleted && listDeleted.size() > 0) {
										listDeleted.remove(infoDel);
									}
								} catch (Exception e) {
									MyLog.addLog("PreviewActivity",
											"saveEdit() : false : Folder save err : failed to delete file " + strPath,
											false);
									m_nJPEGErrCnt++;
									bReturn = false;
									continue;
								}
								MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + infoDel.nPageNum
										+ " delete over", false);
							}
						}
					} else {
						bReturn = true;
					}
					int nErrRotate = 0;
					int nProcess = 0;
					if (null != listDeleted && listDeleted.size() > 0) {
						for (int i = 0; i < listDeleted.size(); i++) {
							folderEdit = new FileEdit(bLog, PreviewActivity.SAVE_lOGPATH, strCreator,
									strTemp);
							EditInfo infoRot = listDeleted.get(i);
							MyLog.addLog("PreviewActivity", "saveEdit() : Folder save begin : page is " + infoRot.nPageNum, false);
							if (infoRot.bEdited) {
								// If current page is to be delete
								if (infoRot.bDeleted) {
									MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + infoRot.nPageNum
											+ " rotete begin ; current page was deleted ", false);
								} else {
									// The page needs to be rotated
									if (infoRot.nRotatedAng != 0) {
										String strPath = m_jpglist.get(infoRot.nPageNum - 1);
										MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + strPath
												+ " rotete begin ; angle is " + infoRot.nRotatedAng, false);
										nProcess += 1;
										doUpdateSaveProcess(nProcess);
										try {
											File tempFile = new File(strTemp);
											if (!tempFile.exists()) {
												tempFile.mkdirs();
											}
										} catch (Exception e) {
											MyLog.addLog("PreviewActivity",
													"saveEdit() : Folder mode Err ocurred when create temp file " + e,
													false);
											m_nJPEGErrCnt++;
											bReturn = false;
											continue;
										}
										nErrRotate = folderEdit.JPEGRotate(strPath, infoRot.nRotatedAng);
										MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + infoRot.nPageNum
												+ " rotete over ; angle is " + infoRot.nRotatedAng, false);
									}
									if (nErrRotate != FileEdit.FILEEDIT_RETURN_OK) {
										MyLog.addLog("PreviewActivity", "saveEdit() : false : Folder save err :" + infoRot.nPageNum
												+ " ; Err code is :" + folderEdit.getNativeErrno(), false);
										m_nJPEGErrCnt++;
										bReturn = false;
									}
								}

							} else {
								// This page did not be edited. So no action is needed.
								MyLog.addLog("PreviewActivity", "saveEdit() : Folder mode page " + i + " not edit ", false);
								nProcess += 1;
								doUpdateSaveProcess(nProcess);
								if (nProcess == 1) {
									try {
										Thread.sleep(500);
									} catch (Exception e) {
									}
								}
							}
						}
					}
					MyLog.addLog("PreviewActivity", "saveEdit() : Folder save over", false);
				}
				break;
			}
		} else {
			MyLog.addLog("PreviewActivity", "saveEdit() : Over m_fileEditInfoManager is null", false);
			bReturn = false;
		}
		MyLog.addLog("PreviewActivity", "saveEdit() : Over" + bReturn, false);
		return bReturn;
	}

	private void loadPreview(boolean bInitAllPage, boolean bSaved) {
		MyLog.addLog("PreviewActivity", "loadPreview() : Begin", false);
		if (m_nFileType == 3) {
			MyLog.addLog("PreviewActivity", "loadPreview() : initial folder type", false);
			if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())
					|| m_fileInfo.getFileLocalType() == 1) {
				if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
					// Refresh the selected folder's sub files with the local jpgs
					ArrayList<BaseFileInfo> localJpgs = m_fileManager.getLocalJpgs(m_fileInfoSel);
					m_fileInfoSel.m_SubFileList.clear();
					m_fileInfoSel.m_SubFileList.addAll(localJpgs);
					makeJPGList(false);
				} else {
					m_jpglist = null;
					m_jpglist = m_fileManager.getJpegFilePath(m_fileManager.getItemForFilePath(m_strFolderPath));
					m_nTotalPage = m_jpglist.size();
					m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
					m_fileInfo = m_fileManager.getPreviewFile(m_strSrcFile, m_strFolderPath);
				}
			}
		} else {
			MyLog.addLog("PreviewActivity", "loadPreview() : initial type is " + m_nFileType, false);
			m_fileInfo = m_fileManager.getItemForFilePath(m_strSrcFile);
		}
		m_bDelFirstPreview = false;
		if (m_nFileType == 2) {// The file is PDF
			try {
				MyLog.addLog("PreviewActivity", "Save Over --> Begin to open PDF is " + m_strSrcFile, false);
				if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
					if (!bFileOpen) {
						PdfFileInfo.openFile(m_strSrcFile, m_strFilePassword, m_fCacheDir);
					}
				} else {
					PdfFileInfo.openFile(m_strSrcFile, m_strFilePassword, m_fCacheDir);
				}
				m_nTotalPage = PdfFileInfo.getTotalPage();// Get the total pages in file
				m_fileInfo.setTotalPage(m_nTotalPage);
				bFileOpen = true;
				if (m_mainPageView.m_bIsScanSnapCreateImage) {
					// Reset the pause flag, every page's information have to be created
					PdfFileInfo.clearStopParsingFlag();
					PdfFileInfo.clearStopLoadingFlag();
				}
				if (bInitAllPage) {
					mListPageSize = null;
					mListPageSize = new ArrayList<PointF>();
					for (int i = 1; i <= m_nTotalPage; i++) {
						PointF pointPageSize = PdfFileInfo.getPageSize(i, m_displayW, m_displayH);// Get the size of each PDF page
						mListPageSize.add(i - 1, pointPageSize);// Add the obtained page size to the list
					}
					m_previewList = null;
					m_previewList = new ArrayList<String>();
					for (int i = 1; i <= m_nTotalPage; i++) {
						if ((1 != i) || bSaved) {
							m_previewList.add(null);
						} else {
							// Get current page's preview path name
							String strFile = FileManager.getPreviewPathName(PreviewActivity.this,
									m_strSrcFile, 1, false);
							// Whether current page's preview exist or not
							if (strFile != null && new File(strFile).exists()) {
								m_previewList.add(strFile);
							} else {
								m_previewList.add(null);
							}
						}
					}
				}
				// Start the monitor thread
				m_bMonitor = true;
				MyLog.addLog("PreviewActivity", "Save Over --> Begin to create thread to create every page's preview", false);
				m_threadFlipMonitor = new Thread(null, new Runnable() {

					@Override
					public void run() {
						FlipMonitor();// The monitor thread
					}
				}, "flipMonitor");
				m_threadFlipMonitor.start();
			} catch (Throwable e) {
				Log.e("PreviewActivity", "loadPreview :Err occur when initial PDF", e);
				MyLog.e("PreviewActivity", "loadPreview :Err occur when initial PDF", e);
				e.printStackTrace();
			}
		} else {
			try {
				imgUtils.setJpgSrcFile(m_strSrcFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (m_nFileType == 1) {
				doStartPrepareBackJpeg();
			}
		}
		Runnable ex = new Runnable() {
			@Override
			public void run() {
				try {
					// Set the page that should be displayed on the screen
					setCurrentPage(m_nPageNo);
					// Show file name at layout top
					setFileNameTitle();
					// Adjust the view in order to show the full page on the screen
					if (m_nLoadPosition == 2) {
						doFlip(true);
					} else if (m_nLoadPosition == 3) {
						doFlip(false);
					} else if (m_nLoadPosition == 1) {
						doFlip(true);
						updatePageView(true);
					}
					m_nLoadPosition = 0;
					// Page control setting
					initSeekPro();
				} catch (Throwable e) {
					e.printStackTrace();
					MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
				}
			}
		};
		handler.post(ex);
		MyLog.addLog("PreviewActivity", "loadSavedFile() : Over", false);
	}

	private int getPageToLoad() {
		MyLog.addLog("PreviewActivity", "getPageToLoad Begin", false);
		int nReturnPage = 1;
		if (m_nTotalPage == 1 || m_nPageNuRemain == 1) {
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : total page is 1", false);
			m_nLoadPosition = 1;
			return nReturnPage;
		}
		if (m_fileEditInfoManager == null) {
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : m_fileEditInfoManager is null", false);
			m_nLoadPosition = 1;
			return nReturnPage;
		}
		int nCount = 0;
		EditInfo info = null;
		for (int i = 0; i < m_nTotalPage; i++) {
			info = m_fileEditInfoManager.getSpecifyEditInfo(i);
			if (null != info) {
				// Deleted pages are skipped
				if (info.bDeleted) {
					continue;
				}
				nCount++;
			} else {
				MyLog.addLog("PreviewActivity", "getPageToLoad Over :Failed to get edit info from list " + (i + 1), false);
			}
			if (i >= m_nPageNo - 1) {
				if (i > m_nPageNo - 1) {
					MyLog.addLog("PreviewActivity", "getPageToLoad Over : set animation to load : show next ", false);
					m_nLoadPosition = 2;
					break;
				}
				if (i == m_nPageNo - 1) {
					MyLog.addLog("PreviewActivity", "getPageToLoad Over : set animation to load : show current ", false);
					m_nLoadPosition = 1;
				}
				break;
			}
			if (nCount < m_nPageNo - 1) {
				MyLog.addLog("PreviewActivity", "getPageToLoad Over : set animation to load : show pre ", false);
				m_nLoadPosition = 3;
			}
		}
		if (nCount < 1) {// If current page has some problem
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : Err occurred : show next " + nCount, false);
			nReturnPage = 1;
			m_nLoadPosition = 3;
		} else {
			nReturnPage = nCount;
		}
		if (nReturnPage > m_nPageNuRemain) {// If current page has some problem
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : Err occurred : show next " + nReturnPage, false);
			nReturnPage = m_nPageNuRemain;
			m_nLoadPosition = 2;
		}
		MyLog.addLog("PreviewActivity", "getPageToLoad Over" + nReturnPage, false);
		return nReturnPage;
	}

    private int getPageLoadSaveErr()
    {
        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Begin", false);
        if (m_nTotalPage == 1)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : total page is 1", false);
            m_nLoadPosition = 1;
            return 1;
        }
        int pageNo = m_nPageNo;
        int curPage = pageNo;
        boolean isChk = false;
        String file;
        File fileObj = null;

        // look forward from the current page for a page that still exists
        for (int i = pageNo; i <= m_nTotalPage; i++)
        {
            try
            {
                file = m_jpglist.get(i - 1);
                fileObj = new File(file);
                if (fileObj.exists())
                {
                    curPage = i;
                    isChk = true;
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : the page is " + i,
                            false);
                    break;
                }
            } catch (Exception e)
            {
                MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : catch exception" + e,
                        false);
            }

        }
        // If no following page exists, check back
        if (!isChk)
        {
            curPage = 1;
            for (int i = m_nPageNo - 1; i > 0; i--)
            {
                try
                {
                    file = m_jpglist.get(i - 1);
                    fileObj = new File(file);
                    if (fileObj.exists())
                    {
                        curPage = i;
                        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : before : the page is " + i,
                                false);
                        break;
                    }
                } catch (Exception e)
                {
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : before : catch exception" + e,
                            false);
                }

            }
        }
        // set animation flag
        if (curPage > pageNo)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show next ", false);
            m_nLoadPosition = 2;
        }
        else if (curPage < pageNo)
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show pre ", false);
            m_nLoadPosition = 3;
        }
        else
        {
            MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : set animation to load : show current ",
                    false);
            m_nLoadPosition = 1;
        }

        // if there are deleted pages in the pages before current page , go to
        // check and get the real current page
        if (curPage > 1)
        {
            for (int i = curPage; i > 0; i--)
            {
                try
                {
                    file = m_jpglist.get(i - 1);
                    fileObj = new File(file);
                    if (!fileObj.exists())
                    {
                        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : after : the page is " + i,
                                false);
                        curPage = curPage - 1;
                    }
                } catch (Exception e)
                {
                    MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over : the before deleted page is " + i,
                            false);
                }
            }
        }
        MyLog.addLog("PreviewActivity", "getPageLoadSaveErr Over" + curPage, false);
        return curPage;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && m_isEditView)
        {
            MyLog.addLog("PreviewActivity", "Back button clicked", false);
            if (m_bButtonPressed)
            {
                MyLog.addLog("PreviewActivity", "Edit button multiple click", false);
                return false;
            }
            m_bButtonPressed = true;
            if (m_bEdited)
            {
                doShowBackDlg();
                m_bButtonPressed = false;
                return false;
            }
            m_bButtonPressed = false;
            return super.onKeyDown(keyCode, event);
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }

    }

    private void doShowBackDlg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_edit_key_pressed));

        builder.setPositiveButton(getString(R.string.scan_stop_delete_button_yes),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_bEdited = false;
                        onBackPressed();
                    }
                });

        builder.setNegativeButton(getString(R.string.scan_stop_delete_button_no),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

        m_backEditDlg = builder.create();
        m_backEditDlg.setCanceledOnTouchOutside(false);
        m_backEditDlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("init", SplashActivity.m_isInitial);
        outState.putBoolean("bproDialog", m_bproDialogShow);
        outState.putBoolean("bCancelProDialogShow", m_bCancelProDialogShow);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        onRestartUpdateUI();
    }

    @Override
    protected void onResume()
    {
        Log.d("PreviewActivity", "onResume");
        super.onResume();
        onResumeUpdateUI();
    }

    private void onRestartUpdateUI()
    {
        if (!(curContext instanceof ScannerReadingProActivity))
            return;
        if (m_nCurrentViewID == 2)
        {
            m_mainPageView.calLenAndWidth();
            if (m_nFileType != 2)
            {
                try
                {
                    imgUtils.setJpgFileInfo(m_strSrcFile);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            if (m_bmpCurrent != null)
            {
                m_mainPageView.setVisibility(View.INVISIBLE);
                loadEditButtons(m_isEditView, false);
                m_bShowMoveAnimation = false;
                m_mainPageView.setPreview(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, PreviewActivity.this);
                showFlip(m_bmpCurrent, true);
            }
        }
        else if (m_nCurrentViewID == 1)
        {
            if (!CloudAPIManager.bDownloadFinished)
                intLoadView();
            else
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try
                        {

                            m_strSrcFile = m_fileInfo.getFullPathName();

                            if (m_nFileType == 2)
                            {
                                try
                                {
                                    MyLog.addLog("PreviewActivity",
                                            "Save Over --> Begin to open PDF is " + m_strSrcFile, false);

                                    if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                                    {
                                        m_fileInfo.onParseFile(curContext);
                                        bFileOpen = true;
                                        if (m_fileInfo.isEncrypted())
                                        {
                                            // Disable screen rotation
                                            forbitScreenRotate();
                                            doShowPasswordDlg();
                                            synchronized (m_passwordWaitObj)
                                            {
                                                m_passwordWaitObj.wait();
                                            }
                                            if (!m_bPasswordOpen)
                                            {
                                                finish();
                                                return;
                                            }
                                            allowScreenRotate();
                                        }
                                        m_nLoadPosition = 1;
                                        loadView(2);
                                    }
                                } catch (Throwable e)
                                {
                                    Log.e("PreviewActivity", "loadPreview :" + "Err occur when initial PDF", e);
                                    MyLog.e("PreviewActivity", "loadPreview :" + "Err occur when initial PDF", e);
                                    e.printStackTrace();
                                    finish();
                                    return;
                                }
                            }
                            else
                            {
                                m_nLoadPosition = 1;
                                loadView(2);
                            }

                        } catch (Throwable e)
                        {
                            e.printStackTrace();
                            MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a "
                                    + e, false);
                        }
                    }
                }.start();
            }
            if (m_progDailog != null)
            {
                m_progDailog.dismiss();
            }
        }
    }

    private void onResumeUpdateUI()
    {
        m_bFinish = false;
        curContext = this;

        if (m_nFileType == 3)
        {
            if (m_jpglist != null && m_jpglist.size() == 0)
            {
                FolderFileInfo fileInfoFolder = new FolderFileInfo();
                BaseFileInfo fileSrc = m_fileManager.getItemForFilePath(m_strFolderPath);
                bMoveSingleFileInFolder = false;
                if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")))
                {
                    fileSrc = m_fileInfoSel;
                    if (fileSrc.getSyncAction() != 1)
                    {
                        MainActivity.m_bNeedDelInList = false;
                        fileSrc.setSyncStatus(0);
                        long size = 0;
                        for (BaseFileInfo fileinfo : fileSrc.m_SubFileList)
                        {
                            size += fileinfo.getSize();
                        }
                        fileSrc.setSize(size);
                        fileSrc.setTotalPage(fileSrc.m_SubFileList.size());
                    }

                }

                if (m_fileManager.deleteFile(getApplicationContext(), fileSrc))
                {
                    if (m_jpglist != null)
                    {
                        m_jpglist.clear();
                        m_jpglist = null;
                    }
                    Intent i = new Intent();
                    i.setClass(PreviewActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PreviewActivity.this.startActivity(i);
                    PreviewActivity.this.finish();
                    return;
                }
            }

            if (bMoveSingleFileInFolder)
            {
                m_nTotalPage = m_jpglist.size();

                if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                {
                    m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
                    m_fileInfo = FileManager.getInstance(PreviewActivity.this).getPreviewFile(m_strSrcFile,
                            m_strFolderPath);
                }
                else
                {
                    loadJPG();
                }
                setCurrentPage(m_nPageNo);
                initSeekPro();
                try
                {
                    if (m_nPageNo < m_nTotalPage + 1)
                        doFlip(true);
                    else
                        doFlip(false);
                } catch (Exception e)
                {
                    Log.e("debug", "decodeFile wrong");
                }
                setFileNameTitle();

            }
            if (bOpenByOtherSoft)
            {
                if (!m_fileManager.judgeSrcFolderChange(m_fileInfo.getFolderPath()))
                {
                    if (m_jpglist != null)
                    {
                        m_jpglist.clear();
                        m_jpglist = null;
                    }
                    Intent i = new Intent();
                    i.setClass(PreviewActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PreviewActivity.this.startActivity(i);
                    return;
                }
                else
                {
                    if (m_nTotalPage > m_jpglist.size())
                    {

                        FolderFileInfo fileInfoFolder = new FolderFileInfo();
                        BaseFileInfo fileSrc = null;
                        if (!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
                        {
                            fileSrc = m_fileInfoSel;
                        }
                        else
                        {
                            fileSrc = m_fileManager.getItemForFilePath(m_strFolderPath);
                        }
                        m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
                        m_nTotalPage = m_jpglist.size();
                        initSeekPro();

                        m_fileInfo = new JpgFileInfo();
                        m_fileInfo = FileManager.getInstance(PreviewActivity.this).getPreviewFile(m_strSrcFile,
                                m_strFolderPath);

                        doFlip(true);
                        setCurrentPage(m_nPageNo);
                        setFileNameTitle();
                        m_fileManager.checkFileAndModifiy(getApplicationContext(), fileSrc, true);

                        synchronized (FileManager.m_list)
                        {
                            FileManager.m_list.notifyAll();
                        }
                    }
                }
            }
        }

        synchronized (m_previewWaitObj)
        {
            m_previewWaitObj.notifyAll();
        }
    }

    private void doShowEditListDlg()
    {
        boolean isSDStatusMounted = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

        if (isSDStatusMounted && ConnectionManager.m_bSDCardExists)
        {
            if (m_nFileType == 3)
            {
                if (checkFileModified(false))
                    return;
            }
            else
            {
                if (checkFileModified(true))
                    return;
            }

        }
        else
        {
            if (m_serviceBinder != null)
                m_serviceBinder.doShowNoSaveDirectoryDlg();
            else
                doShowNoSaveDirectoryDlg();
        }

        if (m_fileManager.checkFileEditable(m_fileInfo))
        {
            m_contextBuilder.setTitle(m_textviewFileName.getText().toString());
            m_contextBuilder.setItems(new String[0], new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    boolean isSDStatusMounted = (Environment.getExternalStorageState()
                            .equals(Environment.MEDIA_MOUNTED));
                    if (m_textviewFileName.getText().toString() == null)
                    {
                        return;
                    }
                    if (m_strSrcFile == null)
                    {
                        return;
                    }
                    switch (which)
                    {
                        case 0:
                            MyLog.addLog("PreviewActivity", "MENU_ITEM_FOLDER_EDIT choose!!!", false);
                            if (ConnectionManager.m_bSDCardExists && isSDStatusMounted)
                            {
                                if (m_serviceMessenger != null)
                                {
                                    if (m_bIsScaning)
                                    {
                                        MyLog.addLog("PreviewActivity",
                                                "MENU_ITEM_FOLDER_EDIT choose , now is scanning", false);
                                        return;
                                    }
                                    m_isEditView = true;

                                    if (!bNeedRegister())
                                    {
                                        try
                                        {
                                            Message msg = Message.obtain(null, 300);
                                            m_serviceMessenger.send(msg);
                                        } catch (Throwable e)
                                        {
                                            Log.e("PreviewActivity",
                                                    "Failed to send finish message from Preview activity.", e);
                                            MyLog.e("PreviewActivity",
                                                    "Failed to send finish message from Preview activity", e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                MyLog.addLog("PreviewActivity", "MENU_ITEM_FOLDER_EDIT choose , begin Initial",
                                        false);
                                m_isEditView = true;
                                m_bButtonPressed = false;
                                m_nPageNuRemain = m_nTotalPage;
                                m_bEdited = false;
                                m_fileEditInfoManager = new EditInfoListManager(m_nTotalPage);
                                loadEditButtons(m_isEditView, false);
                            }
                            else
                            {
                                if (m_serviceBinder != null)
                                    m_serviceBinder.doShowNoSaveDirectoryDlg();
                                else
                                    doShowNoSaveDirectoryDlg();
                            }
                            break;
                        case 1:
                            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                                    && !(m_fileInfo.getFileLocalType() == 1)
                                    && !(m_fileInfo.getSyncAction() == 1)
                                    && !CloudAPIManager.isNetworkAvailable(PreviewActivity.this))
                            {
                                MyToast.showMyToastOrDialog(
                                        PreviewActivity.this,
                                        getResources().getString(R.string.msg_sync_failed_rename_cloud_file),
                                        5000);
                                break;
                            }
                            else
                            {
                                onRename();
                            }
                            break;
                        default:
                            break;
                    }

                }
            });
            m_renameMenu = m_contextBuilder.create();
            for (int i = 0; i < m_editContextMenuItems.length; i++)
            {
                DialogItemView view = new DialogItemView(PreviewActivity.this, m_editContextMenuItems[i]);
                m_renameMenu.getListView().addFooterView(view);
            }
            m_renameMenu.show();
        }
        else
        {
            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))
                    && !(m_fileInfo.getFileLocalType() == 1)
                    && !(m_fileInfo.getSyncAction() == 1)
                    && !CloudAPIManager.isNetworkAvailable(PreviewActivity.this))
            {
                MyToast.showMyToastOrDialog(PreviewActivity.this,
                        getResources().getString(R.string.msg_sync_failed_rename_cloud_file), 5000);
                return;
            }
            onRename();
        }
    }

    private void doShowSendImageDlg() {
        boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (isMounted && ConnectionManager.m_bSDCardExists) {
            if (m_nFileType == 3) {
                if (this.checkFileModified(false)) {
                    return;
                }
            } else {
                if (this.checkFileModified(true)) {
                    return;
                }
            }
        } else if (m_serviceBinder != null) {
            m_serviceBinder.doShowNoSaveDirectoryDlg();
        } else {
            this.doShowNoSaveDirectoryDlg();
        }
        m_contextBuilder.setTitle(m_textviewFileName.getText().toString());

        m_contextBuilder.setItems(new String[]{}, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                boolean isMounted = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                if (PreviewActivity.this.m_textviewFileName.getText().toString() == null) {
                    return;
                }
                if (m_strSrcFile == null) {
                    return;
                }
                switch (which) {
                    case 0:
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            FileHandler.ShareOpenFile(PreviewActivity.this, m_strSrcFile,
                                    m_nFileType, DLG_REQUEST_ID);
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    case 1: {
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            long freeSpace = 0;
                            try {
                                File file = new File(m_fileInfo.getFullPathName());

                                if (!file.exists() || file.length() <= 0) {
                                    String mes = String.format(getResources().getString(R.string.move_file_not_extist), m_fileInfo.getName());
                                    MyToast.showMyToastOrDialog(PreviewActivity.this, mes, 5000);
                                    m_isRefresh = true;
                                    return;
                                }
                            } catch (Exception e) {
                                Log.i("debug", "Failed to define whether the file is existed");
                            }
                            String dataPath = PreferenceInfo.getInstance().getDataPath();
                            // Free space is measured on the parent directory of the data path
                            dataPath = dataPath.substring(0, dataPath.lastIndexOf("/"));
                            try {
                                StatFs fileStats = new StatFs(dataPath);
                                freeSpace = (long) fileStats.getAvailableBlocks()
                                        * (long) fileStats.getBlockSize();
                            } catch (IllegalArgumentException e) {
                                Log.e("debug", "File transferring: Failed to get the free space on the SD card.", e);
                                e.printStackTrace();
                            }

                            if (freeSpace < m_fileInfo.getSize()) {
                                MyToast.showMyToastOrDialog(PreviewActivity.this, getResources()
                                        .getString(R.string.send_file_disk_full), 5000);
                            } else {
                                MoveFileActivity.m_isMoving = true;
                                m_progDailog = ProgressDialog.show(PreviewActivity.this, "",
                                                getResources().getString(R.string.environment_settings_db_update_progress), true);
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            FileHandler.sendFileInMail(PreviewActivity.this,
                                                    m_fileInfo, 0);

                                            m_progDailog.dismiss();
                                            MoveFileActivity.m_isMoving = false;
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            MyLog.addLog("PreviewActivity",
                                                    "An error occurred during the execution of the thread ： " + e, false);
                                        }
                                    }
                                };
                                thread.start();
                            }
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    }
                    case 2:
                        if (ConnectionManager.m_bSDCardExists && isMounted == true) {
                            if (!(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync"))) {
                                if (!checkFileSyncStatus())
                                    return;
                                setFileSyncStatus(7);
                            }
                            if (Build.VERSION.SDK_INT >= 30) {
                                FileManager.m_nMultiDeleteFailCount = 0;
                                FileManager.m_bLocalFileDelFail = false;
                                if (m_serviceBinder != null) {
                                    m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {

                                        public void OnSpecifyHostAsyncCompleted() {
                                        }
                                    };
                                    m_serviceBinder.specifyHostAsync("", "", 0, false, false);
                                }
                                // Let the user pick the destination through the document tree picker
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                startActivityForResult(intent, 0);
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(PreviewActivity.this, MoveFileActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("fileSrc", m_strSrcFile);
                                bundle.putLong("fileSize", m_fileInfo.getSize());
                                if (m_nFileType == 3) {
                                    bundle.putString("folderInfo",
                                            m_fileInfo.getFolderPath());
                                } else {
                                    bundle.putString("folderInfo", null);
                                }
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        } else if (m_serviceBinder != null) {
                            m_serviceBinder.doShowNoSaveDirectoryDlg();
                        } else {
                            PreviewActivity.this.doShowNoSaveDirectoryDlg();
                        }
                        break;
                    case 3:
                        if (!CloudAPIManager.isWIFIOnlyNetwork(curContext)) {
                            if (CloudAPIManager.getNetworkType(curContext) == 2) {
                                String msg = getResources().getString(R.string.msg_3g4g_available);
                                if (OSUtils.getAPILevel() > 27) {
                                    m_serviceBinder.doShowScanOverDlg(msg);
                                    m_serviceBinder.cancelScanDlg(8000);
                                } else {
                                    MyToast.showMyToast(curContext, msg, 8000);
                                }
                            } else {
                                String msg = PreviewActivity.this.getResources()
                                        .getString(R.string.msg_sync_network_connect_failed);
                                MyToast.showMyToastOrDialog(curContext, msg, 5 * 1000);
                            }
                        } else {
                            doShowUploadLocalFileDlg();
                        }
                        break;
                }
            }

        });
        m_itemMenu = m_contextBuilder.create();
        if ((m_sendContextMenuItems.length != 4 || m_fileInfo.getFileLocalType() != 0) &&
                (CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                        || m_fileInfoSel == null || (m_fileInfoSel.getSyncAction() != 1 &&
                        m_fileInfoSel.getSyncAction() != 6))) {
            for (int i = 0; i < m_sendContextMenuItems.length; i++) {
                DialogItemView menuItemView = new DialogItemView(PreviewActivity.this,
                        m_sendContextMenuItems[i]);
                m_itemMenu.getListView().addFooterView(menuItemView);
            }
        } else {
            // The last menu item is left out
            for (int i = 0; i < m_sendContextMenuItems.length - 1; i++) {
                DialogItemView menuItemView = new DialogItemView(PreviewActivity.this,
                        m_sendContextMenuItems[i]);
                m_itemMenu.getListView().addFooterView(menuItemView);
            }
        }
        m_itemMenu.show();
    }

    private void doShowUploadLocalFileDlg() {
        if (!ConnectionManager.m_bSDCardExists) {
            if (m_serviceBinder != null) {
                m_serviceBinder.doShowNoSaveDirectoryDlg();
            } else {
                this.doShowNoSaveDirectoryDlg();
            }
            return;
        }
        if (m_nFileType == 3) {
            if (this.checkFileModified(false)) {
                return;
            }
        } else {
            if (this.checkFileModified(true)) {
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
        builder.setMessage(getString(R.string.msg_upload_lacal_file_confirm));
        builder.setPositiveButton(getString(R.string.btn_cloud_upload_button),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long nMaxFileSize = 2048;
                        if ("OneDrive".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
                            nMaxFileSize = 100;
                        }
                        if (m_nFileType == 3) {
                            boolean fileSizeFlag = false;
                            for (BaseFileInfo fileInfo : m_conflictFileInfo.m_SubFileList) {
                                if (fileInfo.getSize() > (nMaxFileSize * 1024 * 1024)) {
                                    fileSizeFlag = true;
                                    m_strToastMessage = String.format(curContext.getResources()
                                            .getString(R.string.msg_sync_upload_size_over), nMaxFileSize);
                                    progressHandler.post(toastMsg);
                                    break;
                                }
                            }
                            if (fileSizeFlag) {
                                return;
                            }
                        } else {
                            if (m_conflictFileInfo.getSize() > (nMaxFileSize * 1024 * 1024)) {
                                m_strToastMessage = String.format(curContext.getResources()
                                        .getString(R.string.msg_sync_upload_size_over), nMaxFileSize);
                                progressHandler.post(toastMsg);
                                return;
                            }
                        }
                        m_bIsFileUpload = true;
                        getSameFileInfoInTempList();
                        if (m_fileInfoToChange != null) {
                            doShowReplaceDlg();
                        } else {
                            m_conflictFileInfo.setFileLocalType(0);
                            if (m_nFileType == 3) {
                                for (BaseFileInfo fileInfo : m_conflictFileInfo.m_SubFileList) {
                                    fileInfo.setFileLocalType(0);
                                }
                            }
                            FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
                            CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
                            cloudAPIManager.addFileInfo(m_conflictFileInfo, 1, 1);
                        }
                    }
                });
        builder.setNegativeButton(getString(R.string.input_button_cancel),
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog == null) {
                            return;
                        }
                        dialog.cancel();
                    }
                });
        m_uploadDlg = builder.create();
        m_uploadDlg.setCanceledOnTouchOutside(false);
        m_uploadDlg.show();
    }

	private synchronized void setClickFlag(boolean flag) {
		Log.i("PreviewActivity", "setClickFlag false");
		this.clickFlag = flag;
	}

	// re-enables clicking one second after a dialog button was pressed
	private class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(1000L);
				setClickFlag(true);
				Log.i("PreviewActivity", "setClickFlag true!");
				MyLog.addLog("PreviewActivity", "setClickFlag true!", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void doShowFileModifedDlg(String showingMsg) {
		if(showingMsg == null){
			return;
		}

		DlgshowingMsg = showingMsg;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(showingMsg);
		builder.setPositiveButton(getString(R.string.scan_stop_delete_button_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBackPressed();
			}
		});
		m_fileModifiedDlg = builder.create();
		m_fileModifiedDlg.setCancelable(false);
		m_fileModifiedDlg.setCanceledOnTouchOutside(false);
		m_fileModifiedDlg.show();
	}

	private void doShowReplaceDlg() {

		String fileName = m_conflictFileInfo.getName();
		if(m_nFileType == 3){
			fileName = fileName.substring(0, fileName.lastIndexOf('.'));
		}

		View temView = LayoutInflater.from(this).inflate(R.layout.infotextview, null);
		TextView infoText = (TextView) temView.findViewById(R.id.infotext);
		String msg= String.format(
				getResources().getString(R.string.upload_lacal_file_msg), fileName);
		infoText.setText(msg);
		infoText.setOnClickListener(null);

		DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch(which){
				case 1:
					// rename the file to be change when click rename button
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run() {
							try{
								String newName = makeFileName();
								if (newName == null || newName.equals("")) {
									m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
									progressHandler.post(toastMsg);
									return;
								}
								if (m_bIsFileUpload) {
									// update the local file rename
									String ext = newName.substring(newName.lastIndexOf('.'));
									newName = newName.substring(0, newName.lastIndexOf('.'));
									// rename the local file to the new name
									if (m_fileManager.renameFile(PreviewActivity.this,
											m_conflictFileInfo, newName)) {
										m_strSrcFile = m_conflictFileInfo.getFolderPath() + File.separator + newName + ext;
										if (m_nFileType != 3) {
											Runnable task = new Runnable() {
												public void run() {
													setFileNameTitle();
												}
											};
											handler.post(task);
										}
										m_fileInfoToChange.setStrOriName(m_fileInfoToChange.getName());
										m_fileInfoToChange.setStrName(newName + ext);
										// check whether the new name already exists in the cloud
										if (CloudAPIManager.isNewNameExistInCloud(m_fileInfoToChange, newName + ext)) {
											m_strToastMessage = getString(R.string.err_msg_rename_file_exist_upload);
											progressHandler.post(toastMsg);
										}
										else {
											// mark the renamed file for upload
											m_conflictFileInfo.setStrOriName(m_conflictFileInfo.getName());
											m_conflictFileInfo.setStrName(newName + ext);
											m_conflictFileInfo.setFileLocalType(0);
											if (m_nFileType == 3) {
												for (BaseFileInfo sub : m_conflictFileInfo.m_SubFileList) {
													sub.setFileLocalType(0);
												}
												//update the image after rename file
												makeJPGList(false);
											}
											FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
											CloudAPIManager.getInstance(PreviewActivity.this).addFileInfo(m_conflictFileInfo,
													1, 1);
										}
										m_fileInfoToChange.setStrName(m_fileInfoToChange.getStrOriName());
									}
									else {
										//rename failed
										m_conflictFileInfo.setStrName(m_fileInfoToChange.getName());
										m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
										progressHandler.post(toastMsg);
									}
								}
								else {
									if(CloudAPIManager.isNewNameExistInCloud(m_conflictFileInfo, newName))
									{
										m_strToastMessage = getString(R.string.err_msg_rename_file_exist_download);
										progressHandler.post(toastMsg);
									}
									else {
										m_conflictFileInfo.setStrOriName(m_conflictFileInfo.getName());
										m_conflictFileInfo.setStrName(newName);
										int updateCache = m_cloudApiManager.renameCloudFile(m_conflictFileInfo, false);

										if (updateCache == 1) {
											m_conflictFileInfo.setSyncStatus(m_conflictFileInfo.getPreSyncStatus());
											m_conflictFileInfo.setPreSyncStatus(0);
									        if (m_nFileType == 3) {
												m_strFolderPath = m_strFolderPath.substring(0, m_strFolderPath.lastIndexOf('/') + 1) + newName;
												m_fileInfo.setFolderPath(m_strFolderPath);
												m_conflictFileInfo.setFolderPath(m_strFolderPath);
												m_conflictFileInfo.setStrFullPathName(m_strFolderPath);
												try{
													m_cloudApiManager.getCloudFileInfo(FileManager.mCloudFileList,FileManager.mCloudFolderFileList,m_conflictFileInfo);
													m_fileManager.sortSubfileList(FileManager.mCloudFileList);
													m_conflictFileInfo.m_SubFileList = FileManager.mCloudFileList;

													m_fileManager.restoreCloudFileInfoToDB(FileManager.mCloudFileList, m_conflictFileInfo);
													makeJPGList(true);
													if (!m_fileManager.createFolder(m_strFolderPath)) {
														m_strToastMessage = getString(R.string.error_during_download);
														progressHandler.post(toastMsg);
														backToMain();
														return;
													}
													m_fileManager.addFolderInfoToDB(m_fileInfoSel,true);
													Runnable task = new Runnable() {
														public void run() {
															loadJPG();
														}
													};
													handler.post(task);
												}
												catch(CloudException e){
													backToMain();
													return;
												}
										        }
									        else {
													m_fileInfo = m_conflictFileInfo;
													m_strSrcFile = m_conflictFileInfo.getFolderPath() + File.separator + m_conflictFileInfo.getName();
													Runnable task = new Runnable() {
														public void run() {
															loadJPG();
														}
													};
													handler.post(task);
									            }
										}
										else {
											//rename failed
											m_conflictFileInfo.setSyncStatus(m_fileInfoToChange.getPreSyncStatus());
											if(m_conflictFileInfo != null && !m_conflictFileInfo.getStrOriName().equals("")){
												m_conflictFileInfo.setStrName(m_conflictFileInfo.getStrOriName());
												m_conflictFileInfo.setStrOriName("");
											}
											m_strToastMessage = getString(R.string.err_msg_rename_file_fail);
											progressHandler.post(toastMsg);
										}
									}
								}
							} catch (Throwable e) {
								e.printStackTrace();
								MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e, false);
							}
						}
					});
					t.start();
					break;
				case 2:
					if (m_bIsFileUpload) {
						Thread t2 = new Thread(new Runnable()
						{
							@Override
							public void run() {
								try {
									if (m_cloudApiManager.deleteCloudFile(m_fileInfoToChange)) {
										m_conflictFileInfo.setFileLocalType(0);
										if (m_nFileType == 3) {
											for (BaseFileInfo sub : m_conflictFileInfo.m_SubFileList) {
												sub.setFileLocalType(0);
											}
										}
										FileManager.updateFileLocalType(m_conflictFileInfo, false, 0);
										CloudAPIManager.getInstance(PreviewActivity.this).
										addFileInfo(m_conflictFileInfo, 1, 1);
										m_conflictFileList.remove(m_fileInfoToChange);
									}
									else {
										//delete failed
										m_strToastMessage = getString(R.string.edit_delete_file_fail);
										progressHandler.post(toastMsg);
									}
								} catch (Throwable e) {
									e.printStackTrace();
									MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + e, false);
								}
							}
						});
						t2.start();
					}
					else {
						m_conflictFileList.remove(m_fileInfoToChange);
						if (m_nFileType == 3) {
							 // user cancel change on local
							m_fileManager.deleteFile(PreviewActivity.this, m_fileInfoToChange);
							if(!m_fileManager.createFolder(m_strFolderPath))
							{
								m_strToastMessage = getString(R.string.error_during_download);
								progressHandler.post(toastMsg);
								backToMain();
								return;
							}
							m_fileManager.addFolderInfoToDB(m_fileInfoSel,true);
						}
						loadJPG();
					}
					break;
				default:
					//click cancel button
					if(dialog != null){
						dialog.cancel();
					}
					 break;
				}
			}
		};
		AlertDialog.Builder direcBuilder = new AlertDialog.Builder(this);
		direcBuilder.setTitle(R.string.msg_datamerge_title);
		direcBuilder.setItems(R.array.preview_upload_lacal_file, lis);
		m_replaceDlg = direcBuilder.create();
		ListView lv = m_replaceDlg.getListView();
		lv.addHeaderView(temView);
		m_replaceDlg.setCanceledOnTouchOutside(false);
		m_replaceDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//If click the cancel button, go to the main homepage
				if (!m_bIsFileUpload) {
					backToMain();
				}
			}
		});
		m_replaceDlg.show();
	}

	private boolean checkFileModified(boolean isLocal) {

		BaseFileInfo file = null;
		if( m_nFileType == 3)
		{
	        if(isLocal)
	          file = m_fileInfo;
	        else if(!"Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
		        file = m_fileInfoSel;
	        else
	        	file = m_fileManager.getItemForFilePath(m_strFolderPath);
		}
		else
			file = m_fileInfo;
		BaseFileInfo.enmCheckFileResult check_result = m_fileManager.checkFileAndModifiy(
                                getApplicationContext(),
                                file,
								true);

		if (check_result == BaseFileInfo.enmCheckFileResult.NOEXIST) {
			if(!m_isEditView){
				MyToast.showMyToastOrDialog(this,getResources().getString(R.string.err_msg_file_not_exist),5000);
			}
			else{
				doShowFileModifedDlg(getResources().getString(R.string.err_msg_file_not_exist));
			}
			m_fileInfo = file;
			m_isRefresh = true;
			return true;
		} else if (check_result != BaseFileInfo.enmCheckFileResult.NOMODIFIED) {

			if(!m_isEditView){
				clearPreviews(true);
				finish();
				MyToast.showMyToast(this, getResources().getString(R.string.err_msg_file_modified), 5000);
			}
			else{
				doShowFileModifedDlg(getResources().getString(R.string.err_msg_file_modified));
			}
			m_bFinish = true;
			synchronized (FileManager.m_list) {
				FileManager.m_list.notifyAll();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		if (v.getId() == R.id.backImageButton) {
			onPreShow();

		} else if (v.getId() == R.id.nextImageButton) {
			onNextShow();

		} else if (v.getId() == R.id.renameImageButton) {
			if (!clickFlag) {
				MyLog.addLog("PreviewActivity","Does not allow the continuous click!", false);
				Log.d("PreviewActivity", "Does not allow the continuous click");
				return;
			}
			setClickFlag(false);
			doShowEditListDlg();
			try {
				Thread time = new TimeThread(); 
                time.start();
            } catch (Throwable e) {
            	setClickFlag(true);
                e.printStackTrace();
            }
		} else if (v.getId() == R.id.sendImageButton) {
			if (!clickFlag) {
				MyLog.addLog("PreviewActivity","Does not allow the continuous click!", false);
				Log.d("PreviewActivity", "Does not allow the continuous click");
				return;
			}
			setClickFlag(false);
			doShowSendImageDlg();
			try {
				Thread time = new TimeThread(); 
                time.start();
            } catch (Throwable e) {
            	setClickFlag(true);
                e.printStackTrace();
            }
		} else if (v.getId() == R.id.currentPageNo) {
			// Mended: the page number has this listener and dialog 2 (go to page) is built and
			// prepared, but nothing showed it.
			showDialog(2);
		} else {
			v.getId();
		}
	}

	@Override
	public View makeView() {
		ImageView imgView = new ImageView(this);
		imgView.setBackgroundColor(0xFF0000);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return imgView;
	}

	@Override
	public void onMovePre() {
		onPreShow();
	}

	@Override
	public void onMoveNext() {
		onNextShow();
	}

	@Override
	public void onPageZoomStart()
	{
		if (m_fileManager.checkMount())
		{
			if (m_serviceBinder != null) {
				m_serviceBinder.doShowNoSaveDirectoryDlg();
			} else {
				doShowNoSaveDirectoryDlg();
			}
			
			// Set the flag to indicate that the file has been deleted/moved.
			m_mainPageView.setFileDeleteFlag(true);
			return;
		}
		
		if (checkFileModified(true))
		{
			//
			// Set the flag to indicate that the file has been deleted/moved.
			m_mainPageView.setFileDeleteFlag(true);
			return;
		}
		//
		if (!m_bHDLoaded && m_bFinish) return;
		//
		m_switcher.setVisibility(View.INVISIBLE);
		m_mainPageView.setVisibility(View.VISIBLE);

        if (m_mainPageView.m_bIsScanSnapCreateImage
        		|| (m_bHDLoaded && !m_isLoadingHD)
        		|| m_nFileType == 1
        		|| m_nFileType == 3)
        {
            onZoomEvent();
        }

        //
        // For PDF file: Check if creating preview
        if (m_mainPageView.m_bIsScanSnapCreateImage
        					&& m_nFileType == 2) {
			// ScanSnap created PDF file
        	//
        	if (!bFileOpen)
        	{
        		return;
        	}

			/**************************************************************
			 * Make best efforts to assure that background preview images are prepared.
			 * If failed, return
			 **************************************************************/
			if (m_threadPrepareBackImgs != null
					&& m_threadPrepareBackImgs.isAlive()) {
				// Under preparing in another background thread
				return;
			}
			if (m_mainPageView.m_bIsPrepareBackStripped) {
				return;
			}
			if (!checkDiskIsEnough()) {
				return;
			}

			m_bPreviewMaking = false;
			if (m_threadPreviewMaking != null) {

				PdfFileInfo.stopParsing();
				PdfFileInfo.stopLoading();
				try {
					while (m_threadPreviewMaking.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPreviewMaking = null;

					PdfFileInfo.clearStopParsingFlag();
					PdfFileInfo.clearStopLoadingFlag();
				} catch (Throwable e) {
					Log.e("PreviewActivity", "Failed to stop preview-making thread");
					MyLog.e("PreviewActivity", "Failed to stop preview-making thread", e);
					e.printStackTrace();
				}
			}

			final int nDisplayPage = m_nPageNo;
			final String mothodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			try {
				m_threadPrepareBackImgs = new Thread(null, new Runnable() {
					@Override
					public void run() {
						try {
							showTitleBarProgress(true, false);
							//
							File folderPath = new File(PreferenceManager.getSaveFolderPath()+tempPath);
							if (!folderPath.exists() || !folderPath.isDirectory()) {
								folderPath.mkdir();
							}
							//
							MyLog.printNativeMemoryInfo(mothodName);
							if (!m_mainPageView.createPrepareBackStripped(m_nPageNo))
							{
								if (nDisplayPage == m_nPageNo)
								{
									showTitleBarProgress(false, false);
								}
								return;
							}
							if (nDisplayPage == m_nPageNo)
							{
								m_mainPageView.showDetail(true);
								showTitleBarProgress(false, false);
							}

							updatePageView(m_isEditView);
						} catch (OutOfMemoryError e) {
							showTitleBarProgress(false, false);
							e.printStackTrace();
							doToastMsg(getResources().getText(R.string.warning_memory_not_enough));
						} catch (Throwable e) {
							showTitleBarProgress(false, false);
							e.printStackTrace();
						}
					}
				}, "prepareBackStrippedImgs");
				m_threadPrepareBackImgs.start();
			} catch (Throwable e) {
				Log.e("PreviewActivity", "Failed to start thread", e);
				MyLog.e("PreviewActivity", "Failed to start thread", e);
				e.printStackTrace();
			} finally {
				// Restart thread of making previews without HD image
				if (m_bPreviewMaking) {
					createPreviews(m_nPageNo);
				}
			}
		}
		if (!m_mainPageView.m_bIsScanSnapCreateImage
				&& !m_bHDLoaded
				&& !m_mainPageView.m_bWholeLoadFinshed
				&& m_nFileType == 2) {
			// Generic PDF file
        	//
        	if (!bFileOpen)
        	{
        		return;
        	}

			m_bPreviewMaking = false;
			m_mainPageView.setProcessFlag(false);
			if (m_threadPreviewMaking != null) {

				PdfFileInfo.stopParsing();

				try {
					while (m_threadPreviewMaking.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPreviewMaking = null;

					PdfFileInfo.clearStopParsingFlag();
				} catch (Throwable e) {
					Log.e("PreviewActivity", "Failed to stop preview-making thread");
					MyLog.e("PreviewActivity", "Failed to stop preview-making thread", e);
					e.printStackTrace();
				}
			}

			m_bHDLoaded = true;

			m_bPreviewMaking = true;
			m_mainPageView.setProcessFlag(true);
        	try {
        		m_threadPreviewMaking = new Thread(null,new Runnable()
	        	{
		        	public void run()
		        	{
		        		try
		        		{
			        		m_isLoadingHD = true;
			        		//
			        		showTitleBarProgress(true,false);
	            			//
		        			// Parsing and loading and update page view
	            			m_mainPageView.loadHDBmp(m_nPageNo);
	            			//
			    			// Update page view
			    			updatePageView(false);
			        	}
		        		catch (Exception e)
		        		{
		                	MyLog.e("PreviewActivity","Failed to loadHDBmp", e);
		        			e.printStackTrace();
		        		}
		        		finally
		        		{
		        			m_isLoadingHD = false;
		        			
		        			if(m_bPreviewMaking)
		        			{
		        				showTitleBarProgress(false,false);
		            			// Create preview images and load
		            			createPreviews(m_nPageNo);
		        			}
		            	}
		        	}
	        	}
		        , "PreviewMaking");
	        	
	        	m_threadPreviewMaking.start();
        	} catch (Throwable e) {
	        	Log.e("PreviewActivity","Failed to start thread");
	        	MyLog.e("PreviewActivity","Failed to start thread", e);
				e.printStackTrace();
			}
		}
        if(m_nFileType == 3 || m_nFileType == 1)
        {
        	// Prepare back side stripped image
        	doStartPrepareBackJpeg();
        }
	}

	public void onSingleEvent()
	{
		if(!m_isEditView){
			m_timeHandler.showControls(201);
		}
	}

	/** control event*/
	public void onZoomEvent()
	{
		//
		if(!m_isEditView){
			m_timeHandler.showControls(203);
		}
	}
	
	private void onPreShow()
	{
		if (m_nFileType == 2) {
			// for PDF file
			if (!bFileOpen) {
				MyLog.addLog("Preview", "onPreShow", false);
				if (!m_bFinish) {
					MyToast.showMyToastOrDialog(this, getResources().getString(R.string.preview_file_corrupt),
							5000);
				}
				return;
			}
		}
		//
		m_nPageNo--;
		if(m_nPageNo < 1)
		{
			m_nPageNo = 1;
			return;
		}

		MyLog.d("PreviewActivity","slipping,onPreShow");
		
		if (m_nFileType == 2) {
			// for PDF file
			PdfFileInfo.stopParsing();
		}

    	// Check if file has been deleted/moved
		if (m_fileManager.checkMount())
		{
			if (m_serviceBinder != null) {
				m_serviceBinder.doShowNoSaveDirectoryDlg();
			} else {
				doShowNoSaveDirectoryDlg();
			}
			return;
		}

		if (m_nFileType == 3) {
			//
			// Check file modification without stopping
			// background preview making thread
			if (checkFileModified(false)) return;
		} else {
			if (checkFileModified(true)) return;
		}

		if(m_nFileType == 3)
		{
			//
			if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
			{
				if (m_jpglist == null) {
					return;
				}

		        m_strSrcFile=m_jpglist.get(m_nPageNo-1);
		        
		        m_fileInfo= FileManager.getInstance(this).getPreviewFile(m_strSrcFile,m_strFolderPath);
		        try {
		        	//
			        imgUtils.stopPreparing();
			        imgUtils.setJpgSrcFile(m_strSrcFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				//
				if (m_jpglist == null) {
					return;
				}
				//
				imgUtils.stopPreparing();
				//
		        loadJPG();
			}

		}
		
		setFileNameTitle();
		//
		doFlip(false);
		//
		initSeekPro();
	}
	
	private void onNextShow()
	{
		if (m_nFileType == 2) {
			// for PDF file
			if (!bFileOpen) {
				MyLog.addLog("Preview", "onNextShow", false);
				if (!m_bFinish) {
					MyToast.showMyToastOrDialog(this, getResources().getString(R.string.preview_file_corrupt),
							5000);
				}
				return;
			}
		}
		//
		m_nPageNo++;
		if(m_nPageNo > m_nTotalPage)
		{
			m_nPageNo = m_nTotalPage;
			return;
		}

		MyLog.d("PreviewActivity","slipping,onNextShow");
    	
		if (m_nFileType == 2) {
			// for PDF file
			PdfFileInfo.stopParsing();
		}

    	// Check if file has been deleted/moved
		if (m_fileManager.checkMount())
		{
			if (m_serviceBinder != null) {
				m_serviceBinder.doShowNoSaveDirectoryDlg();
			} else {
				doShowNoSaveDirectoryDlg();
			}
			return;
		}

		if (m_nFileType == 3) {
			//
			// Check file modification without stopping
			// background preview making thread
			if (checkFileModified(false)) return;
		} else {
			if (checkFileModified(true)) return;
		}

		if(m_nFileType == 3)
		{
			//
			if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType()))
			{
				if (m_jpglist == null) {
					return;
				}

		        m_strSrcFile=m_jpglist.get(m_nPageNo-1);
		        
		        m_fileInfo= FileManager.getInstance(this).getPreviewFile(m_strSrcFile,m_strFolderPath);
		        try {
		        	//
			        imgUtils.stopPreparing();
		        	//
			        imgUtils.setJpgSrcFile(m_strSrcFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				//
				if (m_jpglist == null) {
					return;
				}
				//
				imgUtils.stopPreparing();
				//
		        loadJPG();
			}
		}
		
		setFileNameTitle();
    	//
		doFlip(true);
		//
    	initSeekPro();
	}

	/**
	 * Start thread of preparing back side stripped jpeg.
	 */
    private void doStartPrepareBackJpeg()
    {
    	if (m_threadPrepareBackImgs != null && 
    			m_threadPrepareBackImgs.isAlive()) {
    		// Under preparing in another background thread
    		return;
    	}
    	if (imgUtils.isBackStripped())
    	{
    		return;
    	}
    	//
		if (!checkDiskIsEnough()) {
			return;
		}
		//
		stopBackStripeThread();

		final String mothodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		m_threadPrepareBackImgs = new Thread(null, new Runnable() {
			@Override
			public void run() {
				try {
					showTitleBarProgress(true, true);
					//
					File folderPath = new File(PreferenceManager.getSaveFolderPath()+tempPath);
					if (!folderPath.exists() || !folderPath.isDirectory()) {
						folderPath.mkdir();
					}
					//
					MyLog.printNativeMemoryInfo(mothodName);
		        	//
					imgUtils.clearStopPreparing();
					if (!imgUtils.prepareBackStrippedImgs(folderPath)) return;

					showTitleBarProgress(false, true);
					//
					updatePageView(m_isEditView);
				} catch (Throwable e) {
					showTitleBarProgress(false, true);
					e.printStackTrace();
				}
			}
		}, "prepareBackStrippedImgs");
		//
		m_threadPrepareBackImgs.start();
    }
	
	private void onRename()
	{
		Log.d("debug", "onRename");
		showDialog(1);
	}
	
	@Override
	protected void onPrepareDialog (int id, Dialog dialog, Bundle args)
	{
		switch(id)
		{
			case 1:
			{
				// Rename dialog
				m_renameDlg = (AlertDialog)dialog;
				//
				String nDotIndex = m_strSrcFile.substring(m_strSrcFile.lastIndexOf('/') + 1,m_strSrcFile.lastIndexOf('.'));
				m_renameText = (EditText) m_renameDlg.findViewById(R.id.EditText01);
				((EditText) m_renameDlg.findViewById(R.id.EditText01)).setText(nDotIndex);
				//
				// rename dialog enter
				m_renameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						boolean handled = false;
						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
						{
							handled = true;
						}

						return handled;
					}
				});
				// Monitor input in Rename dialog, replace Enter chars.
				TextWatcher mRenameWatcher = new TextWatcher() {
					//
					@Override
					public void afterTextChanged(Editable s) {
						if (s != null && s.length() > 0) {
							try {
								int nLen = s.length();
								while (nLen > 0) {
									int nIdx = nLen - 1;
									String strChar = s.subSequence(nIdx, nLen).toString();
									if (strChar.equals("\n")) {
										s.replace(nIdx, nLen, " ");
									}
									nLen--;
								}
							} catch (Exception e) {
								MyLog.e("PreviewActivity", "Rename Text Exception!", e);
								e.printStackTrace();
							}
						}
					}
		
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
		
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}
				};

				m_renameText.addTextChangedListener(mRenameWatcher);

				((EditText) m_renameDlg.findViewById(R.id.EditText01)).selectAll();
				new Handler().postDelayed(new Runnable()
				{
				    public void run()
				    {
				        InputMethodManager imm = (InputMethodManager)m_renameText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(m_renameText, InputMethodManager.SHOW_FORCED);
				    }
				}, 100);					
				break;				
			}
			case 2:
			{
				// Page number dialog
				m_requireAlertDialog = (AlertDialog)dialog;
				if (m_requirePageEdit != null)
				{
					m_requirePageEdit.setText(String.valueOf(m_nPageNo));
					m_requirePageEdit.selectAll();
				}

				new Handler().postDelayed(new Runnable()
				{
				    public void run()
				    {
				        InputMethodManager imm = (InputMethodManager)m_requirePageEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.showSoftInput(m_requirePageEdit, InputMethodManager.SHOW_FORCED);
				    }
				}, 100);
				break;
			}
		}
		
        super.onPrepareDialog(id,dialog);
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		m_strMessage = null;
		final Handler updateUIHandler = new Handler();

	    final Runnable updateUIRunnable = new Runnable()
	    {
	        public void run()
	        {
	        	try{
					if (m_strMessage != null) {
					    MyToast.showMyToastOrDialog (PreviewActivity.this, m_strMessage, 5000);
					    m_strMessage = null;
					} }catch (Throwable t) {
			            t.printStackTrace();
			            MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t, false);
				    }
	        }
	    };
		switch (id) {
			case 2:
				dlg = createRequireAlertDialog();
				break;
			case 10:{
				LayoutInflater factory = LayoutInflater.from(this);
				final View PasswordEntryView = factory
						.inflate(R.layout.file_password, null);
				dlg = getFilePassword(this, PasswordEntryView,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int belowthreshold) {
								final String Password = ((EditText) PasswordEntryView
										.findViewById(R.id.EditText01)).getText().toString();
								if (Password != null && !Password.equals("")) {
									progressMsg = getResources().getString(R.string.environment_settings_db_update_progress);
							        progDailog = ProgressDialog.show(PreviewActivity.this, "", progressMsg, true);
							        m_optThread = new Thread() {
										public void run() {
									        boolean bRetry = false;
									        try {
									            m_strMessage = null;
									            openFileAndCreateThumb(m_fileInfo.getFullPathName(), Password);
									            m_bPasswordOpen = true;
								            } catch (InvalidPasswordException e) {
								            	MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
							                	closeFile();
							                	doShowPasswordDlg();
							                	bRetry = true;
									        } catch (CryptographyException e) {
										        MyLog.e("PreviewActivity", "Failed to closeFile.", e);
	                                        	closeFile();
	            							    doShowPasswordDlg();
	            							    bRetry = true;
							                } catch (Throwable e) {
							                	MyLog.e("PreviewActivity", "Failed to closeFile.", e);
						                        closeFile();
						                    	m_strMessage = getResources().getString(R.string.err_msg_open_file);
									            updateUIHandler.post(updateUIRunnable);
							                } finally {
										        if (progDailog != null) {
										            progDailog.dismiss();
										            progDailog = null;
										        }
										        // Unless the password dialog is shown again, anything
										        // waiting on m_passwordWaitObj is woken; m_bPasswordOpen
										        // is true only when the file opened.
										        if (!bRetry) {
										        	synchronized(m_passwordWaitObj){
										        		m_passwordWaitObj.notify();
										        	}
										        }
									        }
									    }
									};
									m_optThread.start();
								} else {
									doShowPasswordDlg();
								}
							}
						}, null);
				break;
			}
			case 1:
				LayoutInflater factory = LayoutInflater.from(this);
				 final View textEntryView = factory.inflate(R.layout.file_rename, null);
				 dlg = FileHandler.getRenameDlg(this, textEntryView,
						 new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog, int belowthreshold) {
								 if (m_renameText != null) {
									 	InputMethodManager imm = (InputMethodManager)m_renameText.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
									 	imm.hideSoftInputFromWindow(m_renameText.getApplicationWindowToken(), 0);
								 }
								 
								 /** When cloud sync is enabled and the network is unavailable, tell the user the cloud file can't be renamed */
								 if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync") && (PreviewActivity.m_fileInfo.getFileLocalType() !=1) && (PreviewActivity.m_fileInfo.getSyncAction() != 1) ) {
									 if (!CloudAPIManager.isNetworkAvailable(PreviewActivity.this)) {
										 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S){
										    MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.msg_sync_failed_rename_cloud_file), 5000);
										    return;
										 }else {
											 MyAlertDialogFragment dialog1 = MyAlertDialogFragment.getInstance(getResources().getString(R.string.msg_sync_failed_rename_cloud_file), getResources().getString(R.string.input_button_ok));
											 dialog1.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
												 @Override
												 public void onOkClicked() {

												 }
											 });
											 dialog1.show(getFragmentManager(), "alert_dialog");
										 }
									 }
								 }
								 if (ConnectionManager.m_bSDCardExists && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									 final String strNewFileName = ((EditText)textEntryView.findViewById(R.id.EditText01)).getText().toString().trim();
									 int nErrorId = FileHandler.checkNewFileName(strNewFileName, 80);
									 if (nErrorId == 0) {
										 String strSrsName = m_strSrcFile.substring(m_strSrcFile.lastIndexOf('/') + 1, m_strSrcFile.lastIndexOf('.'));
										 if(strSrsName.compareToIgnoreCase(strNewFileName)==0){
											 return;
										 }
										 final String strDstFile = m_strSrcFile.substring(0, m_strSrcFile.lastIndexOf('/') + 1)
												 + strNewFileName
												 + "."
												 + m_strSrcFile.substring(m_strSrcFile.lastIndexOf('.') + 1);
										 if (!FileHandler.checkNewFileExist(strDstFile)) {
											 if (!CloudPreferenceInfo.getInstance().getCloudType()
													 .equals("Do not sync")) {
												 if (!CloudAPIManager.isNetworkAvailable(PreviewActivity.this)) {
													 MyLog.addLog("PreviewActivity", "preview rename file network unavailable return", false);
													 return;
												 }
												 if (!checkFileSyncStatus()) {
													 return;
												 }
												 setFileSyncStatus(7);
											 }
											 String msgRenaming = getResources().getString(R.string.msg_file_renaming);
											 forbitScreenRotate();
											 m_progDailog = ProgressDialog.show(PreviewActivity.this, "", msgRenaming, true);

											 renameThread = new Thread(new Runnable() {
												 public void run() {
													 try {
														 m_bproDialogShow = true;
														 String oriName = m_fileInfo.getName();
														 final boolean isMultiFile = m_nFileType == 3;
														 int renameCloudResult = 1;
														 if (!CloudPreferenceInfo.getInstance().getCloudType()
																 .equals("Do not sync")
																&& (m_fileInfo.getFileLocalType() == 0)) {
															 /*Check cloud, have the same name file or not*/
															 int syncAction;
															 if (m_nFileType == 3)
																 syncAction = m_fileInfoSel.getSyncAction();
															 else
																 syncAction = PreviewActivity.m_fileInfo.getSyncAction();
															 String nameFile;
															 if (m_nFileType == 2)
																 nameFile = strNewFileName + ".pdf";
															 else
																 nameFile = strNewFileName + ".jpg";

															 if (syncAction != 1) {
																 if (m_nFileType == 3){
																	 for (BaseFileInfo monFileInfoSel : m_fileInfoSel.m_SubFileList ){
																		 if (monFileInfoSel.getName().equals(m_fileInfo.getName())){
																			 monFileInfoSel.setFolderGuid(m_fileInfoSel.getRemotePath());
																			 monFileInfoSel.setStrName(nameFile);
																			 monFileInfoSel.setStrOriName((oriName));
																			 if (CloudAPIManager.isNewNameExistInCloud(monFileInfoSel, nameFile)) {
																				 monFileInfoSel.setStrName(monFileInfoSel.getStrOriName());
																				 monFileInfoSel.setStrOriName("");
																				 handler.post(new Runnable() {
																					 @Override
																					 public void run() {
																						 MyToast.showMyToastOrDialog(PreviewActivity.this,
																								 getResources().getString(R.string.err_msg_rename_file_exist), 5000);
																					 }
																				 });
																				 renameCloudResult = 2;
																			 } else {
																				 CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
																				 renameCloudResult = cloudAPIManager.renameCloudFile(monFileInfoSel, isMultiFile);
																				 if (renameCloudResult == 2 && (monFileInfoSel.getStrOriName() != null) && !monFileInfoSel.getStrOriName().equals("")) {
																					 monFileInfoSel.setStrName(monFileInfoSel.getStrOriName());
																					 monFileInfoSel.setStrOriName("");
																				 }
																			 }
																			 break;
																		 }
																	 }
																 }else{
																	 m_fileInfo.setStrName(nameFile);
																	 m_fileInfo.setStrOriName(oriName);
																	 if (CloudAPIManager.isNewNameExistInCloud(m_fileInfo, nameFile)) {
																		 m_fileInfo.setStrName(m_fileInfo.getStrOriName());
																		 m_fileInfo.setStrOriName("");
																		 handler.post(new Runnable() {
																			 @Override
																			 public void run() {
																				 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_exist), 5000);
																			 }
																		 });
																		 renameCloudResult = 2;
																	 } else {
																		 CloudAPIManager cloudAPIManager = CloudAPIManager.getInstance(PreviewActivity.this);
																		 renameCloudResult = cloudAPIManager.renameCloudFile(m_fileInfo, isMultiFile);
																		 if (renameCloudResult == 2 && (m_fileInfo.getStrOriName() != null) && !m_fileInfo.getStrOriName().equals("")) {
																			 m_fileInfo.setStrName(m_fileInfo.getStrOriName());
																			 m_fileInfo.setStrOriName("");
																		 }
																	 }
																 }
															 }
														 }

														 if (renameCloudResult != 2) {
															 if (FileManager.renameFile(PreviewActivity.this.getApplicationContext(), m_fileInfo, strNewFileName)) {
																 m_strSrcFile = strDstFile;
																 if (m_nFileType == 3) {
																	 if (CloudPreferenceInfo.getInstance().getCloudType()
																			 .equals("Do not sync") || ((m_fileInfo.getFileLocalType() == 1) || (m_fileInfo.getSyncAction() == 1))) {
																		 updateFileInfoToDB(false, false);
																	 } else{
																		 boolean isFixedName = false;
																		 String firstFileName = FileManager.getFirstFileName(m_fileInfoSel.getFullPathName(), true);
																		 if (m_fileInfoSel.m_SubFileList != null && m_fileInfoSel.m_SubFileList.size()> 0 && firstFileName != null && !firstFileName.equals(m_fileInfoSel.m_SubFileList.get(0).getName())){
																			 isFixedName = true;
																		 }
																		 updateFileInfoToDB(isFixedName, false);
																	 }
																	 m_jpglist.set(m_nPageNo-1, m_strSrcFile);
																	 if (!CloudPreferenceInfo.getInstance().getCloudType()
																			 .equals("Do not sync")) {
																		 for (BaseFileInfo monFileInfoSel : m_fileInfoSel.m_SubFileList) {
																			 if (monFileInfoSel.getName().equals(oriName)) {
																				 monFileInfoSel.setStrFullPathName(monFileInfoSel.getFullPathName().replace(oriName, m_fileInfo.getName()));
																				 monFileInfoSel.setStrName(m_fileInfo.getName());
																			 }
																		 }
																	 }
																 }else if(m_nFileType == 2){
																	 if( m_previewList != null && m_previewList.size() > 0 && m_previewList.get(0) != null) {
																		 m_previewList.set(0, FileManager.getPreviewPathName(PreviewActivity.this, m_strSrcFile, 1, false));
																	 }
																 }
																 handler.post(new Runnable() {
																	 public void run() {
																		 setFileNameTitle();
																	 }
																 });
															 } else {
																 handler.post(new Runnable() {
																	 public void run() {
																		 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_fail), 5000);
																	 }
																 });
															 }
														 }

														 if (!CloudPreferenceInfo.getInstance().getCloudType()
																 .equals("Do not sync")) {
															 recoveryFileSyncStatus();
														 }
														 if (m_progDailog != null) {
															 m_progDailog.dismiss();
															 m_progDailog = null;
														 }
														 m_bproDialogShow = false;
														 allowScreenRotate();
													 }catch (Throwable t) {
														 t.printStackTrace();
														 MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t,false);
													 }
												 }
											 }, "preview rename thread ");
											 renameThread.start();
										 } else {
											 MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_exist), 5000);
										 }
									 } else if (nErrorId == 1) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_null), 5000);
									 } else if (nErrorId == 2) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_too_long), 5000);
									 } else if (nErrorId == 3 || nErrorId == 4) {
										 MyToast.showMyToast(PreviewActivity.this, getResources().getString(R.string.err_msg_rename_file_illegal_letter), 5000);
									 }
									 return;
								 }
								 MyLog.d("PreviewActivity", "Rename click OK===>return");
								 if (m_serviceBinder != null) {
									 m_serviceBinder.doShowNoSaveDirectoryDlg();
								 } else {
									 doShowNoSaveDirectoryDlg();
								 }
							 }
						 }, null);
				 break;
		}

		return dlg;
	}

	/**
	 * Check whether the sync status of file is available.
	 * @return false (and show a message) if the file is being synced, otherwise true
	 */
	private boolean checkFileSyncStatus(){
		int currentSyncStatus;
		if (m_nFileType == 3){
			PreviewActivity.m_fileInfoSel.getName();
			currentSyncStatus = PreviewActivity.m_fileInfoSel.getSyncStatus();
		} else {
			PreviewActivity.m_fileInfo.getName();
			currentSyncStatus =PreviewActivity.m_fileInfo.getSyncStatus();
		}
		if (currentSyncStatus == 2 || currentSyncStatus == 7 ) {
			String strErrMsg = getResources().getString(R.string.err_msg_opt_file_upload);
			MyToast.showMyToastOrDialog(curContext, strErrMsg, 5000);
			MyLog.addLog("PreviewActivity", "edit save but the file is doing sync return .", false);
			return false;
		}
		MyLog.addLog("PreviewActivity", "checkFilesyncstatus return ture .", false);
		return true;
	}

	/**
	 * Set the sync status of the file, keeping the previous one.
	 * @param newStatus the new sync status
	 */
	private void setFileSyncStatus (int newStatus){
		if (m_nFileType == 3) {
			PreviewActivity.m_fileInfoSel.setPreSyncStatus(PreviewActivity.m_fileInfoSel.getSyncStatus());
			PreviewActivity.m_fileInfoSel.setSyncStatus(newStatus);
		} else {
			PreviewActivity.m_fileInfo.setPreSyncStatus(PreviewActivity.m_fileInfo.getSyncStatus());
			PreviewActivity.m_fileInfo.setSyncStatus(newStatus);
		}
	}

	/**
	 * Recover the sync status of the file.
	 */
	private void recoveryFileSyncStatus() {
		if (m_nFileType == 3){
			PreviewActivity.m_fileInfoSel.setSyncStatus(PreviewActivity.m_fileInfoSel.getPreSyncStatus());
		} else {
			PreviewActivity.m_fileInfo.setSyncStatus(PreviewActivity.m_fileInfo.getPreSyncStatus());
		}
	}

    private Dialog createRequireAlertDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.current_page, null);
        m_requirePageEdit = (EditText) layout.findViewById(R.id.edt_repuire_page);

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(
                        getString(R.string.page_input_title, "1-" + String.valueOf(m_nTotalPage)))
                .setView(layout)
                .setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        int inputNum = getInputNum();
                        if (inputNum > 0) {
                            showRequirePage(inputNum);
                        }
                    }
                })
                .setNegativeButton(R.string.input_button_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                m_requireAlertDialog.dismiss();
                                m_requireAlertDialog = null;
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            m_requireAlertDialog.dismiss();
                            m_requireAlertDialog = null;
                        }
                        return false;
                    }
                }).create();

        return dialog;
    }

    /**
     * Load preview bitmap of the specified page
     */
    private Bitmap loadPreviewBmp(String strFilePath, int nPageNo) {
        MyLog.addLog("PreviewActivity", "loadPreviewBmp : begin, the page number is " + nPageNo, false);
        Bitmap bmp = null;
        String strFile = null;
        if (strFilePath == null) {
            MyLog.addLog("PreviewActivity", "loadPreviewBmp : over, strFilePath is null" + nPageNo, false);
            return bmp;
        }

        if (nPageNo == 1) {
            if (m_nFileType == 3) {
                strFile = FileManager.getPreviewPathName(PreviewActivity.this, strFilePath, nPageNo,
                        true);
            } else {
                strFile = FileManager.getPreviewPathName(PreviewActivity.this, strFilePath, nPageNo,
                        false);
            }
            MyLog.addLog("PreviewActivity", "loadPreviewBmp : the first preview name got is " + strFile, false);
        }
        try {
            if (strFile != null && new File(strFile).exists()) {
                BitmapFactory.Options m_options = new BitmapFactory.Options();
                m_options.inPreferredConfig = Bitmap.Config.RGB_565;
                MyLog.printJavaMemoryInfo("loadPreviewBmp");
                bmp = BitmapFactory.decodeFile(strFile, m_options);
                if (bmp == null) {
                    if (m_nFileType == 1 || m_nFileType == 3) {
                        MyLog.d("PreviewActivity", "Out of Memory!!! load image again.");
                        bmp = imgUtils.loadPropImgForSize(strFilePath, m_displayW, m_displayH, 1);
                    }
                }
            } else if (m_nFileType == 2) {
                strFile = m_previewList.get(nPageNo - 1);
                if (strFile == null) {
                    return null;
                }

                BitmapFactory.Options m_options = new BitmapFactory.Options();
                m_options.inPreferredConfig = Bitmap.Config.RGB_565;
                MyLog.printJavaMemoryInfo("loadPreviewBmp");
                bmp = BitmapFactory.decodeFile(strFile, m_options);
            } else if (m_nFileType == 3) {
                strFile = m_jpglist.get(nPageNo - 1);// jpglist
                MyLog.addLog("PreviewActivity", "loadPreviewBmp : Folder type : the file to create preview is"
                        + strFile, false);
                int w = (int) (m_displayW * 1.5);
                int h = (int) (m_displayH * 1.5);
                bmp = imgUtils.loadPropImgForSize(strFile, w, h, 1);
                if (bmp == null) {
                    bmp = imgUtils.loadPropImgForSize(strFile, m_displayW, m_displayH, 1);
                }
            } else {
                int w = (int) (m_displayW * 1.5);
                int h = (int) (m_displayH * 1.5);
                bmp = imgUtils.loadPropImgForSize(strFilePath, w, h, 1);
                if (bmp == null) {
                    bmp = imgUtils.loadPropImgForSize(strFilePath, m_displayW, m_displayH, 1);
                }
            }
        } catch (Throwable e) {
            MyLog.e("PreviewActivity", "Failed to load preview image", e);
            Log.e("PreviewActivity", "Failed to load preview image");
            e.printStackTrace();
        }
        if (m_isEditView && bmp != null) {
            EditInfo editinfo = m_fileEditInfoManager.getSpecifyEditInfo(nPageNo - 1);
            if (editinfo != null && editinfo.nRotatedAng != 0) {
                MyLog.addLog("PreviewActivity", "loadPreviewBmp : over, bitmap need to rotate "
                        + editinfo.nRotatedAng, false);
                bmp = createRotateBmp(editinfo.nRotatedAng, bmp);
            }
        }
        return bmp;
    }

    /**
     * Load the preview bitmap of the current page
     */
    private void loadPreviewBmps() {
        MyLog.addLog("PreviewActivity", "loadPreviewBmps begin", false);
        if (m_bmpTempBitmap != null) {
            m_bmpTempBitmap.recycle();
        }
        if (m_bmpRotateTemp != null) {
            // Previous operation is rotate, recycle temporary
            // bitmap
            MyLog.addLog("PreviewActivity", "Next :m_bmpRotateTemp is recycle " + m_bmpRotateTemp, false);
            m_bmpRotateTemp.recycle();
        }

        if (m_bmpCurrent != null) {
            m_bmpTempBitmap = m_bmpCurrent;
        }

        m_bmpCurrent = loadPreviewBmp(m_strSrcFile, m_nPageNo);
        MyLog.addLog("PreviewActivity", "loadPreviewBmps over " + m_bmpCurrent, false);
    }

    protected void setDeleteView() {
        MyLog.addLog("PreviewActivity", "setDeleteView : begin" + handler, false);
        if (m_isEditView && m_fileEditInfoManager != null) {
            // Edit Activity
            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity ", false);
            final EditInfo editInfo = m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
            if (editInfo != null) {
                Runnable mUpdateDeleteMark = new Runnable() {
                    public void run() {
                        if (!editInfo.bDeleted) {
                            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity , delete view gone "
                                    + m_deleteMarkLayout, false);
                            m_deleteMarkLayout.setVisibility(View.GONE);
                        } else {
                            MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity , delete view visible"
                                    + m_deleteMarkLayout, false);
                            m_deleteMarkLayout.setVisibility(View.VISIBLE);
                        }
                    }
                };
                MyLog.addLog("PreviewActivity", "setDeleteView : check editInfo.bDeleted " + editInfo.bDeleted,
                        false);
                if (editInfo.bDeleted == false) {
                    handler.postDelayed(mUpdateDeleteMark, 200);
                } else {
                    handler.postDelayed(mUpdateDeleteMark, 310);
                }
            } else {
                MyLog.addLog("PreviewActivity", "setDeleteView : eidt activity : the edit info got is null"
                        + m_nPageNo, false);
            }
        } else {
            MyLog.addLog("PreviewActivity", "setDeleteView : preview activity " + m_deleteMarkLayout, false);
            m_deleteMarkLayout.setVisibility(View.GONE);
        }
        MyLog.addLog("PreviewActivity", "setDeleteView : over", false);
    }

    /**
     * Display the specified bitmap to ImageSwitcher
     * 
     * @param bmp the specified bitmap
     * @param bDirection true to animate in from the right, false from the left
     */
    private void showFlip(final Bitmap bmp, boolean bDirection) {
        MyLog.addLog("PreviewActivity", "showFlip : begin" + bmp, false);
        setDeleteView();
        MyLog.d("PreviewActivity", "showFlip -> setDeleteView over" + m_nLoadPosition);

        if (m_nLoadPosition == 1) {
            m_nLoadPosition = 0;
            if (m_nCurrentViewID == 2) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onPageHDStart();
                    }
                }, 1000);
            }
            return;
        }

        MyLog.d("PreviewActivity", "showFlip -> switcher new draw begin " + bmp);
        final BitmapDrawable drawable = new BitmapDrawable(bmp);

        MyLog.d("PreviewActivity", "showFlip -> switcher set begin" + m_switcher);
        if (m_switcher != null) {
            m_switcher.setVisibility(View.VISIBLE);
        }

        MyLog.d("PreviewActivity", "showFlip -> switcher set over " + drawable);
        if (bMoveSingleFileInFolder == false && bOpenByOtherSoft == false && m_bShowMoveAnimation) {
            MyLog.d("PreviewActivity", "showFlip -> show animation " + bDirection);
            if (bDirection) {
                if (m_switcher != null) {
                    m_switcher.setInAnimation(inFromRightAnimation());
                    m_switcher.setOutAnimation(outToLeftAnimation());
                }
            } else {
                if (m_switcher != null) {
                    m_switcher.setInAnimation(inFromLeftAnimation());
                    m_switcher.setOutAnimation(outToRightAnimation());
                }
            }
        } else {
            MyLog.d("PreviewActivity", "showFlip -> no show animation");
            if (m_switcher != null) {
                m_switcher.setInAnimation(null);
                m_switcher.setOutAnimation(null);
            }
            bOpenByOtherSoft = false;
            bMoveSingleFileInFolder = false;
            m_bShowMoveAnimation = true;
        }
        MyLog.d("PreviewActivity", "showFlip -> Animation control over " + m_switcher);
        if (m_switcher != null) {
            m_switcher.setImageDrawable(drawable);
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
            try{
                MyLog.d("PreviewActivity", "showFlip -> In handler -> begin set page " + m_textCurrentPageNo);
                setCurrentPage(m_nPageNo);
                MyLog.d("PreviewActivity", "showFlip -> In handler -> Set page over " + m_isEditView);
                MyLog.d("PreviewActivity", "showFlip -> In handler -> check m_isEditView " + m_timeHandler);
                if (m_isEditView == false && m_timeHandler != null) {
                    m_timeHandler.showControls(202);
                }
                MyLog.d("PreviewActivity", "showFlip -> In handler -> Show icon over");
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
            }
            }
        }, 350);

        if (m_nCurrentViewID == 2) {
            if (checkHDStart()) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        onPageHDStart();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Flip pages
     * 
     * @param bDirection true to animate in from the right, false from the left
     */
    private void doFlip(boolean bDirection) {
        MyLog.d("PreviewActivity", "doFlip,begin" + m_nPageNo);
        m_mainPageView.setVisibility(View.INVISIBLE);
        m_bPreviewMaking = false;
        m_bHDLoaded = false;
        m_isLoadingHD = false;

        // Load preview image
        loadPreviewBmps();
        loadEditButtons(m_isEditView, false);

        if (m_bmpCurrent == null && m_nFileType == 2) {
            // No preview for this page, display a white page
            MyLog.d("PreviewActivity", "doFlip -> Create white page");
            showTitleBarProgress(true, true);
            try {
                int m_nWidth = (int) mListPageSize.get((m_nPageNo - 1)).x / 10;
                int m_nHight = (int) mListPageSize.get(m_nPageNo - 1).y / 10;
                Bitmap bmpWhite = Bitmap.createBitmap(m_nWidth, m_nHight, Bitmap.Config.ARGB_8888);
                for (int i = 0; i < m_nWidth; i++) {
                    for (int j = 0; j < m_nHight; j++) {
                        bmpWhite.setPixel(i, j, Color.WHITE);
                    }
                }
                m_bmpCurrent = bmpWhite;
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to createBitmap");
                MyLog.e("PreviewActivity", "Failed to createBitmap", e);
                e.printStackTrace();
                if (bDirection) {
                    m_nPageNo--;
                } else {
                    m_nPageNo++;
                }
                if (m_bmpTempBitmap != null) {
                    m_bmpCurrent = m_bmpTempBitmap.copy(m_bmpTempBitmap.getConfig(), true);
                }
                showTitleBarProgress(false, true);
                MyLog.addLog("Preview", "doFlip", false);
                MyToast.showMyToastOrDialog(this,
                        getResources().getString(R.string.preview_file_corrupt), 5000);
                return;
            }

            showFlip(m_bmpCurrent, bDirection);
            if (m_mainPageView != null) {
                m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType, true, 0);
                m_mainPageView.postInvalidate();
            }
            m_bNeedRelaod = true;
            if (m_threadFlipMonitor == null || m_threadFlipMonitor.isAlive() == false) {
                showTitleBarProgress(false, true);
                if (Build.VERSION.SDK_INT < 31) {
                    MyToast.showMyToast(this,
                            getResources().getString(R.string.warning_memory_not_enough), 5000);
                    return;
                } else {
                    MyAlertDialogFragment dialog = MyAlertDialogFragment.getInstance(getResources()
                            .getString(R.string.warning_memory_not_enough), getResources().getString(
                            R.string.input_button_ok));
                    dialog.OnDialogButtonOKClick(new MyAlertDialogFragment.OnDialogOKClickListener() {
                        @Override
                        public void onOkClicked() {

                        }
                    });
                    dialog.show(getFragmentManager(), "alert_dialog");
                }
            }

            synchronized (m_bDoFlip) {
                m_bDoFlip.notifyAll();
            }
        } else {
            MyLog.d("PreviewActivity", "doFlip -> Set Bitmap");
            closeFormerlyLoaderingTitle();
            MyLog.d("PreviewActivity", "doFlip -> show filp begin");
            // Flip
            showFlip(m_bmpCurrent, bDirection);
            MyLog.d("PreviewActivity", "doFlip -> show filp over");

            if (m_nFileType == 3 || m_nFileType == 1) {
                // Folder or JPEG
                MyLog.d("PreviewActivity", "doFlip -> Folder / JPEG" + m_mainPageView);
                if (m_bmpCurrent == null) {
                    if (m_mainPageView != null) {
                        m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, 1, true, 0);
                    }
                } else {
                    if (m_mainPageView != null) {
                        m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, 1, false, 0);
                    }
                }
            } else {
                MyLog.d("PreviewActivity", "doFlip -> Set PDF begin" + m_mainPageView);
                if (m_mainPageView != null) {
                    m_mainPageView.setPage(m_nPageNo, m_strSrcFile, m_bmpCurrent, m_nFileType,
                            false, 0);
                }
                MyLog.d("PreviewActivity", "doFlip -> Set PDF over ");
            }

            MyLog.d("PreviewActivity", "doFlip -> Notifiy begin" + m_bDoFlip);
            m_bNeedRelaod = false;
            if (m_bDoFlip != null) {

                synchronized (m_bDoFlip) {
                    m_bDoFlip.notifyAll();
                }

            }
            MyLog.d("PreviewActivity", "doFlip -> postInvalidate" + m_mainPageView);
            if (m_mainPageView != null) {
                m_mainPageView.postInvalidate();
            }
        }

        MyLog.d("PreviewActivity", "doFlip,over");
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation inFromRightAnimation() {
        Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromRight.setDuration(350);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        MyLog.addLog("PreviewActivity", "inFromRightAnimation -> Over " + inFromRight, false);
        return inFromRight;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoLeft.setDuration(350);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        MyLog.addLog("PreviewActivity", "outToLeftAnimation -> Over " + outtoLeft, false);
        return outtoLeft;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        inFromLeft.setDuration(350);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Animation type
     * 
     * @return Animation
     */
    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        outtoRight.setDuration(350);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    private void setFileNameTitle() {
        if (this.m_strSrcFile == null) {
            return;
        }
        String fileName = this.m_strSrcFile.substring(this.m_strSrcFile.lastIndexOf('/') + 1);
        this.m_textviewFileName.setText(fileName);
    }

    public void setCurrentPage(int currentPage) {
        MyLog.addLog("PreviewActivity", "setCurrentPage -> Begin " + currentPage, false);
        String currentPageNo = Integer.toString(currentPage) + "/"
                + Integer.toString(m_nTotalPage);
        if (this.m_textCurrentPageNo != null) {
            this.m_textCurrentPageNo.setText(currentPageNo);
        }
        MyLog.addLog("PreviewActivity", "setCurrentPage -> over ", false);
    }

    /**
     * Begin create thumnail preview.
     * 
     * @param nBasePageNo Thumnail create base page number.
     */
    protected void createPreviews(final int nBasePageNo) {
        try {
          MyLog.addLog("PreviewActivity", "createPreviews -> begin " + m_nTotalPage, false);
          int nBegin = 1;
          if (m_nTotalPage <= 1) {
            return;
          }
          while (nBegin < m_nTotalPage) {
            if (!m_bPreviewMaking) {
              return;
            }

            int n = nBasePageNo + nBegin;

            MyLog.addLog("PreviewActivity", "createPreviews -> check to create preview number " + n, false);
            if (n <= m_nTotalPage) {
              if (m_previewList.get(n - 1) == null) {

                MyLog.addLog("PreviewActivity", "createPreviews -> begin to create preview " + n, false);
                createSinglePreview(n);
                MyLog.addLog("PreviewActivity", "createPreviews -> create preview over" + n, false);
              }
            }

            if (!m_bPreviewMaking) {
              return;
            }

            n = nBasePageNo - nBegin;
            MyLog.addLog("PreviewActivity", "createPreviews -> check to create before preview number " + n, false);
            if (n > 0) {

              if (m_previewList.get(n - 1) == null) {
                MyLog.addLog("PreviewActivity", "createPreviews -> begin to create before preview number " + n, false);
                createSinglePreview(n);
                MyLog.addLog("PreviewActivity", "createPreviews -> create before preview number over" + n, false);
              }
            }

            nBegin++;
          }
        } catch (Throwable e) {
          Log.e("PreviewActivity", "Failed to create thumnail");
          MyLog.e("PreviewActivity", "Failed to create thumnail", e);
          e.printStackTrace();
        }
        MyLog.addLog("PreviewActivity", "createPreviews -> over ", false);

    }

    /**
     * Toggle the delete mark of the current page.
     *
     * @return - Operation if successful.
     */
    protected boolean doDelete() {
      MyLog.addLog("PreviewActivity", "doDelete : Begin", false);
      if (this.m_fileEditInfoManager != null) {

        EditInfo editInfo = this.m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
        if (editInfo != null) {
          editInfo.updateEditInfo(true, 0);
          this.m_fileEditInfoManager.updateEditedPageList(editInfo);

          if (editInfo.bDeleted) {
            --m_nPageNuRemain;
            m_deleteMarkLayout.setVisibility(View.VISIBLE);
          } else {
            ++m_nPageNuRemain;
            m_deleteMarkLayout.setVisibility(View.GONE);
          }

          if(editInfo.bEdited) {
            m_bEdited = true;
          } else {
            m_bEdited = this.m_fileEditInfoManager.isEdited();
          }

          this.loadEditButtons(m_isEditView, false);

          MyLog.addLog("PreviewActivity", "doDelete : Over", false);

          return true;
        } else {
          MyLog.addLog("PreviewActivity", "doDelete : Failed to get edit info : at number "+m_nPageNo, false);

          return false;
        }
      } else {
        MyLog.addLog("PreviewActivity", "doDelete : m_fileEditInfoManager is null", false);

        return false;
      }
    }

    /**
     * Rotate the current page.
     *
     * @param nAngle - Rotated angle.
     *
     * @return - Operation if successful.
     */
    protected boolean doRotate(final int nAngle, Bitmap bmp) {
      MyLog.addLog("PreviewActivity", "doRotate : Begin : load HD preview " + m_isLoadingHD, false);
      try {
        do {
          if (m_isLoadingHD) {
            Thread.sleep(100);
          }
        } while (m_isLoadingHD);
      } catch (Exception e) {
        MyLog.addLog("PreviewActivity", "create rotate bmp , wait load HD preview err "+e, false);
        return false;
      }
      // Recycle the old bmp first.
      if (m_bmpRotateTemp != null) {
        MyLog.addLog("PreviewActivity", "create rotate bmp , m_bmpRotateTemp is recycle "+ m_bmpRotateTemp, false);
        m_bmpRotateTemp.recycle();
        m_bmpRotateTemp = null;
      }

      Bitmap mNewBmp = createRotateBmp(nAngle, bmp);

      if (mNewBmp != null) {
        EditInfo editInfo = this.m_fileEditInfoManager.getSpecifyEditInfo(m_nPageNo - 1);
        if (editInfo != null) {
          editInfo.updateEditInfo(false, editInfo.nRotatedAng + nAngle);

          m_mainPageView.setRotateAngle(editInfo.nRotatedAng);

          this.m_fileEditInfoManager.updateEditedPageList(editInfo);

          if(editInfo.bEdited) {
            m_bEdited = true;
          } else {
            m_bEdited = this.m_fileEditInfoManager.isEdited();
          }

          //The old one should be recycled later
          if (m_bmpCurrent != null)
            m_bmpRotateTemp = m_bmpCurrent;
          // Store current Bitmap
          m_bmpCurrent = mNewBmp;

          // A page of a folder is shown with file type 1
          if (m_nFileType == 3) {
            m_mainPageView.setPage(m_nPageNo, m_strSrcFile, mNewBmp, 1,false, nAngle);
          }else{
            m_mainPageView.setPage(m_nPageNo, m_strSrcFile, mNewBmp, m_nFileType,false, nAngle);
          }

          this.updatePageView(true);

          this.doUpdateEditButton(true);
          MyLog.addLog("PreviewActivity", "doRotate : Over", false);
          return true;
        } else {
          if(mNewBmp != null) {
            mNewBmp.recycle();
          }
          MyLog.addLog("PreviewActivity", "doRotate : Failed to createRotatePreview : page info is null", false);
          return false;
        }
      }else {
        MyLog.addLog("PreviewActivity", "doRotate : Failed to createRotatePreview", false);
        return false;
      }
    }

    /**
     * Create a new rotated bitmap.
     */
    public Bitmap createRotateBmp(float nRotatedAngle, Bitmap bmp) {
      MyLog.addLog("PreviewActivity", "createRotateBmp : Begin", false);

      Bitmap nBmpNew = null;

      try {
        if (bmp == null) {
          MyLog.addLog("PreviewActivity", "createRotateBmp : current bmp is null", false);
          return null;
        }
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(nRotatedAngle);

        nBmpNew = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                bmp.getHeight(), matrix, true);

      } catch (Throwable e) {
        MyLog.addLog("PreviewActivity", "createRotateBmp : Over catch exception "+e, false);
      }

      MyLog.addLog("PreviewActivity", "createRotateBmp : Over", false);

      return nBmpNew;
    }

    protected void createSinglePreview(int n) {
      try {
        MyLog.addLog("PreviewActivity", "createSinglePreview -> begin " + n, false);
        String strPreview = FileManager.getPreviewPathName(PreviewActivity.this,
                m_strSrcFile, n, false);
        MyLog.addLog("PreviewActivity", "createSinglePreview -> get strPreview " + strPreview, false);


        Bitmap bmp = null;

        MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());

        bmp = PdfFileInfo.getImage(n - 1, m_displayW, m_displayH,
                m_fCacheDir, 1.5F,
                1.5F);

        MyLog.addLog("PreviewActivity", "createSinglePreview -> get bmp over " + bmp, false);

        if (bmp == null) {// If the bitmap could not be loaded, change the
          // loading ratio to retry
          MyLog.addLog("PreviewActivity", "createSinglePreview -> bmp is null get again " + n, false);
          bmp = PdfFileInfo.getImage(n-1, m_displayW, m_displayH, m_fCacheDir,
                  0.0F, 1.0F);
          MyLog.addLog("PreviewActivity", "createSinglePreview -> get bmp again over " + bmp, false);

          if (n == 1) {
            m_bDelFirstPreview = true;
          }
        } else {
          if (n == 1) {
            m_bDelFirstPreview = false;
          }
        }

        MyLog.addLog("PreviewActivity", "createSinglePreview -> create bmp over " + bmp, false);

        if (bmp != null) {
          MyLog.addLog("PreviewActivity", "createSinglePreview -> begin create bmp to png " + n, false);
          if (strPreview != null) {
            FileOutputStream out = new FileOutputStream(strPreview);
            bmp.compress(Bitmap.CompressFormat.PNG, 70, out);
            bmp.recycle();
            out.close();

            m_previewList.set(n - 1, strPreview);

            MyLog.addLog("PreviewActivity", "createSinglePreview -> create bmp to png over " + n, false);
          }

        }
      } catch (Throwable e) {
        Log.e("PreviewActivity", "Failed to create thumnail");
        MyLog.e("PreviewActivity", "Failed to create thumnail", e);
        e.printStackTrace();
      }
      MyLog.addLog("PreviewActivity", "createSinglePreview -> over ", false);

    }
  private synchronized void setBackAvailable(boolean isBackAvailable) {
    Log.i("PreviewActivity", "isBackAvailable value : "+this.isBackAvailable);
    this.isBackAvailable = isBackAvailable;
  }
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if(safReturnIntent != null) {
      drawOver = true;
    }
  }
  private void move(Intent data){

    if (m_moveFileprogDailog != null) {
      m_moveFileprogDailog.dismiss();
      m_moveFileprogDailog = null;
    }

    if (m_fileExistDlg != null) {
      m_fileExistDlg.dismiss();
      m_fileExistDlg = null;
    }

    progressHandlerForSaf.post(new Runnable() {
      @Override
      public void run() {
        m_moveFileprogDailog = ProgressDialog.show
                (PreviewActivity.this,
                        getResources().getString(R.string.move_file_here),
                        getResources().getString(R.string.move_file_moving));
      }
    });


    if(m_nFileType == 3) {
      bMoveSingleFileInFolder = true;
      new FolderFileInfo();
      BaseFileInfo selectFolderObbInfo;

      String sourceFolderPath;
      if("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
        sourceFolderPath = m_strFolderPath;
      } else {
        sourceFolderPath = m_fileInfoSel.getFullPathName();
      }

      selectFolderObbInfo = m_fileManager.getItemForFilePath(sourceFolderPath);

      BaseFileInfo previewFileInfo = m_fileManager.getPreviewFile(m_fileInfo.getFullPathName(), sourceFolderPath);


      if(MoveFileActivity.m_isMoved = m_fileManager.moveFileTo(PreviewActivity.this, previewFileInfo.getFullPathName(),
              data.getData().toString(), previewFileInfo.getFileType(), previewFileInfo.getName())) {
        Long oldSize = previewFileInfo.getSize();

        boolean isDeleted = true;
        boolean isAdd = !CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                && selectFolderObbInfo.getFileLocalType() != 1
                && selectFolderObbInfo.getSyncStatus() != 1;
        //Check the corresponding record in the folder's sub file list
        //Mark as download action
        if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                && selectFolderObbInfo != null && selectFolderObbInfo.m_SubFileList != null){
          BaseFileInfo delInfo = null;
          for(BaseFileInfo subInfo : selectFolderObbInfo.m_SubFileList) {
            if(subInfo.getName().equals(previewFileInfo.getName())) {
              delInfo = subInfo;
              if(delInfo.getFileLocalType() == 1 || delInfo.getSyncStatus() == 1) {
                if(selectFolderObbInfo.m_SubFileList.size() > 1) {
                  selectFolderObbInfo.m_SubFileList.remove(delInfo);
                  selectFolderObbInfo.setCloudFolderPageNum(selectFolderObbInfo.getCloudFolderPageNum()-1);
                  m_fileManager.updateFolderPageNum(selectFolderObbInfo);
                  isDeleted = true;
                  if(selectFolderObbInfo.m_syncList != null && selectFolderObbInfo.m_syncList.contains(delInfo)) {
                    selectFolderObbInfo.m_syncList.remove(delInfo);
                  }
                }else {
                  CloudAPIManager.m_synclist.remove(selectFolderObbInfo);
                  isDeleted = true;

                  if(FileManager.mTempFileList != null) {
                    if(FileManager.mSearchFileList != null)
                      FileManager.mSearchFileList.remove(selectFolderObbInfo);
                    FileManager.mTempFileList.remove(selectFolderObbInfo);
                  }
                }
              }else {
                delInfo.setSyncAction(2);
                isDeleted = false;
              }
              break;
            }
          }
        }
        m_fileManager.deleteFile(PreviewActivity.this, previewFileInfo);
        m_fileManager.refreshFolderInfo(selectFolderObbInfo, oldSize, getApplicationContext(), m_nPageNo, isAdd);

        if (m_jpglist != null) {
          if (isDeleted) {
            m_jpglist.remove(m_nPageNo - 1);
          }
          if(m_nPageNo == 1){
            synchronized (FileManager.m_list)
            {
              FileManager.m_list.addFirst(selectFolderObbInfo);
              FileManager.m_list.notifyAll();
            }
          }
          if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
            if (isDeleted) {
              if (m_nPageNo == m_jpglist.size()+1) {
                m_nPageNo--;
              }
            }else {
              if (m_nPageNo >= m_jpglist.size()) {
                if (m_jpglist.size() != 1) {
                  m_nPageNo--;
                }
              }else if(m_nPageNo < m_jpglist.size()){
                m_nPageNo++;
              }
            }
          }else{
            if (m_nPageNo == m_jpglist.size()+1) {
              m_nPageNo--;
            }
          }
          if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")
                  && selectFolderObbInfo != null){
            selectFolderObbInfo.setSyncStatus(selectFolderObbInfo.getPreSyncStatus());
          }
        } else {
          m_isRefresh = true;
          backToMain();
        }
        return;
      }else {
        checkDisk(previewFileInfo);
        bMoveSingleFileInFolder = false;
        progressHandlerForSaf.post(toastMsgForSaf);
      }
    }else {
      if(m_fileManager.moveFileTo(PreviewActivity.this, m_fileInfo.getFullPathName(),
              data.getData().toString(), m_fileInfo.getFileType(), m_fileInfo.getName())) {


        if(!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
            if(m_fileInfo.getFileLocalType() == 1 || m_fileInfo.getSyncAction() == 1) {
              MainActivity.m_bNeedDelInList = true;
            }else {
              MainActivity.m_bNeedDelInList = false;
            }
            CloudAPIManager.m_synclist.remove(m_fileInfo);
            m_fileInfo.setSyncStatus(0);
        }else {
          MainActivity.m_bNeedDelInList = true;
        }
        m_fileManager.deleteFile(PreviewActivity.this, m_fileInfo);
        if (Build.VERSION.SDK_INT >=30 && FileManager.m_bLocalFileDelFail) {
          progressHandlerForSaf.post(moveFailRunnable);
        } else {
          MainActivity.m_bNeedDelInList = true;
          m_isRefresh = true;
          backToMain();
        }
      }else {
        checkDisk(m_fileInfo);
        bMoveSingleFileInFolder = false;
        progressHandlerForSaf.post(toastMsgForSaf);
      }
    }
  }
  private void doShowFileExistDlg(String msg, final Intent data) {
    m_fileExistDlg = new AlertDialog.Builder(this)
            .setTitle(getResources()
                    .getString(R.string.move_file_move_exit_dialog_title))
            .setMessage(msg)
            .setPositiveButton(R.string.input_button_ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog,
                                          int whichButton) {
                        String path = m_fileInfo.getFullPathName();
                        File file = new File(path);
                        try {
                          DocumentFile existFile = df.findFile(m_fileInfo.getName());
                          if (existFile.exists() && file.exists()) {
                            // Remove the existing file with the same name before moving
                            existFile.delete();
                          }
                        } catch (Exception e) {
                          Log.i("debug", "Failed to deleted the file existed");
                        }
                        new Thread(new Runnable() {
                          @Override
                          public void run() {
                            move(data);
                            if (m_moveFileprogDailog != null) {
                              m_moveFileprogDailog.dismiss();
                              m_moveFileprogDailog = null;
                            }
                            progressHandlerForSaf.post(new Runnable() {

                              @Override
                              public void run() {
                                if (Build.VERSION.SDK_INT >= 30 && m_nFileType == 3
                                        && FileManager.m_bLocalFileDelFail) {
                                  doShowMoveFailDialog();
                                } else {
                                  onRestartUpdateUI();
                                  onResumeUpdateUI();
                                }
                              }
                            });
                          }
                        }).start();
                      }
                    })
            .setNegativeButton(R.string.input_button_cancel,
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int whichButton) {
                        if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                          if (m_fileInfoSel != null) {
                            m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
                          } else {
                            m_fileInfo.setSyncStatus(m_fileInfo.getPreSyncStatus());
                          }
                        }

                      }
                    }).create();
    m_fileExistDlg.show();
  }

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			safReturnIntent = data;
			drawOver = false;
			if (data == null) {
				if (!CloudPreferenceInfo.getInstance().getCloudType()
						.equals("Do not sync")) {

					if (m_fileInfoSel != null) {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel
								.getPreSyncStatus());
					} else
						m_fileInfo.setSyncStatus(m_fileInfo.getPreSyncStatus());
				}
				return;
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Wait until the drawing has finished
						while (!drawOver) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						Uri uri = data.getData();

						DocumentFile docFile = DocumentFile.fromTreeUri(
								PreviewActivity.this, uri);

						if (docFile.exists() == false) {
							if (!CloudPreferenceInfo.getInstance()
									.getCloudType()
									.equals("Do not sync")) {

								if (m_fileInfoSel != null) {
									m_fileInfoSel.setSyncStatus(m_fileInfoSel
											.getPreSyncStatus());
								} else
									m_fileInfo.setSyncStatus(m_fileInfo
											.getPreSyncStatus());
							}
							m_strToastMessage = getResources().getString(
									R.string.no_save_directory);
							progressHandler.post(toastMsg);
						} else {
							File file = new File(m_fileInfo.getFullPathName());
							if (!file.exists() || file.length() <= 0) {
								if (m_nFileType == 3) {
									final BaseFileInfo fileinfo = m_fileManager
											.getItemForFilePath(m_fileInfo.getFolderPath());
									final String m_strMsg = String
											.format(getResources()
													.getString(
															R.string.move_file_not_extist),
													fileinfo.getName());
									progressHandlerForSaf.post(new Runnable() {
										public void run() {
											if (android.os.Build.VERSION.SDK_INT < 31) {
												MyToast.showMyToast(
														PreviewActivity.this,
														m_strMsg, 5000);
												onRestartUpdateUI();
												onResumeUpdateUI();
											} else {
												MyAlertDialogFragment instance = MyAlertDialogFragment
														.getInstance(
																m_strMsg,
																getResources()
																		.getString(
																				R.string.input_button_ok));
												instance.OnDialogButtonOKClick(
																new MyAlertDialogFragment.OnDialogOKClickListener() {
																	@Override
																	public void onOkClicked() {
																		onRestartUpdateUI();
																		onResumeUpdateUI();
																	}
																});
												instance.show(getFragmentManager(),
																"alert_dialog");
											}
										}
									});
								} else {
									BaseFileInfo item = m_fileInfo;

									final String m_strMsg = String.format(
											getResources().getString(
													R.string.move_file_not_extist),
											item.getName());
									progressHandlerForSaf.post(new Runnable() {
										public void run() {
											MyToast.showMyToast(
													PreviewActivity.this,
													m_strMsg, 5000);
										}
									});

									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")) {
										int filetype = item.getFileLocalType();
										if (filetype == 1
												|| item.getSyncAction() == 1) {
											MainActivity.m_bNeedDelInList = true;
										} else
											MainActivity.m_bNeedDelInList = false;
									} else {
										MainActivity.m_bNeedDelInList = true;
									}
									m_fileManager.deleteFile(
											PreviewActivity.this, item);
									MainActivity.m_bNeedDelInList = true;
									MoveFileActivity.m_isMoved = true;
									if (m_fileManager != null) {
										MyLog.addLog(
												"PreviewActivity",
												"backToMain( ) m_fileManager.failedDuringAutoMove reset to default: false",
												false);
										m_fileManager.failedDuringAutoMove = false;
									}
									backToMain();

								}

							} else {
								String path = Uri.decode(data.getData()
										.toString());
								// Is the picked folder Documents/ScanSnap?
								boolean isDocumentsPath = false;
								boolean isSelectedScanSnap = false;
								String[] pathArray = path.split("\\/");
								for (String pathSection : pathArray) {
									if (isDocumentsPath) {
										isSelectedScanSnap = pathSection
												.equalsIgnoreCase("ScanSnap");
										break;
									}
									isDocumentsPath = pathSection
											.equalsIgnoreCase("primary:Documents");
								}
								if (isSelectedScanSnap) {
									if (!CloudPreferenceInfo.getInstance()
											.getCloudType()
											.equals("Do not sync")) {
										if (m_fileInfoSel != null) {
											m_fileInfoSel
													.setSyncStatus(m_fileInfoSel
															.getPreSyncStatus());
										} else
											m_fileInfo
													.setSyncStatus(m_fileInfo
															.getPreSyncStatus());
									}
									return;
								} else {

									df = DocumentFile.fromTreeUri(
											PreviewActivity.this, uri);
									boolean isCover = false;
									if (df != null
											&& df.exists()
											&& df.findFile(m_fileInfo.getName()) != null) {
										isCover = true;
									}

									if (isCover) {
										String v_prompt3 = String
												.format(getResources()
														.getString(
																R.string.move_file_move_exit_dialog_message),
														m_fileInfo.getName());
										final String m_strMsg = v_prompt3;

										progressHandlerForSaf
												.post(new Runnable() {
													public void run() {
														if (m_moveFileprogDailog != null) {
															m_moveFileprogDailog
																	.dismiss();
															m_moveFileprogDailog = null;
														}
														doShowFileExistDlg(
																m_strMsg,
																data);
													}
												});

									} else {
										move(data);
										if (m_moveFileprogDailog != null) {
											m_moveFileprogDailog.dismiss();
											m_moveFileprogDailog = null;
										}

										progressHandlerForSaf
												.post(new Runnable() {

													@Override
													public void run() {
														if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
															if (m_nFileType == 3
																	&& FileManager.m_bLocalFileDelFail == true) {
																PreviewActivity.this
																		.doShowMoveFailDialog();
															} else {
																onRestartUpdateUI();
																onResumeUpdateUI();
															}
														} else {
															onRestartUpdateUI();
															onResumeUpdateUI();
														}
													}
												});

									}
								}
							}
						}
					}
				}).start();
			}

		}
	}

	public void checkDisk(BaseFileInfo fileInfo) {
		long nFreeSpace = 0;
		try {
			File path = Environment
					.getExternalStoragePublicDirectory("");
			StatFs stat = new StatFs(path.getAbsolutePath());
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getAvailableBlocks();
			nFreeSpace = blockCount * blockSize;
		} catch (IllegalArgumentException e) {
			Log.e("debug", "Failed to get the free space on the SD card.", e);
			e.printStackTrace();
		}
		// 文件大小
		long totalMemorySize = fileInfo.getSize();

		if (nFreeSpace < totalMemorySize) {
			progressHandlerForSaf.post(new Runnable() {
				public void run() {
					MyToast.showMyToastOrDialog(PreviewActivity.this, getResources().getString(R.string.move_file_disk_full), 5000);

				}
			});
		}

	}

    @Override
    public void onBackPressed() 
    {
         if(!isBackAvailable) {
        	 MyLog.addLog("PreviewActivity","isBackAvailable == false!", false);
			Log.d("PreviewActivity","isBackAvailable == false!");
        	 return;
         }
     	if (CloudAPIManager.bDownloadSuccess){
			MyLog.addLog("PreviewActivity", "onBackPressed() bDownloadSuccess == true!", false);
     		return;
     	}
 		setBackAvailable(false);
    	if (m_nCurrentViewID == 1)
		{
			forbitScreenRotate();
			m_cancelProgDailog = ProgressDialog.show(this, "", getResources()
					.getString(R.string.canceling), true);
			m_bCancelProDialogShow = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						m_cloudApiManager.cancelDownlad(m_fileInfo);
						
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog("PreviewActivity","An error occurred during the execution of the thread ： " + e, false);
					}
				}
			}).start();

		} else if (m_isEditView && m_bEdited) {

			m_bOnBackEdit = true;
			setBackAvailable(true);
			doShowBackDlg();
		} else {
			if (m_nFileType == 3
					|| m_nFileType == 2) {
				if (m_switcher != null) {
					m_switcher.setImageDrawable(null);
				}
			}
			m_bFinish=true;
			clearPreviews(true);
			
			if (m_isRefresh) {
				if (!m_fileManager.deleteFile(getApplicationContext(), m_fileInfo))
				{
					MyToast.showMyToast(this,
							getResources().getString(R.string.info_msg_delete_file_failed), 5000);
				}
			}
			
			if (m_jpglist != null) {
				m_jpglist.clear();
				m_jpglist = null;
			}
			
			super.onBackPressed();
		}
	}
    
	private void clearPreviews(boolean bDeletePreviews) {
		try {
			m_bMonitor = false;

			try {
				synchronized (m_bDoFlip) {
					m_bDoFlip.notifyAll();
				}
				if (m_threadFlipMonitor != null) {
					m_threadFlipMonitor.join();
				}
			} catch (Throwable th) {
				Log.e("PreviewActivity", "Failed to stop flip-monitor thread", th);
				th.printStackTrace();
			}

			m_bPreviewMaking = false;
			m_mainPageView.setProcessFlag(false);
			if (m_threadPreviewMaking != null) {
				PdfFileInfo.stopParsing();
				PdfFileInfo.stopLoading();
				try {
					while (m_threadPreviewMaking.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPreviewMaking = null;
					PdfFileInfo.clearStopParsingFlag();
					PdfFileInfo.clearStopLoadingFlag();
				} catch (Throwable th) {
					Log.e("PreviewActivity", "Failed to stop preview-making thread");
					MyLog.e("PreviewActivity",
							"Failed to stop preview-making thread", th);
					th.printStackTrace();
				}
			}

			if (m_threadPrepareBackImgs != null) {
				// File types 1 and 3 stop the image preparer; every other type stops PDF parsing.
				if (m_nFileType == 1 || m_nFileType == 3)
					imgUtils.stopPreparing();
				else
					PDDocument.stopParsing();

				try {
					while (m_threadPrepareBackImgs.isAlive()) {
						Thread.sleep(100);
					}
					m_threadPrepareBackImgs = null;
				} catch (Throwable th) {
					Log.e("PreviewActivity", "Failed to stop backimage-making thread");
					MyLog.e("PreviewActivity",
							"Failed to stop backimage-making thread", th);
					th.printStackTrace();
				}
			}

			if (m_bmpRotateTemp != null) {
				m_bmpRotateTemp.recycle();
				m_bmpRotateTemp = null;
			}

			if (bDeletePreviews) {
				if (m_previewList != null) {
					for (int i = 0; i < m_previewList.size(); i++) {
						// The first preview is kept unless m_bDelFirstPreview is set
						if (i == 0 && !m_bDelFirstPreview)
							continue;
						String path = m_previewList.get(i);
						if (path != null) {
							File file = new File(path);
							file.delete();
						}
					}
					

				}
			}
			if (m_nFileType == 1
					|| m_nFileType == 3) {
				imgUtils.clearBackStripeFiles();
			}
			String strTempFolder = PreferenceManager.getSaveFolderPath() + tempPath;
			File fileTempFolder = new File(strTempFolder);
			if (fileTempFolder.exists() && fileTempFolder.isDirectory()) {
				File[] files = fileTempFolder.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				}
			}

		} catch (Throwable th) {
			Log.e("PreviewActivity", "Failed to delete preview file");
			MyLog.e("PreviewActivity", "Failed to delete preview file", th);
			th.printStackTrace();
		} finally {
			try {
				if (bFileOpen) {
					PdfFileInfo.closeFile();
					MyLog.addLog("Preview", "clearPreviews bFileOpen = false;",
							false);
					bFileOpen = false;
				}
			} catch (Exception ex) {
				Log.e("PreviewActivity", "Failed to close file");
				MyLog.e("PreviewActivity", "Failed to close file", ex);
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
    
		MyLog.addLog("PreviewActivity","onDestroy"+m_isEditView, false);
		Log.d("PreviewActivity","onDestroy");
		if(!m_bConfigurationChange){
			if (MoveFileActivity.m_isMoved) {
				if (m_nFileType == 2) {
					clearPreviews(true);
				}
			}
			if (m_bmpCurrent != null && !m_bmpCurrent.isRecycled()) {
				MyLog.addLog("PreviewActivity",
						"onDestroy :the current activity is :" + this, false);
				MyLog.addLog("PreviewActivity",
						"onDestroy :the current bitmap is :" + m_bmpCurrent,
						false);
				m_bmpCurrent.recycle();
				m_bmpCurrent = null;
			}
			if (m_fileEditInfoManager != null) {
				m_fileEditInfoManager.clearList();
			}
		}else{
			if(m_bmpRotateTemp!=null){
				m_bmpRotateTemp.recycle();
				m_bmpRotateTemp = null;    
			}
		}

		if (m_bmpTempBitmap != null && !m_bmpTempBitmap.isRecycled()) {
			m_bmpTempBitmap.recycle();
			m_bmpTempBitmap = null;
		}

		if (m_isEditView) {
			if(!m_bConfigurationChange){
				m_isEditView=false;
			}
			MyLog.addLog("PreviewActivity",
					"onDestroy -- > this is edit view", false);
			if (m_rotateProgressDlg != null) {
				m_rotateProgressDlg.cancel();
				m_rotateProgressDlg = null;
			}

			if (m_cancelEditDlg != null) {
				m_cancelEditDlg.dismiss();
				m_cancelEditDlg = null;
			}

			if (m_backEditDlg != null) {
				m_backEditDlg.dismiss();
				m_backEditDlg = null;
			}

			if (m_fileModifiedDlg != null) {
				m_fileModifiedDlg.dismiss();
				m_fileModifiedDlg = null;
			}
			if (m_saveErrDlg != null) {
				m_saveErrDlg.dismiss();
				m_saveErrDlg = null;
			}
		} else {
			MyLog.addLog("PreviewActivity",
					"onDestroy -- > this is preview view not edit view", false);
		}

		m_bButtonPressed = false;
		if (m_progDailog != null) {
			m_progDailog.dismiss();
			m_progDailog = null;
		}
		if (m_cancelProgDailog != null) {
			m_cancelProgDailog.dismiss();
			m_cancelProgDailog = null;
		}
		m_bCancelProDialogShow = false;
		allowScreenRotate();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	protected boolean onMessageHandle(Message msg) {

        int id = msg.what;

		switch (id) {
		case 202:
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		case 201:
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		case 203:
		case 209:
			if (m_prefInfo.getAutoUpdate())
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;

		default:
			break;

		}
		return false;
	}

    private void showTitleBarProgress (final boolean bShow, final boolean isFlip)
    {
        
        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Message msg = progressHandler.obtainMessage();
                    if(bShow)
                    {
                        msg.arg1 = 501;
                    }
                    else
                    {
                        if(!isFlip)
                        	onZoomEvent();
                        msg.arg1 = 503;
                    }
                    msg.sendToTarget();
                }catch(Throwable th)
                {
                    th.printStackTrace();
                    MyLog.addLog("PreviewActivity","An error occurred during the execution of the thread ： " + th, false);
                }
            }
        });
    }

    /**
     * A handler with reference to current dialog.
     *
     */
    class RequireHandler extends Handler{
    	
    	/** Current dialog reference. */
        private WeakReference<DialogInterface> mDialog;
        
        public RequireHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -3:
                case -2:
                case -1:
                    ((DialogInterface.OnClickListener)msg.obj).onClick(mDialog.get(), msg.what);
                    break;
            }
        }
    }
    
	/**
	 * Update page view.
	 * @param bRotated
	 * whether rotated
	 */
	private void updatePageView(final boolean bRotated) {
		runOnUiThread(new Runnable() {
            public void run() {
    			
            	try {
            		
            		if (bRotated) {
            			BitmapDrawable curDrawable = new BitmapDrawable(m_bmpCurrent);
            			m_switcher.setVisibility(View.VISIBLE);
            			m_switcher.setImageDrawable(curDrawable);
            		}
            		m_switcher.setVisibility(View.INVISIBLE);
            		if (!m_mainPageView.m_bIsPrepareBackStripped) {
            			m_mainPageView.showDetail(false);
            		}
            		m_mainPageView.postInvalidate();
    			
            		m_mainPageView.setVisibility(View.VISIBLE);
    			
            	}
				catch (Throwable t) {
					t.printStackTrace();
                	MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t, false);
				}
            }
		});
	}

	/**
	 * Close the former loading title.
	 */
	private void closeFormerlyLoaderingTitle() {
		MyLog.addLog("PreviewActivity", "closeFormerlyLoaderingTitle begin", false);
		Message sp = null;
		sp = progressHandler.obtainMessage();
		sp.arg1 = 504;
		progressHandler.sendMessage(sp);
		m_isTitleLoder = false;
		MyLog.addLog("PreviewActivity", "closeFormerlyLoaderingTitle over", false);
	}

	/**
	 * Get the page number typed in the dialog; shows a toast and returns -1 when it is invalid.
	 * @return
	 */
	private int getInputNum() {
		String strNum = m_requirePageEdit.getText().toString();
		if (strNum == null || strNum.equals("") || (m_nTotalPage < Integer.parseInt(strNum)) || (Integer.parseInt(strNum) == 0)) {
			MyToast.showMyToast(PreviewActivity.this, String.format(getString(R.string.invalid_page_number), m_nTotalPage), 5000);
			return -1;
		} else {
			m_requireAlertDialog.dismiss();
			return Integer.parseInt(strNum);
		}
	}
	
	/**
	 * Reflect the Hander of AlertDialog, and change it to ourselves Handler
	 */
	private void setRequireDialog() {
		try {
			if(m_requireAlertDialog == null){
				return;
			}else{
				Field field = m_requireAlertDialog.getClass().getDeclaredField("mAlert");
				field.setAccessible(true);
				//get mAlert defined in dialog
				Object obj = field.get(m_requireAlertDialog);
				field = obj.getClass().getDeclaredField("mHandler");
				field.setAccessible(true);
				//set the Handler of alertDialog to ourselves Handler
				field.set(obj, new RequireHandler(m_requireAlertDialog));
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			MyLog.e("PreviewActivity", "In the reflection of Security exception", e);
		} catch (NoSuchFieldException e) {
			MyLog.e("PreviewActivity", "In the reflection of no such field exception", e);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			MyLog.e("PreviewActivity", "In the reflection of illegal argument exception", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			MyLog.e("PreviewActivity", "In the reflection of illegal access exception", e);
			e.printStackTrace();
		}
	}
	
	/**
	 *  Show the special page.
	 *
	 * @param page
	 */
	private void showRequirePage(int page) {
		//if click the page address
		if (m_nPageNo == page)
			return;

		boolean bHaveToast = true;
		//JPG do not have toast.insted creat another alertDialog
		if (m_nFileType == 3)
			bHaveToast = false;

		// check if file is modified
		if (checkFileModified(bHaveToast))
			return;
		  
		// if file is JPG
		if (m_nFileType == 3) {
			m_nPageNo = page;
			if("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())) {
				if (m_jpglist == null)
					return;
				m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
				m_fileInfo = FileManager.getInstance(this).getPreviewFile(m_strSrcFile, m_strFolderPath); 
				try {
					imgUtils.setJpgSrcFile(m_strSrcFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				if (m_jpglist == null) {
					return;
				}
                imgUtils.stopPreparing();
				loadJPG();
			}
		}
		if (m_nPageNo > page) {
			m_nPageNo = page;
			doFlip(false);
		} else{
			m_nPageNo = page;
			doFlip(true);
		}
		setFileNameTitle();
		int nPro = calculateSeekPro(m_nPageNo);
		if (m_pageSeekBar != null)
			m_pageSeekBar.setProgress(nPro);
	}

	
	private void FlipMonitor() {
		try {
			while (m_bMonitor) {
				// wait notify
				if (m_data != null) {
					if (m_mainPageView.m_bIsPrepareBackStripped || m_mainPageView.m_bWholeLoadFinshed) {
						synchronized (m_bDoFlip) {
							m_bDoFlip.wait();
						}
						m_data = null;
						if (m_mainPageView.m_bIsScanSnapCreateImage) {
							PdfFileInfo.clearStopParsingFlag();
							PdfFileInfo.clearStopLoadingFlag();
						}
					}
				}
	
				// stop the preview
				m_bPreviewMaking = false;
				m_mainPageView.setProcessFlag(m_bPreviewMaking);
				if (m_threadPreviewMaking != null) {
					PdfFileInfo.stopParsing();
					try {
						while (m_threadPreviewMaking.isAlive()) {
							Thread.sleep(100);
						}
						m_threadPreviewMaking = null;
						PdfFileInfo.clearStopParsingFlag();
					}
					catch (Throwable e) {
						Log.e("PreviewActivity", "Failed to stop preview-making thread", e);
						e.printStackTrace();
					}
				}
				if (!m_bMonitor)
					return;
	
				stopBackStripeThread();
				m_mainPageView.checkShowDetailIsClose();
				
				final int nDisplayPage = m_nPageNo;
				m_bPreviewMaking = true;
				
				final String strPreviewFile = m_previewList.get(nDisplayPage - 1);
				try {
					final Runnable previewMakingProc = new Runnable() {
						@Override
						public void run() {
							try {
								
								MyLog.addLog("PreviewActivity", "FlipMonitor -> Thread run begin" + m_bNeedRelaod, false);
								if (m_bNeedRelaod) {
	
									MyLog.addLog("PreviewActivity", "FlipMonitor -> check preview png exist " , false);
									if ((strPreviewFile != null) && (new File(strPreviewFile).exists())) {
										MyLog.addLog("PreviewActivity", "FlipMonitor -> check preview exist -> create bitmap", false);
										BitmapFactory.Options options = new BitmapFactory.Options();
										options.inPreferredConfig = Bitmap.Config.RGB_565;
										MyLog.printJavaMemoryInfo("FlipMonitor");
										tmpBmp = BitmapFactory.decodeFile(strPreviewFile, options);
									}
									MyLog.addLog("PreviewActivity", "FlipMonitor -> create preivew bitmap over " + tmpBmp, false);
	
									if (tmpBmp != null && nDisplayPage == 1) {
	
										MyLog.addLog("PreviewActivity", "FlipMonitor -> check first preview " + m_isTitleLoder, false);
										
										if (m_isTitleLoder) {
											MyLog.addLog("PreviewActivity", "FlipMonitor -> check page number " + nDisplayPage, false);
											if (nDisplayPage == m_nPageNo) {
												MyLog.addLog("PreviewActivity", "FlipMonitor -> check m_bPreviewMaking " + m_bPreviewMaking, false);
												if (m_bPreviewMaking) {
													MyLog.addLog("PreviewActivity", "FlipMonitor -> check m_bPreviewMaking " + m_bPreviewMaking, false);
													m_bmpCurrent = tmpBmp;
														
													m_mainPageView.setPage(nDisplayPage, m_strSrcFile, m_bmpCurrent, m_nFileType, false, 0);
													updatePageView(false);
													doUpdateEditButton(false);
													showTitleBarProgress(false, true);
													m_bNeedRelaod = false;
													MyLog.addLog("PreviewActivity", "FlipMonitor -> check m_bPreviewMaking over", false);
												}
											}
										}
	
									}
									else {
										MyLog.addLog("PreviewActivity", "FlipMonitor ->check first preview bitmap is null " + tmpBmp, false);

										m_mainPageView.setProcessFlag(m_bPreviewMaking);
										if (tmpBmp == null) {
											MyLog.addLog("PreviewActivity", "FlipMonitor ->create first preview bitmap begin", false);
													
											createSinglePreview(nDisplayPage);
											tmpBmp = loadPreviewBmp(m_strSrcFile, nDisplayPage);
											MyLog.addLog("PreviewActivity", "FlipMonitor ->create first preview bitmap over " + tmpBmp, false);
										}

										MyLog.addLog("PreviewActivity", "FlipMonitor ->check page number " + m_nPageNo, false);
	
										
										if (nDisplayPage == m_nPageNo) {
											
											MyLog.addLog("PreviewActivity", "FlipMonitor ->set first preview bitmap to current " + tmpBmp, false);
	
											if (tmpBmp != null)
												m_bmpCurrent = tmpBmp;
	
	
												MyLog.addLog("PreviewActivity", "FlipMonitor -> check PreviewMking flag " + m_bPreviewMaking, false);
												if (m_bPreviewMaking) {
													MyLog.addLog("PreviewActivity", "FlipMonitor -> check preview bitmap" + tmpBmp, false);
													if (tmpBmp != null) {
														MyLog.addLog("PreviewActivity", "FlipMonitor ->set preview " + m_bmpCurrent, false);
														m_mainPageView.setPage(
																nDisplayPage,
																m_strSrcFile,
																m_bmpCurrent,
																m_nFileType, false, 0);
														updatePageView(false);
														doUpdateEditButton(false);
														m_bNeedRelaod = false;
														MyLog.addLog("PreviewActivity", "FlipMonitor -> set first preview over", false);
													}
													else {
														doToastMsg(getResources().getText(R.string.warning_memory_not_enough));
													}
													showTitleBarProgress(false, true);
												}
											}
									}
								}
							}
							catch (Exception e) {
								showTitleBarProgress(false, true);
								Log.e("PreviewActivity", "Failed to load preview of page" + Integer.toString(nDisplayPage), e);
								e.printStackTrace();
							}
							finally {
								MyLog.addLog("PreviewActivity", "FlipMonitor -> begin create other previews", false);
								createPreviews(nDisplayPage);
								MyLog.addLog("PreviewActivity", "FlipMonitor -> create other previews over" + tmpBmp, false);
								if (tmpBmp != null && tmpBmp != m_bmpCurrent)
								{
									// recycle the temporary bitmap unless it became the current one
									tmpBmp.recycle();
								}
								tmpBmp = null;
							}
						}
					};
					m_threadPreviewMaking = new Thread(null, previewMakingProc, "PreviewMaking");
					m_threadPreviewMaking.start();
				}
				catch (Throwable e) {
					Log.e("PreviewActivity", "Failed to start thread", e);
					e.printStackTrace();
				}
	
				// wait notify
				synchronized (m_bDoFlip) {
					if (nDisplayPage == m_nPageNo && m_bMonitor) {
						m_bDoFlip.wait();
					}
				}
			}
		}
		catch (Throwable e) {
			Log.e("PreviewActivity", "Failed to execute flipmonitor", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Show a message in toast.
	 * 
	 * @param charSequence
	 *            the show word.
	 */
	protected void doToastMsg(final CharSequence charSequence) {
		if (charSequence == null)
			return;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					MyToast.showMyToastOrDialog(getApplicationContext(), charSequence, 5000);
				}
				catch (Throwable e) {
					MyLog.e("HDPageView", "failed to showMyToast", e);
					e.printStackTrace();
				}
			}
		};
		handler.post(runnable);
	}
		
	/**
	 * Get and show the progress.
	 * 
	 */
	private void doUpdatePDFSavePro() {
		if (m_PDFProTimer == null) {
			m_PDFProTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
		        	try {
		        		int m_currentPage = getPDFCurrentSavePage();
		        		Log.e("debug", "the page number get is " + m_currentPage);
		        		if (m_currentPage <= 0) {
		        			m_currentPage = 1;
		        		}
		        		if(m_isEditView)
		        			doUpdateSaveProcess(m_currentPage);
		        	}
		        	catch (Throwable t) {
		        		t.printStackTrace();
		            	MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread ： " + t, false);
		        	}
				}
			};
			m_PDFProTimer.schedule(timerTask, 0, 30);
		}
	}
	
    // ---------------------------------------------------------------------------------
	
	//
	// Save editing events
	//

	/**
	 * Get the page number that has been saved.
	 * 
	 * @return
	 */
	private int getPDFCurrentSavePage() {
		return (new FileEdit()).getPDFCurrentSavePage();
	}

	/**
	 * Update save process.
	 * 
	 * @param nCurrentPage
	 */
	private void doUpdateSaveProcess(int nCurrentPage) {

		// current page number is 0，show file saving
		if (nCurrentPage <= 0) {
			m_strEditSavePro = getResources().getString(R.string.msg_edit_saving);
		} else {
			m_strEditSavePro = String.format(getResources().getString(R.string.msg_edit_saving_pro), nCurrentPage, m_nPageNuRemain);
		}
		Message msg = Message.obtain();
		msg.what = 1;
		msg.obj  = m_strEditSavePro;
		m_updateSaveProHandler.sendMessage(msg);
	}
	
	/**
	 * Stop PDF saving timer.
	 */
	private void stopPDFTimer() {
		if (m_PDFProTimer != null)  {
			m_PDFProTimer.cancel();
			m_PDFProTimer.purge();
			m_PDFProTimer = null;
		}
	}

    // ---------------------------------------------------------------------------------
	
	/**
	 * Dismiss the save progress dialog.
	 */
	private void doDismissSaveProDlg() {
		if (m_updateSaveProHandler != null)
			m_updateSaveProHandler.removeMessages(1);
		if (m_editSaveProDlg != null) {
			m_editSaveProDlg.cancel();
			m_editSaveProDlg = null;
		}
	}

	/**
	 * Read free space.
	 * 
	 * @param path
	 * @return
	 */
	private long readFreeSpace(String path) {
		
		String[] splits = path.split(File.separator);
		String targetPath = "";
		for (int i = 0; i < splits.length - 2; i++) {
			if (!splits[i].equals("")) {
				targetPath += File.separator + splits[i];
			}
		}
		
		long blockSize = 0;
		long availBlocks = 0;
		StatFs stat = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			stat = new StatFs(sdcardDir.getPath());
			blockSize = stat.getBlockSize();
			availBlocks = stat.getAvailableBlocks();
		} else {
			stat = new StatFs(targetPath);
			blockSize = stat.getBlockSize();
			availBlocks = stat.getAvailableBlocks();
		}
		return (availBlocks * blockSize / 1024);
	}

    private boolean checkDiskIsEnough() {
        long diskAvailable = readFreeSpace(m_strSrcFile);
        PointF origSize = new PointF();
        if (m_nFileType == 1 ||
                m_nFileType == 3) {
            origSize = new PointF(imgUtils.getOrigSize());
        } else if (m_nFileType == 2) {
            origSize = new PointF(PdfFileInfo.getOrigSize());
        } else {
            return false; // Unknown media-type
        }

        // Estimate the final disk which should remain after cache making, Size in KB
        float estimateDisk =
                origSize.x * origSize.y * 4.0f * 0.2f / 1024.0f;

        if (diskAvailable < estimateDisk) {
            MyLog.e("PreviewActivity", "disk overflow");
            if (MyToast.canShowMyToast()) {
                MyToast.showMyToastOrDialog(PreviewActivity.this,
                        getResources().getString(
                                R.string.err_msg_preview_disk_full), 5000);
            }
            return false;
        }

        return true;
    }

    private void stopBackStripeThread() {
        if (m_threadPrepareBackImgs != null) {
            if (m_nFileType == 2) {
                PdfFileInfo.stopParsing();
            } else {
                imgUtils.stopPreparing();
            }
            try {
                while (m_threadPrepareBackImgs.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPrepareBackImgs = null;
                if (m_nFileType == 2) {
                    PdfFileInfo.clearStopParsingFlag();
                } else {
                    imgUtils.clearStopPreparing();
                    imgUtils.clearBackStripeFiles();
                }
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop backimage-making thread");
                MyLog.e("PreviewActivity", "Failed to stop backimage-making thread", e);
                e.printStackTrace();
            }
        }
    }

    private void loadStoreData() {
        if (m_nFileType == 2) {
            mListPageSize = m_data.mListPageSize;
            m_previewList = m_data.m_previewList;
        }
        if (m_isEditView) {
            m_nPageNuRemain = m_data.m_nPageNuRemain;
            m_fileEditInfoManager = m_data.m_fileEditInfoManager;
        }

        m_nTotalPage = m_data.m_nTotalPage;
        m_bFinish = m_data.m_bFinish;

        m_bEdited = m_data.m_bEdited;
        bFileOpen = m_data.bFileOpen;
        m_bNeedRelaod = m_data.m_bNeedRelaod;
        m_bmpCurrent = m_data.m_bmpCurrent;
        m_strFolderPath = m_data.m_strFolderPath;
        DlgshowingMsg = m_data.DlgshowingMsg;
        m_nCurrentViewID = m_data.m_nCurrentViewID;
        m_nDownLoadPro = m_data.m_nDownLoadPro;
        m_strRemotePath = m_data.m_strRemotePath;
        m_nFileAction = m_data.m_nFileAction;
        m_passwordWaitObj = m_data.m_passwordWaitObj;
        m_bPasswordOpen = m_data.m_bPasswordOpen;

        m_conflictFileInfo = m_data.conflictFileInfo;
        m_fileInfoToChange = m_data.fileInfoToChange;
        m_conflictFileList = m_data.conflictFileList;
        m_bIsFileUpload = m_data.bIsFileUpload;

        // Show again the dialog which was showing before the configuration change
        if (m_data.m_typeDlgID != 0) {
            final int DlgID = m_data.m_typeDlgID;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (DlgID == 1) {// pdf detail cancel
                            doShowCancelEditDlg();
                        } else if (DlgID == 2) {
                            doShowBackDlg();
                        } else if (DlgID == 3) {
                            doShowFileModifedDlg(DlgshowingMsg);
                        } else if (DlgID == 4) {
                            doShowSaveErrDlg(DlgshowingMsg);
                        } else if (DlgID == 5) {
                            doShowSendImageDlg();
                        } else if (DlgID == 6) {
                            doShowEditListDlg();
                        } else if (DlgID == 7) {
                            MyDialog.getInstance().showNoSaveDirectoryDialog(PreviewActivity.this);
                        } else if (DlgID == 8) {
                            doShowUploadLocalFileDlg();
                        } else if (DlgID == 9) {
                            doShowReplaceDlg();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                        MyLog.addLog("PreviewActivity", "An error occurred during the execution of the thread \uff1a " + e, false);
                    }
                }
            };

            handler.post(r);

        }

        if (m_nCurrentViewID == 2) {    // detail
            intPreviewView();
            m_mainPageView.setData(m_data.m_mainPageView);
            m_mainPageView.HDconfigChanged();
        }

    }

    @Override
    public MyStoreData onRetainCustomNonConfigurationInstance() {

        m_bConfigurationChange = true;
        if (m_nCurrentViewID == 2) {
            stopAllThread();
        }
        MyStoreData data = new MyStoreData();
        data.managerDlg = m_managerDlg;
        data.m_nTotalPage = m_nTotalPage;
        data.mListPageSize = mListPageSize;
        data.m_previewList = m_previewList;
        data.m_nPageNuRemain = m_nPageNuRemain;
        data.m_fileEditInfoManager = m_fileEditInfoManager;
        data.m_bNeedRelaod = m_bNeedRelaod;

        data.m_bFinish = m_bFinish;
        data.m_bEdited = m_bEdited;
        data.bFileOpen = bFileOpen;
        data.m_bmpCurrent = m_bmpCurrent;
        data.m_bFinish = m_bFinish;
        data.m_mainPageView = m_mainPageView;
        data.m_strFolderPath = m_strFolderPath;
        data.DlgshowingMsg = DlgshowingMsg;
        data.m_nCurrentViewID = m_nCurrentViewID;
        data.m_nDownLoadPro = m_nDownLoadPro;

        data.m_strRemotePath = m_strRemotePath;
        data.m_nFileAction = m_nFileAction;
        data.m_passwordWaitObj = m_passwordWaitObj;
        data.m_bPasswordOpen = m_bPasswordOpen;

        data.conflictFileInfo = m_conflictFileInfo;
        data.fileInfoToChange = m_fileInfoToChange;
        data.conflictFileList = m_conflictFileList;
        data.bIsFileUpload = m_bIsFileUpload;

        // save dialog already display
        if (m_cancelEditDlg != null && m_cancelEditDlg.isShowing()) {
            data.m_typeDlgID = 1;
            m_cancelEditDlg.dismiss();
            m_cancelEditDlg = null;
        } else if (m_backEditDlg != null && m_backEditDlg.isShowing()) {
            data.m_typeDlgID = 2;
            m_backEditDlg.dismiss();
            m_backEditDlg = null;
        } else if (m_fileModifiedDlg != null && m_fileModifiedDlg.isShowing()) {
            data.m_typeDlgID = 3;
            m_fileModifiedDlg.dismiss();
            m_fileModifiedDlg = null;
        } else if (m_saveErrDlg != null && m_saveErrDlg.isShowing()) {
            data.m_typeDlgID = 4;
            m_saveErrDlg.dismiss();
            m_saveErrDlg = null;
        } else if (m_itemMenu != null && m_itemMenu.isShowing()) {
            data.m_typeDlgID = 5;
            m_itemMenu.dismiss();
            m_itemMenu = null;
        } else if (m_renameMenu != null && m_renameMenu.isShowing()) {
            data.m_typeDlgID = 6;
            m_renameMenu.dismiss();
            m_renameMenu = null;
        } else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
            data.m_typeDlgID = 7;
            MyDialog.getInstance().cancelNoSaveDirectoryDlg();
        } else if (m_uploadDlg != null && m_uploadDlg.isShowing()) {
            data.m_typeDlgID = 8;
            m_uploadDlg.dismiss();
            m_uploadDlg = null;
        } else if (m_replaceDlg != null && m_replaceDlg.isShowing()) {
            data.m_typeDlgID = 9;
            m_replaceDlg.dismiss();
            m_replaceDlg = null;
        }
        return data;
    }

    private void stopAllThread() {

        // stop all thread
        m_mainPageView.checkShowDetailIsClose();

        try {
            // Stop flip-monitor-thread
            m_bMonitor = false;
            synchronized (m_bDoFlip) {
                m_bDoFlip.notifyAll();
            }
            if (m_threadFlipMonitor != null) {
                while (m_threadFlipMonitor.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadFlipMonitor = null;
            }

        } catch (Throwable e) {
            Log.e("PreviewActivity", "Failed to stop flip-monitor thread", e);
            e.printStackTrace();
        }

        m_bPreviewMaking = false;
        m_mainPageView.setProcessFlag(false);
        // Stop preview-making-thread
        if (m_threadPreviewMaking != null) {
            PdfFileInfo.stopParsing();
            PdfFileInfo.stopLoading();
            try {
                while (m_threadPreviewMaking.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPreviewMaking = null;
                PdfFileInfo.clearStopParsingFlag();
                PdfFileInfo.clearStopLoadingFlag();
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop preview-making thread");
                MyLog.e("PreviewActivity", "Failed to stop preview-making thread", e);
                e.printStackTrace();
            }
        }

        // Stop background-back-stripe-making-thread

        if (m_threadPrepareBackImgs != null) {
            if (m_nFileType == 2) {
                PdfFileInfo.stopParsing();
            } else {
                imgUtils.stopPreparing();
            }
            try {
                while (m_threadPrepareBackImgs.isAlive()) {
                    Thread.sleep(100);
                }
                m_threadPrepareBackImgs = null;
                if (m_nFileType == 2) {
                    PdfFileInfo.clearStopParsingFlag();
                } else {
                    imgUtils.clearStopPreparing();
                }
            } catch (Throwable e) {
                Log.e("PreviewActivity", "Failed to stop backimage-making thread");
                MyLog.e("PreviewActivity", "Failed to stop backimage-making thread", e);
                e.printStackTrace();
            }
        }

        // Wait for the edit-operation thread

        if (m_editOptThread != null) {
            try {
                while (m_editOptThread.isAlive()) {
                    Thread.sleep(100);
                }
                m_editOptThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void initSeekPro() {
        MyLog.addLog("PreviewActivity", "initSeekPro -> begin " + m_seekLinearLayout, false);
        if (m_seekLinearLayout != null && m_pageSeekBar != null) {
            if (m_nTotalPage < 2) {
                m_seekLinearLayout.setVisibility(View.GONE);
            } else {
                m_seekLinearLayout.setVisibility(View.VISIBLE);
                m_pageSeekBar.setMax(1000);
                mSeekScale = (float) 1000 / (float) (m_nTotalPage - 1);
                int pro = calculateSeekPro(m_nPageNo);
                m_pageSeekBar.setProgress(pro);
            }
            MyLog.addLog("PreviewActivity", "initSeekPro -> over!", false);
        }
    }

    // seek progress to page
    private int calculatePageNum(int pro) {
        int page = Math.round(pro / mSeekScale);
        if (page < 0) page = 0;
        if (page > m_nTotalPage - 1) page = m_nTotalPage - 1;
        return page + 1;
    }

    //page to seek progress
    private int calculateSeekPro(int page) {
        int pro = Math.round((page - 1) * mSeekScale);
        if (pro < 0) pro = 0;
        if (pro > 1000) pro = 1000;
        return pro;
    }

    // when device rotate and restore
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_bproDialogShow = savedInstanceState.getBoolean("bproDialog");
        if (m_bproDialogShow) {
            m_progDailog = ProgressDialog.show(PreviewActivity.this, "",
                    getResources().getString(R.string.msg_file_renaming), true);
            m_bproDialogShow = false;
        }

        m_bCancelProDialogShow = savedInstanceState.getBoolean("bCancelProDialogShow");
        if (m_bCancelProDialogShow) {
            m_cancelProgDailog = ProgressDialog.show(PreviewActivity.this, "",
                    getResources().getString(R.string.canceling), true);
            m_bCancelProDialogShow = false;
        }
    }

    protected void doShowPasswordDlg() {
        Runnable showDlgThread = new Runnable() {
            @Override
            public void run() {
                try {

                    showDialog(10);
                } catch (Throwable e) {
                    MyLog.e("PreviewActivity", "Failed to doShowPasswordDlg.", e);

                    backToMain();
                }
            }
        };
        pdfHandler.post(showDlgThread);

    }

    private String openFileAndCreateThumb(String filePath, String password) throws InvalidPasswordException, CryptographyException, Throwable {
        String orig = null;
        try {
            // Open PDF file
            PdfFileInfo.openFile(filePath, password, getCacheDir());

            // Create thumbnail-file
            PreferenceInfo prefInfo = PreferenceManager.getInstance(getApplicationContext()).getInfo();
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            int nPreviewWidth = dm.widthPixels;
            int nPreviewHeight = dm.heightPixels - prefInfo.getTitleHeight();
            orig = FileManager.getPreviewPathName(this, filePath, 1, false);

            if (orig != null) {
                FileOutputStream fos = new FileOutputStream(orig);
                try {
                    MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());
                    Bitmap bmp = PdfFileInfo.getImage(0, nPreviewWidth, nPreviewHeight, getCacheDir(), 1.5f, 1.5f);
                    if (bmp != null) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        bmp.recycle();
                    }
                } finally {
                    fos.close();
                }
            }

        } catch (InvalidPasswordException e) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        } catch (CryptographyException e) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", e);
            throw e;
        } catch (Throwable t) {
            MyLog.e("PreviewActivity", "Failed to openFileAndCreateThumb.", t);
            throw t;
        }


        return orig;
    }

    private void closeFile() {
        // Close file
        try {
            PdfFileInfo.closeFile();
        } catch (Exception e) {
            Log.e("PreviewActivity", "Failed to close file");
            MyLog.e("PreviewActivity", "Failed to close file", e);
            e.printStackTrace();
        }
    }

    protected Dialog getFilePassword(Activity act, View v, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        Dialog dlg = null;

        if (act == null || pos == null) {
            backToMain();
            return null;
        }

        // Set password-open-flag to false
        m_bPasswordOpen = false;

        // Default cancel action: wake up the thread waiting for the password
        if (neg == null) {
            neg = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    synchronized (m_passwordWaitObj) {
                        m_passwordWaitObj.notify();
                    }
                }
            };
        }

        // Create password-input-dialog
        try {
            dlg = new AlertDialog.Builder(act)
                    .setTitle(R.string.password_Input_Title)
                    .setMessage(R.string.file_password_msg)
                    .setView(v)
                    .setCancelable(false)
                    .setPositiveButton(R.string.input_button_ok, pos)
                    .setNegativeButton(R.string.input_button_cancel, neg)
                    .create();
        } catch (Throwable e) {
            Log.e("PreviewActivity", "Failed to create password dialog!");
            MyLog.e("PreviewActivity", "Failed to create password dialog!", e);
            backToMain();
        }

        return dlg;
    }

    private void loadJPG() {

        if (m_nFileType == 3) {
            m_fileInfo = m_folderJPGList.get(m_nPageNo - 1);
            m_strSrcFile = m_jpglist.get(m_nPageNo - 1);
        }

        if (m_fileInfo.getSyncAction() == 2) {
            m_nFileAction = 1;
        } else if (m_fileInfo.getSyncStatus() == 0 && m_fileInfo.getSyncAction() == 5) {
            m_nFileAction = 2;
        } else {
            m_nFileAction = 3;
        }
        // Detail view
        if (m_nFileAction == 3) {
            m_nCurrentViewID = 2;
            File folder = new File(PreferenceManager.getSaveFolderPath() + tempPath);
            //check the folder
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles();
                //delete temp file
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
            m_bDelFirstPreview = false;
            try {
                imgUtils.setJpgSrcFile(m_strSrcFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (m_bmpCurrent != null) {

                m_bmpCurrent.recycle();
                m_bmpCurrent = null;
            }

            MyLog.addLog("PreviewActivity", "onCreate -> begin doFlip", false);
            doFlip(true);

            setFileNameTitle();                     // Set title

            // Calculate page
            setCurrentPage(m_nPageNo);

            initSeekPro();

            MyLog.addLog("PreviewActivity", "onCreate -> Load Res Over!!", false);
        }

        // Download the file first
        else {
            if (m_fileInfo.getSize() >= 0x80000000L) {
                m_strToastMessage = String.format(curContext.getResources().getString(R.string.msg_sync_download_size_over), 2048L);
                progressHandler.post(toastMsg);
                backToMain();
                return;
            }

            loadView(1);
            int action = 2;
            if (m_nFileAction == 2) {
                action = 7;
            }
            m_fileInfo.setSyncAction(action);
            m_fileInfo.setSyncStatus(1);

            m_cloudApiManager.donwload(m_fileInfo);

            setFileNameTitle();                     // Set title

            // Calculate page
            setCurrentPage(m_nPageNo);

        }
    }

	private void makeJPGList(boolean isFolderBack) {
		m_folderJPGList = (ArrayList<BaseFileInfo>) m_fileInfoSel.m_SubFileList.clone();

		m_jpglist = new ArrayList<String>();
		for (BaseFileInfo fi : m_folderJPGList) {
			if (isFolderBack) {
				fi.setFolderPath(m_strFolderPath);
				fi.setSyncAction(2);
				fi.setPreSyncStatus(0);
			}
			m_jpglist.add(fi.getFolderPath() + File.separator + fi.getName());
		}

		m_nTotalPage = m_jpglist.size();
		if (m_folderJPGList != null && m_folderJPGList.size() > 0) {
			m_fileInfo = m_folderJPGList.get(0);
		}
		if (m_jpglist != null && m_jpglist.size() > 0) {
			m_strSrcFile = m_jpglist.get(0);
		}
		m_strFolderPath = m_fileInfo.getFolderPath();
	}

	private void backToMain() {
		Intent intent = new Intent();
		intent.setClass(PreviewActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void getSameFileInfoInTempList() {
		String conflictFileName = m_conflictFileInfo.getName();
		for (int i = 0; i < m_conflictFileList.size(); i++) {
			String tmpFileName = m_conflictFileList.get(i).getName();
			if (tmpFileName != null && tmpFileName.equals(conflictFileName) && m_nFileType == m_conflictFileList.get(i).getFileType()) {
				if (m_conflictFileInfo != m_conflictFileList.get(i)) {
					m_fileInfoToChange = m_conflictFileList.get(i);
				}
			}
		}
	}

	private String makeFileName() {
		String strBaseName = m_fileInfoToChange.getName();
		int nPos = strBaseName.lastIndexOf('.');
		String strExtension = strBaseName.substring(nPos);
		strBaseName = strBaseName.substring(0, strBaseName.length() - strExtension.length());
		String strTmpFileName = strBaseName + "_" + String.format("%03d", 1) + strExtension;
		int i = 1;
		boolean bJunmp = false;
		while (true) {
			for (int j = 0; j < m_conflictFileList.size(); j++) {
				String tmpFileName = m_conflictFileList.get(j).getName();
				if (tmpFileName != null && tmpFileName.equals(strTmpFileName) && m_nFileType == m_conflictFileList.get(j).getFileType()) {
					bJunmp = true;
					break;
				}
			}
			if (bJunmp) {
				bJunmp = false;
				i++;
				if (i > 999) {
					strTmpFileName = strBaseName + "_" + String.format("%d", i) + strExtension;
				} else {
					strTmpFileName = strBaseName + "_" + String.format("%03d", i) + strExtension;
				}
			} else {
				break;
			}
		}
		return strTmpFileName;
	}

	public void onPageHDStart() {
		if (m_fileManager.checkMount()) {
			if (m_serviceBinder != null) {
				m_serviceBinder.doShowNoSaveDirectoryDlg();
			} else {
				doShowNoSaveDirectoryDlg();
			}
			m_mainPageView.setFileDeleteFlag(true);
			return;
		}

		if (!m_bHDLoaded && m_bFinish) {
			return;
		}
		
		m_switcher.setVisibility(View.INVISIBLE);
		m_mainPageView.setVisibility(View.VISIBLE);
		
		if (m_mainPageView.m_bIsScanSnapCreateImage
				|| (m_bHDLoaded && !m_isLoadingHD)
				|| m_nFileType == 1
				|| m_nFileType == 3) {
			onZoomEvent();
		}

		//prepare strip image at first time.
		if (m_mainPageView.m_bIsScanSnapCreateImage
				&& m_nFileType == 2) {
			if(!bFileOpen){
				return;
			}
			if (m_threadPrepareBackImgs != null && m_threadPrepareBackImgs.isAlive()) {
				return;
			} else {
				if (m_mainPageView.m_bIsPrepareBackStripped) {
					return;
				}
				if (!checkDiskIsEnough()) {
					return;
				}
				m_bPreviewMaking = false;
				final int nDisplayPage = m_nPageNo;
				final String mothodName = Thread.currentThread().getStackTrace()[2].getMethodName();
				try {
					m_threadPrepareBackImgs = new Thread(null, new Runnable() {
							@Override
							public void run() {
								try {
									showTitleBarProgress(true, false);
									File tmpFolder = new File(PreferenceManager.getSaveFolderPath()
											+ tempPath);
									if (!tmpFolder.exists() || !tmpFolder.isDirectory()) {
										tmpFolder.mkdir();
									}
									MyLog.printNativeMemoryInfo(mothodName);
									if (m_mainPageView.createPrepareBackStripped(m_nPageNo)) {
										if (nDisplayPage == m_nPageNo) {
											//need show backgorund stripped image
											m_mainPageView.showDetail(true);
											showTitleBarProgress(false, false);
										}
										updatePageView(m_isEditView);
									} else {
										if(nDisplayPage == m_nPageNo) {
											showTitleBarProgress(false, false);
										}
									}
								} catch (OutOfMemoryError e) {
									MyLog.e("PreviewActivity", "Failed to createPrepareBackStripped", e);
									showTitleBarProgress(false, false);
									e.printStackTrace();
									doToastMsg(getResources().getText(R.string.warning_memory_not_enough));
								} catch (Throwable e) {
									MyLog.e("PreviewActivity", "Failed to createPrepareBackStripped", e);
									showTitleBarProgress(false, false);
									e.printStackTrace();
								}
							}
						}, "prepareBackStrippedImgs");
					m_threadPrepareBackImgs.start();
				} catch (Throwable e) {
					Log.e("PreviewActivity", "Failed to start thread", e);
					MyLog.e("PreviewActivity", "Failed to start thread", e);
					e.printStackTrace();
				} finally {
					if (m_bPreviewMaking) {
						createPreviews(m_nPageNo);
					}
				}
			}
		}

		// check whether the file is SCANSNAP_IMAGE or not.
		if ((!m_mainPageView.m_bIsScanSnapCreateImage)
				&& (!m_bHDLoaded)
				&& (!m_mainPageView.m_bWholeLoadFinshed)
				&& (m_nFileType == 2)) {
			// load the HD bitmap of the current page.
			if(!bFileOpen){
				return;
			}
			m_bHDLoaded = true;
			m_mainPageView.setProcessFlag(m_bPreviewMaking);
			try {
				m_threadPreviewMaking = new Thread(null, new Runnable() {
						@Override
						public void run() {
							try {
								m_isLoadingHD = true;
								showTitleBarProgress(true, false);
								m_mainPageView.loadHDBmp(m_nPageNo);
								updatePageView(false);
							} catch (Exception e) {
								MyLog.e("PreviewActivity", "Failed to loadHDBmp", e);
								e.printStackTrace();
							} finally {
								m_isLoadingHD = false;
								if (m_bPreviewMaking) {
									showTitleBarProgress(false, false);
									createPreviews(m_nPageNo);
								}
							}
						}
					}, "PreviewMaking");
				m_threadPreviewMaking.start();
			} catch (Throwable e) {
				Log.e("PreviewActivity", "Failed to start thread");
				MyLog.e("PreviewActivity", "Failed to start thread", e);
				e.printStackTrace();
			}
		}
		if (m_nFileType == 3
				|| m_nFileType == 1) {
			doStartPrepareBackJpeg();
		}
	}

	private boolean checkHDStart() {
		if (m_nFileType != 2) {
			return true;
		}
		// refuse HD loading when the page bitmap (3 bytes per pixel) would exceed 50 MB
		PdfFileInfo.setPageNo(m_nPageNo, true);
		PointF point = new PointF(PdfFileInfo.getOrigSize());
		if ((long) (point.x * point.y * 3.0F) > 50L * 1024 * 1024) {
			return false;
		}
		MyLog.e("PreviewActivity", "Failed to start thread");
		return true;
	}

	private void doShowMoveFailDialog() {
		FileManager.m_nMultiDeleteFailCount = 0;
		FileManager.m_bLocalFileDelFail = false;
		if (m_moveFailDlg != null) {
			m_moveFailDlg.dismiss();
			m_moveFailDlg = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.txt_move_fail_dialog));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (m_moveFailDlg != null) {
						m_moveFailDlg.dismiss();
						m_moveFailDlg = null;
					}
					if (m_nFileType == 3) {
						onRestartUpdateUI();
						onResumeUpdateUI();
					} else {
						//force to update main activity files list view.
						MainActivity.m_bNeedDelInList = true;
						m_isRefresh = true;
						backToMain();
					}
				}
			});
		m_moveFailDlg = builder.create();
		m_moveFailDlg.show();
	}

	class ScrollListener implements SeekBar.OnSeekBarChangeListener {
		int	nNewPageNo = 0;

		public ScrollListener(int nNewPageNo) {
			this.nNewPageNo = nNewPageNo;
		}

		@Override
		public void onProgressChanged(SeekBar witch, int progress, boolean fromTouch) {
			if (!m_isEditView) {
				m_timeHandler.showControls(204);
			}
			if (!fromTouch) {
				return;
			}
			if (progress < 0) {
				return;
			}
			if (progress > 1000) {
				return;
			}
			nNewPageNo = calculatePageNum(progress);
			if (nNewPageNo >= 0) {
				setCurrentPage(nNewPageNo);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar v) {
			nNewPageNo = m_nPageNo;
		}

		@Override
		public void onStopTrackingTouch(SeekBar v) {
			showRequirePage(nNewPageNo);
		}
	}

	private class EditInfoListManager {
		private ArrayList<EditInfo> m_editInfoList;
		private ArrayList<EditInfo> m_editedPageInfoList;

		public EditInfoListManager(int nTotalPage) {
			clearList();
			m_editInfoList = new ArrayList<EditInfo>();
			m_editedPageInfoList = new ArrayList<EditInfo>();
			initList(nTotalPage);
		}

		private void initList(int nTotalPage) {
			MyLog.addLog("PreviewActivity", "initList : Begin ; the number is " + nTotalPage, false);
			EditInfo editInfo = null;
			if (m_editInfoList != null) {
				for (int i = 1; i <= nTotalPage; i++) {
					editInfo = new EditInfo(i);
					m_editInfoList.add(editInfo);
				}
			} else {
				MyLog.addLog("PreviewActivity", "initList : Failed to initList due to m_editInfoList is null", false);
			}
			MyLog.addLog("PreviewActivity", "initList : Over", false);
		}

		public EditInfo getSpecifyEditInfo(int nPageNum) {
			MyLog.addLog("PreviewActivity", "getSpecifyEditInfo : Begin" + nPageNum, false);
			EditInfo editInfo = null;
			try {
				if (nPageNum < 0) {
					MyLog.addLog("PreviewActivity", "getSpecifyEditInfo : the nPageNum is" + nPageNum, false);
					return editInfo;
				}
				if (m_editInfoList != null && nPageNum < m_editInfoList.size()) {
					editInfo = m_editInfoList.get(nPageNum);
				} else {
					MyLog.addLog("PreviewActivity", "getSpecifyEditInfo :" +
							"Failed to get specify edit info from the list : the list is "
							+ m_editInfoList, false);
				}
			} catch (Exception e) {
				MyLog.addLog("PreviewActivity", "getSpecifyEditInfo :Failed to get specify edit info from the list : catch is" + e, false);
			}

			MyLog.addLog("PreviewActivity", "getSpecifyEditInfo : Over. the edit info is :" + editInfo, false);
			return editInfo;
		}

		@SuppressWarnings("unused")
		private ArrayList<EditInfo> getAllPageEditInfoList() {
			return m_editInfoList;
		}

		@SuppressWarnings("unused")
		private ArrayList<EditInfo> getEditedPageInfoList() {
			return m_editedPageInfoList;
		}

		protected void updateEditedPageList(EditInfo editInfo) {
			MyLog.addLog("PreviewActivity", "updateSaveList : begin ", false);
			if (editInfo == null || m_editedPageInfoList == null) {
				MyLog.addLog("PreviewActivity", "updateSaveList : over : parameter is null ", false);
				return;
			}
			if (editInfo.bEdited) {
				if (!m_editedPageInfoList.contains(editInfo)) {
					m_editedPageInfoList.add(editInfo);
				}
			} else {
				if (m_editedPageInfoList.contains(editInfo)) {
					m_editedPageInfoList.remove(editInfo);
				}
			}
		}

		public void clearList() {
			if (m_editInfoList != null) {
				m_editInfoList.clear();
				m_editInfoList = null;
			}
			if (m_editedPageInfoList != null) {
				m_editedPageInfoList.clear();
				m_editedPageInfoList = null;
			}
		}

		public boolean isEdited() {
			MyLog.addLog("PreviewActivity", "isEdited() Begin", false);
			if (m_editInfoList == null) {
				MyLog.addLog("PreviewActivity", "isEdited return false , m_editInfoList is null", false);
				return false;
			}
			try {
				for (int i = 0; i < m_editInfoList.size(); i++) {
					if (m_editInfoList.get(i).bEdited) {
						return true;
					}
				}
			} catch (Throwable e) {
				MyLog.addLog("PreviewActivity", "isEdited return false , catch err : " + e, false);
			}
			MyLog.addLog("PreviewActivity", "isEdited() Over", false);
			return false;
		}
	}

	private class MyStoreData extends StoreData {
		private static final int BACK_EDIT_DLG = 2;
		private static final int CANCEL_DOWNLOAD_DLG = 8;
		private static final int CANCEL_EDIT_DLG = 1;
		private static final int EDIT_MENU_DLG = 6;
		private static final int FILE_MODIFIED_DLG = 3;
		private static final int ITEM_MENU_DLG = 5;
		private static final int MOUNTED_ERR_DLG = 7;
		private static final int SAVE_ERR_DLG = 4;
		private static final int UPLOAD_LOCAL_FILE = 8;
		private static final int UPLOAD_Replace_FILE = 9;

		private boolean m_bNeedRelaod;
		private Bitmap m_bmpCurrent = null;
		private String m_strFolderPath = null;
		private int m_typeDlgID = 0;
		public String DlgshowingMsg = null;
		
		public int m_nCurrentViewID = 0;
		public int m_nDownLoadPro = 0;
		public String m_strRemotePath = "";
		public int m_nFileAction = 3;

		private int m_nPageNuRemain;
		private boolean m_bEdited;
		private EditInfoListManager m_fileEditInfoManager;
		private HDPageView m_mainPageView;
		private boolean bFileOpen;
		private boolean m_bFinish;
		private ArrayList<PointF> mListPageSize;
		private int m_nTotalPage;
		ArrayList<String> m_previewList;
		public Object m_passwordWaitObj = null;

		public boolean m_bPasswordOpen = false;

		private BaseFileInfo conflictFileInfo = null;
		private BaseFileInfo fileInfoToChange = null;
		private ArrayList<BaseFileInfo> conflictFileList = null;

		private boolean bIsFileUpload = false;
	}

}
