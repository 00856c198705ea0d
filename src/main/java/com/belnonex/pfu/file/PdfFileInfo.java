/*
 * Wraps a PDF file through PDFBox in one static PDDocument and page list that every instance
 * shares. It reports encryption and page count, renders first-page thumbnail and preview PNGs, and
 * serves page images, page sizes and region crops. openFile must run before getImage, getPageSize,
 * setPageNo or getPartImage, because they all index the static pages list. closeFile releases that
 * list and the document. setPageNo picks the current page and sample rate, which getOrigSize and
 * getPartImage read later. Since the state is static, opening one file replaces whatever another
 * instance had opened.
 */
package com.belnonex.pfu.file;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class PdfFileInfo extends BaseFileInfo
{
	private static final String Tag = "ScanSnap PdfFileInfo";
	private boolean m_bAllowPrinting=true;
	private boolean m_bAllowCopying=true;
	/**
	 * Page list of the open document, assigned by openFile unless the document is encrypted and no
	 * password was given; closeFile clears it and sets it to null.
	 */
	private static List pages=null;
	/**
	 * The single loaded document; openFile closes any earlier one before loading a new one.
	 */
	private static PDDocument document = null;
	/**
	 * Per-instance flag for whether this object opened the shared document; the finally block of
	 * onCreateThumbnailAndPreview resets it.
	 */
	private boolean m_bFileOpened = false;
	private static final long size4MB = 1l<<22;
	/**
	 * 1-based current page, set by setPageNo and read by getPartImage.
	 */
	private static int nPageNo =0;
	/**
	 * Pixel size of the current page: original page size times samplePoint, computed in setPageNo.
	 */
	private static int origWidth = 0, origHeight = 0;
	/**
	 * Set back to false by setPageNo when its flag argument is true.
	 */
	private static volatile Boolean bStopPrepareBackImages = false;
	private static Object syncObj = new Object();
	/**
	 * Sample rate of the current page, kept between 2 and 8 by setPageNo; it multiplies the ratio
	 * passed to getPartImage.
	 */
	public static float samplePoint = 1.0F;
	
	public boolean isAllowPrinting()
	{
		return m_bAllowPrinting;
	}
	/**
	 * Creator from the document information, assigned only when openFile reads the pages;
	 * checkIsScanSnapImage tests it.
	 */
	private static String Creator ="";
	public boolean isAllowCopying()
	{
		return m_bAllowCopying;
	}

	/**
	 * Cache folder handed to convertPortionToImage for region crops.
	 */
	private static String tempPath = PreferenceManager.getSaveFolderPath() + "/.temp/detailtmp/";

	/**
	 * Returns true with the document left open, the encryption flag set, and the page count set
	 * only for unencrypted files. An encrypted file opened without a password still returns true,
	 * because openFile does not throw then. Any Throwable returns false.
	 */
	@Override
	public boolean onParseFile(Context context)
	{
		MyLog.addLog(Tag, "PdfFileInfo onParseFile Begin", false);

		try
		{
            // 文件寻址
			openFile(m_strFullPathName,null,context.getCacheDir());
			m_bFileOpened = true;
			m_bEncrypted = document.isEncrypted();
			if(!m_bEncrypted){
				m_nTotalPages = document.getNumberOfPages();
			}
		}
		catch (Throwable e1)
		{
			Log.e(Tag, "Failed to open file");
			MyLog.e(Tag, "Failed to open file.", e1);
			e1.printStackTrace();
			return false;
		}
		MyLog.addLog(Tag, "PdfFileInfo onParseFile Over", false);
		return true;
	}

	@Override
	protected boolean onAddToDB(SQLiteDatabase db)
	{
		return true;
	}

	@Override
	protected void setFileType()
	{
		m_nFileType = 2;
	}

	@Override
	protected boolean onClear(Context context, SQLiteDatabase db)
	{
		return true;
	}
	/**
	 * Encrypted files, and files whose thumbnail and preview files already exist, return SUCCESS
	 * at once. Otherwise the file is reloaded and only the missing images are rendered. The result
	 * stays OTHER_FAILED unless a render step writes its image. The finally block closes the
	 * shared document on every path, so callers that need pages afterwards must open the file
	 * again.
	 */
	@Override
	public synchronized enmCreateResult  onCreateThumbnailAndPreview(Context context)
	{
		MyLog.addLog(Tag, "PdfFileInfo onCreateThumbnailAndPreview Begin", false);

		Bitmap bitmap;
		File dir;
		DisplayMetrics metrics;
		enmCreateResult createResult = enmCreateResult.OTHER_FAILED;
  
		try
		{
			if(m_bEncrypted){
				MyLog.addLog(Tag, "PdfFileInfo onCreateThumbnailAndPreview Over Encrypted", false);

				return enmCreateResult.SUCCESS;
			}
			
			String sFileFolder = context.getFilesDir().getAbsolutePath();
			boolean isPreviewExist=true;
			dir = new File(sFileFolder);
			metrics = context.getResources().getDisplayMetrics();

			PreferenceInfo info = PreferenceManager.getInstance(context).getInfo();

			// Preview height is the screen height minus the title height from preferences.
			int nWidth = metrics.widthPixels,nHeight = metrics.heightPixels- info.getTitleHeight();
			
			// The folder is only checked, not created.
			if(!dir.exists() )
			{
				Log.e(Tag, "Failed to create the folder for thumnails");
				MyLog.e(Tag, "Failed to create the folder for thumnails.");
				return enmCreateResult.THUMBNAIL_FAILED;
			}
			
			String previewName = sFileFolder+File.separator + getPreviewName(1);
			isPreviewExist = (new File(previewName)).exists();
			
			String tbName = null;
			if (this.m_strThumbnailPathName != null && !this.m_strThumbnailPathName.equals("")) tbName = this.m_strThumbnailPathName;
			else tbName = sFileFolder + File.separator + getThumbnailName();
			
			MyLog.addLog(Tag, "onCreateThumbnailAndPreview 0: m_bThumbnailAvail = " + m_bThumbnailAvail, false);

			// A recorded thumbnail whose file no longer exists counts as missing, so it is
			// generated again.
			if(m_bThumbnailAvail)
			{
				if (!(new File(tbName)).exists()) m_bThumbnailAvail = false;
			}

			MyLog.addLog(Tag, "onCreateThumbnailAndPreview 1: m_bThumbnailAvail = " + m_bThumbnailAvail, false);

			if(m_bThumbnailAvail && isPreviewExist)
			{
				MyLog.addLog(Tag, "PdfFileInfo onCreateThumbnailAndPreview Over Exist", false);

				return enmCreateResult.SUCCESS;
			}
			else
			{
				// Both branches reload the file, so the static document and pages come from this
				// file even if another instance loaded a different one since.
				if(!m_bFileOpened)
				{
					openFile(   m_strFullPathName, null,context.getCacheDir() );
					m_bFileOpened = true;
					m_bEncrypted = document.isEncrypted();
					if (!m_bEncrypted) m_nTotalPages = document.getNumberOfPages();
				}
				else
				{
                    // 再一次文件寻址
					closeFile();
					openFile(   m_strFullPathName, null ,context.getCacheDir());
					m_bFileOpened = true;
					m_bEncrypted = document.isEncrypted();
					if (!m_bEncrypted) m_nTotalPages = document.getNumberOfPages();
				}
				MyLog.printNativeMemoryInfo(Thread.currentThread().getStackTrace()[2].getMethodName());

                // 缩略图的创建
				if(!m_bThumbnailAvail)
				{
					// Page index 0 is the first page, since getImage is 0-based; the thumbnail
					// fits 60x60 with minimum rate 0 and expected rate 1.
					bitmap=getImage(0,60,60, context.getCacheDir(),0.0f,1.0F);

					if (bitmap != null) {
						FileOutputStream out = new FileOutputStream(tbName);
						boolean bCompressed = false;
						try {
							bCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
						} finally {
							out.close();
						}
						bitmap.recycle();
						// The path and flag are recorded only when compression succeeds, so a
						// failed thumbnail is retried on the next call.
						if (bCompressed) {
							m_strThumbnailPathName = tbName;
							m_bThumbnailAvail = true;
							createResult = enmCreateResult.SUCCESS;
						}
					}
				}
				
				if (!isPreviewExist)
				{
                    // 预览图的创建
					bitmap=getImage(0, nWidth,nHeight,context.getCacheDir(),1.5f,1.5F);
					if (bitmap != null) {
						FileOutputStream out1 = new FileOutputStream(previewName);
						try {
							bitmap.compress(Bitmap.CompressFormat.PNG, 70, out1);
						} finally {
							out1.close();
						}
						bitmap.recycle();
						createResult = enmCreateResult.SUCCESS;
					}
				}
			}
		}
		catch (Throwable e1)
		{
			Log.e(Tag, "Failed to create thumnail");
			MyLog.e(Tag, "Failed to create thumnail.", e1);
			e1.printStackTrace();
		}
		finally
		{
			// Also runs after the early returns above, so the document is closed on every exit
			// from this method.
			try
			{
				closeFile();
				m_bFileOpened = false;
			}
			catch (Throwable e1)
			{
				Log.e(Tag, "Failed to close file");
				MyLog.e(Tag, "Failed to close file.", e1);
				e1.printStackTrace();
			}
			Runtime.getRuntime().gc();
		}
		MyLog.addLog(Tag, "PdfFileInfo onCreateThumbnailAndPreview Over", false);

		return createResult;
	}
	// 获取页图
	public static synchronized Bitmap getImage(int pageNo, int nWidth,int nHeight,File  cacheDir ,float nMinRate, float nExpectRate) throws  Exception, OutOfMemoryError
	{
		PDPage page = null;
		Bitmap pageImage = null;
		try
		{
			page = (PDPage)pages.get(pageNo);

			MyLog.addLog(Tag, "getImage:imageType =0,nWidth ="+nWidth+", nHeight ="+ nHeight +", cacheDir exists"+ cacheDir.exists() + ", nMinRate =" + nMinRate + ", nExpectRate" + nExpectRate, false);
            // 页图的具体生成实现
			pageImage = page.convertToImage(0,nWidth,nHeight, cacheDir, nMinRate,nExpectRate);
			
		}
		catch (Exception e1)
		{
			Log.e(Tag, "Failed to create thumnail");
			MyLog.e(Tag, "Failed to create thumnail.", e1);
			e1.printStackTrace();
			throw e1;
		}
		
		return pageImage;
	}

	/**
	 * pageNo is 1-based here. Any failure, such as no open document or an index out of range, is
	 * logged and yields the zero PointF created above.
	 */
	public static synchronized PointF getPageSize(int pageNo,  int nExpectRate, int maxRes)
	{
		PDPage page = null;
		PointF pageSize = new PointF();
		try
		{
			page = (PDPage)pages.get(pageNo-1);
			pageSize = page.getPageSize(nExpectRate, maxRes);
		}
		catch (Exception e1)
		{
			Log.e(Tag, "Failed to get page size");
			MyLog.e(Tag, "Failed to get page size.", e1);
			e1.printStackTrace();
		}

		return pageSize;
	}


	/**
	 * A missing file throws FileNotFoundException before the current document is touched.
	 * Otherwise the previous document is closed and the new one is loaded from a read-write
	 * RandomAccessFile. That file is closed if loading throws. Decryption runs only when a
	 * non-empty password is given. Every catch logs and rethrows the same exception.
	 */
	public static void openFile(String fileName, String password, File cacheDir) throws IOException, FileNotFoundException, InvalidPasswordException,CryptographyException,Throwable
 	{
		try
		{
			File pdfFile = new File(fileName);
			if(!pdfFile.exists())
            {
                throw new FileNotFoundException();
            }
			if (document != null)
			{
				document.close();
				document = null;
			}
			RandomAccessFile rafile = new RandomAccessFile(pdfFile ,"rw");

			try
			{
				document = PDDocument.load(rafile,cacheDir);
			}
			catch (Throwable e1)
			{
				rafile.close();
				throw e1;
			}

			MyLog.addLog(Tag, "openFile:input-"+rafile.toString()+",cacheDir exists -"+cacheDir.exists()+",PDDocument -" +document, false);
			if(document.isEncrypted() && password != null && !password.equals(""))
			{
				document.decrypt( password );
			}
			// Encrypted with a null or empty password.
			if ((document.isEncrypted() && password == null) || (document.isEncrypted() && password != null && password.equals("")))
			{
				// encrypted without a password: pages are not read
			}
			else
			{
				pages = document.getDocumentCatalog().getAllPages();
				MyLog.addLog(Tag, "openFile:pages-"+pages, false);
				Creator = document.getDocumentInformation().getCreator();
			}
		}
		catch (FileNotFoundException e1)
		{
			Log.e(Tag, "Failed to find file");
			MyLog.e(Tag, "Failed to find file.", e1);
			e1.printStackTrace();
			throw e1;
		}
		catch (IOException e1)
		{
			Log.e(Tag, "Failed to open file");
			MyLog.e(Tag, "Failed to open file.", e1);

			e1.printStackTrace();
			throw e1;
		}
		catch (InvalidPasswordException e1)
		{
			Log.e(Tag, "Invalid Password");
			MyLog.e(Tag, "Invalid Password.", e1);
			e1.printStackTrace();
			throw e1;
		}
		catch (CryptographyException e1)
		{
			Log.e(Tag, "Invalid Password");
			MyLog.e(Tag, "Invalid Password.", e1);
			e1.printStackTrace();
			throw e1;
		}
		catch (Throwable e1)
		{
			Log.e(Tag, "Invalid Password");
			MyLog.e(Tag, "Invalid Password.", e1);
			e1.printStackTrace();
			throw e1;
		}
 	}
	/**
	 * Returns 0 when the page count cannot be read, for example when no document is open.
	 */
	public static int getTotalPage()
	{
		int pageCount = 0;
		try
		{
			pageCount = document.getNumberOfPages();
		}
		catch(Throwable e)
		{
			Log.e(Tag, "Failed to get total page number.");
			MyLog.e(Tag, "Failed to get total page number.", e);
			e.printStackTrace();
		}
		return pageCount;
	}
	/**
	 * This and the next three methods only set or clear PDFBox's static stop flags for parsing and
	 * loading.
	 */
	public static void stopParsing()
	{
		PDDocument.stopParsing();
	}
	public static void clearStopParsingFlag()
	{
		PDDocument.clearStopParsingFlag();
	}
	public static void stopLoading()
	{
		PDDocument.stopLoading();
	}
	public static void clearStopLoadingFlag()
	{
		PDDocument.clearStopLoadingFlag();
	}
	/**
	 * The document is closed before the page list is cleared. With nothing open, the call does
	 * nothing. An exception is logged and rethrown, leaving pages as it was.
	 */
	public static void closeFile() throws Exception
	{
		try
		{
			if( document != null )
			{
				document.close( );
				document =null;
			}
			if(pages!=null)
			{
				pages.clear();
				pages = null;
			}
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			MyLog.e(Tag, "Failed to clear the page from the list.", e1);
			throw e1;
		}
	}

	public void setFileOpened(boolean m_bFileOpened) {
			this.m_bFileOpened = m_bFileOpened;
	}

	// 设置Page的序数
	public static boolean setPageNo(int nPageNo, boolean bFlag) {

		// Stores the 1-based page and works out samplePoint and the original pixel size from that
		// page. Always returns true; pages must be loaded first.
		PdfFileInfo.nPageNo = nPageNo;
		
		if (bFlag) {
			synchronized (bStopPrepareBackImages) {
				bStopPrepareBackImages = false;
			}
		}

		// 取得页的文档信息
		PDPage page = (PDPage) pages.get(PdfFileInfo.nPageNo - 1);
		PointF pSize = page.getOriginalPageSize();
		samplePoint = page.getSampleRate();
		// keep the sample rate within [2, 8]
		if (samplePoint < 2) samplePoint = 2;
		if (samplePoint > 8) samplePoint = 8;
		// Example: a sample rate of 1.2 is raised to 2, so a 595x842 page gives origWidth 1190 and
		// origHeight 1684.
		origWidth = (int)(pSize.x * samplePoint);
		origHeight = (int)(pSize.y * samplePoint);

		return true;
	}
	/**
	 * Returns the size from the last setPageNo call, or 0x0 before the first one.
	 */
	public static Point getOrigSize() {
		Point p = new Point(origWidth, origHeight);
		return p;
	}

	/**
	 * Renders the rect of the page chosen by setPageNo at ratio times samplePoint; for example,
	 * ratio 0.5 with samplePoint 4 gives scale 2.
	 */
	public static Bitmap getPartImage(RectF rect, float ratio) throws  OutOfMemoryError , IOException {
		PDPage page = (PDPage) pages.get(nPageNo - 1);
		return page.convertPortionToImage(rect, new File(tempPath), ratio * samplePoint);
	}

	/**
	 * Case-sensitive substring test on the creator of the last document whose pages were read; a
	 * null creator gives false.
	 */
	public static boolean checkIsScanSnapImage() {
		String creator = Creator;
		if (creator == null) return false;
		if (creator.contains("ScanSnap")) return true;
		else return false;
	}
}
