/*
 * Wraps two native libraries that rotate JPEG files and edit PDF pages in place. Every public
 * result is one of the FILEEDIT_* int codes, while the native library's own result for the last
 * call is kept in mNativeErrno. A PDF session is stateful on one instance: PDFOpen or
 * HighOSPDFOpen stores a native handle in mPDFID, PDFRotate and PDFDeletePage act on that handle,
 * and PDFClose saves it and releases it. The log settings, mCOMinfo and the temp directory given
 * to the constructor are passed through to the native calls.
 */
package com.belnonex.pfu.FileEdit;

import java.io.File;

public class FileEdit {

    private String tag = "FileEdit";
	
	/**
	 * Native handle from the last open. A positive value, or a successful open through
	 * HighOSPDFOpen, lets the edit methods run; after a failed PDFOpen it holds the non-positive
	 * native result.
	 */
	private long mPDFID = 0;
    
    private boolean mLogMode = false;
    
    private String mLogPath = "";
    
    private String mCOMinfo = "";
    
    private String mTempPath = "";
    
    //高版本OS，标记
    private int m_nOSApiLevel = 0;
    
    /**
     * Set by HighOSPDFOpen when the native status word is 0. At API level 21 or higher it takes
     * the place of the positive-handle check in the edit methods.
     */
    private boolean m_bOpenSuc = false;

    static{
        // Both libraries load once per class, libJpeg before libPDFEdit, and the process exits if
        // loading throws an Exception.
        try{
			System.loadLibrary( "Native_libJpeg" );
			System.loadLibrary( "Native_libPDFEdit" );
        } catch( Exception e ){
            System.err.println( "Native code library failed to load.\n" + e );
            System.exit( 1 );
        }
    }

    public FileEdit(){}

	/**
	 * _temp_path must name an existing directory for JPEGRotate to run, and it is also handed to
	 * pdfSave along with mCOMinfo.
	 */
	public FileEdit(Boolean _is_log, String _path,
					String _com_info, String _temp_path){
        mLogMode = _is_log;
        mLogPath = _path;
		mCOMinfo = _com_info;
        mTempPath = _temp_path;
        m_nOSApiLevel = 0;
        m_bOpenSuc = false;
	}

	/**
	 * Public method results: 0 is success and each failure has its own negative value, unlike
	 * mNativeErrno, which stores the native code.
	 */
	public static int FILEEDIT_RETURN_OK = 0;
	public static int FILEEDIT_CHCHEFILE_NOT_EXIXT = -1;

	public static int FILEEDIT_PDFOPEN_FAILED = -2;
	public static int FILEEDIT_PDFROTATE_FAILED = -3;
	public static int FILEEDIT_PDFDELETE_FAILED = -4;
	public static int FILEEDIT_PDFSAVE_FAILED = -5;
	public static int FILEEDIT_PDFID_NOT_CREATE = -6;
	public static int FILEEDIT_JPEGROTATE_FAILED = -7;
	public static int FILEEDIT_FILE_NOT_ENABLE_USE = -8;
	public int mNativeErrno = FILEEDIT_RETURN_OK;

	/**
	 * JPEG旋转
	 * */
	public int JPEGRotate(String _file_path, int _angel) {
		//判断，缓存目录是否存在
		File m_temppath = new File(mTempPath);
		// Returns FILEEDIT_CHCHEFILE_NOT_EXIXT before any native call when the temp path is not an
		// existing directory.
		if(!m_temppath.isDirectory() || !m_temppath.exists())
			return FILEEDIT_CHCHEFILE_NOT_EXIXT;
		int err_count = 0;
		// Retries the native rotate up to 10 times, 100 ms apart, so the worst case blocks the
		// caller for about one second. An interrupt ends the retries early with the failure code,
		// and mNativeErrno keeps the last native result.
		while (err_count < 10){
			mNativeErrno = jpegRotate(_file_path, _angel, mTempPath, mLogMode, mLogPath,mCOMinfo);
			if(mNativeErrno == FILEEDIT_RETURN_OK)
				return FILEEDIT_RETURN_OK;
			err_count++;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		return FILEEDIT_JPEGROTATE_FAILED;
	}

	/**
	 * 检验JPEG文件 是否可以使用
	 * true:可以使用
	 * false:不能使用
	 * */
	public boolean checkJPEGIsEnable(String _file_path) {
		return CheckJPEGIsEnable(_file_path) == FILEEDIT_RETURN_OK;
	}

	/**
	 * 检验PDF文件 是否可以使用
	 * true:可以使用
	 * false:不能使用
	 * */
	public boolean checkPDFIsEnable(String _file_path){
		return CheckPDFIsEnable(_file_path) == FILEEDIT_RETURN_OK;
	}

	/**
	 * 打开PDF：native返回的句柄应该大于 0，
	 * 如果开启PDF文件失败，返回负数。
	 * */
	public int PDFOpen(String _file_path){
        // A handle above 0 means success. A result of 0 or less is copied into mNativeErrno and
        // also stays in mPDFID, so the edit methods later return FILEEDIT_PDFID_NOT_CREATE.
        mPDFID = pdfOpen(_file_path, mLogMode, mLogPath);
        if(mPDFID <= 0){
			mNativeErrno = (int)mPDFID;
            return FILEEDIT_PDFOPEN_FAILED;
        }else
            return FILEEDIT_RETURN_OK;
	}

    /**
     * 打开PDF：native返回的句柄应该大于 0，
     * 如果开启PDF文件失败，返回负数。
     * */
    public int HighOSPDFOpen(String _file_path, int nOSApiLevel){
        m_nOSApiLevel = nOSApiLevel;
		// The array holds a status and a handle: ret[0] of 0 means the file opened and ret[1] is
		// the handle; otherwise ret[0] itself is stored as mPDFID. A null array sets mNativeErrno
		// to -12.
		long[] ret = highOSpdfOpen(_file_path, mLogMode, mLogPath);
        if(ret == null) {
			mNativeErrno = -12;
            return FILEEDIT_PDFOPEN_FAILED;
        }
        else
        {
            m_bOpenSuc = ret[0] == 0 ? true : false;
            if(m_bOpenSuc)
                mPDFID = ret[1];
            else
                mPDFID = ret[0];
            // At API 21 or higher, a successful open returns OK whatever the handle's sign. Below
            // 21, or after a failed open, the handle must be positive. Example: ret = {0, 0}
            // succeeds at API 23, but at API 19 it fails with mNativeErrno 0.
            if(m_nOSApiLevel < 21 || !m_bOpenSuc) {
                if (mPDFID <= 0) {
					mNativeErrno = (int)mPDFID;
                    return FILEEDIT_PDFOPEN_FAILED;
                } else
                    return FILEEDIT_RETURN_OK;
            }
            else
                return FILEEDIT_RETURN_OK;
        }
	}
	
	/**
	 * 1、根据页码旋转PDF，成功返回0，失败返回非0。
	 */
	public int PDFRotate(int _page_index, int _angle){
	    // All three edit methods use the same gate: the document counts as open if the high-OS
	    // open succeeded at API 21 or higher, or if mPDFID is positive. mNativeErrno is
	    // overwritten with the native result.
	    if((m_nOSApiLevel >= 21 && m_bOpenSuc) || mPDFID > 0) {
			mNativeErrno = pdfRotate(mPDFID, _page_index, _angle);
			if(mNativeErrno != FILEEDIT_RETURN_OK)
				return FILEEDIT_PDFROTATE_FAILED;
			else
				return FILEEDIT_RETURN_OK;
		}
		return FILEEDIT_PDFID_NOT_CREATE;
	}

	/**
	 * 删除PDF页面，成功是返回0，失败返回非0
	 * */
	public int PDFDeletePage(int _page_index){
        if((m_nOSApiLevel >= 21 && m_bOpenSuc) || mPDFID > 0) {
			mNativeErrno = pdfDeletePage(mPDFID, _page_index);
			if(mNativeErrno != FILEEDIT_RETURN_OK)
				return FILEEDIT_PDFDELETE_FAILED;
			else
				return FILEEDIT_RETURN_OK;
		}
		return FILEEDIT_PDFID_NOT_CREATE;
	}

	/**
	 * 保存PDF，成功是返回0，失败返回非0，
	 * 并关闭PDFID
	 * */
	public int PDFClose(){
	    if((m_nOSApiLevel >= 21 && m_bOpenSuc) || mPDFID > 0) {
			// Saving is skipped when an earlier call left mNativeErrno non-zero, so after a failed
			// rotate or delete the document is closed unsaved and OK is still returned. Every path
			// through the gate releases the handle with pdfClose.
			if(mNativeErrno == FILEEDIT_RETURN_OK){
				mNativeErrno = pdfSave(mPDFID, mCOMinfo, mTempPath);
				if(mNativeErrno != FILEEDIT_RETURN_OK){
					//释放
					pdfClose(mPDFID);
					return FILEEDIT_PDFSAVE_FAILED;
				}
			}
			//真正释放
			pdfClose(mPDFID);

			return FILEEDIT_RETURN_OK;
		}
		return FILEEDIT_PDFID_NOT_CREATE;
	}

	/**
	 * 处理前，当前所处理的页码，方便于错误中做出错处理
	 * */
	public int getPDFCurrentSavePage(){
		// Asks the native side which page it is currently processing, for use in error handling;
		// no handle is passed.
		return getPDFProPageNo();
	}

	/**
	 * 获取当前的错误码
	 * */
	public int getNativeErrno(){
		return mNativeErrno;
	}

  ///////////////////////////////JPEG/////////////////
	private native int jpegRotate(String _file_path, int _angel, String _path,
                                  boolean is_log, String _log_path, String com_info);
	private native int CheckJPEGIsEnable(String _file_path);
	///////////////////////////////PDF//////////////////
	private native int CheckPDFIsEnable(String _file_path);
	private native int pdfOpen(String _file_path, boolean is_log,
                                String _path);
    private native long[] highOSpdfOpen(String _file_path, boolean is_log,
                                String _path);
	private native int pdfRotate(long _itsself, int _page_index, int _angle);
	private native int pdfDeletePage(long _itsself, int _page_index);
	private native int pdfSave(long _itsself, String _com_info, String _temp_path);
	private native void pdfClose(long _itsself);

	private native int getPDFProPageNo();


}
