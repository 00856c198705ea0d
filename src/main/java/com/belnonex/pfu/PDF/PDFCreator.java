/*
 * Java front for a native library that builds a PDF from JPEG files. CreatePDF returns a handle,
 * AppJpeg adds each image to that handle, and ClosePDF writes the file, so the handle must be
 * passed through in that order. getLog reads back native log text for a given level.
 */
package com.belnonex.pfu.PDF;

import android.os.Build;
import android.os.Environment;

public class PDFCreator {
	
	private String lOGPATH = Environment.getExternalStorageDirectory()+"/ScanSnap/log.txt";
	
	/**
	 * PDF创建
	 * 
	 * @return 返回PDF创建句柄的值
	 */
	public long CreatePDF( String strFilePath, boolean bOCROffFlag ) {
		// The log path is chosen again on every CreatePDF call from the running OS: Android 11 (R)
		// and later write under a Documents subfolder of external storage, while older versions
		// write directly under external storage.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
			lOGPATH = Environment.getExternalStorageDirectory()+"/Documents/ScanSnap/log.txt";
		}else{
			lOGPATH = Environment.getExternalStorageDirectory()+"/ScanSnap/log.txt";
		}
		return PDFCreate( strFilePath, bOCROffFlag, lOGPATH );
	}
	/**
	 * JPEG追加
	 */
	public int AppJpeg( long m_lPDFHandle, String strJpeg ) {
		return PDFAdd( m_lPDFHandle, strJpeg);
	}
	/**
	 * PDF生成
	 */
	public int ClosePDF( long m_lPDFHandle, String strFilePath ) {
		return PDFClose(m_lPDFHandle, strFilePath);
	}
	/**
	 * 获取log信息
	 */
	public String getLog(int nLevel)
	{
		return GetLog(nLevel);
	}
	   /**
     * PDF创建
     * 
     * @return 返回PDF创建句柄的值
     */
    private native long PDFCreate( String strFilePath, boolean bOCROffFlag, String strLogPath );
    
	/**
	 * JPEG追加
	 */
    private native int PDFAdd( long m_lPDFHandle, String strJpeg );
    
	/**
	 * PDF生成
	 */
    private native int PDFClose( long m_lPDFHandle, String strFilePath );
    
    /**
	 * 获取log信息
	 */
	private native String GetLog(int nLevel);
	
	static
	{
		try {
			System.loadLibrary("Native_Jpeg2PDF");
		}
		catch (UnsatisfiedLinkError e) {
			System.err.println("Native code library failed to load.\n" + e);
			System.exit(1);
		}
	}
	
}
