package com.belnonex.pfu.net;
import android.content.res.AssetManager;
import android.os.Message;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerInfoActivity;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitNotifyObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

/**
 * ScanSnap Connect Application SSDev Controller
 * 
 * 
 */
public class SSDevCtl {

	// Connection state flags
	public volatile boolean m_bConnectLoop = false;
	public volatile boolean m_bConnecting = false;
	public volatile boolean m_bCancelConnect = false;
	private HostInfo m_firmUpdateHost = null;
	private int m_nUpdateCnt = 0;
	private int m_nUpdateTriggerPort = 0;
	
	// Reference to the connection manager
	public static ConnectionManager m_ConManager;
	
	public static boolean TrigShutdown;	
	public static Boolean m_bFirmUpdateProcessing;
	private volatile boolean m_bStopTriggerLoop = false;
	
	private static HostInfo m_targetDevice;
	
	
	public static Object m_firmUpdateStartWaitObj;
	private static Object m_firmUpdateSearchWaitObj;
	private Thread m_threadTrigger = null;
	
	private static WaitNotifyObject m_firmReserveWaitObj;
	private static WaitNotifyObject m_firmUpdateCmdWaitObj;
	
	/* 
	 * Firm update START 
	 */
	private void firmUpdate() {
		MyLog.addLog("SSDevCtl", "firmUpdate() begin", false); 
		// The command-processing flag is cleared at the start so that no earlier state carries
		// into this run.
		setProcessingFirmUpdateCMD(false);
		
		boolean bErr = false;
		SSResult tmpResult = new SSResult();	
		
		SSScannerInfo scannerInfo = new SSScannerInfo();
		Message msgToSend;
		
		MyLog.addLog("SSDevCtl", "firmUpdate() begin show 1 view", false); 
		m_ConManager.setIsFirmUpdating(false);
		msgToSend = Message.obtain(null, 417); 
		m_ConManager.sendMsgToClients(msgToSend);
		// set status .
		setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START);
		
		// reset user action
		m_ConManager.setUserAction(0);	
		MyLog.addLog("SSDevCtl", "firmUpdate() wait 1 view action", false);
		
		try {
			synchronized (m_firmUpdateStartWaitObj) {
				// This blocks until the first view notifies the start wait object. The user action
				// is reset beforehand so that an earlier choice is not read here.
				m_firmUpdateStartWaitObj.wait();	
			}

		}  catch (Exception e) {
			tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
			bErr = true;
			startAutoDisconnectTimer();

		}
		
		// User action 1 is the start button and 2 is Back. Any other value means the app is in the
		// background; nothing is reported and bErr stays false.
		if(m_ConManager.getUserAction() == 1){
			
			MyLog.addLog("SSDevCtl", "firmUpdate() : 1 view : UPDATE_ACTION_START_BNT_CLICK", false);
			// A battery level outside 0..100 counts as a failed read, not as a low battery. Below
			// 80 the update is refused, except for product names containing "ix1300".
			if ( ( m_targetDevice.getBatteryLevel() > 100)||( m_targetDevice.getBatteryLevel() < 0) )
			{
				MyLog.addLog("SSDevCtl", "firmUpdate() : check battery err " + m_targetDevice.getBatteryLevel(), false);
				tmpResult.m_errMethodCall = SSResult.enmCallErr.errBatteryLevelGet;
				startAutoDisconnectTimer();
				bErr = true;
			} else if ( ( m_targetDevice.getBatteryLevel() < 80 ) && 
					!m_targetDevice.getProductName().contains("ix1300")    ) 
			{
					MyLog.addLog("SSDevCtl", "firmUpdate() : Power not full", false); 
					tmpResult.m_errMethodCall = SSResult.enmCallErr.errBatteryLevelLow;
					startAutoDisconnectTimer();
					bErr = true;
			}
			else {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery level > 80 ", false);
				m_ConManager.showWaitDlgInThread();
				boolean bReserveOK = false;
				
				// reserved
				bReserveOK = firmUpdateReserve(tmpResult,m_targetDevice.getProductName());
				if(bReserveOK){
					
					// trigger
					try {
						MyLog.addLog("SSDevCtl", "firmUpdate() : wait enforce release trigger!", false);
						
						m_firmReserveWaitObj.wait(10000);	
						
						MyLog.addLog("SSDevCtl", "firmUpdate() : receive enforce release trigger!", false);
						// The old trigger thread is told to stop and is joined before a new
						// trigger server starts. This ensures the old loop has ended before its
						// replacement runs.
						m_bStopTriggerLoop = true;
						
						if(this.m_threadTrigger!=null){
							this.m_threadTrigger.join();
						}
						this.m_threadTrigger = null;
						MyLog.addLog("SSDevCtl", "firmUpdate() : stop old trigger , start new trigger!", false);
						
						if(startTriggerServer(m_nUpdateTriggerPort)!=true){
							MyLog.addLog("SSDevCtl", "Failed to start New trigger!" , false);
							
							// reconnect
							reConnectScanner(tmpResult);
							tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
							m_ConManager.dismissWaitDlg();
							bErr = true;
						} else {
							
							MyLog.addLog("SSDevCtl", "firmUpdate() : before get scanner info" , false);
							if(doGetScannerInfo(0, scannerInfo, tmpResult)!=true){
								MyLog.addLog("SSDevCtl", "Failed to get scanner info" , false);
								// Err
								reConnectScanner(tmpResult);
								tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
								m_ConManager.dismissWaitDlg();
								bErr = true;
							
							} else {
								MyLog.addLog("SSDevCtl", "firmUpdate() : before compare version" , false);
								
								// get scanner info
								int nRet = compareVersion(scannerInfo, tmpResult);
								MyLog.addLog("SSDevCtl", "firmUpdate() : compare over " + nRet , false);
								
								// compareVersion returns 1 when an update is needed. A result of 0
								// or -1 is reported as already newest, -2 as failed, and any other
								// value keeps whatever error tmpResult already holds.
								if(nRet != 1){
									MyLog.addLog("SSDevCtl", "Compare over : no need to firmupdate!" , false);
									bErr = true;
									reConnectScanner(tmpResult);
									m_ConManager.dismissWaitDlg();
									if(nRet == 0 || nRet == -1){
										tmpResult.m_errMethodCall = SSResult.enmCallErr.firmVersionNewest;
									} else if(nRet == -2){
										tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
									}
									
								} else{
									try {
										MyLog.addLog("SSDevCtl", "firmUpdate() : begin to get firm data" , false);
										AssetManager am = m_ConManager.getAssets();
										InputStream is;
										
										if(m_targetDevice.getProductName().contains("ix1300")){
											is = am.open("Firm/iX1300_0F00.bin");
										} else{
											is = am.open("Firm/84830M00.xmf");
										}
										
										int xferNeedMoreFlag = 0x00;
										int xferSeqNum = 0;
										int xferLen = 0;
										int xferTime = 0; // total firm data size
										
										// dataLength, as returned by available(), sizes every
										// block, the progress message and the reported total.
										int dataLength = is.available();
												
										BufferedInputStream bis =  new BufferedInputStream(is, 1024*1024);
										
										// header block plus data blocks
										int xferTotalCount;
										int xferCount = 0; 
										
										m_ConManager.dismissWaitDlg();									

										MyLog.addLog("SSDevCtl", "firmUpdate() :show 2 view",false);
										msgToSend = Message.obtain(null, 418); 
										msgToSend.arg1 = 2;
										msgToSend.arg2 = dataLength;
										m_ConManager.sendMsgToClients(msgToSend);
										m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_SENDING);
										
										// calc count
										xferTotalCount = dataLength / 1024 / 1024 + 1;
										if(dataLength%(1024*1024) > 0){
											xferTotalCount++;
										}
										
										while((xferCount < xferTotalCount) && m_bFirmUpdateProcessing){
											
											msgToSend = Message.obtain(null, 420); 
											// Progress is the share of blocks already sent. For 4
											// blocks the clients see 0, 25, 50 and 75, and never
											// 100 from this loop.
											msgToSend.arg1 = 100 * xferCount / xferTotalCount;
											m_ConManager.sendMsgToClients(msgToSend);
											
											// A fresh 1 MiB buffer is allocated for each block.
											// The header then drops it to null.
											byte[] xferDataWork = new byte[1024*1024];
											
											if(xferCount == 0){
												// Head
												MyLog.addLog("SSDevCtl", "firmUpdate() : Head" , false);
												// The header block carries flag 0x80, offset 0,
												// length 0 and a null buffer. Middle blocks use 0x40
												// and the last block uses 0x20, so the scanner can
												// tell where the sequence starts and ends.
												xferNeedMoreFlag = 0x80;
												xferSeqNum = 0x00;
												xferLen = 0;
												xferDataWork = null;
											} else{
												// xferSeqNum is the byte offset of this block in the
												// firmware file, not a counter. Block 1 starts at 0
												// and block 2 at 1,048,576, because block 0 is the
												// header and carries no data.
												xferSeqNum =  (xferCount - 1) * 1024 * 1024;
												if(xferCount < xferTotalCount - 1)
												{
													// Middle
													MyLog.addLog("SSDevCtl", "firmUpdate() : Mid" , false);
													xferNeedMoreFlag = 0x40;
													xferLen = bis.read(xferDataWork);
												}
												else 
												{
													// Tail
													MyLog.addLog("SSDevCtl", "firmUpdate() : Tail" , false);
													// The tail buffer is sized to exactly the bytes left
													// after the last offset, so the read takes only the
													// remainder. In the 2,500,000-byte example that is
													// 2,500,000 - 2,097,152 = 402,848 bytes.
													xferDataWork = new byte[dataLength - xferSeqNum];
													xferNeedMoreFlag = 0x20;
													xferLen = bis.read(xferDataWork);
												}
											}
											
											// send
											xferTime = dataLength;
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send begin" , false);
											
											if(!doXferData(xferNeedMoreFlag,xferTime,xferSeqNum,xferDataWork,xferLen,tmpResult)){
												MyLog.addLog("SSDevCtl", "firmUpdate() : Send over : Err occur" , false);
												tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
												bErr = true;
												break;
											}
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send over" , false);
											xferCount++;
										}
										
										MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over", false);

										if(!m_bFirmUpdateProcessing){
											// cancelled
											MyLog.addLog("SSDevCtl", "firmUpdate() : check cancel", false);
											// When m_bFirmUpdateProcessing has been cleared, the
											// stop is treated as a cancel rather than an error,
											// even if a block failed. No reconnect or error status
											// follows.
											bErr = false;
										} else{
											MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over : check err", false);

											if(bErr){
												MyLog.addLog("SSDevCtl", "firmUpdate() : XferData err", false);
												reConnectScanner(tmpResult);
												tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
											} else{
												msgToSend = Message.obtain(null, 421);
												m_ConManager.sendMsgToClients(msgToSend);
												MyLog.addLog("SSDevCtl", "firmUpdate() : Send firm data over : doFirmUpdate", false);
												// to wait release
												setProcessingFirmUpdateCMD(true);
												boolean bFirmUpdateRet = doFirmUpdate(tmpResult);
												
												if(bFirmUpdateRet){
													try {
														MyLog.addLog("SSDevCtl", "firmUpdate() : doFirmUpdate over : wait release trigger"  , false);
														
														// wait trigger
														try{
															m_firmUpdateCmdWaitObj.wait(10000);
														}catch(Exception e){
															// A missing release trigger is tolerated only when
															// the product name contains "ix100". For those names
															// the exception is rethrown into the outer catch,
															// which reconnects and reports failure. Every other
															// model goes on as if the trigger had arrived.
															MyLog.addLog("SSDevCtl", "firmUpdate() : wait release trigger catch exception "  + e, false);
															// ix100 does not send the release trigger
															if(m_targetDevice.getProductName().contains("ix100")){
																MyLog.addLog("SSDevCtl", "firmUpdate() : wait release trigger catch exception. ix100 throw exception "  + e, false);
																throw e;
																
															}
														}
														
														// After the update command is accepted, the link is
														// closed and keep-alive is stopped before the long
														// restart wait begins.
														disConnectDevice(5);
														
														m_ConManager.stopKeepAliveCommand();
														
														MyLog.addLog("SSDevCtl", "firmUpdate() : show 3 view",false);
														msgToSend = Message.obtain(null, 418); 
														msgToSend.arg1 = 3;
														m_ConManager.sendMsgToClients(msgToSend);
														m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATING);
														
														int nUpdateInitTime = 120000;
														if(m_targetDevice.getProductName().contains("ix1300")){
															nUpdateInitTime = 270000;
														} 
														
														int nTimeoutMSec = nUpdateInitTime;
														// The limit is the wait expressed in 1000 ms timer
														// ticks: 120000 gives 120, and 270000 gives 270 for
														// ix1300.
														int nTimeoutLimit = nTimeoutMSec / 1000;
														
														// Start Update UI 
														MyLog.addLog("SSDevCtl", "firmUpdate() :start update UI timer",false);
														
														startUpdateUITimer(1000);

														// wait until the update UI timer has counted up to the limit
														while( m_nUpdateCnt  < nTimeoutLimit){
															Thread.sleep(100); // wait device start
														}
														// The host list is emptied before the search so that
														// any host found comes from the new search.
														m_ConManager.clearHostList(0);
														setProcessingFirmUpdateCMD(false);
														// Start search timer
														MyLog.addLog("SSDevCtl", "firmUpdate() : start search timer",false);
														startSearchTimer(10000);
														
														// This blocks until the search wait object is
														// notified. m_firmUpdateHost is then null when no
														// scanner was found.
														synchronized (m_firmUpdateSearchWaitObj) {
															m_firmUpdateSearchWaitObj.wait();	
														}
														
														// stop update UI
														stopUpdateUITimer();
														
														// stop timer
														stopSearchTimer();
														MyLog.addLog("SSDevCtl", "firmUpdate() : Search timer over " + m_firmUpdateHost,false);
														
														// check get host
														if(m_firmUpdateHost == null){
															// not found
															MyLog.addLog("SSDevCtl", "firmUpdate() : not found ERR show 4 view",false);
															m_ConManager.clearHostToConnect();
															msgToSend = Message.obtain(null, 418); 
															msgToSend.arg1 = 4;
															m_ConManager.sendMsgToClients(msgToSend);
															m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
															
														} else{
															// found, connect
															msgToSend = Message.obtain(null, 424); 
															m_ConManager.sendMsgToClients(msgToSend);
															
															// The found host becomes the connect target, and
															// m_targetDevice is refreshed from it. Later
															// product-name checks therefore refer to the
															// rebooted scanner.
															m_ConManager.setSSDevCtlRef(this);
															m_ConManager.setHostInfoToConnect(m_firmUpdateHost);
															m_targetDevice = m_ConManager.getHostInfoToConnect();
															
															// Connection flags are reset to a fresh connect
															// state so that connectDeviceLoop does not see an
															// earlier cancel or shutdown.
															m_bConnectLoop = true;
															TrigShutdown = false;

															m_bConnecting = true;
															m_bCancelConnect = false;
															ConnectionManager.scan_interrupt = false;
															ConnectionManager.m_bFindDevice = false;
															
															MyLog.addLog("SSDevCtl", "firmUpdate() : before connectDeviceLoop",false);
															if(connectDeviceLoop()){
																MyLog.addLog("SSDevCtl", "firmUpdate() : connectDeviceLoop SUCC" ,false);
																m_bConnecting = false;

																if(doGetScannerInfo(0, scannerInfo,tmpResult)!=true){
																	// get error
																	MyLog.addLog("SSDevCtl", "firmUpdate() : ERR show 4 view",false);
																	msgToSend = Message.obtain(null, 418); 
																	msgToSend.arg1 = 4;
																	m_ConManager.sendMsgToClients(msgToSend);
																	m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																	
																} else{
																	MyLog.addLog("SSDevCtl", "firmUpdate() : doGetScannerInfo over" ,false);
																	// After reconnecting, the version is compared again.
																	// Only a result of 1 is reported as a successful
																	// update.
																	nRet = compareVersion(scannerInfo,tmpResult);
																	MyLog.addLog("SSDevCtl", "firmUpdate() : compareVersion over " + nRet ,false);
																	if(nRet != 1){
																		// is ERR
																		MyLog.addLog("SSDevCtl", "firmUpdate() : ERR show 4 view",false);
																		msgToSend = Message.obtain(null, 418); 
																		msgToSend.arg1 = 4;
																		m_ConManager.sendMsgToClients(msgToSend);
																		m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																		
																	} else {
																		// is SUCC
																		MyLog.addLog("SSDevCtl", "firmUpdate() : SUCC show 4 view",false);
																		msgToSend = Message.obtain(null, 418); 
																		msgToSend.arg1 = 4;
																		m_ConManager.sendMsgToClients(msgToSend);
																		m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_SUCC);
																		
																	}
																}
																
															} else{
																
																MyLog.addLog("SSDevCtl", "firmUpdate() : failed to connect show 4 view",false);
																msgToSend = Message.obtain(null, 418); 
																msgToSend.arg1 = 4;
																m_ConManager.sendMsgToClients(msgToSend);
																m_ConManager.setFirmUpdateStatus(ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_UPDATED_ERR);
																
															} // end of connect 
															
														} // end of check Host
													} catch (Exception e) {
														MyLog.addLog("SSDevCtl", "firmUpdate() : catch exception 1 " + e, false);
														setProcessingFirmUpdateCMD(false);
														try {
															reConnectScanner(tmpResult);
														} catch (Exception e1) {
															MyLog.addLog("SSDevCtl", "reConnectScanner over : Catch Exception  " + e1, false);
														}
														tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
														bErr = true;
													}
													
												} else{
													setProcessingFirmUpdateCMD(false);
													MyLog.addLog("SSDevCtl", "firmUpdate() : FIRM UPDATE COMMAND err" , false);
													reConnectScanner(tmpResult);
													tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
													bErr = true;
												}
											}
										}
									} catch (Exception e) {
										MyLog.addLog("SSDevCtl", "firmUpdate() : catch exception 2 " + e, false);
										m_ConManager.dismissWaitDlg();
										reConnectScanner(tmpResult);
										tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
										bErr = true;
									}
								}
								
							} // end of get scanner info 
							
						}
					
					} catch (InterruptedException e){
						MyLog.addLog("SSDevCtl", "Firm Update : catch InterruptedException !", false);
						doReleaseScanner(1, tmpResult);
						
					}  catch (TimeoutException e) {
						MyLog.addLog("SSDevCtl", "Firm Update : catch timeout !", false);
						reConnectScanner(tmpResult);
						tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;

						m_ConManager.dismissWaitDlg();
						bErr = true;

					}  catch (Throwable e) {
						
						MyLog.addLog("SSDevCtl", " Catch Throwable !!!!!!" + e, false);
						doReleaseScanner(1, tmpResult);
						tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;

						bErr = true;
					} 
					
				}else {
					MyLog.addLog("SSDevCtl", "firmUpdate() : reserve failed", false);
					tmpResult.m_errMethodCall = SSResult.enmCallErr.errUpdateFailed;
					startAutoDisconnectTimer();
					m_ConManager.dismissWaitDlg();
					bErr = true;
				}
				
			} // end of battery level	
			
		} else // end of if user Action
		{
			if(m_ConManager.getUserAction() != 2){
				MyLog.addLog("SSDevCtl", "firmUpdate() : Check background!", false);
					// in background ,not deal here.
				
			} else{
				MyLog.addLog("SSDevCtl", "firmUpdate() : [Back] Press", false);
				startAutoDisconnectTimer();
				tmpResult.m_errMethodCall = SSResult.enmCallErr.errBackPress;

				bErr = true;
			}
		}
		
		MyLog.addLog("SSDevCtl", "firmUpdate() : Begin to process err " + bErr, false); 
		if(bErr){
			int nDlgType = 0;
			String strDlgMsg = null;
			MyLog.addLog("SSDevCtl", "firmUpdate() : Check background!", false);

			// to show err message
			msgToSend = Message.obtain(null, 425);
			m_ConManager.sendMsgToClients(msgToSend);

			// to show err when resume
			if(!m_bFirmUpdateProcessing){
				MyLog.addLog("SSDevCtl", "firmUpdate() : not updating", false);
				return;
			}

			if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBatteryLevelLow) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery < 80", false);

				// The 80 placed into the message must stay in step with the threshold checked
				// above.
				strDlgMsg = String.format(m_ConManager.getResources().getString( R.string.firmupdate_update_battery_below_80 ), 80);
				nDlgType = 2;
				
			} else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBatteryLevelGet) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : battery err", false);
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_failed);
				nDlgType = 2;
			}  else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errBackPress) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : [Back]", false);
				// A Back press from the info view sends only message 419 and shows no dialog.
				if(ScannerInfoActivity.m_bFirmUpdateShowFromInfoView){
					msgToSend = Message.obtain(null, 419);
					m_ConManager.sendMsgToClients(msgToSend);
					return;
					
				} else {
					strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_back);
					nDlgType = 1;
				}
				
			} else if (tmpResult.m_errMethodCall == SSResult.enmCallErr.errUpdateFailed) {
				MyLog.addLog("SSDevCtl", "firmUpdate() : ERR dlg", false);
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_failed);
				nDlgType = 1;
			}
			else if(tmpResult.m_errMethodCall == SSResult.enmCallErr.firmVersionNewest){
				strDlgMsg = m_ConManager.getResources().getString( R.string.msg_firmupdate_update_version_newest);
				nDlgType = 1;
			}
			// update UI
			m_ConManager.doShowUpdateErrDlg(strDlgMsg,nDlgType);

		}

	}
		
}
