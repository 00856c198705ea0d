package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.EffectInVisiableHandler;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Full-screen page viewer that zooms, pages through files, loads HD and back-side images on worker
 * threads, and prepares the rename and page-number dialogs.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener,
		ViewSwitcher.ViewFactory
{
	public static BaseFileInfo m_fileInfo;
	public static boolean m_isEditView;
	public static boolean m_isLoadingHD;
	public static ArrayList<String> m_jpglist;
	private static int m_nFileType;
	public static int m_nPageNo;
	public static AlertDialog m_renameDlg;
	public static EditText m_renameText;
	public static AlertDialog m_requireAlertDialog;
	public static EditText m_requirePageEdit;
	private static String m_strSrcFile;
	private boolean m_bPreviewMaking;
	private FileManager m_fileManager;
	private HDPageView m_mainPageView;
	private int m_nTotalPage;
	private ImageSwitcher m_switcher;
	private EffectInVisiableHandler m_timeHandler;
	private boolean bFileOpen = false;
	private Thread m_threadPreviewMaking = null;
	private boolean m_bHDLoaded = false;
	private Thread m_threadPrepareBackImgs = null;
	private String m_strFolderPath = null;
	private boolean m_bFinish = false;
	private String tempPath = "/.temp/detailtmp/";

	@Override
	public void onPageZoomStart()
	{
		// A true result means the save location is unavailable. The page view is flagged so it
		// stops using the file.
		if (m_fileManager.checkMount())
		{
			// When the service is bound it shows the dialog; otherwise the activity shows it
			// itself.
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

			// Cleared before stopping the old thread so that its finally block does not call
			// createPreviews as it exits.
			m_bPreviewMaking = false;
			if (m_threadPreviewMaking != null) {

				PdfFileInfo.stopParsing();
				PdfFileInfo.stopLoading();
				try {
					// Polls every 100 ms until the old thread ends. The stop flags are cleared
					// only after that, so the thread keeps seeing them until it finishes. If the
					// sleep throws, the flags stay set.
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
			// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. The
			// name is captured here, before the worker starts, and is used only in the memory log.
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
								// mkdir creates only the last directory, so the save folder's
								// parent path must already exist.
								folderPath.mkdir();
							}
							//
							MyLog.printNativeMemoryInfo(mothodName);
							if (!m_mainPageView.createPrepareBackStripped(m_nPageNo))
							{
								// The user may have paged away while this ran. Only the page that
								// started the work hides the progress bar or shows detail.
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
							// Only running out of memory is reported to the user; any other
							// failure just hides the progress bar.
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
		// This path runs once per file, because the HD flag is set below before the thread starts.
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

			// Set before the thread runs so that a second zoom during loading does not start
			// another HD load.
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
			        		// Read at the zoom check above, so onZoomEvent fires only after this
			        		// load has finished.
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
		        			
		        			// Skipped when another zoom has cleared the flag to take over this
		        			// thread.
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
	
	/**
	 * Steps back one page. On page 1 it clamps and returns without reloading anything.
	 */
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
		// Decrement first, then clamp. For example, page 1 becomes 0 and is reset to 1.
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

		        // The list is zero-based and pages are one-based, so page 3 reads index 2.
		        m_strSrcFile=(String)m_jpglist.get(m_nPageNo-1);
		        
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
	
	/**
	 * Steps forward one page. On the last page it clamps and returns without reloading.
	 */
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
		// Page 5 of 5 becomes 6, which is reset to 5.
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

		        m_strSrcFile=(String)m_jpglist.get(m_nPageNo-1);
		        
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
    	// Nothing to do when the back-side images already exist.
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
						// Returning true consumes the Enter key, so it does not act on the
						// dialog's field.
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
								// Scans from the end. Each newline is replaced by a single space,
								// so the length and the earlier indices do not change. For
								// example, "a\nb" becomes "a b". The replace call triggers this
								// watcher again, but by then no newline is left.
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
				// Delayed 100 ms so the keyboard request runs after the dialog window has taken
				// focus; an immediate request can be ignored.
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
					// Each time the dialog opens, it is pre-filled with the current page and
					// selected so typing replaces it.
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
		
        // Called after the dialog has been prepared.
        super.onPrepareDialog(id,dialog);
    }
}
