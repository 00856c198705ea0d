package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.ZoomControls;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;
import java.util.ArrayList;

/**************************************************************************/
/****************** Class : PreviewActivity ***********************/
/**
 * @brief class PreviewActivity implements preview.
 */
/**************************************************************************/
public class PreviewActivity extends ServiceBindActivity implements
		View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

	public static BaseFileInfo m_fileInfo;
	private FileManager m_fileManager;
	private static int m_nFileType;
	private LinearLayout m_editlLayout;
	private ImageButton m_renameImageButton;
	private ImageButton m_sendImageButton;
	private ImageButton m_rotateLeftButton;
	private ImageButton m_rotateRightButton;
	private ImageButton m_editDeleteButton;
	private ImageButton m_editCancelButton;
	private ImageButton m_editSaveButton;
	public static BaseFileInfo m_fileInfoSel;
	public static boolean m_isEditView = false;

	private TextView m_textCurrentPageNo;

	private boolean m_bEdited;

	/**
	 * 1-based page number. Lists are indexed with m_nPageNo - 1.
	 */
	public static int m_nPageNo = 0;
	private int m_nTotalPage;
	/**
	 * Pages not marked deleted. It is restored to m_nTotalPage when an edit is cancelled.
	 */
	private int m_nPageNuRemain;

	private EffectInVisiableHandler m_timeHandler;

	public static AlertDialog m_saveErrDlg;
	private AlertDialog m_cancelEditDlg;

	// / Main HDpageView instnce.
	private HDPageView m_mainPageView;
	private Bitmap m_bmpCurrent = null;
	private Handler handler = new Handler();

	private String m_strFolderPath = null;
	public int m_nLoadPosition = 0;
	private ImageButton m_backImageButton;
	private ImageButton m_nextImageButton;
	private ZoomControls m_zoomControls;
	ArrayList<String> m_previewList;

	/* Show the Error dialog message */
	public String DlgshowingMsg = null;

	// / Edit Information Manager
	private EditInfoListManager m_fileEditInfoManager;

	/**
	 * @brief Edit state (deleted / rotated) of one page
	 */
	class EditInfo {
		boolean bDeleted;
		boolean bEdited;
		int nPageNum;
		int nRotatedAng;

		public EditInfo(int nPageNum) {
			init(nPageNum);
		}

		private void init(int nPageNum) {
			this.nPageNum = nPageNum;
			bEdited = false;
			bDeleted = false;
			nRotatedAng = 0;
		}

		/**
		 * Flips the delete mark when bToggleDelete is set. An angle of 0 leaves the stored
		 * rotation unchanged, so a zero argument cannot reset it. Angles of 360 or more wrap, e.g.
		 * 450 is stored as 90. Smaller values, including negative ones, are stored as given.
		 */
		protected void updateEditInfo(boolean bToggleDelete, int nRotatedAng) {
			if (bToggleDelete) {
				if (bDeleted) {
					bDeleted = false;
				} else {
					bDeleted = true;
				}
			}
			if (nRotatedAng != 0) {
				if (nRotatedAng >= 360) {
					this.nRotatedAng = nRotatedAng % 360;
				} else {
					this.nRotatedAng = nRotatedAng;
				}
			}
			// the page counts as edited while it is deleted or rotated
			if (!bDeleted && this.nRotatedAng == 0) {
				bEdited = false;
			} else {
				bEdited = true;
			}
		}
	}

	private LinearLayout m_seekLinearLayout = null;
	private SeekBar m_pageSeekBar = null;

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
		// Clears the previous page's delete mark and rotation before this page's state is applied,
		// so neither carries over on a page change.
		m_mainPageView.setDeleteStatus(false);
		m_mainPageView.setRotateAngle(0);
		if (bEdievveiw) {
			MyLog.addLog("PreviewActivity", "loadEditButtons : Edit mode page number is"
					+ m_nPageNo, false);
			// Edit view needs the page number and seek bar always shown. The auto-hide handler is
			// stopped and dropped, and the controls it may have hidden are made visible again.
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
			// A page with no bitmap, or a type 2 page whose preview path is null or whose file is
			// missing, cannot be deleted.
			if (m_bmpCurrent == null
					|| (m_nFileType == 2 && (m_previewList
							.get(m_nPageNo - 1) == null || !(new File(
							m_previewList.get(m_nPageNo - 1))).exists()))) {
				m_editDeleteButton.setImageDrawable(getResources().getDrawable(
						R.drawable.btn_edit_delete_gray));
				m_editDeleteButton.setEnabled(false);
			} else {
				if (editInfo != null && !editInfo.bDeleted) {
					// Deleting is blocked when one page or fewer remains, so a save always keeps
					// at least one page.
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
					// A page already marked deleted keeps the button enabled and shows the mark,
					// so the delete can be toggled back.
					m_mainPageView.setDeleteStatus(true);
					m_editDeleteButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.btn_delete_mark));
					m_editDeleteButton.setEnabled(true);
				}
			}
			boolean bCanRotate = true;

			// Only type 3 files run the editable check. Callers pass bSkipEditableCheck to leave
			// rotation enabled without it.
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
					// Applies this page's stored angle over the reset to 0 made above.
					if (editInfo != null) {
						m_mainPageView.setRotateAngle(editInfo.nRotatedAng);
					}
					// A deleted page stays unrotatable until the delete is undone.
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

			// Save is enabled only after at least one page has been changed.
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
			// Created only when none exists, so repeated calls outside edit view never stack
			// handlers on the same controls.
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
	
		// Posted to handler, which was created with the activity, so the view updates run on that
		// thread. Throwable is caught so a failure is logged instead of ending the thread.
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
		// For type 3, the selected record is used unless cloud sync is "Do not sync", in which
		// case the record is looked up by folder path.
		if (m_nFileType == 3) {
			if (!("Do not sync".equals(CloudPreferenceInfo.getInstance()
					.getCloudType()))) {
				info = m_fileInfoSel;
			} else {
				info = m_fileManager.getItemForFilePath(m_strFolderPath);
			}
		} else {
			info = m_fileInfo;
			// Other types store the count of pages left after deletions as the total.
			if (setTotalPage) {
				info.setTotalPage(m_nPageNuRemain);
			}
		}
		MyLog.addLog("PreviewActivity",
				"updateFileInfoToDB() : begin to check whether the file was modified", false);
		BaseFileInfo.enmCheckFileResult rec = m_fileManager.checkFileAndModifiy(PreviewActivity.this, info,
				bIsEdit);
		if (bIsEdit) {
			// After an edit, a record flagged for deletion has its thumbnail recreated, and that
			// result replaces the check result.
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
			// notifyAll must hold the list's monitor. It wakes threads waiting on
			// FileManager.m_list for the changed record.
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
						// When checkMount reports true, the edit is kept and only the
						// no-save-directory dialog is shown.
						if ((m_fileManager).checkMount()) {
							doShowNoSaveDirectoryDlg();
						} else {
							// If the file changed underneath, the edit list is left intact and
							// nothing is discarded.
							if (checkFileModified(true)) {
								MyLog.addLog("PreviewActivity",
										"m_editCancelListener : file was modified", false);
								return;
							}
							if (m_fileEditInfoManager != null) {
								// Discards all page edits and restores the page count and edited
								// flag before leaving edit view.
								m_fileEditInfoManager.clearList();
								m_fileEditInfoManager = null;
								m_nPageNuRemain = m_nTotalPage;
								m_bEdited = false;
								// Scanning is resumed either by reconnecting through the bound
								// service or by binding it again.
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
								// The view is reloaded from position 1 with edit view off.
								m_nLoadPosition = 1;
								doFlip(true);
								updatePageView(true);
							} else {
								MyLog.addLog("PreviewActivity",
										"doShowCancelEditDlg: m_fileEditInfoManager is null", false);
							}
							// When the cancel came from the back action, the activity closes and
							// the flag is cleared for the next time.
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
						// "No" only closes the dialog and keeps the edits.
						dialog.cancel();
					}
				});
		m_cancelEditDlg = bld.create();
		// add for not dismiss when click outside
		m_cancelEditDlg.setCanceledOnTouchOutside(false);
		m_cancelEditDlg.show();
	}

	private boolean m_bOnBackEdit = false;

	private void doShowSaveErrDlg(final String strMsg) {
		MyLog.addLog("PreviewActivity", "doShowSaveErrDlg : Begin", false);
		// A null message shows no dialog and leaves DlgshowingMsg unchanged.
		if (null == strMsg) {
			MyLog.addLog("PreviewActivity",
					"doShowSaveErrDlg : Over strMsg is null", false);
			return;
		}
		// The message is recorded before the dialog is posted, so it is set even while the dialog
		// is still pending.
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
									// Clears the shared reference once the user acknowledges, so a
									// stale dialog is not kept.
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
		// Previews are cleared before saving. Type 2 passes false here, every other type passes
		// true.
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

}
