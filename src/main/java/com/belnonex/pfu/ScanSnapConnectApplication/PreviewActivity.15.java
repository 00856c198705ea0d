package com.belnonex.pfu.ScanSnapConnectApplication;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.SeekBar;
import android.widget.ViewSwitcher;

import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;
import com.belnonex.pfu.util.imgUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen page preview. Flip requests change m_nPageNo and wake FlipMonitor through the
 * m_bDoFlip lock; that loop decodes or builds the page bitmap on a separate "PreviewMaking"
 * thread.
 */
public class PreviewActivity extends ServiceBindActivity implements View.OnClickListener, HDPageView.OnPageMoveListener, ViewSwitcher.ViewFactory {

	
	private Thread m_threadPreviewMaking = null;
	ArrayList<String> m_previewList;

	public static boolean m_isEditView = false;

	public static int m_nPageNo; // The page number
	private int m_nTotalPage; // The total page number
	private static int m_nFileType;
	private static String m_strSrcFile; // The source file
	public static BaseFileInfo m_fileInfo; // File information
	public static ArrayList<String> m_jpglist = null; // The pdf file contains more than one jpg
	private boolean m_bPreviewMaking;
	private ImageSwitcher m_switcher;
	private HDPageView m_mainPageView;
	private Bitmap m_bmpCurrent = null;

	private boolean m_isTitleLoder = false;

	static public AlertDialog m_requireAlertDialog;
	static public EditText m_requirePageEdit;
	private static Object m_bDoFlip = new Object();
	private boolean m_bMonitor = false;

	private Bitmap tmpBmp = null;
	private Handler handler = new Handler();
	private Handler progressHandler;

	private String m_strFolderPath = null;

	private ProgressDialog m_editSaveProDlg = null; // Saving files process dialog

	private Handler m_updateSaveProHandler;

	private String m_strEditSavePro = null; // The file save progress
	private Timer m_PDFProTimer = null; // Get the timer for pdf file save progress

	private int m_nPageNuRemain; // The page number of non-storage

	private boolean m_bNeedRelaod = true;

	private MyStoreData m_data = null;

	private SeekBar m_pageSeekBar = null;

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
            // Only the three standard dialog button codes (-1 positive, -2 negative, -3 neutral)
            // are passed on to the listener. Every other message is ignored, so the dialog is not
            // closed automatically; getInputNum closes it only when the input is valid.
            // mDialog.get() can be null once the dialog has been collected.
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
		// Empty input, 0 and any number above m_nTotalPage are rejected with a toast and -1, and
		// the dialog stays open for another try.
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
				// The field names "mAlert" and "mHandler" are looked up at run time. If either is
				// missing, NoSuchFieldException is logged and the dialog keeps its default
				// handler.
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
				// Page numbers are 1-based; page 1 maps to index 0 of m_jpglist.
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
		// m_nPageNo is set before doFlip because FlipMonitor reads it once it is woken. Going to a
		// lower page flips backward (false); any other page flips forward.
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

	
	/**
	 * Loops until m_bMonitor is false. Each pass stops the previous preview thread, starts a new
	 * one for the current page and then waits for the next flip.
	 */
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
				// Asks the running parse to stop and polls every 100 ms until the thread ends. The
				// stop flag is then cleared so that the next thread can parse again.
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
				
				// The page is copied here. Every result below is shown only while it still equals
				// m_nPageNo, so a bitmap for a page the user has left is not displayed.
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
										// RGB_565 uses 2 bytes per pixel instead of 4 for
										// ARGB_8888. A 1000 x 1400 page takes about 2.8 MB instead
										// of 5.6 MB.
										options.inPreferredConfig = Bitmap.Config.RGB_565;
										MyLog.printJavaMemoryInfo("FlipMonitor");
										tmpBmp = BitmapFactory.decodeFile(strPreviewFile, options);
									}
									MyLog.addLog("PreviewActivity", "FlipMonitor -> create preivew bitmap over " + tmpBmp, false);
	
									// When page 1 is decoded but m_isTitleLoder is false, nothing
									// is shown here, and finally recycles the bitmap.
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
													// While this stays false, later runs skip decoding
													// and only build the other previews in finally.
													m_bNeedRelaod = false;
													MyLog.addLog("PreviewActivity", "FlipMonitor -> check m_bPreviewMaking over", false);
												}
											}
										}
	
									}
									else {
										MyLog.addLog("PreviewActivity", "FlipMonitor ->check first preview bitmap is null " + tmpBmp, false);

										m_mainPageView.setProcessFlag(m_bPreviewMaking);
										// The preview file was missing or could not be decoded, so
										// a preview is built for this page alone and then loaded.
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
														// A null bitmap after building the preview is
														// reported as low memory.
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
								// Runs after success and after failure alike, so the remaining
								// pages are always prepared.
								createPreviews(nDisplayPage);
								MyLog.addLog("PreviewActivity", "FlipMonitor -> create other previews over" + tmpBmp, false);
								// The bitmap that became m_bmpCurrent is still displayed and must
								// not be recycled.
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
					// The loop waits only if no flip arrived while the thread was being started.
					// If the page already changed, the next pass starts at once, so the notify for
					// that flip is not missed.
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
		// handler belongs to the thread that created the activity, so this can be called from the
		// preview thread.
		handler.post(runnable);
	}
		
	/**
	 * Get and show the progress.
	 * 
	 */
	private void doUpdatePDFSavePro() {
		// Only one timer runs at a time; stopPDFTimer sets the field back to null so that a new
		// one can be made.
		if (m_PDFProTimer == null) {
			m_PDFProTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
		        	try {
		        		int m_currentPage = getPDFCurrentSavePage();
		        		Log.e("debug", "the page number get is " + m_currentPage);
		        		// Values of 0 or below are raised to 1, so this path always shows the
		        		// page-count form of the message.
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
			// Polls every 30 ms, starting at once, on the timer's own thread. Updates reach the
			// dialog only through m_updateSaveProHandler.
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
		// Message 1 carries the progress text. doDismissSaveProDlg removes pending ones so that a
		// late update does not arrive after the dialog is gone.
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
		
		// This drops empty segments and the last two segments. "/mnt/sdcard/ScanSnap/a.pdf" splits
		// into 5 parts; the loop keeps indexes 0 to 2 and gives "/mnt/sdcard". targetPath is used
		// only when external storage is not mounted.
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
		// The product is taken in long. 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes,
		// which is past the int range; the result, 4,000,000, is in KB.
		return (availBlocks * blockSize / 1024);
	}
	
}
