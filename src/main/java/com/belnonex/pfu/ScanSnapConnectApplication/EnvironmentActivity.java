/*
 * Shows a fixed 17-row settings list and routes each row tap to a dialog, the document picker for
 * PDF import, the data migration screens or a background task. EnvironmentAdapter picks a row
 * layout by list position, and m_itemClickListener maps the same positions to the doShow* methods;
 * a one-second TimeThread blocks repeated taps. Setting changes go into the shared PreferenceInfo
 * object, and onPause copies them into the "environment_setting" preferences. Long work such as
 * folder refresh, initialization, cache clearing and PDF import runs on plain threads that hand
 * results back to the main thread through progressHandler and updateUIHandler. Whichever dialog is
 * showing survives a configuration change through onRetainCustomNonConfigurationInstance and
 * recoverData.
 */
package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.net.ConnectionManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.CloudPreferenceManager;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.WaitProgressManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * This class implements environment setting activity.
 *
 */
public class EnvironmentActivity extends ServiceBindActivity {
	
	// The keys of the strings of dialogs to store and restore
	public static final String DLG_ENVIRONMENT_REFRESH_FOLDER = "dlg_environment_refresh_foler";
	/**
	 * Also used as the key under which the current message dialog text is stored in the
	 * "scanner_setting" preferences, so onRetainCustomNonConfigurationInstance can read it back
	 * after a rotation.
	 */
	public static final String DLG_ENVIRONMENT_IMPORT_PDF = "dlg_environment_import_pdf";
	public static final String DLG_ENVIRONMENT_WAIT_TIME = "dlg_environment_wait_folder";
	public static final String DLG_ENVIRONMENT_SEND_PORT = "dlg_environment_send_port";
	public static final String DLG_ENVIRONMENT_RECEIVE_PORT = "dlg_environment_receive_port";
	public static final String DLG_ENVIRONMENT_INITIAL_OPTION = "dlg_environment_initial_option";
	public static final String DLG_ENVIRONMENT_INITIAL = "dlg_environment_initial";
    public static final String DLG_ENVIRONMENT_CLEAR_TEMPLE_FILE = "dlg_environment_clear_temple_file";
    /**
     * Private because only this class stores and restores the stop-sync dialog; recoverData
     * reopens it with the retained m_nStopSyncType.
     */
    private static final String DLG_ID_STOP_SYNC = "dlg_id_stop_sync";

	// The reasons for showing the stop-sync dialog
	private static final int STOP_SYNC_REFRESH = 1;
	private static final int STOP_SYNC_INITIAL = 2;

	// Data key of setting data
	public static final String OPERATIONTYPE = "operationtype";

	// The constants for operation type
	public static final int TASK_TYPE_REFRESH_FOLDER = 1;
	public static final int TASK_TYPE_INITIALIZE_RECEIVE_DATA = 2;
	public static final int TASK_TYPE_INITIALIZE_ALL_SETTING = 3;	
	/**
	 * processTask runs TASK_TYPE_REFRESH_FOLDER on its own branch and refreshes the file list
	 * afterwards; the other types each set a finish message and show it as a toast.
	 */
	public static final int TASK_TYPE_CLEAR_TEMPLE_FILES = 4;

	// The references to the views and widgets that are displayed in this activity
	private ListView m_environmentListView;
	private EnvironmentAdapter m_environmentAdapter;
	/**
	 * Each dialog reference below is checked with isShowing() by
	 * onRetainCustomNonConfigurationInstance and isDialogShowing, and its own button handlers set
	 * it back to null when they close it.
	 */
	private AlertDialog m_refreshFolderDlg = null;
	private DialogItemAdapter m_dialogItemAdapter;
	private AlertDialog m_waitTimeDlg = null;
	private EditText m_portEditText;
	private AlertDialog m_sendPortDlg = null;
	private AlertDialog m_receivePortDlg = null;	
	private AlertDialog m_initialDlg = null;	
	private AlertDialog m_initialOptionDlg = null;
	private AlertDialog m_clearTempleFileDlg = null;
	/**
	 * Progress dialog shared by processTask and relogin; the worker thread of each dismisses it in
	 * a finally block, and onDestroy cancels it if it is still set.
	 */
	private ProgressDialog m_progDailog = null;
	private AlertDialog m_stopSyncDlg = null;
    private FileManager m_fileManager;
	/**
	 * Holds the latest plain message dialog (import result, import forbidden or migration
	 * forbidden); onRetainCustomNonConfigurationInstance records any showing one under
	 * DLG_ENVIRONMENT_IMPORT_PDF.
	 */
	private AlertDialog alertDialog;
	public static boolean b_pdfImport = false;
	/**
	 * Volatile because onStop and onRestart write it on the main thread while the importPDF worker
	 * thread polls it between files.
	 */
	public static volatile boolean isAppBackground = false;
	private final String Tag = "EnvironmentActivity";
	/**
	 * Import progress dialog; popProgressDialog creates it on the main thread, and the import
	 * thread reaches it only through runnables posted to updateUIHandler.
	 */
	private ImportPDFDialog addFileToMainDlg;
	private static final boolean b_IsAddFileToMain = false;
	// The request code of the document picker used for PDF import
	private final int PDF_IMPORT = 0;
	/**
	 * Set to true by initData and initSetting; nothing in this class sets it back to false.
	 */
	public static boolean m_bDataInit = false;
	/**
	 * Read and cleared by importPDF; when it is set after a failed move, or when the app goes to
	 * the background, the import stops with the disk full message instead of continuing.
	 */
	public static boolean m_IsOutOfMemoryError = false;
	/**
	 * Set when the save folder cannot be created, a document has no name, or a move fails; it
	 * chooses between the failed and success result messages and is reset at the end of each
	 * import.
	 */
	public static boolean b_AddToMainError = false;
	// The preference information object
	private PreferenceInfo m_preInfo = null;
	// The inputted port number
	private String m_strInputPortNum = "";
	// The dialog index for initialization type
	private int m_nInitalDlgIndex = 0;
	/**
	 * Shown by doShowInitialPDlg when initialization is confirmed and dismissed at the end of the
	 * same OK handler.
	 */
	private ProgressDialog m_progressDialog = null;
	private String progressMsg = null;
	/**
	 * Hand-off slot between worker threads and the popDialog, toastMsg and toastMsg_8000
	 * runnables; each runnable clears it after showing, so null means no message is pending.
	 */
	private String m_strToastMessage = null;
	private CloudAPIManager m_apiManager = null;
	/** login object encapsulate exception **/
	private CloudException loginException = null;
	/**
	 * Volatile flag that the import thread spins on; onActivityResult clears it and
	 * onWindowFocusChanged sets it once a picker result is stored.
	 */
	private volatile boolean drawOver= false;
	/**
	 * Kept so a stop-sync dialog reopened after rotation continues with the same follow-up
	 * (refresh or initialize).
	 */
	private int m_nStopSyncType;

    /**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // When SplashActivity has not finished its initialization, onCreate returns before any
        // view, adapter or preference object is set up, so those fields stay null.
        if( !SplashActivity.m_isInitial )
        {
        	MyLog.d(Tag, "SplashActivity.m_isInitial");
        	return;
        }
		if (!OSUtils.IsChromeOS()) {
			// On devices other than ChromeOS, anything smaller than an extra-large screen is
			// locked to portrait; an IllegalStateException from that request is only logged.
			if ((getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				try {
					/* set the screen to portrait-behavior */
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} catch (IllegalStateException ingore) {
					MyLog.d(Tag, "setRequestedOrientation() IllegalStateException");
				}
			}
		}
		
		// Display the environment settings screen
		setContentView(R.layout.environmentactivity);

		customizedActionBar(R.string.environment_setting, R.drawable.icon1, R.drawable.return_unpressed, true,
				new BackBtnListener());
		m_apiManager = CloudAPIManager.getInstance(getApplicationContext());
		// Get the preference information object
		m_preInfo = PreferenceManager.getInstance(this).getInfo();
		// Find the environment settings list and set the handler to the listener objects for click events
		m_environmentListView = (ListView) findViewById(R.id.environmentList);
		m_environmentAdapter = new EnvironmentAdapter(this);
		m_environmentListView.setAdapter(m_environmentAdapter);
		m_environmentListView.setOnItemClickListener(m_itemClickListener);
        // recoverData runs last because the dialogs it reopens read m_preInfo and call
        // notifyDataSetChanged on m_environmentAdapter, both assigned above.
        m_fileManager = FileManager.getInstance( this );

		//Restore the states of the activity and dialogs
		recoverData();
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus comes back after the document picker closes; drawOver becomes true only while a
		// picker result is pending, which releases the wait loop at the start of importPDF.
		if (safReturnIntent != null) {
			drawOver = true;
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is PDF_IMPORT from doShowPdfImport. drawOver is cleared before the thread
		// starts so the thread waits for the next focus change. A cancelled pick returns null data
		// or a result with neither a URI nor ClipData, and then no import starts.
		if (requestCode == 0) {
			isAppBackground = false;
			safReturnIntent = data;
			drawOver = false;
			if (safReturnIntent != null && (safReturnIntent.getData() != null || safReturnIntent.getClipData() != null)) {
				new Thread(importPDF).start();
			}
		}
		
		// No call in this class starts an activity with request code 2; its result is forwarded to
		// CloudAPIManager for authentication handling.
		if (requestCode == 2) {
			
			m_apiManager.onAuthenticationActivityResult(resultCode, data);
		}
		// Code 3 comes back from DataMigrationActivity started by onResume or doShowDataMigration;
		// message 1 makes progressHandler call doRefreshFiles(true, "") on the main thread.
		if (requestCode == 3) {
			m_environmentAdapter.notifyDataSetChanged();
			progressHandler.sendEmptyMessage(1);
		}
		// Code 4 comes back from the migration result screen and only redraws the list, which lets
		// row 4 hide or show again.
		if (requestCode == 4) {
			m_environmentAdapter.notifyDataSetChanged();
		}
    }

	/**
	 * Result intent of the document picker; read by the import thread and cleared in that thread's
	 * finally block.
	 */
	private Intent safReturnIntent = null;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	private Handler updateUIHandler = new Handler();
	
	/**
	 * Shows the import result text as a non-cancelable dialog whose OK button refreshes the file
	 * list. The text is also written to the preferences under DLG_ENVIRONMENT_IMPORT_PDF so that a
	 * rotation can restore it; the OK button of doShowImportPdfDlg removes that entry.
	 */
	Runnable popDialog = new Runnable() {
		@Override
		public void run() {
			try {
				if (m_strToastMessage != null) {
					alertDialog = new AlertDialog.Builder(EnvironmentActivity.this).setMessage(m_strToastMessage).setCancelable(false)
					.setNegativeButton(R.string.input_button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doRefreshFiles(true, "");
							dialog.dismiss();
						}
					}).show();
					SharedPreferences preference = getSharedPreferences("scanner_setting", MODE_PRIVATE);
					SharedPreferences.Editor preEditor = preference.edit();
					preEditor.putString(DLG_ENVIRONMENT_IMPORT_PDF, m_strToastMessage);
					preEditor.commit();
					// Cleared after use so a second post of this runnable shows nothing.
					m_strToastMessage = null;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				MyLog.addLog(Tag,
				"An error occurred during the execution of the thread " + "： " + e, false);
			}
		}
	};
	
	/**
	 * Worker thread body started from onActivityResult. It copies each picked document into the
	 * scan save folder and registers it with FileManager. It stops early on low storage, on the
	 * app going to the background, or on a failed move with the out-of-memory flag set, and then
	 * posts one result message through popDialog.
	 */
	private Runnable importPDF = new Runnable() {
		
		@Override
		public void run() {
			MyLog.addLog( Tag, "importPDF----> begin", false );
			
			// Rotation stays locked for the whole import; every path that dismisses the progress
			// dialog calls allowScreenRotate on the UI thread.
			forbitScreenRotate();

			// The free space measured last, used for the disk full message
			long availableBytes = 0;
			// Whether the result dialog has already been prepared before leaving
			boolean resultShown = false;
			// The file being imported, used for the disk full message
			Uri currentUri = null;
			try {
				// Polls every 10 ms until onWindowFocusChanged reports focus back with a result
				// pending; only then is the progress dialog posted.
				while (!drawOver) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The "scanner_pdf_import" flag marks an import in progress; the normal end and
				// each early stop below set it back to false.
				SharedPreferences preference = getSharedPreferences("scanner_setting", MODE_PRIVATE);
				SharedPreferences.Editor preEditor = preference.edit();
				preEditor.putBoolean("scanner_pdf_import", true);
				preEditor.commit();
				if( m_fileManager == null ){
					m_fileManager = FileManager.getInstance( EnvironmentActivity.this );
				}
				// A single pick arrives in getData and a multiple pick in ClipData; when both are
				// present only getData is used.
				List<Uri> uris = new ArrayList<Uri>();
				if (safReturnIntent.getData() != null) {
					uris.add(safReturnIntent.getData());
				}
				else if(safReturnIntent.getClipData() != null) {
					ClipData clipData = safReturnIntent.getClipData();
					for (int i = 0; i < clipData.getItemCount(); i++) {
						uris.add(clipData.getItemAt(i).getUri());
					}
				}
				int size = uris.size();
				popProgressDialog(uris.size());
				int currentNum = 0;
				// If the save folder is missing and mkdirs fails, the error flag is set and the
				// finally block posts the failed message.
				File scanSavePath = new File(ScanSnapSettings.getInstance().getFileSavePath());
				if (!scanSavePath.exists() && !scanSavePath.mkdirs()) {
					b_AddToMainError = true;
					return;
				}
				
				// All picked documents are measured first; when their total is at least the free
				// space of external public storage, nothing is copied.
				long beforeFileSize = 0;
				for (int i = 0; i < uris.size(); i ++) {
					beforeFileSize += DocumentFile.fromSingleUri(EnvironmentActivity.this, uris.get(i)).length();
				}
				final StatFs savedlocation = new StatFs(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
				// Casting to long before multiplying keeps the product from overflowing int; for
				// example 3,000,000 free blocks of 4096 bytes is 12,288,000,000 bytes, well above
				// the int range.
				availableBytes = (long)savedlocation.getAvailableBlocks() * savedlocation.getBlockSize();
				if (beforeFileSize >= availableBytes) {
					// resultShown tells the finally block that a result dialog has already been
					// arranged, so it does not post a second one.
					resultShown = true;
					updateUIHandler.post(new Runnable() {
						@Override
						public void run() {
							if (addFileToMainDlg != null) {
								addFileToMainDlg.dismiss();
								allowScreenRotate();
							}
						}
					});
					SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
					editor.putBoolean("scanner_pdf_import", false);
					editor.commit();
					// The message argument is the shortfall in MiB plus 100; for example 600 MiB
					// needed with 450 MiB free gives 157,286,400 / 1,048,576 = 150, and 150 + 100
					// = 250.
					m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_disk_full, (beforeFileSize - availableBytes) / (1024 * 1024) + 100);
					progressHandler.post(popDialog);
					return;
				}
				for(Uri uri : uris) {
					currentUri = uri;
					// onStop sets isAppBackground when the whole app leaves the foreground; the
					// import then stops before the next document.
					if (isAppBackground) {
						resultShown = true;
						updateUIHandler.post(new Runnable() {
							@Override
							public void run() {
								if (addFileToMainDlg != null) {
									addFileToMainDlg.dismiss();
									allowScreenRotate();
								}
							}
						});
						// With the out-of-memory flag set, the shortfall is computed from
						// InputStream.available() of the current document instead of its
						// DocumentFile length.
						if (m_IsOutOfMemoryError) {
							m_IsOutOfMemoryError = false;
							SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
							editor.putBoolean("scanner_pdf_import", false);
							editor.commit();
							updateUIHandler.post(new Runnable() {
								@Override
								public void run() {
									if (addFileToMainDlg != null) {
										addFileToMainDlg.dismiss();
										allowScreenRotate();
									}
								}
							});
							long inputStreamSize = 0;
							try {
								InputStream inputStream = getContentResolver().openInputStream(uri);
								inputStreamSize = inputStream.available();
								inputStream.close();
							} catch (IOException e1) {
								e1.printStackTrace();
								MyLog.addLog(Tag, "importPDF----> disk full " + e1.getMessage(), false);
							}
							m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_disk_full, (inputStreamSize - availableBytes) / 1024 /1024 + 100);
							progressHandler.post(popDialog);
						} else {
							// Wait until the app returns to the foreground
							while (isAppBackground) {
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Reached after the app is in the foreground again; the stop message
							// is posted only then.
							SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
							editor.putBoolean("scanner_pdf_import", false);
							editor.commit();
							m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_stop);
							progressHandler.post(popDialog);
						}
						// resultShown is already true, so the finally block only resets the shared
						// flags.
						return;
					}
					// Free space is read again before each document because the copies before it
					// have used some of it.
					final StatFs savedlocation1 = new StatFs(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
					availableBytes = (long)savedlocation1.getAvailableBlocks() * savedlocation1.getBlockSize();
					long uriLength = DocumentFile.fromSingleUri(EnvironmentActivity.this, uri).length();
					if (uriLength >= availableBytes) {
						resultShown = true;
						updateUIHandler.post(new Runnable() {
							@Override
							public void run() {
								if (addFileToMainDlg != null) {
									addFileToMainDlg.dismiss();
									allowScreenRotate();
								}
							}
						});
						SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
						editor.putBoolean("scanner_pdf_import", false);
						editor.commit();
						m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_disk_full, (uriLength - availableBytes) / (1024 * 1024) + 100);
						progressHandler.post(popDialog);
						return;
					}
					// A document whose name cannot be resolved still counts as processed for the
					// progress bar, sets the error flag and is skipped.
					String oldFileName = getFileName(uri);
					if(oldFileName == null || oldFileName.equals("")) {
						currentNum ++;
						setProgressNum(size, currentNum);
						b_AddToMainError = true;
						continue;
					}
					// checkName picks a name that does not yet exist in the save folder, so an
					// existing file is never overwritten.
					String newFileName = checkName(oldFileName, 1);
					boolean ret = m_fileManager.moveFileToSavePath(uri, newFileName);
					// On success the new file is registered with FileManager under its full path
					// in the save folder.
					if (ret) {
						FileManager.getInstance(EnvironmentActivity.this).addFile(EnvironmentActivity.this,ScanSnapSettings.getInstance().getFileSavePath() + File.separator + newFileName, false, true);
						currentNum ++;
						setProgressNum(size, currentNum);
					} else {
						currentNum ++;
						setProgressNum(size, currentNum);
						if (m_IsOutOfMemoryError) {
							resultShown = true;
							updateUIHandler.post(new Runnable() {
								@Override
								public void run() {
									if (addFileToMainDlg != null) {
										addFileToMainDlg.dismiss();
										allowScreenRotate();
									}
								}
							});
							if (m_IsOutOfMemoryError) {
								m_IsOutOfMemoryError = false;
								SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
								editor.putBoolean("scanner_pdf_import", false);
								editor.commit();
								updateUIHandler.post(new Runnable() {
									@Override
									public void run() {
										if (addFileToMainDlg != null) {
											addFileToMainDlg.dismiss();
											allowScreenRotate();
										}
									}
								});
								long inputStreamSize = 0;
								try {
									InputStream inputStream = getContentResolver().openInputStream(uri);
									inputStreamSize = inputStream.available();
									inputStream.close();
								} catch (IOException e1) {
									e1.printStackTrace();
									MyLog.addLog(Tag, "importPDF----> disk full " + e1.getMessage(), false);
								}
								m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_disk_full, (inputStreamSize - availableBytes) / 1024 /1024 + 100);
								progressHandler.post(popDialog);
							} else {
								m_strToastMessage = b_AddToMainError ? getResources().getString(R.string.environment_settings_pdf_import_failed)
			                            : getResources().getString(R.string.environment_settings_pdf_import_success);
								progressHandler.post(popDialog);
							}
							return;
						}
						// The final message will then read failed even if later documents succeed.
						b_AddToMainError = true;
					}
				}
				// preEditor is the editor opened at the start of the import; it clears the
				// in-progress flag after the loop completes.
				preEditor.putBoolean("scanner_pdf_import", false);
				preEditor.commit();
			} catch(IllegalArgumentException e) {
				Log.e("debug", "Failed to get the free space on the SD card.", e);
				MyLog.addLog(Tag, "importPDF----> Failed to get the free space on the SD card." + e.getMessage(), false);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("debug", "Failed to pdf import.", e);
				MyLog.addLog(Tag, "importPDF----> Failed to pdf import." + e.getMessage(), false);
				e.printStackTrace();
			} finally {
				// Runs after normal completion, an early return that did not set resultShown, or a
				// caught exception; the message is chosen from b_AddToMainError as it stands at
				// that point.
				if (!resultShown) {
					updateUIHandler.post(new Runnable() {
						@Override
						public void run() {
							if (addFileToMainDlg != null) {
								addFileToMainDlg.dismiss();
								allowScreenRotate();
							}
						}
					});
					if (m_IsOutOfMemoryError) {
						m_IsOutOfMemoryError = false;
						SharedPreferences.Editor editor = getSharedPreferences("scanner_setting", MODE_PRIVATE).edit();
						editor.putBoolean("scanner_pdf_import", false);
						editor.commit();
						updateUIHandler.post(new Runnable() {
							@Override
							public void run() {
								if (addFileToMainDlg != null) {
									addFileToMainDlg.dismiss();
									allowScreenRotate();
								}
							}
						});
						long inputStreamSize = 0;
						try {
							// currentUri stays null when the failure happened before the copy
							// loop, and the size then stays 0.
							if (currentUri != null) {
								InputStream inputStream = getContentResolver().openInputStream(currentUri);
								inputStreamSize = inputStream.available();
								inputStream.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							MyLog.addLog(Tag, "importPDF----> disk full " + e1.getMessage(), false);
						}
						m_strToastMessage = getResources().getString(R.string.environment_settings_pdf_import_disk_full, (inputStreamSize - availableBytes) / 1024 /1024 + 100);
						progressHandler.post(popDialog);
					} else {
						m_strToastMessage = b_AddToMainError ? getResources().getString(R.string.environment_settings_pdf_import_failed)
		                        : getResources().getString(R.string.environment_settings_pdf_import_success);
						progressHandler.post(popDialog);
					}
				}
				// The static flags are reset for the next import;
				// MainActivity.m_bDataMigrationActivity set to true makes onResume skip its data
				// migration check.
				b_AddToMainError = false;
				isAppBackground = false;
				safReturnIntent = null;
				MainActivity.m_bDataMigrationActivity = true;
				MyLog.addLog( Tag, "importPDF----> end", false );
		    }
		}
	};
	
	/**
	 * Creates and shows the import progress dialog on the UI thread, with max equal to the number
	 * of picked documents.
	 */
	private void popProgressDialog(final int max) {
		updateUIHandler.post(new Runnable() {
			@Override
			public void run() {
				addFileToMainDlg = new ImportPDFDialog(EnvironmentActivity.this, max);
				addFileToMainDlg.show();
			}
		});
	}
	
	/**
	 * Posted to the same handler as popProgressDialog, so the message queue runs the dialog
	 * creation before any progress update.
	 */
	private void setProgressNum(final int max, final int num) {
		updateUIHandler.post(new Runnable() {
			@Override
			public void run() {
				addFileToMainDlg.setProgress(num);
			}
		});
	}
	
	/**
	 * Splits at the last dot and appends _NNN to the base name, starting at index, until no file
	 * of that name exists. For example, with "scan.pdf" and "scan_001.pdf" present, a call with 1
	 * tries scan_001.pdf and returns "scan_002.pdf"; a name without a dot gets no extension, so
	 * "scan" becomes "scan_001". A name that is free is returned unchanged.
	 */
	private String checkName(String oldFileName, int index) {
		int dotIndex = oldFileName.lastIndexOf('.');
		String baseName = dotIndex >= 0 ? oldFileName.substring(0, dotIndex) : oldFileName;
		String extension = dotIndex >= 0 ? oldFileName.substring(dotIndex) : "";
		String newFileName = oldFileName;
		File outFile = new File(ScanSnapSettings.getInstance().getFileSavePath() + File.separator + newFileName);

		while (outFile.exists()) {
			newFileName = baseName + String.format("_%03d", index) + extension;
			outFile = new File(ScanSnapSettings.getInstance().getFileSavePath() + File.separator + newFileName);
			index++;
		}
		
		return newFileName;
	}
	
	private String getFileName(Uri uri) {
		String uriStr = Uri.decode(uri.toString());
		if (uriStr.contains(":")) {
			DocumentFile documentFile = DocumentFile.fromSingleUri(this, uri);
			return documentFile.getName();
		} else {
			String[] fileNameLs = uriStr.split("\\/");
			return fileNameLs[fileNameLs.length - 1];
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// curContext is read later by the port dialogs' keyboard runnable, doShowInitialOptionDlg
		// and initData.
		curContext = this;
		
		// "Do not sync" means no cloud service is selected; otherwise the login is resumed, and
		// relogin runs if the stored token is not logged in.
		String cloudType = com.belnonex.pfu.preference.CloudPreferenceInfo.getInstance().getCloudType();
		CloudAPIManager apiManager = CloudAPIManager.getInstance(curContext);
		if (!cloudType.equals("Do not sync")) {
			apiManager.onLoginResume();
			if (!apiManager.isLogin(CloudPreferenceInfo.getInstance().getCloudToken())) {
				relogin();
			}
		}
		
		// The data migration check below runs only on API level 30 and above.
		if (Build.VERSION.SDK_INT < 30)
			return;
		
        if(MainActivity.m_bDataMigrationActivity == true )
            return;  
        // While a dialog is visible, migration is not opened over it; the flag set here also skips
        // the check on later resumes until onRestart clears it after a return from the background.
        if (isDialogShowing()) {
        	MainActivity.m_bDataMigrationActivity = true;
        	return;
        }

        // Opens DataMigrationActivity in not-completed mode when the stored database version is 29
        // or lower, migration is unfinished and no copy is running; request code 3 refreshes the
        // list on return.
        if (PreferenceManager.getInstance(this).getInfo().getDBVerForDataMigration() <= 29
                && PreferenceManager.getInstance(this).getInfo().getDataMigrationNotCompleted()
                && DataMigrationActivity.m_bCopyProcessing == false )
        {
            if(m_serviceBinder != null)
            {
        	    // The same empty listener and specifyHostAsync("", "", 0, false, false) call come
        	    // before every launch of DataMigrationActivity or the document picker in this
        	    // class.
        	    m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener()
                {
                    @Override
                    public void OnSpecifyHostAsyncCompleted()
                    {

                    }
                };
                m_serviceBinder.specifyHostAsync("", "", 0, false, false);
            }

            Intent intent = new Intent(this, DataMigrationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("showMode", DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_NOT_COMPLETED);

            intent.putExtras(bundle);
            this.startActivityForResult(intent, 3);
        }
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the background clears the flag and re-enables the data migration check
		// in the next onResume.
		if (isAppBackground) {
			isAppBackground = false;
			MainActivity.m_bDataMigrationActivity = false;
		}
	}
	
    @Override
    protected void onStop() {
        super.onStop();
        
        // Records whether the whole app has gone to the background; importPDF and onRestart read
        // this value.
        isAppBackground = SplashActivity.isApplicationSentToBackground(getApplicationContext());
    }
	
	/**
	 * Shows a progress dialog and runs Login on a worker thread, skipped when the current API is
	 * "Dropbox". The finally block dismisses the dialog, and the dismiss listener then decides the
	 * outcome on the UI thread.
	 */
	private void relogin() {
		loginException = null;
		m_progDailog = ProgressDialog.show(this, "", getResources().getString(R.string.environment_settings_db_update_progress), true);
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					if(!m_apiManager.currentAPIEquals("Dropbox"))
						m_apiManager.Login();
				} catch (CloudException e) {
					// The return still runs the finally block, so the dialog is dismissed and the
					// listener sees the stored exception.
					loginException = e;
					MyLog.addLog( Tag, "doAuthorization CloudException " + e, false );
					return;
				} finally {
					if (m_progDailog != null) {
						m_progDailog.dismiss();
						m_progDailog = null;
					}
				}
	
			}
		};
		// The listener is attached before thread.start(), so it is in place when the worker
		// dismisses the dialog.
		m_progDailog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				CloudPreferenceInfo cloudPreferenceInfo = CloudPreferenceInfo.getInstance();
				if (loginException == null) {
					// login successful
					if( m_apiManager.isLogin(cloudPreferenceInfo.getCloudToken())){
						// A successful login saves the cloud settings; the return skips the second
						// updateUI call below.
						cloudPreferenceInfo.saveCloudSetting( EnvironmentActivity.this );
						updateUI();
						return;
					}
				} else {
					// login failed
					cloudPreferenceInfo.setCloudToken("");
					cloudPreferenceInfo.setCloudType("Do not sync");
					cloudPreferenceInfo.saveCloudSetting( EnvironmentActivity.this );
					CloudException.CloudError errorCode = loginException.getErrorCode();
					switch( errorCode ){
					default:
						break;
					}
				}
				updateUI();
			}
		});
		thread.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Copies the current PreferenceInfo values into the "environment_setting" preferences on
		// every pause; any Throwable is logged and swallowed, so the pause itself completes.
		try {
			// Get the settings from the preferences
			int nResponseWaitTime = m_preInfo.getResponseWaitTime();
			boolean autoConnect = m_preInfo.getAutoConnect();
			boolean autoUpdate = m_preInfo.getAutoUpdate();
			int nConnectPort = m_preInfo.getSendPort();
			int nRecevPort = m_preInfo.getRecvPort();
			int nInitializeType = m_preInfo.getInitType();
            int nAppStartFirst = m_preInfo.getAppStartFirstTime();
			// Save the settings to the preferences
			SharedPreferences preference = getSharedPreferences("environment_setting", MODE_PRIVATE);
			SharedPreferences.Editor preEditor = preference.edit();

			preEditor.putInt("response_waiting_time", nResponseWaitTime);
			preEditor.putBoolean("auto_connect", autoConnect);
			preEditor.putBoolean("auto_update", autoUpdate);
			preEditor.putInt("connect_port", nConnectPort);
			preEditor.putInt("receive_port", nRecevPort);
			preEditor.putInt("initialize_mode", nInitializeType);
            preEditor.putInt("app_start_first_time", nAppStartFirst);
			preEditor.commit();

			PreferenceInfo info = PreferenceManager.getInstance(this).getInfo();
			info.setResponseWaitTime(nResponseWaitTime);
			info.setAutoConnect(autoConnect);
			info.setAutoUpdate(autoUpdate);
			info.setSendPort(nConnectPort);
			info.setRecvPort(nRecevPort);

		} catch (Throwable e) {
			Log.e(Tag, "Failed to save preference info.", e);
			MyLog.e(Tag, "Failed to save preference info.", e);
			e.printStackTrace();
		}
	}

	/** Whether you can continuous clicks */
	private volatile boolean clickFlag = true;
	/**
	 * Blocks further clicks until the timer thread enables them again.
	 */
	synchronized private void setClickFlag() {
		Log.i(Tag, "setClickFlag false");
		clickFlag = false;
	}
	
	private AdapterView.OnItemClickListener m_itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions 0, 5, 10, 12 and 15 are section headers; they return before the click
			// lock, so tapping them does not block the next tap for a second.
			if( position == 0 || position == 5 || position == 10 || position == 12 || position == 15 ){
				return;
			}
			if(!clickFlag){
				return;
			}else{
				setClickFlag();
			}

            // Positions 7 and 8 flip auto-connect and auto-update in PreferenceInfo and redraw the
            // checkboxes; onPause writes the new values to the preferences.
            if (position == 7 || position == 8) {
                if (position == 7) {
                    if (m_preInfo.getAutoConnect()) {
                        m_preInfo.setAutoConnect(false);
                    } else {
                        m_preInfo.setAutoConnect(true);
                    }
                }
                if (position == 8) {
                    if (m_preInfo.getAutoUpdate()) {
                        m_preInfo.setAutoUpdate(false);
                    } else {
                        m_preInfo.setAutoUpdate(true);
                    }
                }

                m_environmentAdapter.notifyDataSetChanged();
            }

			// With a cloud service selected, refresh first goes through the stop-sync check;
			// otherwise the refresh confirmation opens directly.
			if (position == 1) {
                if (!com.belnonex.pfu.preference.CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")){
                    doShowStopSyncDlg(STOP_SYNC_REFRESH);
                }else {
                    doShowRefeshFolderDlg();
                }
			}
			
			if (position == 2){
				doShowPdfImport();
			}
			
			if( position == 3 ){
				doShowDataMigration();
			}
			
			if( position == 4 ){
				doShowDataMigrationResult();
			}

			if (position == 6) {
				doShowWaitTimeDlg();
			}

			if (position == 9) {
				doShowSendPortDlg(false);
			}

			if (position == 11) {
				doShowReceivePortDlg(false);
			}

			// Position 13 follows the same rule as position 1, but continues to the initialization
			// options.
			if (position == 13) {
                    if (!com.belnonex.pfu.preference.CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
                        doShowStopSyncDlg(STOP_SYNC_INITIAL);
                    } else {
                        doShowInitialOptionDlg();
                    }
			}
				
			if (position == 14) {
				doShowClearTempleFileDlg();
			}

            if (position == 16 ) {
                doShowReadMe();
            }

			// TimeThread re-enables clicks after one second; if the thread cannot be started, the
			// flag is restored at once so the list does not stay locked.
			try {
				new TimeThread().start();
			} catch (Throwable e) {
				clickFlag = true;
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Sleeps one second and then sets clickFlag back to true, ending the lock set by setClickFlag.
	 */
	private class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				sleep(1000);
				clickFlag = true;
				Log.i(Tag, "setClickFlag true");
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	/**
	 * Builds a new row view on every getView call and ignores convertView, choosing the layout and
	 * text by position. The position numbers must match those in m_itemClickListener.
	 */
	private class EnvironmentAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		ViewHolder viewHolder = null;

		public EnvironmentAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			viewHolder = new ViewHolder();

			// Header rows use the text-only layout and are made not clickable.
			if( ( position == 0 ) || ( position == 5 ) || ( position == 10 ) || ( position == 12 ) || ( position == 15 ) )
			{
				convertView = mInflater.inflate(R.layout.onlytext, null);
				viewHolder.textview01 = (TextView) convertView.findViewById(R.id.onlytextview);
				convertView.setClickable(false);
				if (position == 0) {
					viewHolder.textview01.setText(R.string.environment_settings_dbmanager);
				}
				
				if (position == 5) {
					viewHolder.textview01.setText(R.string.environment_settings_connection);
				}
				
				if (position == 10) {
					viewHolder.textview01.setText(R.string.environment_settings_receive);
				}
				
				if (position == 12) {
					viewHolder.textview01.setText(R.string.environment_settings_initialize);
				}
				
				if (position == 15) {
					viewHolder.textview01.setText(R.string.environment_settings_other);
				}
			}

            // The checkbox itself is not clickable or focusable, so a tap reaches the row and its
            // state comes only from m_preInfo through the click listener.
            if( ( position == 7 ) || ( position == 8 ) )
            {
                convertView = mInflater.inflate(R.layout.environment_setting_checkbox, null);
                viewHolder.textview01 = (TextView) convertView.findViewById(R.id.checkboxname01);
                viewHolder.cheBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                viewHolder.cheBox.setClickable(false);
                viewHolder.cheBox.setFocusableInTouchMode(false);
                if (position == 7) {
                    viewHolder.textview01.setText(R.string.environment_settings_auto_connect);
                    viewHolder.cheBox.setChecked(m_preInfo.getAutoConnect());
                }
                
                if (position == 8) {
                    viewHolder.textview01.setText(R.string.environment_settings_auto_update);
                    viewHolder.cheBox.setChecked(m_preInfo.getAutoUpdate());
                }
            }

			if( ( position == 1 ) || ( position == 6 ) || ( position == 9 ) || ( position == 11 ) || ( position == 13 ) || ( position == 14 ) || ( position == 16 ) )
			{
				convertView = mInflater.inflate(R.layout.environment_textview, null);
				viewHolder.textview01 = (TextView) convertView.findViewById(R.id.environmenttexttitle);
				viewHolder.textView02 = (TextView) convertView.findViewById(R.id.environmenttextsummary);
				
				if (position == 1) {
					viewHolder.textview01.setText(R.string.environment_settings_db_update);
					viewHolder.textView02.setText(R.string.environment_settings_db_update_summary);
				}
				
				if (position == 6) {
					viewHolder.textview01.setText(R.string.environment_settings_response_waiting_time);
					// The saved time is looked up in the values array, and the entries string at
					// the same index is shown; a match at the third value shows the third entry
					// text.
					int nResTime = m_preInfo.getResponseWaitTime();
					int index = 0;
					for (; index < getResources().getStringArray(R.array.environment_settings_response_waiting_time_values).length; index++) {
						if (Integer.parseInt(getResources().getStringArray(R.array.environment_settings_response_waiting_time_values)[index]) == nResTime) {
							break;
						}
					}
					// Fall back to the first entry when the saved value is not in the list
					if (index >= getResources().getStringArray(R.array.environment_settings_response_waiting_time_values).length) {
						index = 0;
					}
					viewHolder.textView02.setText(getResources().getStringArray(R.array.environment_settings_response_waiting_time_entries)[index]);
				}
				
                if (position == 9) {
                    viewHolder.textview01.setText(R.string.environment_settings_connect_port_label);
                    int nPort = m_preInfo.getSendPort();
                    viewHolder.textView02.setText(Integer.toString(nPort));
                }

                if (position == 11) {
                    viewHolder.textview01.setText(R.string.environment_settings_receive_port_label);
                    int nPort = m_preInfo.getRecvPort();
                    viewHolder.textView02.setText(Integer.toString(nPort));
                }
                
                if (position == 13) {
                    viewHolder.textview01.setText(R.string.environment_settings_initialize_mode);
                    viewHolder.textView02.setVisibility(View.GONE);
                }

				if (position == 14) {
					viewHolder.textview01.setText(R.string.environment_settings_initialize_clear_cache_title);
					viewHolder.textView02.setText(R.string.environment_settings_initialize_clear_cache_sum);
				}
				
                if (position == 16) {
                    viewHolder.textview01.setText(R.string.environment_settings_other_readme);
                    viewHolder.textView02.setVisibility(View.GONE);
                }
			}

			// The migration row is visible only on API 30 and above with a stored database version
			// of 29 or lower; otherwise the row and its texts are set to GONE while keeping
			// position 3.
			if (position == 3) {
				convertView = mInflater.inflate(R.layout.datamigration_textview, null);
				viewHolder.textview01 = (TextView) convertView.findViewById(R.id.environmenttexttitle);
				viewHolder.textView02 = (TextView) convertView.findViewById(R.id.environmenttextsummary);

				if (Build.VERSION.SDK_INT >= 30
						&& PreferenceManager.getInstance(EnvironmentActivity.this).getInfo().getDBVerForDataMigration() <= 29) {
					viewHolder.textview01.setText(R.string.environment_settings_data_migration);
					viewHolder.textView02.setText(R.string.environment_settings_data_migration_summary);
				} else {
					viewHolder.textview01.setVisibility(View.GONE);
					viewHolder.textView02.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
				}
			}
			
			// The PDF import row is shown only on API 30 and above.
			if (position == 2) {
				convertView = mInflater.inflate(R.layout.datamigration_textview, null);
				viewHolder.textview01 = (TextView) convertView.findViewById(R.id.environmenttexttitle);
				viewHolder.textView02 = (TextView) convertView.findViewById(R.id.environmenttextsummary);
				
				if (Build.VERSION.SDK_INT >= 30) {
					viewHolder.textview01.setText(getResources().getText(R.string.environment_settings_pdf_import));
					viewHolder.textView02.setText(getResources().getText(R.string.environment_settings_pdf_import_message));
					
				} else {
					viewHolder.textview01.setVisibility(View.GONE);
					viewHolder.textView02.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
				}
			}
			
			// The migration result row is hidden on a first install. It is shown only on API 30
			// and above, with migration completed, the environment-menu flag set, and at least one
			// of the three error files reported by FileManager.isHaveError.
			if( position == 4 )
			{
				convertView = mInflater.inflate(R.layout.datamigration_textview, null);
				viewHolder.textview01 = (TextView) convertView.findViewById(R.id.environmenttexttitle);
				viewHolder.textView02 = (TextView) convertView.findViewById(R.id.environmenttextsummary);

				PreferenceManager manager = PreferenceManager.getInstance(EnvironmentActivity.this);
				PreferenceInfo preferenceInfo = manager.getInfo();
				if (preferenceInfo.getIsFirstInstall()) {
					viewHolder.textview01.setVisibility(View.GONE);
					viewHolder.textView02.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
				}
				else if (Build.VERSION.SDK_INT >= 30
						&& !PreferenceManager.getInstance(EnvironmentActivity.this)
						.getInfo().getDataMigrationNotCompleted()
						&& PreferenceManager.getInstance(EnvironmentActivity.this).getInfo()
						.getIsShowEnvionmentMenu()) {
					if (FileManager.isHaveError("/SSCA_datamigration_noaccess.txt")
							|| FileManager.isHaveError("/SSCA_datamigration_serialize.txt")
							|| FileManager.isHaveError("/SSCA_datamigration_nofile.txt")) {
						viewHolder.textview01.setText(R.string.environment_settings_data_migration_result);
						viewHolder.textView02.setText(R.string.environment_settings_data_migration_summary_result);
					} else {
						viewHolder.textview01.setVisibility(View.GONE);
						viewHolder.textView02.setVisibility(View.GONE);
						convertView.setVisibility(View.GONE);
					}
				}
				else {
					viewHolder.textview01.setVisibility(View.GONE);
					viewHolder.textView02.setVisibility(View.GONE);
					convertView.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView textview01;
			TextView textView02;
			CheckBox cheBox;
		}

		@Override
		public int getCount() {
			// Positions 0 to 16; getView and the click listener both depend on this count.
			return 17;
		}

		@Override
		public Object getItem(int position) {
			// Since we cannot use the items themselves to refer to the views we
            // just use their position in the list from [0...count) as the items.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Displays the PDF import result dialog again.
	 */	
	private void doShowImportPdfDlg(MyStoreData myData){
		// Rebuilds the message dialog after rotation from the retained text; its OK button
		// refreshes the file list and removes the stored text from the preferences.
		if (myData.m_strToastMessage != null) {
			alertDialog = new AlertDialog.Builder(EnvironmentActivity.this).setMessage(myData.m_strToastMessage).setCancelable(false)
					.setNegativeButton(R.string.input_button_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doRefreshFiles(true, "");
							dialog.dismiss();
							getSharedPreferences("scanner_setting", MODE_PRIVATE).edit().remove(DLG_ENVIRONMENT_IMPORT_PDF).commit();
						}
					}).show();
		}
	}
	
	/**
     * Opens the document picker to import PDF files.
     */
    private void doShowPdfImport()
    {

        // While a cloud sync delete or rename is active, the picker is not opened; the forbidden
        // message is shown and stored under DLG_ENVIRONMENT_IMPORT_PDF so a rotation restores it.
        if(m_apiManager.isSyncDelRename()){
            getSharedPreferences("scanner_setting", MODE_PRIVATE).edit().putString(DLG_ENVIRONMENT_IMPORT_PDF, getResources().getString(R.string.environment_settings_pdf_import_refresh_fobidden)).commit();
            alertDialog = new AlertDialog.Builder(EnvironmentActivity.this).setMessage(getResources().getString(R.string.environment_settings_pdf_import_refresh_fobidden))
                    .setCancelable(false).setNegativeButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                        }
                    }).show();
            return;
        }
        if(m_serviceBinder != null)
        {
            m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
                @Override
                public void OnSpecifyHostAsyncCompleted() {
                }
            };
            m_serviceBinder.specifyHostAsync("", "", 0, false, false);
        }
        // Multiple PDF selection is allowed, so the result in onActivityResult code 0 carries
        // either a single URI or ClipData.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PDF_IMPORT);
    }

    private void doShowStopSyncDlg(final int nStopSyncType)
    {
    	// Stored first so onRetainCustomNonConfigurationInstance can reopen this dialog with the
    	// same follow-up.
    	m_nStopSyncType = nStopSyncType;
    	if(m_apiManager.isSyncDelRename())
    	{
    		if(nStopSyncType == STOP_SYNC_REFRESH)
    		{
    			// During an active sync, refresh shows the forbidden message for eight seconds
    			// through toastMsg_8000 instead of offering to stop the sync.
    			m_strToastMessage = getResources().getString(R.string.environment_settings_refresh_fobidden);
    			progressHandler.post(toastMsg_8000);
    		}
    		else
    		{
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	        // The first queued sync item's action value, 6 or 1, selects the uploading text;
    	        // any other value selects the downloading text.
    	        if( (CloudAPIManager.m_synclist.get(0).getSyncAction() == 6) || (CloudAPIManager.m_synclist.get(0).getSyncAction() == 1 ) )
    	        {
    	        	builder.setMessage(R.string.txt_cloud_sync_uploading);
    	        }
    	        else
    	        {
    	        	builder.setMessage(R.string.txt_cloud_sync_downloading);
    	        }
    	 	   
    	        builder.setTitle(R.string.application_title_name);
    	        builder.setPositiveButton(R.string.sync_upload_stop_button, new DialogInterface.OnClickListener() 
    	        {
    	            public void onClick(DialogInterface dialog, int id) 
    	            {
    	                // Stopping the sync loop comes before the follow-up dialog, so the refresh
    	                // or initialization does not start while the sync is still running.
    	                m_apiManager.stopSyncLoop();
    	                
    	                if(nStopSyncType == STOP_SYNC_REFRESH)
    	                {
    	                	doShowRefeshFolderDlg();
    	                }
    	                else if(nStopSyncType == STOP_SYNC_INITIAL)
    	                {
    	                	doShowInitialOptionDlg();
    	                }
    	            }
    	        });
    	        builder.setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
    	        {
    	            public void onClick(DialogInterface dialog, int id) 
    	            {
    	            	// Cancel on the initialization path closes the whole activity; on the
    	            	// refresh path it does nothing beyond closing the dialog.
    	            	if(nStopSyncType == STOP_SYNC_REFRESH)
    	            	{	
    	            		
    	            	}
    	            	else if(nStopSyncType == STOP_SYNC_INITIAL)
    	            	{
    	            		finish();
    	            	}
    	            }
    	        });           
    	        m_stopSyncDlg= builder.create();
    	        m_stopSyncDlg.show();
    		}
    	}
    	else
    	{
    		// With no active sync, the follow-up dialog opens directly.
    		if(nStopSyncType == STOP_SYNC_REFRESH)
            {
    			doShowRefeshFolderDlg();
            }
            else if(nStopSyncType == STOP_SYNC_INITIAL)
            {
            	doShowInitialOptionDlg();
            }
    	}
    }

	/**
	 * Displays the dialog to select whether to refresh the folder.
	 */
	private void doShowRefeshFolderDlg()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.environment_settings_db_update));
        builder.setMessage(getResources().getString(R.string.environment_settings_db_update_message));
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
        	    // The refresh runs on processTask's worker thread and ends with message 1, which
        	    // calls doRefreshFiles.
        	    processTask(TASK_TYPE_REFRESH_FOLDER);
        	    m_refreshFolderDlg = null;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
                m_refreshFolderDlg = null;
            }
        });

        m_refreshFolderDlg = builder.create();
        m_refreshFolderDlg.show();
	}

	/**
	 * Opens the data migration screen, or shows a message while a sync is running.
	 */
	private void doShowDataMigration()
	{
		// Uses the same sync guard as doShowPdfImport and stores its message under the same key,
		// so after rotation it is restored through doShowImportPdfDlg.
		if(m_apiManager.isSyncDelRename()){
			getSharedPreferences("scanner_setting", MODE_PRIVATE).edit().putString(DLG_ENVIRONMENT_IMPORT_PDF, getResources().getString(R.string.environment_settings_data_migration_refresh_fobidden)).commit();
			alertDialog = new AlertDialog.Builder(EnvironmentActivity.this).setMessage(getResources().getString(R.string.environment_settings_data_migration_refresh_fobidden))
					.setCancelable(false).setNegativeButton(R.string.input_button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					}).show();
			return;
		}
		
		if(m_serviceBinder != null)
		{
			m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
				@Override
				public void OnSpecifyHostAsyncCompleted() {
				}
			};
			m_serviceBinder.specifyHostAsync("", "", 0, false, false);
		}
		
		Intent intent = new Intent(this, DataMigrationActivity.class);
		Bundle bundle = new Bundle();
        bundle.putInt("showMode", DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_ENVIONMENT );

        intent.putExtras(bundle);
		// Request code 3 makes onActivityResult redraw the list and refresh the files.
		this.startActivityForResult(intent, 3);
	}
	
	private void doShowDataMigrationResult() {
		MyLog.addLog("EnvironmentActivity", "doShowDataMigrationResult( )  begin", false);
		if(m_serviceBinder != null)
		{
			m_serviceBinder.m_specifyHostListener = new ConnectionManager.SpecifyHostListener() {
				@Override
				public void OnSpecifyHostAsyncCompleted() {
				}
			};
			m_serviceBinder.specifyHostAsync("", "", 0, false, false);
		}
		
		Intent intent = new Intent(this, DataMigrationActivity.class);
		Bundle bundle = new Bundle();
        bundle.putInt("showMode", DataMigrationActivity.DATA_MIGRATION_SHOW_MODE_RESULT );

        intent.putExtras(bundle);
		// Request code 4 only redraws the list on return.
		this.startActivityForResult(intent, 4);
		MyLog.addLog("EnvironmentActivity", "doShowDataMigrationResult( )  end", false);
	}

	/**
	 * Displays the dialog to select whether to change the response wait time.
	 */
	private void doShowWaitTimeDlg()
	{
		// The current time is looked up in the values array so the matching entry is preselected
		// in the dialog list.
		int nResTime = m_preInfo.getResponseWaitTime();
		int index = 0;
        for (; index < getResources().getStringArray(R.array.environment_settings_response_waiting_time_values).length; index++)
        {
			if (Integer
					.parseInt(getResources().getStringArray(R.array.environment_settings_response_waiting_time_values)[index]) == nResTime)
            {
				break;
			}
		}
        // Select the first entry when the saved value is not in the list
        if (index >= getResources().getStringArray(R.array.environment_settings_response_waiting_time_values).length)
        {
            index = 0;
        }

        m_dialogItemAdapter = new DialogItemAdapter(this, index, R.array.environment_settings_response_waiting_time_entries);
        m_waitTimeDlg = new AlertDialog.Builder(this).setTitle(R.string.environment_settings_response_waiting_time).setAdapter(m_dialogItemAdapter, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The chosen row index is mapped back through the values array, so entries and
                // values must keep the same order and length.
                m_preInfo.setResponseWaitTime(Integer.parseInt(getResources().getStringArray(R.array.environment_settings_response_waiting_time_values)[which]));
                m_environmentAdapter.notifyDataSetChanged();
                dialog.dismiss();
                m_waitTimeDlg = null;
            }
        }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.dismiss();
                m_waitTimeDlg = null;
            }
        }).show();
        
	}

	/**
	 * Displays the dialog to input the sending port.
	 * @param useInput a flag to display the given input string rather than the preference value
	 */
	private void doShowSendPortDlg(boolean useInput)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.customfilename, null);
        m_portEditText = (EditText) contentView.findViewById(R.id.custom_name_edittext);
        // After rotation, useInput is true and the typed text retained in m_strInputPortNum is
        // shown instead of the saved port.
        String port = useInput ? m_strInputPortNum : Integer.toString(m_preInfo.getSendPort());
        m_portEditText.setText(port);
        m_portEditText.setSelection(port.length());
        
        
        m_portEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // Enter key events are consumed so they do not trigger an editor action.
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
        
        m_portEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if(s != null && s.length() > 0){
						// Pasted line breaks become spaces; each replacement keeps the length, so
						// the loop indices stay valid.
						for(int index = s.length(); index > 0; index--){
							if(s.subSequence(index - 1, index).toString().equals("\n")){
								s.replace(index - 1, index, " ");
							}
						}
					}
				} catch (Exception e) {
					MyLog.e("EnvironmentActivity", "EditText Exception!", e);
					e.printStackTrace();
				}
			}
		});

        m_sendPortDlg= new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.environment_settings_connect_port_label)).setMessage(getResources().getString(R.string.environment_settings_connect_port_summary)).setView(contentView).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
                
                m_sendPortDlg = null;
            }
        }).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                String strFileName = m_portEditText.getText().toString();
                // Invalid input shows an error for five seconds. A valid port is saved only when
                // it differs from the current one, and then an existing connection is asked to
                // end. The dialog closes in every case.
                if (checkPortNum(strFileName))
                {
                	if(Integer.parseInt(strFileName) != m_preInfo.getSendPort())
                	{
                		m_preInfo.setSendPort(Integer.parseInt(strFileName));
                		m_environmentAdapter.notifyDataSetChanged();
                		checkDisconnect();
                	}
                }
                else
                {
                	MyToast.showMyToastOrDialog(EnvironmentActivity.this, getResources().getString(R.string.err_msg_conn_port_number_incorrect), 5000);
                }
                
                dialog.cancel();
                m_sendPortDlg = null;
            }
        }).create();
        // Posted before show(), so the keyboard request runs about 100 ms after the dialog is on
        // screen.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {

            	InputMethodManager inputMethodManager = (InputMethodManager) curContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
            	inputMethodManager.showSoftInput(m_portEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
        m_sendPortDlg.show();
	}

	/**
	 * Display the dialog to input the reception port.
	 *
	 * @param useInput a flag to display the given input string rather than the preference value
	 */
	private void doShowReceivePortDlg(boolean useInput)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.customfilename, null);
        m_portEditText = (EditText) contentView.findViewById(R.id.custom_name_edittext);
        // Same flow as doShowSendPortDlg, but it reads and writes the receive port and shows the
        // receive-port error text.
        String port = useInput ? m_strInputPortNum : Integer.toString(m_preInfo.getRecvPort());
        m_portEditText.setText(port);
        m_portEditText.setSelection(port.length());
        
        m_portEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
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
        
        m_portEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					if(s != null && s.length() > 0){
						for(int index = s.length(); index > 0; index--){
							if(s.subSequence(index - 1, index).toString().equals("\n")){
								s.replace(index - 1, index, " ");
							}
						}
					}
				} catch (Exception e) {
					MyLog.e("EnvironmentActivity", "EditText Exception!", e);
					e.printStackTrace();
				}
			}
		});
        
        m_receivePortDlg= new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.environment_settings_receive_port_label)).setMessage(getResources().getString(R.string.environment_settings_receive_port_summary)).setView(contentView).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                dialog.cancel();
                
                m_receivePortDlg = null;
            }
        }).setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                String strFileName = m_portEditText.getText().toString();
                if (checkPortNum(strFileName))
                {
                	if(Integer.parseInt(strFileName) != m_preInfo.getRecvPort())
                	{
                		m_preInfo.setRecvPort(Integer.parseInt(strFileName));
                    	m_environmentAdapter.notifyDataSetChanged();
                    	checkDisconnect();
                	}
                }
                else
                {
                	MyToast.showMyToastOrDialog(EnvironmentActivity.this, getResources().getString(R.string.err_msg_recv_port_number_incorrect), 5000);
                }
                dialog.cancel();
                m_receivePortDlg = null;
            }
        }).create();
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {

            	InputMethodManager inputMethodManager = (InputMethodManager) curContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
            	inputMethodManager.showSoftInput(m_portEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 100);
        m_receivePortDlg.show();
	}

	/**
	 * Displays the list of initialization mode options.
	 */
	private void doShowInitialOptionDlg()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
        // The explanatory note is added as a non-clickable footer under the option list.
        View contentView = inflater.inflate(R.layout.infotextview, null);
        TextView tv = (TextView)contentView.findViewById(R.id.infotext);
        tv.setText(getResources().getString(R.string.environment_settings_initialize_note));
        contentView.setClickable(false);
        contentView.setEnabled(false);
        contentView.setFocusable(true);
		
		DialogItemAdapter dialogAdapter = new DialogItemAdapter(curContext, 0, R.array.environment_settings_initialize_mode_entries);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.environment_settings_initialize_mode).setAdapter(dialogAdapter, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item) 
            {
            	// Item 0 only closes the dialog; items 1 and up open the confirmation with that
            	// index.
            	if(item > 0)
            		doShowInitialDlg(item);
            	dialog.dismiss();
                m_initialOptionDlg = null;
            }
        }).setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
                m_initialOptionDlg = null;
            }
        });

        m_initialOptionDlg = builder.create();
        m_initialOptionDlg.getListView().addFooterView(contentView);
        m_initialOptionDlg.show();
	}
	
	/**
	 * Displays the initialization mode dialog.
	 * @param nIndex The index of the option
	 */
	private void doShowInitialDlg(final int nIndex)
	{
		// Stored so the confirmation can be reopened with the same option after rotation.
		m_nInitalDlgIndex = nIndex;
		
		String message = getString(R.string.environment_settings_initialize_mode_cloud_confirm);
			
  	  	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	builder.setTitle(R.string.environment_settings_initialize_mode);
	  	builder.setMessage(message);
	  	builder.setPositiveButton(R.string.input_button_ok, new DialogInterface.OnClickListener() 
	  	{
	      	public void onClick(DialogInterface dialog, int id) 
	      	{
	      		// Option 1 resets settings at once and shows the finished toast. Option 3 resets
	      		// settings and then clears receive data, passwords and the last IP in processTask.
	      		// Option 2 logs out, resets only the cloud settings, and clears receive data in
	      		// processTask.
	      		doShowInitialPDlg();
	      		int type = 0;
	      		
	      		if(nIndex == 1)
	  			{
	      			m_apiManager.Logout();
	  				initSetting();
	  				
	  				MyToast.showMyToast(EnvironmentActivity.this, getResources().getString(R.string.environment_settings_initialize_finished), 5000);
	  			}
	  			else
	  			{
	  				if(nIndex == 3)
	  				{
	  					m_apiManager.Logout();
	  					initSetting();
	  					
	  					type = TASK_TYPE_INITIALIZE_ALL_SETTING;
	  				}
	  				if(nIndex == 2)
	  				{
	  					m_apiManager.Logout();
	  					com.belnonex.pfu.preference.CloudPreferenceInfo instance = com.belnonex.pfu.preference.CloudPreferenceInfo.getInstance();
	  					instance.setCloudToken("");
	  		        	instance.setCloudType("Do not sync");
	  		        	instance.setDelCloudFile(1);
	  		        	instance.setAutoUploadAfterScan(true);
	  		        	instance.setSyncWithPhoneNetWork(0);
	  		        	instance.saveCloudSetting(EnvironmentActivity.this);
	  		        	type = TASK_TYPE_INITIALIZE_RECEIVE_DATA;
	  				}
	  				
	  				processTask(type);
	  				
	  				m_preInfo.setInitType(0);
	  			}
	      		
		  	    m_environmentAdapter.notifyDataSetChanged();
		  	    m_initialDlg = null;
		  	    // processTask runs asynchronously with its own progress dialog, so this one closes
		  	    // as soon as the work has been handed off.
		  	    m_progressDialog.dismiss();
	      	}
	  	});
	  	builder.setNegativeButton(R.string.input_button_cancel, new DialogInterface.OnClickListener() 
	  	{
	      	public void onClick(DialogInterface dialog, int id) 
	      	{
	      		m_preInfo.setInitType(0);
	      		dialog.cancel();
	      		m_initialDlg = null;
	      	}
	  	});

	  	m_initialDlg = builder.create();
	  	m_initialDlg.show();	
	}
	
	public void doShowInitialPDlg()
	{
		m_progressDialog = ProgressDialog.show( this, "", progressMsg = getResources().getString(R.string.environment_settings_db_update_progress), true );
		m_progressDialog.setCancelable(true);
	}
	
	/** Clear connect data referred by app */
	private void initData() {
		// Clears the cloud database, folder id and changed key and saves them; it runs on
		// processTask's worker thread.
		m_apiManager.clearCloudDB();
		CloudPreferenceInfo.getInstance().setStrFolderGuId("");
		CloudPreferenceInfo.getInstance().setStrChangedKey("");
		CloudPreferenceInfo instance = CloudPreferenceInfo.getInstance();
		CloudPreferenceManager.saveCloudSetting(curContext, instance);
		m_bDataInit = true;
	}

	/**
	 * Displays the dialog to select whether to clear the temple file.
	 */
	private void doShowClearTempleFileDlg()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.environment_settings_initialize_clear_cache_title));
        builder.setMessage(getResources().getString(R.string.environment_settings_initialize_clear_cache_confirm));
        builder.setPositiveButton(getResources().getString(R.string.input_button_ok), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
        	    // Cache clearing runs in processTask and ends with the clear-cache finished toast.
        	    processTask(TASK_TYPE_CLEAR_TEMPLE_FILES);
        	    m_clearTempleFileDlg = null;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.input_button_cancel), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();
                m_clearTempleFileDlg = null;
            }
        });

        m_clearTempleFileDlg = builder.create();
        m_clearTempleFileDlg.show();
	}

    private void doShowReadMe()
    {
        Intent intent = new Intent();
        intent.setClass(EnvironmentActivity.this, ReadmeActivity.class);
        startActivity(intent);
    }

	/**
	 * Checks if the port number is valid.
	 *
	 * @param num port number
	 * @return true if the port number is valid, otherwise false
	 */
	private boolean checkPortNum(String num)
	{
		// Accepts only integers from 49152 to 65535 inclusive; "50000" passes, while "8080" fails,
		// as does "" because parsing it throws NumberFormatException.
		try
		{
			int portNum = Integer.parseInt(num);
			if ( portNum < 49152 || portNum > 65535 )
				return false;
		}
		catch (Throwable e)
		{
			MyLog.e("EnvironmentActivity", "string cannot be parsed as an integer value.", e);
			return false;
		}
		
		return true;
	}
	
	/** Asks the service to finish the current wireless connection, if there is one. */
	private void checkDisconnect()
    {
        // The finish message (what 300) is sent only for the host type and connected state checked
        // here, and only when no wait progress is active; the wait flag is set before sending,
        // which blocks a repeat send.
        if(m_serviceBinder != null && 
        		m_serviceBinder.getHostInfoToConnect() != null && 
        		m_serviceBinder.getHostInfoToConnect().getHostType() == 48 && 
                m_serviceBinder.getConStatus().compareTo(ConnectionManager.enmConnectionStatus.CON_STATUS_CONNECTED ) == 0 &&
                WaitProgressManager.getInstance().getWaitProgressFlag() == false )
        {
        	WaitProgressManager.getInstance().setWaitProgressFlag(true);
        	try 
        	{
				Message msg = Message.obtain(null, 300 );
                m_serviceMessenger.send(msg);
        	}
        	catch(Throwable e)
            {
                Log.e(Tag,"Failed to send finish message from Preview activity.", e);
                MyLog.e( Tag,"Failed to send finish message from Preview activity", e );
        		e.printStackTrace();
            }
        	
        }
        
        return;
    }
	
	/** Initialization of all settings. */
	private void initSetting()
	{
		// Any current connection is asked to end before the ports and other connection settings
		// return to their defaults.
		checkDisconnect();
		
		m_preInfo.setResponseWaitTime(PreferenceInfo.DEFAULT_RESPONSE_WAIT_TIME);
	    m_preInfo.setAutoConnect(true);
	    m_preInfo.setAutoUpdate(false);
	    m_preInfo.setSendPort(PreferenceInfo.DEFAULT_CONNECT_PORT_NUM);
	    m_preInfo.setRecvPort(PreferenceInfo.DEFAULT_RECEIVE_PORT_NUM);
	    m_preInfo.setAppStartFirstTime(1);
	    m_preInfo.setWizardStartFirstTime(1);
	    m_fileManager.reSetPowerOffTime();
	    m_fileManager.resetUpdateTime();
        ScanerActivityExtendsServiceBindAct.initSettings( this );
        
        com.belnonex.pfu.preference.CloudPreferenceInfo instance = com.belnonex.pfu.preference.CloudPreferenceInfo.getInstance();
        // reset info
        instance.setCloudToken("");
        instance.setCloudType("Do not sync");
        instance.setDelCloudFile(1);
        instance.setAutoUploadAfterScan(true);
        instance.setSyncWithPhoneNetWork(0);
        instance.saveCloudSetting(this);
        
        PreferenceManager manager = PreferenceManager.getInstance(EnvironmentActivity.this);
        manager.saveOrderType(0);
        
        // The temporary file list is re-sorted after manager.saveOrderType(0) resets the sort
        // order, but only when it has entries.
        if(FileManager.mTempFileList.size() > 0)
        	FileManager.sortFileList();
        m_bDataInit = true;
	}
	
	/**
	 * Created on the main thread; worker threads post runnables here, and message 1 refreshes the
	 * file list.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1)
				doRefreshFiles(true, "");
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Execute the refresh or initialization process
	 * @param nTaskType The options of operation(1: refresh the folder, 2: initialize receive data, 3: initialize all settings, 4: clear the temple files)
	 */
	private void processTask(final int nTaskType)
	{
		// Rotation lock and progress dialog are set up on the calling thread before the worker
		// starts; the worker's finally block undoes both.
		forbitScreenRotate();
		m_progDailog = ProgressDialog.show(this, "", getResources().getString(R.string.environment_settings_db_update_progress), true);
		new Thread() 
		{
			@Override
			public void run() 
			{
				try
				{
					// The refresh checks folders with the plain form when no cloud service is
					// selected, and with the cloud-aware overload otherwise.
					if(nTaskType == TASK_TYPE_REFRESH_FOLDER)
					{
						CloudPreferenceInfo infoTmp = CloudPreferenceInfo.getInstance();
						if(infoTmp != null)
						{
							if(infoTmp.getCloudType().equals("Do not sync")){
								m_fileManager.checkFolder(EnvironmentActivity.this,true);
							}else{
								m_fileManager.checkFolder(EnvironmentActivity.this, null, null, true, true, false);
							}
						}	

						progressHandler.sendEmptyMessage(1);
					}
					else
					{
						if(nTaskType == TASK_TYPE_INITIALIZE_RECEIVE_DATA)
						{
						    initData();
						    m_fileManager.deleteAllFile(EnvironmentActivity.this);
						    
						    m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_finished);
						}
						else if(nTaskType == TASK_TYPE_INITIALIZE_ALL_SETTING)
						{
						    initData();
						    m_fileManager.deleteAllFile(EnvironmentActivity.this);

						    m_fileManager.clearAllPassword();
						    m_fileManager.clearLastConnectedIP();
						    
						    m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_finished);
						}
						else if(nTaskType == TASK_TYPE_CLEAR_TEMPLE_FILES)
						{
							m_fileManager.clearCacheFile(EnvironmentActivity.this);
							
							m_strToastMessage = getResources().getString(R.string.environment_settings_initialize_clear_cache_finished);
						}
						progressHandler.post(toastMsg);
					}

					// A 500 ms pause before the finally block keeps the progress dialog up briefly
					// after the work ends.
					try {
						sleep(500);
					}catch (Exception e) {
						/*do nothing*/
					}
				}
				catch(Exception e)
				{
					MyLog.e("EnvironmentActivity", "error occured when process task , type is " + nTaskType, e);
				}
				finally
				{
					// Runs whether the task succeeded or threw, so the dialog is always dismissed
					// and rotation is always released.
					if (m_progDailog != null) {
						MyLog.addLog("EnvironmentActivity", "Thread is over the dialog to dismiss is " + m_progDailog, false);
						m_progDailog.dismiss();
					}
					allowScreenRotate();
				}
			}
		}.start();
	}
	
	/**
	 * Shows the pending message as a five-second toast on the main thread and clears it.
	 */
	Runnable toastMsg = new Runnable() {

		@Override
		public void run() {
			try {
				if (m_strToastMessage != null) {
		    		MyToast.showMyToast(EnvironmentActivity.this, m_strToastMessage, 5000);
					m_strToastMessage = null;
		        }
			} catch (Throwable e) {
				e.printStackTrace();
				MyLog.addLog(Tag,
				"An error occurred during the execution of the thread " + "： " + e, false);
			}
		}
	};
	
	Runnable toastMsg_8000 = new Runnable() {

		@Override
		public void run() {
			try {
				if (m_strToastMessage != null) {
					// Above API 27, the message goes through the service binder's dialog,
					// cancelled after 8000 ms; otherwise it is an eight-second toast.
					if (OSUtils.getAPILevel() > 27) {
						m_serviceBinder.doShowScanOverDlg(m_strToastMessage);
						m_serviceBinder.cancelScanDlg(8000);
					} else {
						MyToast.showMyToast(EnvironmentActivity.this, m_strToastMessage, 8000);
					}
					m_strToastMessage = null;
		        }
			} catch (Throwable e) {
				e.printStackTrace();
				MyLog.addLog(Tag,
				"An error occurred during the execution of the thread " + "： " + e, false);
			}
		}
	};

	/**
	 * Recovers the states of the activity when the activity has been reactivated
	 */
	private void recoverData() {
		// Returns the object from onRetainCustomNonConfigurationInstance after a configuration
		// change, and null on a fresh start. Only one dialog id is carried across, and it reopens
		// the matching dialog.
		MyStoreData myData = (MyStoreData) getLastCustomNonConfigurationInstance();
		if (myData != null) {
			String dlgId = myData.m_strDlgID;
			m_strInputPortNum = myData.m_strInputPortNum;
			m_nInitalDlgIndex = myData.m_nInitialDlgIndex;
			m_nStopSyncType = myData.m_nStopSyncType;

			// Checking operation
			if (dlgId != null) {
				if (dlgId.equals(DLG_ENVIRONMENT_REFRESH_FOLDER)) {
					doShowRefeshFolderDlg();
				} else if (dlgId.equals(DLG_ENVIRONMENT_WAIT_TIME)) {
					doShowWaitTimeDlg();
				} else if (dlgId.equals(DLG_ENVIRONMENT_SEND_PORT)) {
					doShowSendPortDlg(true);
				} else if (dlgId.equals(DLG_ENVIRONMENT_RECEIVE_PORT)) {
					doShowReceivePortDlg(true);
				} else if (dlgId.equals(DLG_ENVIRONMENT_INITIAL_OPTION)) {
					doShowInitialOptionDlg();
				} else if (dlgId.equals(DLG_ENVIRONMENT_INITIAL)) {
					doShowInitialDlg(m_nInitalDlgIndex);
				} else if( dlgId.equals(DLG_ENVIRONMENT_CLEAR_TEMPLE_FILE) ) {
					doShowClearTempleFileDlg();
				} else if( dlgId.equals(DLG_ID_STOP_SYNC) ) {
					doShowStopSyncDlg(m_nStopSyncType);
				} else if( dlgId.equals(DLG_ENVIRONMENT_IMPORT_PDF)){
					doShowImportPdfDlg(myData);
				}

			}
		}
	}

	/**
	 * Saves the states of the activity to restore the dialogs
	 * @return Restored states of the activity data
	 */
	@Override
	public MyStoreData onRetainCustomNonConfigurationInstance() {
		// The checks run in order and each match overwrites m_strDlgID, so if several dialogs are
		// showing, the last match wins, with the stop-sync dialog taking precedence.
		MyStoreData myData = new MyStoreData();
		myData.managerDlg = m_managerDlg;

		if (alertDialog != null && alertDialog.isShowing()) {
			myData.m_strDlgID = DLG_ENVIRONMENT_IMPORT_PDF;
			// Reads the message saved for the dialog in alertDialog. If nothing was saved, it is the empty string.
			myData.m_strToastMessage = getSharedPreferences("scanner_setting", MODE_PRIVATE).getString(DLG_ENVIRONMENT_IMPORT_PDF, "");
		}
		if (m_refreshFolderDlg != null && m_refreshFolderDlg.isShowing()) {
			myData.m_strDlgID = DLG_ENVIRONMENT_REFRESH_FOLDER;
		}

		if (m_waitTimeDlg != null && m_waitTimeDlg.isShowing()) {
			myData.m_strDlgID = DLG_ENVIRONMENT_WAIT_TIME;
		}

		if (m_sendPortDlg != null && m_sendPortDlg.isShowing()) {
			if (m_portEditText != null) {
				myData.m_strInputPortNum = m_portEditText.getText().toString();
			}
			myData.m_strDlgID = DLG_ENVIRONMENT_SEND_PORT;
		}

		if (m_receivePortDlg != null && m_receivePortDlg.isShowing()) {
			if (m_portEditText != null) {
				myData.m_strInputPortNum = m_portEditText.getText().toString();
			}
			myData.m_strDlgID = DLG_ENVIRONMENT_RECEIVE_PORT;
		}
		
		if (m_initialOptionDlg != null && m_initialOptionDlg.isShowing()) {
			myData.m_strDlgID = DLG_ENVIRONMENT_INITIAL_OPTION;
		}
		
		if (m_initialDlg != null && m_initialDlg.isShowing()) {
			myData.m_nInitialDlgIndex = m_nInitalDlgIndex;
			myData.m_strDlgID = DLG_ENVIRONMENT_INITIAL;
		}
		
		if( m_clearTempleFileDlg != null && m_clearTempleFileDlg.isShowing() ) {
			myData.m_strDlgID = DLG_ENVIRONMENT_CLEAR_TEMPLE_FILE;
		}
		
		if(m_stopSyncDlg != null && m_stopSyncDlg.isShowing()) {
			myData.m_nStopSyncType = m_nStopSyncType;
			myData.m_strDlgID = DLG_ID_STOP_SYNC;
		}
		
		return myData;
	}

	/**
	 * Carries the dialog id plus the extra values that dialog needs (message text, typed port,
	 * initialization index, stop-sync type) across a configuration change.
	 */
	private class MyStoreData extends StoreData {
		// The strings of the dialogs to store and restore
		public String m_strDlgID;
		public String m_strToastMessage;

		public String m_strInputPortNum = "";
		public int m_nInitialDlgIndex = 0;
		public int m_nStopSyncType;
	}

	/**
	 * (@inheritDoc)
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stop to display the progress dialog
		if (m_progDailog != null) {
			m_progDailog.cancel();
			m_progDailog = null;
		}
			
		try{
			if (RefreshFile.m_pDialog != null){
				RefreshFile.m_pDialog.dismiss();
				RefreshFile.m_pDialog = null;
				MyLog.addLog(Tag, "onDestory : close RefreshFile.m_pDialog success!", false);
			}
		}catch (Throwable error){
			MyLog.addLog(Tag, "onDestory : close m_refreshAsyncDialog has error!", false);

		}
		MyLog.addLog(Tag, "onDestory  end", false);
	}
	
	/**
	 * onResume uses this to skip the migration check while any of these dialogs, including the
	 * import progress dialog, is on screen.
	 */
	private boolean isDialogShowing() {
		if (alertDialog != null && alertDialog.isShowing()) {
			return true;
		}
		if (m_refreshFolderDlg != null && m_refreshFolderDlg.isShowing()) {
			return true;
		}

		if (m_waitTimeDlg != null && m_waitTimeDlg.isShowing()) {
			return true;
		}

		if (m_sendPortDlg != null && m_sendPortDlg.isShowing()) {
			return true;
		}

		if (m_receivePortDlg != null && m_receivePortDlg.isShowing()) {
			return true;
		}
		
		if (m_initialOptionDlg != null && m_initialOptionDlg.isShowing()) {
			return true;
		}
		
		if (m_initialDlg != null && m_initialDlg.isShowing()) {
			return true;
		}
		
		if( m_clearTempleFileDlg != null && m_clearTempleFileDlg.isShowing() ) {
			return true;
		}
		
		if(m_stopSyncDlg != null && m_stopSyncDlg.isShowing()) {
			return true;
		}
		
		if(addFileToMainDlg != null && addFileToMainDlg.isShowing()) {
			return true;
		}
		
		return false;
	}

}
