package com.belnonex.pfu.ScanSnapConnectApplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.belnonex.pfu.file.PdfFileInfo;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.imgUtils;

/**
 * Page view of the preview (layout id HDPageView) and of the scan error screen (ErrPageView). It shows the
 * page's preview bitmap fitted to the view, flips to the next or previous page on a swipe, zooms with a pinch
 * or a double tap and pans when zoomed. A single tap is a click. While the preview is magnified it draws a
 * detail tile of the visible part on top, taken from the back-side stripes: imgUtils.getPartImage for JPEG
 * pages, PdfFileInfo.getPartImage for PDFs made by ScanSnap (after createPrepareBackStripped and
 * showDetail(true)); other PDFs are drawn from the whole page loaded by loadHDBmp.
 * The preview bitmap comes already turned by the page's edit angle; the stripes and the whole-page bitmap are
 * unturned and are drawn turned by the angle given to setRotateAngle.
 */
public class HDPageView extends View
{
	private static final String Tag = "HDPageView";

	/** Told by the view when the user swipes to another page or starts zooming. */
	public interface OnPageMoveListener
	{
		void onMovePre();

		void onMoveNext();

		void onPageZoomStart();
	}

	/** The PDF was made by ScanSnap: its detail comes from the stripes, not from a whole-page load. */
	public boolean m_bIsScanSnapCreateImage = false;
	/** createPrepareBackStripped has prepared the stripes of the current page. */
	public boolean m_bIsPrepareBackStripped = false;
	/** loadHDBmp has loaded the whole current page. */
	public boolean m_bWholeLoadFinshed = false;

	private static final float MAX_ZOOM = 5.0f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private OnPageMoveListener m_listener = null;

	private Bitmap m_bmpPage = null;
	private Bitmap m_bmpWhole = null;
	private int m_nPageNo = 0;
	private String m_strPath = null;
	private int m_nFileType = 0;
	private boolean m_bNeedReload = false;
	private int m_nRotateAngle = 0;
	private boolean m_bDeleted = false;
	private boolean m_bFileDeleted = false;
	private boolean m_bProcessing = false;
	private boolean m_bShowDetail = false;
	private int m_nViewHeight = 0;

	/** Zoom over the fitted size, and where the page's top left is drawn. */
	private float m_fZoom = 1.0f;
	private float m_fLeft = 0;
	private float m_fTop = 0;
	private boolean m_bZoomStartSent = false;

	private final Object m_detailLock = new Object();
	private Thread m_detailThread = null;
	private DetailRequest m_pendingRequest = null;
	private boolean m_bDetailClosing = false;
	private int m_nDetailGen = 0;
	private Bitmap m_bmpDetail = null;
	private DetailRequest m_detail = null;

	private GestureDetector m_gesture;
	private ScaleGestureDetector m_scaleGesture;
	private final Paint m_paint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** A part of the unturned source, in its pixels times zoom, asked for at that zoom. */
	private static class DetailRequest
	{
		int gen;
		int type;
		RectF rect;
		float zoom;
	}

	public HDPageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e)
			{
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				performClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (m_fZoom > 1.01f) {
					zoomTo(1.0f, e.getX(), e.getY());
				} else {
					sendZoomStart();
					zoomTo(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				requestDetail();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				if (m_fZoom > 1.01f) {
					m_fLeft -= distanceX;
					m_fTop -= distanceY;
					clampPosition();
					invalidate();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// A swipe turns the page only while the page is not zoomed.
				if (m_fZoom > 1.01f || m_scaleGesture.isInProgress() || m_listener == null) {
					return false;
				}
				if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 300) {
					if (velocityX < 0) {
						m_listener.onMoveNext();
					} else {
						m_listener.onMovePre();
					}
					return true;
				}
				return false;
			}
		});
		m_gesture.setIsLongpressEnabled(false);
		m_scaleGesture = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector)
			{
				sendZoomStart();
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomTo(m_fZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				requestDetail();
			}
		});
	}

	public void setOnPageMoveListener(OnPageMoveListener listener)
	{
		m_listener = listener;
	}

	// ------------------------------------------------------------------ what is shown

	/**
	 * Shows a page.
	 * @param pageNo page number, from 1
	 * @param path the file
	 * @param bmp its preview (turned by the page's edit angle), or null
	 * @param fileType 1 JPEG (also a page of a folder), 2 PDF, 6 TIFF
	 * @param bNeedReload bmp is a placeholder
	 * @param angle the turn just applied to bmp, or 0
	 */
	public void setPage(int pageNo, String path, Bitmap bmp, int fileType, boolean bNeedReload, int angle)
	{
		MyLog.addLog(Tag, "setPage " + pageNo + " type " + fileType + " angle " + angle, false);
		showBitmap(pageNo, path, bmp, fileType);
		m_bNeedReload = bNeedReload;
		if (angle != 0) {
			resetZoom();
		}
		postInvalidate();
	}

	/** Shows a bitmap kept over a restart, and takes the owner as the listener. */
	public void setPreview(int pageNo, String path, Bitmap bmp, int fileType, OnPageMoveListener owner)
	{
		showBitmap(pageNo, path, bmp, fileType);
		m_listener = owner;
		postInvalidate();
	}

	private void showBitmap(int pageNo, String path, Bitmap bmp, int fileType)
	{
		boolean samePage = pageNo == m_nPageNo && fileType == m_nFileType
				&& (path == null ? m_strPath == null : path.equals(m_strPath));
		if (path != null && !path.equals(m_strPath)) {
			m_bFileDeleted = false;
		}
		m_bmpPage = bmp;
		if (!samePage) {
			m_nPageNo = pageNo;
			m_strPath = path;
			m_nFileType = fileType;
			m_bIsPrepareBackStripped = false;
			m_bWholeLoadFinshed = false;
			m_bmpWhole = null;
			m_bShowDetail = false;
			dropDetail();
			resetZoom();
		}
	}

	/** The edit angle of the page (cumulative), by which the stripes and the whole page are turned. */
	public void setRotateAngle(int angle)
	{
		int a = angle % 360;
		if (a < 0) {
			a += 360;
		}
		m_nRotateAngle = (a / 90) * 90;
		postInvalidate();
	}

	/** Marks the page as deleted in the edit view. */
	public void setDeleteStatus(boolean bDeleted)
	{
		m_bDeleted = bDeleted;
		postInvalidate();
	}

	/** The file has been deleted or moved: no more detail is read from it. */
	public void setFileDeleteFlag(boolean bDeleted)
	{
		m_bFileDeleted = bDeleted;
		if (bDeleted) {
			checkShowDetailIsClose();
		}
	}

	/** Whether a preview or HD thread of the activity is working. */
	public void setProcessFlag(boolean bProcessing)
	{
		m_bProcessing = bProcessing;
	}

	/** The height of the page area; the page is fitted to it. */
	public void setViewHeight(int height)
	{
		m_nViewHeight = height;
		resetZoom();
		postInvalidate();
	}

	/** Fits the page again to the view's size (after a restart). */
	public void calLenAndWidth()
	{
		if (m_fZoom <= 1.01f) {
			resetZoom();
		} else {
			clampPosition();
		}
		postInvalidate();
	}

	/** The view's size has changed with the configuration. */
	public void HDconfigChanged()
	{
		dropDetail();
		resetZoom();
		postInvalidate();
	}

	/** Takes over what the view kept before a configuration change showed. */
	public void setData(HDPageView old)
	{
		if (old == null) {
			return;
		}
		m_bIsScanSnapCreateImage = old.m_bIsScanSnapCreateImage;
		m_bIsPrepareBackStripped = old.m_bIsPrepareBackStripped;
		m_bWholeLoadFinshed = old.m_bWholeLoadFinshed;
		m_bmpPage = old.m_bmpPage;
		m_bmpWhole = old.m_bmpWhole;
		m_nPageNo = old.m_nPageNo;
		m_strPath = old.m_strPath;
		m_nFileType = old.m_nFileType;
		m_bNeedReload = old.m_bNeedReload;
		m_nRotateAngle = old.m_nRotateAngle;
		m_bDeleted = old.m_bDeleted;
		m_bFileDeleted = old.m_bFileDeleted;
		m_bProcessing = old.m_bProcessing;
		m_bShowDetail = old.m_bShowDetail;
		m_nViewHeight = old.m_nViewHeight;
		postInvalidate();
	}

	// ------------------------------------------------------------------ HD sources

	/**
	 * Loads the whole page of a PDF not made by ScanSnap at its full size (PdfFileInfo.getOrigSize), on the
	 * caller's thread. The PDF must be open.
	 */
	public void loadHDBmp(int pageNo) throws Exception
	{
		if (m_bFileDeleted) {
			return;
		}
		try {
			PdfFileInfo.setPageNo(pageNo, false);
			Point size = PdfFileInfo.getOrigSize();
			Bitmap bmp = PdfFileInfo.getImage(pageNo - 1, size.x, size.y, getContext().getCacheDir(), 0.0f, 1.0f);
			if (bmp == null) {
				return;
			}
			if (pageNo != m_nPageNo || m_bFileDeleted) {
				bmp.recycle();
				return;
			}
			m_bmpWhole = bmp;
			m_bWholeLoadFinshed = true;
			postInvalidate();
		} catch (OutOfMemoryError e) {
			MyLog.e(Tag, "Failed to load the whole page", e);
		}
	}

	/**
	 * Gets the stripes of a ScanSnap PDF's page ready, on the caller's thread, and reads a first small part
	 * of it. Returns false when that fails or is stopped (PdfFileInfo.stopParsing).
	 */
	public boolean createPrepareBackStripped(int pageNo) throws OutOfMemoryError
	{
		m_bIsPrepareBackStripped = false;
		if (m_bFileDeleted || !m_bIsScanSnapCreateImage || m_nFileType != 2) {
			return false;
		}
		try {
			PdfFileInfo.setPageNo(pageNo, true);
			Point size = PdfFileInfo.getOrigSize();
			if (size.x <= 0 || size.y <= 0) {
				return false;
			}
			Bitmap first = PdfFileInfo.getPartImage(new RectF(0, 0, Math.min(16, size.x), Math.min(16, size.y)), 1.0f);
			if (first == null) {
				return false;
			}
			first.recycle();
		} catch (java.io.IOException e) {
			MyLog.e(Tag, "Failed to prepare the stripes", e);
			return false;
		} catch (RuntimeException e) {
			MyLog.e(Tag, "Failed to prepare the stripes", e);
			return false;
		}
		if (pageNo != m_nPageNo) {
			return false;
		}
		m_bIsPrepareBackStripped = true;
		return true;
	}

	/** Turns the drawing of detail tiles on or off. */
	public void showDetail(boolean bShow)
	{
		m_bShowDetail = bShow;
		if (bShow) {
			post(new Runnable() {
				public void run()
				{
					requestDetail();
				}
			});
		} else {
			dropDetail();
		}
		postInvalidate();
	}

	/** Stops the view's own detail reading and waits until it has ended; detail drawing is turned off. */
	public void checkShowDetailIsClose()
	{
		Thread t;
		synchronized (m_detailLock) {
			m_bDetailClosing = true;
			m_pendingRequest = null;
			t = m_detailThread;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				MyLog.e(Tag, "Interrupted while waiting for the detail thread", e);
			}
		}
		synchronized (m_detailLock) {
			m_detailThread = null;
			m_bDetailClosing = false;
		}
		m_bShowDetail = false;
		dropDetail();
		postInvalidate();
	}

	// ------------------------------------------------------------------ geometry

	private int areaWidth()
	{
		return getWidth();
	}

	private int areaHeight()
	{
		int h = getHeight();
		if (m_nViewHeight > 0 && (h <= 0 || m_nViewHeight < h)) {
			return m_nViewHeight;
		}
		return h;
	}

	/** Size of the page as shown (turned), in preview pixels; null when there is nothing to show. */
	private float[] shownSize()
	{
		Bitmap b = m_bmpPage;
		if (b != null) {
			return new float[] { b.getWidth(), b.getHeight() };
		}
		b = m_bmpWhole;
		if (b != null) {
			if (m_nRotateAngle == 90 || m_nRotateAngle == 270) {
				return new float[] { b.getHeight(), b.getWidth() };
			}
			return new float[] { b.getWidth(), b.getHeight() };
		}
		return null;
	}

	private float fitScale(float[] size)
	{
		int w = areaWidth(), h = areaHeight();
		if (size == null || w <= 0 || h <= 0) {
			return 0;
		}
		return Math.min(w / size[0], h / size[1]);
	}

	/** Where the page is drawn in the view, or null. */
	private RectF pageRect()
	{
		float[] size = shownSize();
		float s = fitScale(size);
		if (s <= 0) {
			return null;
		}
		return new RectF(m_fLeft, m_fTop, m_fLeft + size[0] * s * m_fZoom, m_fTop + size[1] * s * m_fZoom);
	}

	private void resetZoom()
	{
		m_fZoom = 1.0f;
		m_bZoomStartSent = false;
		float[] size = shownSize();
		float s = fitScale(size);
		if (s > 0) {
			m_fLeft = (areaWidth() - size[0] * s) / 2;
			m_fTop = (areaHeight() - size[1] * s) / 2;
		}
	}

	/** Keeps the page centred where it is smaller than the area, and covering it where larger. */
	private void clampPosition()
	{
		RectF r = pageRect();
		if (r == null) {
			return;
		}
		int w = areaWidth(), h = areaHeight();
		if (r.width() <= w) {
			m_fLeft = (w - r.width()) / 2;
		} else {
			m_fLeft = Math.min(0, Math.max(w - r.width(), m_fLeft));
		}
		if (r.height() <= h) {
			m_fTop = (h - r.height()) / 2;
		} else {
			m_fTop = Math.min(0, Math.max(h - r.height(), m_fTop));
		}
	}

	private void zoomTo(float zoom, float focusX, float focusY)
	{
		float z = Math.max(1.0f, Math.min(MAX_ZOOM, zoom));
		float k = z / m_fZoom;
		m_fLeft = focusX - (focusX - m_fLeft) * k;
		m_fTop = focusY - (focusY - m_fTop) * k;
		m_fZoom = z;
		clampPosition();
		invalidate();
	}

	private void sendZoomStart()
	{
		if (!m_bZoomStartSent && m_listener != null) {
			m_bZoomStartSent = true;
			m_listener.onPageZoomStart();
		}
	}

	/** Maps the unturned source, in its pixels times zoom (sw x sh), to the turned page at the origin. */
	private Matrix turn(float sw, float sh)
	{
		Matrix m = new Matrix();
		if (m_nRotateAngle != 0) {
			m.postRotate(m_nRotateAngle);
			if (m_nRotateAngle == 90) {
				m.postTranslate(sh, 0);
			} else if (m_nRotateAngle == 180) {
				m.postTranslate(sw, sh);
			} else {
				m.postTranslate(0, sw);
			}
		}
		return m;
	}

	/** Size of the unturned source of the detail tiles, or null when the page has none. */
	private Point detailSource(int type)
	{
		Point p = type == 1 ? imgUtils.getOrigSize() : PdfFileInfo.getOrigSize();
		if (p == null || p.x <= 0 || p.y <= 0) {
			return null;
		}
		return p;
	}

	/** 1 for JPEG stripes, 2 for PDF stripes, 0 when no tiles are drawn now. */
	private int detailType()
	{
		if (m_bFileDeleted || m_bmpPage == null || m_bNeedReload) {
			return 0;
		}
		if (m_nFileType == 1 && imgUtils.isBackStripped()) {
			return 1;
		}
		if (m_nFileType == 2 && m_bIsScanSnapCreateImage && m_bIsPrepareBackStripped && m_bShowDetail) {
			return 2;
		}
		return 0;
	}

	// ------------------------------------------------------------------ detail tiles

	private void dropDetail()
	{
		synchronized (m_detailLock) {
			m_nDetailGen++;
			m_pendingRequest = null;
			m_bmpDetail = null;
			m_detail = null;
		}
	}

	/** Asks for a tile of the visible part when the preview is shown magnified. */
	private void requestDetail()
	{
		int type = detailType();
		RectF page = pageRect();
		if (type == 0 || page == null || page.width() <= m_bmpPage.getWidth()) {
			return;
		}
		Point src = detailSource(type);
		if (src == null) {
			return;
		}
		boolean turned = m_nRotateAngle == 90 || m_nRotateAngle == 270;
		float zoom = page.width() / (turned ? src.y : src.x);
		float sw = src.x * zoom, sh = src.y * zoom;
		RectF visible = new RectF(0, 0, areaWidth(), areaHeight());
		if (!visible.intersect(page)) {
			return;
		}
		visible.offset(-page.left, -page.top);
		Matrix back = new Matrix();
		turn(sw, sh).invert(back);
		back.mapRect(visible);
		if (!visible.intersect(0, 0, sw, sh)) {
			return;
		}
		final DetailRequest r = new DetailRequest();
		r.type = type;
		r.rect = visible;
		r.zoom = zoom;
		synchronized (m_detailLock) {
			if (m_bDetailClosing) {
				return;
			}
			m_nDetailGen++;
			r.gen = m_nDetailGen;
			m_pendingRequest = r;
			if (m_detailThread == null || !m_detailThread.isAlive()) {
				m_detailThread = new Thread(new Runnable() {
					public void run()
					{
						detailLoop();
					}
				}, "HDPageViewDetail");
				m_detailThread.start();
			}
		}
	}

	private void detailLoop()
	{
		while (true) {
			DetailRequest r;
			synchronized (m_detailLock) {
				r = m_pendingRequest;
				m_pendingRequest = null;
				if (r == null || m_bDetailClosing) {
					if (m_detailThread == Thread.currentThread()) {
						m_detailThread = null;
					}
					return;
				}
			}
			Bitmap tile = null;
			try {
				if (r.type == 1) {
					tile = imgUtils.getPartImage(r.rect, r.zoom);
				} else {
					tile = PdfFileInfo.getPartImage(r.rect, r.zoom);
				}
			} catch (Throwable e) {
				MyLog.e(Tag, "Failed to get the detail of the page", e);
			}
			if (tile != null) {
				synchronized (m_detailLock) {
					if (r.gen == m_nDetailGen) {
						m_bmpDetail = tile;
						m_detail = r;
					}
				}
				postInvalidate();
			}
		}
	}

	// ------------------------------------------------------------------ drawing and touch

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		RectF page = pageRect();
		if (page == null) {
			return;
		}
		if (m_bWholeLoadFinshed && m_bmpWhole != null && !m_bmpWhole.isRecycled()) {
			Bitmap b = m_bmpWhole;
			boolean turned = m_nRotateAngle == 90 || m_nRotateAngle == 270;
			float zoom = page.width() / (turned ? b.getHeight() : b.getWidth());
			Matrix m = new Matrix();
			m.setScale(zoom, zoom);
			m.postConcat(turn(b.getWidth() * zoom, b.getHeight() * zoom));
			m.postTranslate(page.left, page.top);
			canvas.drawBitmap(b, m, m_paint);
		} else if (m_bmpPage != null && !m_bmpPage.isRecycled()) {
			canvas.drawBitmap(m_bmpPage, null, page, m_paint);
		}

		Bitmap tile;
		DetailRequest r;
		synchronized (m_detailLock) {
			tile = m_bmpDetail;
			r = m_detail;
		}
		int type = detailType();
		if (tile != null && r != null && r.type == type && !tile.isRecycled()) {
			Point src = detailSource(type);
			if (src != null) {
				boolean turned = m_nRotateAngle == 90 || m_nRotateAngle == 270;
				float zoom = page.width() / (turned ? src.y : src.x);
				float k = zoom / r.zoom;
				Matrix m = new Matrix();
				m.setScale(r.rect.width() / tile.getWidth(), r.rect.height() / tile.getHeight());
				m.postTranslate(r.rect.left, r.rect.top);
				m.postScale(k, k);
				m.postConcat(turn(src.x * zoom, src.y * zoom));
				m.postTranslate(page.left, page.top);
				canvas.save();
				canvas.clipRect(page);
				canvas.drawBitmap(tile, m, m_paint);
				canvas.restore();
			}
		}

		if (m_bDeleted) {
			Paint p = new Paint();
			p.setColor(Color.argb(128, 128, 128, 128));
			canvas.drawRect(page, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = m_scaleGesture.onTouchEvent(event);
		handled = m_gesture.onTouchEvent(event) || handled;
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (m_fZoom > 1.01f) {
				requestDetail();
			} else {
				m_bZoomStartSent = false;
			}
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}
}
