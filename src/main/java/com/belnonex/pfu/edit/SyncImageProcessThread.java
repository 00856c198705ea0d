/*
 * Holds the state shared by PDFCreater's callers and its worker: start and stop flags, the queue
 * of images waiting to be pages, images kept on disk and per-page info strings.
 */
package com.belnonex.pfu.edit;

import android.util.Log;

import com.belnonex.pfu.util.MyLog;

import java.io.File;

class SyncImageProcessThread {

    public boolean m_Stop = false;
    public boolean m_ThreadStart = false;
    public java.util.LinkedList<String> m_WaitImageList = new java.util.LinkedList<String>();
    public java.util.LinkedList<String> m_SaveImageList = new java.util.LinkedList<String>();
    public java.util.LinkedList<String> m_ImageInfoList = new java.util.LinkedList<String>();
    private int logMode;
    private String TAG = "PDFCreater";

    /**
     * Only in log mode 0 does it empty the list and delete each file that exists; otherwise the
     * list and its files stay.
     */
    public void clearListFile(java.util.LinkedList<String> SyncImageList) {
        logMode = MyLog.getLogMode();
        if (logMode == 0) {
            while (SyncImageList.size() != 0) {
                String filePath = SyncImageList.removeFirst();
                File file = new File(filePath);
                MyLog.addLog(TAG, "Delete SaveImageList file:" + file, false);
                if (file.exists()) {
                    Log.e(TAG, "Delete SaveImageList file:" + file);
                    MyLog.addLog(TAG, "Delete SaveImageList file:" + file.getName(), false);
                    file.delete();
                }
            }
        }
    }

}
