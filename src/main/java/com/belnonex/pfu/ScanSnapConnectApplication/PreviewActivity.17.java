package com.belnonex.pfu.ScanSnapConnectApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener,
		HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

	private int m_nTotalPage;

	private static int m_nFileType;

	private boolean bFileOpen=false;

	public static int m_nPageNo;

	public static BaseFileInfo m_fileInfo;
	public static ArrayList<BaseFileInfo> m_folderJPGList;
	public static ArrayList<String> m_jpglist;
	public static BaseFileInfo m_fileInfoSel;
	private static String m_strSrcFile;
	public static boolean m_isEditView;
	public static boolean m_isLoadingHD;
	private HDPageView m_mainPageView;

	private Dialog m_moveFailDlg;

	public static boolean m_isRefresh;

	private FileManager m_fileManager;

	ArrayList<String> m_previewList;
	private ImageSwitcher m_switcher;
	private EffectInVisiableHandler m_timeHandler;

	private Thread m_threadPreviewMaking = null;
	private Thread m_threadPrepareBackImgs = null;
	private boolean m_bPreviewMaking;
	private boolean m_bHDLoaded = false;

	private ArrayList<PointF> mListPageSize = new ArrayList<PointF>();
	private String m_strFolderPath = null;

	private boolean m_bFinish = false;
	private String tempPath = "/.temp/detailtmp/";
	private BaseFileInfo m_conflictFileInfo;
	private BaseFileInfo m_fileInfoToChange;
	private ArrayList<BaseFileInfo> m_conflictFileList;

	private void makeJPGList(boolean isFolderBack) {
		// ArrayList.clone is shallow, so the setters below change the same BaseFileInfo objects
		// that m_SubFileList holds.
		m_folderJPGList = (ArrayList<BaseFileInfo>) m_fileInfoSel.m_SubFileList.clone();

		m_jpglist = new ArrayList<String>();
		for (BaseFileInfo fi : m_folderJPGList) {
			if (isFolderBack) {
				// This uses the folder path from the previous call; it is reassigned only at the
				// end of this method.
				fi.setFolderPath(m_strFolderPath);
				fi.setSyncAction(2);
				fi.setPreSyncStatus(0);
			}
			m_jpglist.add(fi.getFolderPath() + File.separator + fi.getName());
		}

		m_nTotalPage = m_jpglist.size();
		// With an empty list, m_fileInfo and m_strSrcFile keep their previous values, and the
		// folder path below is read from the old m_fileInfo.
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
		// CLEAR_TOP reuses the MainActivity already in the task and removes the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void getSameFileInfoInTempList() {
		String conflictFileName = m_conflictFileInfo.getName();
		for (int i = 0; i < m_conflictFileList.size(); i++) {
			String tmpFileName = m_conflictFileList.get(i).getName();
			if (tmpFileName != null && tmpFileName.equals(conflictFileName) && m_nFileType == m_conflictFileList.get(i).getFileType()) {
				// The comparison is by reference, so the conflicting entry never matches itself.
				// When several entries match, the last one wins; with no match, m_fileInfoToChange
				// keeps its old value.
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
		// The name must contain a '.': lastIndexOf returns -1 otherwise and substring(-1) throws.
		// The extension keeps its dot, so "scan.pdf" splits into "scan" and ".pdf".
		strBaseName = strBaseName.substring(0, strBaseName.length() - strExtension.length());
		// The first candidate is always "_001", even when the base name itself clashes with
		// nothing.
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
				// The flag is cleared so the next candidate is checked fresh; the loop ends at the
				// first name that no entry of the same file type uses.
				bJunmp = false;
				i++;
				// Padding to three digits stops after 999, so "scan_999.pdf" is followed by
				// "scan_1000.pdf".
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

		// Once the activity is finishing, no new load starts unless HD was already loaded.
		if (!m_bHDLoaded && m_bFinish) {
			return;
		}
		
		m_switcher.setVisibility(View.INVISIBLE);
		m_mainPageView.setVisibility(View.VISIBLE);
		
		// The zoom is applied at once when no HD load is pending, or for file types 1 and 3.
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
				// The page is captured so that a worker finishing after the user has paged away
				// does not show detail or clear progress for the wrong page.
				final int nDisplayPage = m_nPageNo;
				// This is read on the calling thread before the worker starts, so the logged name
				// comes from this stack and not the worker's.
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
			// The flag is set before the thread starts, so a second call while loading does not
			// start another loader.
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
								// Cleared in finally so that a failed load still lets the zoom
								// condition above become true.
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
		// Only file type 2 is size-checked; every other type may always start.
		if (m_nFileType != 2) {
			return true;
		}
		// refuse HD loading when the page bitmap (3 bytes per pixel) would exceed 50 MB
		PdfFileInfo.setPageNo(m_nPageNo, true);
		PointF point = new PointF(PdfFileInfo.getOrigSize());
		// For example, a 5000 x 4000 page needs 60,000,000 bytes, which is above 52,428,800, so HD
		// loading is refused. The long cast keeps large products from wrapping.
		if ((long) (point.x * point.y * 3.0F) > 50L * 1024 * 1024) {
			return false;
		}
		MyLog.e("PreviewActivity", "Failed to start thread");
		return true;
	}

	private void doShowMoveFailDialog() {
		// The static failure counters are reset before showing, so the next multi-delete starts
		// counting from zero.
		FileManager.m_nMultiDeleteFailCount = 0;
		FileManager.m_bLocalFileDelFail = false;
		// Only one fail dialog is kept; a previous one is dismissed first.
		if (m_moveFailDlg != null) {
			m_moveFailDlg.dismiss();
			m_moveFailDlg = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.txt_move_fail_dialog));
		// The dialog cannot be cancelled, so the OK handler is the only way out and always runs
		// its refresh.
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
			// Only user drags in the range 0..1000 move the page; programmatic changes just keep
			// the controls visible.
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
			// Starts from the current page, so a touch without movement re-requests that same
			// page.
			nNewPageNo = m_nPageNo;
		}

		@Override
		public void onStopTrackingTouch(SeekBar v) {
			showRequirePage(nNewPageNo);
		}
	}

	class EditInfo {
		int nPageNum;
		boolean bDeleted;
		boolean bEdited;
		int nRotatedAng;

		public EditInfo(int nPageNum) {
			init(nPageNum);
		}

		private void init(int nPageNum) {
			this.nPageNum = nPageNum;
			this.bEdited = false;
			this.bDeleted = false;
			this.nRotatedAng = 0;
		}

		protected void updateEditInfo(boolean bIsDeleted, int nRotatedAng) {
			// A delete request toggles the deleted state, so a second delete restores the page.
			if (bIsDeleted) {
				if (bDeleted) {
					bDeleted = false;
				} else {
					bDeleted = true;
				}
			}

			// An angle of 0 leaves the rotation unchanged. Angles of 360 or more are reduced, for
			// example 450 becomes 90 and 360 becomes 0; negative angles are stored as given.
			if (nRotatedAng != 0) {
				if (nRotatedAng >= 360) {
					this.nRotatedAng = nRotatedAng % 360;
				} else {
					this.nRotatedAng = nRotatedAng;
				}
			}

			if (bDeleted || this.nRotatedAng != 0) {
				bEdited = true;
			} else {
				bEdited = false;
			}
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
				// Page numbers are 1-based, but getSpecifyEditInfo indexes the list from 0, so
				// index 0 holds page 1.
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
				// contains/remove use EditInfo's default identity equality; the list never holds
				// the same entry twice.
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

	class RequireHandler extends Handler {
		private WeakReference<DialogInterface>	mDialog;

		public RequireHandler(DialogInterface dialog) {
			mDialog = new WeakReference<DialogInterface>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
				case DialogInterface.BUTTON_POSITIVE:
					DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) msg.obj;
					// msg.what must be a dialog button constant and msg.obj an OnClickListener.
					// The dialog is held weakly, so the listener may receive null once it has been
					// collected.
					listener.onClick(mDialog.get(), msg.what);
					break;
			}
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

	private class TimeThread extends Thread {
		@Override
		public void run() {
			try {
				// Clicks are re-enabled one second after start; if the sleep is interrupted, the
				// flag stays false.
				sleep(1000L);
				setClickFlag(true);
				Log.i("PreviewActivity", "setClickFlag true!");
				MyLog.addLog("PreviewActivity", "setClickFlag true!", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
