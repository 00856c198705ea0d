package com.belnonex.pfu.net;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import com.belnonex.pfu.ScanSnapConnectApplication.ScanSnapSettings;
import com.belnonex.pfu.ScanSnapConnectApplication.ServiceBindActivity;
import com.belnonex.pfu.edit.PDFCreater;
import com.belnonex.pfu.net.SSResult.enmCallErr;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSDevCtl
{
	public static ConnectionManager m_ConManager;
	
	private Socket m_ScannerIFSocket = null;
	private InputStream m_ScannerIFInput = null;
	private OutputStream m_ScannerIFOutput = null;
	
	
	public PDFCreater m_Creator = null;
	private String strImagePageFront = null;
	private String strImagePageReverse = null;
	public String pdfFile = null;
	public boolean b_pdfCreated = false;
	/**
	 * Volatile so a change made from another thread is seen when getScanErrType runs.
	 */
	private volatile boolean b_showCancelReadErrdialog = true;
	
	/**
	 * Opens the scanner connection only if the socket or either stream is missing; otherwise the
	 * open one is reused. Clears result first, so on return it holds only this call's error.
	 */
	private boolean doCancelRead(SSResult result, boolean bClose)
	{
		boolean bRet = false;	
		result.clear();
			
		if (m_ScannerIFInput == null || m_ScannerIFOutput == null || m_ScannerIFSocket == null) {	
			bRet = this.doConnectScannerIF(result);
		} else {	
			bRet = true;
		};
		
		if (bRet) 
		{	
			bRet = this.DoCancelRead(result);
		
			// Runs only when the cancel was actually sent, whether or not it succeeded. If the
			// connect failed, nothing is closed here.
			if (bClose) {
				this.doCloseScannerIF();
			}
		};
		
		return bRet;
	}
		
	/**
	 * Maps the last call error to a type code. Anything not listed, including errScanningJam2 and
	 * all socket and file errors, keeps the default of 5.
	 */
	protected int getScanErrType(SSResult result) {
		int nType = 5;
		
		if (result.m_errMethodCall == enmCallErr.errScanningTooManyFiles
				|| result.m_errMethodCall == enmCallErr.errScanningFailedFreeSpaceNotEnough
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToGetFreeSpace
				|| result.m_errMethodCall == enmCallErr.errScanningGetPathNameFailed
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToOpenFileToSave
				|| result.m_errMethodCall == enmCallErr.errScanningFileDataWriting
				|| result.m_errMethodCall == enmCallErr.errScanningFailedToCloseFileToSave
				|| result.m_errMethodCall == enmCallErr.errSIConWritePacket
				|| result.m_errMethodCall == enmCallErr.errSIConReadPacket
				|| result.m_errMethodCall == enmCallErr.errParamCheckFailed
				|| result.m_errMethodCall == enmCallErr.errLenFieldIncorrect
				|| result.m_errMethodCall == enmCallErr.errKeyFieldIncorrect
				|| result.m_errMethodCall == enmCallErr.errConUnknownTarget
				|| result.m_errMethodCall == enmCallErr.errConUnknownTargetAddr
				|| result.m_errMethodCall == enmCallErr.errSIConCreateSocket
				|| result.m_errMethodCall == enmCallErr.errSIConSetSocketOption
				|| result.m_errMethodCall == enmCallErr.errSIConGetInputStream
				|| result.m_errMethodCall == enmCallErr.errSIConGetOutputStream
				|| result.m_errMethodCall == enmCallErr.errSIIllegalAnswerLength
				|| result.m_errMethodCall == enmCallErr.errSISockIOException
				|| result.m_errMethodCall == enmCallErr.errSISockClose
				|| result.m_errMethodCall == enmCallErr.errSISockTimeOut) 
		{
			nType = 5;
		} 
		else if(result.m_errMethodCall == enmCallErr.errMultiFeedDectected){
			nType = 4;
		} else if (result.m_errMethodCall == enmCallErr.errCarrierSheetDectected) {
			nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errScanningJam) {// Jam err
			nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errScanningJam2) {// Jam err
			nType = 5;
		} else if (result.m_errMethodCall == enmCallErr.errAdfCoverOpen) {
				nType = 2;
		} else if (result.m_errMethodCall == enmCallErr.errTransferData
				|| result.m_errMethodCall == enmCallErr.errHardware
				|| result.m_errMethodCall == enmCallErr.errScanSnap
				|| result.m_errMethodCall == enmCallErr.errScanningFileDataReceiving
				|| result.m_errMethodCall == enmCallErr.errLocalInfoUnknown
				|| result.m_errMethodCall == enmCallErr.errNoPaper
				|| result.m_errMethodCall ==  enmCallErr.errTooManyPages
		        ) {
			nType = 5;
		} else if (result.m_errMethodCall == enmCallErr.errAllBlankPaper){// All blank paper err
			nType = 2;
		}else if (result.m_errMethodCall == enmCallErr.errCancelRead){
			// A cancel gives 1 only while this flag is set; otherwise it falls back to 5.
			if(b_showCancelReadErrdialog){
				nType = 1;
			}
		}
		else if (ConnectionManager.scan_interrupt) {
			if (result.m_errMethodCall != enmCallErr.errNotReady
					&& result.m_errMethodCall != enmCallErr.errToolOccupy){
				nType = 5;
			}
		}
		return nType;
	}
	/**
	 * Only drops the two page path references; no file on disk is touched here.
	 */
	private void clearCacheFile() {
	    if(this.strImagePageFront != null) {
	        this.strImagePageFront = null;
	    }
	    if(this.strImagePageReverse != null) {
	        this.strImagePageReverse = null;
	    }
	}
	
	private boolean getPagesInTwinMode(ScanSnapSettings snset, SSReadParams rparams,
			SSResult result) {
		result.clear();
		return true;
	}
	
	protected boolean getPDFCreated() {
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ;getPDFCreated()"+this.b_pdfCreated,false);
		return this.b_pdfCreated;
	}
	
	protected void initPDF() {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; initPDF() Begin",false);
			this.clearCacheFile();
			this.b_pdfCreated = false;
			this.pdfFile = null;
			// m_ConManager is static and shared, so the reset state is pushed to it as well. The
			// local fields are reset first, so the pushed values are the cleared ones.
			this.m_ConManager.setPDFCreated(this.b_pdfCreated);
			this.m_ConManager.setPDFPath(this.pdfFile);
			this.m_Creator = null;
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; initPDF() Over",false);
	}
	
	/**
	 * Returns false with result.m_errMethodCall set on the first failed check. It needs 100 MB
	 * free on the default storage root and, for a custom save path, 100 MB there too.
	 */
	private boolean checkDiskForScan(SSResult result){
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Begin",false);
		result.clear();
		
		long	nAvailableSize = 0;
		try {
			// Get the path of the file to be stored;
			
			File root = null;
			// With no mounted external storage, free space is measured on the app's own files
			// directory.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			
			if (sdCardExist) {
				// Get the SD card path;
				root = new File(PreferenceManager.getRootSavePath());
			} else{
				root = m_ConManager.getFilesDir();
			}
			
			StatFs stat = new StatFs(root.getPath());
			// The cast to long comes before the multiply, so the product cannot overflow int. For
			// example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, above the int maximum.
			nAvailableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
		} catch (IllegalArgumentException e) {
			result.m_errMethodCall = enmCallErr.errGetDiskSpace;
			Log.e("SSDevCtl","File scanning: Failed to get the free space on the SD card.");
			MyLog.e("SSDevCtl","getFileOutput: Failed to get the free space on the SD card.", e);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err"+e,false);
			return false;
		}
		// At least 100 MB must be free
		long ss = 100*1024*1024;
		if(nAvailableSize < ss){
			result.m_errMethodCall = enmCallErr.errFreeSpaceNotEnough;
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSDCard is not enough(100M)",false);
			return false;
		}
		try {
			ScanSnapSettings snSet = ScanSnapSettings.getInstance();
			if(!snSet.isFileSavePathIsDefault()){
				String fileSavePath = snSet.getFileSavePath();
				// Rejects null and "" before the path is parsed or opened.
				if (fileSavePath == null || fileSavePath.equals("")) {
					result.m_errMethodCall = enmCallErr.errSavePathNotExist;
					MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrfileSavePath == null",false);
					return false;
				}
				// From Android R on, the saved path is a tree URI string, so it is checked through
				// DocumentFile, not File.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					DocumentFile documentFile = DocumentFile.fromTreeUri(ServiceBindActivity.curContext, 
							Uri.parse(fileSavePath));
					// If DocumentFile cannot be built, the exists and directory checks are skipped
					// and only the space check below runs.
					if (documentFile != null) {
						if (!documentFile.exists()) {
							result.m_errMethodCall = enmCallErr.errSavePathNotExist;
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not exist!",false);
							return false;
						}
						if (!documentFile.isDirectory()) {
							result.m_errMethodCall = enmCallErr.errSavePathNotFolder;
							MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not directory!",false);
							return false;
						}
					}
					// Free space is measured on the public external storage root, not on the
					// chosen tree URI.
					StatFs statf = new StatFs(Environment.getExternalStoragePublicDirectory("").getAbsolutePath());
					nAvailableSize = (long) statf.getAvailableBlocks() * statf.getBlockSize();
					long minspaceLim = 100*1024*1024;
					if(nAvailableSize < minspaceLim){
						result.m_errMethodCall = enmCallErr.errSavePathSpaceNotEnough;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err Not default path :nAvailableSize < SSDevCtl.m_nDiskMaxAvailableSize",false);
						return false;
					}
				} else {
					File destPathFile = new File(fileSavePath);
					if (!destPathFile.exists()) {
						result.m_errMethodCall = enmCallErr.errSavePathNotExist;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not exist!",false);
						return false;
					}
					if (!destPathFile.isDirectory()) {
						result.m_errMethodCall = enmCallErr.errSavePathNotFolder;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : ErrSave path is not directory!",false);
						return false;
					}
					// Before Android R the save path is a plain file path, so StatFs can measure
					// it directly.
					StatFs stat = new StatFs(fileSavePath);
					nAvailableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
					ss = 100*1024*1024;
					if(nAvailableSize < ss){
						result.m_errMethodCall = enmCallErr.errSavePathSpaceNotEnough;
						MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err Not default path :nAvailableSize < SSDevCtl.m_nDiskMaxAvailableSize",false);
						return false;
					}
				}
			}
		} catch (IllegalArgumentException e) {
			result.m_errMethodCall = enmCallErr.errGetDiskSpace;
			Log.e("SSDevCtl","File scanning: Failed to get the free space on the file save path.");
			MyLog.e("SSDevCtl","getFileOutput: Failed to get the free space on file save path.", e);
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over : Err"+e,false);
			return false;
		}
		// check disk free size end
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+" ; checkDiskForScan Over",false);
		return true;
	
	};
	
	
	private boolean endScan(SSResult result){
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Begin",false);
		// Clears result before doEndJob so that a failure reports only that call's error.
		result.clear();
		
		if (!doEndJob(result)) {
			MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Over  Err : doEndJob false",false);
			return false;
		}
		
		MyLog.addLog("SSDevCtl","Current Thread id :"+Thread.currentThread().getId()+";endScan Over",false);
		return true;
	};
	
}
