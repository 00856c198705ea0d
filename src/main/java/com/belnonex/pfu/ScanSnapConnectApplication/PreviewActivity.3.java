package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.net.CloudAPIManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyLog;

/**
 * Shows a downloaded file: a progress view while the download runs, then the page preview. The
 * static fields are shared by every instance.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener,
		HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {
	public static boolean m_isEditView = false;
	public static BaseFileInfo m_fileInfo = null;
	public static BaseFileInfo m_fileInfoSel = null;
	public static int m_nPageNo = 0;
	/** The file type */
	private static int m_nFileType;
	/** Source file path */
	private static String m_strSrcFile;
	private EffectInVisiableHandler m_timeHandler;
	private HDPageView m_mainPageView;
	private TextView m_textCurrentPageNo;
	private ZoomControls m_zoomControls;
	private ImageSwitcher m_switcher;
	private LinearLayout m_deleteMarkLayout;
	private LinearLayout m_editlLayout;
	private ImageButton m_backImageButton;
	private ImageButton m_nextImageButton;
	private ImageButton m_renameImageButton;
	private ImageButton m_sendImageButton;
	/** Rotate to the right button */
	private ImageButton m_rotateRightButton;
	/** Rotate to the left button */
	private ImageButton m_rotateLeftButton;
	/** Delete button in the editing mode */
	private ImageButton m_editDeleteButton;
	/** Cancel button in the editing mode */
	private ImageButton m_editCancelButton;
	/** Save button in the editing mode */
	private ImageButton m_editSaveButton;
	/** Waiting view */
	private LinearLayout m_loadLin;
	/** The status of file open */
	private boolean bFileOpen = false;
	/** Password open check flag */
	private static boolean m_bPasswordOpen = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	/** FileLoad Position */
	public int m_nLoadPosition = 0;
	/** Updates the value of loading progress bar */
	private int m_nDownLoadPro;
	/** Progress control when downloading files */
	private ProgressBar m_loadPro;
	private LinearLayout m_loadHintLin;
	private TextView m_loadHintTV;
	private LinearLayout m_seekLinearLayout = null;
	private SeekBar m_pageSeekBar = null;

	/** Current Screen View ID */
	private int m_nCurrentViewID = 0;
	private View.OnClickListener m_rotateLeftListener;
	private View.OnClickListener m_rotateRightListener;
	private View.OnClickListener m_editDeleteListener;
	private View.OnClickListener m_editCancelListener;
	private View.OnClickListener m_editSaveListener;
	/** Lock waited on until the password dialog is closed */
	private Object m_passwordWaitObj;
	/** Lock notified when the download is canceled */
	private Object m_cancelWaitObj;

	@Override
	protected void updateUI(Intent cmdResultIntent) {

		m_fileInfo.getSyncAction();
		int curSyncStatus = m_fileInfo.getSyncStatus();

		// Status 2 is the only case that updates progress; the intent's action is not checked
		// here.
		if (curSyncStatus == 2) {
			// Update the download progress.
			m_nDownLoadPro = m_fileInfo.getProgress();

			// These widgets exist only after intLoadView() has run, so they may still be null.
			if (m_loadPro != null) {
				m_loadPro.setProgress(m_nDownLoadPro);
			}

			if (m_loadHintTV != null) {
				// A progress of 42 shows as "42 %".
				m_loadHintTV.setText(m_nDownLoadPro + " %");
			}
		} else if (cmdResultIntent != null && cmdResultIntent.getAction() != null
		    && cmdResultIntent.getAction().equals("com.belnonex.pfu.ScanSnapConnectApplication.cloud.download.cancel")) {

			// notify() needs this monitor held, or it throws IllegalMonitorStateException.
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
								// With "Do not sync", the PDF is not parsed and no preview is
								// loaded.
								if (!CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")) {
									m_fileInfo.onParseFile(curContext);
									bFileOpen = true;

									// Ask for the password of an encrypted PDF.
									if (m_fileInfo.isEncrypted()) {
										// Rotation stays blocked while this thread waits; it is
										// re-allowed only on the path that continues to the
										// preview.
										forbitScreenRotate();
										doShowPasswordDlg();
										// Wait until the password dialog is closed
										synchronized (PreviewActivity.this.m_passwordWaitObj) {
										  // wait() must hold the monitor; m_bPasswordOpen is read
										  // only after this thread is woken.
										  m_passwordWaitObj.wait();
										}
										// If no password was accepted, the activity closes instead
										// of showing the file.
										if (!m_bPasswordOpen) {
										  finish();
										  return;
										}
										allowScreenRotate();
									}
									m_nLoadPosition = 1;
									// Called from this background thread; loadView(2) posts the
									// layout work to the UI handler.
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
						// Cleared on both the PDF and non-PDF paths, even when no preview was
						// loaded.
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
			// Type 3 gets the same sync reset as after a successful preview load.
			if(m_nFileType == 3) {
				m_fileInfoSel.setSyncAction(0);
				m_fileInfoSel.setSyncStatus(3);
			}
			backToMain();
		}
	}

	/**
	 * 1 builds the wait view directly on the calling thread; 2 posts the preview build to the UI
	 * thread, because setContentView must run there.
	 */
	private void loadView(int viewPos) {
		m_nCurrentViewID = viewPos; 
		if (m_nCurrentViewID == 1) { // wait view
			intLoadView();
		} else if (m_nCurrentViewID == 2) { // preview view
			Runnable runSetView = new Runnable() {
				public void run() {
					try {
						// The old effect handler is cleared and dropped before the layout it
						// worked on is replaced.
						if (m_timeHandler != null) {
							m_timeHandler.clearControl();
							m_timeHandler = null;
						}
						intPreviewView();

						// These steps use the views that intPreviewView() just bound, so they must
						// follow it.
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
		// The listener takes the page number as it is when the layout is built.
		m_pageSeekBar.setOnSeekBarChangeListener(new ScrollListener(m_nPageNo));

		m_textCurrentPageNo.setOnClickListener(this);
		m_renameImageButton.setOnClickListener(this);
		m_sendImageButton.setOnClickListener(this);
		m_mainPageView.setOnClickListener(this);
		m_mainPageView.setOnPageMoveListener(this);
		// These listener fields must be assigned before this runs; a null field leaves its button
		// with no action.
		m_editDeleteButton.setOnClickListener(m_editDeleteListener);
		m_rotateLeftButton.setOnClickListener(m_rotateLeftListener);
		m_rotateRightButton.setOnClickListener(m_rotateRightListener);
		m_editCancelButton.setOnClickListener(m_editCancelListener);
		m_editSaveButton.setOnClickListener(m_editSaveListener);
	}


}
