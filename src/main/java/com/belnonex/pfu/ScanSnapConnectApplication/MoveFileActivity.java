/*
 * Lets the user pick a destination folder and moves a selected file, folder, or preview page into
 * it, keeping the app's file records and cloud-sync lists in step. onCreate reads the intent
 * extras "fileSize", "folderInfo" and "fileSrc" and resolves the selected item through
 * FileManager. The list row, home and back controls each start a LoadFileListTask, which fills the
 * adapter and m_pathList with the visible subfolders of one path. The move button checks storage
 * and that the source still exists, asks before overwriting, and then calls move(), which runs a
 * move or copy and returns to the main or preview screen. Several static fields are shared with
 * MainActivity and PreviewActivity. State is carried across a configuration change through
 * MyStoreData, from onRetainCustomNonConfigurationInstance to recoverData.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.FolderFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MoveFileActivity extends ServiceBindActivity {
	private static String Tag = "MoveFileActivity";

	/**
	 * Parent directory of the preference data path, set in onCreate. Home, back and onBackPressed
	 * never load a folder above it.
	 */
	public static String m_rootPath;
	/**
	 * Absolute paths of the listed folders, in the same order as the adapter's names, so a clicked
	 * position maps directly to its path.
	 */
	private ArrayList<String> m_pathList = null;
	private FileListAdapter m_adapter = null;
	private Button m_moveButton = null;
	private Button m_cancelButton = null;
	private ListView m_fileListView = null;
	private ProgressDialog m_progDailog = null;
	private TextView m_pathTextView = null;
	private LoadFileListTask m_loadFileListTask;
	/**
	 * Path restored from retained data. When set, it is shown instead of the root after
	 * recreation.
	 */
	private String m_strCurrentPath;
	/**
	 * Record of the item being moved, resolved in onCreate from the "fileSrc" extra. It is also
	 * used to restore sync status on cancel.
	 */
	private BaseFileInfo m_fileInfoSel;
	private ProgressDialog m_moveFileprogDailog;
	/**
	 * Set on the UI thread by the progress dialog's cancel button and read by the copy thread in
	 * move(). Being volatile makes the write visible across those threads.
	 */
	public static volatile boolean m_bCopyPause = false;
	// Follows variables will be used when activity recreate
	private ArrayList<String> m_nameList = null;
	/**
	 * True only when recoverData found retained data. onResume reads it once and then clears it.
	 */
	private boolean m_bActivityReCreate = false;
	/**
	 * True when a list load was cancelled by the configuration change. onResume then reloads
	 * instead of reusing the stored names.
	 */
	private boolean m_bLoadInProgress;
	private Imagebt m_homeIma;
	private Imagebt m_backIma;

	/**
	 * Result of the last move attempt, shared statically. It is also set true when a missing
	 * source record is simply deleted.
	 */
	public static boolean m_isMoved = false;

	/**
	 * Guard checked at the start of onBackPressed. It is cleared there and set again only after a
	 * parent-folder load has been started.
	 */
	private boolean isBackAvailable = true;

	// dialog ids
	public static final String MOUNTED_ERR_DLG = "dlg_mount_err";
	/**
	 * Names stored in MyStoreData.m_strDlgName so that recoverData can reopen the same dialog
	 * after recreation.
	 */
	public static final String DLG_FILE_EXIST = "dlg_file_exist";
	public static final String DLG_FOLDER_EXIST = "dlg_folder_exist";

	/**
	 * Holds the destination path when a file is moved and the source folder when a folder is
	 * moved. It is retained with the conflict dialog.
	 */
	private File m_moveFile;

	private FileManager m_fileManager;

	/**
	 * Size from the "fileSize" extra, compared with free space before a copy starts.
	 */
	private long m_fileSize;

	/**
	 * Non-null when the activity is started with a "folderInfo" extra, which selects the
	 * preview-page branches. It is cleared by backToPreview and after a successful folder move.
	 */
	public static String m_strPreviewFolderMove = null;

	/**
	 * True while the copy thread in move() is running.
	 */
	public static boolean m_isMoving = false;

	/**
	 * Static reference so that onRetainCustomNonConfigurationInstance can test isShowing and
	 * record the dialog for recreation.
	 */
	public static AlertDialog m_fileExistDlg;

	public static AlertDialog m_folderExistDlg;

	/**
	 * Message of the open conflict dialog, kept so the same text can be shown again after
	 * recreation.
	 */
	private String m_strMsg;

	/**
	 * Shown after the user cancels a copy, and cancelled by the copy thread once copyFile returns.
	 */
	private ProgressDialog m_deleteFileDialog = null;

	// Create the Handler object (on the main thread by default)
	final Handler progressHandler = new Handler();

	// Define the code block to be executed
	final Runnable toastMsg = new Runnable() {
		@Override
		public void run() {
			// Posted from background threads so that the dialog and the button change run on the
			// UI thread. It uses the service's dialog when the activity is bound and the local
			// dialog otherwise.
			try {
				if (m_serviceBinder != null) {
					m_serviceBinder.doShowNoSaveDirectoryDlg();
				} else {
					MyDialog.getInstance().showNoSaveDirectoryDialog(MoveFileActivity.this);
				}

				m_cancelButton.setEnabled(false);
			} catch (Throwable e) {
				e.printStackTrace();
				MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
			}

		}
	};

	/**
	 * m_isInitial is restored from the saved bundle before super.onCreate. If it is still false,
	 * setup stops early and no views or listeners are created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!SplashActivity.m_isInitial) {
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
		}
		super.onCreate(savedInstanceState);
		if (!SplashActivity.m_isInitial) {
			return;
		}

		// Extra-large screens and Chrome OS may rotate freely, while other devices are locked to
		// portrait. A refused request is only logged.
		if (OSUtils.IsChromeOS()
				|| (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			try {
				// chrome OS must allow screen auto-rotate
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} catch (IllegalStateException e) {
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		} else {
			try {

				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			} catch (IllegalStateException e) {
				MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
			}
		}

		PreferenceInfo pInfo = PreferenceInfo.getInstance();
		setContentView(R.layout.folders_list);
		customizedActionBar(R.string.application_title_name, R.drawable.icon1, R.drawable.return_unpressed, true,
				backListener);

		m_homeIma = (Imagebt) findViewById(R.id.home);
		m_backIma = (Imagebt) findViewById(R.id.back);
		m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
		m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);

		m_pathTextView = (TextView) findViewById(R.id.pathView);
		// recoverData runs before the root path and path text are set, so a restored path takes
		// priority over the root. It may also reopen a dialog.
		recoverData();

		String filePath = pInfo.getDataPath();
		// For example, the data path "/storage/emulated/0/ScanSnap" gives the root
		// "/storage/emulated/0". With no slash the index is -1, substring throws, and the toast is
		// shown while m_rootPath keeps its previous static value.
		int index = filePath.lastIndexOf("/");
		try {
			m_rootPath = filePath.substring(0, index);
		} catch (Exception e) {
			MyToast.showMyToast(this, "Failed to get root path", 5000);
		}

		if (m_strCurrentPath != null) {
			m_pathTextView.setText(m_strCurrentPath);
		} else {
			m_pathTextView.setText(m_rootPath);
		}
		// Reloads the root only when another folder is shown. It then disables home and back,
		// because nothing lies above the root.
		m_homeIma.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkUsbMounted()) {
					return;
				}
				String tempPath = m_pathTextView.getText().toString();
				if (tempPath == null || !tempPath.equals(m_rootPath)) {
					m_progDailog = ProgressDialog.show(MoveFileActivity.this, "",
							getResources().getString(R.string.loading), true);
					m_loadFileListTask = new LoadFileListTask();
					m_loadFileListTask.execute(m_rootPath);
					m_pathTextView.setText(m_rootPath);
					m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
					m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
				}
			}
		});

		// Loads the parent of the shown path unless the root is shown. With root "/sd", going back
		// from "/sd/a/b" loads "/sd/a" with the buttons still enabled, and going back from "/sd/a"
		// reaches the root and disables them.
		m_backIma.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkUsbMounted()) {
					return;
				}
				File filePath = null;
				String tempPath = null;
				if (m_pathTextView.getText() != null) {
					tempPath = m_pathTextView.getText().toString();
					filePath = new File(tempPath);
				}
				if (filePath != null && tempPath != null && !tempPath.equals(m_rootPath)) {
					m_progDailog = ProgressDialog.show(MoveFileActivity.this, "",
							getResources().getString(R.string.loading), true);
					m_loadFileListTask = new LoadFileListTask();
					m_loadFileListTask.execute(filePath.getParentFile().getAbsolutePath());
					m_pathTextView.setText(filePath.getParentFile().getAbsolutePath());
				}

				if (filePath != null && filePath.getParentFile().getAbsolutePath().toString().equals(m_rootPath)) {
					m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
					m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
				}
			}
		});

		m_moveButton = (Button) findViewById(R.id.move);
		m_cancelButton = (Button) findViewById(R.id.cancel);
		m_fileListView = (ListView) findViewById(R.id.FileListView01);

		m_moveButton.setClickable(true);
		// The extras are read without a null check, so the caller must always supply them.
		Bundle data = getIntent().getExtras();
		m_fileSize = data.getLong("fileSize");

		m_fileManager = FileManager.getInstance(this);

		// Preview moves look up the page inside its folder, and other moves look up the item by
		// path.
		m_strPreviewFolderMove = data.getString("folderInfo");
		if (m_strPreviewFolderMove == null) {
			m_fileInfoSel = m_fileManager.getItemForFilePath(data.getString("fileSrc"));
		} else {
			m_fileInfoSel = m_fileManager.getPreviewFile(data.getString("fileSrc"), m_strPreviewFolderMove);
		}

		m_moveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SD card not mount
				if (checkUsbMounted()) {
					return;
				}

				// Type 3 goes through singleMoveFolder, which does its own existence and conflict
				// checks. Other types are checked in this branch.
				if (m_fileInfoSel.getFileType() == 3) {
					singleMoveFolder(m_fileInfoSel);
				} else {
					try {
						if (m_strPreviewFolderMove != null) {
							File srcFile = new File(m_fileInfoSel.getFullPathName());
							// A missing or zero-length source in preview mode only shows a toast
							// and returns to the preview. No record is deleted.
							if (!srcFile.exists() || srcFile.length() <= 0) {
								String msg = String.format(
										getResources().getString(R.string.move_file_not_extist),
										m_fileInfoSel.getName());
								MyToast.showMyToast(MoveFileActivity.this, msg, 5000);
								backToPreview();
								return;

							}
						} else {
							File file = new File(m_fileInfoSel.getFullPathName());
							// A missing or empty source outside preview mode has its record
							// deleted. The chosen m_bNeedDelInList value is in place while
							// deleteFile runs and is set back to true afterwards.
							if (!file.exists() || file.length() <= 0) {
								String msg = String.format(
										getResources().getString(R.string.move_file_not_extist),
										m_fileInfoSel.getName());
								MyToast.showMyToast(MoveFileActivity.this, msg, 5000);
								if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {
									if (m_fileInfoSel.getFileLocalType() == 1
											|| m_fileInfoSel.getSyncAction() == 1) {
										MainActivity.m_bNeedDelInList = true;
									} else {
										MainActivity.m_bNeedDelInList = false;
									}
								} else {
									MainActivity.m_bNeedDelInList = true;
								}
								m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
								MainActivity.m_bNeedDelInList = true;
								m_isMoved = true;
								backToMain();
								return;
							}
						}
					} catch (Exception e) {
						Log.i("debug", "Failed to decide whether the file is existed");
					}
					// Destination is the shown folder plus separator plus name. An existing target
					// asks for confirmation first, and otherwise the move starts at once.
					m_moveFile = new File(
							m_pathTextView.getText().toString() + File.separator + m_fileInfoSel.getName());
					if (m_moveFile.exists()) {
						m_strMsg = String.format(
								getResources().getString(R.string.move_file_move_exit_dialog_message),
								m_fileInfoSel.getName());

						doShowFileExistDlg(m_strMsg);
					} else {
						move(m_moveFile);
					}
				}
			}
		});

		// Cancelling restores the sync status saved as the pre-sync status, on the folder record
		// in preview mode or on the item itself, and then closes the screen.
		m_cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
					if (m_strPreviewFolderMove != null) {
						BaseFileInfo folderFileInfo = new FolderFileInfo();
						folderFileInfo = m_fileManager
								.getItemForFilePath(m_fileInfoSel.getFolderPath());
						if (folderFileInfo != null) {
							folderFileInfo.setSyncStatus(folderFileInfo.getPreSyncStatus());
						}

					} else {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
					}
				}
				finish();

			}
		});

		// listview
		m_fileListView.setItemsCanFocus(true);
		m_fileListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Recover data retained across a configuration change
	 */
	private void recoverData() {
		// Set only when the activity is recreated after a configuration change. Its values replace
		// the fields before onResume builds the list.
		MyStoreData storedData = (MyStoreData) getLastCustomNonConfigurationInstance();
		if (storedData != null) {
			m_strCurrentPath = storedData.m_strCurrentPath;
			m_bLoadInProgress = storedData.m_bLoadInProgress;
			m_nameList = storedData.m_nameList;
			m_pathList = storedData.m_pathListh;
			m_bActivityReCreate = true;
			String dlgName = storedData.m_strDlgName;
			m_strMsg = storedData.m_strMsg;
			m_moveFile = storedData.m_moveFile;
			if (dlgName != null) {
				if (dlgName.equals(DLG_FILE_EXIST)) {
					doShowFileExistDlg(m_strMsg);
				} else if (dlgName.equals(DLG_FOLDER_EXIST)) {
					doShowFolderExistDlg(m_strMsg);
				}else if(dlgName.equals(MOUNTED_ERR_DLG)){
					MyDialog.getInstance().showNoSaveDirectoryDialog(this);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("init", SplashActivity.m_isInitial);
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		MyStoreData storeData = new MyStoreData();
		storeData.managerDlg = m_managerDlg;
		if (m_loadFileListTask != null && m_loadFileListTask.getStatus() != AsyncTask.Status.FINISHED) {
			m_loadFileListTask.cancel(true);
			storeData.m_bLoadInProgress = true;
		} else {
			storeData.m_bLoadInProgress = false;
		}
		storeData.m_nameList = m_nameList;
		storeData.m_pathListh = m_pathList;
		if (m_pathTextView != null) {
			storeData.m_strCurrentPath = m_pathTextView.getText().toString();
		}

		if (m_fileExistDlg != null && m_fileExistDlg.isShowing()) {
			storeData.m_strDlgName = DLG_FILE_EXIST;
			storeData.m_strMsg = m_strMsg;
			storeData.m_moveFile = m_moveFile;
		}

		if (m_folderExistDlg != null && m_folderExistDlg.isShowing()) {
			storeData.m_strDlgName = DLG_FOLDER_EXIST;
			storeData.m_strMsg = m_strMsg;
			storeData.m_moveFile = m_moveFile;
		}
		if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
			storeData.m_strDlgName = MOUNTED_ERR_DLG;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}
		return storeData;
	}

	/* judge the SD card is mounted or moved out */
	private boolean checkUsbMounted() {
		// Returns true, meaning the action is blocked, when external storage is not mounted or
		// ConnectionManager reports no SD card. In that case it disables home and back and shows
		// the no-save-directory dialog.
		String state = Environment.getExternalStorageState();
		boolean isMounted = false;
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isMounted = true;
		}

		if (((ConnectionManager.m_bSDCardExists) && isMounted) == false) {
			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
			if (m_serviceBinder != null) {
				MyLog.d(Tag, "checkUsbMounted show m_serviceBinder dialog");
				m_serviceBinder.doShowNoSaveDirectoryDlg();
			} else {
				MyDialog.getInstance().showNoSaveDirectoryDialog(this);
			}
			return true;
		}
		return false;
	}

	/**
	 * The action bar's return button goes through onBackPressed, so it climbs one folder before
	 * leaving the screen.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * when click the item in the listview
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// A clicked row is always a child of the shown folder, so home and back are enabled.
			// The path label is updated before the load finishes.
			if (checkUsbMounted()) {
				return;
			}

			m_homeIma.setHomeButtonEnable(true, getResources().getString(R.string.move_file_home), m_homeIma);
			m_backIma.setBackButtonEnable(true, getResources().getString(R.string.move_file_back), m_backIma);
			m_pathTextView.setText(m_pathList.get(position));

			m_progDailog = ProgressDialog.show(MoveFileActivity.this, "",
					getResources().getString(R.string.loading), true);
			m_loadFileListTask = new LoadFileListTask();
			m_loadFileListTask.execute(m_pathList.get(position));
		}
	};

	/**
	 * Resets the auto-move failure flag and returns to the existing MainActivity, clearing the
	 * activities above it.
	 */
	public void backToMain() {
		if (m_fileManager != null) {
			MyLog.addLog(Tag, "backToMain( ) m_fileManager.failedDuringAutoMove reset to default: false", false);
			m_fileManager.failedDuringAutoMove = false;
		}
		Intent intent = new Intent();
		intent.setClass(MoveFileActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Clears the preview-folder marker before returning to PreviewActivity with CLEAR_TOP.
	 */
	public void backToPreview() {
		m_strPreviewFolderMove = null;
		Intent intent = new Intent();
		intent.setClass(MoveFileActivity.this, PreviewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Type 3 runs moveFileTo on a worker thread, with the destination including the name, and
	 * falls back to extraSDMoveFolder when that fails. Other types first try moveFileTo into the
	 * destination folder. If that fails, they fall through to a free-space check and a cancellable
	 * copy on a worker thread.
	 */
	public void move(final File moveFile) {
		if (m_fileInfoSel.getFileType() == 3) {
			m_moveFileprogDailog = new ProgressDialog(MoveFileActivity.this);
			m_moveFileprogDailog.setTitle(getResources().getString(R.string.move_file_here));
			m_moveFileprogDailog.setMessage(getResources().getString(R.string.move_file_moving));
			m_moveFileprogDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_moveFileprogDailog.setCancelable(false);
			// Consumes the search key so it cannot act on the non-cancelable progress dialog.
			m_moveFileprogDailog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
					return false;
				}

			});
			m_moveFileprogDailog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						// On API 13 and up, rotation is locked with forbitScreenRotate and
						// released with allowScreenRotate on the normal exit paths below.
						if (OSUtils.getAPILevel() >= 13) {
							forbitScreenRotate();
						}
						m_isMoved = m_fileManager.moveFileTo(MoveFileActivity.this, m_fileInfoSel.getFullPathName(),
								m_pathTextView.getText().toString() + File.separator + m_fileInfoSel.getName(),
								m_fileInfoSel.getFileType(), m_fileInfoSel.getName());
						if (m_isMoved) {
							if (m_fileInfoSel.getFileType() == 3) {
								if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {
									if (m_fileInfoSel.getFileLocalType() == 1
											|| m_fileInfoSel.getSyncAction() == 1) {
										MainActivity.m_bNeedDelInList = true;
									} else {
										MainActivity.m_bNeedDelInList = false;
									}

									// before delete file, remove unsync and
									// uploaded file from upload list
									CloudAPIManager.m_synclist.remove(m_fileInfoSel);
									m_fileInfoSel.setSyncStatus(0);
								} else {
									MainActivity.m_bNeedDelInList = true;
								}
								m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
								MainActivity.m_bNeedDelInList = true;
							} else {
								m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
							}
							if (m_moveFileprogDailog != null) {
								m_moveFileprogDailog.dismiss();
								m_moveFileprogDailog = null;
							}
							m_strPreviewFolderMove = null;
							backToMain();
							if (OSUtils.getAPILevel() >= 13) {
								allowScreenRotate();
							}
							return;
						}
						// Reached only when moveFileTo returned false. The preview marker is
						// cleared only if the extraSDMoveFolder fallback succeeds, and the screen
						// returns to main in either case.
						boolean extraSucceed = m_fileManager.extraSDMoveFolder(m_fileInfoSel,
								m_pathTextView.getText().toString() + File.separator + m_fileInfoSel.getName());
						if (extraSucceed) {
							m_strPreviewFolderMove = null;
						}
						if (m_moveFileprogDailog != null) {
							m_moveFileprogDailog.dismiss();
							m_moveFileprogDailog = null;
						}
						backToMain();
						if (OSUtils.getAPILevel() >= 13) {
							allowScreenRotate();
						}
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog.addLog(Tag, "An error occurred during the execution of the thread ： " + e, false);
					}
				}
			}.start();
		} else {
			if (m_strPreviewFolderMove != null) {
				PreviewActivity.bMoveSingleFileInFolder = true;
				// the preview page is removed unless the file stays as a cloud entry
				boolean deleteFile = true;
				BaseFileInfo folderFileInfo = new FolderFileInfo();
				folderFileInfo = m_fileManager.getItemForFilePath(m_fileInfoSel.getFolderPath());
				// Unlike the folder branch, the destination passed here is the folder itself,
				// without the item name.
				m_isMoved = m_fileManager.moveFileTo(MoveFileActivity.this, m_fileInfoSel.getFullPathName(),
						m_pathTextView.getText().toString(), m_fileInfoSel.getFileType(), m_fileInfoSel.getName());
				if (m_isMoved) {
					Long folderSize = m_fileInfoSel.getSize();
					boolean isSyncEnable = !CloudPreferenceInfo.getInstance().getCloudType()
							.equals("Do not sync");
					// True only when sync is on, the folder record was found, and its local type
					// and sync status both differ from 1. It is passed to refreshFolderInfo.
					boolean moveSameFileDeleted = isSyncEnable && folderFileInfo != null
							&& (folderFileInfo.getFileLocalType() != 1
									&& folderFileInfo.getSyncStatus() != 1);

					if (!CloudPreferenceInfo.getInstance().getCloudType()
							.equals("Do not sync")) {
						// Finds the folder's subentry with the same name. If its local type or
						// sync status is 1, the page is dropped from the folder: the page count is
						// reduced when other pages remain, or the whole folder is removed from the
						// sync, temp and search lists. Otherwise the entry is marked with sync
						// action 2 and its preview page is kept. The break stops the loop right
						// after the list may have been modified during iteration.
						if (folderFileInfo != null && folderFileInfo.m_SubFileList != null) {
							for (BaseFileInfo item : folderFileInfo.m_SubFileList) {
								if (item.getName().equals(m_fileInfoSel.getName())) {

									if (item.getFileLocalType() == 1
											|| item.getSyncStatus() == 1) {
										if (folderFileInfo.m_SubFileList.size() > 1) {
											folderFileInfo.m_SubFileList.remove(item);
											folderFileInfo.setCloudFolderPageNum(
													folderFileInfo.getCloudFolderPageNum() - 1);
											m_fileManager.updateFolderPageNum(folderFileInfo);
											if (folderFileInfo.m_syncList != null) {
												if (folderFileInfo.m_syncList.contains(item)) {
													folderFileInfo.m_syncList.remove(item);
												}
											}
										} else {
											CloudAPIManager.m_synclist.remove(folderFileInfo);
											if (m_fileManager.mTempFileList != null) {
												if (m_fileManager.mSearchFileList != null) {
													m_fileManager.mSearchFileList.remove(folderFileInfo);
												}
												m_fileManager.mTempFileList.remove(folderFileInfo);
											}
										}
									} else {

										item.setSyncAction(2);
										deleteFile = false;
									}
									break;
								}

							}

						}
					}
					m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
					m_fileManager.refreshFolderInfo(folderFileInfo, folderSize, getApplicationContext(),
							PreviewActivity.m_nPageNo, moveSameFileDeleted);

					// Page numbers are 1-based, so page n is list index n-1. With 3 pages,
					// removing page 3 leaves 2 pages, page number 3 equals size+1, and it becomes
					// 2. When the page is kept with 3 pages, page 3 moves to 2 and page 1 moves to
					// 2.
					if (PreviewActivity.m_jpglist != null) {

						if (deleteFile) {
							PreviewActivity.m_jpglist.remove(PreviewActivity.m_nPageNo - 1);
						}

						// When the first page changed, the folder is pushed to the head of
						// FileManager.m_list while holding its monitor, and any threads waiting on
						// that list are woken.
						if (PreviewActivity.m_nPageNo == 1) {
							synchronized (FileManager.m_list) {
								m_fileManager.m_list.addFirst(folderFileInfo);
								m_fileManager.m_list.notifyAll();
							}
						}

						if (!CloudPreferenceInfo.getInstance().getCloudType()
								.equals("Do not sync")) {
							if (deleteFile) {
								if (PreviewActivity.m_nPageNo == PreviewActivity.m_jpglist.size() + 1) {
									PreviewActivity.m_nPageNo--;
								}
							} else {
								if (PreviewActivity.m_nPageNo >= PreviewActivity.m_jpglist.size()) {
									if (PreviewActivity.m_jpglist.size() != 1) {
										PreviewActivity.m_nPageNo--;
									}
								} else if (PreviewActivity.m_nPageNo < PreviewActivity.m_jpglist.size()) {
									PreviewActivity.m_nPageNo++;
								}
							}
						} else {
							if (PreviewActivity.m_nPageNo == PreviewActivity.m_jpglist.size() + 1) {
								PreviewActivity.m_nPageNo--;
							}
						}
						if (!CloudPreferenceInfo.getInstance().getCloudType()
								.equals("Do not sync")) {
							if (folderFileInfo != null) {
								folderFileInfo.setSyncStatus(folderFileInfo.getPreSyncStatus());
							}
						}
						backToPreview();
					} else {
						backToMain();
					}

					return;
				}
			} else {
				m_isMoved = m_fileManager.moveFileTo(MoveFileActivity.this, m_fileInfoSel.getFullPathName(),
						m_pathTextView.getText().toString(), m_fileInfoSel.getFileType(), m_fileInfoSel.getName());
				if (m_isMoved) {
					if (!CloudPreferenceInfo.getInstance().getCloudType()
							.equals("Do not sync")) {
						if (m_fileInfoSel.getFileLocalType() == 1
								|| m_fileInfoSel.getSyncAction() == 1) {
							MainActivity.m_bNeedDelInList = true;
						} else {
							MainActivity.m_bNeedDelInList = false;
						}

						// before delete file, remove unsync and upload
						// successful file from upload list
						CloudAPIManager.m_synclist.remove(m_fileInfoSel);
						m_fileInfoSel.setSyncStatus(0);
					} else {
						MainActivity.m_bNeedDelInList = true;
					}

					m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
					MainActivity.m_bNeedDelInList = true;
					backToMain();
					return;

				}
			}
			// Free space is available blocks times block size, computed as a long. For example,
			// 1000 blocks × 4096 gives 4,096,000 bytes. If StatFs throws, freeSize stays 0 and any
			// positive m_fileSize shows the disk-full toast.
			long freeSize = 0;
			try {
				final StatFs stats = new StatFs(m_pathTextView.getText().toString());
				long avaiBlocks = stats.getAvailableBlocks();

				freeSize = avaiBlocks * stats.getBlockSize();
			} catch (IllegalArgumentException e) {
				Log.e("debug", "Failed to get the free space on the SD card.", e);
				e.printStackTrace();
			}

			if (freeSize < m_fileSize) {
				MyToast.showMyToast(this, getResources().getString(R.string.move_file_disk_full), 5000);
			} else {
				m_isMoving = true;
				m_moveFileprogDailog = new ProgressDialog(MoveFileActivity.this);
				m_moveFileprogDailog.setTitle(getResources().getString(R.string.move_file_here));
				m_moveFileprogDailog.setMessage(getResources().getString(R.string.move_file_moving));
				m_moveFileprogDailog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_moveFileprogDailog.setCancelable(false);

				// Cancel sets the pause flag for the copy thread, closes this dialog, and shows a
				// waiting dialog until copyFile returns.
				m_moveFileprogDailog.setButton3(getResources().getString(R.string.input_button_cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bCopyPause = true;
								dialog.cancel();
								m_deleteFileDialog = ProgressDialog.show(MoveFileActivity.this, "",
										getResources().getString(
												R.string.environment_settings_db_update_progress), true);
							}

						});
				new Thread() {
					@Override
					public void run() {
						try {
							if (OSUtils.getAPILevel() >= 13) {
								forbitScreenRotate();
							}

							m_isMoved = m_fileManager.copyFile(m_fileInfoSel.getFullPathName(),
									m_pathTextView.getText().toString(), 4);

							// Both dialogs are closed as soon as copyFile returns, whatever the
							// result.
							if (m_deleteFileDialog != null) {
								m_deleteFileDialog.cancel();
							}

							m_moveFileprogDailog.cancel();

							// On success, type 1 gets a gallery update for its new path. The size
							// is read before deleteFile removes the source record.
							if (m_isMoved) {
								if (m_fileInfoSel.getFileType() == 1
										|| m_fileInfoSel.getFileType() == 3) {
									if (m_fileInfoSel.getFileType() == 1)
										FileManager.updateInfoToGallery(MoveFileActivity.this,
												m_fileInfoSel.getFullPathName(),
												m_pathTextView.getText().toString() + File.separator
														+ m_fileInfoSel.getName(),
												m_fileInfoSel.getName());
								}
								Long size = m_fileInfoSel.getSize();
								if (!CloudPreferenceInfo.getInstance().getCloudType()
										.equals("Do not sync")) {
									if (m_fileInfoSel.getFileLocalType() == 1
											|| m_fileInfoSel.getSyncAction() == 1) {
										MainActivity.m_bNeedDelInList = true;
									} else {
										MainActivity.m_bNeedDelInList = false;
									}
								}else{
									MainActivity.m_bNeedDelInList = true;
								}
								m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
								MainActivity.m_bNeedDelInList = true;

								// In preview mode, the same page-list bookkeeping as the
								// moveFileTo branch is applied, without the per-entry sync lookup,
								// and refreshFolderInfo is passed false.
								if (m_strPreviewFolderMove != null) {
									BaseFileInfo folderFileInfo = new FolderFileInfo();
									folderFileInfo = m_fileManager
											.getItemForFilePath(m_fileInfoSel.getFolderPath());
									m_fileManager.refreshFolderInfo(folderFileInfo, size, getApplicationContext(),
											PreviewActivity.m_nPageNo, false);
									if (PreviewActivity.m_jpglist != null) {
										PreviewActivity.m_jpglist.remove(PreviewActivity.m_nPageNo - 1);
									}
									if (PreviewActivity.m_nPageNo == 1) {
										synchronized (FileManager.m_list) {
											m_fileManager.m_list.addFirst(folderFileInfo);
											m_fileManager.m_list.notifyAll();
										}

									}

									if (PreviewActivity.m_jpglist != null
											&& PreviewActivity.m_nPageNo == PreviewActivity.m_jpglist.size() + 1) {
										PreviewActivity.m_nPageNo--;
									}
									m_isMoving = false;
									if (OSUtils.getAPILevel() >= 13) {
										allowScreenRotate();
									}
									if (PreviewActivity.m_jpglist != null) {
										backToPreview();
									} else {
										backToMain();
									}

									return;
								}
								m_isMoving = false;
								if (OSUtils.getAPILevel() >= 13) {
									allowScreenRotate();
								}
								backToMain();
								return;

							}

							// A failed copy that the user did not cancel closes the screen and
							// posts toastMsg to show the no-save-directory dialog. A cancelled
							// copy only resets the pause flag for the next attempt.
							if (m_isMoved == false && m_bCopyPause == false) {
								PreviewActivity.bMoveSingleFileInFolder = false;
								finish();
								progressHandler.post(toastMsg);

							}else if(m_bCopyPause == true){
								m_bCopyPause = false;
								PreviewActivity.bMoveSingleFileInFolder = false;
							}

							m_isMoving = false;
							if (OSUtils.getAPILevel() >= 13) {
								allowScreenRotate();
							}
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e,
									false);
						}
					}
				}.start();
				// The dialog is shown after the thread starts. Its key listener swallows the first
				// search key press and a long menu press.
				m_moveFileprogDailog.show();
				m_moveFileprogDailog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
							return true;
						}
						if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
							return true;
						}
						return false;
					}

				});

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		curContext = this;
		
		if (checkUsbMounted()) {
			return;
		}

		if (m_pathTextView.getText() != null && m_pathTextView.getText().toString() != null
				&& !m_pathTextView.getText().toString().equals(m_rootPath)) {
			m_homeIma.setHomeButtonEnable(true, getResources().getString(R.string.move_file_home), m_homeIma);
			m_backIma.setBackButtonEnable(true, getResources().getString(R.string.move_file_back), m_backIma);
			m_moveButton.setEnabled(true);
		}

		try {
			File file = new File(m_pathTextView.getText().toString());
			if (!file.exists()) {
				m_progDailog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
				m_loadFileListTask = new LoadFileListTask();
				m_loadFileListTask.execute(m_rootPath);
				m_pathTextView.setText(m_rootPath);
				m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
				m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
			} else if (m_bActivityReCreate && !m_bLoadInProgress) {
				m_adapter = new FileListAdapter(this, m_pathTextView.getText().toString(), false);
				m_fileListView.setAdapter(m_adapter);
				m_adapter.setList(m_nameList);
				m_adapter.notifyDataSetChanged();
			} else {
				m_adapter = new FileListAdapter(this, m_pathTextView.getText().toString(), true);
				m_progDailog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
				m_fileListView.setAdapter(m_adapter);
			}
		} catch (Exception e) {
			Log.i("debug", "fail to decide whether the folder exist");
		}
		m_bActivityReCreate = false;
		m_bLoadInProgress = false;

	}

	/**
	 * Synchronized so that writes from different callers are ordered. The log line prints the
	 * value before the change.
	 */
	private synchronized void setBackAvailable(boolean available) {
		Log.i(Tag, "isBackAvailable value : " + isBackAvailable);
		isBackAvailable = available;
	}

	@Override
	public void onBackPressed() { // call onBackPressed to go UP path
		if (isBackAvailable == false) {
			MyLog.addLog(Tag, "isBackAvailable == false!", false);
			Log.d(Tag, "isBackAvailable == false!");
			return;

		}
		setBackAvailable(false);
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			finish();
			return;
		}

		File filePath = null;
		if (m_pathTextView.getText() != null) {
			String tempPath = m_pathTextView.getText().toString();
			filePath = new File(tempPath);
		}
		/* update m_homeIma and m_backIma state */
		if (filePath != null && filePath.getParentFile().getAbsolutePath() != null
				&& filePath.getParentFile().getAbsolutePath().toString().equals(m_rootPath)) {
			m_homeIma.setHomeButtonEnable(false, getResources().getString(R.string.move_file_home), m_homeIma);
			m_backIma.setBackButtonEnable(false, getResources().getString(R.string.move_file_back), m_backIma);
		}

		if (filePath != null && !m_pathTextView.getText().toString().equals(m_rootPath)) {
			m_progDailog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
			m_loadFileListTask = new LoadFileListTask();
			m_loadFileListTask.execute(filePath.getParentFile().getAbsolutePath());
			m_pathTextView.setText(filePath.getParentFile().getAbsolutePath());
			setBackAvailable(true);
		} else {
			if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
				if (m_strPreviewFolderMove != null) {
					BaseFileInfo folderFileInfo = new FolderFileInfo();
					folderFileInfo = m_fileManager
							.getItemForFilePath(m_fileInfoSel.getFolderPath());
					if (folderFileInfo != null) {
						folderFileInfo.setSyncStatus(folderFileInfo.getPreSyncStatus());
					}

				} else {
					m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
				}
				m_fileInfoSel.setPreSyncStatus(0);
			}
			super.onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (m_progDailog != null) {
			m_progDailog.dismiss();
		}

	}

	/**
	 * A missing source folder has its record deleted and the screen returns to main. An existing
	 * destination asks for confirmation. Otherwise the destination folder is created with mkdir
	 * before move() runs.
	 */
	public void singleMoveFolder(BaseFileInfo selectedFile) {

		m_moveFile = new File(selectedFile.getFullPathName());
		try {
			if (!m_moveFile.exists()) {
				String msg = String.format(getResources().getString(R.string.move_file_not_extist),
						selectedFile.getName());
				MyToast.showMyToast(MoveFileActivity.this, msg, 5000);
				m_fileManager.deleteFile(MoveFileActivity.this, m_fileInfoSel);
				m_isMoved = true;
				backToMain();
				return;
			}
		} catch (Exception e) {
			Log.i("debug", "Failed to decide whether the file is existed");
		}
		File moveFile = new File(m_pathTextView.getText().toString() + File.separator + selectedFile.getName());
		if (moveFile.exists()) {
			m_strMsg = String.format(getResources().getString(R.string.move_file_move_exit_dialog_message),
					selectedFile.getName());
			doShowFolderExistDlg(m_strMsg);
		} else {
			moveFile.mkdir();
			move(m_moveFile);
		}

	}

	/**
	 * do show dialog
	 */
	private void doShowFileExistDlg(String msg) {
		Dialog dlg;
		AlertDialog.Builder builder = null;

		builder = new AlertDialog.Builder(MoveFileActivity.this);

		builder.setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title));
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String fullPathName = m_fileInfoSel.getFullPathName();
				File deletedFile = new File(fullPathName);
				try {
					if (m_moveFile.exists() && deletedFile.exists()) {
						m_moveFile.delete();
					}
				} catch (Exception e) {
					Log.i("debug", "Failed to deleted the file existed");
				}
				if (m_fileInfoSel.getFileType() == 1) {
					if (!m_fileManager.deleteFromGallery(MoveFileActivity.this, m_moveFile.getAbsolutePath(),
							m_fileInfoSel)) {
						Log.e("debug", "Failed to register to gallery");
						MyLog.e("debug", "Failed to register to gallery");
					}
				}
				move(m_moveFile);
			}
		});

		builder.setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		dlg = builder.create();
		m_fileExistDlg = (AlertDialog) dlg;
		m_fileExistDlg.show();

	}

	/**
	 * do show folder dialog
	 */
	private void doShowFolderExistDlg(String msg) {
		Dialog dlg;
		AlertDialog.Builder builder = null;

		builder = new AlertDialog.Builder(MoveFileActivity.this);

		builder.setTitle(getResources().getString(R.string.move_file_move_exit_dialog_title));
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				move(m_moveFile);
			}
		});

		builder.setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
					if (m_strPreviewFolderMove != null) {
						BaseFileInfo folderFileInfo = new FolderFileInfo();
						folderFileInfo = m_fileManager
								.getItemForFilePath(m_fileInfoSel.getFolderPath());
						if (folderFileInfo != null) {
							folderFileInfo.setSyncStatus(folderFileInfo.getPreSyncStatus());
						}

					} else {
						m_fileInfoSel.setSyncStatus(m_fileInfoSel.getPreSyncStatus());
					}
				}
				backToMain();
			}
		});

		dlg = builder.create();
		m_folderExistDlg = (AlertDialog) dlg;
		m_folderExistDlg.show();

	}

	/**
	 * Holds the views of one row of the folder list
	 * 
	 */
	static class ViewHolder {
		TextView text01;
		ImageView icon;
	}

	/**
	 * the filelistadapter extended by the baseadapter
	 * 
	 */
	public class FileListAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;
		private ArrayList<String> list = null;
		public Context m_context;

		public FileListAdapter(Context c, String path, boolean create) {
			m_context = c;
			m_inflater = LayoutInflater.from(c);

			if (create) {
				m_loadFileListTask = new LoadFileListTask();
				m_loadFileListTask.execute(path);
			}
		}

		public void setList(ArrayList<String> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			if (list != null) {
				return this.list.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Bitmap bitmap;
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.folders_listitems, null);
				holder = new ViewHolder();
				holder.text01 = (TextView) convertView.findViewById(R.id.folder_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.folder_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (list != null && list.size() >= position) {
				String filePath = list.get(position);

				holder.text01.setText(filePath);
				holder.text01.setTextColor(getResources().getColor(R.color.title_text_black));
				// The folder icon is decoded from resources again for every row that is bound.
				bitmap = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.folder);
				holder.icon.setImageBitmap(bitmap);

			}
			return convertView;
		}
	}

	/**
	 * Loads the visible sub folders of a path in the background
	 * 
	 */
	class LoadFileListTask extends AsyncTask<String, Void, Void> {
		ArrayList<String> list = null;

		@Override
		protected void onPostExecute(Void result) {
			m_adapter.setList(list);
			m_adapter.notifyDataSetChanged();
			if (m_progDailog != null) {
				m_progDailog.dismiss();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			m_pathList = new ArrayList<String>();
			list = new ArrayList<String>();
			m_nameList = new ArrayList<String>();
			PreferenceInfo info = PreferenceManager.getInstance(MoveFileActivity.this).getInfo();
			String dataPath = new String(info.getDataPath());
			try {
				String path = params[0];
				File root = new File(path);
				// only folders are listed
				File[] filelist = root.listFiles();
				if (null == filelist) {
					MyLog.d(Tag, Tag + ",filelist = null");
				} else {
					// Only non-hidden directories are kept, skipping the data path itself
					// (ignoring case) and any folder named after the package. They are sorted with
					// FileComparator(5) first.
					Arrays.sort(filelist, new FileManager.FileComparator(5));
					for (File file : filelist) {

						if ((!file.getAbsolutePath().equalsIgnoreCase(dataPath)) && file.isDirectory()
								&& !file.isHidden() && !file.getName().equalsIgnoreCase(getPackageName())) {
							list.add(file.getName());
							m_nameList.add(file.getName());

							m_pathList.add(file.getAbsolutePath());
						}
					}
				}
			} catch (Exception e) {
				// Any failure while listing shows the no-save-directory dialog through the
				// main-thread handler.
				progressHandler.post(toastMsg);
			}

			return null;
		}
	}

	/**
	 * Snapshot passed from onRetainCustomNonConfigurationInstance to recoverData. Together with
	 * the StoreData base, it carries the list, path, load flag and open conflict dialog across
	 * recreation.
	 */
	private class MyStoreData extends StoreData {
		public boolean m_bLoadInProgress;
		public ArrayList<String> m_nameList;
		public ArrayList<String> m_pathListh;
		public String m_strCurrentPath;
		public String m_strDlgName;
		public String m_strMsg;
		public File m_moveFile;

	}
}
