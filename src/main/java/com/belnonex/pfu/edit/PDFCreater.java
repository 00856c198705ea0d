/*
 * Builds a PDF from JPEG files that callers feed in one at a time. A single background thread
 * drains a queue and appends each image through the PDFCreator handle. createPdf opens the
 * document and starts that thread, and addImage puts paths (and optionally paper and colour info)
 * into lists held by a SyncImageProcessThread object, guarded by the lock on its wait list. close
 * or cancel then sets a flag, joins the thread and resets the singleton, while the thread itself
 * closes the document, deletes kept image files and reopens the PDF with FileEdit to turn chosen
 * pages by 180 degrees.
 */
package com.belnonex.pfu.edit;

import android.os.Build;
import android.util.Log;

import com.belnonex.pfu.FileEdit.FileEdit;
import com.belnonex.pfu.PDF.PDFCreator;
import com.belnonex.pfu.file.FileManager;
import com.belnonex.pfu.net.SSDevCtl;
import com.belnonex.pfu.preference.PreferenceManager;
import com.belnonex.pfu.util.MyLog;
import com.belnonex.pfu.util.OSUtils;

import java.io.File;

public class PDFCreater {

    /**
     * Codes 1 to 3 are this class's own results; the PFU_ values are compared with what
     * creator.AppJpeg returns, where 0 means the page was added and -18 leads the worker into its
     * wait-for-close path.
     */
    public static class PDFCreaterErrCode {
        public static final int createPdfFileErr = 3;
        public static final int noErr = 1;
        public static final int unknownErr = 2;

        public static final int PFU_PDF_CREATOR_RTN_ERR_PAPE_OVER_MAX = -16;
        public static final int PFU_PDF_CREATOR_RTN_ERR_NO_MEM = -15;
        public static final int PFU_PDF_CREATOR_RTN_ERR_NO_PAGE = -17;
        public static final int PFU_PDF_CREATOR_RTN_ERR_IMAGE_NOT_VALIDATE = -14;
        public static final int PFU_PDF_CREATOR_RTN_ERR_FILE_NOT_EXIST = -13;
        public static final int PFU_PDF_CREATOR_RTN_ERR_FILE_NOT_SUPPORTED = -12;
        public static final int PFU_PDF_CREATOR_RTN_ERR_FILE_WRITE = -11;
        public static final int PFU_PDF_CREATOR_RTN_ERR_PDF_NOT_CREATE = -10;
        public static final int PFU_PDF_CREATOR_RTN_ERR_PARAM = -1;
        public static final int PFU_PDF_CREATOR_RTN_SUCCESS = 0;
        public static final int PFU_PDF_CREATOR_RTN_ERR_OVER_SIZE = -18;
    }

    /**
     * Created by getInstance and set back to null by clear(), so each PDF run gets a fresh object
     * and, with it, a fresh worker Thread, since a Thread can be started only once.
     */
    private static PDFCreater mInstance = null;
    /**
     * Static counter giving each page queued by the three-argument addImage its 0-based index; the
     * worker resets it to 0 when it ends.
     */
    public static int pageId = 0;
    private PDFCreator creator = new PDFCreator();
    /**
     * Handle returned by creator.CreatePDF; 0 means creation failed, and the worker then skips
     * every ClosePDF call.
     */
    private long PDFID;
    private String TAG = "PDFCreater";
    public String m_PDFFileName;
    private final int DEFAULT_PAGE_COUNT = 0;
    /**
     * Pages added with success by the worker; createPdf only opens a document while this is still
     * 0.
     */
    public volatile int pageCount = DEFAULT_PAGE_COUNT;
    private SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();
    /**
     * How many of the most recent images the worker keeps on disk; a negative argument to
     * createPdf becomes 2.
     */
    private int m_saveImageNum;
    private String PDFinfo = null;
    /**
     * Last result of creator.AppJpeg; it starts at noErr (1), which is neither the success value
     * (0) nor the over-size value (-18).
     */
    public volatile int m_addPageReturnErrCode = PDFCreaterErrCode.noErr;
    /**
     * Set by close(); the worker stops once this is true and the wait list is empty, and it also
     * ends the over-size wait.
     */
    private volatile boolean b_closePDF = false;
    /**
     * Returned by checkError; it may hold a code of this class or a value returned by creator
     * calls, and both the caller's thread and the worker write it.
     */
    private int m_errCodeRtr = PDFCreaterErrCode.noErr;

    /**
     * Path being processed, used only by the worker; null means nothing was taken from the queue
     * on this pass.
     */
    private String image = null;
    /**
     * Compared with the second and third ';'-separated fields of each image info entry in
     * rotatePDF180.
     */
    private String PAPER_HANDLING_RETRUN = "2";
    private String COLOR_MODE_MONO = "3";
    private int logMode;

    public static PDFCreater getInstance() {

        if (mInstance == null) {
            mInstance = new PDFCreater();
        }
        return mInstance;

    }

    /**
     * Returns true only when the creator gives a nonzero handle and the worker has not yet
     * started; in every other case it records createPdfFileErr and returns false, including when
     * pages were already added.
     */
    public boolean createPdf(String filename, int saveImageNum, String modelName, String productNumber) {
        MyLog.addLog(TAG, "Create PDF file start", false);
        m_errCodeRtr = PDFCreaterErrCode.noErr;
        logMode = MyLog.getLogMode();
        if (pageCount == DEFAULT_PAGE_COUNT) {
            Log.e(TAG, "create pdf");
            MyLog.addLog(TAG, "create PDF", false);
            m_PDFFileName = filename;
            m_saveImageNum = saveImageNum;
            String Creator = modelName;
            PDFinfo = Creator + productNumber;
            if (m_saveImageNum < 0) {
                m_saveImageNum = 2;//save two picture
            }
            // Creator debug output is on only in log mode 1.
            Boolean debug = false;
            if (logMode == 1) {
                debug = true;
            }
            PDFID = creator.CreatePDF(m_PDFFileName, debug);
            // m_ThreadStart is set by the worker itself once it runs, so it stays false until
            // then.
            if (PDFID != 0L && !m_SyncImageProcessThread.m_ThreadStart) {
                m_addPageThread.start();
                Log.e(TAG, "Create PDF file end");
                MyLog.addLog(TAG, "Create PDF file end", false);
                return true;
            }
        }
        m_errCodeRtr = PDFCreaterErrCode.createPdfFileErr;
        Log.e(TAG, "Create PDF file false");
        MyLog.addLog(TAG, "Create PDF file false; Err code is " + m_errCodeRtr, false);
        return false;
    }

    /**
     * Polls every 300 ms until the worker has set m_ThreadStart, so it blocks until createPdf has
     * started the thread. No image info is recorded, so rotatePDF180 never considers pages added
     * this way.
     */
    public void addImage(String imagePath) {
        MyLog.addLog(TAG, "Add image to list start", false);
        while (!m_SyncImageProcessThread.m_ThreadStart) {
            try {
                Log.e(TAG, "add image running");
                Thread.sleep(300);
            } catch (InterruptedException e) {
                m_errCodeRtr = PDFCreaterErrCode.unknownErr;
                MyLog.addLog(TAG, "Add image sleep failed; Err code is " + m_errCodeRtr, false);
                e.printStackTrace();
            }
        }
        synchronized (m_SyncImageProcessThread.m_WaitImageList) {
            m_SyncImageProcessThread.m_WaitImageList.add(imagePath);
        }
        Log.e(TAG, "add image to list: " + imagePath);
        MyLog.addLog(TAG, "Add iamge to imageList end", false);
    }

    /**
     * Ends on cancel, on close once the queue is empty, or on the first page the creator fails to
     * add.
     */
    private Thread m_addPageThread = new Thread(new Runnable() {

        @Override
        public void run() {
            try {
                MyLog.addLog(TAG, "m_addPageThread start", false);
                // Releases callers waiting in addImage.
                m_SyncImageProcessThread.m_ThreadStart = true;
                while (true) {
                    if (m_SyncImageProcessThread.m_Stop) {
                        Log.e(TAG, "break 1");
                        MyLog.e(TAG, "Break add page thread1");
                        MyLog.addLog(TAG, "Break add page thread1", false);
                        break;
                    }
                    // The empty check and the removal share one lock, so a path added just before
                    // close() is still consumed.
                    synchronized (m_SyncImageProcessThread.m_WaitImageList) {
                        if (m_SyncImageProcessThread.m_WaitImageList.size() == 0 && b_closePDF) {
                            Log.e(TAG, "b_closePDF = true break");
                            MyLog.addLog(TAG, "b_closePDF = true break", false);
                            break;
                        }
                        if (m_SyncImageProcessThread.m_WaitImageList.size() > 0) {
                            image = m_SyncImageProcessThread.m_WaitImageList.removeFirst();
                        }
                    }
                    if (image == null) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "sleep faile");
                            MyLog.addLog(TAG, "sleep faile", false);
                            m_errCodeRtr = PDFCreaterErrCode.unknownErr;
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "add page to PDF:" + image);
                        MyLog.addLog(TAG, "add page to PDF:" + image, false);
                        m_addPageReturnErrCode = creator.AppJpeg(PDFID, image);
                        // imageNum becomes the current image plus those still queued.
                        int imageNum = 0;
                        synchronized (m_SyncImageProcessThread.m_WaitImageList) {
                            imageNum = m_SyncImageProcessThread.m_WaitImageList.size();
                        }
                        imageNum = imageNum + 1;
                        // Only the last m_saveImageNum images are kept. With m_saveImageNum 2 and
                        // A, B, C, D queued: A gives imageNum 4 and B gives 3, so both are
                        // deleted. C gives 2, so the save list is emptied and C is added. D gives
                        // 1, the trim loop sees 1 + 1 <= 2, and D is added, leaving [C, D]. In
                        // this branch, files are deleted only in log mode 0.
                        if (imageNum >= m_saveImageNum) {
                            while (m_SyncImageProcessThread.m_SaveImageList.size() != 0) {
                                String filePath = m_SyncImageProcessThread.m_SaveImageList.removeFirst();
                                File file = new File(filePath);
                                if (file.exists() && logMode == 0) {
                                    Log.e(TAG, "delete save list list(step 1): " + file.getName());
                                    MyLog.addLog(TAG, "delete save list list(step 1): " + file.getName(), false);
                                    file.delete();
                                }
                            }
                            if (imageNum == m_saveImageNum) {
                                m_SyncImageProcessThread.m_SaveImageList.add(image);
                                Log.e(TAG, "add save list(step 1):" + image);
                                MyLog.addLog(TAG, "add save list(step 1):" + image, false);
                            } else {
                                File file = new File(image);
                                if (file.exists() && logMode == 0) {
                                    file.delete();
                                    Log.e(TAG, "delete wait list list: " + image);
                                    MyLog.addLog(TAG, "delete wait list list: " + image, false);
                                }
                            }
                        } else if (imageNum < m_saveImageNum && imageNum - 1 >= 0) {
                            while ((m_SyncImageProcessThread.m_SaveImageList.size() + imageNum) > m_saveImageNum) {
                                String filePath = m_SyncImageProcessThread.m_SaveImageList.removeFirst();
                                File file = new File(filePath);
                                if (file.exists()) {
                                    file.delete();
                                    Log.e(TAG, "delete save list(step 2): " + file.getName());
                                    MyLog.addLog(TAG, "delete save list(step 2): " + file.getName(), false);
                                }
                            }
                            m_SyncImageProcessThread.m_SaveImageList.add(image);
                            Log.e(TAG, "add save list(step 2):" + image);
                            MyLog.addLog(TAG, "add save list(step 2):" + image, false);
                        }
                        // Only a success bumps pageCount and clears image; any other code is
                        // copied to m_errCodeRtr and ends the loop, leaving later images queued.
                        if (m_addPageReturnErrCode == PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_SUCCESS) {
                            pageCount++;
                            Log.e(TAG, "add page = " + pageCount);
                            MyLog.addLog(TAG, "add page = " + pageCount, false);
                            image = null;
                            continue;
                        } else {
                            Log.e(TAG, "add page faile:" + m_addPageReturnErrCode);
                            MyLog.addLog(TAG, "Add page faileErr = " + m_addPageReturnErrCode, false);
                            MyLog.e(TAG, "Add page faileErr = " + m_addPageReturnErrCode);
                            m_errCodeRtr = m_addPageReturnErrCode;
                            break;
                        }
                    }
                }
                // After success or over-size, ClosePDF's result replaces m_errCodeRtr. After any
                // other code, including noErr when no page was ever added, the close result is
                // dropped.
                if (PDFID != 0) {
                    if (m_addPageReturnErrCode == PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_SUCCESS) {
                        m_errCodeRtr = creator.ClosePDF(PDFID, PDFinfo);
                    } else if (m_addPageReturnErrCode == PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_ERR_OVER_SIZE) {
                        // wait until close() is requested before finishing the oversized PDF
                        while (true) {
                            if (b_closePDF || m_SyncImageProcessThread.m_Stop) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "sleep failed");
                                MyLog.addLog(TAG, "sleep failed", false);
                                m_errCodeRtr = PDFCreaterErrCode.unknownErr;
                                e.printStackTrace();
                            }
                        }
                        // The over-size document is closed only after this wait, so close() or
                        // cancel() must be called for the worker to finish.
                        m_errCodeRtr = creator.ClosePDF(PDFID, PDFinfo);
                        Log.e(TAG, "Native close PDF faile");
                        MyLog.addLog(TAG, "Native close PDF faile", false);
                    } else {
                        creator.ClosePDF(PDFID, PDFinfo);
                        Log.e(TAG, "Native close PDF faile");
                        MyLog.addLog(TAG, "Native close PDF faile", false);
                    }
                }
                // Kept image files are deleted here only after a fully successful run; otherwise
                // they remain until clear().
                if (m_addPageReturnErrCode == PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_SUCCESS) {
                    Log.e(TAG, "close PDF(addPageThread)");
                    MyLog.addLog(TAG, "close PDF(addPageThread)", false);
                    m_SyncImageProcessThread.clearListFile(m_SyncImageProcessThread.m_SaveImageList);
                    synchronized (m_SyncImageProcessThread.m_WaitImageList) {
                        m_SyncImageProcessThread.clearListFile(m_SyncImageProcessThread.m_WaitImageList);
                    }
                }
                // Runs on every exit from the loop, even after cancel or a failed page.
                rotatePDF180(m_PDFFileName, pageCount);
                pageId = 0;
                Log.e(TAG, "add page thread end");
                MyLog.addLog(TAG, "m_addPageThread end", false);
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog(TAG, "An error occurred during the execution of the thread ： " + e, false);
            }
        }
    });

    /**
     * Sets b_closePDF so the worker drains the queue and closes the document, then waits for it.
     * It reports PFU_PDF_CREATOR_RTN_ERR_FILE_WRITE if the output file is gone and resets through
     * clear(). m_PDFFileName is set only by createPdf, so that call must come first.
     */
    public void close() {
        Log.e(TAG, "PDF close start");
        MyLog.addLog(TAG, "PDF close start", false);
        b_closePDF = true;
        joniAddPageThread();
        File file = new File(m_PDFFileName);
        if (!file.exists()) {
            MyLog.d(TAG, "file delete!!!..file is " + m_PDFFileName);
            m_errCodeRtr = PDFCreaterErrCode.PFU_PDF_CREATOR_RTN_ERR_FILE_WRITE;
        }
        clear();
        Log.e(TAG, "PDF close end");
        MyLog.addLog(TAG, "PDF clsoe end", false);
    }

    /**
     * Stops the worker without draining the queue; before the join returns, the worker still
     * closes the handle and runs rotatePDF180.
     */
    public void cancel() {
        Log.e(TAG, "PDF cancel start");
        MyLog.addLog(TAG, "PDF cancel start", false);
        m_SyncImageProcessThread.m_Stop = true;
        joniAddPageThread();
        clear();
        Log.e(TAG, "PDF cancel end");
        MyLog.addLog(TAG, "PDF cancel end", false);
    }

    /**
     * Meant to be read after close() or cancel(): their join makes the worker's last write visible
     * to the caller.
     */
    public int checkError() {
        MyLog.addLog(TAG, "checkError start; err code is " + m_errCodeRtr, false);
        return m_errCodeRtr;
    }

    /**
     * Clearing mInstance makes the next getInstance build a new object. Both lists are emptied
     * without the wait-list lock, and close() and cancel() call this only after joining the
     * worker.
     */
    public void clear() {
        Log.e(TAG, "clear start");
        MyLog.addLog(TAG, "clear start", false);
        mInstance = null;
        m_SyncImageProcessThread.clearListFile(m_SyncImageProcessThread.m_WaitImageList);
        m_SyncImageProcessThread.clearListFile(m_SyncImageProcessThread.m_SaveImageList);
        Log.e(TAG, "clear end");
        MyLog.addLog(TAG, "clear end", false);
    }

    /**
     * Returns at once if the worker never started or has finished; an interrupt while waiting
     * records unknownErr and returns before the worker ends.
     */
    private void joniAddPageThread() {

        if (m_addPageThread.isAlive()) {
            try {
                Log.e(TAG, "Thread join");
                MyLog.addLog(TAG, "Thread join", false);
                m_addPageThread.join();
                Log.e(TAG, "Thread join end");
                MyLog.addLog(TAG, "Thread join end", false);
            } catch (InterruptedException e) {
                Log.e(TAG, "Thread join faile");
                MyLog.addLog(TAG, "Thread join faile", false);
                m_errCodeRtr = PDFCreaterErrCode.unknownErr;
                e.printStackTrace();
            }
        }
    }

    /**
     * Adding the path, the info and the pageId increment under one lock keeps the 0-based ids in
     * queue order; for example, the third page with paperId 2 and colorMode 3 is stored as
     * "2;2;3".
     */
    public void addImage(String imagePath, int paperId, int colorMode) {
        MyLog.addLog(TAG, "Add image to list start", false);
        while (!m_SyncImageProcessThread.m_ThreadStart) {
            try {
                Log.e(TAG, "add image running");
                Thread.sleep(300);
            } catch (InterruptedException e) {
                m_errCodeRtr = PDFCreaterErrCode.unknownErr;
                MyLog.addLog(TAG, "Add image sleep failed; Err code is " + m_errCodeRtr, false);
                e.printStackTrace();
            }
        }
        synchronized (m_SyncImageProcessThread.m_WaitImageList) {
            m_SyncImageProcessThread.m_WaitImageList.add(imagePath);
            m_SyncImageProcessThread.m_ImageInfoList.add(pageId + ";" + paperId + ";" + colorMode);
            pageId++;
        }
        Log.e(TAG, "add image to list: " + imagePath);
        MyLog.addLog(TAG, "Add iamge to imageList end", false);
    }

    private void rotatePDF180(String inputFile, int pageNum) {
        MyLog.addLog(TAG, "rotatePDF180() : JPEG mode page rotate begin ; angle is 180.", false);
        int errno;
        int errUpdate;
        // Temporary folder under the app data path for FileEdit; it is created below if missing.
        String tempPath = PreferenceManager.getInstance(SSDevCtl.m_ConManager).getInfo().getDataPath() + File.separator + ".temp" + File.separator;
        String info = FileManager.getInstance(SSDevCtl.m_ConManager).getCreatorInfo(SSDevCtl.m_ConManager);
        Boolean mode = false;
        if (MyLog.getLogMode() == 1) {
            mode = true;
        }
        String logPath = PreferenceManager.getLogPath();
        FileEdit fileEdit = new FileEdit(mode, logPath, info, tempPath);

        try {
            if (!new File(tempPath).exists()) {
                new File(tempPath).mkdirs();
            }
        } catch (Exception e) {
            MyLog.addLog(TAG, "rotatePDF180() : JPEG mode Err ocurred when create temp file " + e, false);
            return;
        }
        int level = OSUtils.getAPILevel();
        // API 21 (Lollipop) and higher use HighOSPDFOpen with the level, and older systems use
        // PDFOpen; the open result is only logged, and rotation is tried either way.
        if (level >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("V2.4.3", "nLevel = " + level);
            errUpdate = fileEdit.HighOSPDFOpen(inputFile, level);
        } else {
            Log.e("V2.4.3", "nLevel = " + level);
            errUpdate = fileEdit.PDFOpen(inputFile);
        }
        Log.e("V2.4.3", "nErrCode = " + errUpdate);

        // rotate pages that were fed in return mode with mono colour
        synchronized (m_SyncImageProcessThread.m_WaitImageList) {
            while (m_SyncImageProcessThread.m_ImageInfoList.size() != 0) {
                String imageInfo = m_SyncImageProcessThread.m_ImageInfoList.removeFirst();
                String[] infoGroup = imageInfo.split(";");
                if (infoGroup != null) {
                    if (infoGroup[1].equals(PAPER_HANDLING_RETRUN) && infoGroup[2].equals(COLOR_MODE_MONO)) {
                        // Info ids are 0-based, while PDFRotate gets pageNo + 1, so "4;2;3"
                        // rotates page 5. The first failed rotation stops the loop, but the file
                        // is still closed below.
                        int pageNo = Integer.valueOf(infoGroup[0]);
                        if (fileEdit.PDFRotate(pageNo + 1, 180) != FileEdit.FILEEDIT_RETURN_OK) {
                            errno = fileEdit.getNativeErrno();
                            MyLog.addLog(TAG, "rotatePDF180() : false : PDF save err after open" + errno, false);
                            break;
                        }
                    }
                }
            }
        }
        fileEdit.PDFClose();
        MyLog.addLog(TAG, "rotatePDF180() : JPEG mode page rotate over ; angle is 180.", false);
    }
}
