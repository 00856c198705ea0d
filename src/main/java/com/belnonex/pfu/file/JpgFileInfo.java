/*
 * Builds a 60-pixel thumbnail and, for photos with more than four screens' worth of pixels, a
 * larger preview from a single image file, storing both as PNG in the app's private files
 * directory. onCreateThumbnailAndPreview checks which cache files exist and reads the bounds
 * first, so it can return before any full decode. It then downsamples once and passes the same
 * bitmap to createCacheImgFile for each output. onRename and onClear keep the cached preview in
 * step with the image file. Both treat a missing files directory or a missing preview as nothing
 * to do.
 */
package com.belnonex.pfu.file;

import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class JpgFileInfo extends BaseFileInfo {

	private static final String Tag = "JpgFileInfo";
	
	@Override
	public boolean onParseFile(Context context) {
		// A single image always counts as exactly one page.
		m_nTotalPages = 1;
		return true;
	}

	@Override
	protected void setFileType() {
		m_nFileType = 1;
	}
	
	
	/**
	 * Scales srcBitmap to fit inside nC_W x nC_H, keeping the nW x nH aspect ratio, and writes it
	 * as PNG to fos. The scaled copy is recycled before returning, while srcBitmap stays with the
	 * caller. Returns false when compression fails or when flush or close throws.
	 */
	private boolean createCacheImgFile(Bitmap srcBitmap, int nW, int nH, int nC_W, int nC_H, FileOutputStream fos){
		Bitmap bitmap = null;
		
		boolean bResult = true;

		// keep the aspect ratio of the source image
		float f1 = (float) nC_H / nH;
		float f2 = (float) nC_W / nW;
		if (f1 < f2) {
			nC_W = nW * nC_H / nH;
		} else {
			nC_H = nH * nC_W / nW;
		}

		try {
		bitmap = Bitmap.createScaledBitmap(srcBitmap, nC_W, nC_H, false);
		// The quality argument has no effect for lossless PNG output.
		if (bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos)) {
			try {
				fos.flush();
				fos.close();
				bResult = true;
			} catch (Throwable e) {
				bResult = false;
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				e.printStackTrace();
				MyLog.e(Tag, "Failed to closed the stream.", e);
				MyLog.addLog("debug", "Failed to closed the stream.", false);
			}
		} else {
			bResult = false;
		}
		} finally {
			// Closing here also covers the case where createScaledBitmap or compress throws, so
			// the stream is closed on every path out of the try.
			try {
				fos.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		// The scaled copy is released at once because the caller reuses the source bitmap for the
		// preview.
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		
		return bResult;
	}
	
	public enmCreateResult onCreateThumbnailAndPreview(Context context) {
		MyLog.addLog(Tag, "JpgFileInfo onCreateThumbnailAndPreview Begin", false);
		
		final int THUMB_SIZE = 60;
		
		enmCreateResult nResult = enmCreateResult.OTHER_FAILED;
		
		try {
			String strPathName = context.getFilesDir().getAbsolutePath();
			File cacheDir = new File(strPathName);
			
			if (!cacheDir.exists()) {
				Log.e(Tag, "Failed to create the folder for thumnails");
				MyLog.e(Tag, "Failed to create the folder for thumnails.");
				nResult = enmCreateResult.THUMBNAIL_FAILED;
				return nResult;
			}
			
			String strThumbName = strPathName + File.separator
					+ this.getThumbnailName();
			
			if (m_bThumbnailAvail
					&& !(new File(strThumbName)).exists()) {
				// The thumbnail has not existed.
				m_bThumbnailAvail = false;
			}
			
			String strPreviewName = strPathName + File.separator
					+ this.getPreviewName(1);
			
			boolean bExistPreview = false;
			bExistPreview = (new File(strPreviewName)).exists();
			
			
			if (m_bThumbnailAvail && bExistPreview) {
				// Both the thumbnail and the preview already exist.
				MyLog.addLog(Tag, "JpgFileInfo onCreateThumbnailAndPreview Over Exist", false);
				nResult = enmCreateResult.OTHER_FAILED;
				return nResult;
			}
			
			
			int nRealWidth = 0;
			int nRealHeight = 0;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Only width and height are read here; no pixel memory is allocated until the real
			// decode below.
			BitmapFactory.decodeFile(
					m_strFullPathName, options);
			nRealHeight = options.outHeight;
			nRealWidth = options.outWidth;

			int height = options.outHeight;
			int width = options.outWidth;
			int max = height > width ? height : width;
			int inSampleSize = 1;

			PreferenceInfo info = PreferenceManager.getInstance(context)
					.getInfo();

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int nHeight = dm.heightPixels - info.getTitleHeight();// status bar
																	// and title
																	// bar
			int nWidth = dm.widthPixels;
			// nMin is really the larger usable screen side, with the title height subtracted from
			// the screen height.
			int nMin = nHeight > nWidth ? nHeight : nWidth;
			// Four times the usable screen area. For example, 1080x1820 gives 7,862,400, so a
			// 4000x3000 photo needs a preview and a 2000x1500 one does not.
			final int nLargeSize = nHeight * nWidth * 4;

			boolean bNeedPreview = false;
			if (width * height > nLargeSize) {
				bNeedPreview = true;
			}

			// When the thumbnail exists and no preview is needed, the full decode is skipped.
			if (m_bThumbnailAvail && bNeedPreview == false) {
				// 不需要preview_m
				nResult = enmCreateResult.OTHER_FAILED;
				return nResult;
			}

			options.inJustDecodeBounds = false;
			// Floors the ratio of the long image side to nMin; extra-large screens round it
			// instead. For example, 3000/1820 gives 1, or 2 when rounded. Images smaller than the
			// screen give 0, which is clamped to 1.
			inSampleSize = max / nMin;
			if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				inSampleSize = Math.round((float) max / nMin);
			}

			if (inSampleSize <= 0) {
				inSampleSize = 1;
			}

			options.inSampleSize = inSampleSize;
			options.inTempStorage = new byte[16 * 1024];
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(
					m_strFullPathName,
					options);

			// An existing but undecodable file gives THUMBNAIL_FAILED; a vanished file gives
			// OTHER_FAILED.
			if (bitmap == null) {
				// 图像解码错误
				Log.e(Tag, "Failed to decode the file.");
				MyLog.e(Tag, "Failed to decode the file.");
				MyLog.addLog("debug", "Failed to decode the file " + m_strFullPathName, false);
				if((new File(m_strFullPathName)).exists()){
					MyLog.addLog(Tag, "JpgFileInfo onCreateThumbnailAndPreview Over THUMBNAIL_FAILED", false);
					nResult = enmCreateResult.THUMBNAIL_FAILED;
					return nResult;
				}else{
					MyLog.addLog(Tag, "JpgFileInfo onCreateThumbnailAndPreview Over OTHER_FAILED", false);
					nResult = enmCreateResult.OTHER_FAILED;
					return nResult;
				}
			}

			if (!m_bThumbnailAvail) {
				String strFileName = this.getThumbnailName();
				if (strFileName != null) {
					// The aspect ratio comes from the original bounds, not the downsampled bitmap.
					// The output name is the same thumbnail name that strThumbName is built from.
					if (createCacheImgFile(bitmap, nRealWidth, nRealHeight,
							THUMB_SIZE, THUMB_SIZE, context
									.openFileOutput(strFileName,
											Context.MODE_PRIVATE))) {
						m_strThumbnailPathName = strThumbName;
						m_bThumbnailAvail = true;
						nResult = enmCreateResult.SUCCESS;
					} else {
						MyLog.addLog("debug", "Failed to create thum " + m_strFullPathName, false);
						nResult = enmCreateResult.THUMBNAIL_FAILED;
					}
				} else {
					MyLog.addLog("debug", "Failed to create thum " + m_strFullPathName, false);
					nResult = enmCreateResult.THUMBNAIL_FAILED;
				}
			}

			if (!bExistPreview) {
				if (bNeedPreview) {
					String strFileName = this.getPreviewName(1);
					if (strFileName != null) {
						FileOutputStream fos = context.openFileOutput(
								strFileName, Context.MODE_PRIVATE);
						// The box is 1.5 times nMin per side, e.g. 2730 for 1820. The preview
						// result is ignored and never changes nResult.
						int nPreviewSize = (int)(nMin * 1.5);
						createCacheImgFile(bitmap, nRealWidth, nRealHeight,
								nPreviewSize, nPreviewSize, fos);
					}
				}
			}

			if (null != bitmap && !bitmap.isRecycled()) {
				bitmap.recycle();
			}


		} catch (FileNotFoundException e) {
			Log.e(Tag, "Failed to open file");
			MyLog.e(Tag, "Failed to open file.", e);
			e.printStackTrace();
		} catch (Throwable e) {
			Log.e(Tag, "Failed to create thumnail");
			MyLog.e(Tag, "Failed to create thumnail.", e);
			e.printStackTrace();
		} finally {
			// This finally block runs on every exit, including the early returns inside the try.
			Runtime.getRuntime().gc();
		}
		
		MyLog.addLog(Tag, "JpgFileInfo onCreateThumbnailAndPreview Over", false);
		return nResult;
	}
	
	/**
	 * Renames the cached preview to match strNewFileName. It returns false for a null or empty
	 * name, for a target that already exists, or on any exception. It returns true when there is
	 * nothing to rename.
	 */
	protected boolean onRename(Context context, String strNewFileName, SQLiteDatabase database){
		if(strNewFileName == null || strNewFileName.equals("")){
			return false;
		}
		
		try{
			String strPath = context.getFilesDir().getAbsolutePath();
			File folder = new File(strPath);
			if(!folder.exists()){
				//文件夹不存在，直接返回
				return true;
			}
			
			String strOldName = strPath + File.separator + this.getPreviewName(1);
			File file = new File(strOldName);
			if(file.exists() == false){
				//文件不存在，直接返回
				return true;
			}
			
			String strCacheFileName;
			// Only the part before the last dot is kept: "holiday.jpg" becomes "holiday_p.png",
			// and a name with no dot such as "notes" becomes "notes_p.png".
			int nPos = strNewFileName.lastIndexOf(".");
			if(nPos == -1){
				strCacheFileName = folder.getAbsolutePath() + File.separator + strNewFileName + "_p.png";
			}else{
				strCacheFileName = folder.getAbsolutePath() + File.separator + strNewFileName.substring(0, nPos) + "_p.png";
			}
			
			File tmpFile = new File(strCacheFileName);
			if(tmpFile.exists()){
				Log.e(Tag, "Failed to rename to an already exist file.");
				MyLog.e(Tag, "Failed to rename to an already exist file.");
				return false;
			}
			
			// The method returns true whether or not renameTo succeeds.
			file.renameTo(tmpFile);
			
		}catch(Throwable e){
			MyLog.e(Tag, "Failed to rename the jpg file.", e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Deletes the cached preview. A missing folder or preview counts as success and the delete
	 * result is not used, so only an exception yields false.
	 */
	protected boolean onClear(Context context, SQLiteDatabase database){
		File file = null;
		
		try{
			String strPath = context.getFilesDir().getAbsolutePath();
			File folder = new File(strPath);
			if(!folder.exists()){
				//文件夹不存在，直接返回
				return true;
			}
			
			String strOldName = strPath + File.separator + this.getPreviewName(1);
			file = new File(strOldName);
			if(file.exists() == false){
				//文件不存在，直接返回
				return true;
			}
			
			file.delete();
		}catch(Throwable e){
			e.printStackTrace();
			MyLog.e(Tag, "Failed to delete the file.", e);
			return false;
		}
		
		return true;
	}
	
}
