package com.belnonex.pfu.net;

import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.util.MyLog;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SSDevCtl
{
	public ScanSnapSettings m_scanSettings = null;
	
	public static ConnectionManager m_ConManager = null;  
	private static HostInfo m_targetDevice = null;
	
	private int m_nFeedSettings = 0;
	private boolean m_bMultiFeed = true; //iX1500 MFeed ON : TRUE;MFeed OFF:FALSE
	private boolean m_bSaveImage = true; //iX1500 SaveImage ON:TRUE;SaveImage OFF:FALSE
	private boolean m_bIX1300DuplicateNoPaper = false;

	private SSHardStatus		m_hardStatus = null;
	private SSSense 			m_sense = null;
	
	private int m_nScanPageCount = 1;
	private boolean bScanErrActivityShow = false;
	
	private int m_nScanStatus = 0;
	private boolean m_bMultiFeedDetecting_Norn = false;
	
	private Timer m_getHardwareStatusTimer = null;

	/**
	 * Starts polling the scanner every 300 ms, with the first poll run at once on the timer's own
	 * thread. Each poll acts only while m_nScanStatus is 1 (waiting) and turns the hardware status
	 * into a new m_nScanStatus for the main flow. The statuses used here are 2 to continue, 3 to
	 * end, 4 on error, 5 on battery stop and 7 on cancel. bManual only matters in the
	 * iX1500/iX1600 MFeed branch. This overwrites the only reference to any earlier timer, so
	 * cancel that one first.
	 */
	private void startGetHardwareStatusTimer(final SSResult result, final boolean bManual)
	{
		final String methodName = "startGetHardwareStatusTimer";
		MyLog.addLog("SSDevCtl", methodName +" : begin", false);
		
		// Reset per session so the first no-paper poll shows the error activity once, and later
		// polls only keep waiting.
		bScanErrActivityShow = false;
		
		m_getHardwareStatusTimer = new Timer("GetHardwareStatusTimer");        
		m_getHardwareStatusTimer.scheduleAtFixedRate(new TimerTask() 
		{
			public void run() 
			{
	             try {       
	                
	                if(m_nScanStatus != 1)
	                {
	                	//Scanning button pressed or some error happened
	                	MyLog.addLog("SSDevCtl", methodName +" : status is not wait , not to send get hardware status telegraph", false);
	                	
	                	return;
	                }
	                
	                if(doGetHardwareStatus(false, result))
	                {
	                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : status is no err!", false);
	                	
	                	// doGetHardwareStatus can take a while and the status may be changed from
	                	// another thread meanwhile, so check again before overwriting it.
	                	if(m_nScanStatus != 1)
						{
							MyLog.addLog("SSDevCtl", "Status already have been changed!", false);
	                		
							return;
						}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100"))
	                	{
		                	// Order matters: battery stop wins over the scan button, and the
		                	// button wins over paper presence.
		                	if(m_hardStatus.bBTR_CHG_TMP_STOP)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner bBTR_CHG_TMP_STOP! End", false);
		                		
		                		m_nScanStatus = 5;
		                	}
		                	else if(m_hardStatus.bST_SW)
		                	{
		                		//Scanning button pressed
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner scan button was pressed! End", false);
		                		
		                		m_nScanStatus = 3;
		                	}
		                	else if(!m_hardStatus.bHE
		                			&& m_hardStatus.bTOP)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		m_nScanStatus = 2;
		                	}
		                	else if(!m_hardStatus.bTOP)
		                	{
		                		// show error message dialog
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
			
			                	m_nScanStatus = 1;
		        				//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
				                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
				                	
			                		FileManager fileManager = FileManager.getInstance(m_ConManager);
				    				
				    				String errMessage;
				    				
				    				// Only the first page is reported as a blank page; after that
				    				// the message asks to continue reading.
				    				if(m_nScanPageCount == 1)
				    				{
				    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
				    				}
				    				else
				    				{
				    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
				    				}
					    	    	
				    				ArrayList<String> msgParams = new ArrayList<String>();
		                			
		                			msgParams = fileManager.getItemFromScanList(false);
									m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
					                
									bScanErrActivityShow = true;
			                	}
		                	}
		                	else
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
			                	m_nScanStatus = 4;
		                	}
	                	}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null
	                			&& (m_targetDevice.getProductName().contains("ix1500")
	                			|| m_targetDevice.getProductName().contains("ix1600")))
	                	{
	                		// Only while detection is on, the local MFeed and save-image flags
	                		// follow the scanner's switches. Each flag is written only when it
	                		// differs.
	                		if(m_bMultiFeedDetecting_Norn)
	                		{
		                		// MFeed detection on-off
		        				if(m_hardStatus.bDIS_MFDTCT && m_bMultiFeed)			//multi feed on & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge MultiFeed Off", false);
		        					m_bMultiFeed = false;
		        				}
		        				else if(!m_hardStatus.bDIS_MFDTCT && !m_bMultiFeed)	//multi feed off & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge MultiFeed On", false);
		        					m_bMultiFeed = true;
		        				}
		        				
		        				// save mfd image
		        				if(m_hardStatus.bSAVE_MFIMG && !m_bSaveImage)			//save image on & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge SaveImage On", false);
		        					m_bSaveImage = true;
		        				}
		        				else if(!m_hardStatus.bSAVE_MFIMG && m_bSaveImage)	//save image off & scanning
		        				{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Changge SaveImage Off", false);
		        					m_bSaveImage = false;
		        				}
	                		}
	                		
	        				// Switch to continuous feed (1) once the scanner reports CONTINUE
	        				// without SCAN_END. The != 1 test makes this fire once per change, so
	        				// clients get message 429 and doScannerControl(true) runs only on the
	        				// transition.
	        				if(!m_hardStatus.bSCAN_END && m_hardStatus.bCONTINUE && m_nFeedSettings != 1)
	        				{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : MFeed mode to Continuous mode", false);
	        					
	        					m_nFeedSettings = 1;
	        					//notify clients of the feed mode change
	        					Message msg = Message.obtain(null, 429);
	            				m_ConManager.sendMsgToClients(msg);
	            				
	            				SSResult result2 = new SSResult();
	        	                if(!doScannerControl(true, result2))
	        	                {
	        	                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
	        	                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
	        	                    Log.e("SSDevCtl", "Failed to cancel reading.");    
	        	                    
	        	                    //send Scan Err msg to main process
	        	                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
	        	                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
	        	                    {
	        	                    	// Overwrite only the two generic errors, so a more
	        	                    	// specific error already in result is kept.
	        	                    	result.m_errMethodCall = result2.m_errMethodCall; 
	        	                    }	 
	        	                    
	        	                    FileManager fileManager = FileManager.getInstance(m_ConManager);
	        	                	
	        	                	ArrayList<String> msgParams = new ArrayList<String>();
	                    			
	        	                	msgParams = fileManager.getItemFromScanList(false);
	        	                	m_ConManager.sendScanErrMsgToMain(msgParams, 2, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
	        	                }
	        			}
	        			else if(m_hardStatus.bST_SW
	        				&& m_hardStatus.bNON_SEP
	        				&& m_nFeedSettings != 2)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Continuous mode to MFeed mode", false);
	        				
	        				m_nFeedSettings = 2;
	        				
	        				//notify clients of the feed mode change
        					Message msg = Message.obtain(null, 430);
            				m_ConManager.sendMsgToClients(msg);
	        				
	            				SSResult result2 = new SSResult();
	        	                if(!doScannerControl(false, result2))
	        	                {
	        	                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
	        	                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
	        	                    Log.e("SSDevCtl", "Failed to cancel reading.");    
	        	                    
	        	                    //send Scan Err msg to main process
	        	                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
	        	                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
	        	                    {
	        	                    	result.m_errMethodCall = result2.m_errMethodCall; 
	        	                    }	 
	        	                    
	        	                    FileManager fileManager = FileManager.getInstance(m_ConManager);
	        	                	
	        	                	ArrayList<String> msgParams = new ArrayList<String>();
	                    			
	        	                	msgParams = fileManager.getItemFromScanList(false);
	        	                	m_ConManager.sendScanErrMsgToMain(msgParams, 6, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
	        	                }
	        			}
	        			
	        			// Evaluated after the feed-mode switch above, so a poll that changed the
	        			// mode still sets a scan status.
	        			if(m_hardStatus.bSCAN_END)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_END", false);
	       
	        				m_nScanStatus = 3;
	        			}
	        			else if(m_hardStatus.bSCAN_CANCEL)
	        			{
	        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CANCEL", false);
	       
	        				m_nScanStatus = 7;
	        			}
	        			else if(m_nFeedSettings == 2 && bManual)
	        			{
		        			if(!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && !m_hardStatus.bHE)
		        			{
		        	                MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
		        				
		        				// Once the error activity is already up, paper returning means
		        				// continue. Otherwise show it first and keep waiting.
		        				if(bScanErrActivityShow)
		        					m_nScanStatus = 2;
		        				else
		        				{
		        					m_nScanStatus = 1;
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
		    	    				bScanErrActivityShow = true;

		        					//wait until the error activity is in front
		        					while (true)
		        					{
		        						if (ServiceBindActivity.curContext instanceof ScanErrActivity)
		        						{
		        							break;
		        						}
		        						else
		        						{
		        							try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
		        						}
		        					}
		        				}
		        			}
		        			else if(!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && m_hardStatus.bHE)
		        			{
		        				// show error message dialog , no paper
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
			
		                		m_nScanStatus = 1;
		        				//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 6, errMessage);
		    	    				bScanErrActivityShow = true;
			                	}
		        			}
		        			else
		        			{
		        	                MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
		        				m_nScanStatus = 4;
		        			}
	        			}
	        			else if (m_hardStatus.bST_SW
		        				&& !m_hardStatus.bNON_SEP)
	        			{
	        				MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
	        				m_nScanStatus = 2;
	        			}
	        			else if (!m_hardStatus.bSCAN_END && !m_hardStatus.bCONTINUE && m_hardStatus.bST_SW)
	        			{
	        				MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : SCAN_CONTINUE", false);
	        				m_nScanStatus = 2;
	        			}
	        			else if(!m_hardStatus.bST_SW)
	        			{
	        	                MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
	        				
	        				m_nScanStatus = 1;
	        				//send msg & params to main to show Err Actvity Dialog
		                	if(!bScanErrActivityShow)
		                	{
	                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
	                        	
	                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
	    	    				
	    	    				String errMessage;
	    	    				
	    	    				if(m_nScanPageCount == 1)
	    	    				{
	    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
	    	    				}
	    	    				else
	    	    				{
	    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
	    	    				}
	    	    				
	    	    				m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
	    	    				
	    	    				ArrayList<String> msgParams = new ArrayList<String>();
	    	    				
	    	    				msgParams = fileManager.getItemFromScanList(false);
	    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 3, errMessage);
	    	    				bScanErrActivityShow = true;
		                	}
	        			}
	        			else if (m_hardStatus.bST_SW && m_hardStatus.bNON_SEP)
		                {
		                		MyLog.addLog("SSDevCtl", "iX1500 After doGetHardwareStatus : Continuous mode to MFeed mode", false);
		                	
		                	m_nFeedSettings = 2;
		                	m_nScanStatus = 1;
		        						        			
		        			Message msg = Message.obtain(null, 430);
		            		m_ConManager.sendMsgToClients(msg);
		                	
		                	SSResult result2 = new SSResult();
			                if(!doScannerControl(false, result2))
			                {
			                	MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId()
			                			+ ";getPagesInSingleMode: doScannerControl false." + ConnectionManager.scan_interrupt, false);
			                    Log.e("SSDevCtl", "Failed to cancel reading.");    
			            	        
			                    //send Scan Err msg to main process
			                    if(result.m_errMethodCall == SSResult.enmCallErr.errScanningFileDataReceiving
			                    		|| result.m_errMethodCall == SSResult.enmCallErr.errScannerControl)
			                    {
			                    	result.m_errMethodCall = result2.m_errMethodCall; 
			                    }
			                    
			                    FileManager fileManager = FileManager.getInstance(m_ConManager);
			                	
			                	ArrayList<String> msgParams = new ArrayList<String>();
		            			
			                	msgParams = fileManager.getItemFromScanList(false);
			                	m_ConManager.sendScanErrMsgToMain(msgParams, 6, m_ConManager.getString(R.string.err_msg_hopperempty_continue_read));
			                }
		                }
	        			else
		                {
	        				MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
		                	m_nScanStatus = 4;
		                }
	        			}
	                	else if(m_targetDevice != null && m_targetDevice.getProductName() != null
	                			&& m_targetDevice.getProductName().contains("ix1300"))
	                	{
	                		// Cleared every poll; set again below only while the no-paper
	                		// condition holds in continuous mode with error type 3.
	                		m_bIX1300DuplicateNoPaper = false;
	            			
		                	// On the iX1300 the button ends the scan only in continuous feed while
		                	// the error activity shows type 3.
		                	if(m_hardStatus.bST_SW && m_nFeedSettings == 1 && ScanErrActivity.n_scanErrorTpye == 3)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked Scanner scan button was pressed! End", false);
		                		
		                		m_nScanStatus = 3;
		                	}
		                	else if(!m_hardStatus.bHE
		                			&& !m_hardStatus.bEXIT)
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		m_nScanStatus = 1;
		                	}
		                	else if(m_hardStatus.bHE
				                	&& m_hardStatus.bEXIT)
				            {
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked paper was set! Continue scan", false);
		                		
		                		// With automatic scan, continue only when bTOP is set and bADFC is
		                		// clear; otherwise keep waiting.
		                		if(m_nFeedSettings == 1 && m_scanSettings.isAutomaticScan() && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
		                			if(!m_hardStatus.bADFC && m_hardStatus.bTOP)
		                			{
		                				m_nScanStatus = 2;
		                			}
		                			else
		                			{
		                				m_nScanStatus = 1;
		                			}
			                	}
		                		else
		                		{
		                			m_nScanStatus = 1;
			                	}
				            }
		                	else if(!m_hardStatus.bHE
		                			&& m_hardStatus.bEXIT)
		                	{
		                		// If this test fails, m_nScanStatus is left as it was, which is
		                		// still 1 here.
		                		if(m_nFeedSettings == 1 && m_scanSettings.isAutomaticScan() && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
		                			m_nScanStatus = 2;
			                	}
		                	}
		                	else if(m_hardStatus.bHE
		                			&& !m_hardStatus.bEXIT)
		                	{
		                		// show error message dialog , no paper
			                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked no paper! Wait", false);
				
			                	m_nScanStatus = 1;
			                	
		                		if(m_nFeedSettings == 1 && ScanErrActivity.n_scanErrorTpye == 3)
		                		{
			                		m_bIX1300DuplicateNoPaper = true;
			                	}
		                		
			                	//send msg & params to main to show Err Actvity Dialog
			                	if(!bScanErrActivityShow)
			                	{
		                        		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Show scan err activity!", false);
		                        	
		                    		FileManager fileManager = FileManager.getInstance(m_ConManager);
		    	    				
		    	    				String errMessage;
		    	    				
		    	    				if(m_nScanPageCount == 1)
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_blank_page);
		    	    				}
		    	    				else
		    	    				{
		    	    					errMessage = m_ConManager.getString(R.string.err_msg_hopperempty_continue_read);
		    	    				}
		    	    				
		    	    				ArrayList<String> msgParams = new ArrayList<String>();
		    	    				
		    	    				msgParams = fileManager.getItemFromScanList(false);
		    	    				m_ConManager.sendScanErrMsgToMain(msgParams, 3, errMessage);
		    	    				bScanErrActivityShow = true;
			                	}
		                	}
		                	else
		                	{
		                		MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : Checked err when to get the paper set status!", false);
			                	
			                	m_nScanStatus = 4;
		                	}
	                	}
	                	
	                }
	                else
	                {
	            		//scan stopped
	                	MyLog.addLog("SSDevCtl", "After doGetHardwareStatus : status is err!", false);
	            		
	            		// Same re-check as in the success path: a status set elsewhere during the
	            		// call is not overwritten.
	            		if(m_nScanStatus != 1)
						{
		                	MyLog.addLog("SSDevCtl", "Status already have been changed!", false);
	                		
							return;
						}
	            		
	            		MyLog.addLog("SSDevCtl", "Failed to doGetHardwareStatus!", false);

	                    // Sense data is requested only when the failed call reported status 2;
	                    // status 8 maps to errBusy.
	                    if(result.m_nScanStatus == 2)
	                    {
	                    	m_sense = new SSSense();
	                    	if(!doRequestSense(false, m_sense, result))
	                        {
	                    		result.m_errMethodCall = SSResult.enmCallErr.errSIRequestSenseFailed;
	                        }
	                        else
	                        {
	                        	analysisCheckCondition(m_sense, result);
	                        }
	                    }
	                    else if(result.m_nScanStatus == 8)
	                    {
	                    	result.m_errMethodCall = SSResult.enmCallErr.errBusy;
	                    }
	            		
	                    // A battery charging stop leaves the status at 1, so polling continues
	                    // instead of ending in an error.
	                    if(result.m_errMethodCall == SSResult.enmCallErr.errBatteryChangingStop)
	                    {
	                    	//Battery is charging , wait                    	
	                    }
	                    else
	                    {
	                    	m_nScanStatus = 4;
	                    }           
	                }
	             } catch (Throwable e) {
	            	 e.printStackTrace();
	            	 MyLog.addLog("SSDevCtl", "An error occurred during the execution of the thread ： " + e, false);
	             }
	         }
	     }, 0L, 300L); 
	}

	/**
	 * Stops polling and clears the timer so a new session can start one. Safe to call when no
	 * timer is running.
	 */
	private void cancelGetHardwareStatusTimer()
	{
		MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : begin", false);
		
		if(m_getHardwareStatusTimer != null)
		{
			MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : not null , cancel!", false);
			
			m_getHardwareStatusTimer.cancel();
			// purge drops the cancelled task from the timer's queue.
			m_getHardwareStatusTimer.purge();
			m_getHardwareStatusTimer = null;
			
			// Multi-feed detection is switched off only when a running timer was actually
			// cancelled.
			m_bMultiFeedDetecting_Norn = false;
		}
		
		MyLog.addLog("SSDevCtl", "cancelGetHardwareStatusTimer : over", false);
	}
}
