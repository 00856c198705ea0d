package com.belnonex.pfu.net;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.R;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.util.MyLog;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds and sends scanner commands over the scanner I/F socket. Each command is one write
 * followed by one fixed 40-byte answer.
 */
public class SSDevCtl {

    private Socket m_ScannerIFSocket = null;             	// Scanner I/F TCP socket
    
    private InputStream m_ScannerIFInput = null;           	// Scanner I/F TCP input stream
    private OutputStream m_ScannerIFOutput = null;         	// Scanner I/F TCP output stream
    
    /**
     * Static, so all instances share one target device. It must be set before startJob reads its
     * product name.
     */
    private static HostInfo m_targetDevice;                      // 操作対象のデバイス


    /**
     * Static and shared. prepareSendTable reads raw resources through it.
     */
    public static ConnectionManager m_ConManager;
    public ScanSnapSettings m_scanSettings = null;

    private byte[] m_readBytes = null;
    
     /**
      * Sends the Set Params command and checks its 40-byte answer. It returns false with errMsg
      * filled on null params, encoding failure, I/O failure, a short answer or a bad status. The
      * caller owns the connection and closes it on failure.
      */
     private boolean setParams(SSScanParams params, SSResult errMsg) {
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Begin",false);
        byte[] requestHeader = new byte[6];
        errMsg.clear();
        // Parameter Check
        if (params == null) {
            errMsg.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : params is null",false);
            return false;
        }

        // Dataformat Setting
        requestHeader[0] = (byte) 0xD4;
        // Auto color detect is chosen only when all three flags are set. Any other combination
        // takes the else branch.
        if (params.bAutoColorDetect && params.bColorDetectColor && params.bColorDetectGray) {      //In case Auto Color Detect
            requestHeader[4] = (byte) 0x80;
        } else {
            requestHeader[4] = (byte) 80;
        }

        byte[] answerPacket = new byte[40];
        
        // The parameters are encoded using m_scanSettings, so it must be set before this call.
        byte[] jobdata = SSDevCtl.prepareScanParameters(params, m_scanSettings);
        byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 0, jobdata, false);
        if (packetToSend == null) {
            errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;

            MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : packetToSend is null",false);
            return false;
        }

        // Locks on the current socket object so that one request/answer exchange cannot interleave
        // with another on the same connection. The socket must be non-null, which the do* wrappers
        // ensure by connecting first. After a reconnect the lock object is the new socket.
        synchronized (m_ScannerIFSocket)  {
            // Socket Clear
            skipGarbageData(m_ScannerIFInput);

            // Send Set Params
            try {
                MyLog.addLog("SSDevCtl", "Socket communication begin(setParams)",false);
                writeData(m_ScannerIFOutput, packetToSend, 0, 0);
            } catch (IOException e) {
                Log.w("SSDevCtl",
                        "Failed to send the Set Params command.", e);
                MyLog.e("SSDevCtl", "setParams: Failed to send the Set Params command.", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Failed to send the Set Params command.(IOException,"+e.getMessage()+")",false);
                StackTraceElement[] stes = e.getStackTrace();
                for (int i = 0; i < stes.length; i++) {
                	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                }
                return false;
            }

            // Receive Set Params Answer
            try {
                int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                        answerPacket, 120000, 0);
                MyLog.addLog("SSDevCtl", "Socket communication end(setParams)",false);
                // The answer must fill all 40 bytes of answerPacket. The hex dump and the status
                // parsing below index every byte.
                if (readBytes < 40) {
                    Log.w("SSDevCtl",
                            "setParams: Answer Packet Length is not enough. ");
                    errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Answer Packet Length is not enough.",false);
                    return false;
                }

            } catch (SocketTimeoutException e) {
                Log.w("SSDevCtl",
                        "Failed to read the Set Params command answer.(SocketTimeoutException)", e);
                MyLog.e("SSDevCtl", "setParams: Failed to read the Set Params command answer.(SocketTimeoutException)", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Failed to read the Set Params command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
                return false;

            } catch (IOException e) {
                Log.w("SSDevCtl",
                        "Failed to read the Set Params command answer.(IOException)", e);
                MyLog.e("SSDevCtl", "setParams: Failed to read the Set Params command answer.(IOException)", e);
                errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Failed to read the Set Params command answer.(IOException,"+e.getMessage()+")",false);
                StackTraceElement[] stes = e.getStackTrace();
                for (int i = 0; i < stes.length; i++) {
                	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                }
                return false;
            }
            // Each byte is logged as "0x%02X ", 5 characters, so 40 bytes give 200 characters. A
            // Byte formats unsigned, so (byte)-1 shows as 0xFF. Any exception here is swallowed so
            // that logging never fails the command.
            try {
                String strlog = "";
                for (int i = 0; i < 40; i++) {
                    strlog += String.format("0x%02X ", answerPacket[i]);
                }
                MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";setParams-Response packet:" + strlog,false);
            } catch (Exception ex) {
            }
            // The answer status is read back from errMsg.m_nStatus for the log after this call.
            if (!parseScannerCommandAnswer(answerPacket, errMsg)) {
                Log.w("SSDevCtl", "setParams: Status field of answer is " + errMsg.m_nStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over Err : Status field of answer is " + errMsg.m_nStatus,false);
                return false;
            }
            // Even with a good answer status, a nonzero scanner status fails the command.
            if (errMsg.m_nScanStatus != 0) {
                Log.w("SSDevCtl", "setParams: Scanner Status field of answer is " + errMsg.m_nScanStatus);
                MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over  Err : Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
                return false;
            }

        }

        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";setParams Over",false);
        return true;
    }
    
    /**
     * Connects only when the socket or either stream is missing. Any failure of the command closes
     * the connection, so the next call reconnects from scratch.
     */
    private boolean doSetParams(SSScanParams ScanParams, SSResult errMsg) {
       errMsg.clear();
       MyLog.addLog("SSDevCtl", "doSetParams begin",false);
       boolean blStatus = false;
       if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
           blStatus = doConnectScannerIF(errMsg);
       } else {
           blStatus = true;
       }

       if (blStatus) {
           blStatus = setParams(ScanParams, errMsg);
           if (!blStatus) {
               doCloseScannerIF();
           }
       }
       MyLog.addLog("SSDevCtl", "doSetParams end",false);
       return blStatus;
    }

     ////    SendTable command
     
     private static byte[] prepareSendTable(ScanSnapSettings ScanSettings) {
 		// 266 bytes: 2 offset, 1 source format, 1 bits per color, 2 color count, 2 gamma, 2 align,
 		// then the 256-byte table.
 		ByteBuffer stacker = ByteBuffer.allocate(266);
 		stacker.order(ByteOrder.BIG_ENDIAN);

 		// Send Table
 		// 2byteのoffset
 		int offset = 0;
 		stacker.putShort((short) offset);
 		// 1byteのSourceFormat
 		stacker.put((byte) 0x10);
 		// 1byteのBits per color
 		stacker.put((byte) 0x00);

 		// 2byteの色数
 		int lutLength = 0x100;
 		// Big-endian, so 0x100 goes out as 0x01 0x00.
 		stacker.putShort((short) lutLength);
 		// 2byteのgamma
 		int gamma = 0x100;
 		stacker.putShort((short) gamma);
 		// 2bytesのAlign
 		stacker.putShort((short) 0x0);

 		// 256byteのsendtableの設定
 		InputStream is;
 		try {
 			// Static method, so m_ConManager must already be set for resources to be opened.
 			if (SSDevCtl.isExternalAppCallEScan()) {
 				is = SSDevCtl.m_ConManager.getResources().openRawResource(
 						R.raw.escanluttbl);
 			} else {
                // Color mode 3 selects a different table. ScanSettings must be non-null on this
                // branch.
                if(ScanSettings.getColorMode() != 3){
 				    is = SSDevCtl.m_ConManager.getResources().openRawResource(
 						R.raw.rbt200);
                } else {
 				    is = SSDevCtl.m_ConManager.getResources().openRawResource(
  						R.raw.rbt230);
              }
 				
 			}
 			byte[] table = new byte[256];
 			// A single read may return fewer than 256 bytes. Any bytes it does not fill stay zero
 			// and are sent as they are.
 			is.read(table);
 			is.close();
 			for (int i = 0; i < 256; i++) {
 				stacker.put(table[i]);
 			}
 		} catch (IOException e) {
 			e.printStackTrace();
 		}

 		// array() returns the whole 266-byte backing array whatever the position. After an
 		// IOException the unwritten tail is sent as zeros.
 		return stacker.array();
 	}
     
     /**
      * Sends the 256-entry lookup table and checks the 40-byte answer. Failure handling is the
      * same as in setParams.
      */
     private boolean sendTable(SSResult errMsg) {
    	 
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Begin",false);
         byte[] requestHeader = new byte[8];
         errMsg.clear();

         // Dataformat Setting
         
         requestHeader[0] = (byte) 0xDB;
         // The eScan choice here must match the table choice in prepareSendTable, which tests the
         // same flag.
         if (SSDevCtl.isExternalAppCallEScan()) {
         	requestHeader[1] = (byte) 0x83;
         } else {
         	requestHeader[1] = (byte) 0x85;
         }
         requestHeader[3] = (byte) 0x00;
         
         requestHeader[5] = (byte) 0x01;
         // Bytes 5 and 6 read big-endian give 0x010A = 266, the size of the payload from
         // prepareSendTable (2+1+1+2+2+2+256). If the table layout changes, these two bytes and
         // that size no longer agree.
         requestHeader[6] = (byte) 0x0A;

         byte[] answerPacket = new byte[40];
         byte[] jobdata = SSDevCtl.prepareSendTable(m_scanSettings);
         byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 0, jobdata, false);
         if (packetToSend == null) {
             errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
             MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : packetToSend is null",false);
             return false;
         }

         synchronized (m_ScannerIFSocket)  {
             // Socket Clear
             skipGarbageData(m_ScannerIFInput);

             // Send Send Table
             try {
                 writeData(m_ScannerIFOutput, packetToSend, 0, 0);
             } catch (IOException e) {
                 Log.w("SSDevCtl",
                         "Failed to send the Send Table command.", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to send the Send Table command.", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to send the Send Table command.(IOException,"+e.getMessage()+")",false);
                 StackTraceElement[] stes = e.getStackTrace();
                 for (int i = 0; i < stes.length; i++) {
                 	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                 }
                 return false;
             }

             // Receive Send Table Answer
             try {
                 int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
                         answerPacket, 120000, 0);
                 if (readBytes < 40) {
                     Log.w("SSDevCtl",
                             "sendTable: Answer Packet Length is not enough. ");
                     errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
                     MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Answer Packet Length is not enough.",false);
                     return false;
                 }

             } catch (SocketTimeoutException e) {
                 Log.w("SSDevCtl",
                         "Failed to read the Send Table command answer.(SocketTimeoutException)", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to read the Send Table command answer.(SocketTimeoutException)", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to read the Send Table command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
                 return false;

             } catch (IOException e) {
                 Log.w("SSDevCtl",
                         "Failed to read the Send Table command answer.(IOException)", e);
                 MyLog.e("SSDevCtl", "sendTable: Failed to read the Send Table command answer.(IOException)", e);
                 errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Failed to read the Send Table command answer.(IOException,"+e.getMessage()+")",false);
                 StackTraceElement[] stes = e.getStackTrace();
                 for (int i = 0; i < stes.length; i++) {
                 	MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
                 }
                 return false;
             }
             try {
                 String strlog = "";
                 for (int i = 0; i < 40; i++) {
                     strlog += String.format("0x%02X ", answerPacket[i]);
                 }
                 MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable-Response packet:" + strlog,false);
             } catch (Exception ex) {
             }

             if (!parseScannerCommandAnswer(answerPacket, errMsg)) {
                 Log.w("SSDevCtl", "sendTable: Status field of answer is " + errMsg.m_nStatus);
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over",false);
                 return false;
             }
             if (errMsg.m_nScanStatus != 0) {
                 Log.w("SSDevCtl", "sendTable: Scanner Status field of answer is " + errMsg.m_nScanStatus);
                 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over  Err : Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
                 return false;
             }
         }
         
         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";sendTable Over",false);
         return true;
     }
     
     /**
      * Same connect-on-demand and close-on-failure pattern as doSetParams.
      */
     private boolean doSendTable(SSResult errMsg) {
    	 
    	 MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSendTable Begin",false);
    	 errMsg.clear();
         boolean blStatus = false;
         if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
             blStatus = doConnectScannerIF(errMsg);
         } else {
             blStatus = true;
         }

         if (blStatus) {
             blStatus = sendTable(errMsg);
             if (!blStatus) {
                 doCloseScannerIF();
             }
         }
         MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";doSendTable Over",false);
         return blStatus;
     }

     ////    Set Job command
 	
 	private static byte[] prepareSetJobData(int jobid) {
 		// Job id followed by four zero bytes, big-endian. For example, jobid 1 gives 00 00 00 01
 		// 00 00 00 00.
 		ByteBuffer stacker = ByteBuffer.allocate(8);
 		stacker.order(ByteOrder.BIG_ENDIAN);
		stacker.putInt(jobid);
		stacker.putInt(0x00000000);
 		return stacker.array();
 	}

 	private boolean parseSetJobReadData(byte[] readBuffer, SSResult errMsg) {
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Begin",false);
 		byte[]  startjobdata = null;
 		// Anything other than exactly 8 bytes is rejected, including null.
 		if(readBuffer==null || readBuffer.length != 8) {
 			errMsg.m_errMethodCall = SSResult.enmCallErr.errParamCheckFailed;
 			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Over  Err : Failed to check param",false);
 			return false;
 		}else{
 			startjobdata = readBuffer;
 		}
 		ByteBuffer stacker = ByteBuffer.wrap(startjobdata);
 		stacker.order(ByteOrder.BIG_ENDIAN);
 		// Only the first 4 bytes are used, read big-endian. For example, 00 00 00 2A ... sets
 		// m_nJobID to 42. The remaining 4 bytes are ignored.
 		errMsg.m_nJobID = stacker.getInt();
		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";parseSetJobReadData Over",false);
 		return true;

 	}

 	/**
 	 * Sends Start Job with jobid and checks its 40-byte answer. It returns false on any send,
 	 * receive, length or status failure, with the reason left in errMsg.
 	 */
 	private boolean startJob(int jobid, SSResult errMsg, boolean startJob) {
 		
 		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Begin",false);
         byte[] requestHeader = new byte[6];
         errMsg.clear();
         
        // On ix1500 / ix1600 the command is only sent when the job is not being started
        if (!((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice
                .getProductName().contains("ix1600")) && startJob)) {
        	// Only reached for ix1500/ix1600 when startJob is false, because the outer test skips
        	// those models when startJob is true. Other models keep byte 3 at zero.
        	if((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice
                    .getProductName().contains("ix1600")) && !startJob) {
         		requestHeader[3] = 0x01;
        	}

        	requestHeader[0] = (byte) 0xD5;
           requestHeader[4] = 8;    // startJob  sets the 8 flags
          // Equals the 8-byte payload from prepareSetJobData, which is also the 8 passed to
          // prepareScannerCmdRequest below.
          requestHeader[5] = 8;
        	
        	byte[] answerPacket = new byte[40];
         	byte[] jobdata = SSDevCtl.prepareSetJobData(jobid);
         	byte[] packetToSend = SSDevCtl.prepareScannerCmdRequest(requestHeader, 8,jobdata, false);

         	if (packetToSend == null) {
         		errMsg.m_errMethodCall = SSResult.enmCallErr.errLocalInfoUnknown;
         		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob OverErr : packetToSend is null",false);
         		return false;
         	}

         	synchronized (m_ScannerIFSocket)  {
         		// Socket Clear
         		skipGarbageData(m_ScannerIFInput);

         		// Send Start Job
         		try {
         			MyLog.addLog("SSDevCtl", "Socket communication begin(startJob)",false);
         			writeData(m_ScannerIFOutput, packetToSend, 0, 0);
         		} catch (IOException e) {
         			Log.w("SSDevCtl",
         					"Failed to send the Start Job command.", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to send the Start Job command.", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConWritePacket;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to send the Start Job command.(IOException,"+e.getMessage()+")",false);
         			StackTraceElement[] stes = e.getStackTrace();
         			for (int i = 0; i < stes.length; i++) {
         				MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
         			}
         			return false;
         		}

         		// Receive Start Job Answer
     
         		try {
         			int readBytes = recvData(m_ScannerIFSocket, m_ScannerIFInput,
         					answerPacket, 120000, 0);
         			if (readBytes < 40) {
         				Log.w("SSDevCtl",
         						"startJob: Answer Packet Length is not enough. ");
         				errMsg.m_errMethodCall = SSResult.enmCallErr.errSIIllegalAnswerLength;
         				MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err :Answer Packet Length is not enough.",false);
         				return false;
         			}

         		} catch (SocketTimeoutException e) {
         			Log.w("SSDevCtl",
         					"Failed to read the Start Job command answer.(SocketTimeoutException)", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to read the Start Job command answer.(SocketTimeoutException)", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSISockTimeOut;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Start Job command answer.(SocketTimeoutException,"+e.getMessage()+")",false);
         			return false;

         		} catch (IOException e) {
         			Log.w("SSDevCtl",
         					"Failed to read the Start Job command answer.(IOException)", e);
         			MyLog.e("SSDevCtl", "startJob: Failed to read the Start Job command answer.(IOException)", e);
         			errMsg.m_errMethodCall = SSResult.enmCallErr.errSIConReadPacket;
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : Failed to read the Start Job command answer.(IOException,"+e.getMessage()+")",false);
         			StackTraceElement[] stes = e.getStackTrace();
         			for (int i = 0; i < stes.length; i++) {
         				MyLog.addLog("SSDevCtl", "IOException.e="+stes[i].toString(),false);
         			}
         			return false;
         		}
         		try {
         			String strlog = "";
         			for (int i = 0; i < 40; i++) {
         				strlog += String.format("0x%02X ", answerPacket[i]);
         			}
         			MyLog.addLog("Service", "Current Thread id :" + Thread.currentThread().getId() + ";startJob-Response packet:" + strlog,false);
         		} catch (Exception ex) {
         		}
         		
         		// Start Job answers go through their own parser, not parseScannerCommandAnswer.
         		if (!parseScannerStartJobCommandAnswer(answerPacket, errMsg)) {
         			Log.w("SSDevCtl", "startJob: Status field of answer is " + errMsg.m_nStatus);
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Err : startJob: Status field of answer is " + errMsg.m_nStatus,false);
         			return false;
         		}
         		if (errMsg.m_nScanStatus != 0) {

         			Log.w("SSDevCtl", "startJob: Scanner Status field of answer is " + errMsg.m_nScanStatus);
         			MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over Scanner Status field of answer is " + errMsg.m_nScanStatus,false);
         			
         			return false;
         		}
         		// The job data comes from the field m_readBytes, which this method never fills. It
         		// must hold exactly 8 bytes by now, or the call fails with errParamCheckFailed
         		// even though the answer status was good.
         		boolean readFlag = parseSetJobReadData(m_readBytes,errMsg);
         		// The auto-disconnect timer is stopped only when a job id was actually parsed.
         		if (readFlag) {
         			stopAutoDisconnectTimer();
         		}
         		MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Over",false);
         		return readFlag;

         	}
         	
         }
        // ix1500/ix1600 with startJob true end here. Nothing is sent, the socket is not touched,
        // and true is returned.
        MyLog.addLog("SSDevCtl", "Current Thread id :" + Thread.currentThread().getId() + ";startJob Begin",false);
 		return true;
 	}
     /**
      * Same connect-on-demand and close-on-failure pattern. A startJob call that sends nothing
      * still counts as success.
      */
     private boolean doStartJob(int jobid, SSResult errMsg, boolean startJob) {
        errMsg.clear();
        MyLog.addLog("SSDevCtl", "doStartJob begin",false);
        boolean blStatus = false;
        if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {
            blStatus = doConnectScannerIF(errMsg);
        } else {
            blStatus = true;
        }

        // Scanner I/F is connected
        if (blStatus) {
            blStatus = startJob(jobid, errMsg, startJob);
            if (!blStatus) {
                doCloseScannerIF();
            }
        }
        MyLog.addLog("SSDevCtl", "doStartJob end",false);
        return blStatus;
    }

}
