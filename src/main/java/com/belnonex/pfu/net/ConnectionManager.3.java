package com.belnonex.pfu.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyDialog;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.MyToast;

/**
 * Service that posts dialogs, toasts and main-screen updates to whichever activity
 * ServiceBindActivity.curContext currently holds.
 */
public class  ConnectionManager extends Service {
	public static AlertDialog.Builder	m_bDiaBuilder = null;
	public static AlertDialog			m_bDialog = null;
	private String	m_strDlgMsg = null;
	
	public static AlertDialog m_serviceDlg = null;
	private static AlertDialog 	m_scanErrorMsgDialog = null;

    /**
     * Both handlers are created while the service is constructed, so they are bound to that
     * thread's looper. Every posted runnable in this class therefore runs on the main thread,
     * where dialogs and views may be touched.
     */
    private Handler	handler = new Handler();
    private Handler	alertHandler = new Handler();

    private String m_strPdfPath;
	
	public void doShowServiceDialog(final String strMsg) {
		// On Android, frame 2 of this trace is the method making the call, so the log shows this
		// method's name.
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
        if(null == strMsg) return;
		
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {					    		
		    		hideTopWindow();		    		
		    		// Nothing is shown when no activity context is registered or another
		    		// builder-based dialog is still open. The message is then lost, not deferred.
		    		if (null == m_bDiaBuilder && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
		        		m_bDiaBuilder = 
		        			new AlertDialog.Builder(ServiceBindActivity.curContext);

		        		m_bDiaBuilder.setMessage(strMsg)
		        		.setCancelable(false)
		        		.setPositiveButton(getResources().getString(R.string.input_button_ok),
			            	new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog,int which) {
						    		CarrySettingControl carryCtl = CarrySettingControl.getInstance(ServiceBindActivity.curContext);

						    		// When launched from an external application, control goes
						    		// back to that application instead of just closing the dialog.
						    		// A failed callback is reported through a separate dialog.
						    		if ( carryCtl.isExternalAppCall() ){
               							// Callback to an external application.
               					if ( !carryCtl.callBackLauncher( null, (Activity) ServiceBindActivity.curContext ) ){
               					    doShowCallBackErrDlg(ServiceBindActivity.curContext) ;
               						}
									m_strDlgMsg = null;
               					return;
               				}
				                	
				                	dialog.cancel();
									m_serviceDlg = null;
				                	m_bDiaBuilder = null;
									m_strDlgMsg = null;
				                }
		        		});
		        		m_serviceDlg = m_bDiaBuilder.create();
						m_serviceDlg.show();
		    		}
		    		
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show alert dialog.");
					MyLog.e("Service", "Faile to show alert dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	public void doShowCallBackErrDlg(final Context context) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
    	Runnable o = new Runnable() {
    		public void run() {
				try {
					MyDialog.getInstance().showCallBackErrDlg(context);				
				} catch ( Throwable e){
					e.printStackTrace() ;
					MyLog.addLog("Service" , "An error occurred during the execution of the thread ： " + e, false);
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	public void doShowDialog(final String strMsg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
        if(null == strMsg) return;
        
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {
		    		// m_bDiaBuilder doubles as the "dialog open" flag shared with
		    		// doShowServiceDialog. While it is set, new messages are dropped rather than
		    		// queued. It is cleared only by the OK button.
		    		if (null == m_bDiaBuilder && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
				    	
		        		m_bDiaBuilder = new AlertDialog.Builder(ServiceBindActivity.curContext);

		        		m_bDiaBuilder.setMessage(strMsg)
		        		.setCancelable(false)
		        		.setPositiveButton(getResources().getString(R.string.input_button_ok),
			            	new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	dialog.cancel();
				                	m_bDiaBuilder = null;
				                	m_strDlgMsg = null;
				                }
		        		});
		        		
		        		m_bDialog = m_bDiaBuilder.create();
						m_bDialog.show();
		    		}
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show dialog.");
					MyLog.e("Service", "Faile to show dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");		
	}
	
	/**
	 * Returns true only while the scan error dialog exists and is visible. It returns false if
	 * none has been created or it was hidden.
	 */
	public static boolean showScanErrorDialog(){
		if(null == m_scanErrorMsgDialog) {
			return false;
		}
		if(m_scanErrorMsgDialog.isShowing()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void showDletePDFDlg(final String strPDFPath, final PDFCreater creator) {
		Runnable o = new Runnable() {
			@Override
    		public void run() {
				try {
					hideTopWindow();
			    	if(null == m_scanErrorMsgDialog && null != ServiceBindActivity.curContext) {

				    	// m_strDlgMsg holds the text of the dialog currently on screen and is
				    	// reset to null when it is answered.
				    	m_strDlgMsg = getString(R.string.err_msg_scan_stop_delete);

						m_scanErrorMsgDialog = new AlertDialog.Builder(ServiceBindActivity.curContext)
						        .setMessage(getString(R.string.err_msg_scan_stop_delete))
			    			.setCancelable(false)
						    .setPositiveButton(getString(R.string.scan_stop_delete_button_yes),
							        new DialogInterface.OnClickListener() {
										@Override
						                public void onClick(DialogInterface dialog, int which) {
							                dialog.cancel();

							    			// The progress dialog is created on the main thread
							    			// before the worker starts, because the worker may not
							    			// create views.
							    			final ProgressDialog deleteDlg = ProgressDialog.show(ServiceBindActivity.curContext, "",
							    		    getResources().getString(R.string.environment_settings_db_update_progress), true);
											// Start a separate thread to delete files.
											new Thread () {
												@Override
												public void run() {
													try {
														if ( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){

								                			// The creator is closed before the file it produced
								                			// is deleted.
								                			creator.close();

								                			// Delete PDF
								                			deletePDF( strPDFPath );

							                				if ( deleteDlg != null ){
							                					deleteDlg.cancel() ;
							                				}
							                				// Update thumbnail list.
								                			Message message = Message.obtain(null, 305);
	                						    			sendMsgToClients(message);
														}
														// Cleared outside the instanceof check, so the wait
														// flag is released even when the current screen is
														// not the reading screen and no file is deleted.
														SSDevCtl.m_bWaitToEndJob = false;
														
														m_scanErrorMsgDialog = null;
														
														m_strDlgMsg = null;
													} catch ( Throwable e){
														e.printStackTrace() ;
														MyLog.addLog("Service" ,
																"An error occurred during the execution of the thread ： " + e, false );
													}
												}
											}.start() ;							                
						                }
						            })
						    .setNegativeButton(getString(R.string.scan_stop_delete_button_no),
						        new DialogInterface.OnClickListener() {
										@Override
						                public void onClick(DialogInterface dialog, int which) {
						                	dialog.cancel();

											// Choosing "No" keeps the file. It is reported to
											// clients as a created and saved PDF, with the 2GB
											// check flag set to false.
											Bundle bundle = new Bundle();
											bundle.putBoolean("pdf_save", true);
											bundle.putString("pdf_path", strPDFPath );
											bundle.putString("scan_paper_pro", getResources().getString(R.string.save_PDF));
											bundle.putBoolean("pdf_created", true);
											bundle.putBoolean("pdf_check_2GB", false);

					    	    			Message message = Message.obtain(null, 304);
											message.setData(bundle);
				    						sendMsgToClients(message);

											SSDevCtl.m_bWaitToEndJob = false;
											
											m_scanErrorMsgDialog = null;
											
											m_strDlgMsg = null;
						                }
						            })
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Swallows the first Search press and a long Menu press so
									// neither can act while the dialog waits for an answer.
									if(KeyEvent.KEYCODE_SEARCH == keyCode && 0 == event.getRepeatCount()) {
										return true;
									} else if(KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
										return true;
									}
									return false;
								}
							})
						.create();
						
						// Together with setCancelable(false), the user must pick Yes or No.
						m_scanErrorMsgDialog.setCanceledOnTouchOutside(false);
						m_scanErrorMsgDialog.show();
			    	}
                } catch (Exception ex) {
                }
    		}
    	};
    	alertHandler.post(o);
	}
	/**
	 *  Shows the PDF error dialog on the current screen.
	 */
	public void doShowPDFErrorDialog( final String strMsg, final String strPDFPath, final PDFCreater creator ) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		
        if(null == strMsg || null == strPDFPath ) {
        	MyLog.addLog("Service", "doShowPDFErrorDialog : over Err .strMsg is " + strMsg + "; strPDFPath is " + strPDFPath, false );
        	return ;
        }
    	
    	Runnable o = new Runnable() {
    		public void run() {
		    	try {
		    		hideTopWindow();
		    		// Only one error dialog at a time. A second PDF error arriving while one is
		    		// open is silently ignored.
		    		if(null == m_scanErrorMsgDialog && null != ServiceBindActivity.curContext) {
			    		m_strDlgMsg = strMsg;
				    	
				    	m_strPdfPath = strPDFPath;
				    	
					       m_scanErrorMsgDialog = new AlertDialog.Builder(ServiceBindActivity.curContext)
				            .setMessage(strMsg)
				            .setPositiveButton(getResources().getString(R.string.input_button_ok),
					            new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
					                	dialog.cancel();
					                	
					                	processPDFErr( strMsg , strPDFPath , creator );
					                	
					                	m_strDlgMsg = null;
					                }
				            })
				            .setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// This dialog is not made non-cancelable, so Back closes it.
									// Running the same cleanup on key release keeps Back
									// equivalent to OK. Returning false still lets the default
									// Back handling dismiss it.
									if(KeyEvent.KEYCODE_BACK == keyCode && (event.getAction() == KeyEvent.ACTION_UP)) {
										processPDFErr( strMsg , strPDFPath , creator );
										m_strDlgMsg = null;
									} else if(KeyEvent.KEYCODE_SEARCH == keyCode && 0 == event.getRepeatCount()) {
										return true;
									} else if(KeyEvent.KEYCODE_MENU == keyCode && event.isLongPress()) {
										return true;
									}
									return false;
								}
							})
							.create();
						m_scanErrorMsgDialog.setCanceledOnTouchOutside(false);	// The user cannot cancel the dialog by touching outside the dialog
						m_scanErrorMsgDialog.show();
		    		}
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to show alert dialog.");
					MyLog.e("Service", "Faile to show alert dialog.", e);
					e.printStackTrace();
				}
    		}
    	};
    	alertHandler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
		return;
	}
	/**
	 *  process the message according to different error code
	 */
	private void processPDFErr( String strErrMsg , final String strPDFPath , final PDFCreater creator ) {

		// If the file size is larger than 2GB.
		if(null != strErrMsg && strErrMsg.equals(getResources().getString(R.string.err_scan_PDF_2GB))) {
			showDletePDFDlg( strPDFPath, creator );
			// The delete dialog is only posted here, so clearing the field now runs before that
			// runnable checks it for null. Without this, the finished error dialog would still be
			// stored and the delete dialog would never appear.
			m_scanErrorMsgDialog = null;
		} else {
			// A blocking progress dialog stays up while the deletion thread runs.
			final ProgressDialog deleteDlg = ProgressDialog.show(ServiceBindActivity.curContext, "",
			    getResources().getString(R.string.environment_settings_db_update_progress), true );
			// Start a separate thread to delete files.
			new Thread () {
				@Override
				public void run() {
					try {
						if ( ServiceBindActivity.curContext instanceof ScannerReadingProActivity ){
                			// Delete PDF
                			deletePDF( strPDFPath );
                			if ( deleteDlg != null ){
                				deleteDlg.cancel() ;
                			}
    	    				// Update thumbnail list.
                			Message message = Message.obtain(null, 305);
    			    		sendMsgToClients(message);
						}
						SSDevCtl.m_bWaitToEndJob = false;
						
						m_scanErrorMsgDialog = null;
					} catch ( Throwable e){
						e.printStackTrace() ;
						MyLog.addLog("Service" , "An error occurred during the execution of the thread ： " + e, false );
					}
				}
			}.start() ;
		}
	}
	
	protected void doToastMsg(final String strMsg) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
		if (null == strMsg) return;
		
	    Runnable o = new Runnable() {
	    	public void run() {
		    	try {
		    		// The application context is used so the toast does not depend on which
		    		// activity is current.
		    		MyToast.showMyToast(getApplicationContext(), strMsg, 5000);
				} catch (Throwable e) {
					MyLog.w("Service", "Faile to toast message text.");
					MyLog.e("Service", "Faile to toast message text.", e);
					e.printStackTrace();
				}
	    	}
	    };
	    handler.post(o);
	}
	
	public void endPDFSave() {
		MyLog.addLog("Service", "endPDFSave begin", false );

		if (ScannerReadingProActivity.m_pdfSaveThread != null) {
			try {
		    	MyLog.addLog("Service", "endPDFSave : join begin", false );
				// Blocks the calling thread until the save thread has finished. The reference is
				// cleared only after a completed join. On interruption it stays set, and the
				// interrupt status is not restored.
				ScannerReadingProActivity.m_pdfSaveThread.join();
				ScannerReadingProActivity.m_pdfSaveThread = null;
		    	MyLog.addLog("Service", "endPDFSave : join over ", false );
			}
			catch (InterruptedException e) {
				MyLog.addLog("Service", "Failed to join PDF save thread", false );
			}
		}

		MyLog.addLog("Service", "endPDFSave over", false );
	}

	public void endMoveFileToExternalApp() {
		MyLog.addLog("Service", "endMoveFileToExternalApp begin", false );

		if (ScannerReadingProActivity.m_moveFileToExternalAppThread != null) {

			try {
		    	MyLog.addLog("Service", "endMoveFileToExternalApp : join begin", false );
		    	// Same rule as endPDFSave: the caller waits for the move thread, and the reference
		    	// is cleared only after a completed join.
		    	ScannerReadingProActivity.m_moveFileToExternalAppThread.join();
		    	ScannerReadingProActivity.m_moveFileToExternalAppThread = null;
		    	MyLog.addLog("Service", "endMoveFileToExternalApp : join over ", false );
			}
			catch (InterruptedException e) {
				MyLog.addLog("Service", "endMoveFileToExternalApp to Move File To External App thread", false );
			}
		}

		MyLog.addLog("Service", "endMoveFileToExternalApp over", false );
	}

	/**
	 * Updates icon, text color and background of the scan button on the main screen.
	 */
	protected void doUpdateScanBtn(final int resId) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				try
				{
					if ( MainActivity.m_btnScan != null ){
	   					MainActivity.m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resId), null, null);

                        if (PreferenceManager.getInstance(getApplicationContext()).getNeedShowNoScannerDialog()) {
                            // Only the scan_up icon gives the button its enabled look. Every other
                            // icon grays it out.
                            if (resId == R.drawable.scan_up) {
								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
							    MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.WHITE)");
		 					} else {
		 						// disable button
								MainActivity.m_btnScan.setTextColor(Color.GRAY);
							    MainActivity.m_btnScan.setBackgroundResource(R.color.transparent);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.GRAY)");
		 					}
                        } else {
                            if (resId == R.drawable.scan_up) {

								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
								MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.WHITE)");
							} else if ((MainActivity.m_btnScan.getText() != null) && (MainActivity.m_btnScan.getText().equals(getResources().getString(R.string.str_connection)))) {
								MainActivity.m_btnScan.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.no_scanner), null, null);
								MainActivity.m_btnScan.setTextColor(getResources().getColor(R.color.title_text_black));
								MainActivity.m_btnScan.setBackgroundResource(R.drawable.selector);
							} else	{
								// disable button
								MainActivity.m_btnScan.setTextColor(Color.GRAY);
							    MainActivity.m_btnScan.setBackgroundResource(R.color.transparent);
								MyLog.d("Service", "m_btnScan.setTextColor(Color.GRAY)");
							}
                        }
					}	

				} catch ( Throwable e){
					e.printStackTrace() ;
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	
	protected void doUpdateConnectionStatus() {
		int screenSize = getResources().getConfiguration().screenLayout;
		
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				// All three status views must exist. If any is null, none of them is updated.
				if ((null != MainActivity.m_txtConection) &&
					(null != MainActivity.m_txtStatus) &&
					(null != MainActivity.m_txtType) ) {
						MainActivity.m_txtConection.setText(getResources().getString(R.string.txt_no_connection));
						MainActivity.m_txtType.setText(getResources().getString(R.string.network_type_no_connection));
						MainActivity.m_txtStatus.setText(getResources().getString(R.string.network_status_failed));
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
	
	protected void doUpdateScannerInfo(final String strScannerName, final String strFirmware) {
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " Start");
	  	Runnable o = new Runnable() {
	   		public void run() {
				try {
			 		if (null != ScannerInfoActivity.m_etScannerName) {
			 			ScannerInfoActivity.m_etScannerName.setText(strScannerName);
			 		}
			 		if (null != ScannerInfoActivity.m_etFirmware) {
			 			ScannerInfoActivity.m_etFirmware.setText(strFirmware);
			 		}

			 		// Only when both name and firmware are "-" is the signal image hidden and the
			 		// strength text shown instead. The reverse switch is never made here.
			 		if (ScannerInfoActivity.m_etScannerName != null && ScannerInfoActivity.m_etFirmware != null
							&& "-".equals(strScannerName) && "-".equals(strFirmware)
							&& ScannerInfoActivity.imageView != null && ScannerInfoActivity.m_strSignStrength != null) {
						MyLog.d("Service", "update SignStrength to -!!!");
						ScannerInfoActivity.imageView.setVisibility(View.GONE);
						ScannerInfoActivity.m_strSignStrength.setVisibility(View.VISIBLE);
					}
				} catch ( Throwable e){
					e.printStackTrace() ;
				}
	   		}
	   	};
	  	handler.post(o);
		MyLog.d("Service", Thread.currentThread().getStackTrace()[2].getMethodName() + " End");
	}
}
