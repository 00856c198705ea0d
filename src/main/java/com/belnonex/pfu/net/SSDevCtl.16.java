package com.belnonex.pfu.net;
import android.util.Log;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.net.SSResult.enmCallErr;
import com.belnonex.pfu.util.MyLog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SSDevCtl {
	private static HostInfo m_targetDevice;

	private static final int RECV_BLOCK_SIZE = 0x10000;

	private Socket m_ScannerIFSocket = null;

	private InputStream m_ScannerIFInput = null;
	private OutputStream m_ScannerIFOutput = null;

	public ScanSnapSettings m_scanSettings = null;

	private byte[] m_readBytes = null;
	private byte[] m_PDFHeadFooterByte = null;

	//result parameter
	private SSHardStatus m_hardStatus = null;
	private SSSense m_sense = null;

    private boolean prepareScan(ScanSnapSettings scanSettings, SSScanParams params,
                                SSResult result,boolean isMultiFeedSet) {
    	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Begin",false);
        result.clear();

	//add for ix1300
	if (m_targetDevice.getProductName().contains("ix1300")) {
		MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). start", false);
		doGetHardwareStatus(false, result);
		MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). end", false);
	}	

        // Each step runs only if the one before it succeeded, so the result holds the error from
        // the first step that failed. The order is: convert settings, cancel any pending read, set
        // parameters, optionally send the table, then start the job.
        boolean bSuccess = converSettingsToParams(scanSettings, params, result);

        if (bSuccess) {
            bSuccess = doCancelReadWithConnection(result);
        }

		if(bSuccess){
			bSuccess = doSetParams(params, result);
		}

		// The table is sent only for bleed-through reduction or an external-app call.
		if((scanSettings.isBleedThroughReduction() || isExternalAppCallEScan()) && bSuccess){
			bSuccess = doSendTable(result);
		}

		if(bSuccess){
			bSuccess = doStartJob(0, result,isMultiFeedSet);
		}

        if(!bSuccess){
        	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Over: Err doStartJob",false);
        }

		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "prepareScan Over",false);
		//add for ix1500/ix1600
		if ((m_targetDevice.getProductName().contains("ix1500") || m_targetDevice.getProductName().contains("ix1600")) && !isMultiFeedSet) {
			MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). start", false);
			doGetHardwareStatus(false, result);
			MyLog.addLog("SSDevCtl", "call doGetHardwareStatus after START JOB(only once). end", false);
		}

        return bSuccess;
    }

	private boolean DoReadCom(SSReadParams ReadParams, SSResult result,boolean toClose){
		boolean isNeedConnect = true;
        result.clear();
		// An existing connection is reused only when the socket and both streams are all set.
		// Otherwise a new one is opened, and if that fails no read is attempted.
		if(m_ScannerIFInput != null && m_ScannerIFOutput != null && m_ScannerIFSocket != null){
			isNeedConnect = false;
		}else{
			isNeedConnect = !doConnectScannerIF(result);
		}

		if(isNeedConnect){
			return false;
		}
		boolean bRead = DoRead(ReadParams, result);

		// the connection is closed on request, whether the read succeeded or not
		if(toClose)
			doCloseScannerIF();

		return bRead;
	}

	/**
	 * 	collecting data block by block.
	 * 	need to call StartJob() before call this function.
	 *
	 * 	description of parameters :
	 * 	ReadParams : (in/out parameters) read control parameters.
	 * 				it's necessary to set the sequence ID, for each reading block sequence ID is an increase one.
	 * 	result : (out parameters) return error information here.
	 * 	bRemainData : (out parameters) whether if there are still remaining data.
	 * 	             TRUE : means it should continue, there are still remaining data. otherwise shouldn't continue.
	 */
	private boolean handleOneReadBlock(SSReadParams ReadParams,
			SSImageDataInfo ImageDataInfo, SSPageControl PageCtrl,
			SSResult result){
		result.clear();
		// This is cleared so that a failed read does not leave the previous block's bytes here.
		m_readBytes = null;

		MyLog.addLog("SSDevCtl", "SequenceID check(>FF?) begin.", false);
		// Only the low 8 bits of the sequence ID are kept once it passes 0xFF, so 0x100 becomes
		// 0x00 and 0x1FF becomes 0xFF. The ID goes up only after a successful read.
		if(ReadParams.nSequenceID > 0xFF)
			ReadParams.nSequenceID = ReadParams.nSequenceID & 0x00FF ;
		MyLog.addLog("SSDevCtl", "SequenceID check(>FF?) end.", false);

		MyLog.addLog("SSDevCtl", "SequenceID++ begin.", false);
		if(DoReadCom(ReadParams, result,false)) {
			ReadParams.nSequenceID++;
			MyLog.addLog("SSDevCtl", "SequenceID++ end.", false);
			return true;
		}
		// A timeout returns here so that errSISockTimeOut is not replaced by the status checks
		// below.
		if(result.m_errMethodCall == enmCallErr.errSISockTimeOut){
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_errMethodCall == enmCallErr.errSISockTimeOut",false);
			return false;
        }
        // 0: status OK
        if(result.m_nStatus != 0){
        	result.m_errMethodCall = enmCallErr.errScanningFileDataReceiving;
        	MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nStatus != SSResult.STATUS_OK",false);
        	return false;
        }
        // 2: check condition, 8: busy
    	if(result.m_nScanStatus != 2){
    		if(result.m_nScanStatus == 8){
    			result.m_errMethodCall = enmCallErr.errBusy;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nScanStatus != SSResult.SCANNER_STATUS_BUSY",false);
    		}else{
    			result.m_errMethodCall = enmCallErr.errScanningFileDataReceiving;
    		}
    		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : result.m_nScanStatus != SSResult.SCANNER_STATUS_CHK_CONDITION",false);
    		return false;
    	}
    	// A fresh sense object is used for each block, so fields from an earlier sense are not
    	// carried over.
    	m_sense = new SSSense();
		if(!doRequestSense(false, m_sense, result)){
			result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : doRequestSense false",false);
			return false;
		}
    	// Hopper empty is the normal end of the job and returns true with no data remaining. Lack
    	// of data also returns true but leaves PageCtrl alone and does not advance the sequence
    	// ID, so the caller reads the same block again.
    	if(!analysisCheckCondition(m_sense, result)){
    		if(result.m_errMethodCall == enmCallErr.errHopperEmpty){
    			PageCtrl.bRemainInThisPage = false;
    			PageCtrl.bRemainData = false;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : Hopper Empty",false);
    			return true;
    		}else if(result.m_errMethodCall == enmCallErr.errLackData){
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : retry",false);
    			return true;
            }else{
    			PageCtrl.bRemainInThisPage = false;
    			PageCtrl.bRemainData = false;
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  false",false);
    			return false;
    		}
    	}else{
    		if(m_sense.bEOM){
				PageCtrl.bRemainInThisPage = false;
				//multifeed (face 3: both sides, face 1: front side)
				if( ReadParams.bMultiFeedDetect && ((m_scanSettings.getFaceToRead() == 3 && ReadParams.nPageID%2 == 1)  || m_scanSettings.getFaceToRead() == 1)){
					//check for MultiFeed detected
					if(!doGetHardwareStatus(false, result)){
						// The hardware status query itself failed. The same status rules as above
						// are used to pick the error, and the data is always ended.
						if(result.m_nScanStatus == 2){
							// A new sense object is used because the one above already holds the
							// end-of-medium sense.
							m_sense = new SSSense();
							if (!doRequestSense(false, m_sense, result)) {
								result.m_errMethodCall = enmCallErr.errSIRequestSenseFailed;
							} else {
								analysisCheckCondition(m_sense, result);
							}
						}else if(result.m_nScanStatus == 8){
							result.m_errMethodCall = enmCallErr.errBusy;
						}
						//return false.
						PageCtrl.bRemainData = false;
	        			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  Err : doGetHardwareStatus false",false);
						return false;
					}
					// A multifeed is reported only when both of these flags are set.
					if(m_hardStatus.bDFEED && m_hardStatus.bMultiFeedOverlaped){
						PageCtrl.bRemainData = false;
						result.m_errMethodCall = enmCallErr.errMultiFeedDectected;
	        			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over  : MultiFeed detected!",false);
						return false;
					}
				}
        		MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over",false);
				return true;
    		}else{
    			MyLog.addLog("SSDevCtl","Current Thread id :" + Thread.currentThread().getId()+ ";" + "handleOneReadBlock Over",false);
    			return false;
    		}
    	}
	}

	/**
	 * analysis scanner connection status.
	 * description of parameters :
	 * Check condition : (in parameters)this parameter mustn't be NULL.
	 * result : (out parameters) error information return value.
	 */
	private boolean analysisCheckCondition(SSSense CheckCondition , SSResult result){
		// This returns true only when the sense key is none of 0x02, 0x03, 0x04, 0x05 or 0x0B.
		// Under each of these keys every code and qualifier returns false, and unlisted pairs map
		// to errScanSnap.
		MyLog.addLog("SSDevCtl", "analysisCheckCondition : begin " + CheckCondition, false);

		if (0x02 == CheckCondition.nSenseKey) {
			// deal with not ready condition.
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : errNotReady", false);
			result.m_errMethodCall = enmCallErr.errNotReady;
			return false;
		} else if (0x03 == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x03", false);
			// -128 is the value that 0x80 takes as a signed Java byte. This is the code used by
			// most of the device-specific conditions below.
			if (-128 == CheckCondition.nSenseCode
					&& (0x01 == CheckCondition.nSenseQualifier ||
							0x0B == CheckCondition.nSenseQualifier)) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanningJam", false);
				result.m_errMethodCall = enmCallErr.errScanningJam;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x02 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errAdfCoverOpen", false);
				result.m_errMethodCall = enmCallErr.errAdfCoverOpen;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x03 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHopperEmpty", false);
				result.m_errMethodCall = enmCallErr.errHopperEmpty;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x07 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errMultiFeedDectected", false);
				result.m_errMethodCall = enmCallErr.errMultiFeedDectected;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x09 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errCarrierSheetDectected", false);
				result.m_errMethodCall = enmCallErr.errCarrierSheetDectected;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x13 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errNotReady", false);
				result.m_errMethodCall = enmCallErr.errLackData;
				return false;
			}else if(-128 == CheckCondition.nSenseCode
					&& 0x33 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errToolOccupy", false);
				result.m_errMethodCall = enmCallErr.errToolOccupy;
				 return false;
			}else if(-128 == CheckCondition.nSenseCode
					&& 0x20 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errEmergencyStopDec", false);
				result.m_errMethodCall = enmCallErr.errEmergencyStopDec;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x0C == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errDuplicateExistOfPaper", false);
				result.m_errMethodCall = enmCallErr.errDuplicateExistOfPaper;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x0D == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errPaperProection", false);
				result.m_errMethodCall = enmCallErr.errPaperProection;
				return false;
			}else if (-128 == CheckCondition.nSenseCode
					&& 0x08 == CheckCondition.nSenseQualifier) {
				//Sensor Dirty
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errSensorDirty", false);
				result.m_errMethodCall = enmCallErr.errSensorDirty;
				return false;				
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x04 == m_sense.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x04", false);
			if (-128 == CheckCondition.nSenseCode
					&& 0x06 == CheckCondition.nSenseQualifier)
			{
				//OPTICAL Error
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errOptical", false);
				result.m_errMethodCall = enmCallErr.errOptical;
				return false;
				
			}else if ((0x44 == CheckCondition.nSenseCode
						&& 0x00 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode
							&& 0x04 == CheckCondition.nSenseQualifier))
			{
				//Hardware Error
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware", false);
				result.m_errMethodCall = enmCallErr.errHardware;
				return false;
			} else if (-128 == CheckCondition.nSenseCode
					&& 0x22 == CheckCondition.nSenseQualifier) {
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errBatteryChangingStop", false);
				result.m_errMethodCall = enmCallErr.errBatteryChangingStop;
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x05 == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x05", false);
			if((0x00 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x20 == CheckCondition.nSenseCode  &&
							0x00 == CheckCondition.nSenseQualifier)
					|| (0x24 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x26 ==  CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x2C == CheckCondition.nSenseCode && 0x02 == CheckCondition.nSenseQualifier))
			{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware", false);
				result.m_errMethodCall = enmCallErr.errHardware;
				return false;
			}else if(0x2C == CheckCondition.nSenseCode &&
					0x00 == CheckCondition.nSenseQualifier){
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errHardware()", false);
				result.m_errMethodCall = enmCallErr.errScanningJam2;
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		} else if (0x0B == CheckCondition.nSenseKey) {
			MyLog.addLog("SSDevCtl", "analysisCheckCondition : 0x0b", false);
			if((0x45 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (0x48 == CheckCondition.nSenseCode && 0x00 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode && 0x01 == CheckCondition.nSenseQualifier)
					|| (-128 == CheckCondition.nSenseCode && 0x03 == CheckCondition.nSenseQualifier))
			{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errTransferData", false);
				result.m_errMethodCall = enmCallErr.errTransferData; 
				return false;
			}else{
				MyLog.addLog("SSDevCtl", "analysisCheckCondition : errScanSnap", false);
				result.m_errMethodCall = enmCallErr.errScanSnap;
				return false;
			}
		}
		MyLog.addLog("SSDevCtl", "analysisCheckCondition : over - > No Err!!", false);
		return true;
	}

	/**
	 *
	 * @param ReceivedBytes : (in parameter) the answer packet header.
	 * 		the PDF file head or footer information following it is received into m_PDFHeadFooterByte.
	 * @param result : (out parameter)error information.
	 * 		result.m_nStatus : status field of the answer.
	 * 		result.m_nScanStatus : scanner status field of the answer.
	 * @return : true means everything is ok, false means some errors occured.
	 * 			you can get the detailed error information from result parameters.
	 */
	private boolean parsePDFFileHeadFooterInfo(byte[] ReceivedBytes, SSResult result){
		result.clear();
		MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo begin",false);
		if(ReceivedBytes == null){
    		result.m_errMethodCall = enmCallErr.errParamCheckFailed;
            return false;
        }

    	ByteBuffer bf = ByteBuffer.wrap(ReceivedBytes);
        // big-endian byte order
        bf.order(ByteOrder.BIG_ENDIAN);

        // Get length
        int ReceivedLength = bf.getInt();

        // The header is 0x28 = 40 bytes: 4 for the length, 4 for the key, 4 for the status, 4 for
        // the scanner status and 24 reserved. The length field counts the header too, and the
        // caller must pass at least these 40 bytes.
        if(ReceivedLength < 0x28){
        	result.m_errMethodCall = enmCallErr.errLenFieldIncorrect;
        	return false;
        }

        // Get key code
        int KeyCode = bf.getInt();
        if( SSDef.KEY_CODE != KeyCode){
        	result.m_errMethodCall = enmCallErr.errKeyFieldIncorrect;
            return false;
        }

        result.m_nStatus = bf.getInt();

        result.m_nScanStatus = bf.getInt();

        //discard 24 reserved information bytes
        byte[] byAnswerHead4SCSI = new byte[24];
        bf.get(byAnswerHead4SCSI);

        // do check length.
        int targetRecvedLength = ReceivedLength - 0x28;

        // anything beyond the 0x28-byte header is the PDF head or footer data
        if (targetRecvedLength > 0) {
    		try{
            	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo, Socket recv file head or footer info into m_PDFHeadFooterByte begin",false);
                ByteArrayOutputStream receivedData = new ByteArrayOutputStream();
                int remaining = targetRecvedLength;
                while (remaining > 0) {
                    byte[] block = new byte[Math.min(remaining, RECV_BLOCK_SIZE)];
                    int blockSize = recvData(m_ScannerIFSocket, m_ScannerIFInput, block, 120000, 0);
                    if (blockSize > 0) {
                        // The count is capped at the buffer size, so a larger reported count never
                        // copies past the block.
                        receivedData.write(block, 0, Math.min(blockSize, block.length));
                    }
                    // A short read ends the loop, and the size check below then reports the
                    // shortfall.
                    if (blockSize < block.length) {
                        break;
                    }
                    remaining -= block.length;
                }
                m_PDFHeadFooterByte = receivedData.toByteArray();
                int receivedSize = m_PDFHeadFooterByte.length;
            	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo, Socket recv file head or footer info into m_PDFHeadFooterByte end",false);

                if (receivedSize < targetRecvedLength) {
                    Log.w("SSDevCtl", "parsePDFFileHeadFooterInfo: Answer Packet Length is not enough. ");

                    result.m_errMethodCall = enmCallErr.errSIIllegalAnswerLength;
                    MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
                    return false;
                }
            }catch (SocketTimeoutException e) {
                Log.w("SSDevCtl", "Failed to read the PDF command answer.(SocketTimeoutException)", e);
             	MyLog.e("SSDevCtl", "parsePDFFileHeadFooterInfo: Failed to read the PDF command answer.(SocketTimeoutException)", e);
				result.m_errMethodCall = enmCallErr.errSISockTimeOut;
				MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end(SocketTimeoutException,"+e.getMessage()+")",false);
                return false;
            } catch (IOException e) {
                Log.w("SSDevCtl", "Failed to read the PDF command answer.(IOException)", e);
             	MyLog.e("SSDevCtl", "parsePDFFileHeadFooterInfo: Failed to read the PDF command answer.(IOException)", e);
				result.m_errMethodCall = enmCallErr.errSIConReadPacket;
				MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end(IOException,"+e.getMessage()+")",false);
				StackTraceElement[] ste;

				ste = e.getStackTrace();
				for (int i = 0; i < ste.length; i++) {
					MyLog.addLog("SSDevCtl", "IOException.e=" + ste[i].toString(),false);
				}
                return false;
            }

        } else {
        	// A header with no payload counts as an error, and any earlier head or footer data is
        	// dropped.
        	m_PDFHeadFooterByte = null;
        	result.m_errMethodCall = enmCallErr.errScanningDataLenIncorrect;
        	MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
            return false;
        }
        MyLog.addLog("SSDevCtl", "parsePDFFileHeadFooterInfo end",false);
        // The received data stays in m_PDFHeadFooterByte, but the result is true only when the
        // answer status is 0.
        return result.m_nStatus == 0;
	}

	/**
	 *  PDF start file.
	 * 	@param result (out parameters) to get detailed error information.
	 * 	return true if everything succeed, otherwise return false.
	 */
	private boolean doPDFStartFile(SSResult result){
		result.clear();
		MyLog.addLog("SSDevCtl", "doPDFStartFile begin", false);
		boolean bSuccess = false;

		// If the connection cannot be opened, PDFStartFile is never sent and this returns false.
		if (doConnectScannerIF(result)) {
			//invoke PDFStartFile to notify Scansnap before scanning.
			bSuccess = PDFStartFile(result);
			
			// On success the connection is left open for the calls that follow.
			if (!bSuccess) {//close connection if anything failed in doing PDF StartFile
				doCloseScannerIF();
			}
		}
		
		MyLog.addLog("SSDevCtl", "doPDFStartFile end", false);
		return bSuccess;
	}


}
