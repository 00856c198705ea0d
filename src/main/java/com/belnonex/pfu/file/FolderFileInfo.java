/*
 * Builds a 60-pixel thumbnail and, for images with more than four screens' worth of pixels, a
 * larger preview from the first image inside a folder, saving both as PNG files in the app's
 * private files directory. onCreateThumbnailAndPreview first checks which cached files already
 * exist and reads only the image bounds, so it can stop before decoding when nothing is needed. It
 * then decodes one downsampled bitmap and passes it to createCacheImgFile for each output. The
 * m_bThumbnailAvail flag is shared state: it is cleared when the thumbnail file is gone and set
 * again once a new one is written.
 */
package com.belnonex.pfu.file;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belnonex.pfu.preference.CloudPreferenceInfo;
import com.belnonex.pfu.preference.PreferenceInfo;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FolderFileInfo extends BaseFileInfo{
	private static final String Tag = "folder file";
	
	@Override
	public boolean onParseFile(Context context) {
		m_nTotalPages = this.getTotalPages();
		return true;
	}

	@Override
	protected void setFileType() {
		m_nFileType = 3;
	}
	
	/**
	 * Scales srcBitmap to fit inside nC_W x nC_H, keeping the nW x nH aspect ratio, and writes it
	 * as PNG to fos. Returns false when encoding fails or flush or close throws.
	 */
	private boolean createCacheImgFile(Bitmap srcBitmap, int nW, int nH, int nC_W, int nC_H,
			FileOutputStream fos) {

		Bitmap bitmap = null;
		boolean bResult = true;
				
		// keep the aspect ratio of the source image
		float f1 = (float)nC_H/nH;
		float f2 = (float)nC_W/nW;
		if(f1 < f2){
			nC_W = nW*nC_H/nH;
		}else{
			nC_H = nH*nC_W/nW;
		}
		
		boolean bCompressed = false;
		try{
			bitmap = Bitmap.createScaledBitmap(srcBitmap, nC_W, nC_H, false);
			bCompressed = bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
		}finally{
			// If scaling throws or compression fails, the stream is still closed here; an
			// exception from scaling then propagates to the caller.
			if(!bCompressed){
				bResult = false;
				try{
					fos.close();
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}
		if(bCompressed){
			try{
				fos.flush();
				fos.close();
				bResult = true;
			}catch(Throwable e){
				bResult = false;
				e.printStackTrace();
				MyLog.e(Tag, "Failed to closed the stream.", e);
			}
		}
		
		return bResult;
	}
	
	public enmCreateResult onCreateThumbnailAndPreview(Context context) {
		MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Begin", false);
		
		final int THUMB_SIZE = 60;
		
		enmCreateResult nResult = enmCreateResult.OTHER_FAILED;
		
		try {
			String strPathName = context.getFilesDir().getAbsolutePath();
			File cacheDir = new File(strPathName);
			// False when cloud sync is "Do not sync", when the local type is 1 or when the sync
			// action is 1; true otherwise.
			final boolean bDeleting = !(CloudPreferenceInfo.getInstance().getCloudType().equals("Do not sync")||(getFileLocalType()==1)||(getSyncAction() == 1));
			String strFileName = FileManager.getFirstFileName(m_strFullPathName, bDeleting);

			if (!cacheDir.exists()) {
				nResult = enmCreateResult.THUMBNAIL_FAILED;
				MyLog.e(Tag, "Failed to create the folder for thumnails.");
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
			
			
			// Nothing is written in this case, and the early return reports OTHER_FAILED.
			if (m_bThumbnailAvail && bExistPreview) {
				// Both the thumbnail and the preview already exist.
				MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Over Exist", false);
				nResult = enmCreateResult.OTHER_FAILED;
				return nResult;
			}
			
			
			int nRealWidth = 0;
			int nRealHeight = 0;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode fills in outWidth and outHeight without allocating pixels, so
			// the size checks below cost no bitmap memory.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(
					m_strFullPathName
					+ File.separator + strFileName,
					options);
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
			// Despite its name, nMin holds the larger usable screen side, with the title height
			// already taken off the height.
			int nMin = nHeight > nWidth ? nHeight : nWidth;
			// A preview is needed only above four times the usable screen area. For example,
			// 1080x1820 usable gives 7,862,400, so a 4000x3000 image (12,000,000 pixels)
			// qualifies.
			final int nLargeSize = nHeight * nWidth * 4;

			boolean bNeedPreview = false;
			if (width * height > nLargeSize) {
				bNeedPreview = true;
			}

			if (m_bThumbnailAvail && bNeedPreview == false) {
				// 不需要preview_m
				MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Over Not Need Preview", false);
				nResult = enmCreateResult.OTHER_FAILED;
				return nResult;
			}

			options.inJustDecodeBounds = false;
			// Integer division floors the ratio, while extra-large screens round it instead. For
			// example, 3000/1820 gives 1 normally but 2 on an extra-large screen. An image smaller
			// than the screen gives 0, which is raised to 1.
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
					m_strFullPathName
							+ File.separator + strFileName,
					options);

			// A file that exists but cannot be decoded gives THUMBNAIL_FAILED; a missing file
			// gives OTHER_FAILED.
			if (bitmap == null) {
				// 图像解码错误
				Log.e(Tag, "Failed to decode the file.");
				MyLog.e(Tag, "Failed to decode the file.");
				if((new File(m_strFullPathName + File.separator + strFileName)).exists()){
					MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Over THUMBNAIL_FAILED", false);
					nResult = enmCreateResult.THUMBNAIL_FAILED;
					return nResult;
				}else{
					MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Over OTHER_FAILED", false);
					nResult = enmCreateResult.OTHER_FAILED;
					return nResult;
				}
			}

			if (!m_bThumbnailAvail) {
				strFileName = this.getThumbnailName();
				if (strFileName != null) {
					if (createCacheImgFile(bitmap, nRealWidth, nRealHeight,
							THUMB_SIZE, THUMB_SIZE, context
									.openFileOutput(strFileName,
											Context.MODE_PRIVATE))) {
						m_strThumbnailPathName = strThumbName;
						m_bThumbnailAvail = true;
						nResult = enmCreateResult.SUCCESS;
					} else {
						nResult = enmCreateResult.THUMBNAIL_FAILED;
					}
				} else {
					nResult = enmCreateResult.THUMBNAIL_FAILED;
				}
			}

			if (!bExistPreview) {
				if (bNeedPreview) {
					strFileName = this.getPreviewName(1);
					if (strFileName != null) {
						FileOutputStream fos = context.openFileOutput(
								strFileName, Context.MODE_PRIVATE);
						// The preview box is 1.5 times nMin, e.g. 2730 for 1820. Its outcome is
						// not checked and leaves nResult unchanged.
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
			Runtime.getRuntime().gc();
		}
		
		MyLog.addLog(Tag, "FolderFileInfo onCreateThumbnailAndPreview Over", false);
		return nResult;
	}
}
