package com.belnonex.pfu.ScanSnapConnectApplication;

import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ViewSwitcher;

import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Preview screen that tracks per-page delete and rotate edits for a PDF (type 2), a folder of
 * JPEGs (type 3) or a single JPEG (any other type), and writes them back through FileEdit.
 */
public class PreviewActivity extends ServiceBindActivity implements
		View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {
	public static final String SAVE_lOGPATH = PreferenceManager.getLogPath();
	private HDPageView m_mainPageView;
	private boolean bFileOpen = false;// File open flag
	private int m_nTotalPage;// The total pages of current file
	private ArrayList<PointF> mListPageSize = new ArrayList<PointF>();
	private Thread m_threadFlipMonitor = null;
	private boolean m_bMonitor = false;
	private Handler handler = new Handler();
	private static int m_displayW, m_displayH;
	private static File m_fCacheDir;
	public static int m_nPageNo; // The page to show after open
	private static String m_strSrcFile;
	private static int m_nFileType;
	private static boolean m_bDelFirstPreview;
	private String m_strFilePassword;
	private String m_strFolderPath = null;
	public static ArrayList<String> m_jpglist; // The jpg folder enumerate result is saved in this arraylist
	public static BaseFileInfo m_fileInfo;
	public static BaseFileInfo m_fileInfoSel;
	ArrayList<String> m_previewList;
	private FileManager m_fileManager;
	private EditInfoListManager m_fileEditInfoManager;
	private int m_nJPEGErrCnt = 0;
	private int m_nPageNuRemain; // The remain page number
	public int m_nLoadPosition = 0;// The position that show the bitmap

	/**
	 * Pending edit state for one 1-based page. EditInfo does not override equals, so list removal
	 * matches only the same instance.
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
			// Passing true toggles deletion rather than setting it, so marking a page twice
			// restores it.
			if (bDeleted) {
				if (this.bDeleted) {
					this.bDeleted = false;
				} else {
					this.bDeleted = true;
				}
			}
			// An angle of 0 leaves the stored rotation unchanged. Values of 360 or more are
			// reduced, so 450 becomes 90 and 360 becomes 0, which clears the rotation. Negative
			// angles are stored as given.
			if (nAngle != 0) {
				if (nAngle >= 360) {
					this.nRotatedAng = nAngle % 360;
				} else {
					this.nRotatedAng = nAngle;
				}
			}
			// A page counts as edited only while it is deleted or rotated, so undoing both makes
			// it unedited again.
			if (this.bDeleted || this.nRotatedAng != 0) {
				this.bEdited = true;
			} else {
				this.bEdited = false;
			}
		}
	}

	/**
	 * Writes pending edits to the source file(s). Returns false if there is no edit manager or if
	 * any open, delete, rotate or close step fails.
	 */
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
			// The file type selects the save path. 2 is PDF and 3 is a folder; every other value
			// is treated as a single JPEG.
			switch (m_nFileType) {
				default:
					// Every type other than PDF and folder is handled as JPEG
					MyLog.addLog("PreviewActivity", "saveEdit() : JPEG save begin" + m_strSrcFile, false);
					m_nJPEGErrCnt = 0;
					FileEdit JpegEdit = new FileEdit(bLog, PreviewActivity.SAVE_lOGPATH, strCreator,
							strTemp);
					// A single JPEG has only one edit entry, at index 0. Rotation is the only edit
					// applied here.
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
						// Indices are 1-based for logging, so the list is read at i - 1. Pages are
						// addressed by their stored nPageNum, not by list position.
						for (int i = 1; i <= OldlistEdited.size(); i++) {
							EditInfo infoPDF = OldlistEdited.get(i - 1);
							MyLog.addLog("PreviewActivity", "saveEdit() : PDF save the current page is " + infoPDF.nPageNum, false);
							// Deletion takes precedence. A page that is both deleted and rotated
							// is only deleted.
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
								// The first failing page closes the PDF and aborts, and no later
								// pages are processed.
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
					// Short pause so the progress dialog shown just before can appear before the
					// page-by-page save progress and close.
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					doUpdatePDFSavePro();// Iterative save progress dialog
					MyLog.addLog("PreviewActivity", "saveEdit() : PDF close begin", false);
					// Edits are written when the PDF is closed, so this result decides whether the
					// save succeeded.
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
						// This is a shallow copy. The EditInfo objects are shared, so the remove
						// below finds the same instance taken from the edited list.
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
								// Page numbers are 1-based, and m_jpglist holds one path per page
								// in page order.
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
										// Deleted pages are dropped from the copy so that the
										// rotate pass below skips them.
										listDeleted.remove(infoDel);
									}
								} catch (Exception e) {
									MyLog.addLog("PreviewActivity",
											"saveEdit() : false : Folder save err : failed to delete file " + strPath,
											false);
									m_nJPEGErrCnt++;
									bReturn = false;
									// A failed delete is counted and the loop moves on to the
									// remaining pages instead of aborting.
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
							// A fresh FileEdit is created for each page file.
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
										// Each file is rotated in place, using its own path from
										// m_jpglist.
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
								// Unedited pages still advance the progress count. Only the first
								// one pauses, so the dialog can show.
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

	/**
	 * Reloads page data after opening or saving. bInitAllPage rebuilds the per-page size and
	 * preview lists. bSaved drops the cached first-page preview because the file content has
	 * changed.
	 */
	private void loadPreview(boolean bInitAllPage, boolean bSaved) {
		MyLog.addLog("PreviewActivity", "loadPreview() : Begin", false);
		if (m_nFileType == 3) {
			MyLog.addLog("PreviewActivity", "loadPreview() : initial folder type", false);
			// The folder is reloaded only when sync is off or the file's local type is 1.
			// Otherwise the existing lists are kept.
			if ("Do not sync".equals(CloudPreferenceInfo.getInstance().getCloudType())
					|| m_fileInfo.getFileLocalType() == 1) {
				// Sync is on and the folder is local: the sub-file list is replaced with the JPEGs
				// found on disk, then the page list is rebuilt.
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
					// m_nPageNo is 1-based, so page 1 maps to index 0. It must lie within the
					// freshly enumerated list.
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
				// With sync enabled, a PDF that is already open is not reopened. With sync off, it
				// is always reopened.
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
				// Clearing both stop flags makes parsing and loading continue for every page.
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
						// Only page 1 may reuse an existing preview image, and only when not just
						// saved. All other entries start as null.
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
				// Page previews are produced on a separate thread. m_bMonitor is set beforehand so
				// the monitor runs from its start.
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
		// View updates are posted through the handler rather than run directly. Any error inside
		// is only logged.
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
					// m_nLoadPosition is consumed once: 1 = current page, 2 = next, 3 = previous.
					// It is reset so the next load starts clean.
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

	/**
	 * After deletions, finds the 1-based position among the remaining pages to show for the old
	 * m_nPageNo, and sets m_nLoadPosition for the flip direction. Example: with 5 pages, page 3
	 * current, page 3 deleted and page 4 kept, the loop stops at index 3 with a count of 3, so it
	 * returns 3 (old page 4) with position 2.
	 */
	private int getPageToLoad() {
		MyLog.addLog("PreviewActivity", "getPageToLoad Begin", false);
		int nReturnPage = 1;
		// With a single page there is nothing to choose, so page 1 is shown in place.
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
			// Deleted pages skip the position checks below. The walk therefore passes a deleted
			// current page and stops at the first kept page after it.
			if (null != info) {
				// Deleted pages are skipped
				if (info.bDeleted) {
					continue;
				}
				nCount++;
			} else {
				MyLog.addLog("PreviewActivity", "getPageToLoad Over :Failed to get edit info from list " + (i + 1), false);
			}
			// Reaching the current page's index means it survived (show current). Passing it means
			// it was deleted and the next kept page is shown.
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
			// Before the current page is reached, defaults to showing the previous page. This
			// holds if the loop ends without finding a kept page at or after m_nPageNo.
			if (nCount < m_nPageNo - 1) {
				MyLog.addLog("PreviewActivity", "getPageToLoad Over : set animation to load : show pre ", false);
				m_nLoadPosition = 3;
			}
		}
		// No kept page was counted, so the result falls back to page 1.
		if (nCount < 1) {// If current page has some problem
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : Err occurred : show next " + nCount, false);
			nReturnPage = 1;
			m_nLoadPosition = 3;
		} else {
			nReturnPage = nCount;
		}
		// The result must not exceed the number of remaining pages.
		if (nReturnPage > m_nPageNuRemain) {// If current page has some problem
			MyLog.addLog("PreviewActivity", "getPageToLoad Over : Err occurred : show next " + nReturnPage, false);
			nReturnPage = m_nPageNuRemain;
			m_nLoadPosition = 2;
		}
		MyLog.addLog("PreviewActivity", "getPageToLoad Over" + nReturnPage, false);
		return nReturnPage;
	}

}
