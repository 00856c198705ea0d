package com.belnonex.pfu.net;

import android.os.Message;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.EditActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.EnvironmentActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.FirmUpdateActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MainActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MapleSettingWizardActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.MoveFileActivityExtendsActicity;
import com.belnonex.pfu.ScanSnapConnectApplication.PreviewActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ReadmeActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.RefreshFile;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanErrActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ScannerReadingProActivity;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.preference.CarrySettingControl;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.WaitNotifyObject;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SSDevCtl {
	
	private static HostInfo m_targetDevice = null;
	public static ConnectionManager m_ConManager = null;

	private volatile boolean m_bTriggerLoop = false;
	private volatile boolean m_bStopTriggerLoop = false;
	private Thread m_threadTrigger = null;
	public static Boolean m_bFirmUpdateProcessing;
	public static boolean m_bWaitToEndJob = false;


	public static boolean TrigShutdown = false;
	public static short nIFVersion = 0;

	public static boolean m_bHopperEmptyNoErr = false;


	private boolean m_bIX1300DuplicateNoPaper = false;
	private static WaitNotifyObject m_firmReserveWaitObj = null;
	private static WaitNotifyObject m_firmUpdateCmdWaitObj = null;
	private boolean m_bBatterySaveAdvanceNotitify = false;
	private boolean m_bFoundBtrErrInScan = false;

	/**
	 * Fixed-size ring of recent sequence IDs. put overwrites the oldest slot. Slots start at 0, so
	 * an ID of 0 counts as seen until every slot has been overwritten.
	 */
	class SequenceID_FIFO {
		int[] m_nBufs;
		int m_nPos = 0;

		public SequenceID_FIFO(int nSize) {
			m_nBufs = new int[nSize];
			for (int i = 0; i < nSize; i++) {
				m_nBufs[i] = 0;
			}
		}

		public void put(int nSequenceID) {
			m_nBufs[m_nPos] = nSequenceID;
			m_nPos++;
			if (m_nPos == m_nBufs.length) {
				m_nPos = 0;
			}			
		}

		public boolean isOccupyed(int nSequenceID) {
			boolean bResult = false;
			for (int i = 0; i < m_nBufs.length; i++) {
				if (m_nBufs[i] == nSequenceID) {
					bResult = true;
					break;
				}
			}
			return bResult;
		}
	}		

	private void triggerServerLoopUDP(int nPort) {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() begin", false);	
		if (m_bStopTriggerLoop) {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Over", false);	
			return;
		}
		/*
		 * Start creating UDP socket for listening for trigger commands from the
		 * device.
		 */
		DatagramSocket trigSock;
		int nRetry = 0;
		for (;;) {
			try {
				trigSock = new DatagramSocket(nPort);
				LocalHostInfo.bindSocket(ServiceBindActivity.curContext, trigSock);
				break; // Success!
			} catch (SocketException ex) {
				// Failed; try again with the next port.
				nRetry++;
				// Ports past 0xFFFF wrap to 0xC000. For example, a failure on 0xFFFF retries on
				// 0xC000.
				nPort++;
				if (nPort > 0xFFFF)
					nPort = 0xC000;
				// Gives up after 16384 failed binds, which is one more than the 0xC000 to 0xFFFF
				// span, and never starts listening.
				if (nRetry > (0xFFFF - 0xC000)) {
					Log.e("SSDevCtl", "Faile to create the trigger socket.", ex);
					MyLog.e("SSDevCtl", "triggerServerLoop: Faile to create the trigger socket.", ex);
					return;
				}
			}
		}
		/*
		 * Set the socket timeout so we don't block forever and can check the stop flag.
		 */ 
		try {
			// A 100 ms receive timeout lets the loop see m_bStopTriggerLoop within about that
			// time. If setting it fails, receive may block and the stop flag goes unchecked.
			trigSock.setSoTimeout(100);
		} catch (IOException ex) {
			Log.e("SSDevCtl", "Failed to set trigger server UDP socket option.", ex);
			MyLog.e("SSDevCtl", "triggerServerLoopUDP: Failed to set trigger server socket option.", ex);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Err : Failed to set trigger server socket option.", false);	
		}

		byte [] btRecvBuf = new byte [48];
		DatagramPacket recvPkg = new DatagramPacket(btRecvBuf, btRecvBuf.length);
		
		// Holds the last 64 sequence IDs, so a repeated trigger packet is acted on only once.
		// Older IDs fall out and would be accepted again.
		final SequenceID_FIFO sequenceIDFifo = new SequenceID_FIFO(64);
		
		/*
		 * Enter the main listening and processing loop.
		 */
		while (!m_bStopTriggerLoop) {
			try {
				trigSock.receive(recvPkg);
			} catch (SocketTimeoutException ex) {
				continue;
			} catch (IOException ex) {
				Log.w("SSDevCtl", "Failed to read the notification from the trigger UDP interface.", ex);
				MyLog.e("SSDevCtl", "triggerServerLoop: Failed to read the notification from the trigger UDP interface.", ex);
				MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Err : Failed to read the notification from the trigger UDP interface.", false);					
				ex.printStackTrace();
				continue;
			}

			// Only 48-byte packets are parsed. Packets of any other length are dropped without a
			// log entry.
			if (recvPkg.getLength() == 48) {
				try {
					String sContent = "";
					for(int i = 0;i<48;i++) {
						sContent = sContent+String.format("0x%02X ", btRecvBuf[i]);
					}    
					MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() +";triggerServerLoop-Response packet:" + sContent, false);
				} catch (Exception e) {
					// ignore logging errors
				}
				SSResult sr = new SSResult();
				SSTriggerInfo sti = new SSTriggerInfo();
				
				if (parseTriggerPacket(btRecvBuf, sti, sr)) {
					if (!sequenceIDFifo.isOccupyed(sti.m_nSequenceID)) {
						// The ID is recorded before dispatch. A repeat is dropped even when the
						// first copy was skipped by one of the continue branches below.
						sequenceIDFifo.put(sti.m_nSequenceID);
						// scan papers
						if (sti.m_nCmd == 1) {
							MyLog.addLog("SSDevCtl", "trigger UDP received(scan papers).", false);

							// While the setup wizard is showing, scan triggers are consumed
							// without action.
							if(ServiceBindActivity.curContext instanceof MapleSettingWizardActivity) {
								continue;
							}

							m_ConManager.doDismissConnectCompleteDlg();
							MyLog.addLog("SSDevCtl", "Trigger -> Check to firm update!", false);
							// A pending firmware update takes the place of the scan for this
							// trigger.
							if (m_ConManager.isNeedUpdate()) {
								MyLog.addLog("SSDevCtl", "Trigger -> begin to firm update!", false);
								m_ConManager.startFirmUpdate();
								continue;
							}
							if ((ServiceBindActivity.curContext instanceof PreviewActivity && PreviewActivity.m_isEditView)
									|| ServiceBindActivity.curContext instanceof EditActivity 
									|| ServiceBindActivity.curContext instanceof EnvironmentActivity
									|| ServiceBindActivity.curContext instanceof MoveFileActivityExtendsActicity
									|| ServiceBindActivity.curContext instanceof ReadmeActivity || ServiceBindActivity.curContext instanceof ScannerReadingProActivity
									|| (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1500"))
									|| (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1600"))
                                    || (ServiceBindActivity.curContext instanceof ScanErrActivity && m_targetDevice.getProductName().contains("ix1300") &&m_bIX1300DuplicateNoPaper)
							    ) {
								continue;
							}

							// Triggers that arrive while files are refreshing or an item or folder
							// click is in progress are dropped, not queued.
							if (RefreshFile.m_bRefreshFiles || MainActivity.m_bItemClicking || MainActivity.m_bFolderClick) {
								MyLog.addLog("SSDevCtl", "trigger UDP received(scan papers). -> Check refresh files -> continue!!!", false);
								continue;
							}
							/* ui judgement  begin*/
							if (ServiceBindActivity.curContext instanceof FirmUpdateActivity) {
								continue;
							}
							// Any screen other than ScanErrActivity clears the wait-to-end-job
							// state before the scan starts.
							if (!(ServiceBindActivity.curContext instanceof ScanErrActivity)){
								if(m_bWaitToEndJob)
									m_bWaitToEndJob = false;
							}

							Message msg = Message.obtain(null, 309);
							m_ConManager.sendMsgToClients(msg);
						}
						// release scanner (normal)
						if(sti.m_nCmd == 16){
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : Receive", false);
							this.m_ConManager.doDismissConnectCompleteDlg();
							TrigShutdown = true;
							/* ----------------------------- FirmUpdate Begin----------------------------------------*/
							// release wait state of FirmUpdate if FirmUpdate is processing
							if (m_bFirmUpdateProcessing) {
								if (m_ConManager.getFirmUpdateStatus() == ConnectionManager.enmScannerFirmUpdateStatus.SCANNER_FIRM_UPDATE_STATUS_START) {
									doDisConnectDevice(6);
								} else {
									m_firmUpdateCmdWaitObj.notify(true);
								}
								// The break leaves the receive loop, not just this command, so the
								// socket is closed right after.
								m_bStopTriggerLoop = true;
								break;
							}
							/* ----------------------------- FirmUpdate End-----------------------------------------*/
							if (m_targetDevice != null) {
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + "; Battery Level is : " + m_targetDevice.getBatteryLevel(), false);
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + "; Battery status is : " + m_targetDevice.getBatteryStatus(), false);
							}
                            // These checks run in order and each ends the loop. A battery error
                            // found during scanning wins over the battery-save notice, and that
                            // notice wins over the ix100 battery status 3 check.
                            if (m_bFoundBtrErrInScan) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger --- > found 0% or hight temputer in Scan!!!!!", false);
                                m_bWaitToEndJob = false;
                                doDisConnectDevice(7);
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            // This is true only within 15 seconds of command 34, because
                            // clearBatterySaveModeFlag resets it. A normal release in that window
                            // is reported as a battery-save release.
                            if(m_bBatterySaveAdvanceNotitify) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger - > found TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE!!!!!", false);
                                Message msg = Message.obtain(null, 414);
                                m_ConManager.sendMsgToClients(msg);
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            if (m_targetDevice != null && m_targetDevice.getProductName() != null && m_targetDevice.getProductName().contains("ix100") && m_targetDevice.getBatteryStatus() == 3) {
                                MyLog.addLog("SSDevCtl","Disconnect trigger - > found hight temputer!!!!!", false);
                                m_bWaitToEndJob = false;
                                Message msg = Message.obtain(null, 412);
                                m_ConManager.sendMsgToClients(msg);
                                msg.obj = m_targetDevice;
                                m_bStopTriggerLoop = true;
                                break;
                            }
                            boolean bBatteryErrInScan = m_bFoundBtrErrInScan;
							// This marks the scan as interrupted before clients are told and the
							// PDF save is ended.
							ConnectionManager.scan_interrupt = true;
							Message msg1 = Message.obtain(null, 308);
							m_ConManager.sendMsgToClients(msg1);

							m_ConManager.endPDFSave();

							m_bHopperEmptyNoErr = false;
							if(bBatteryErrInScan) {
								MyLog.addLog("SSDevCtl","Disconnect trigger - > found 0% or hight temputer in Scan!!!!!", false);
								m_bWaitToEndJob = false;
								m_bStopTriggerLoop = true;
								break;
							}
							if(ServiceBindActivity.curContext instanceof ScannerReadingProActivity)
							{
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL in ScannerReadingProActivity", false);								
										
								String toastText = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);								
								//need to check external app call error
								CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
                                if (carrySettingControl.isExternalAppCall() 
                                    && m_ConManager.getExternalAppCallStatus() == 3) {
    								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : external app call Moving file", false);
                                    m_ConManager.doShowDialog(toastText);                                    
                                } else {
    								ArrayList<String> listInProcessItems = new ArrayList<String>();
    								listInProcessItems = FileManager.getInstance(m_ConManager).getItemFromScanList(false);
    								//send Msg
    								m_ConManager.sendScanErrMsgToMain(listInProcessItems, 5, toastText);
                                }
							} else if(!(ServiceBindActivity.curContext instanceof ScanErrActivity)){
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current activity is :" + ServiceBindActivity.curContext, false);
								String toastText = m_ConManager.getString(R.string.err_msg_scansnap_disconnected);																	
								Log.e("debug", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current activity is :" + ServiceBindActivity.curContext);
								Log.e("debug", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_NORMAL : current msg is :" + toastText);
								m_ConManager.doShowServiceDialog(toastText);
							}
							// A normal release that reaches this point always ends the loop,
							// whatever dialog was shown.
							m_bStopTriggerLoop = true;
						}
						// release scanner (enforce)
						if(sti.m_nCmd == 17){
							this.m_ConManager.doDismissConnectCompleteDlg();
							/* ----------------------------- FirmUpdate Begin----------------------------------------*/
							// release the wait state of the reserved firm update
							if (m_bFirmUpdateProcessing) {
								m_firmReserveWaitObj.notify(true);
								m_bStopTriggerLoop = true;
								break;
							}
							/* ----------------------------- FirmUpdate End -----------------------------------------*/
							MyLog.addLog("SSDevCtl","triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE", false);								
									
							
							String toastText = m_ConManager.getString(R.string.err_msg_wifi_tool_executed);																	
			
							//need to check external app call error
							CarrySettingControl carrySettingControl = CarrySettingControl.getInstance(m_ConManager);
							if (carrySettingControl.isExternalAppCall() 
									&& m_ConManager.getExternalAppCallStatus() == 3) {
								MyLog.addLog("SSDevCtl", "triggerServerLoop ----> Receive TRIGGER_COMMAND_RELEASE_SCANNER_ENFORCE : external app call Moving file", false);
								m_ConManager.doShowDialog(toastText);                                    
							} else {					
								Message msg = Message.obtain(null, 308);
								m_ConManager.sendMsgToClients(msg);
								m_ConManager.doShowServiceDialog(toastText);
							}
							
							m_bStopTriggerLoop = true;
						}
						// release scanner (order)
						if(sti.m_nCmd == 18){	
							// An order release is honored only for interface versions 0x0100
							// through 0x01FF. Otherwise the packet is ignored and listening goes
							// on.
							if(nIFVersion >= 0x0100 && nIFVersion <= 0x01FF) {
								MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_ORDER : Receive", false);
								this.m_ConManager.doDismissConnectCompleteDlg();
								TrigShutdown = true;
								doDisConnectDevice(8);
								m_ConManager.doShowServiceDialog(m_ConManager.getString(R.string.err_msg_scansnap_disconnected));
                                m_bStopTriggerLoop = true;
							}
						}
						// release scanner (battery save mode)
						if (sti.m_nCmd == 34) {
						    MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId() + ";TRIGGER_COMMAND_RELEASE_SCANNER_BATTERY_SAVE_MODE : Receive" + ServiceBindActivity.curContext, false);
						    // The flag is set before clearBatterySaveModeFlag, which returns early
						    // unless the flag is true. Each command 34 schedules its own reset,
						    // and the earliest one clears it.
						    m_bBatterySaveAdvanceNotitify = true;
						    clearBatterySaveModeFlag();
						}							

					}
				}		
			}
		}
		trigSock.close();
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";triggerServerLoopUDP() Over", false);	
	}

	/**
	 * Schedules m_bBatterySaveAdvanceNotitify to go back to false after 15000 ms on the connection
	 * manager's handler.
	 */
	private void clearBatterySaveModeFlag() {
	    if (!m_bBatterySaveAdvanceNotitify) {
	        return;
	    }
	    Runnable r = new Runnable() {
            @Override
            public void run() {
                MyLog.addLog("SSDevCtl","clearBatterySaveModeFlag --- > Reset m_bBatterySaveAdvanceNotitify to false!!!", false);
                m_bBatterySaveAdvanceNotitify = false;
            }
        };
        m_ConManager.delayHandler(r, 15000L);
	}	
	
	/**
	 * Resets the stop flag before the thread starts, so a loop stopped earlier can be started
	 * again. It returns true once the thread is started, even if the socket later fails to bind.
	 * m_bTriggerLoop goes false when the loop returns or throws.
	 */
	private boolean startTriggerServer(int nPort) {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer begin", false);	
		try {
			m_bTriggerLoop = true;
			m_bStopTriggerLoop = false;
			m_threadTrigger = new Thread(null, new Runnable() {
				public void run() {
					try {
						{
						//for UDP
							triggerServerLoopUDP(nPort);
							m_bTriggerLoop = false;
						}
					} catch (Throwable ex) {
						m_bTriggerLoop = false;
						Log.e("SSDevCtl", "Unknown error in device connecting thread.", ex);
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer OverErr : Unknown error in device connecting thread.", false);	
					}
				}
			}, "Scan Trigger");
			m_threadTrigger.start();
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer Over", false);	
			return true;
		} catch (Throwable ex) {
			Log.e("SSDevCtl", "Failed to start trigger thread.", ex);
			MyLog.e("SSDevCtl", "startTriggerServer: Failed to start trigger thread.", ex);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId() + ";startTriggerServer OverErr : Failed to start trigger thread", false);	
			return false;
		}

	}

	/**
	 * Builds one request: a 64-byte big-endian header, then the optional data. It returns null if
	 * the command is missing or longer than 16 bytes, if the data is over 65536 bytes, or if no
	 * MAC bytes are available. With 100 bytes of data the buffer is 164 bytes, and the first int
	 * holds 164.
	 */
	private static byte[] prepareScannerCmdRequest(byte[] scannercmd, int nScanCmdNo, byte[] data,
			boolean isTransportProtocolUdp) {
	
		if (scannercmd == null || scannercmd.length > 16 ||
			(data != null && data.length > 65536)) {
			return null;
		}

		// 64-byte header followed by the optional data
		int nRequestLength = 64;
		if (data != null) {
			nRequestLength += data.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(nRequestLength);
		buf.order(ByteOrder.BIG_ENDIAN);

		buf.putInt(nRequestLength);
		buf.putInt(SSDef.KEY_CODE);
		if (isTransportProtocolUdp) {
			// The transport field is 2 for UDP and 1 otherwise.
			buf.putInt(2);
		} else {
			buf.putInt(1);
		}
		buf.putInt(0x00000000);

		byte[] macBytes = getMACAddressBytes(m_ConManager);
		if (macBytes == null) {
			Log.w("SSDevCtl", "prepareScannerCmdRequest: WIFI is off during connecting.");
			return null;
		}
		// The header adds up to exactly 64 bytes only if this is 6 bytes long: 16 bytes of ints, 6
		// of MAC, 2 of zero, 8 of zero, 16 of counts, then 16 of command.
		buf.put(macBytes);
		buf.put((byte) 0x00);
		buf.put((byte) 0x00);
		buf.putInt(0x00000000);
		buf.putInt(0x00000000);

		buf.putInt(scannercmd.length);
		buf.putInt(nScanCmdNo);
		if (data != null) {
			buf.putInt(data.length);
		} else {
			buf.putInt(0x00000000);
		}
		buf.putInt(0x00000000);
		buf.put(scannercmd);
		// pad the scanner command to 16 bytes
		if(16 > scannercmd.length) {
			for(int i = scannercmd.length; i< 16; i++) {
				buf.put((byte)0x00);				
			}
		}
		if (data != null) {
			buf.put(data);
		}

		return buf.array();
	}

	
}
