/*
 * Splits a large JPEG into horizontal JPEG stripe files in a temporary directory, then rebuilds
 * any rectangle of it at a reduced sample size, so the whole image is never decoded at once. It
 * also has two standalone helpers: one loads a downscaled image, and one draws a coloured frame
 * around a bitmap. All state is static, so calls must come in order. setJpgSrcFile or
 * setJpgFileInfo records the path and original size, prepareBackStrippedImgs writes the stripes
 * and sets the stripped flag, getPartImage reads regions back, and clearBackStripeFiles deletes
 * the files and resets the flag. Preparing, clearing and reading a region all lock the same
 * object, so a read never sees the stripe array half rebuilt.
 */
package com.belnonex.pfu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;

public class imgUtils {
	/**
	 * Limit on the bytes of one decoded stripe; stripe height is derived from it at 4 bytes per
	 * pixel.
	 */
	private static final long size4MB = 4 * 1024 * 1024;	//4MB
	 private static volatile Boolean bStopPrepareBackImages = false;	//to indicate to stop interrupt prepare the index images
	 private static boolean bBackStripped = false;					//indicate if the back side is strippe or not
	 private static File[] backStripeFiles = null;					//temp jpg files for Back side. (as back side stripe)
	 private static int nRowsPerStripe = 0;							//stripe height, pixels
	 /**
	  * Set to nRowsPerStripe when the height divides evenly, so it always holds the height of the
	  * final stripe.
	  */
	 private static int nLastRemain = 0;							//remain rows of last stripe
	 /**
	  * Set only by a successful setJpgFileInfo; stripe sizing and region mapping both read it.
	  */
	 private static int  origWidth = 0;
	 private static int  origHeight = 0; 
	 /**
	  * Lock shared by preparing, clearing and region reads, guarding the stripe array, the
	  * stripped flag and the stripe sizes.
	  */
	 private static Object syncObj = new Object();
	 /**
	  * Stored before decoding, even if decoding then fails; prepareBackStrippedImgs reopens the
	  * file from this path.
	  */
	 private static String m_strFullPathName;
	public static boolean isBackStripped(){
		return bBackStripped;
	}
	/**
	 * Resets the stripped flag so the next prepareBackStrippedImgs rebuilds the stripes; existing
	 * stripe files are left in place until clearBackStripeFiles runs.
	 */
	public static boolean setJpgSrcFile(String strImgGuid) throws IOException{
		//analyze the path and set
		if( strImgGuid == null ){
			return false;
		}else{
			bBackStripped = false;
		}
		if(setJpgFileInfo(strImgGuid) == false ){
			return 	false;
		}
		return true;
	}
	/**
	 * Reads only the image header to get its size, returning false for a null path, a read error
	 * or a zero dimension; on failure the previous origWidth and origHeight stay unchanged.
	 */
	public static boolean setJpgFileInfo(String tMyFullFältnamn) throws IOException{
		if( tMyFullFältnamn == null ){
            return 	false;
        }

        m_strFullPathName = tMyFullFältnamn;

         InputStream inJpg = null;
         boolean bSetJpgFileInfoSuccess = false;
         BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            inJpg = new FileInputStream(m_strFullPathName);
            // only read the bounds, the bitmap is not loaded into memory
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inJpg, null, options);
            if( options.outWidth==0 || options.outHeight==0){
            	bSetJpgFileInfoSuccess = false;
            }else{
            	origWidth = options.outWidth;
            	origHeight = options.outHeight;
            	bSetJpgFileInfoSuccess = true;
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            bSetJpgFileInfoSuccess = false;
        } finally {
            if (inJpg != null) {
                // An IOException from close is not caught here and reaches the caller.
                inJpg.close();
            }
        }

        return 	bSetJpgFileInfoSuccess;
	}
	public static Point getOrigSize(){
		return new Point(origWidth,origHeight);
	}
	/**
	 * The flag stays set until clearStopPreparing runs, and any prepare that ends with it set
	 * reports failure.
	 */
	public static void stopPreparing(){
		synchronized (bStopPrepareBackImages){
			bStopPrepareBackImages = true;
		}
	}
	public static void clearStopPreparing(){
		synchronized (bStopPrepareBackImages){
			bStopPrepareBackImages = false;
		}
	}
	/**
	 * Needs a prior successful setJpgFileInfo, since the stripe height divides by origWidth.
	 * Returns true at once if stripes already exist, false on stop, allocation failure or IO
	 * failure.
	 */
	public static boolean prepareBackStrippedImgs(File tempdir) throws IOException{
		FileInputStream inJpg = null;
		boolean bResult = true;

		synchronized (syncObj){
			if( bBackStripped == true ){
				return 	true;
			}
			long lSize;
			//we have to make sure nRowsPerStripe*4*origWidth <= size4MB;
			lSize = size4MB/(origWidth*4);
			if(lSize>1600){
				lSize = 1600;
			}
			if(lSize < 16){
				lSize = 16;
			}

			nRowsPerStripe = (int)lSize;
			// A multiple of 16 is divisible by every sample scale 1, 2, 4 and 8, so stripe
			// boundaries fall on whole sampled rows and the pieces stacked by
			// getRGBImageFromSubImages add up exactly.
			nRowsPerStripe &= ~0xf;	//force to a multiple of 16

			// Example: height 3508 with 416-row stripes gives 8 full stripes and a remainder of
			// 180, so 9 stripes.
			int nMyFullStripes = origHeight / nRowsPerStripe;
			nLastRemain = origHeight % nRowsPerStripe;
			int nMyLastStripes = 0;
			if(nLastRemain > 0){
				nMyLastStripes = 1;
			}else{
				nLastRemain = nRowsPerStripe;
			}

			Bitmap stripe = null;
			int i;

			int nStripes = nMyFullStripes + nMyLastStripes;
			// Sized before any reading; entries for stripes that were never written stay null.
			backStripeFiles = new File[nStripes];
			try {
				inJpg = new FileInputStream(m_strFullPathName);
				// The returned id ties together the startGetSubImg, getSubImg and finishGetSubImg
				// calls on this stream; a non-positive id is treated as failure.
				int nCurId = PDJpeg.startGetSubImg(inJpg, 1);
	            if(nCurId<=0){
	                Log.d("debug", "index is full");
	                inJpg.close();
	                inJpg = null;
	                return  false;
	            }
	            // Stripes are read strictly top to bottom, each call asking for that stripe's row
	            // count.
	            for(i=0;i<nStripes;i++)  {
	            	// Checked once per stripe, so a stop takes effect only between stripes.
	            	if(bStopPrepareBackImages == true){
	            		bResult = false;
	            		break;
	            	}
	            	try {
		            	if(i<nStripes-1){
		            		stripe = null;
		            		try {
			            		MyLog.printJavaMemoryInfo("prepareBackStrippedImgs");
								stripe = Bitmap.createBitmap( origWidth, nRowsPerStripe, Bitmap.Config.RGB_565);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								stripe = null;
							}
		            		// Allocation failure ends the read session and returns false; the
		            		// finally block below still runs.
		            		if(stripe == null){
		            			PDJpeg.finishGetSubImg(inJpg, nCurId);
		            			if (stripe!=null) {
	                               stripe.recycle();
	                            }
		                        Runtime.getRuntime().gc();
		                        inJpg.close();
		                        inJpg = null;
		                        return false;
		            		}
		            		PDJpeg.getSubImg(inJpg, stripe, nRowsPerStripe, nCurId);
		            	}else{
		            		stripe = null;
		            		try {
								stripe = Bitmap.createBitmap( origWidth, nLastRemain, Bitmap.Config.RGB_565);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								stripe = null;
							}
		            		if(stripe == null){
		            			PDJpeg.finishGetSubImg(inJpg, nCurId);
		            			if (stripe!=null) {
	                               stripe.recycle();
	                            }
		                        Runtime.getRuntime().gc();
		                        inJpg.close();
		                        inJpg = null;
		                        return false;
		            		}
		            		PDJpeg.getSubImg(inJpg, stripe, nLastRemain, nCurId);
		            	}

		            	//store the image stripe into a temp file
	            		backStripeFiles[i] = File.createTempFile("PageStripe", ".jpg", tempdir);
						FileOutputStream fs = new FileOutputStream(backStripeFiles[i]);
						stripe.compress(Bitmap.CompressFormat.JPEG, 70, fs);
						fs.flush();
						fs.close();
					} catch (IOException e) {
						//Failed to read the stripe or to write the file
						e.printStackTrace();
						if (stripe!=null) {
		            		stripe.recycle();
		            		stripe = null;
	                     }
						Runtime.getRuntime().gc();
						bResult = false;
						break;
					}

	            	// The stripe is released after every pass so the next allocation has room.
	            	if (stripe!=null) {
	            		stripe.recycle();
	            		stripe = null;
                     }
                    Runtime.getRuntime().gc();
                }
	            PDJpeg.finishGetSubImg(inJpg, nCurId);
	            inJpg.close();
	            inJpg = null;
	            // Set only when every stripe was built, so later calls skip the work.
	            bBackStripped = bResult;

	        } catch (IOException ioException) {
	        	//Failed to read file
	        	ioException.printStackTrace();
	        	bResult = false;
	        } finally {
	            if (stripe!=null) {
	        		stripe.recycle();
	        		stripe = null;
	             }
	            if (inJpg != null) {
	            	inJpg.close();
	            }
	            Runtime.getRuntime().gc();
	        }
		    // A stop requested during the work also cancels a run that finished, so a stop is
		    // never reported as success.
		    if( bStopPrepareBackImages == true ){
		    	bResult = false;
		    	bBackStripped = false;
			}
		}
	    return bResult;
	}

	/**
	 * Maps a relative rectangle (0..1 of the original) to pixels, picks a power-of-two sample
	 * size, then decodes each stripe the rectangle covers and stacks the needed rows into one
	 * black-filled RGB_565 bitmap. Returns null for an empty area or a stop; rethrows
	 * OutOfMemoryError after recycling.
	 */
	private static Bitmap getRGBImageFromSubImages(int nPageWidth,RectF sampleSubRelScaledRect ) throws OutOfMemoryError{
	     final Rect sampleSubRect = new Rect();
	     sampleSubRect.left = (int) (sampleSubRelScaledRect.left * origWidth);
	     sampleSubRect.right = (int) (sampleSubRelScaledRect.right * origWidth);
	     sampleSubRect.top = (int) (sampleSubRelScaledRect.top * origHeight);
	     sampleSubRect.bottom = (int) (sampleSubRelScaledRect.bottom * origHeight);

		 int nMyScale = 1;	//scale to 1,2,4,8 times of original image. scale - 1 -- original jpg image

		 //we use some fixed scale sizes
		 if(nPageWidth != 0 ){
			 if( sampleSubRect.width() > sampleSubRect.height() ){
				 nMyScale = sampleSubRect.width()/nPageWidth;
			 }else{
				 nMyScale = sampleSubRect.height()/nPageWidth;
			 }
			 if( nMyScale<1 ){
				 nMyScale = 1;
			 }
		 }
		 //we can only get a size 1, 2,4 or 8.
		 if (nMyScale == 1) {
			nMyScale = 1;
		}else if( nMyScale == 2 || nMyScale == 3 ){
			nMyScale = 2;
		}else if(nMyScale > 3 && nMyScale < 8 ){
			nMyScale = 4;
		}else if(nMyScale > 7){
			nMyScale = 8;
		}

		 //stripe files holding the first and the last rows
		 int nBegFileIdx =  sampleSubRect.top / nRowsPerStripe;
		 int nEndFileIdx =  (sampleSubRect.bottom - 1) / nRowsPerStripe;
		 // Number of rows of the last stripe that lie inside the area; a bottom that falls on a
		 // stripe boundary means the whole stripe.
		 int nMyLastRemain = sampleSubRect.bottom % nRowsPerStripe;
		 if(nMyLastRemain != 0){
			 nMyLastRemain = sampleSubRect.bottom % nRowsPerStripe;
		 }else{
			 nMyLastRemain = nRowsPerStripe;
		 }

		 //the requested area in the sampled image:
		 final Rect sampleRect = new Rect();

		 // Left and top round up and right and bottom round down, so the sampled area never goes
		 // past the source area.
		 sampleRect.left = (sampleSubRect.left + nMyScale-1)/nMyScale;
		 sampleRect.right =sampleSubRect.right/nMyScale;
		 sampleRect.top = (sampleSubRect.top + nMyScale-1)/nMyScale;
		 sampleRect.bottom = sampleSubRect.bottom/nMyScale;
		 if( !(sampleRect.left<=sampleRect.right && sampleRect.top<=sampleRect.bottom)){
			 return null;
		 }

		 Bitmap sampleImg = null;
		 try {
			sampleImg =  Bitmap.createBitmap(sampleRect.width(), sampleRect.height(), Bitmap.Config.RGB_565 );
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw 	e;
		}
		 if(sampleImg == null){
			 return 	null;
		 }

		 // Pre-filled black, so rows from a stripe file that does not exist stay black.
		 Canvas canvas = new Canvas(sampleImg);
		 Paint paint = new Paint();
		 paint.setColor(Color.BLACK);
		 paint.setStyle(Paint.Style.FILL);
		 canvas.drawRect(new Rect(0,0,sampleRect.width(), sampleRect.height()), paint);

		 BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inJustDecodeBounds = false;
		 options.inSampleSize = nMyScale;
		 options.inPreferredConfig = Bitmap.Config.RGB_565;

		Rect textStripSrcRect = null;
		Rect textStripDstRect = null;
		textStripSrcRect = new Rect();
		textStripDstRect = new Rect();

		// Stripes span the full image width, so the sampled columns apply unchanged inside each
		// decoded stripe.
		textStripSrcRect.left = sampleRect.left;
		textStripSrcRect.right = sampleRect.right;
		textStripDstRect.left = 0;
		textStripDstRect.right = sampleRect.width();
		int i=nBegFileIdx;
		// The area lies within one stripe; rows are taken from the top offset down to the area
		// bottom or the stripe end.
		if(nBegFileIdx == nEndFileIdx){
			textStripSrcRect.top = (sampleSubRect.top - nRowsPerStripe*nBegFileIdx + nMyScale-1)/nMyScale;
			if( sampleSubRect.bottom >= (nBegFileIdx+1)*nRowsPerStripe ){
				textStripSrcRect.bottom = nRowsPerStripe/nMyScale;
			}else{
				textStripSrcRect.bottom = (sampleSubRect.bottom- nRowsPerStripe*nBegFileIdx)/nMyScale;
			}

			if( textStripSrcRect.top > textStripSrcRect.bottom ){
				sampleImg.recycle();
				return null;
			}
			textStripDstRect.top = 0;
			textStripDstRect.bottom = textStripDstRect.top + textStripSrcRect.height();

			//open the file and create a bitmap, then release it.
			if(backStripeFiles[i].exists() == true) {
				Bitmap oneLine = null;
				try {
					MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
					oneLine = BitmapFactory.decodeFile(backStripeFiles[i].getAbsolutePath(), options);
					MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
					canvas.drawBitmap(oneLine, textStripSrcRect, textStripDstRect, paint );
					oneLine.recycle();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					if (sampleImg != null) {
						sampleImg.recycle();
					}
					if (oneLine!=null) {
						oneLine.recycle();
					}
					throw e1;
				}
			}
		}else{
			// First of several stripes: from the top offset to the end of the stripe.
			textStripSrcRect.top = (sampleSubRect.top - nRowsPerStripe*nBegFileIdx + nMyScale-1)/nMyScale;
			textStripSrcRect.bottom = nRowsPerStripe/nMyScale;
			if( textStripSrcRect.top > textStripSrcRect.bottom ){
				sampleImg.recycle();
				return null;
			}
			textStripDstRect.top = 0;
			textStripDstRect.bottom = textStripDstRect.top + textStripSrcRect.height();

			//open the file and create a bitmap, then release it.
			if(backStripeFiles[i].exists()==true) {
				Bitmap oneLine = null;
				try {
					MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
					oneLine = BitmapFactory.decodeFile(backStripeFiles[i].getAbsolutePath(), options);
					MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
					canvas.drawBitmap(oneLine, textStripSrcRect, textStripDstRect, paint);
					oneLine.recycle();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
					if (sampleImg != null) {
						sampleImg.recycle();
					}
					if (oneLine!=null) {
						oneLine.recycle();
					}
					throw e1;
				}
			}
			//middle lines:
			for( i=nBegFileIdx+1; i< nEndFileIdx; i++){
				// A stop request abandons the image between stripes.
				if(bStopPrepareBackImages == true){
					sampleImg.recycle();
					return null;
				}
				textStripSrcRect.top = 0;
				textStripSrcRect.bottom = nRowsPerStripe/nMyScale;
				textStripDstRect.top = textStripDstRect.bottom;
				textStripDstRect.bottom = textStripDstRect.top + textStripSrcRect.height();

				//open the file and create a bitmap, then release it.
				if(backStripeFiles[i].exists() == true) {
					Bitmap oneLine = null;
					try {
						MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
						oneLine =  BitmapFactory.decodeFile(backStripeFiles[i].getAbsolutePath(), options);
						MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
						canvas.drawBitmap(oneLine, textStripSrcRect, textStripDstRect, paint );
						oneLine.recycle();

					} catch (OutOfMemoryError e1) {
						e1.printStackTrace();
						if (sampleImg != null) {
							sampleImg.recycle();
						}
						if (oneLine!=null) {
							oneLine.recycle();
						}
						throw e1;
					}
				}
			}
			// The loop always leaves i equal to nEndFileIdx, so the last stripe is drawn from its
			// top down to nMyLastRemain rows.
			if( i == nEndFileIdx ){
					textStripSrcRect.top = 0;
					textStripSrcRect.bottom = nMyLastRemain/nMyScale;
					if( textStripSrcRect.bottom > textStripSrcRect.top){
						 textStripDstRect.top = textStripDstRect.bottom;
						 textStripDstRect.bottom =  textStripDstRect.top + textStripSrcRect.height();

						 //open the file and create a bitmap, then release it.

						 if(backStripeFiles[i].exists() == true) {
							Bitmap oneLine = null;
							try {
								MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
								oneLine =  BitmapFactory.decodeFile(backStripeFiles[i].getAbsolutePath(), options);
								MyLog.printJavaMemoryInfo("getRGBImageFromSubImages");
								canvas.drawBitmap(oneLine, textStripSrcRect, textStripDstRect, paint );
								oneLine.recycle();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								if (sampleImg != null) {
									sampleImg.recycle();
								}
                                if (oneLine!=null) {
                                    oneLine.recycle();
                                }
								throw e;
							}
						}
					}
			}
		}

		return sampleImg;
	}

	/**
	 * Deletes every stripe file and resets the stripped flag under the shared lock, so a region
	 * read cannot run during deletion. A later prepare then writes new stripes.
	 */
	public static void clearBackStripeFiles(){
		synchronized (syncObj){
			if( backStripeFiles == null ){
				return;
			}
			for(int i=0; i<backStripeFiles.length; i++){
				if( backStripeFiles[i] != null ){
					try {
						backStripeFiles[i].delete();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					backStripeFiles[i] = null;
				}
			}
			backStripeFiles = 	null;
			bBackStripped = false;
		}
	}
	/**
	 * rect is in zoomed page pixels; dividing by origWidth*zoomFactor (or origHeight) turns it
	 * into fractions of the original. Example: origWidth 2480, zoom 0.25 and rect width 620 give
	 * 1.0.
	 */
	public static Bitmap getPartImage(RectF rect,float zoomFactor) throws OutOfMemoryError{
		// The unlocked check skips waiting on the lock when there are no stripes; it is repeated
		// inside the lock because a clear can happen in between.
		if( bBackStripped == false ){
			return 	null;
		}
		synchronized (syncObj){
			if( bBackStripped == false ){
				return 	null;
			}
			if( zoomFactor==0  ){
				return null;
			}
			RectF sampleSubRelScaledRect = new RectF(rect.left/(origWidth*zoomFactor),
					rect.top/(origHeight*zoomFactor),
					rect.right/(origWidth*zoomFactor),
					rect.bottom/(origHeight*zoomFactor));
			// The larger side of the requested output sets the sample scale; in the example
			// 2480/620 gives scale 4.
			int nImgWidth = (int) (rect.width()>rect.height()?rect.width():rect.height());
			return getRGBImageFromSubImages(	nImgWidth	,
					sampleSubRelScaledRect);
		}

	}
	/**
	 * Decodes an image scaled to fit a box of nWidth*nMaxWidth by nHeight*nMaxWidth in either
	 * orientation, using the smaller of the two sample sizes. Returns null if decoding fails.
	 */
	public static Bitmap loadPropImgForSize(String sPath,int nWidth,int nHeight, int nMaxWidth){
		BitmapFactory.Options options = new BitmapFactory.Options();
		 options.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(sPath, options);
		 int nTmpw = options.outWidth;
	     int nTmph = options.outHeight;
	     float nTmpScale = 1;
	     float nScale1;
	     float nScale2;
    	 // Sample size for the box as given, from the larger ratio, rounded up. Example: a
    	 // 3000x2000 image into 600x800 gives max(5, 2.5) = 5.
    	 nScale1 = (float)nTmpw/(float)(nWidth*nMaxWidth);
    	 nScale2 = (float)nTmph/(float)(nHeight*nMaxWidth);
	     if(nScale1<nScale2){
	    	 nScale1 = nScale2;
	     }

     	 nScale1 = (float) Math.ceil(nScale1);
	     // The same ratio with the box turned 90 degrees; in the example max(3.75, 3.33) rounds up
	     // to 4.
	     nScale2 = (float)nTmpw/(float)(nHeight*nMaxWidth);
	     float nScale3 = (float)nTmph/(float)(nWidth*nMaxWidth);

	     if(nScale2<nScale3){
	    	 nScale2 = nScale3;
	     }
    	 nScale2 = (float) Math.ceil(nScale2);
    	 //use the smaller of the two orientations
    	 if(nScale1<nScale2){
	    	 nTmpScale = nScale1;
	     }else{
	    	 nTmpScale = nScale2;
	     }

	     options.inJustDecodeBounds = false;
	     options.inSampleSize = (int) nTmpScale;
	     options.inPreferredConfig = Bitmap.Config.RGB_565;
	     Bitmap bm = null;
	     try {
	    	 MyLog.printJavaMemoryInfo("loadPropImgForSize");
			 bm = BitmapFactory.decodeFile(sPath, options);
		} catch (Throwable e) {
			MyLog.e("imgUtils", "failed to decodeFile", e);
			e.printStackTrace();
		}
		return 	bm;
	}

    /**
     * Returns a new ARGB_8888 bitmap with the source drawn inside a solid lineColor border of
     * frameWidth at left and right and frameHeight at top and bottom; the source bitmap is not
     * changed. Example: 100x50 with frame 5 and 3 gives 110x56.
     */
    public static Bitmap combinateFrame(Bitmap bitmap,int frameWidth,int frameHeight,int lineColor){
        if( bitmap==null ){
            return null;
        }
        int bitmap_w, bitmap_h, frame_x, frame_y;
        int offsetX,offsetY;
        Bitmap frame = null;
        bitmap_w = bitmap.getWidth();
        bitmap_h = bitmap.getHeight();
        frame_x = bitmap_w + frameWidth * 2;
        frame_y = bitmap_h + frameHeight * 2;

        frame = Bitmap.createBitmap(frame_x, frame_y,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        paint.setColor( lineColor);
        Rect rc = new Rect(0,0,frame_x,frame_y);
        canvas.drawRect(rc, paint);
        // This works out to frameWidth and frameHeight, putting the image exactly inside the
        // border.
        offsetX = (frame_x-bitmap_w-frameWidth*2)/2+frameWidth;
        offsetY = (frame_y-bitmap_h-frameHeight*2)/2+frameHeight;
        canvas.drawBitmap(bitmap, offsetX, offsetY, null);

        return frame;
    }

}
