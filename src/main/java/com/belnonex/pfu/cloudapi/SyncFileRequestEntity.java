/*
 * HTTP file entity that streams a local file into the request body in 512 KiB chunks. After each
 * chunk it updates the BaseFileInfo progress and sends a broadcast so the UI can refresh. The
 * cancel flag is volatile, so another thread can set it while writeTo runs. Because the loop
 * checks the flag only after writing, the chunk in progress is still sent before the loop stops.
 */
package com.belnonex.pfu.cloudapi;

import android.content.Context;
import android.content.Intent;

import com.belnonex.pfu.file.BaseFileInfo;
import com.belnonex.pfu.util.MyLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class SyncFileRequestEntity extends FileEntity {
    private static final String Tag = "SyncFileRequestEntity";
    private java.io.File m_file;
    private BaseFileInfo m_fileInfo;
    private Context m_context = null;
    /**
     * Starts at the totalSize passed to the constructor and grows by each chunk written. It is not
     * reset between writeTo calls.
     */
    private int m_iTotalSize = 0;
    private volatile boolean m_bCancleFlag = false;

    public SyncFileRequestEntity(java.io.File file, String str, Context context, BaseFileInfo baseFileInfo, int totalSize) {
        super(file, str);
        MyLog.addLog(Tag, "SyncFileRequestEntity -----------> SyncFileRequestEntity function start", false);
        this.m_file = file;
        this.m_fileInfo = baseFileInfo;
        this.m_iTotalSize = totalSize;
        this.m_context = context;
        MyLog.addLog(Tag, "SyncFileRequestEntity -----------> SyncFileRequestEntity function end", false);
    }

    public void setCancleFlag(boolean bFlag) {
        this.m_bCancleFlag = bFlag;
    }

    public boolean getCancledFlag() {
        return this.m_bCancleFlag;
    }

    /**
     * Stores the percent on the file info before broadcasting. The intent carries no extras, so
     * receivers read the progress from the shared BaseFileInfo.
     */
    private void notifyUploadPer(int percent) {
        MyLog.addLog(Tag, "notifyUploadPer -----------> notifyUploadPer function start", false);
        this.m_fileInfo.setProgress(percent);
        Intent intent = new Intent();
        intent.setAction("com.belnonex.pfu.ScanSnapConnectApplication.cloud.upload.update.ui");
        this.m_context.sendBroadcast(intent);
        MyLog.addLog(Tag, "notifyUploadPer -----------> notifyUploadPer function start", false);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        MyLog.addLog(Tag, "writeTo -----------> writeTo function start", false);
        // With either one null, the method returns without writing anything and without flushing.
        if (outstream == null || this.m_file == null) {
            return;
        }
        // The percent base comes from the file info's recorded size, not from the file on disk.
        int iFileSize = (int) this.m_fileInfo.getSize();
        byte[] tmp = new byte[524288];
        InputStream inx = null;
        try {
            inx = new FileInputStream(this.m_file);
            while (true) {
                int l = inx.read(tmp);
                if (-1 == l) {
                    break;
                }
                outstream.write(tmp, 0, l);
                this.m_iTotalSize += l;
                // Float division keeps fractions from truncating to 0. For a 2,000,000 byte file,
                // the first 524,288 byte chunk gives (int)(524288 / 2000000 * 100) = (int)26.2144
                // = 26.
                int per = (int) ((float) this.m_iTotalSize / iFileSize * 100.0f);
                notifyUploadPer(per);
                MyLog.addLog(Tag, "Upload progress bar move ", false);
                // Stop sending once the upload has been cancelled
                if (this.m_bCancleFlag) {
                    break;
                }
            }
            // The finally block closes the stream again, and that second close has no effect on an
            // already closed FileInputStream.
            inx.close();
        } catch (IOException e) {
            MyLog.addLog(Tag, "writeTo -----------> IOException exception", false);
            // The exception is rethrown after logging so the HTTP client sees the failure, and the
            // finally block still closes the input and flushes.
            throw e;
        } finally {
            if (inx != null) {
                inx.close();
            }
            if (outstream != null) {
                // Flushing on every exit, including cancellation and errors, pushes out any
                // buffered chunk bytes.
                outstream.flush();
            }
        }
        MyLog.addLog(Tag, "writeTo -----------> writeTo function end", false);
    }
}
