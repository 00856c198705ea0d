/*
 * Shows the shared file list in a selectable mode in which tapped rows are checked into
 * MainActivity.m_edit_list, optionally filtered by a search box, and lets the user delete or move
 * the checked entries. Delete goes through a confirmation or choice dialog, then a background
 * thread (m_delthread) calls FileManager.deleteMultiFile and posts the result back through
 * upateUIhandler. On API 30 and higher, move opens a document-tree picker; onActivityResult starts
 * a worker that waits for window focus, then startMultipleMove walks the selection and pauses on
 * multipleMoveLockObject while an overwrite dialog is answered on the main thread. Below API 30
 * the move is handed to MoveFileActivityExtendsActicity, and onResume rebuilds the list when that
 * activity reports a move. Across configuration changes, the search text, the loading state and
 * the open dialog travel in MyStoreData from onRetainCustomNonConfigurationInstance back into
 * onCreate.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyAlertDialogFragment;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EditActivity extends ServiceBindActivity {

	private static final String Tag = "EditActivity";

	/**
	 * Static holder filled only by getEditInstance.
	 */
	private static EditActivity edtiInstanceActivity = null;

	/**
	 * Set to the running activity in onResume and cleared in onBackPressed, so other classes can
	 * tell whether the edit screen is live.
	 */
	public static Context m_editContext = null;

	private ListView m_listView;

	public static EditText m_editSearchEdit;

	/**
	 * Set to true whenever a search keystroke rebuilds the adapter;
	 * onRetainCustomNonConfigurationInstance combines it with the search task status to decide
	 * whether loading was still in progress.
	 */
	public static boolean m_bChange;

	/**
	 * Created while the activity is constructed on the main thread, so the delete and move worker
	 * threads post every UI change through this handler.
	 */
	private Handler upateUIhandler = new Handler();

	/**
	 * Static so that code outside the activity can reach the buttons; onBackPressed nulls both
	 * buttons again before finishing.
	 */
	public static Button button_delete = null;

	public static Button button_move = null;

	private FileManager m_fileManager;

	private ProgressDialog m_pDialog = null;

	/**
	 * Static so that it outlives a configuration change: loadStoreData in the recreated activity
	 * checks whether the thread is still alive and keeps a progress dialog up until it ends.
	 */
	private static Thread m_delthread;

	private AlertDialog alertDelDlg = null;

	private AlertDialog DelErrDlg = null;

	/**
	 * Written by the delete worker thread and read later in the runnable that thread posts to the
	 * main thread.
	 */
	private boolean m_bDeleteFileSuccessful = true;

	/**
	 * Number of selected units: file type 3 adds its page count and every other entry adds 1. For
	 * example, one type-3 entry with 5 pages plus one other entry gives 6. The fail dialogs
	 * compare this with FileManager.m_nMultiDeleteFailCount to choose the single or multiple
	 * message.
	 */
	private int m_nMultiFilesCount = 0;

	private RelativeLayout m_layout_search;

	private MyStoreData m_data = null;

	private MainActivity m_mainActivityRef = null;

	/**
	 * Re-entry guard for onBackPressed; it is cleared on entry and restored on every path that
	 * stays in the activity.
	 */
	private boolean isBackAvailable = true;

	/**
	 * Volatile because TimeThread sets it back from a background thread one second after a delete
	 * click.
	 */
	private volatile boolean clickFlag = true;

	private Dialog m_moveFailDlg;

	private Dialog m_deleteFailDlg;

	/**
	 * Handed to customizedActionBar so that the return icon behaves like the back key.
	 */
	private View.OnClickListener backListener = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private boolean mSearchViewVisible = false;

	/**
	 * Clearing the text first fires the TextWatcher, which leaves search mode and rebuilds the
	 * full list before the bar is hidden and the keyboard dismissed.
	 */
	private View.OnClickListener mSearchCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			mSearchViewVisible = false;
			m_editSearchEdit.setText("");
			m_layout_search.setVisibility(View.GONE);
			EditActivity.this.setProgressBarIndeterminateVisibility(false);
			EditActivity.this.showActionBar();
			InputMethodManager mInputMethodService = (InputMethodManager) EditActivity.this
			        .getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodService.hideSoftInputFromWindow(
					m_editSearchEdit.getApplicationWindowToken(), 0);
		}
	};

	/**
	 * Toggles the tapped row's checkbox and mirrors the new state into both the BaseFileInfo and
	 * the shared selection map.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			CheckBox cBox = ((MainActivity.ViewHolder) view.getTag()).cBox;
			if (cBox != null) {
				cBox.setChecked(!cBox.isChecked());
				baseFileInfo = m_fileManager.getItem(position);
				baseFileInfo.setCheck(cBox.isChecked());
				if (baseFileInfo.isChecked()) {

					// Entries with sync action 2 are keyed by remote path and all others by full
					// local path. Removal below must use the same key, or the entry stays
					// selected.
					if (baseFileInfo.getSyncAction() == 2) {
						MainActivity.m_edit_list.put(baseFileInfo.getRemotePath(),
								baseFileInfo);
					} else {
						MainActivity.m_edit_list.put(baseFileInfo.getFullPathName(),
								baseFileInfo);

					}
				} else {
					if (baseFileInfo.getSyncAction() == 2) {
						MainActivity.m_edit_list.remove(baseFileInfo.getRemotePath());
					} else {
						MainActivity.m_edit_list.remove(baseFileInfo.getFullPathName());
					}
				}
			}
		}
	};

	/**
	 * Keeps a search snapshot list in FileManager and rebuilds the adapter for each text change.
	 */
	TextWatcher searchTextChangeListener = new TextWatcher() {
		private CharSequence temp;

		private String lastString = null;

		public void afterTextChanged(Editable arg0) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An identical string, for example from setText with the same content, is ignored so
			// that the list is not rebuilt for nothing.
			if (lastString != null && lastString.equals(s.toString())) {
				return;
			}

			// Only the transition from empty to non-empty takes a fresh clone of mTempFileList;
			// later keystrokes keep filtering the same snapshot.
			if (!s.toString().equals("")) {
				MainActivity.m_bSearchMode = true;
				if ((lastString == null) || (lastString.equals(""))) {
					if (null != FileManager.mSearchFileList) {
						FileManager.mSearchFileList.clear();
						FileManager.mSearchFileList = null;
					}
					FileManager.mSearchFileList = (ArrayList<BaseFileInfo>) FileManager.mTempFileList
							.clone();
				}
			} else if (s.toString().equals("")) {
				// Search mode ends and the snapshot is dropped only when the previous text was
				// non-empty, so repeated empty events do nothing.
				if ((lastString != null) && (!lastString.equals(""))) {
					if (null != FileManager.mSearchFileList) {
						FileManager.mSearchFileList.clear();
						FileManager.mSearchFileList = null;
					}
					MainActivity.m_bSearchMode = false;
				}
			}

			lastString = s.toString();
			// The adapter is rebuilt only when no retained state is pending (m_data is cleared in
			// onResume) and a MainActivity reference is known; otherwise only the search-mode
			// bookkeeping above takes effect.
			if (m_data == null && m_mainActivityRef != null) {
				m_bChange = true;
				String searchString = s.toString();
				MainActivity.m_adapter = m_mainActivityRef.getFileInfoListAdapter(
				        EditActivity.this, searchString, false);
				// The spinner turned on here is turned off by the search cancel, the search menu
				// toggle, back handling and the loadStoreData waiter.
				EditActivity.this.setProgressBarIndeterminateVisibility(true);
				m_listView.setAdapter(MainActivity.m_adapter);
			}

		}
	};

	/**
	 * When the system search UI is cancelled or dismissed, the in-layout search bar is shown again
	 * and given focus.
	 */
	private SearchManager.OnCancelListener cancelListener = new SearchManager.OnCancelListener() {
		public void onCancel() {
			m_layout_search.setVisibility(View.VISIBLE);
			if (m_editSearchEdit != null) {
				m_editSearchEdit.requestFocus();
			}
		}
	};

	private SearchManager.OnDismissListener dismissListener = new SearchManager.OnDismissListener() {
		public void onDismiss() {
			m_layout_search.setVisibility(View.VISIBLE);
			if (m_editSearchEdit != null) {
				m_editSearchEdit.requestFocus();
			}
		}
	};

	/**
	 * Set when the user cancels an overwrite prompt with the checkbox ticked; every remaining item
	 * in that move run is then skipped and unchecked.
	 */
	private boolean m_bIsAllCancel = false;

	/**
	 * Counts items that failed to move for lack of free space during one run; startMultipleMove
	 * resets it.
	 */
	private int m_largeFileNumber = 0;

	/**
	 * Set when the user confirms an overwrite with the checkbox ticked, so later name clashes in
	 * the same run are overwritten without asking.
	 */
	private boolean isEverCovered = false;

	/**
	 * Set when a source file fails judgeSrcFile; the generic move error dialog is then shown after
	 * the loop.
	 */
	private boolean m_bShowErrorInfo = false;

	private AlertDialog.Builder m_fileExitDlg = null;

	/**
	 * The destination tree picked by the user, resolved again for each item in startMultipleMove.
	 */
	private DocumentFile df = null;
	/**
	 * Monitor for the handshake between the move worker, which waits on it, and the overwrite
	 * dialog buttons, which notify it.
	 */
	private static Object multipleMoveLockObject = new Object();

	private CheckBox checkBox;
	private View view;
	public static AlertDialog m_fileDlg;
	/**
	 * Created on the main thread; showMultipleDialog runs on the move worker and sends a message
	 * here so that the dialog is created and shown on the main thread.
	 */
	private Handler mulitpeCoveHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			m_fileDlg = m_fileExitDlg.create();
			m_fileDlg.show();
		};
	};

	private static Thread multipleMoveThread;
	/**
	 * Polled by the move worker; onWindowFocusChanged sets it once the activity regains focus
	 * after the picker returns.
	 */
	private volatile boolean drawOver;
	/**
	 * Non-null only between the picker result and the moment the worker sees drawOver; while it is
	 * set, focus changes release the worker.
	 */
	private Intent safReturnIntent;

	private ProgressDialog m_moveFileprogDailog;

	public static CloudAPIManager m_camManager = null;

	private BaseFileInfo baseFileInfo;

	/**
	 * Request code for the document-tree picker, matched in onActivityResult.
	 */
	private final static int MOVE = 0;

	public static final int DELETE_FAIL = 101;

	/**
	 * Fills the static holder on the first call and returns that same object on every later call.
	 */
	public static EditActivity getEditInstance() {
		if (edtiInstanceActivity == null) {
			edtiInstanceActivity = new EditActivity();
		}

		return edtiInstanceActivity;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restores the initialisation flag saved by onSaveInstanceState before it is tested below.
		if (!SplashActivity.m_isInitial) {
			SplashActivity.m_isInitial = savedInstanceState.getBoolean("init");
		}

		MyLog.d(Tag, "onCreate");
		// Must be requested before setContentView, because window features cannot be added once
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		// Without initialisation the activity finishes, but the rest of onCreate still runs, so
		// the code below must tolerate that.
		if (!SplashActivity.m_isInitial) {
			MyLog.d(Tag, "SplashActivity.m_isInitial");
			finish();
		}

		// Chrome OS and extra large screens may rotate freely
		final boolean isLargeOrChromeOS = OSUtils.IsChromeOS()
		        || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		if (isLargeOrChromeOS) {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} catch (IllegalStateException e) {
				MyLog.d(Tag,
				        "setRequestedOrientation() IllegalStateException");
			}
		} else {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} catch (IllegalStateException e) {
				MyLog.d(Tag,
				        "setRequestedOrientation() IllegalStateException");
			}
		}

		setContentView(R.layout.editactivity);
		m_camManager = CloudAPIManager.getInstance(this);

		customizedActionBar(R.string.scanner_select, R.drawable.icon1,
		        R.drawable.return_unpressed, true, backListener);
		// The spinner mirrors whether FileManager is still adding files when the screen opens.
		showProgressBar(FileManager.m_bAdding);

		button_delete = (Button) findViewById(R.id.fushu_delete);
		button_move = (Button) findViewById(R.id.fushu_move);

		button_delete.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				// Delete needs external storage present and mounted; otherwise the
				// no-save-directory dialog is shown and nothing else happens.
				if (!ConnectionManager.m_bSDCardExists
				        || !Environment.getExternalStorageState().equals(
				                Environment.MEDIA_MOUNTED)) {
					MyLog
					        .d(Tag,
					                "button_delete show no save dialog");
					MyDialog.getInstance().showNoSaveDirectoryDialog(
					        EditActivity.this);
					return;
				}
				m_bDeleteFileSuccessful = true;
				if (MainActivity.m_edit_list.size() == 0) {
					return;
				}
				// Ignores taps that arrive while the one-second debounce is active.
				if (!clickFlag) {
					MyLog
					        .addLog(Tag,
					                "Does not allow the continuous click!",
					                false);
					Log.d(Tag, "Does not allow the continuous click");
					return;
				}

				setClickFlag(false);

				// Counters read by doShowDeleteFailDialog are reset here so that the totals
				// describe only this delete.
				FileManager.m_nMultiDeleteFailCount = 0;
				FileManager.m_bLocalFileDelFail = false;
				m_nMultiFilesCount = 0;
				if (MainActivity.m_edit_list != null) {
					Set<Map.Entry<String, BaseFileInfo>> mFileInfoEntryset = MainActivity.m_edit_list
					        .entrySet();
					for (Map.Entry<String, BaseFileInfo> mFileInfoEntry : mFileInfoEntryset) {
						BaseFileInfo mFileInfo = mFileInfoEntry.getValue();

						if (mFileInfo.getFileType() == 3) {
							m_nMultiFilesCount += mFileInfo.getTotalPages();
						} else {
							m_nMultiFilesCount += 1;
						}
					}
				}

				doShowDelFileDlg();

				// Blocks repeated clicks on the delete button for one second.
				try {
					// If the timer thread cannot start, the flag is restored at once so that the
					// button is not locked.
					new TimeThread().start();
				} catch (Throwable e) {
					setClickFlag(true);
					e.printStackTrace();
				}
			}
		});

		button_move.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!ConnectionManager.m_bSDCardExists
				        || !Environment.getExternalStorageState().equals(
				                Environment.MEDIA_MOUNTED)) {
					MyDialog.getInstance().showNoSaveDirectoryDialog(
							EditActivity.this);
					return;
				}

				if (MainActivity.m_edit_list.size() == 0) {
					return;
				}

				// Checks run in order: any entry with sync action 2 (other than type 4), then any
				// type-4 entry, then any entry that is syncing. The first match shows a message
				// and stops the move.
				if (editListContainCloudFile()) {
					String mCloudFileCannot_move = getResources()
							.getString(
									R.string.cloud_file_cannot_move);

					MyToast.showMyToastOrDialog(
							curContext, mCloudFileCannot_move,
							true, 5000);

				} else if (editListContainFolderNormal()) {
					String mCloudFileFolderMove = getResources()
							.getString(R.string.cloud_file_folder_move);
					MyToast.showMyToast(
							curContext, mCloudFileFolderMove,
							true, 5000);

				} else {
					for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
						if (info.getFileType() != 4) {
							if (m_camManager.isSyncFile(info)) {
								String mCantOperateDuringDownload = getResources()
										.getString(
												R.string.err_msg_opt_file_download);

								// Sync actions 1 and 6 get the upload-specific message; every
								// other syncing entry gets the download message.
								if (info.getSyncAction() == 1
												|| info.getSyncAction() == 6) {
									mCantOperateDuringDownload = getResources()
											.getString(
													R.string.err_msg_opt_file_upload);
								}

								MyToast.showMyToastOrDialog(
										curContext, mCantOperateDuringDownload, true,
										5000);

								return;
							}
						}
					}

					// Moving proceeds only if at least one selected entry is a local, non-syncing,
					// non-type-4 file.
					if (editListContainLocalFile()) {
						// AUTO MOVE
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							// Counters are reset and recounted exactly as in the delete handler,
							// because doShowMoveFailDialog compares them after the run.
							FileManager.m_nMultiDeleteFailCount = 0;
							FileManager.m_bLocalFileDelFail = false;
							m_nMultiFilesCount = 0;
							if (MainActivity.m_edit_list != null) {
								Set<Map.Entry<String, BaseFileInfo>> mFileInfoEntryset = MainActivity.m_edit_list
										.entrySet();
								for (Map.Entry<String, BaseFileInfo> mFileInfoEntry : mFileInfoEntryset) {
									BaseFileInfo mFileInfo = mFileInfoEntry
											.getValue();

									if (mFileInfo.getFileType() == 3) {
										m_nMultiFilesCount += mFileInfo
												.getTotalPages();
									} else {
										m_nMultiFilesCount += 1;
									}
								}
							}

							// Issues specifyHostAsync with empty host values and a no-op
							// completion listener before the picker opens.
							if (m_serviceBinder != null) {
								m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
									public void OnSpecifyHostAsyncCompleted() {
									}
								};
								m_serviceBinder.specifyHostAsync("", "", 0,
										false, false);
							}
							// Lets the user choose a destination folder through the Storage Access
							// Framework; the chosen tree arrives in onActivityResult under request
							// code MOVE.
							Intent intent = new Intent(
									Intent.ACTION_OPEN_DOCUMENT_TREE);
							startActivityForResult(intent, MOVE);
						}
						// MANUAL MOVE
						else {
							// Below API 30 a separate activity does the move; when the user comes
							// back, onResume checks MoveFileActivityExtendsActicity.m_isMultiMoved
							// to refresh the list.
							Intent intent = new Intent(EditActivity.this,
									MoveFileActivityExtendsActicity.class);
							startActivity(intent);
						}
					}
				}
			}
		});

		m_layout_search = (RelativeLayout) findViewById(R.id.SearchLayout02);
		m_editSearchEdit = (EditText) findViewById(R.id.txt_query_prefill01);
		Button searCacnelButton = (Button) findViewById(R.id.btn_search_cancel01);
		searCacnelButton.setOnClickListener(mSearchCancelListener);

		if (!isLargeOrChromeOS && OSUtils.getAPILevel() >= 21) {
			m_editSearchEdit.setHintTextColor(Color.GRAY);
		}

		if (!isLargeOrChromeOS && MainActivity.m_bThemeDark) {
			m_editSearchEdit.setTextColor(getResources().getColor(
			        R.color.title_text_black));
		}

		m_listView = (ListView) findViewById(R.id.listview1);
		// The system SearchManager's cancel and dismiss callbacks bring back the in-layout search
		// bar.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchManager.setOnCancelListener(cancelListener);
		searchManager.setOnDismissListener(dismissListener);

		getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
		                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Bundle bundle = this.getIntent().getExtras();

		m_fileManager = FileManager.getInstance(this);
		// Returns whatever onRetainCustomNonConfigurationInstance handed over before recreation; a
		// non-null value means this is a configuration change rather than a fresh launch.
		m_data = (MyStoreData) getLastCustomNonConfigurationInstance();

		if (m_data != null) {
			loadStoreData();
			setEditButton();
		} else {
			// A fresh launch starts with disabled-looking buttons; setEditButton in onResume
			// corrects them if the selection is not empty.
			button_delete.setCompoundDrawablesWithIntrinsicBounds(null,
			        this.getResources().getDrawable(
			                R.drawable.multidelete_disabled), null, null);
			button_move.setCompoundDrawablesWithIntrinsicBounds(null,
			        this.getResources().getDrawable(
			                R.drawable.multimove_disabled), null, null);
			button_delete.setTextColor(Color.GRAY);
			button_move.setTextColor(Color.GRAY);

			button_delete.setBackgroundResource(R.color.bottom_bar_gray);
			button_move.setBackgroundResource(R.color.bottom_bar_gray);

			// Reads the search text that the launching screen passed under the searchEdit extra.
			m_editSearchEdit
			        .setText(bundle == null ? "" : bundle.getString(
			                "searchEdit").toString());
			m_listView.setAdapter(MainActivity.m_adapter);

			// The launching MainActivity is expected in curContext at this point. If it is not,
			// m_mainActivityRef stays null and the adapter rebuilds guarded by it are skipped.
			if (curContext instanceof MainActivity) {
				m_mainActivityRef = (MainActivity) curContext;
			} else {
				MyLog
				        .addLog(Tag,
				                "onCreate : ServiceBindActivity.curContext is not instance of MainActivity",
				                false);
			}
		}

		// The watcher is attached only after the initial or restored text has been set, so that
		// text does not trigger a rebuild. lastString stays null, and the first real edit
		// therefore takes a fresh search snapshot.
		m_editSearchEdit.addTextChangedListener(searchTextChangeListener);
		m_listView.setClickable(true);
		m_listView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * One-shot timer that re-enables delete clicks one second after a click.
	 */
	private class TimeThread extends Thread {

		public void run() {

			try {

				sleep(1000);
				setClickFlag(true);
				Log.i(Tag, "setClickFlag true!");
				MyLog.addLog(Tag, "setClickFlag true!", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized because it is called from both the main thread and TimeThread.
	 */
	private synchronized void setClickFlag(boolean flag) {
		Log.i(Tag, "setClickFlag false");
		clickFlag = flag;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The search menu item toggles the in-layout search bar. The hint depends on whether cloud
		// sync is configured, and the keyboard is forced open on a 100 ms delayed post after the
		// bar becomes visible.
		case R.id.search_edit:
			if (mSearchViewVisible == false) {
				if (CloudPreferenceInfo.getInstance().getCloudType().equals(
						"Do not sync") == true) {
					m_editSearchEdit.setHint(R.string.search_hint_noCloud);
				} else {
					m_editSearchEdit.setHint(R.string.search_hint_cloud);
				}
				mSearchViewVisible = true;
				m_layout_search.setVisibility(View.VISIBLE);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						m_editSearchEdit.setFocusable(true);
						m_editSearchEdit.setFocusableInTouchMode(true);
						m_editSearchEdit.requestFocus();
						InputMethodManager inputMethodManager = (InputMethodManager) EditActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager
								.showSoftInput(
										m_editSearchEdit,
										InputMethodManager.SHOW_FORCED);

					}
				}, 100);

			} else {
				// Closing from the menu clears the text, which fires the watcher and leaves search
				// mode, then hides the bar and the keyboard.
				mSearchViewVisible = false;
				m_editSearchEdit.setText("");
				m_layout_search.setVisibility(View.GONE);
				setProgressBarIndeterminateVisibility(false);
				InputMethodManager mInputMethodService = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mInputMethodService.hideSoftInputFromWindow(
						m_editSearchEdit.getApplicationWindowToken(), 0);

			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back at the top of onCreate when the process is recreated.
		bundle.putBoolean("init", SplashActivity.m_isInitial);
	}

	/**
	 * Returns true on the first entry that is not type 4 and has sync action 2; an empty selection
	 * gives false.
	 */
	public static boolean editListContainCloudFile() {
		for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
			if (info.getFileType() != 4
					&& info.getSyncAction() == 2) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if any selected entry has file type 4.
	 */
	public static boolean editListContainFolderNormal() {
		for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
			if (info.getFileType() == 4) {

				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the static m_camManager, so it relies on onCreate having set that field.
	 */
	public static boolean editListContainLocalFile() {
		for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
			if (info.getFileType() != 4
					&& !m_camManager.isSyncFile(info)
					&& info.getSyncAction() != 2) {

				return true;
			}
		}

		return false;
	}

	@Override
	protected void onStart() {
		MyLog.d(Tag, "onStart");
		super.onStart();

		// Shows the shared wait indicator each time the activity becomes visible.
		WaitProgressManager.getInstance().show(this);

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		MyLog.d(Tag, "onResume");
		super.onResume();

		// m_data is dropped once resumed, so from here on the TextWatcher rebuilds the adapter
		// itself.
		curContext = this;
		if (m_data != null) {
			m_data = null;
		}

		MainActivity.m_bEditActivity = true;
		m_editContext = this;
		// After a move in MoveFileActivityExtendsActicity, the list is rebuilt with the current
		// search text, MainActivity is told that files moved, and the move flag is consumed.
		if (MoveFileActivityExtendsActicity.m_isMultiMoved) {
			if (m_mainActivityRef != null) {
				MainActivity.m_adapter = m_mainActivityRef.getFileInfoListAdapter(this,
				        m_editSearchEdit.getText().toString(), false);
				m_listView.setAdapter(MainActivity.m_adapter);
				MainActivity.m_bMoved = true;
				MoveFileActivityExtendsActicity.m_isMultiMoved = false;
			}
		}

		setEditButton();
	}

	public void showProgressBar(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	/**
	 * Rebuilds the screen from MyStoreData after a configuration change: search text, MainActivity
	 * reference, adapter, the dialog that was open, and the wait for a delete still running.
	 */
	@SuppressWarnings("deprecation")
	private void loadStoreData() {

		if (m_editSearchEdit != null) {
			m_editSearchEdit.setText(m_data.searchString);
		}

		if (m_data.m_mainActivityRef != null) {
			m_mainActivityRef = m_data.m_mainActivityRef;
		}

		// If a search was still loading, the adapter is rebuilt from the existing list and a
		// waiter thread polls the task every 100 ms. The waiter then clears the static task and
		// hides the spinner; if the task is already null, the exception is caught and the spinner
		// is still hidden.
		if (m_data.m_bLoadInProgress == true) {
			if (m_mainActivityRef != null) {
				MainActivity.m_adapter = m_mainActivityRef.getFileInfoListAdapter(this,
				        MainActivity.m_adapter.getList());
			}
			m_listView.setAdapter(MainActivity.m_adapter);
			EditActivity.this.setProgressBarIndeterminateVisibility(true);

			Thread t = new Thread() {
				public void run() {
					try {
						while (MainActivity.m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
							// wait until the search task has finished
							Thread.sleep(100);
						}
						MainActivity.m_searchFileTask = null;
					} catch (Throwable e) {
						e.printStackTrace();
					}
					upateUIhandler.post(new Runnable() {
						public void run() {
							EditActivity.this.setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			};
			t.start();
		} else {
			if (m_mainActivityRef != null) {
				MainActivity.m_adapter = m_mainActivityRef.getFileInfoListAdapter(this,
				        MainActivity.m_adapter.getList());
			}
			m_listView.setAdapter(MainActivity.m_adapter);
		}

		// The dialog is re-shown through a posted runnable, so it opens after onCreate has
		// finished laying out the new activity.
		if (m_data.m_showedDlgID != 0) {
			final int m_DlgID = m_data.m_showedDlgID;
			Runnable showDialogTask = new Runnable() {
				public void run() {
					try {
						if (m_DlgID == MyStoreData.EDIT_DELETE_DLG) {
							doShowDelFileDlg();
						} else if (m_DlgID == MyStoreData.DELETE_ERR_DLG) {
							doShowDelErrDlg();
						} else if (m_DlgID == MyStoreData.MOUNTED_ERR_DLG) {
							MyDialog.getInstance().showNoSaveDirectoryDialog(
							        EditActivity.this);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog
						        .addLog(
						                Tag,
						                "An error occurred during the execution of the thread \uff1a "
						                        + e, false);
					}
				}
			};
			upateUIhandler.post(showDialogTask);
		}

		// A delete thread started by the previous instance may still be running. A progress dialog
		// stays up while a helper thread polls every 100 ms, then dismisses it once the thread
		// ends.
		if (m_delthread != null && m_delthread.isAlive()) {
			m_pDialog = ProgressDialog.show(this, "", this.getString(
			        R.string.environment_settings_db_update_progress), true);

			Thread thread = new Thread() {
				public void run() {
					try {
						while (m_delthread.isAlive()) {
							// wait until the delete thread has finished
							Thread.sleep(100);
						}
						m_delthread = null;
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog
						        .addLog(
						                Tag,
						                "An error occurred during the execution of the thread \uff1a "
						                        + e, false);
					}

					try {
						if (m_pDialog != null) {
							synchronized (m_pDialog) {
								m_pDialog.dismiss();
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
						MyLog
						        .addLog(
						                Tag,
						                "An error occurred during the execution of the thread \uff1a "
						                        + e, false);
					}
				}
			};
			thread.start();
		}
	}

	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		// Captures what onCreate needs to rebuild this screen in the next instance.
		MyStoreData data = new MyStoreData();
		data.managerDlg = m_managerDlg;

		if (m_editSearchEdit != null) {
			data.searchString = m_editSearchEdit.getText().toString();
		}

		// Loading counts as in progress only if this screen triggered a search and that task has
		// not finished.
		if (m_bChange == true && MainActivity.m_searchFileTask != null
		        && MainActivity.m_searchFileTask.getStatus() != AsyncTask.Status.FINISHED) {
			// if m_searchFileTask is still in execute.
			data.m_bLoadInProgress = true;
		}

		// Only one open dialog is recorded, in priority order: delete confirmation, delete error,
		// no-save-directory. It is dismissed here so that it is not tied to the old window, and it
		// is recreated from the stored ID.
		if (alertDelDlg != null && alertDelDlg.isShowing()) {
			data.m_showedDlgID = MyStoreData.EDIT_DELETE_DLG;
			alertDelDlg.dismiss();
			alertDelDlg = null;
		} else if (DelErrDlg != null && DelErrDlg.isShowing()) {
			data.m_showedDlgID = MyStoreData.DELETE_ERR_DLG;
			DelErrDlg.dismiss();
			DelErrDlg = null;
		} else if (MyDialog.getInstance().isNoSaveDirectoryDlgShowing()) {
			data.m_showedDlgID = MyStoreData.MOUNTED_ERR_DLG;
			MyDialog.getInstance().cancelNoSaveDirectoryDlg();
		}

		if (m_mainActivityRef != null) {
			data.m_mainActivityRef = m_mainActivityRef;
		}

		return data;
	}

	/**
	 * Retained across a configuration change. m_showedDlgID is 0 when no dialog was open,
	 * otherwise one of the three constants.
	 */
	private class MyStoreData extends ServiceBindActivity.StoreData {
		private String searchString = "";
		private boolean m_bLoadInProgress = false;
		private int m_showedDlgID = 0;
		private static final int EDIT_DELETE_DLG = 1;
		private static final int DELETE_ERR_DLG = 2;
		private static final int MOUNTED_ERR_DLG = 3;
		private MainActivity m_mainActivityRef = null;
	}

	/**
	 * With cloud type "Do not sync", a plain confirmation leads to a local-only delete. Otherwise
	 * the selection is first checked for syncing entries, then classified with getFileStatus to
	 * choose the message and option list.
	 */
	private void doShowDelFileDlg() {

		if (CloudPreferenceInfo.getInstance().getCloudType().equals(
		        "Do not sync") == true) {

			alertDelDlg = new AlertDialog.Builder(EditActivity.this).setMessage(
				R.string.delete_file_message).setPositiveButton(
				R.string.input_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							m_pDialog = ProgressDialog.show(EditActivity.this,
								"", getResources().getString(R.string.file_deleting),
								true);

							// there is no cloud operation,the delete operation
							// just start a thread.
							m_delthread = new Thread() {
								public void run() {
									try {
										// The false argument keeps this path local-only. The
										// selection is unchecked and cleared only when deletion
										// succeeds, so after a failure the entries stay selected
										// for a retry.
										m_bDeleteFileSuccessful = m_fileManager.deleteMultiFile(
											getApplicationContext(), MainActivity.m_edit_list, false);
										if (m_bDeleteFileSuccessful) {
											for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
												info.setCheck(false);
											}
											MainActivity.m_edit_list.clear();
										}

										if (m_pDialog != null) {
											m_pDialog.dismiss();
											m_pDialog = null;
										}
										// List refresh, error dialogs and button state must run on
										// the main thread, so they are posted from the worker.
										upateUIhandler.post(new Runnable() {
											public void run() {
												MainActivity.notifiyData();
												if (!m_bDeleteFileSuccessful) {
													doShowDelErrDlg();
												} else {
													// On API 30 and higher, a successful call can still
													// have failed for some local files;
													// FileManager.m_bLocalFileDelFail reports that case.
													if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
														if (FileManager.m_bLocalFileDelFail) {
															doShowDeleteFailDialog();
														}
													}
												}

												setEditButton();
											}
										});
									} catch (Throwable e) {
										e.printStackTrace();
										MyLog
									        .addLog(
									                Tag,
									                "An error occurred during the execution of the thread \uff1a "
									                        + e, false);
									}
								}
							};

							m_delthread.start();
						}
					}).setNegativeButton(
					R.string.input_button_cancel,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create();

			alertDelDlg.show();

		} else {

			// Any entry that checkSyncFile flags aborts the delete without a dialog.
			if (checkIsSync()) {
				return;
			}

			int fileType = getFileStatus();

			// The bitmask from getFileStatus picks the dialog. Example: one entry with sync action
			// 1 and one with sync action 2 gives LOCAL_ONLY|CLOUD_ONLY, which matches neither pure
			// branch and falls to the last else, offering the both-file options when online. Any
			// CLOUD_LOCAL_BOTH bit takes the first branch.
			if ((fileType & FileManager.CLOUD_LOCAL_BOTH) != 0) {
				if (!CloudAPIManager.isNetworkAvailable(curContext)) {
					doShowBaseDeleteFileDlg(getResources().getString(
							R.string.delete_message),
							R.array.main_delete_local_file);
				} else {
					doShowBaseDeleteFileDlg(getResources().getString(
							R.string.delete_message)
							+ getResources()
							.getString(
									R.string.cloud_delete_msg),
							R.array.main_delete_both_file);
				}
			} else if (((fileType & FileManager.LOCAL_ONLY) != 0)
					&& ((fileType & FileManager.CLOUD_ONLY) == 0)) {
				doShowBaseDeleteFileDlg(getResources().getString(
						R.string.delete_message),
						R.array.main_delete_local_file);
			} else if (((fileType & FileManager.CLOUD_ONLY) != 0)
					&& (fileType & FileManager.LOCAL_ONLY) == 0) {

				// Cloud-only selections cannot be deleted offline: a toast is shown below API 31
				// and a dialog fragment from API 31 on.
				if (!CloudAPIManager.isNetworkAvailable(curContext)) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
						String msg = getResources().getString(
								R.string.cloud_delete_fail_msg);
						MyToast.showMyToast(curContext, msg, true,
								5000);

					} else {
						String msg = getResources().getString(
								R.string.cloud_delete_fail_msg);
						String ok = getResources().getString(
								R.string.input_button_ok);

						MyAlertDialogFragment myAlertDialog = MyAlertDialogFragment
								.getInstance(msg, ok);

						MyAlertDialogFragment.OnDialogOKClickListener onDialogOKClickListener = new MyAlertDialogFragment.OnDialogOKClickListener() {
							@Override
							public void onOkClicked() {

							}
						};
						myAlertDialog
								.OnDialogButtonOKClick(onDialogOKClickListener);
						myAlertDialog.show(getFragmentManager(),
								"alert_dialog");

					}
				} else {
					doShowBaseDeleteFileDlg(getResources().getString(
							R.string.delete_message)
							+ getResources()
							.getString(
									R.string.cloud_delete_msg),
							R.array.main_delete_cloud_file);
				}
			} else {
				if (!CloudAPIManager.isNetworkAvailable(curContext)) {
					doShowBaseDeleteFileDlg(getResources().getString(
							R.string.delete_message),
							R.array.main_delete_local_file);
				} else {
					doShowBaseDeleteFileDlg(getResources().getString(
							R.string.delete_message)
							+ getResources()
							.getString(
									R.string.cloud_delete_msg),
							R.array.main_delete_both_file);
				}
			}
		}
	}

	/**
	 * The dialog is kept in DelErrDlg so that onRetainCustomNonConfigurationInstance can detect it
	 * and onDestroy can dismiss it.
	 */
	private void doShowDelErrDlg() {
		String str = getResources().getString(
		        R.string.edit_delete_file_fail);

		AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);

		builder.setMessage(str).setPositiveButton(R.string.input_button_ok,
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
		        });

		DelErrDlg = builder.create();

		DelErrDlg = builder.show();
	}

	private void doShowMoveFailDialog() {
		if (m_moveFailDlg != null) {
			m_moveFailDlg.dismiss();
			m_moveFailDlg = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
		// The single-file message is used when every counted unit failed. Example: with 6 units, a
		// fail count of 6 gives the single message and 2 gives the multi message. The counters are
		// reset after the dialog is shown so that the next run starts from zero.
		builder.setMessage((FileManager.m_nMultiDeleteFailCount == m_nMultiFilesCount) ? this
		        .getResources().getString(R.string.txt_move_fail_dialog)
		        : this.getResources().getString(
		                R.string.txt_multi_move_fail_dialog));
		builder.setCancelable(false);
		builder.setPositiveButton(this.getResources().getString(
		        R.string.input_button_ok),
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {

				        if (m_moveFailDlg != null) {
					        m_moveFailDlg.dismiss();
					        m_moveFailDlg = null;
				        }
			        }
		        });

		m_moveFailDlg = builder.create();
		m_moveFailDlg.show();

		m_nMultiFilesCount = 0;
		FileManager.m_nMultiDeleteFailCount = 0;
		FileManager.m_bLocalFileDelFail = false;

	}

	private void doShowDeleteFailDialog() {
		if (m_deleteFailDlg != null) {
			m_deleteFailDlg.dismiss();
			m_deleteFailDlg = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
		// Same choice as the move fail dialog: an equal fail count and unit count selects the
		// single-file text. The counters are reset after showing.
		builder.setMessage((FileManager.m_nMultiDeleteFailCount == m_nMultiFilesCount) ? this
		        .getResources().getString(R.string.txt_delete_fail_dialog)
		        : this.getResources().getString(
		                R.string.txt_multi_delete_fail_dialog));
		builder.setCancelable(false);
		builder.setPositiveButton(this.getResources().getString(
		        R.string.input_button_ok),
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        m_deleteFailDlg.dismiss();
				        m_deleteFailDlg = null;
			        }
		        });

		m_deleteFailDlg = builder.create();
		m_deleteFailDlg.show();

		m_nMultiFilesCount = 0;
		FileManager.m_nMultiDeleteFailCount = 0;
		FileManager.m_bLocalFileDelFail = false;

	}

	private synchronized void setBackAvailable(boolean avaliable) {
		// The log line shows the value before the change.
		Log.i(Tag, "isBackAvailable value : " + isBackAvailable);
		isBackAvailable = avaliable;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returning after the picker closes releases the move worker that is polling
		// drawOver.
		if (safReturnIntent != null) {
			drawOver = true;
		}
	}

	/**
	 * Returns false when the source is unusable, and startMultipleMove then raises the error flag.
	 * Type-3 entries need only an existing path. Other types also need a non-zero length, and a
	 * missing or empty one is removed from the list through FileManager.deleteFile.
	 */
	private boolean judgeSrcFile(BaseFileInfo info) {
		if (info.getFullPathName() == null) {
			return false;
		}

		if (info.getFileType() == 3) {
			File file = new File(info.getFullPathName());
			if (!file.exists()) {
				file.delete();
				return false;
			}
		} else {
			File file = new File(info.getFullPathName());

			// remove the src file from the list if it doesn't exist or its
			// size is 0
			if (!file.exists() || file.length() <= 0) {
				m_fileManager.deleteFile(this, info);

				return false;
			}
		}

		return true;
	}

	/**
	 * Runs on the move worker or, after an overwrite prompt, on the main thread. The moveFileTo
	 * result goes into the static MoveFileActivityExtendsActicity.m_isMultiMoved, which onResume
	 * also reads.
	 */
	public void move(BaseFileInfo info, String persistedUri) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			FileManager.m_bMultiMove = true;
		}
		// Move file to specified folder
		MoveFileActivityExtendsActicity.m_isMultiMoved = m_fileManager
		        .moveFileTo(EditActivity.this, info.getFullPathName(),
		                persistedUri, info.getFileType(), info.getName());

		if (MoveFileActivityExtendsActicity.m_isMultiMoved) {
			if (info.getFileType() != 3) {

				// m_bNeedDelInList is set for the deleteFile call, true when sync is off or the
				// sync action is 1, and set back to true afterwards. The entry also leaves the
				// sync list with status 0.
				if (CloudPreferenceInfo.getInstance().getCloudType().equals(
				        "Do not sync") == true
				        || info.getSyncAction() == 1) {
					MainActivity.m_bNeedDelInList = true;
				} else {
					MainActivity.m_bNeedDelInList = false;
				}

				m_fileManager.deleteFile(EditActivity.this, info);
				MainActivity.m_bNeedDelInList = true;
				CloudAPIManager.m_synclist.remove(info);
				info.setSyncStatus(0);
			} else {

				// A moved type-3 entry is removed from the list and sync list only when cloud sync
				// is on.
				if (CloudPreferenceInfo.getInstance().getCloudType().equals(
				        "Do not sync") != true) {
					if (info.getSyncAction() == 1) {

						MainActivity.m_bNeedDelInList = true;
					} else {
						MainActivity.m_bNeedDelInList = false;
					}

					m_fileManager.deleteFile(EditActivity.this, info);
					MainActivity.m_bNeedDelInList = true;
					CloudAPIManager.m_synclist.remove(info);
					info.setSyncStatus(0);
				}
			}

		} else {

			if (info.getFileType() == 3) {
				if (CloudPreferenceInfo.getInstance().getCloudType().equals(
				        "Do not sync") == true
				        || info.getSyncAction() == 1) {
					MainActivity.m_bNeedDelInList = true;
				} else {
					MainActivity.m_bNeedDelInList = false;
				}

				// After a failed type-3 move, any copy pause is cleared and the lock is notified
				// so that a waiting worker can continue.
				if (MoveFileActivity.m_bCopyPause) {
					MoveFileActivity.m_bCopyPause = false;
				}

				synchronized (multipleMoveLockObject) {
					multipleMoveLockObject.notify();
				}

			} else {

				// Free space is measured on the public external storage root. If StatFs throws,
				// both values stay 0, so any non-empty file counts as too large.
				long availableBlocks = 0;
				long blockSize = 0;
				try {
					StatFs fileStats = new StatFs(Environment
					        .getExternalStoragePublicDirectory("")
					        .getAbsolutePath());
					availableBlocks = fileStats.getAvailableBlocks();
					blockSize = fileStats.getBlockSize();
				} catch (IllegalArgumentException e) {
					Log
					        .e("debug",
					                "Failed to get the free space on the SD card.",
					                e);
					e.printStackTrace();
				}

				if ((availableBlocks * blockSize) < info.getSize()) {
					// Move failed, warn the user.(Free space low )
					m_largeFileNumber++;
					// The disk-full message appears only when every selected entry has failed for
					// space. Example: with 3 selected, the third such failure shows disk-full and
					// earlier ones show the generic move error.
					final String final_m_strToastMessage = (m_largeFileNumber == MainActivity.m_edit_list
					        .size()) ? (EditActivity.this.getResources()
					        .getString(R.string.move_file_disk_full))
					        : (EditActivity.this
					                .getResources()
					                .getString(
					                        R.string.error_during_moving));

					upateUIhandler.post(new Runnable() {
						public void run() {
							MyToast.showMyToastOrDialog(
									EditActivity.this, final_m_strToastMessage,
									5000);
						}
					});

				}
			}
		}

	}

	/**
	 * Looks for an entry with the same name in the picked tree and returns whether one exists. It
	 * also leaves the found or created DocumentFile in the static FileManager.documentFile; for
	 * type 3 with no match, a folder of that name is created in the picked tree.
	 */
	private boolean judgeDesFile(BaseFileInfo info, Uri data) {
		boolean isFileExist = false;
		if (df != null) {
			if (df.exists()) {
				FileManager.documentFile = df.findFile(info.getName());

				if (FileManager.documentFile != null) {
					isFileExist = true;
				}
			}
		}

		if (info.getFileType() == 3 && !isFileExist) {
			FileManager.documentFile = DocumentFile.fromTreeUri(
			        EditActivity.this, data);

			FileManager.documentFile = FileManager.documentFile
			        .createDirectory(info.getName());
		}

		return isFileExist;

	}

	/**
	 * Prepares the overwrite prompt for one conflicting entry. OK, Cancel and back-cancel each
	 * notify multipleMoveLockObject, which wakes startMultipleMove from its wait; the checkbox
	 * makes the choice apply to the rest of the run.
	 */
	private void showMultipleDialog(final BaseFileInfo info, final Uri data) {
		final DocumentFile desFile = df.findFile(info.getName());
		LayoutInflater inflater = LayoutInflater.from(EditActivity.this);
		view = inflater.inflate(R.layout.checkbox_choose, null);

		checkBox = (CheckBox) view.findViewById(R.id.cb);
		String message = "";
		if (desFile != null) {
			message = String.format(getResources().getString(
					R.string.move_file_move_exit_dialog_message),
					desFile.getName());
		}
		m_fileExitDlg = new AlertDialog.Builder(EditActivity.this);
		m_fileExitDlg.setTitle(this.getString(
		        R.string.move_file_move_exit_dialog_title)).setMessage(
		        message).setView(view);

		m_fileExitDlg.setPositiveButton(R.string.input_button_ok,
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {

				        if (checkBox.isChecked()) {
					        isEverCovered = true;
				        } else {
					        isEverCovered = false;
				        }

				        try {
					        // For non-type-3 entries, the existing destination is deleted before
					        // moving, and only if the source still exists.
					        if (info.getFileType() != 3) {
						        File src = new File(info.getFullPathName());

						        if (desFile.exists() && src.exists()) {
							        // delete the same name file
							        desFile.delete();
						        }
					        }
				        } catch (Exception e) {

					        Log.i("debug",
					                "Failed to deleted the file existed");
				        }
				        // This move runs on the main thread inside the click handler, before the
				        // worker is woken.
				        move(info, data.toString());

				        synchronized (multipleMoveLockObject) {
					        multipleMoveLockObject.notify();
				        }
			        }
		        });
		m_fileExitDlg.setNegativeButton(R.string.input_button_cancel,
		        new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        // Declining leaves the entry in place and unchecks it; with the box
				        // ticked, all later entries in this run are skipped too.
				        info.setCheck(false);
				        if (checkBox.isChecked()) {
					        m_bIsAllCancel = true;
				        }

				        synchronized (multipleMoveLockObject) {
					        multipleMoveLockObject.notify();
				        }
			        }
		        });

		// swallow the search key while the dialog is shown
		m_fileExitDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
			        KeyEvent event) {
				if (keyCode == 84) {
					return true;
				}
				return false;
			}

		});

		m_fileExitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				info.setCheck(false);
				if (checkBox.isChecked()) {
					m_bIsAllCancel = true;
				}

				synchronized (multipleMoveLockObject) {
					multipleMoveLockObject.notify();
				}
			}
		});

		// An empty message is enough, because the handler only creates and shows m_fileExitDlg on
		// the main thread.
		mulitpeCoveHandler.obtainMessage().sendToTarget();
	}

	/**
	 * Runs on the mutliMove worker thread and holds multipleMoveLockObject for the whole loop.
	 * wait() releases the lock while a prompt is open, so the dialog's synchronized notify can get
	 * in and resume the loop.
	 */
	private void startMultipleMove(final Intent data) {

		// Per-run state is reset so that choices and counts from a previous move do not carry
		// over.
		m_largeFileNumber = 0;
		isEverCovered = false;
		m_bIsAllCancel = false;
		m_bShowErrorInfo = false;

		try {

			// Screen rotation is locked during the loop so that the activity is not recreated
			// while the worker and dialogs refer to it.
			if (OSUtils.getAPILevel() >= 13) {
				forbitScreenRotate();
			}

			synchronized (multipleMoveLockObject) {
				for (BaseFileInfo info : MainActivity.m_edit_list.values()) {

					// With cloud sync on, entries with sync action 2, type 4 or an active sync are
					// skipped. The others get sync status 7 for the duration of the move, and
					// their previous status is restored after the move.
					if (!CloudPreferenceInfo.getInstance().getCloudType()
					        .equals("Do not sync")) {
						if (info.getSyncAction() == 2) {
							MyLog
							        .addLog(
							                Tag,
							                "startMultipleMove -> getSyncAction() == CloudAPIManager.DownLoad_to_Local "
							                        + info.getName(), false);
							continue;
						} else {
							if (info.getFileType() == 4
							        || CloudAPIManager.getInstance(
							                EditActivity.this).isSyncFile(info)) {
								continue;
							}
							info
							        .setPreSyncStatus(info
							                .getSyncStatus());
							info
							        .setSyncStatus(7);
						}
					}

					// The picked tree is resolved again for each item, so judgeDesFile and
					// showMultipleDialog see the current destination contents.
					df = DocumentFile.fromTreeUri(EditActivity.this,
					        Uri.parse(data.getData().toString()));

					if (!m_bIsAllCancel) {
						if (judgeSrcFile(info)) {
							// A name clash prompts the user unless an earlier answer chose
							// overwrite for all. Otherwise judgeDesFile runs again, with its side
							// effects, and for types 1 and 2 an existing destination file is
							// deleted before moving.
							if (judgeDesFile(info, data.getData())
							        && isEverCovered != true) {
								showMultipleDialog(info, data.getData());
								try {
									multipleMoveLockObject.wait();
								} catch (InterruptedException e) {

									e.printStackTrace();
								}
							} else {
								if (judgeDesFile(info, data.getData())) {
									if (info.getFileType() == 1
									        || info.getFileType() == 2) {
										DocumentFile desFile = df.findFile(info
										        .getName());
										try {
											if (desFile != null
											        && desFile.exists()) {
												desFile.delete();
											}
										} catch (Exception e) {
											Log
											        .i("debug",
											                "Failed to deleted the file existed");
										}
									}
								}
								move(info, data.getData().toString());

								synchronized (multipleMoveLockObject) {
									multipleMoveLockObject.notify();
								}
							}
						} else {
							m_bShowErrorInfo = true;
						}
					} else {
						info.setCheck(false);
					}

					if (!CloudPreferenceInfo.getInstance().getCloudType()
					        .equals("Do not sync")) {
						if (info.getSyncStatus() == 7) {
							info.setSyncStatus(info.getPreSyncStatus());
						}
					}
				}
			}

			// A single generic error dialog covers all sources rejected by judgeSrcFile in this
			// run.
			if (m_bShowErrorInfo) {

				upateUIhandler.post(new Runnable() {
					public void run() {
						if (m_moveFileprogDailog != null) {
							m_moveFileprogDailog.dismiss();
							m_moveFileprogDailog = null;
						}

						showDialogBackToEdit();
					}
				});
			}

			FileManager.m_bMultiMove = false;
			// On API 30 and higher, local deletion failures after copying are reported with the
			// move fail dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (FileManager.m_bLocalFileDelFail) {
					upateUIhandler.post(new Runnable() {
						public void run() {
							if (m_moveFileprogDailog != null) {
								m_moveFileprogDailog.dismiss();
								m_moveFileprogDailog = null;
							}

							doShowMoveFailDialog();
						}
					});
				}
			}

			if (OSUtils.getAPILevel() >= 13) {
				allowScreenRotate();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			MyLog
			        .addLog(
			                Tag,
			                "An error occurred during the execution of the thread \uff1a "
			                        + e, false);
		} finally {

			// Runs whether or not the loop threw: the selection is always unchecked and cleared,
			// the list is refreshed and the progress dialog is dismissed.
			for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
				info.setCheck(false);
			}
			MainActivity.m_edit_list.clear();
			updateUIForSAF();

			upateUIhandler.post(new Runnable() {
				public void run() {
					if (m_moveFileprogDailog != null) {
						m_moveFileprogDailog.dismiss();
						m_moveFileprogDailog = null;
					}
				}
			});
		}

		// The FileManager flag is reset after each run so that the next move starts clean.
		if (m_fileManager != null && m_fileManager.failedDuringAutoMove) {
			MyLog
			        .addLog(
			                Tag,
			                "backToEdit( ) m_fileManager.failedDuringAutoMove reset to default: false",
			                false);
			m_fileManager.failedDuringAutoMove = false;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// A null result means the picker returned no data and nothing happens. Otherwise a named
		// worker does the move off the main thread.
		if (requestCode == MOVE) {
			if (resultData != null) {

				safReturnIntent = resultData;
				drawOver = false;
				multipleMoveThread = new Thread(new Runnable() {
					public void run() {
						// Polls every 50 ms until onWindowFocusChanged reports that the activity
						// has focus again.
						while (drawOver != true) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						safReturnIntent = null;

						// 1 start move
						// 0 abort move
						int moveStatus = 1;

						// If the picked tree no longer exists, the selection is dropped, a
						// no-save-directory message is posted and the move is aborted.
						if (!DocumentFile.fromTreeUri(EditActivity.this,
								resultData.getData()).exists()) {
							for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
								info.setCheck(false);
							}
							MainActivity.m_edit_list.clear();
							upateUIhandler.post(new Runnable() {
								public void run() {
									String noMoveTosdcard = getResources()
											.getString(
													R.string.no_save_directory);
									MyToast.showMyToastOrDialog(
											EditActivity.this, noMoveTosdcard,
											5000);

								}
							});

							moveStatus = 0;
						}

						// true when the picked folder is Documents/ScanSnap
						// on the primary storage
						boolean isScanSnapFolder = false;
						boolean afterDocuments = false;
						// The decoded URI is split on slashes, and only the segment right after
						// primary:Documents is compared, case-insensitively. Example:
						// .../tree/primary:Documents/Reports marks afterDocuments at
						// primary:Documents and then tests Reports. Deeper folders and other
						// volumes never match.
						String uriStr = Uri.decode(
								resultData.getData().toString()).toString();
						String[] temp = uriStr.split("\\/");
						for (String a : temp) {
							if (afterDocuments) {
								isScanSnapFolder = a.equalsIgnoreCase("ScanSnap");
								break;
							}
							afterDocuments = a.equalsIgnoreCase("primary:Documents");
						}

						if (moveStatus != 0) {
							// Picking that folder clears the selection and moves nothing.
							if (isScanSnapFolder) {
								for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
									info.setCheck(false);
								}
								MainActivity.m_edit_list.clear();

							} else {

								// The progress dialog is posted to the main thread, while
								// startMultipleMove runs directly on this worker so that it can
								// block on the lock.
								upateUIhandler.post(new Runnable() {
									public void run() {
										m_moveFileprogDailog = ProgressDialog
												.show(EditActivity.this,

														EditActivity.this
																.getResources()
																.getString(
																		R.string.move_file_here),

														EditActivity.this
																.getResources()
																.getString(
																		R.string.move_file_moving));
									}
								});

								startMultipleMove(resultData);
							}
						}

						// The aborted and skipped paths refresh the list here, because
						// startMultipleMove, which does its own refresh, was not called.
						if (isScanSnapFolder || moveStatus == 0) {
							updateUIForSAF();
						}
					}
				}, "mutliMove");

				multipleMoveThread.start();
			}
		}
	}

	/**
	 * Rebuilds the adapter on the main thread with the current search text; it relies on
	 * m_mainActivityRef having been set.
	 */
	private void updateUIForSAF() {
		upateUIhandler.post(new Runnable() {
			public void run() {

				MainActivity.m_adapter = m_mainActivityRef.getFileInfoListAdapter(
				        EditActivity.this, m_editSearchEdit.getText()
				                .toString(), false);
				m_listView.setAdapter(MainActivity.m_adapter);
			}
		});
	}

	/**
	 * Generic move-error dialog used when a source file was missing or empty.
	 */
	private void showDialogBackToEdit() {
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(
		        EditActivity.this);

		alertbBuilder
		        .setMessage(
		                getResources().getString(R.string.error_during_moving))
		        .setPositiveButton(
		                getResources().getString(R.string.input_button_ok),
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,
			                        int which) {

			                }
		                });
		alertbBuilder.show();
	}

	@Override
	public void onBackPressed() {
		MyLog.d(Tag, "onBackPressed");

		// Blocks a second back press until this one has finished; every path that stays in the
		// activity sets the flag back to true.
		if (isBackAvailable) {
			setBackAvailable(false);
		} else {
			MyLog.addLog(Tag, "isBackAvailable == false!", false);
			Log.d(Tag, "isBackAvailable == false!");
			return;
		}

		// With the search bar open, the first back clears the text and the next back closes the
		// bar. Closing is refused while the scanner is scanning.
		if (mSearchViewVisible) {
			String editText = "";
			if (m_editSearchEdit.getText() != null) {
				editText = m_editSearchEdit.getText().toString();
			}
			if (editText != null && !editText.equals("")) {
				m_editSearchEdit.setText("");
			} else {
				if (m_serviceBinder != null
				        && m_serviceBinder.getScannerStatusForMainActIsScanning()) {
					MyLog
					        .d(Tag,
					                "onBackPressed=>Cancelled, enmScannerStatus.SCANNER_STATUS_SCANNING.");

					setBackAvailable(true);

					return;
				}

				mSearchViewVisible = false;
				m_layout_search.setVisibility(View.GONE);
				showActionBar();
			}

			setProgressBarIndeterminateVisibility(false);
			setBackAvailable(true);
		} else {

			// Leaving returns the current search text in the editsearch extra, clears the static
			// references to this screen and resets MainActivity's edit-mode flag.
			Intent intent = new Intent();

			Bundle bundle = new Bundle();

			bundle.putString("editsearch", m_editSearchEdit.getText()
			        .toString());
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			button_delete = null;
			button_move = null;
			m_editContext = null;
			m_editSearchEdit = null;
			MainActivity.m_bEditActivity = false;
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		MyLog.d(Tag, "onStop" + this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Buttons look disabled only when the selection is empty; taps are not disabled, because the
	 * click handlers check for an empty selection themselves.
	 */
	private void setEditButton() {
		if (MainActivity.m_edit_list.size() == 0) {
			button_delete.setCompoundDrawablesWithIntrinsicBounds(null,
			        this.getResources().getDrawable(
			                R.drawable.multidelete_disabled), null, null);
			button_move.setCompoundDrawablesWithIntrinsicBounds(null,
			        this.getResources().getDrawable(
			                R.drawable.multimove_disabled), null, null);
			button_delete.setTextColor(Color.GRAY);
			button_move.setTextColor(Color.GRAY);

			button_delete.setBackgroundResource(R.color.bottom_bar_gray);
			button_move.setBackgroundResource(R.color.bottom_bar_gray);
		} else {
			button_delete.setCompoundDrawablesWithIntrinsicBounds(null,
			        this.getResources().getDrawable(R.drawable.multidelete_up),
			        null, null);
			button_delete.setBackgroundResource(R.drawable.selector);
			button_delete.setTextColor(getResources().getColor(
			        R.color.title_text_black));

			button_move.setCompoundDrawablesWithIntrinsicBounds(null, this
			        .getResources().getDrawable(R.drawable.multimove_up), null,
			        null);
			button_move.setBackgroundResource(R.drawable.selector);
			button_move.setTextColor(getResources().getColor(
			        R.color.title_text_black));
		}
	}

	@Override
	protected void onDestroy() {
		MyLog.d(Tag, "onDestroy->deleteActivity");

		// Open dialogs are dismissed before destruction, because they belong to this activity's
		// window.
		if (m_pDialog != null) {
			m_pDialog.dismiss();
			m_pDialog = null;
		}
		if (alertDelDlg != null) {
			alertDelDlg.dismiss();
			alertDelDlg = null;
		}
		if (DelErrDlg != null) {
			DelErrDlg.dismiss();
			DelErrDlg = null;
		}
		super.onDestroy();
	};

	@Override
	protected void updateUI() {
		// The shared adapter is notified of data changes before the superclass's own update.
		if (MainActivity.m_adapter != null) {
			MainActivity.m_adapter.notifyDataSetChanged();
		}
		super.updateUI();
	}

	/**
	 * Combines a location bit for every selected entry. A local type of 1 or sync action 1 is
	 * checked first and gives LOCAL_ONLY. Type 4 or sync action 0, 5, 6 or 7 gives
	 * CLOUD_LOCAL_BOTH, sync action 2 gives CLOUD_ONLY, and any other case gives LOCAL_ONLY. An
	 * empty selection returns 0.
	 */
	private int getFileStatus() {
		int fileType = 0;
		for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
			if (info.getFileLocalType() == 1
			        || info.getSyncAction() == 1) {
				fileType |= FileManager.LOCAL_ONLY;
			} else if (info.getFileType() == 4
			        || info.getSyncAction() == 0
			        || info.getSyncAction() == 5
			        || info.getSyncAction() == 6
			        || info.getSyncAction() == 7) {
				fileType |= FileManager.CLOUD_LOCAL_BOTH;
			} else if (info.getSyncAction() == 2) {
				fileType |= FileManager.CLOUD_ONLY;
			} else {
				fileType |= FileManager.LOCAL_ONLY;
			}
		}
		return fileType;
	}

	/**
	 * True as soon as checkSyncFile(info, 5) matches any selected entry; callers then abort the
	 * delete.
	 */
	private boolean checkIsSync() {
		for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
			if (m_camManager.checkSyncFile(info, 5)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows the option list given by id, with message as a non-clickable header. Only index 1 of
	 * the cloud or both arrays requests cloud deletion; every other choice deletes locally only.
	 */
	private void doShowBaseDeleteFileDlg(String message, int id) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.infotextview, null);
		TextView deltext = (TextView) view.findViewById(R.id.infotext);
		deltext.setText(message);
		view.setClickable(false);
		view.setEnabled(false);
		view.setFocusable(true);

		boolean mArrayItem;

		if (id == R.array.main_delete_cloud_file
		        || id == R.array.main_delete_both_file) {
			mArrayItem = true;
		} else {
			mArrayItem = false;
		}

		DialogInterface.OnClickListener deletFileCloickListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int which) {
				// The progress dialog opens before the checks, so each early return below
				// dismisses it. On API 31 and higher this happens only when the fragment's OK is
				// tapped.
				m_pDialog = ProgressDialog.show(EditActivity.this, "",
				        getResources().getString(R.string.file_deleting), true);
				boolean deleteCloud = false;
				FileManager.m_nMultiDeleteFailCount = 0;
				FileManager.m_bLocalFileDelFail = false;
				if (which == 1) {
					if (mArrayItem
					        && !CloudAPIManager.isNetworkAvailable(curContext)) {

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
							String msg = getResources().getString(
									R.string.cloud_delete_fail_msg);
							MyToast.showMyToast(curContext, msg, true,
									5000);
							dismissDialog();
							return;
						} else {
							String msg = getResources().getString(
									R.string.cloud_delete_fail_msg);
							String ok = getResources().getString(
									R.string.input_button_ok);
							MyAlertDialogFragment myAlertDialog = MyAlertDialogFragment
									.getInstance(msg, ok);
							MyAlertDialogFragment.OnDialogOKClickListener myConfigOnDialogOKClickListener = new MyAlertDialogFragment.OnDialogOKClickListener() {
								public void onOkClicked() {
									dismissDialog();
								}
							};

							myAlertDialog
									.OnDialogButtonOKClick(myConfigOnDialogOKClickListener);
							myAlertDialog.show(getFragmentManager(),
									"alert_dialog");
							return;
						}
					}
					deleteCloud = mArrayItem;
				}
				// Sync state is checked again at tap time, because it may have changed while the
				// option list was open.
				if (checkIsSync()) {
					dismissDialog();
					return;
				}

				final boolean isDelCloud = deleteCloud;
				m_delthread = new Thread() {
					public void run() {
						try {
							// Same completion handling as the "Do not sync" path, except that the
							// cloud flag comes from the option chosen.
							m_bDeleteFileSuccessful = m_fileManager.deleteMultiFile(
								getApplicationContext(), MainActivity.m_edit_list, isDelCloud);
							if (m_bDeleteFileSuccessful) {
								for (BaseFileInfo info : MainActivity.m_edit_list.values()) {
									info.setCheck(false);
								}
								MainActivity.m_edit_list.clear();
							}

							dismissDialog();
							upateUIhandler.post(new Runnable() {
								public void run() {
									MainActivity.notifiyData();
									if (!m_bDeleteFileSuccessful) {
										doShowDelErrDlg();
									} else {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
											if (FileManager.m_bLocalFileDelFail) {
												doShowDeleteFailDialog();
											}
										}

									}
									setEditButton();
								}
							});
						} catch (Throwable e) {
							e.printStackTrace();
							MyLog
							        .addLog(
							                Tag,
							                "An error occurred during the execution of the thread \uff1a "
							                        + e, false);
						}
					}
				};
				m_delthread.start();
			}
		};
		AlertDialog.Builder build = new AlertDialog.Builder(EditActivity.this);

		build.setItems(id, deletFileCloickListener).setNegativeButton(
		        getResources().getString(R.string.input_button_cancel),
		        new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface arg0, int arg1) {

			        }
		        });

		AlertDialog dlg = build.create();

		// The header view is added after create(), when the dialog's list view exists.
		dlg.getListView().addHeaderView(view);
		dlg.show();
	}

	/**
	 * Shared by the delete paths to close the deleting progress dialog and forget it.
	 */
	private void dismissDialog() {
		if (m_pDialog != null) {
			m_pDialog.dismiss();
			m_pDialog = null;
		}
	}

}
